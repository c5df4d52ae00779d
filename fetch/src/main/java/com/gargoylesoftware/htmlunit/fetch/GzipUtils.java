/*
 * Compresses a byte array into gzip format, or decompresses one, entirely in memory through
 * byte-array streams.
 */
package com.gargoylesoftware.htmlunit.fetch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip压缩/解压一个字节数组
 */
public class GzipUtils {
	public static byte[] gzip(byte[] bs) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		GZIPOutputStream go = new GZIPOutputStream(bo);
		try {
			go.write(bs);
			// finish writes the gzip trailer before the buffer is read, so the returned bytes are
			// a complete gzip stream.
			go.finish();
			go.close();
			return bo.toByteArray();
		} finally {
			go.finish();
			go.close();
			bo.close();
		}
	}
	
	public static byte[] ungzip(byte[] bs) throws IOException{		
		ByteArrayInputStream bin = new ByteArrayInputStream(bs);
		// The constructor reads the gzip header, so input that is not gzip throws an IOException
		// here, before the try block.
		GZIPInputStream gin = new GZIPInputStream(bin);
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			byte[] bArray = new byte[1024];
			int result = -1;
			// Copies the data in chunks of up to 1024 bytes until read returns -1 at the end of
			// the stream.
			while ((result = gin.read(bArray, 0, bArray.length)) != -1) {
				bo.write(bArray, 0, result);
			}
			gin.close();
			bin.close();
			return bo.toByteArray();
		} finally {			
			gin.close();
			bin.close();
			bo.flush();
			bo.close();
		}
	}
}

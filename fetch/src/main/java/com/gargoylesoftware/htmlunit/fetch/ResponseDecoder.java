/*
 * Rewrites an HTTP response body with the rules of a ReloadContextVo. The body is decompressed
 * according to Content-Encoding, decoded with the charset from Content-Type (UTF-8 by default),
 * edited rule by rule, and encoded again with the same charset. A gzip body is gzipped again,
 * while a deflate body stays plain and loses its content-encoding header. When the response is
 * marked as replaced, the stream is read as-is and no recompression happens.
 */
package com.gargoylesoftware.htmlunit.fetch;

import com.gargoylesoftware.htmlunit.vo.fetch.ContextRegexVo;
import com.gargoylesoftware.htmlunit.vo.fetch.ReloadContextVo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.entity.ContentType;

public class ResponseDecoder {

	 /**
	  * Reads the whole body into memory line by line and rejoins it with "\r\n", so line endings
	  * become CRLF and a final CRLF is always added. For example, "a\nb" becomes "a\r\nb\r\n". The
	  * rules then run in list order, each on the previous result.
	  */
	 public static byte[] changeIObyRegexBytes(InputStream in, ResponseWrapper resp, ReloadContextVo reloadContext) throws IOException {
		 InputStream decompressStream = null;
		 InputStreamReader ir = null;
		 BufferedReader cacheBr =null;
		 Integer compressType = 0;
		 decompressStream = decompressStream(in, resp);
		 Charset charset = getCharset(resp);
		 ir = new InputStreamReader(decompressStream, charset);
		 cacheBr = new BufferedReader(ir);
		 try{
			 String s = "";
			 StringBuilder sb  = new StringBuilder();
			 while((s = cacheBr.readLine())!=null){
				 sb.append(s).append("\r\n");
			 }
			 s = sb.toString();
			 for (ContextRegexVo contextRegexVo : reloadContext.getContextRegexes()) {
				 try {
					 // A regex of exactly "^" prepends replace and a semicolon. A regex starting
					 // with "@{" is replaced as literal text. Anything else goes through
					 // String.replaceAll, where replace may use group references.
					 if("^".equals(contextRegexVo.getRegex())){
						 s = contextRegexVo.getReplace()+";"+s;
					 }else if(StringUtils.startsWith(contextRegexVo.getRegex(), "@{")){
						 s = s.replace(contextRegexVo.getRegex(), contextRegexVo.getReplace());
					 }else {
						 s = s.replaceAll(contextRegexVo.getRegex(), contextRegexVo.getReplace());
					 }
				 }catch (Exception e) {
					 // A bad pattern or replacement is rethrown with the offending regex as the
					 // message.
					 throw new RuntimeException(contextRegexVo.getRegex(), e);
				 }
			 }
			 // Uses the same header tests as decompressStream, so the body is gzipped again
			 // exactly when it was gunzipped above.
			 compressType = getCompressionType(resp);
			 byte[] body =s.getBytes(charset);
			 if(compressType.intValue()==1){
				 body = GzipUtils.gzip(body);
			 }else if(compressType.intValue()==2){
				 // A deflate body was inflated above and is returned plain, so its
				 // content-encoding header has to go.
				 removeHeaders(resp, "content-encoding");
			 }
			 return body;
		 }finally{
			 in.close();
			 ir.close();
			 if(cacheBr!=null) cacheBr.close();

		 }

	 }
	 
    /**
     * Returns the original stream untouched when there are no rules; otherwise the whole rewritten
     * body is buffered in memory.
     */
    public static InputStream changeIObyRegex(InputStream in, ResponseWrapper resp, ReloadContextVo reloadContext) throws IOException {
    	if(reloadContext==null ||  CollectionUtils.isEmpty(reloadContext.getContextRegexes())){
    		return in;
    	}
    	byte[] newByte = changeIObyRegexBytes(in, resp, reloadContext);
    	return new ByteArrayInputStream(newByte);
    }

    private static InputStream decompressStream(InputStream in, ResponseWrapper resp) throws IOException {
        // A replaced response, or a null stream, is returned without decoding.
        if (in == null || resp.isReplace())
            return in;
        boolean decode = true;
        String contentEncoding;
        boolean gzipEnable = true;
        Header headers[] = resp.getAllHeaders();
        contentEncoding = getHeaderValue(headers, "content-encoding");
        if (contentEncoding == null) {
            decode = false;
        }
        if (decode) {
            // Any encoding that contains "gzip" counts as gzip except the exact value "no-gzip".
            // "gzip-only-text/html" counts only when Content-Type is exactly "text/html", so
            // "text/html; charset=utf-8" is not gunzipped.
            gzipEnable = StringUtils.contains(contentEncoding, "gzip") && !"no-gzip".equals(contentEncoding);
            if ("gzip-only-text/html".equals(contentEncoding)) {
                String contentType = getHeaderValue(headers, "content-type");
                gzipEnable = contentType != null && "text/html".equals(contentType);
            }
            if (gzipEnable) {
                try {
                    in = new GZIPInputStream(in);
                } catch (IOException e) {
                    in.close();
                    in = IOUtils.toInputStream("<html>\n<head><title>Problem loading page</title></head>\n<body>\n<h1>Content Encoding Error</h1>\n<p>The page you are trying to view cannot be shown because it uses an invalid or unsupported form of compression.</p>\n</body>\n</html>",
                    		StandardCharsets.ISO_8859_1);
                }
            } else if (StringUtils.contains(contentEncoding, "deflate")) {
                boolean deflateWrapper = false;
                if (in.markSupported()) {
                    in.mark(2);
                    byte bytes[] = new byte[2];
                    // The first two bytes are peeked and the stream is reset. When they form the
                    // big-endian value 30876, the stream is inflated with the default Inflater;
                    // otherwise, or when mark is unsupported, it is inflated with a nowrap
                    // Inflater.
                    deflateWrapper = in.read(bytes, 0, 2) == 2 && ((bytes[0] & 0xff) << 8 | bytes[1] & 255) == 30876;
                    in.reset();
                }
                if (deflateWrapper) {
                    in = new InflaterInputStream(in);
                } else {
                    in = new InflaterInputStream(in, new Inflater(true));
                }
            }
        }
        return in;
    }

   /**
    * Must repeat decompressStream's tests exactly, or the body would be recompressed when it was
    * never decompressed, or left plain under a gzip header.
    */
   private static Integer getCompressionType(ResponseWrapper resp) {
	   //1 gzip ,2 deflate ,0 none
	    Header headers[] = resp.getAllHeaders();
		String contentEncoding;
		boolean gzipEnable = false;
		if (resp.isReplace())
			return 0;
		contentEncoding = getHeaderValue(headers, "content-encoding");
		if (contentEncoding != null) {
			gzipEnable = StringUtils.contains(contentEncoding, "gzip")
					&& !"no-gzip".equals(contentEncoding);
			if ("gzip-only-text/html".equals(contentEncoding)) {
				String contentType = getHeaderValue(headers, "content-type");
				gzipEnable = contentType != null && "text/html".equals(contentType);
			}
			if (gzipEnable) {
				return 1;
			} else {
				if (StringUtils.contains(contentEncoding, "deflate")) {
					return 2;
				}
			}
		}
		return 0;
	}
   
    /**
     * Removes every header whose trimmed name matches, ignoring case.
     */
    private static void removeHeaders(ResponseWrapper resp,String hname){
		for (Header h : resp.getAllHeaders()) {
			if(hname.equalsIgnoreCase(h.getName().trim())){
				resp.removeHeader(h);
			}
		}
	}

	/**
	 * Falls back to UTF-8 when Content-Type is missing, has no charset parameter, or fails to
	 * parse. For example, "text/html; charset=ISO-8859-1" yields ISO-8859-1.
	 */
	private static Charset getCharset(ResponseWrapper resp){
		String contentType = getHeaderValue(resp.getAllHeaders(), "content-type");
		try {
			Charset charset = contentType == null ? null : ContentType.parse(contentType).getCharset();
			return charset == null ? StandardCharsets.UTF_8 : charset;
		} catch (RuntimeException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * Returns the first header whose trimmed name matches, ignoring case, or null when none does.
	 */
	private static String getHeaderValue(Header [] headers, String headerName){
		for (Header h : headers) {
			if(headerName.equalsIgnoreCase(h.getName().trim())){
				return h.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Each matching header is removed and one header with the given name and value is added, so
	 * two matches yield two new headers.
	 */
	private static void replaceHeader(ResponseWrapper resp, String headerName, String newVal){
		for (Header h : resp.getAllHeaders()) {
			if(headerName.equalsIgnoreCase(h.getName().trim())){
				resp.removeHeader(h);
				resp.addHeader(headerName,newVal);
			}
		}
	}
}

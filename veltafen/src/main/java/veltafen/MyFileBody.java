/*
 * Reports upload progress: writeTo passes the target stream through a wrapper that forwards each
 * write and then tells the listener how many bytes went out. Without a listener it writes like a
 * plain file body.
 */
package veltafen;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.http.entity.mime.content.FileBody;

/**
 * A file body that reports the bytes it writes to its listener.
 */
public class MyFileBody extends FileBody {

    private IStreamListener listener;

    public MyFileBody(File file) {
        super(file);
    }

    public void setListener(IStreamListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // Both write methods write to the target directly, so a block of len bytes is one call and
        // one report rather than len single-byte ones. A write that throws reports nothing.
        super.writeTo(new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                counted(1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                counted(len);
            }
        });
    }

    private void counted(int delta) {
        if (listener != null) {
            listener.counterChanged(delta);
        }
    }
}

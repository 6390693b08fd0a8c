/*
 * Wraps a multipart body so that a listener hears the running byte count while the body is written
 * out. writeTo routes the parent's output through a counting stream. That stream forwards each
 * write and then reports the cumulative total.
 */
package app;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public ProgressMultipartEntity(final ProgressListener listener)
    {
        super();
        this.listener = listener;

    }

    public static class ProgressOutputStream extends FilterOutputStream
    {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(final OutputStream out, final ProgressListener listener)
        {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException
        {
            out.write(buffer, offset, length);
            bytesWritten += length;
            // The count is reported only after the underlying write returns; a write that throws
            // leaves the count unchanged.
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(final int oneByte) throws IOException
        {
            out.write(oneByte);
            bytesWritten++;
            listener.onProgress(bytesWritten);
        }
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException
    {
        // Each call creates a new counting stream, so every write of the body counts from zero.
        super.writeTo(new ProgressOutputStream(outstream, listener));
    }

    public interface ProgressListener
    {
        void onProgress(long progress);
    }
}

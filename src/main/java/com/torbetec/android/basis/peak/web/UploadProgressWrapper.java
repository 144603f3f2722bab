/*
 * Passes an HTTP entity's body through unchanged while counting the bytes written. It does this
 * with a FilterOutputStream handed to the wrapped entity's writeTo, and logs a debug line with the
 * running total against contentLength whenever more than 1000 bytes have gone out since the last
 * log.
 */
package com.torbetec.android.basis.peak.web;

import com.torbetec.android.core.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

// Wraps an entity to log the upload progress while it is written out
public class UploadProgressWrapper extends HttpEntityWrapper {

    public interface Listener {
    }

    private Listener listener;
    private int contentLength;

    UploadProgressWrapper(HttpEntity wrapped, int contentLength, Listener listener) {
        super(wrapped);
        this.contentLength = contentLength;
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {

        super.writeTo(new FilterOutputStream(out) {
            // The counters live in the per-call stream, so each writeTo starts again from zero.
            private int bytesWritten = 0;
            private int bytesSinceReport = 0;

            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                // Writes the whole block to the wrapped stream directly, bypassing write(int), so
                // the bytes are counted only once, here.
                out.write(b, off, len);

                String.format("Upload progress writeTo called with offset %d length %d, is repeatable %s", off, len, isRepeatable() ? "true" : "false");

                // Counting stops once the total has passed contentLength; the block that crosses
                // it is still counted.
                if (bytesWritten <= contentLength) {
                    bytesWritten += len;
                    bytesSinceReport += len;
                    reportProgress();
                }
            }

            @Override
            public void write(int i) throws IOException {
                super.write(i);
                bytesWritten++;

                bytesSinceReport++;
                reportProgress();
            }

            private void reportProgress() {
                // Example: two 600-byte blocks make 1200 bytes since the last report, which logs
                // and resets the count to 0.
                if (bytesSinceReport > 1000) {
                    bytesSinceReport = 0;
                    Log.debug("UploadProgressWrapper", String.format("Upload progress - written = %d, total upload = %d", bytesWritten, contentLength));
                }
            }
        });
    }
}

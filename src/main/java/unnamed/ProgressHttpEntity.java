/*
 * Wraps another HttpEntity and forwards every call unchanged except writeTo. writeTo wraps the
 * output stream in ProgressOutputStream so that bytes written by the HTTP client are counted and
 * reported back to the owning DocumentUploadTask. Length, type, chunking and repeatability come
 * from the delegate, so the request goes out as it would with the bare entity.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

final class ProgressHttpEntity implements HttpEntity {
    private DocumentUploadTask owner;
    private HttpEntity delegate;


    public ProgressHttpEntity(DocumentUploadTask task, HttpEntity entity) {
        owner = task;
        delegate = entity;
    }

    @Override
    public final void consumeContent() throws IOException {
        delegate.consumeContent();
        return;
    }

    @Override
    public final InputStream getContent() throws IOException {
        return delegate.getContent();
    }

    @Override
    public final Header getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public final long getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public final Header getContentType() {
        return delegate.getContentType();
    }

    @Override
    public final boolean isChunked() {
        return delegate.isChunked();
    }

    @Override
    public final boolean isRepeatable() {
        return delegate.isRepeatable();
    }

    @Override
    public final boolean isStreaming() {
        return delegate.isStreaming();
    }

    @Override
    public final void writeTo(OutputStream outstream) throws IOException {
        // Each writeTo call makes a new counting stream, so a repeated write starts its count from
        // zero.
        delegate.writeTo(new ProgressOutputStream(owner, outstream));
    }
}

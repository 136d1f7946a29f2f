package unnamed;

import com.melvitor.documentscanner.UploadService;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts bytes passed to the underlying stream and reports them to the owning task as a percentage
 * of the file size.
 */
final class ProgressOutputStream extends FilterOutputStream {
    private DocumentUploadTask owner;
    private long lastReportedBytes = 0l;
    private final long totalBytes;
    private final long progressStepBytes;
    private long bytesWritten;


    public ProgressOutputStream(DocumentUploadTask task, OutputStream stream) {
        super(stream);
        owner = task;

        totalBytes = new File(UploadService.getFilePath(owner.service)).length();
        // Example: a 2,000,000-byte file gives a step of 100,000 bytes, so about 20 reports at
        // most.
        progressStepBytes = (long) (totalBytes / 20); // only update progress 5% steps
    }

    /**
     * Each overload writes straight to out, so every byte is counted exactly once instead of
     * passing through FilterOutputStream's chained defaults.
     */
    @Override
    public final void write(byte[] b) throws IOException {
        out.write(b);
        trackProgress(b.length);
    }

    @Override
    public final void write(byte[] b, int offset, int count) throws IOException {
        out.write(b, offset, count);
        trackProgress(count);
    }

    @Override
    public final void write(int oneByte) throws IOException {
        out.write(oneByte);
        trackProgress(1);
    }

    private final void trackProgress(int bytesNewlyWritten) {
        bytesWritten += bytesNewlyWritten;

        // A report is sent only after more than one full step has been written since the last
        // report, and never for an empty file, whose size can't be divided by.
        if (totalBytes > 0 && (bytesWritten - lastReportedBytes) > progressStepBytes) {
            lastReportedBytes = bytesWritten;
            // Multiplying before dividing keeps precision. Example: 1,050,000 of 2,000,000 bytes
            // reports 52.
            owner.publishUploadProgress((int) ((bytesWritten * 100) / totalBytes));
        }
    }
}

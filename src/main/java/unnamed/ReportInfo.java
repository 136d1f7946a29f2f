package unnamed;

import java.io.File;

/** An entry for the error log: a description with its cause, or a file's state with a message. */
public final class ReportInfo extends Throwable {
    public ReportInfo(String description, Throwable cause) {
        super(description, cause);
    }

    public ReportInfo(File file, String message) {
        super(message + ": " + file.getAbsolutePath() + " exists=" + file.exists() + " isDirectory=" + file.isDirectory()
                + " length=" + file.length() + " lastModified=" + file.lastModified());
    }
}

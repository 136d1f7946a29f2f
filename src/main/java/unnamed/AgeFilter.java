package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Accepts the files changed after the given time (ms since 1970) that the inner filter accepts. */
public final class AgeFilter implements FileFilter {
    private final long time;
    private final FileFilter filter;

    public AgeFilter(long time, FileFilter filter) {
        this.time = time;
        this.filter = filter;
    }

    public boolean accept(File file) {
        return file.lastModified() > time && filter.accept(file);
    }
}

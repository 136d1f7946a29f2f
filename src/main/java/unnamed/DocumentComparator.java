package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * The most recently changed document first. The times can change while a sort runs, so the caller
 * is ready for a broken contract.
 */
public final class DocumentComparator implements Comparator<File> {
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}

package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

/** Accepts the entries of Document.directory that are documents: their folders. */
public final class DocumentFileFilter implements FileFilter {
    public DocumentFileFilter(Context context) {
    }

    public boolean accept(File file) {
        return file.isDirectory();
    }
}

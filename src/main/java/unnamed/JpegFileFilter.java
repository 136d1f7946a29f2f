package unnamed;

import java.io.File;

/** Accepts photos: plain files named *.jpg or *.jpeg. */
public final class JpegFileFilter implements java.io.FileFilter {
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"));
    }
}

package unnamed;

import android.os.Environment;

import java.io.File;

/** The external storage folder. */
public final class Storage {
    public static File sdCardDir = Environment.getExternalStorageDirectory();
}

package unnamed;

import com.melvitor.documentscanner.R;

/** R.string under the name that the code reads it by. */
public final class Strings extends R.string {
}

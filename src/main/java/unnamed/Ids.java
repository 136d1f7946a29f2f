package unnamed;

import com.melvitor.documentscanner.R;

/** R.id under the name that the code reads it by. */
public final class Ids extends R.id {
}

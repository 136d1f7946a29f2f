package unnamed;

import com.melvitor.documentscanner.R;

/** R.drawable under the name that the code reads it by. */
public final class DrawableIds extends R.drawable {
}

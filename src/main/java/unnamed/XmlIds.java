package unnamed;

import com.melvitor.documentscanner.R;

/** R.xml under the name that the code reads it by. */
public final class XmlIds extends R.xml {
}

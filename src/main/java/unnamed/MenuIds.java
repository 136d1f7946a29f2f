package unnamed;

import com.melvitor.documentscanner.R;

/** R.menu under the name that the code reads it by. */
public final class MenuIds extends R.menu {
    public static final int pdfCreation = R.menu.pdf_creation;
}

package unnamed;

import com.melvitor.documentscanner.R;

/** R.layout under the name that the code reads it by. */
public final class LayoutIds extends R.layout {
    public static final int pdfCreation = R.layout.pdf_creation;
    public static final int documentSettings = R.layout.document_settings;
}

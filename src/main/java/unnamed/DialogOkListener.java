/*
 * Turns each settings spinner's selected position into an enum constant by its ordinal; each
 * setter saves the settings file, so one OK writes it twice, the last time holding both values.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.R;

/** OK of the document settings dialog: stores the chosen page size and layout on the document. */
public final class DialogOkListener implements DialogInterface.OnClickListener {
    private final PDFCreationActivity activity;

    public DialogOkListener(PDFCreationActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        View view = PDFCreationActivity.getDialogView(activity);
        Document document = PDFCreationActivity.getDocument(activity);
        // Spinner entries must follow the enum's order, so that position 2 picks A4.
        document.setPageSize(Document.PageSize.values()[((Spinner) view.findViewById(R.id.pageSizeSpinner)).getSelectedItemPosition()]);
        document.setPageLayout(Document.PageLayout.values()[((Spinner) view.findViewById(R.id.pageLayoutSpinner)).getSelectedItemPosition()]);
    }
}

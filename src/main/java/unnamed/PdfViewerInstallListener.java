package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvitor.documentscanner.PDFManageActivity;

/**
 * The install button of the "no PDF viewer" dialog: opens the store's search for a PDF viewer.
 */
public final class PdfViewerInstallListener implements DialogInterface.OnClickListener {
    private final PDFManageActivity activity;

    public PdfViewerInstallListener(PDFManageActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=" + Uri.encode("pdf viewer"))));
    }
}

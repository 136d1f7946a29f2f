package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvitor.documentscanner.PDFCreationActivity;

/** The "no image editor" dialog's install button: the store's search for an image editor. */
public final class ImageEditorInstallListener implements DialogInterface.OnClickListener {
    private final PDFCreationActivity activity;

    public ImageEditorInstallListener(PDFCreationActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=image%20editor")));
    }
}

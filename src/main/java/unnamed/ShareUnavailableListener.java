package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvitor.documentscanner.ImagePreviewActivity;

/**
 * The action button of the preview's "cannot share" dialog: opens the store's search for apps
 * that take a shared image.
 */
public final class ShareUnavailableListener implements DialogInterface.OnClickListener {
    private final ImagePreviewActivity activity;

    public ShareUnavailableListener(ImagePreviewActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=" + Uri.encode("share image"))));
    }
}

package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvitor.documentscanner.PDFManageActivity;

/**
 * The install button of the "app missing" prompts: opens the store page of that app.
 */
public final class InstallAppListener implements DialogInterface.OnClickListener {
    private final PDFManageActivity activity;
    private final String packageName;

    public InstallAppListener(PDFManageActivity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
    }
}

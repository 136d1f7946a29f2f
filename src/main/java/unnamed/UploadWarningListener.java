package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.melvitor.documentscanner.PDFManageActivity;
import com.melvitor.documentscanner.R;

/**
 * OK of the OCR upload warning: keeps "don't show again" in the activity's own preferences and
 * starts the OCR upload.
 */
public final class UploadWarningListener implements DialogInterface.OnClickListener {
    private final PDFManageActivity activity;
    private final View view;

    public UploadWarningListener(PDFManageActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void onClick(DialogInterface dialog, int which) {
        boolean dontShowAgain = ((CheckBox) view.findViewById(R.id.dont_show_again)).isChecked();
        AppUtils.commitEditor(activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("dontShowAgain", dontShowAgain));
        PDFManageActivity.uploadPdf(activity, true);
    }
}

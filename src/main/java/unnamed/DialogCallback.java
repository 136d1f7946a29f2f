package unnamed;

import android.content.DialogInterface;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * The camera problem dialog: "Built-in camera" switches to the built-in camera and captures with
 * it, "Try again" captures once more, and cancelling counts one more failed attempt.
 */
public final class DialogCallback implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final PDFCreationActivity activity;

    public DialogCallback(PDFCreationActivity activity, byte unused) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PDFCreationActivity.switchToBuiltInCamera(activity);
            PDFCreationActivity.startCapture(activity);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            PDFCreationActivity.startCapture(activity);
        } else {
            PDFCreationActivity.recordAttempt(activity);
        }
    }

    public void onCancel(DialogInterface dialog) {
        PDFCreationActivity.recordAttempt(activity);
    }
}

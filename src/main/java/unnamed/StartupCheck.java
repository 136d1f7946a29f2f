/*
 * Asks for the disclaimer once and reports the answer through the listener; an acceptance stored
 * earlier in the default preferences skips the dialog and reports true at once.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvitor.documentscanner.R;

/** The disclaimer, accepted once: declining it closes the app. */
public final class StartupCheck {
    public static void start(Activity activity, final StartupCheckListener listener) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("disclaimer_accepted", false)) {
            listener.onStartupCheckDone(true);
            return;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
                if (accepted) {
                    // Only acceptance is stored, so after a decline the dialog appears again on
                    // the next start.
                    AppUtils.commitEditor(prefs.edit().putBoolean("disclaimer_accepted", true));
                }
                listener.onStartupCheckDone(accepted);
            }
        };
        AlertDialog dialog = MenuHelper.createDisclaimerDialog(activity);
        // Replaces the disclaimer dialog's OK button; both buttons share one listener, which tells
        // them apart by which.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.accept), answer);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.decline), answer);
        // Not cancelable, so back cannot close it without an answer reaching the listener.
        dialog.setCancelable(false);
        dialog.show();
    }
}

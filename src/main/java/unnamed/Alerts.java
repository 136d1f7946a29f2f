package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows a message in an alert with an OK button. */
public final class Alerts {
    public static void show(Activity activity, int messageId) {
        new AlertDialog.Builder(activity).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}

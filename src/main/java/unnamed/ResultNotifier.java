package unnamed;

import android.app.Activity;

/**
 * Tells the user the result of a hand-off to another app.
 */
public final class ResultNotifier {

    public static void show(Activity activity, int messageId) {
        AppUtils.showToast(activity, messageId);
    }
}

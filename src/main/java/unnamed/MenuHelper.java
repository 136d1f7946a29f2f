/*
 * Maps options-menu items to actions and builds the alert dialogs those actions show. Each of the
 * three activities passes its own dialog numbers to one shared dispatcher, which either starts
 * settings or calls showDialog with one of those numbers, so the number comes back to that
 * activity's onCreateDialog. Dialogs with an action button start from the same builder that sets
 * title, message and an OK button, then swap in their own positive button and add Cancel.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.melvitor.documentscanner.MainActivity;
import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.PDFManageActivity;
import com.melvitor.documentscanner.R;
import com.melvitor.documentscanner.SettingsActivity;

/**
 * The options menus of the document list, the page editor and the PDF screen, and the dialogs
 * they open. Each activity numbers the dialogs in its own onCreateDialog.
 */
public final class MenuHelper {
    public static boolean handleOptionsItem(MainActivity activity, MenuItem item) {
        // Document list: about is dialog 1, help and disclaimer share 4, nag, feedback and rate
        // share 3.
        return handle(activity, item.getItemId(), 1, 4, 3);
    }

    public static boolean onMenuItemSelected(PDFCreationActivity activity, MenuItem item) {
        // Page editor: about is 3, help and disclaimer share 1, nag, feedback and rate share 4.
        return handle(activity, item.getItemId(), 3, 1, 4);
    }

    public static boolean handleMenuItem(PDFManageActivity activity, MenuItem item) {
        // PDF screen: about is 3, help and disclaimer share 4, nag, feedback and rate share 1.
        return handle(activity, item.getItemId(), 3, 4, 1);
    }

    /** Opens settings, or the about dialog, the second dialog (help/disclaimer) or the third one. */
    private static boolean handle(Activity activity, int id, int about, int second, int third) {
        if (id == R.id.menu_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        } else if (id == R.id.menu_about) {
            activity.showDialog(about);
        } else if (id == R.id.menu_help || id == R.id.menu_disclaimer) {
            activity.showDialog(second);
        } else if (id == R.id.menu_nag || id == R.id.menu_feedback || id == R.id.menu_rate) {
            activity.showDialog(third);
        } else {
            // Any other id reports the item as not handled, so the caller gets false.
            return false;
        }
        return true;
    }

    public static AlertDialog createAboutDialog(Activity activity) {
        return dialog(activity, R.string.about_title, R.string.about_message).create();
    }

    public static AlertDialog createDisclaimerDialog(Activity activity) {
        return dialog(activity, R.string.disclaimer_title, R.string.disclaimer_message).create();
    }

    public static AlertDialog createNagDialog(Activity activity) {
        // The nag and rate dialogs both lead to this app's own store page; only their texts and
        // button labels differ.
        return withAction(activity, R.string.nag_title, R.string.nag_message, R.string.buy, storeIntent(activity));
    }

    public static AlertDialog createRateDialog(Activity activity) {
        return withAction(activity, R.string.rate_title, R.string.rate_message, R.string.rate, storeIntent(activity));
    }

    public static AlertDialog createHelpDialog(Activity activity) {
        return withAction(activity, R.string.help_title, R.string.help_message, R.string.open_help, AppUtils.helpIntent);
    }

    public static AlertDialog createFeedbackDialog(Activity activity) {
        // A null intent makes withAction build the error report when the button is clicked
        // instead.
        return withAction(activity, R.string.feedback_title, R.string.feedback_message, R.string.send, null);
    }

    private static AlertDialog.Builder dialog(Activity activity, int title, int message) {
        return new AlertDialog.Builder(activity)
                .setTitle(AppUtils.getFormattedString(activity.getResources(), title))
                .setMessage(AppUtils.getFormattedString(activity.getResources(), message))
                .setPositiveButton(android.R.string.ok, null);
    }

    /**
     * A dialog whose positive button starts the intent (null: the error report, built when
     * clicked); the other one closes it.
     */
    private static AlertDialog withAction(final Activity activity, int title, int message, int action,
                                          final Intent intent) {
        // The action button replaces the OK button set in dialog, because the builder keeps only
        // the last positive button given.
        return dialog(activity, title, message)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The error report is built only at click time, not when the dialog is
                        // created.
                        activity.startActivity(intent != null ? intent
                                : AppUtils.buildErrorReport(activity, activity.getString(R.string.feedback_subject)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    /** The app's store page. */
    private static Intent storeIntent(Activity activity) {
        // Built from the running package's name, so each build of the app points to its own
        // listing.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
    }
}

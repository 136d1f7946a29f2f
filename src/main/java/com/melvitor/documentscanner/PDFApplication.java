/*
 * Sets a trial length in days from the distribution-channel string resource when the process
 * starts, and installs itself as the default handler for uncaught exceptions. The handler logs
 * each crash, then shows nothing, a toast or CrashActivity, and always ends the process.
 */
package com.melvitor.documentscanner;

import android.app.Application;
import android.content.Intent;

import unnamed.AppUtils;

public class PDFApplication extends Application implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so other code reads it without an instance; it holds 0 until onCreate assigns it.
     */
    public static int trialDays;

    @Override
    public void onCreate() {
        super.onCreate();
        // The value depends on the distribution channel the build was made for
        String vendor = getString(R.string.distributionChannel);
        // Calling equals on the literal means a null resource value falls through to the final
        // else.
        if ("trial".equals(vendor)) {
            trialDays = 60;
        } else if ("vcast".equals(vendor)) {
            trialDays = 129;
        } else if ("amazon".equals(vendor)) {
            trialDays = 257;
        } else if ("amazon_trial".equals(vendor)) {
            trialDays = 316;
        } else {
            // Any channel string not matched above ends up here.
            trialDays = 3;
        }
        // A true "valid_key" flag in the "key_expiration" preferences overrides the channel value,
        // whatever the channel is; mode 0 is private.
        if (getSharedPreferences("key_expiration", 0).getBoolean("valid_key", false)) {
            trialDays = 9;
        }
        try {
            // Any Throwable from registration is swallowed so startup goes on without the handler.
            Thread.setDefaultUncaughtExceptionHandler(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // The log is written before any filtering, so even crashes hidden from the user are
        // recorded.
        AppUtils.writeErrorLog(this, t, false, true);
        // Errors from windows that are already gone are not reported to the user
        if (!((t instanceof IllegalArgumentException) && t.getMessage() != null && t.getMessage().contains("View not attached"))) {
            // A SecurityException naming this viewer component gets an explanatory toast instead
            // of the crash screen.
            if ((t instanceof SecurityException) && t.getMessage() != null && t.getMessage().contains("com.adobe.reader/.ARSendForSignature")) {
                AppUtils.showToastText(this, "Latest Adobe Reader has a bug where it refuses to let other apps start the viewer. Please contact Adobe to fix this problem or use another viewer.");
            } else {
                // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from an
                // Application context rather than an Activity.
                startActivity(new Intent(this, CrashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // Reached on every branch, so the process never continues after an uncaught exception.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

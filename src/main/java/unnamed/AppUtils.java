/*
 * Static helpers shared across the app: expiry gating at launch, SD card and storage checks,
 * camera tuning pass-throughs, file copy and recursive delete, an error log with a feedback email
 * built from it, integer preferences kept as strings, image bounds probing, MediaStore path lookup
 * and intent package pinning. The private "log" file written by writeErrorLog is read back by
 * buildErrorReport. Camera success and failure counters in their own preference file feed the
 * report's camera summary. Preference writes go through commitEditor, and behaviour varies with
 * bit flags in PDFApplication.trialDays and with FeatureFlags.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melvitor.documentscanner.ExpiredActivity;
import com.melvitor.documentscanner.LanderActivity;
import com.melvitor.documentscanner.NoSDCardActivity;
import com.melvitor.documentscanner.PDFApplication;
import com.melvitor.documentscanner.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class AppUtils {
    /**
     * The help link is chosen from trialDays: the 1 bit wins first, otherwise exactly 60 picks the
     * second variant and any other value the third. For example, 60 has the 1 bit clear, so it
     * gets the second.
     */
    private static Uri helpUri = (PDFApplication.trialDays & 1) != 0 ?
            Uri.parse("http://www.app-vendor.example/scanner/help")
            : (PDFApplication.trialDays == 60 ? Uri.parse("http://www.app-vendor.example/scanner/help?type=trial")
            : Uri.parse("http://www.app-vendor.example/scanner/help?type=beta"));

    public static final Intent helpIntent = new Intent(Intent.ACTION_VIEW, helpUri);
    private static final Calendar calendar = Calendar.getInstance();
    private static String feedbackEmail;
    /**
     * Evaluated once at class load; checkSdCard uses it to skip the no-SD-card screen on that
     * model.
     */
    public static final boolean isAdr6300Device = "ADR6300".equals(Build.MODEL);
    /**
     * Column order matters: getImagePath reads index 1, the DATA column.
     */
    private static final String[] mediaProjection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

    private static boolean isExpired(Context context) {
        // Bit 4 selects a license check, with License initialised before instance() is queried;
        // bit 8 selects a plain date comparison; with neither bit set nothing expires. If both
        // bits are set, only the license check runs.
        if ((PDFApplication.trialDays & 4) != 0) {
            context.getPackageName();
            License.init(context);
            return License.instance(context).check(context,
                    context.getString(R.string.licenseKey)).expired;
        } else if ((PDFApplication.trialDays & 8) != 0) {
            // after() is strict, so the app counts as expired only once the current time passes
            // the expiry date.
            return new Date().after(License.expiryDate(context));
        }

        return false;
    }

    static {
        calendar.set(2099, Calendar.APRIL, 30);

        // The feedback address is picked by the 0x80 bit, then the 0x100 bit, with the first match
        // winning and a general address otherwise.
        feedbackEmail =
                (PDFApplication.trialDays & 0x80) != 0 ? "feedback.vcast@app-vendor.example"
                        : (PDFApplication.trialDays & 0x100) != 0 ? "feedback.amazon@app-vendor.example"
                        : "feedback@app-vendor.example";
    }

    public static final boolean isEnabled() {
        return true;
    }

    public static final void enforceExpiry(Activity activity) {
        if (isExpired(activity)) {
            showExpiredScreen(activity);
        }
    }

    /**
     * On launch, an expired app goes to the expired screen; otherwise the lander opens the main
     * activity.
     */
    public static final void enforceExpiryOnLaunch(LanderActivity activity) {
        if (isExpired(activity)) {
            showExpiredScreen(activity);
        } else {
            activity.openMainActivity();
        }
    }

    /**
     * finish() removes the calling activity from the back stack, so Back cannot return to it past
     * the expired screen.
     */
    private static final void showExpiredScreen(Activity activity) {
        activity.startActivity(new Intent(activity, ExpiredActivity.class));
        activity.finish();
    }

    /**
     * Storage is checked before expiry: on any other model a missing card shows NoSDCardActivity
     * and ends the lander without an expiry check.
     */
    public static final void checkSdCard(LanderActivity activity) {
        if (!isSdCardMounted() && !isAdr6300Device) {
            launchActivity(activity, NoSDCardActivity.class);
            activity.finish();
        } else {
            enforceExpiryOnLaunch(activity);
        }
    }

    /**
     * Both tuning helpers do nothing unless FeatureFlags.hasCameraTuning is set.
     */
    public static final void tuneCamera(Camera.Parameters parameters) {
        if (FeatureFlags.hasCameraTuning) {
            CameraTuner.tune(parameters);
        }
    }

    public static final void tuneCameraWithMode(Camera.Parameters parameters, int mode) {
        if (FeatureFlags.hasCameraTuning) {
            CameraTuner.tuneWithMode(parameters, mode);
        }
    }

    /**
     * Children are removed depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. Missing paths and plain files are ignored. Any exception, for example
     * listFiles returning null, ends the walk silently and can leave part of the tree behind.
     */
    public static final void deleteRecursively(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        try {
            for (File item : dir.listFiles()) {
                if (item.isDirectory()) {
                    deleteRecursively(item);
                } else {
                    item.delete();
                }
            }
            dir.delete();
        } catch (Exception ex) {
        }
    }

    /**
     * Copies in 1 KB chunks, overwriting dest. src is opened first, so if dest cannot be opened
     * the finally block still closes src.
     */
    public static final void copyFile(File src, File dest) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = null;

        byte[] buf = new byte[1024];
        int len;

        try {
            out = new FileOutputStream(dest);
            // read returns -1 at end of stream; any result that is not positive ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Logs a caught error, so the uncaught flag is false.
     */
    public final static void logError(Context context, Throwable th, boolean toast) {
        writeErrorLog(context, th, toast, false);
    }

    /**
     * Writes one entry to the private "log" file: a blank line, date, app version, uncaught flag,
     * camera type, stack trace and a separator line. Any failure is swallowed after closing the
     * writer, so logging never throws back to the caller.
     */
    final public static void writeErrorLog(Context context, Throwable th, boolean showError,
                                           boolean uncaught) {
        BufferedWriter out = null;
        try {
            File log = context.getFileStreamPath("log");

            // Keeps the file small: it appends only while the file is under 4000 bytes, otherwise
            // it truncates and starts over. Example: a 3500-byte log is appended to; a 4100-byte
            // log is replaced by this entry.
            boolean append = log.exists() && log.length() < 4000L;

            out = new BufferedWriter(new FileWriter(log, append));

            out.append('\n');
            out.append("Date: "
                    + new SimpleDateFormat().format(new Date()));
            out.append('\n');

            // A failed version lookup skips only this line, not the whole entry.
            try {
                out.append(String.format("Created by %s Version ", context.getString(R.string.createdBy))
                            + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Throwable t) {
            }
            out.append('\n');

            out.append("Uncaught: " + uncaught);
            out.append('\n');

            out.append("Camera type: " + getCameraTypeLabel(context));
            out.append('\n');

            out.append(Log.getStackTraceString(th));

            out.append("-------------------------------------------------");
            out.append('\n');
            // Closed on the success path before the toast, so the entry is on disk first; the
            // outer catch closes it on failure.
            out.close();

            if (showError) {
                String message = context.getString(R.string.errorToast, context.getString(R.string.appName));
                // Toast.makeText throws on a thread without a Looper, such as an
                // uncaught-exception thread. The fallback posts the message to a ToastHandler on
                // the main looper, with the context as the message object.
                try {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ToastHandler handler = new ToastHandler(context.getMainLooper(), message);
                    handler.sendMessage(handler.obtainMessage(0, context));
                }
            }
        } catch (Throwable e) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public final static String getFormattedString(Resources resources, int id) {
        // The app name is the single format argument of the resource.
        return resources.getString(id, resources.getString(R.string.appName));
    }

    public final static void showToast(Context context, int stringResource) {
        Toast.makeText(context, stringResource, Toast.LENGTH_LONG).show();
    }

    public final static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private static void launchActivity(Activity from, Class to) {
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the launched activity from the task when the
        // task is reset.
        from.startActivity(new Intent(from, to)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
    }

    public static final boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public final static String formatWithAppName(Context context, String strResource) {
        return context.getString(R.string.appNameFormat, context.getString(R.string.appName),
                strResource);
    }

    /**
     * These integers are stored as strings, so they are parsed with Integer.valueOf; the fallback
     * also comes from a string resource.
     */
    private static final int getPrefInt(Context context, int keyId, int defaultId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(prefs.getString(context.getString(keyId), context.getString(defaultId)));
    }

    /**
     * Accepts 0 to 12. A stored value out of range falls back to the resource default, and if that
     * is out of range too, the result is 0. Example: stored "15" gives the default; a default of
     * "20" then gives 0.
     */
    public static final int getStoredLimit(Context context) {
        int limitType = getPrefInt(context, R.string.storedLimitKey, R.string.defaultLimit);

        if (limitType < 0 || limitType >= 13) {
            limitType = Integer.valueOf(context.getString(R.string.defaultLimit));
        }

        if (limitType < 0 || limitType >= 13) {
            return 0;
        }
        return limitType;
    }

    public static final void setStoredLimit(Context context, int limitType) {
        commitEditor(PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.storedLimitKey), String.valueOf(limitType)));
    }

    public static final int getSavedSetting(Context context) {
        return getPrefInt(context, R.string.savedSettingKey, R.string.savedSettingDefault);
    }

    public static final void saveSetting(Context context, int setting) {
        commitEditor(PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.savedSettingKey),
                        String.valueOf(setting)));
    }

    /**
     * Reads header bounds only, since inJustDecodeBounds skips pixel allocation. It returns 1 for
     * an empty path or a non-JPEG image, 3 when the type or size can't be read, 2 for a JPEG under
     * 640×480 pixels in area, and 0 for a larger JPEG. Example: 600×400 = 240000 < 307200, so the
     * result is 2.
     */
    public static final int getImageQuality(final String filePath) {
        int retVal = 1;

        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, opts);

            if (opts.outMimeType == null || opts.outHeight == 0 || opts.outWidth == 0) {
                retVal = 3;
            } else if ("image/jpeg".equals(opts.outMimeType)) {
                // < 640x480
                if (opts.outHeight * opts.outWidth < 640 * 480) {
                    retVal = 2;
                } else {
                    retVal = 0;
                }
            } else {
                retVal = 1;
            }
        }
        return retVal;
    }

    /**
     * Compares header bounds only; an empty path or a square image gives false.
     */
    public static final boolean isLandscapeImage(final String filePath) {
        boolean retVal = false;
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(filePath, opts);

            retVal = opts.outWidth > opts.outHeight;
        }

        return retVal;
    }

    /**
     * Returns the DATA column of the first row, or null when there is no cursor or no rows. The
     * finally block closes the cursor even when returning from inside the try.
     */
    public static final String getImagePath(Context context, Uri imageUri) {
        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                imageUri, mediaProjection);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(1);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public static final void recordCameraFailure(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.melvitor.documentscanner.cameracount", Context.MODE_PRIVATE);

        // Read-modify-write increment of a counter kept in its own preference file, apart from the
        // default preferences.
        commitEditor(prefs.edit().putInt("CameraCount.Fail", prefs.getInt("CameraCount.Fail", 0) + 1));
    }

    public static final void recordCameraSuccess(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.melvitor.documentscanner.cameracount", Context.MODE_PRIVATE);

        commitEditor(prefs.edit().putInt("CameraCount.Success", prefs.getInt("CameraCount.Success", 0) + 1));
    }

    private static int getCameraFailCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.melvitor.documentscanner.cameracount", Context.MODE_PRIVATE);

        return prefs.getInt("CameraCount.Fail", 0);
    }

    private static int getCameraSuccessCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.melvitor.documentscanner.cameracount", Context.MODE_PRIVATE);

        return prefs.getInt("CameraCount.Success", 0);
    }

    /**
     * Editor.apply only exists from API 9 (Gingerbread) and writes asynchronously. Older versions
     * fall back to the synchronous commit.
     */
    public final static void commitEditor(SharedPreferences.Editor prefs) {
        if (FeatureFlags.sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD)
            EditorHelper.apply(prefs);
        else {
            prefs.commit();
        }
    }

    /**
     * "DS" when FeatureFlags.isDsCamera is set; otherwise a stored value of "0", which is also the
     * default when unset, gives "Stock" and any other value gives "DS".
     */
    private static String getCameraTypeLabel(Context context) {
        return FeatureFlags.isDsCamera ? "DS"
                : "0".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.cameraTypeKey), "0")) ? "Stock" : "DS";
    }

    /**
     * -1 when the package lookup fails.
     */
    public final static int getVersionCode(Context context) {
        int code = -1;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable th) {
        }
        return code;
    }

    public final static int getOldVersionCode(Context context, int defaultVal) {
        // The caller's default is returned until setOldVersionCode has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("oldversioncode", defaultVal);
    }

    public final static void setOldVersionCode(Context context, int code) {
        commitEditor(PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("oldversioncode", code));
    }

    /**
     * With FeatureFlags.hasIntentPackageSupport, IntentHelper.apply restricts the intent and the
     * method returns true. Otherwise it pins the component of the first matching activity whose
     * package equals pkgName. A null pkgName clears the component and returns true. It returns
     * false when nothing matches or the query throws, and an error on one entry only skips that
     * entry.
     */
    public final static boolean resolveIntentPackage(Intent intent, String pkgName, PackageManager pm) {
        if (FeatureFlags.hasIntentPackageSupport) {
            IntentHelper.apply(intent, pkgName);
            return true;
        }

        try {
            if (pkgName != null) {
                for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
                    try {
                        if (pkgName.equals(resolveInfo.activityInfo.applicationInfo.packageName)) {
                            intent.setComponent(new ComponentName(pkgName, resolveInfo.activityInfo.name));
                            return true;
                        }
                    } catch (Throwable th) {
                    }
                }
            } else {
                intent.setComponent(null);
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    private static long getAvailableSpaceMb() {
        long availableSpace = -1L;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The cast to long before multiplying avoids int overflow: 1,000,000 blocks × 4096
            // bytes = 4,096,000,000, past the int range, and dividing by 1048576 gives 3906 MB.
            // The result is -1 on any failure.
            availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize() / 1048576;
        } catch (Exception ex) {
        }

        return availableSpace;
    }

    public static void checkLowStorage(Context context) {
        long availableSpace = getAvailableSpaceMb();
        // Warns under 3 MB free; a failed probe returns -1, so it warns as well.
        if (availableSpace < 3) {
            showToast(context, R.string.lowStorageMessage);
        }
    }

    /**
     * Builds a feedback email intent. It reads the whole private log, gathers SD card diagnostics
     * and device, network, locale, version and camera details into the logFormat resource, and
     * passes message and body to EmailHelper with the chosen feedback address. Each stage swallows
     * its own errors: an unreadable log leaves the log text empty.
     */
    final public static Intent buildErrorReport(Context context, String message) {
        StringBuilder log = new StringBuilder();
        try {
            File file = context.getFileStreamPath("log");
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;

            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append('\n');
            }
            reader.close();
        } catch (Throwable th) {
        }

        String messageBody = "";

        try {
            String sdCardInfo = "Unable to get SDCard data";
            try {
                File sdCardDir = Storage.sdCardDir;
                File testFile = new File(sdCardDir, ".nomedia");

                // sdCardInfo is assigned only after the whole string is built, so a throw here
                // keeps the default text rather than a partial one.
                sdCardInfo = "root=" + sdCardDir.getAbsolutePath() + ". exists=" + sdCardDir.exists()
                        + " isDirectory=" + sdCardDir.isDirectory()
                        + " isWriteable=" + sdCardDir.canWrite()
                        + ". isMounted=" + isSdCardMounted()
                        + " testfile.exists=" + testFile.exists();

                sdCardInfo += " AvailSpace=" + getAvailableSpaceMb() + "MB";
            } catch (Throwable ignore) {
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Configuration config = context.getResources().getConfiguration();

            // If any lookup in this call throws, the body stays empty and the email is still
            // built.
            messageBody += context.getString(R.string.logFormat, Build.VERSION.RELEASE,
                    tm.getNetworkCountryIso(), tm.getNetworkOperatorName(),
                    Build.MODEL, config.locale.toString(),
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                    getCameraTypeLabel(context) + getCameraCountSummary(context),
                    Storage.sdCardDir.getAbsolutePath(),
                    sdCardInfo,
                    log.toString());
        } catch (Throwable ignore) {
        }

        return EmailHelper.buildEmail(feedbackEmail, message, messageBody);
    }

    /**
     * Formats failures over total attempts; for example, 2 failures and 8 successes give "(2/10)".
     */
    private static final String getCameraCountSummary(Context context) {
        int success = getCameraSuccessCount(context);
        int fail = getCameraFailCount(context);

        return "(" + fail + "/" + (success + fail) + ")";
    }

    /**
     * Returns null for a missing path or when nothing matches, the path itself when it is not a
     * directory, and otherwise the newest file that the filter accepts among those changed after
     * modifiedAfter (ms since 1970).
     */
    public static File findLatestFile(File directory, FileFilter filter, long modifiedAfter) {
        if (!directory.exists()) {
            return null;
        }

        if (directory.isDirectory()) {
            // Files are first narrowed by an AgeFilter built from modifiedAfter and the caller's
            // filter.
            File[] files = directory.listFiles(new AgeFilter(modifiedAfter, filter));

            if (files != null && files.length != 0) {
                // A single match skips the timestamp scan.
                if (files.length == 1) {
                    return files[0];
                } else {
                    return newestOf(files);
                }
            }
            return null;
        }
        return directory;
    }

    /**
     * Linear scan for the greatest lastModified. On a tie the earlier array entry wins. Because
     * the scan starts from 0, files reporting 0 are never picked, and if all do, the result is
     * null.
     */
    private static final File newestOf(File[] files) {
        long lastModified = 0;
        File latestFile = null;

        final int loopLimit = files.length;
        for (int l = 0; l < loopLimit; l++) {
            long timestamp = files[l].lastModified();

            if (timestamp > lastModified) {
                lastModified = timestamp;
                latestFile = files[l];
            }
        }
        return latestFile;
    }

    public final static long getLastFeedbackTime(Context context) {
        // 0 when no feedback time has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("lastfeedbacktime", 0L);
    }

    public final static void setLastFeedbackTime(Context context, long value) {
        commitEditor(PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastfeedbacktime", value));
    }

    public final static boolean isRestricted() {
        return false;
    }
}

package unnamed;

import android.os.Build;

/** The running platform's features and this build's flags. */
public final class FeatureFlags {
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /** Camera parameters (focus modes and the like) can be tuned from Eclair on. */
    public static final boolean hasCameraTuning = sdkVersion >= Build.VERSION_CODES.ECLAIR;
    /** This build forces the built-in camera. */
    public static final boolean isDsCamera = false;
    /** Intent.setPackage exists from Donut on. */
    public static final boolean hasIntentPackageSupport = sdkVersion >= Build.VERSION_CODES.DONUT;

    /** Even editions are the trial ones (see the trial reminder in MainActivity). */
    public static boolean isLimited(int edition) {
        return (edition & 1) == 0;
    }
}

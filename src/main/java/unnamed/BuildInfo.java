package unnamed;

/** This build's flags, under the names the screens read them by. */
public final class BuildInfo {
    public static final int sdkVersion = FeatureFlags.sdkVersion;
    public static final boolean forceCustomCamera = FeatureFlags.isDsCamera;
    public static final boolean extraServicesEnabled = true;
    public static final boolean restricted = AppUtils.isRestricted();
}

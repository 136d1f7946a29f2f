package unnamed;

import android.content.Context;

import java.util.Date;

/**
 * Stand-in for the licence client of the trial editions (AppUtils.isExpired), whose licence server
 * is not to be had here: it always refuses. Every check answers expired and the expiry date is
 * already past.
 */
public final class License {
    /** A check's answer. */
    public static final class Result {
        public final boolean expired = true;
    }

    private static License instance;

    public static void init(Context context) {
        if (instance == null) {
            instance = new License();
        }
    }

    public static License instance(Context context) {
        return instance;
    }

    public Result check(Context context, String key) {
        return new Result();
    }

    public static Date expiryDate(Context context) {
        return new Date(0L);
    }
}

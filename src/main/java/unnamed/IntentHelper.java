package unnamed;

import android.content.Intent;

/** Intent calls that exist from Donut on. */
public final class IntentHelper {
    public static void apply(Intent intent, String pkg) {
        intent.setPackage(pkg);
    }
}

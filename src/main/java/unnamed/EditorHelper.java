package unnamed;

import android.content.SharedPreferences;

/** Preference editor calls that exist from Gingerbread on. */
public final class EditorHelper {
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}

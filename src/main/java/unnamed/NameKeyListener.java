/*
 * Handles Enter in the name field; other keys go on to the field's default handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.melvitor.documentscanner.MainActivity;

/** Enter in the name field creates the document. */
public final class NameKeyListener implements View.OnKeyListener {
    private final MainActivity activity;

    public NameKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // Acting only on key down keeps one press from creating two documents; the matching up
        // event is consumed too.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            MainActivity.createNewDocumentFor(activity);
        }
        return true;
    }
}

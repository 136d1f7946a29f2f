package unnamed;

import android.view.View;
import android.widget.Toast;

/** A long press on a toolbar button tells what the button does: its content description. */
public final class GestureHelper implements View.OnLongClickListener {
    public boolean onLongClick(View view) {
        CharSequence description = view.getContentDescription();
        if (description == null || description.length() == 0) {
            return false;
        }
        Toast.makeText(view.getContext(), description, Toast.LENGTH_SHORT).show();
        return true;
    }
}

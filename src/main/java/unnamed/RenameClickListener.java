package unnamed;

import android.content.DialogInterface;
import android.util.Pair;
import android.widget.EditText;

import com.melvitor.documentscanner.MainActivity;
import com.melvitor.documentscanner.R;

/** OK in the rename dialog: renames the chosen document to the typed name, if it is valid. */
public final class RenameClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final EditText nameEdit;

    public RenameClickListener(MainActivity activity, EditText nameEdit) {
        this.activity = activity;
        this.nameEdit = nameEdit;
    }

    public void onClick(DialogInterface dialog, int which) {
        Pair<Integer, String> name = Document.validateName(nameEdit.getText());
        if (name.first != 0 || !activity.renameDocument(MainActivity.getPendingName(activity), name.second)) {
            Alerts.show(activity, R.string.invalid_name);
        }
    }
}

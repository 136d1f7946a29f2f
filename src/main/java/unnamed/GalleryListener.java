package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * The page gallery's listener: selecting a page makes it the current one, a click shows it in the
 * preview (request 6, which refreshes the editor when the preview changed the page) and a long
 * click opens it in an image editor.
 */
public final class GalleryListener implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private final PDFCreationActivity activity;

    public GalleryListener(PDFCreationActivity activity, byte unused) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        PDFCreationActivity.setSelectedPosition(activity, position);
        PDFCreationActivity.updateNavigationButtons(activity);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PDFCreationActivity.setSelectedPosition(activity, position);
        activity.startActivityForResult(PDFCreationActivity.getAdapter(activity).getPage(position).createViewIntent(activity), 6);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PDFCreationActivity.setSelectedPosition(activity, position);
        PDFCreationActivity.openPageEditor(activity);
        return true;
    }
}

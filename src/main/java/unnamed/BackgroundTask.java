package unnamed;

import android.os.AsyncTask;

import com.melvitor.documentscanner.PDFCreationActivity;

/**
 * Moves the selected page one place earlier (true) or later (false), renumbering the page files,
 * under the progress dialog; then shows the page at its new place.
 */
public final class BackgroundTask extends AsyncTask<Boolean, Void, Integer> {
    private final PDFCreationActivity activity;
    private final Document document;
    private final int position;

    public BackgroundTask(PDFCreationActivity activity, byte unused) {
        this.activity = activity;
        this.document = PDFCreationActivity.getDocument(activity);
        this.position = PDFCreationActivity.getSelectedPosition(activity);
    }

    @Override
    protected void onPreExecute() {
        PDFCreationActivity.showProgressDialog(activity);
    }

    @Override
    protected Integer doInBackground(Boolean... earlier) {
        int target = earlier[0] ? position - 1 : position + 1;
        return document.swapPages(position, target) ? target : position;
    }

    @Override
    protected void onPostExecute(Integer selected) {
        PDFCreationActivity.dismissProgressDialog(activity);
        PDFCreationActivity.refreshGallery(activity);
        PDFCreationActivity.getGallery(activity).setSelection(selected);
        PDFCreationActivity.setSelectedPosition(activity, selected);
        PDFCreationActivity.updateNavigationButtons(activity);
    }
}

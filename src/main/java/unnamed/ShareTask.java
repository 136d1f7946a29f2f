package unnamed;

import android.content.Intent;
import android.os.AsyncTask;

import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.PDFManageActivity;
import com.melvitor.documentscanner.PDFWrapper;

import java.io.File;
import java.util.List;

/**
 * The editor's share button: makes the document's PDF off the main thread, then opens the PDF
 * screen for it (non-interactive in quick mode, so the default action runs by itself).
 */
public final class ShareTask extends AsyncTask<Void, Void, Exception> {
    private final PDFCreationActivity activity;

    public ShareTask(PDFCreationActivity activity, byte unused) {
        this.activity = activity;
    }

    /**
     * Writes the pages, in order and with their orientations, into the document's PDF file in
     * its page size and layout.
     */
    static File makePdf(Document document) throws PdfConversionException {
        List<Page> pages = document.getPages();
        File[] images = new File[pages.size()];
        int[] orientations = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = pages.get(i).getImageFile();
            orientations[i] = pages.get(i).getOrientation();
        }
        File pdf = document.getPdfFile();
        PDFWrapper.convertToPdf(images, orientations, pdf.getAbsolutePath(),
                document.getPageSize().ordinal(), document.getPageLayout().ordinal());
        return pdf;
    }

    @Override
    protected void onPreExecute() {
        PDFCreationActivity.showProgressDialog(activity);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            makePdf(PDFCreationActivity.getDocument(activity));
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        PDFCreationActivity.dismissProgressDialog(activity);
        if (error != null) {
            AppUtils.logError(activity, error, true);
            return;
        }
        Intent intent = new Intent(activity, PDFManageActivity.class)
                .putExtra("com.melvitor.documentscanner.EXTRA_NAME", PDFCreationActivity.getDocumentName(activity));
        if (PDFCreationActivity.isQuickMode(activity)) {
            intent.putExtra("com.melvitor.documentscanner.NON_INTERACTIVE", true);
        }
        activity.startActivity(intent);
    }
}

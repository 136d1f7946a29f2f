package unnamed;

import com.melvitor.documentscanner.PDFCreationActivity;

/** The second try of {@link ScanRunnable}: selects the newest page again, then opens it. */
public final class ScanRetryRunnable implements Runnable {
    private final PDFCreationActivity activity;

    public ScanRetryRunnable(PDFCreationActivity activity) {
        this.activity = activity;
    }

    public void run() {
        PDFCreationActivity.setSelectedPosition(activity, PDFCreationActivity.getDocument(activity).getPageCount() - 1);
        PDFCreationActivity.openPageEditor(activity);
    }
}

package unnamed;

import com.melvitor.documentscanner.PDFCreationActivity;

/** After a capture: opens the selected (newest) page in the image editor. */
public final class ScanRunnable implements Runnable {
    private final PDFCreationActivity activity;

    public ScanRunnable(PDFCreationActivity activity) {
        this.activity = activity;
    }

    public void run() {
        PDFCreationActivity.openPageEditor(activity);
    }
}

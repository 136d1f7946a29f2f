package unnamed;

import com.melvitor.documentscanner.LanderActivity;
import com.melvitor.documentscanner.PDFApplication;

/**
 * Waits up to a second for the key app's answer (KeyResponseReceiver sets edition 9), then hands
 * the lander on, on its UI thread, unless it has closed meanwhile.
 */
public final class KeyCheckThread extends Thread {
    private final LanderActivity activity;

    public KeyCheckThread(LanderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (int i = 0; i < 10 && PDFApplication.trialDays != 9; i++) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {
                    activity.onKeyInvalid();
                }
            }
        });
    }
}

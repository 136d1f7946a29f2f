package unnamed;

import android.os.Handler;
import android.os.Message;

import com.melvitor.documentscanner.MainActivity;

/** Shows the document list's trial reminder (its dialog 3) when a message reaches it. */
public final class NagHandler extends Handler {
    private final MainActivity activity;

    public NagHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.showDialog(3);
    }
}

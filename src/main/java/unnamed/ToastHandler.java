package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/** Shows its message as a toast on its looper, for the context carried in the message. */
public final class ToastHandler extends Handler {
    private final String message;

    public ToastHandler(Looper looper, String message) {
        super(looper);
        this.message = message;
    }

    @Override
    public void handleMessage(Message msg) {
        Toast.makeText((Context) msg.obj, message, Toast.LENGTH_LONG).show();
    }
}

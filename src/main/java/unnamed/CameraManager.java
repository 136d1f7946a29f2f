package unnamed;

import android.app.Application;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the app: opened on a preview surface with tuned parameters, asked to focus,
 * and released when the screen goes away.
 */
public final class CameraManager {
    private static CameraManager instance;
    private final Application application;
    private Camera camera;
    private boolean previewing;

    private CameraManager(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new CameraManager(application);
        }
    }

    public static CameraManager get() {
        return instance;
    }

    /**
     * Opens the camera if needed and starts its preview on the holder. A held-upright screen marks
     * the pictures as turned a quarter clockwise, as the sensor lies landscape.
     */
    public void open(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            if (application.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppUtils.tuneCameraWithMode(parameters, 90);
            } else {
                AppUtils.tuneCamera(parameters);
            }
            camera.setParameters(parameters);
        }
        camera.setPreviewDisplay(holder);
        if (!previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void setErrorCallback(Camera.ErrorCallback callback) {
        camera.setErrorCallback(callback);
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void requestAutoFocus(Camera.AutoFocusCallback callback) {
        camera.autoFocus(callback);
    }

    /** Stops the preview and frees the camera for other apps; safe to call when closed. */
    public void release() {
        if (camera != null) {
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }
}

package unnamed;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

/**
 * Sets the camera parameters a page photo needs, chosen from the values the camera reports: the
 * largest picture size, JPEG output at high quality and auto focus where offered.
 */
public final class CameraTuner {
    private static final int JPEG_QUALITY = 90;

    public static void tune(Camera.Parameters parameters) {
        Camera.Size largest = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        if (largest != null) {
            parameters.setPictureSize(largest.width, largest.height);
        }
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(JPEG_QUALITY);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * As tune, and the JPEG is marked as turned by mode degrees clockwise (0, 90, 180 or 270).
     */
    public static void tuneWithMode(Camera.Parameters parameters, int mode) {
        tune(parameters);
        parameters.setRotation(mode);
    }
}

/*
 * Runs a contrast stretch on a page image off the main thread, with a progress dialog shown before
 * and dismissed after. The background step decodes the JPEG, builds a luminance histogram in one
 * pass over the rows, picks low and high cutoffs, then maps each pixel to gray in a second pass.
 * Any Throwable is returned rather than thrown, so onPostExecute can log it on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.melvitor.documentscanner.ImagePreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The preview's process button: turns the page photo into a gray image whose darkest and lightest
 * tones are stretched to black and white (the 1% at each end is clipped), so that paper comes out
 * light and print dark. The page image is rewritten as JPEG; its orientation is kept.
 */
public final class ProcessImageTask extends AsyncTask<Void, Void, Throwable> {
    private final ImagePreviewActivity activity;

    public ProcessImageTask(ImagePreviewActivity activity, byte unused) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        ImagePreviewActivity.showProgressFor(activity);
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // Only the image file is rewritten; the orientation file beside it is left as it is.
            process(ImagePreviewActivity.getDocument(activity).getImageFile());
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        ImagePreviewActivity.dismissProgressFor(activity);
        if (error != null) {
            AppUtils.logError(activity, error, true);
            return;
        }
        ImagePreviewActivity.showScaledBitmapFor(activity);
        // Result 1 tells the page editor that the page changed
        activity.setResult(Activity.RESULT_FIRST_USER);
    }

    private static void process(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Cannot read " + file);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One row buffer serves both passes, so working memory beyond the two bitmaps stays at one
        // row.
        int[] row = new int[width];
        int[] histogram = new int[256];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                histogram[luminance(row[x])]++;
            }
        }
        // The number of pixels that may be clipped at each end; for example, 1000 by 800 gives
        // 8000.
        int clip = width * height / 100;
        int low = 0;
        // The loop body is empty: it adds bucket after bucket until more than clip pixels lie at
        // or below low, stopping at 255 at most; the next line does the same from the top down.
        for (int count = histogram[0]; count <= clip && low < 255; count += histogram[++low]);
        int high = 255;
        for (int count = histogram[255]; count <= clip && high > 0; count += histogram[--high]);
        // Kept at least 1, so an image in a single tone does not divide by zero.
        int range = Math.max(high - low, 1);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // For example, with low 20 and high 220 (range 200), luminance 120 maps to
                // 100*255/200 = 127; values outside low..high clamp to 0 or 255.
                int gray = Math.min(255, Math.max(0, (luminance(row[x]) - low) * 255 / range));
                row[x] = 0xff000000 | gray << 16 | gray << 8 | gray;
            }
            result.setPixels(row, 0, width, 0, y, width, 1);
        }
        bitmap.recycle();

        FileOutputStream out = new FileOutputStream(file);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            result.recycle();
        }
    }

    /** Rec. 601 weights, in 0..255. */
    private static int luminance(int color) {
        return (299 * (color >> 16 & 0xff) + 587 * (color >> 8 & 0xff) + 114 * (color & 0xff)) / 1000;
    }
}

package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/** Loads a page's image scaled to fit a size and turned to the page's orientation. */
public final class BitmapLoader {
    /**
     * The image (whose stored size is imageWidth x imageHeight) turned and scaled to fit inside
     * maxWidth x maxHeight; null when no bitmap can be had.
     */
    public static Bitmap loadScaled(Page page, int imageWidth, int imageHeight, int maxWidth, int maxHeight) {
        int orientation = page.getOrientation();
        boolean turned = orientation % 180 != 0;
        int width = turned ? imageHeight : imageWidth;
        int height = turned ? imageWidth : imageHeight;
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the smallest power-of-two reduction that is still at least the target size
        options.inSampleSize = 1;
        while (width / (options.inSampleSize * 2) >= maxWidth && height / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath(), options);
            if (bitmap == null) {
                return null;
            }
            int shownWidth = turned ? bitmap.getHeight() : bitmap.getWidth();
            int shownHeight = turned ? bitmap.getWidth() : bitmap.getHeight();
            float scale = Math.min(1f, Math.min((float) maxWidth / shownWidth, (float) maxHeight / shownHeight));
            if (orientation == 0 && scale == 1f) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            matrix.postScale(scale, scale);
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}

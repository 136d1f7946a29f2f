/*
 * Supplies the page editor's gallery with one thumbnail view per page, asking the document for its
 * pages on every call so that count and order follow the document as it changes. Each view first
 * reads only the JPEG's dimensions, then asks BitmapLoader for a copy scaled to fit a box derived
 * from the screen size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.melvitor.documentscanner.PDFCreationActivity;
import com.melvitor.documentscanner.R;

/** The page editor's gallery: one thumbnail per page of the document, in page order. */
public final class PageAdapter extends BaseAdapter {
    private final PDFCreationActivity activity;
    private final Document document;

    public PageAdapter(PDFCreationActivity activity, Document document) {
        this.activity = activity;
        this.document = document;
    }

    public int getCount() {
        return document.getPageCount();
    }

    public Page getPage(int position) {
        return document.getPages().get(position);
    }

    public Object getItem(int position) {
        return getPage(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so a page's id changes when pages move or are deleted.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the gallery's old ImageView when one is offered.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        Page page = getPage(position);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are loaded.
        BitmapFactory.decodeFile(page.getImageFile().getAbsolutePath(), bounds);
        // A thumbnail takes at most two thirds of the screen's width and half its height
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, a 480 by 800 screen gives a box 320 wide and 400 high.
        int maxWidth = metrics.widthPixels * 2 / 3;
        int maxHeight = metrics.heightPixels / 2;
        Bitmap bitmap = BitmapLoader.loadScaled(page, bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // When no bitmap comes back, the placeholder is shown instead.
            view.setImageResource(R.drawable.preview_unavailable);
        }
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new Gallery.LayoutParams(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}

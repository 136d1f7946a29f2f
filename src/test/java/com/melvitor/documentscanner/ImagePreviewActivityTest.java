/*
 * Tests ImagePreviewActivity, opened with the intent that Page.createViewIntent builds for a JPEG
 * saved under Receipts in the app's files dir. Setup writes an 800x600 image whose left half is
 * dark and right half light. This lets the tests check scaling to the display, rotation both ways,
 * the gray contrast-stretching process and sharing. Rotation is read back through Page.fromFile,
 * so the checks see what the activity stored for the file and not only what it shows.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Page;

/** The page preview opened as the editor opens it, on an 800x600 JPEG: dark left, light right. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File file;
    private ImagePreviewActivity activity;

    @Before
    public void openPage() throws Exception {
        file = new File(context.getFilesDir(), "Receipts/1.jpg");
        file.getParentFile().mkdirs();
        int[] colors = new int[800 * 600];
        // Pixel index i falls in column i % 800, so columns 0-399 get rgb(40,60,90) and columns
        // 400-799 get rgb(220,130,110). For example, i = 1200 is column 400, on the light side.
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i % 800 < 400 ? Color.rgb(40, 60, 90) : Color.rgb(220, 130, 110);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, 800, 600, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        // Compresses at quality 95 into the page file; the stream is closed before the activity is
        // built and reads the file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        activity = Robolectric.buildActivity(ImagePreviewActivity.class,
                Page.fromFile(file).createViewIntent(context)).setup().get();
    }

    private Bitmap shown() {
        // Reads the bitmap currently set on the preview ImageView, assuming its drawable is a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void showsThePageScaledAndRotatesItBothWays() {
        int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertTrue(displayWidth < 800);
        assertEquals(displayWidth, shown().getWidth());
        // The 4:3 source is scaled to the display width, so the expected height is width * 3 / 4
        // within a delta of 1 for rounding. For example, a 480-wide display gives 360.
        assertEquals(displayWidth * 3 / 4, shown().getHeight(), 1);

        click(R.id.rotate_clockwise);
        // One clockwise turn stores 90. The two counterclockwise turns below go from 90 to 0 to
        // 270, so the orientation wraps around instead of going negative.
        assertEquals(90, Page.fromFile(file).getOrientation());
        assertTrue(shown().getHeight() > shown().getWidth());
        click(R.id.rotate_counterclockwise);
        click(R.id.rotate_counterclockwise);
        assertEquals(270, Page.fromFile(file).getOrientation());
    }

    @Test
    public void processStoresAGrayStretchedImageAndTellsTheEditor() throws Exception {
        click(R.id.rotate_clockwise);
        click(R.id.process);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Processing finishes asynchronously. The loop polls up to 500 times at 20 ms (about 10
        // s), idling the main looper each round so posted work runs, until the result code becomes
        // 1.
        for (int i = 0; i < 500 && shadowOf(activity).getResultCode() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, shadowOf(activity).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Bitmap stored = BitmapFactory.decodeFile(file.getPath());
        int dark = stored.getPixel(100, 300);
        int light = stored.getPixel(700, 300);
        // Masking with 0xfff0f0f0 keeps alpha and drops the low four bits of each color channel to
        // absorb JPEG error. The dark half must come out near black and the light half near
        // rgb(240,240,240), that is gray and stretched.
        assertEquals(Color.rgb(0, 0, 0), dark & 0xfff0f0f0);
        assertEquals(Color.rgb(240, 240, 240), light & 0xfff0f0f0);
        // The orientation set before processing survives the rewrite of the image file, and the
        // shown bitmap stays portrait.
        assertEquals(90, Page.fromFile(file).getOrientation());
        assertTrue(shown().getHeight() > shown().getWidth());
    }

    @Test
    public void shareSendsTheImageOrOffersTheStoreWhenNothingTakesIt() {
        click(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // With activity checking on, the send intent finds no app to take it, so the activity
        // shows the store dialog instead. Checking is turned off again so the store intent can be
        // recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.share);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(activity.getApplication()).checkActivities(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }
}

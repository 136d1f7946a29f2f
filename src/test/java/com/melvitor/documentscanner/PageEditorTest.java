/*
 * Tests PDFCreationActivity, the page editor, started with quick mode off and a document name made
 * unique per test. Pages come in through startActivityForResult: request 4 is the system camera,
 * which gets the page in the output extra, and 1 is the built-in CameraActivity, which gets it as
 * data. Request 2 is a gallery pick, and 5 is the image editor opened after a system capture. The
 * helpers answer these requests by writing images and feeding results back, then idle the main
 * looper. State is read back by opening the document again through Document.open, so checks see
 * what was stored on disk.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.Document;
import unnamed.Page;

/** The page editor, started as the document list starts it. */
@RunWith(RobolectricTestRunner.class)
public class PageEditorTest {
    private String name;
    private ActivityController<PDFCreationActivity> controller;
    private PDFCreationActivity editor;

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // nanoTime gives each test its own document name, so folders left behind by one test do
        // not affect another.
        name = "Doc" + System.nanoTime();
    }

    private void open() {
        controller = Robolectric.buildActivity(PDFCreationActivity.class, new Intent(RuntimeEnvironment.getApplication(), PDFCreationActivity.class)
                .putExtra("com.melvitor.documentscanner.QUICK_MODE", false).putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)).setup();
        editor = controller.get();
    }

    static void writeImage(OutputStream out, int width, int height, Bitmap.CompressFormat format) throws Exception {
        // Compresses a blank bitmap of the given size at quality 90 and closes the stream the
        // caller opened.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        out.close();
    }

    private IntentForResult click(int id, int requestCode) {
        editor.findViewById(id).performClick();
        // The click must start an activity for result with the expected request code. Taking it
        // off the queue means later checks only see newer starts.
        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Answers a camera request, after writing a JPEG of that size to the page it was given. */
    private void camera(IntentForResult request, int width, int height, int result) throws Exception {
        // The system camera (request 4) gets the page Uri in the output extra, and the built-in
        // camera gets it as intent data. A width of 0 writes no file at all.
        Uri page = request.requestCode == 4 ? (Uri) request.intent.getParcelableExtra("output") : request.intent.getData();
        if (width > 0) {
            writeImage(new FileOutputStream(page.getPath()), width, height, Bitmap.CompressFormat.JPEG);
        }
        // The result is delivered for the same intent the editor started, and idling runs whatever
        // the editor posts in response.
        shadowOf(editor).receiveResult(request.intent, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers a gallery pick with a new image that the media store holds, as a gallery app would. */
    private void pick(int width, int height, Bitmap.CompressFormat format) throws Exception {
        IntentForResult request = click(R.id.pickImageButton, 2);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + format.name().toLowerCase());
        // The pick intent's data is the media store collection. Inserting into it through the
        // resolver yields a content Uri, which is returned to the editor in place of a file path.
        Uri uri = editor.getContentResolver().insert(request.intent.getData(), values);
        writeImage(editor.getContentResolver().openOutputStream(uri), width, height, format);
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Document document() throws Exception {
        return Document.open(editor, name);
    }

    private void waitForTask() throws Exception {
        // Waits a fixed 20 rounds of 50 ms (about one second), idling the main looper each time,
        // without checking any condition.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void documentThatCannotBeLoadedClosesTheEditorAndThePdfScreen() throws Exception {
        Document.directory.mkdirs();
        // A plain file where the document's folder belongs makes the document unloadable. The
        // editor and the PDF screen must then both finish from onCreate.
        new File(Document.directory, name).createNewFile();
        editor = Robolectric.buildActivity(PDFCreationActivity.class, new Intent(RuntimeEnvironment.getApplication(), PDFCreationActivity.class)
                .putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)).create().get();
        assertTrue(editor.isFinishing());
        assertTrue(Robolectric.buildActivity(PDFManageActivity.class, new Intent(editor, PDFManageActivity.class)
                .putExtra("com.melvitor.documentscanner.EXTRA_NAME", name)).create().get().isFinishing());
    }

    @Test
    public void pagesComeFromBothCamerasAndTheGallery() throws Exception {
        open();
        // With no pages, the empty view shows and the gallery is hidden; once pages exist this
        // flips, as checked further down.
        assertEquals(View.VISIBLE, editor.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.gallery).getVisibility());

        IntentForResult request = click(R.id.captureButton, 4);
        assertEquals("android.media.action.IMAGE_CAPTURE", request.intent.getAction());
        // A 1000x800 capture is landscape, and the first page is later expected to have
        // orientation 270.
        camera(request, 1000, 800, Activity.RESULT_OK);
        // The newest page opens in an image editor
        IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(5, edit.requestCode);

        // Setting pref_camera_type to "1" switches the capture button to the built-in
        // CameraActivity with request code 1.
        PreferenceManager.getDefaultSharedPreferences(editor).edit().putString("pref_camera_type", "1").commit();
        request = click(R.id.captureButton, 1);
        assertEquals(CameraActivity.class.getName(), request.intent.getComponent().getClassName());
        // This 600x800 capture is portrait and keeps orientation 0.
        camera(request, 600, 800, Activity.RESULT_OK);

        pick(640, 960, Bitmap.CompressFormat.JPEG);

        Document document = document();
        assertEquals(3, document.getPageCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.gallery).getVisibility());
        assertEquals(View.GONE, editor.findViewById(android.R.id.empty).getVisibility());
        // The landscape shot was turned upright; the others were left as they were
        assertEquals(270, document.getPages().get(0).getOrientation());
        assertEquals(0, document.getPages().get(1).getOrientation());
        // The picked 640x960 JPEG is stored as the third page with its height of 960 intact.
        assertEquals(960, BitmapFactory.decodeFile(document.getPages().get(2).getFile().getPath()).getHeight());
        assertEquals(3, ((Gallery) editor.findViewById(R.id.gallery)).getAdapter().getCount());
    }

    @Test
    public void unusablePicksAddNoPage() throws Exception {
        open();
        // An 800x800 PNG is answered with imageRejected and a 320x240 JPEG with imageNotUsable,
        // and neither adds a page.
        pick(800, 800, Bitmap.CompressFormat.PNG);
        assertEquals(editor.getString(R.string.imageRejected), ShadowToast.getTextOfLatestToast());
        pick(320, 240, Bitmap.CompressFormat.JPEG);
        assertEquals(editor.getString(R.string.imageNotUsable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, document().getPageCount());
        assertEquals(View.VISIBLE, editor.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void failedCapturesRetryOnceThenAskForAnotherCamera() throws Exception {
        open();
        // A 100x100 capture is refused with the captureInvalid toast.
        camera(click(R.id.captureButton, 4), 100, 100, Activity.RESULT_OK);
        assertEquals(editor.getString(R.string.captureInvalid), ShadowToast.getTextOfLatestToast());
        // The capture started again by itself; the second failure asks which camera to use
        IntentForResult retry = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(4, retry.requestCode);
        camera(retry, 100, 100, Activity.RESULT_OK);
        assertEquals(0, document().getPageCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The dialog's positive button switches the retry to the built-in CameraActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult builtIn = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), builtIn.intent.getComponent().getClassName());
        // Result code 1729 with no file written brings the cameraFailedRepeatedly toast and still
        // no page.
        camera(builtIn, 0, 0, 1729);
        assertEquals(editor.getString(R.string.cameraFailedRepeatedly), ShadowToast.getTextOfLatestToast());
        assertEquals(0, document().getPageCount());
    }

    @Test
    public void selectedPageRotatesAndMoves() throws Exception {
        File folder = new File(Document.directory, name);
        folder.mkdirs();
        for (int i = 1; i <= 3; i++) {
            // The files 1.jpg to 3.jpg are 641, 642 and 643 pixels wide, so a page's width shows
            // which file it came from after moves; for example, the second page is 642.
            writeImage(new FileOutputStream(new File(folder, i + ".jpg")), 640 + i, 480, Bitmap.CompressFormat.JPEG);
        }
        open();
        Gallery gallery = (Gallery) editor.findViewById(R.id.gallery);
        // Selecting position 1 makes the second page the one the rotate and move buttons act on.
        gallery.getOnItemSelectedListener().onItemSelected(gallery, null, 1, 1);
        editor.findViewById(R.id.rotateClockwiseButton).performClick();
        editor.findViewById(R.id.rotateClockwiseButton).performClick();
        // Two clockwise turns and one counterclockwise turn leave the page at 90.
        editor.findViewById(R.id.rotateCounterClockwiseButton).performClick();
        assertEquals(90, document().getPages().get(1).getOrientation());

        editor.findViewById(R.id.previousButton).performClick();
        // Moving to the front is awaited. The 642-wide page keeps its orientation of 90 at index
        // 0, and the previous button hides at the first position.
        waitForTask();
        Page moved = document().getPages().get(0);
        assertEquals(642, BitmapFactory.decodeFile(moved.getFile().getPath()).getWidth());
        assertEquals(90, moved.getOrientation());
        assertEquals(View.GONE, editor.findViewById(R.id.previousButton).getVisibility());

        // Two forward moves carry the page to index 2 with its orientation, while the page now at
        // index 0 has 0. The next button hides at the last position.
        editor.findViewById(R.id.nextButton).performClick();
        waitForTask();
        editor.findViewById(R.id.nextButton).performClick();
        waitForTask();
        assertEquals(90, document().getPages().get(2).getOrientation());
        assertEquals(0, document().getPages().get(0).getOrientation());
        assertEquals(View.GONE, editor.findViewById(R.id.nextButton).getVisibility());

        // A click shows the page in the preview
        gallery.performItemClick(null, 2, 2);
        Intent preview = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The preview intent carries the page file's absolute path under KEY_FILE.
        assertEquals(document().getPages().get(2).getFile().getAbsolutePath(), preview.getStringExtra("com.melvitor.documentscanner.KEY_FILE"));
    }

    @Test
    public void documentSettingsAreKeptAfterReopening() throws Exception {
        open();
        editor.findViewById(R.id.settingsButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.pageSizeSpinner)).setSelection(Document.PageSize.A4.ordinal());
        ((Spinner) dialog.findViewById(R.id.pageLayoutSpinner)).setSelection(Document.PageLayout.FILL.ordinal());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first editor is fully destroyed before the second opens, so the settings it shows
        // must come from storage.
        controller.pause().stop().destroy();

        open();
        editor.findViewById(R.id.settingsButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.pageSizeSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.pageLayoutSpinner)).getSelectedItemPosition());
        // The page layout also reads back from the document itself, not only from the dialog.
        assertEquals(Document.PageLayout.FILL, document().getPageLayout());
    }
}

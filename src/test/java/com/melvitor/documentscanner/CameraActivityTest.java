/*
 * Drives CameraActivity under Robolectric the way the page editor starts it, with the target
 * page's file Uri as the intent data. The shared capture helper raises the preview surface by hand
 * and reaches the camera that CameraManager opened through reflection. It then presses the camera
 * key and fires the autofocus callback, after which the camera must be released and the activity
 * finishing. The two tests check that the picture reaches the page file with RESULT_OK, and which
 * result code comes back when writing fails.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CameraManager;

/** The built-in camera, opened as the page editor opens it: the page's file Uri as data. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * The page file sits in the app's files dir; the first test asserts it is absent before the
     * capture.
     */
    private final File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.jpg");

    /** Opens the screen, lets the surface come up, presses a key and lets the focus finish. */
    private CameraActivity capture() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .setData(Uri.fromFile(page));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera_surface);
        // Each callback the activity registered on the fake holder is told by hand that the
        // surface was created; the assertion below expects the preview to be running after this.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The Camera lives in CameraManager's private field named camera. It is read by reflection
        // from the singleton so its shadow can be inspected.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(CameraManager.get());
        assertTrue(shadowOf(camera).isPreviewing());

        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // the stand-in camera hands an empty JPEG once focused
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Both the release of the camera and the finishing of the activity must have happened by
        // the time the helper returns.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void keyPressFocusesAndWritesThePictureToThePageUri() throws Exception {
        assertFalse(page.exists());
        CameraActivity activity = capture();
        assertTrue(page.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void writeFailureGives1730() throws Exception {
        // Registering this stream for the page Uri makes every write to it throw. The bulk write
        // is routed through write(int), so both write paths fail.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(Uri.fromFile(page), new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        write(0);
                    }
                });
        // 1730 is the result code the activity must set when the picture cannot be written to the
        // page Uri.
        assertEquals(1730, shadowOf(capture()).getResultCode());
    }
}

/*
 * Runs a camera preview, takes one picture when a key is pressed, and writes the picture bytes to
 * the content URI given as the intent's data, reporting the outcome as the activity result. The
 * surface callback starts the preview once the surface exists. A key press requests autofocus, the
 * focus callback takes the picture, and the picture callback writes it and finishes. Four flags
 * coordinate this: previewRunning records that the preview was started, focusing and captured
 * block further key presses, and finishing makes releaseAndFinish act only once.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.AppUtils;
import unnamed.CameraManager;

public class CameraActivity extends Activity implements Camera.AutoFocusCallback,
		Camera.ErrorCallback, Camera.PictureCallback, SurfaceHolder.Callback {
	
	/**
	 * True once surfaceCreated has started the preview; cleared when the surface is destroyed or
	 * the activity finishes. onResume reads it to decide whether to reopen the camera directly.
	 */
	private boolean previewRunning = false;
	/**
	 * Set by the first releaseAndFinish call so that later calls, and onStop, do nothing more.
	 */
	private boolean finishing = false;
	/**
	 * Set when a picture arrives; from then on onKeyDown hands every key to the default handling.
	 */
	private boolean captured = false;
	/**
	 * True from a key-triggered autofocus request until the picture arrives, so a second key press
	 * cannot start another capture.
	 */
	private boolean focusing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.finishing = false;
		
		AppUtils.enforceExpiry ( this );
		
		setContentView(R.layout.camera);
		
		CameraManager.init(getApplication());
				
		// The result defaults to cancelled, so leaving by Back without a capture reports
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		
		previewRunning = false;
		focusing = false;
		captured = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		SurfaceView surface = (SurfaceView) findViewById(R.id.camera_surface);
		SurfaceHolder holder = surface.getHolder();
		// A true flag means surfaceDestroyed has not run since the preview started, so the camera
		// is reopened on the existing holder. Otherwise opening waits for surfaceCreated.
		if (previewRunning)
		{
			startPreview(holder);
		} else {
			holder.addCallback(this);
			// The push-buffers surface type is required for camera preview on older platform
			// versions.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Stopping without finishing abandons the capture with the failure result instead of
		// leaving the activity behind.
		if (!finishing && !isFinishing())
			finishCapture(false);
	}
	
	@Override
	protected void onPause()
	{
		// The camera is released on every pause; onResume reopens it through startPreview or
		// surfaceCreated.
		CameraManager.get().release();
		super.onPause();
	}
	
	private void startPreview(SurfaceHolder holderParam)
	{
		// Up to three attempts; the error is only reported after the last one fails
		int i = 3;
		while (i != 0)
		{
			try {
				CameraManager.get().open(holderParam);
				CameraManager.get().setErrorCallback(this);
				// Returns on the first successful open, so the remaining attempts and the sleep
				// are skipped.
				return;
			} catch (IOException ioe)
			{
				if (i == 1)
				{
					AppUtils.logError(this, ioe, true);
					finishCapture(false);
				}
			} catch (RuntimeException e)
			{
				if (i == 1)
				{
					AppUtils.logError(this, e, false);
					finishCapture(false);
				}
			}
			// Waits 10 ms before the next attempt; after the last failure the loop still sleeps
			// once and then ends with i at 0.
			SystemClock.sleep(10);
			--i;
		}
	}
	
	/**
	 * Maps the outcome to a result code: RESULT_OK on success, otherwise 1729, the same failure
	 * code that onPictureTaken uses.
	 */
	private final void finishCapture(boolean complete)
	{
		if (complete)
			releaseAndFinish(Activity.RESULT_OK);
		else
			releaseAndFinish(1729);
	}
	
	private final void releaseAndFinish(int result)
	{
		// Only the first call releases the camera and finishes the activity
		if (finishing)
			return;
		finishing = true;
		
		// A failing release is only logged, so the activity still reaches setResult and finish.
		try {
			CameraManager.get().release();
		} catch (Exception e)
		{
			AppUtils.logError(this, e, false);
		}
		
		previewRunning = false;
		focusing = false;
		
		setResult(result);
		
		finish();
	}
	
	/**
	 * Sets previewRunning before startPreview, so a failed start can clear it again through
	 * releaseAndFinish. The guard skips a repeated callback while the preview is already marked
	 * running.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (!previewRunning)
		{
			previewRunning = true;
			startPreview(holder);

			Toast.makeText(this, R.string.camera_hint, Toast.LENGTH_LONG).show();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		previewRunning = false;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Do nothing
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnVal = true;
		
		// A capture starts only on a fresh single press of a key other than Back or Home, with the
		// preview running and no capture, focus or finish under way. Every other case gets the
		// default key handling and its return value.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ||
				!CameraManager.get().isPreviewing() ||
				event.getRepeatCount() > 0 ||
				(event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0 ||
				event.getAction() == KeyEvent.ACTION_MULTIPLE ||
				finishing || this.isFinishing() || focusing || captured)
			returnVal = super.onKeyDown(keyCode, event);
		else
		{
			// Set before requesting focus so that a second press arriving before the focus
			// callback is ignored.
			focusing = true;
			CameraManager.get().requestAutoFocus(this);
		}
		
		return returnVal;
	}
	
	/**
	 * Takes the picture whether or not focusing succeeded, as long as the preview is still
	 * running. The JPEG bytes arrive in onPictureTaken.
	 */
	public void onAutoFocus(boolean success, Camera camera) {
		try {
			if (CameraManager.get().isPreviewing())
				camera.takePicture(null, null, this);
		} catch (Throwable e)
		{
			AppUtils.logError(this, e, false);
			finishCapture(false);
		}
	}
	
	/**
	 * Writes the bytes to the URI in the launching intent's data. It finishes with RESULT_OK after
	 * a full write, with 1729 when data is null or the URI cannot be opened, and with 1730 when
	 * writing or closing throws IOException.
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		focusing = false;
		captured = true;
		
		if (data == null)
		{
			AppUtils.logError(this, new Throwable("Camera returned no image"), false);
			releaseAndFinish(1729);
			return;
		}
		
		// Keeps the failure code unless the open, write and close all complete.
		int result = 1729;
		try {
			OutputStream out = null;
			try {
				out = getContentResolver().openOutputStream(getIntent().getData());
				out.write(data);
				out.close();
				
				// Success!
				result = Activity.RESULT_OK;
			} catch (FileNotFoundException e)
			{
				AppUtils.logError(this, e, false);
			} catch (IOException e)
			{
				result = 1730;
				AppUtils.logError(this, e, false);
			} finally
			{
				// Closes the stream when the write failed; after a good write this does nothing.
				try {
					if (out != null)
						out.close();
				} catch (IOException e)
				{
				}
			}
		} catch (Throwable t)
		{
			// Anything else thrown still releases the camera and finishes with the current result
			// before it propagates.
			releaseAndFinish(result);
			throw t;
		}
		
		releaseAndFinish(result);
	}

	
	public void onError(int error, Camera camera) {
		AppUtils.logError(this, new Throwable("error="+error), false);
		finishCapture(false);
	}

}

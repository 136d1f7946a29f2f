/*
 * Displays one page image scaled to the screen and lets the user rotate it, start processing or
 * share it. The page comes from the file path in the KEY_FILE extra. onCreate reads the image's
 * pixel size once, and showScaledBitmap redraws from those stored sizes after each rotation,
 * returning activity or restart. The bitmap is dropped in onStop and rebuilt in onRestart. Static
 * helpers such as showProgressFor, getDocument and showScaledBitmapFor let outside code reach
 * private members and the progress dialog.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import unnamed.AppUtils;
import unnamed.BitmapLoader;
import unnamed.BuildInfo;
import unnamed.GestureHelper;
import unnamed.MenuHelper;
import unnamed.Page;
import unnamed.ProcessImageTask;
import unnamed.ReportInfo;
import unnamed.ShareUnavailableListener;

public class ImagePreviewActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Dialog id for the progress spinner; ids 1, 3, 4 and 13 are the other dialogs built in
	 * onCreateDialog.
	 */
	private static final int DIALOG_PROGRESS = 10;
	private Page document;
	private Bitmap previewBitmap = null;
	private ImageView imageView;
	/**
	 * Pixel size of the stored image file, read without decoding by readImageBounds and passed to
	 * BitmapLoader for scaling.
	 */
	private int imageHeight;
	private int imageWidth;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		setContentView(R.layout.image_preview);

		document = Page.fromFile(new File(getIntent().getStringExtra("com.melvitor.documentscanner.KEY_FILE")));
		
		setTitle(AppUtils.formatWithAppName(this, document.getTitle()));
		
		imageView = (ImageView) findViewById(R.id.preview_image);
		
		// The gesture helper is only created on Donut or later; older versions pass null.
		GestureHelper helper = (BuildInfo.sdkVersion >= Build.VERSION_CODES.DONUT ? new GestureHelper() : null);
		
		// Registers this activity as the click listener for the buttons in the preview_buttons
		// group.
		PDFCreationActivity.setListenersRecursively((ViewGroup)findViewById (R.id.preview_buttons), this, helper);
		
		loadPreview();
	}
	
	@Override
	protected void onRestart()
	{
		// the bitmap is released in onStop, so show it again
		if (previewBitmap == null)
			showScaledBitmap();
		
		super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
		// Drops the reference and clears the view so the bitmap can be collected while the
		// activity is hidden; onRestart loads it again.
		previewBitmap = null;
		imageView.setImageBitmap(null);
		System.gc();
		super.onStop();
	}
	
	private void loadPreview()
	{
		this.readImageBounds();
		showScaledBitmap();
	}
	
	private void readImageBounds()
	{
		BitmapFactory.Options justBounds = new BitmapFactory.Options();
		// Decodes only the header, so outWidth and outHeight are filled without allocating pixels;
		// on a decode failure outWidth is -1.
		justBounds.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(this.document.getImageFile().getAbsolutePath(), justBounds);
		
		this.imageHeight = justBounds.outHeight;
		this.imageWidth = justBounds.outWidth;
	}
		
	private void showScaledBitmap() {

		Display display = this.getWindowManager().getDefaultDisplay();
		
		// A garbage collection is requested before the large allocation unless
		// AppUtils.isRestricted reports true.
		if (!AppUtils.isRestricted())
			System.gc();
		
		// Scales to the current display size, so after a screen rotation the bitmap matches the
		// new width and height.
		this.previewBitmap = BitmapLoader.loadScaled(document, imageWidth, imageHeight, display.getWidth(), display.getHeight());
		
		if (this.previewBitmap != null)
			this.imageView.setImageBitmap(this.previewBitmap);
		else // OK, no bitmap right now!
		{
			this.imageView.setImageResource(R.drawable.preview_unavailable);
		}
	}
	
	/**
	 * Starts the share intent. When no app can handle it, dialog 13 offers an alternative; a
	 * NullPointerException while building the intent is logged with the page description.
	 */
	private void shareDocument()
	{
		try {
			startActivityForResult(document.createShareIntent(this), 1);
		} catch (ActivityNotFoundException anfe)
		{
			showDialog (13);
		} catch (NullPointerException npe)
		{
			AppUtils.logError(this, new ReportInfo (document.getDescription(), npe), true);
		}
	}
	
	public void onClick(View clicked) {
		if (clicked.getId() == R.id.rotate_clockwise) {
			this.document.rotate(true);
			this.showScaledBitmap();
		} else if (clicked.getId() == R.id.rotate_counterclockwise) {
			this.document.rotate(false);
			this.showScaledBitmap();
		} else if (clicked.getId() == R.id.process) {
			ProcessImageTask task = new ProcessImageTask(this, (byte)0);
			task.execute();
		} else if (clicked.getId() == R.id.share)
			this.shareDocument();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returning activity triggers a redraw from the stored page, whatever its request or
		// result code.
		this.showScaledBitmap();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 1:
				return MenuHelper.createAboutDialog(this);
			case 3:
				return MenuHelper.createNagDialog(this);
			case 4:
				return MenuHelper.createHelpDialog(this);
			case 13:
				ShareUnavailableListener shareNotHandled = new ShareUnavailableListener (this);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.share_unavailable_title)
					.setMessage(R.string.share_unavailable_message)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.share_unavailable_action, shareNotHandled)
					.create();
			// The dialog cannot be cancelled by the user, so it stays up until dismissProgress
			// closes it.
			case ImagePreviewActivity.DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setTitle(this.getText(R.string.progress_title));
				progress.setMessage(this.getText(R.string.progress_message));
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.setOnCancelListener(null);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Static entry points let code outside the class show and hide the progress dialog through its
	 * managed-dialog id.
	 */
	public static void showProgressFor(ImagePreviewActivity activity)
	{
		activity.showProgress();
	}
	
	private void showProgress()
	{
		this.showDialog(ImagePreviewActivity.DIALOG_PROGRESS);
	}
	
	public static void dismissProgressFor(ImagePreviewActivity activity)
	{
		activity.dismissProgress();
	}
	
	private void dismissProgress()
	{
		try {
			this.dismissDialog(ImagePreviewActivity.DIALOG_PROGRESS);
		} catch (Throwable t)
		{
			// OK, it may not have been visible in the first place
		}
	}
	
	public static Page getDocument(ImagePreviewActivity activity) {
		return activity.document;
	}
	
	public static void showScaledBitmapFor(ImagePreviewActivity activity) {
		activity.showScaledBitmap();
	}
	
}

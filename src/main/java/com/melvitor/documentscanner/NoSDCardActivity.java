/*
 * Shows a no-SD-card dialog over a hidden activity and finishes the activity when OK is pressed or
 * the dialog is cancelled, for example with Back.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import unnamed.AppUtils;

public class NoSDCardActivity extends Activity implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window is hidden so that only the alert is visible.
		this.setVisible(false);
		
		new AlertDialog.Builder(this)
			.setMessage(AppUtils.getFormattedString(this.getResources(), R.string.no_sd_card_message))
			.setPositiveButton(android.R.string.ok, this)
			.setTitle(AppUtils.getFormattedString(this.getResources(), R.string.no_sd_card_title))
			.setOnCancelListener(this)
			.show();
	}

	public void onClick(DialogInterface dialog, int which) {
		this.finish();
	}

	public void onCancel(DialogInterface dialog) {
		this.finish();
	}

}

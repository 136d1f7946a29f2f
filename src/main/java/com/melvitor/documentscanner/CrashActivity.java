/*
 * Shows a crash dialog over an invisible activity and offers to send an error report; the whole
 * process is killed when the activity is destroyed. The Send button tries to launch the intent
 * built by AppUtils.buildErrorReport, shows a toast if that throws, and then finishes.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import unnamed.AppUtils;

public class CrashActivity extends Activity implements
			DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity window is hidden so that only the dialog appears.
		this.setVisible(false);
		
		new AlertDialog.Builder(this)
			.setMessage(AppUtils.getFormattedString(this.getResources(), R.string.crash_message))
			.setPositiveButton(R.string.send_report, this)
			.setNegativeButton(R.string.dont_send, null)
			.setTitle(AppUtils.getFormattedString(this.getResources(), R.string.crash_title))
			.show();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Kills the app's own process once this screen is destroyed, so nothing from the crashed
		// run stays in memory.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			try {
				this.sendReport();
			} catch (Throwable t)
			{
				Toast.makeText(this, R.string.report_failed, Toast.LENGTH_LONG).show();
			}
		
		finish();
	}
	
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
	
	private void sendReport()
	{
		Intent i = AppUtils.buildErrorReport(this, this.getString(R.string.report_subject));
		startActivity(i);
	}
	
}

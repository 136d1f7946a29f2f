/*
 * Invisible launch activity that runs StartupCheck; a failed check simply finishes it. When the
 * check passes, it broadcasts a key-check request limited to receivers holding the key permission,
 * starts KeyCheckThread and enforces expiry. openMainActivity replaces this activity with
 * MainActivity.
 */
package com.melvitor.documentscanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AppUtils;
import unnamed.KeyCheckThread;
import unnamed.StartupCheck;
import unnamed.StartupCheckListener;

public class LanderActivity extends Activity implements StartupCheckListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVisible (false);
		StartupCheck.start(this, this);
	}
	
	private void requestKeyCheck()
	{
		sendBroadcast(new Intent("com.melvitor.documentscanner.ACTION_KEY_CHECK"), "com.melvitor.documentscanner.key");
		KeyCheckThread keyCheck = new KeyCheckThread(this);
		keyCheck.start();
		AppUtils.enforceExpiry ( this );
	}
	
	public final void onKeyInvalid() {
		AppUtils.checkSdCard(this);
	}

	public final void openMainActivity()
	{
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public final void onStartupCheckDone(boolean result) {
		if (result)
			this.requestKeyCheck();
		else
			finish();
	}
	
}

/*
 * Handles a key-response broadcast: it parses the guid extra as a UUID, writes valid_key as true
 * into the private key_expiration preferences, and sets PDFApplication.trialDays to 9.
 */
package com.melvitor.documentscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class KeyResponseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		UUID keyGUID  = UUID.fromString(intent.getStringExtra("guid"));
		
		SharedPreferences keyExpiration = context.getSharedPreferences ("key_expiration", Context.MODE_PRIVATE);
		keyExpiration.edit().putBoolean ("valid_key", true).commit();
		// 9 is odd, so the parity test in MainActivity.showTrialReminder then skips the reminder.
		PDFApplication.trialDays = 9;
	}
}

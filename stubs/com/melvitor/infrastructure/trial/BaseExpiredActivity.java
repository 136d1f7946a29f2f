package com.melvitor.infrastructure.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melvitor.documentscanner.R;

import unnamed.AppUtils;

/**
 * Stand-in for the trial library's expired screen (outside code that can't be had here): it tells
 * the user that the edition has expired, then ends.
 */
public class BaseExpiredActivity extends Activity implements DialogInterface.OnDismissListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.expired_title)
                .setMessage(AppUtils.getFormattedString(getResources(), R.string.expired_message))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this)
                .show();
    }

    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}

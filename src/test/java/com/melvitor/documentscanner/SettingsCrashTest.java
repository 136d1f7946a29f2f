/*
 * Drives two app paths under Robolectric. The first opens settings from the document list's menu
 * and picks the second default-action entry, then checks that the list's quick-create icon becomes
 * the email icon. It then clears the stored sign-in token and checks the toast. The second lets a
 * thread die with an uncaught exception and checks that its message reaches the app's "log" file
 * and, through the crash screen's OK button, an ACTION_SEND email.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.Document;

/** Settings from the list; an uncaught error to the report email. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCrashTest {
    @Test
    public void defaultActionSetsQuickCreateIconAndClearSignIn() {
        // Storage must read as mounted; with the card out, MainActivity finishes at create, as
        // StartupTest's no-SD-card test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Document.directory.mkdirs();
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu click only records the intent for SettingsActivity, and the next line builds
        // the settings screen from that same intent.
        shadowOf(list.get()).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), settings.getPreferenceScreen()
                .getSharedPreferences().getString(settings.getString(R.string.pref_storage_location_key), null));

        click(settings, R.string.pref_default_action_key);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 1, 1); // Email
        choices.dismiss(); // posted by the preference
        shadowOf(Looper.getMainLooper()).idle();
        // The icon is checked only after a pause and a resume, so the list is expected to read the
        // default action again on resume.
        list.pause().resume();
        TextView quickCreate = list.get().findViewById(R.id.quick_create);
        // Index 2 of getCompoundDrawables is the right-hand drawable (the order is left, top,
        // right, bottom), and its resource id shows which icon was loaded.
        assertEquals(R.drawable.ic_email, shadowOf(quickCreate.getCompoundDrawables()[2]).getCreatedFromResId());

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("authentication_google", 0).edit().putString("token", "t").commit();
        click(settings, R.string.pref_clear_auth_key);
        // The default null tells a stored empty token apart from a removed key: clearing is
        // expected to leave "" under "token".
        assertEquals("", app.getSharedPreferences("authentication_google", 0).getString("token", null));
        assertEquals(settings.getString(R.string.auth_cleared), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Passes the preference's order as the list position, so it hits the right row only while the
     * screen lists its preferences flat and in that order.
     */
    private static void click(SettingsActivity settings, int key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        screen.onItemClick(null, null, screen.findPreference(settings.getString(key)).getOrder(), 0);
    }

    @Test
    public void uncaughtErrorIsLoggedAndReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("broken page");
        });
        failing.start();
        // An uncaught-exception handler runs on the dying thread before that thread ends, so join
        // also waits for whatever handler the app installed.
        failing.join();
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("log").toPath())).contains("broken page"));

        // The crash screen is started from outside any activity, so its intent is read from the
        // application's shadow.
        CrashActivity activity = Robolectric.buildActivity(CrashActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("broken page"));
    }
}

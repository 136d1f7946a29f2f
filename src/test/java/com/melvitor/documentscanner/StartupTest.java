/*
 * Tests the launch path through LanderActivity under Robolectric. After a disclaimer dialog, the
 * lander goes to the document list, the no-SD-card screen or the expired screen, depending on the
 * storage state and on PDFApplication.trialDays, which the tests set before launching. The launch
 * helper answers the disclaimer with a given button, pumps the main looper until the lander
 * finishes, and returns the intent it started; the tests compare that intent's target class. A
 * last test sends a key broadcast and checks the trial days and the stored key flag.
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

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The start chain: disclaimer, key wait, SD card, expiry, document list. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /** Launches, answers the disclaimer, returns what the lander started (or null). */
    static Intent launch(int button) throws InterruptedException {
        LanderActivity lander = Robolectric.buildActivity(LanderActivity.class).setup().get();
        // No showing dialog means the disclaimer was not asked, as on a launch after it was
        // accepted.
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        if (disclaimer != null && disclaimer.isShowing()) {
            disclaimer.getButton(button).performClick();
        }
        Intent next = null;
        // Polls for up to 30 × 100 ms, about 3 s, idling the main looper each round so work handed
        // to it from other threads runs; the loop stops once the lander is finishing.
        for (int i = 0; i < 30 && next == null && !lander.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        next = shadowOf(lander).getNextStartedActivity();
        // Every path, a declined disclaimer included, must end the lander.
        assertTrue(lander.isFinishing());
        return next;
    }

    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launchReachesDocumentListAndAsksDisclaimerOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(MainActivity.class.getName(), target(launch(DialogInterface.BUTTON_POSITIVE)));
        // Clearing the latest dialog makes the null check below see only the second launch, so it
        // proves that an accepted disclaimer is not asked again.
        ShadowAlertDialog.reset();
        assertEquals(MainActivity.class.getName(), target(launch(DialogInterface.BUTTON_POSITIVE)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningDisclaimerCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(launch(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void noSdCardShowsNoSdCardScreen() throws Exception {
        // The storage state is left unset here rather than mounted, and the lander is expected to
        // pick the no-SD-card screen.
        assertEquals(NoSDCardActivity.class.getName(), target(launch(DialogInterface.BUTTON_POSITIVE)));
        // The list, recreated while the card is out, closes with its one message
        ShadowAlertDialog.reset();
        // Only create runs, so the list is expected to finish inside onCreate with a single toast
        // and no dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.sd_card_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void trialEditionIsExpired() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PDFApplication.trialDays = 60; // what PDFApplication sets for the "trial" channel
        LanderActivity lander = Robolectric.buildActivity(LanderActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExpiredActivity.class.getName(), target(shadowOf(lander).getNextStartedActivity()));
        // Waiting 1.5 s and idling again checks that nothing started later takes the user past the
        // expired screen.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(lander).getNextStartedActivity());
    }

    @Test
    public void keyAnswerSetsEdition9() {
        Context app = RuntimeEnvironment.getApplication();
        // An explicit intent to KeyResponseReceiver with a random guid; the idle below delivers it
        // on the main looper.
        app.sendBroadcast(new Intent(app, KeyResponseReceiver.class).putExtra("guid", UUID.randomUUID().toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, PDFApplication.trialDays);
        assertTrue(app.getSharedPreferences("key_expiration", 0).getBoolean("valid_key", false));
    }
}

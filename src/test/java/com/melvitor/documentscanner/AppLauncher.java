/*
 * Drives the app under Robolectric as a scripted user. Starting from the launch intent, it builds
 * and sets up the activity each intent names, runs the main looper until another activity starts
 * or time runs out, then looks at the latest dialog, and a newly shown one gets the next label
 * from the press queue. When the labels run out, no button matches or nothing new appears, it
 * prints the current screen's visible texts, and the dialog's too if one is left waiting.
 */
package com.melvitor.documentscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under Robolectric, its host here: mounts external storage, launches the
 * manifest's launcher activity, lets the app run to the screen it opens and prints that screen.
 * A dialog on it prints its buttons; the labels given in the property "press" (comma-separated)
 * press them in turn, as the user's taps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		// Lets the launcher run from the command line; the exit code is 0 only when the test
		// passed.
		org.junit.runner.Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// An unset property splits into one empty label, which press treats as no label.
		Deque<String> taps = new ArrayDeque<String>(Arrays.asList(System.getProperty("press", "").split(",")));
		Activity screen = null;
		Dialog shown = null;
		while (true) {
			if (next != null) {
				// setup takes the activity through create, start and resume, so its views exist
				// before the looper runs.
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			}
			next = runUntilSettled(app);
			if (next != null)
				continue;
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A closed dialog, or one already answered, ends the loop; comparing with shown keeps
			// a dialog from being pressed twice.
			if (dialog == null || !dialog.isShowing() || dialog == shown)
				break;
			shown = dialog;
			// When no button takes the label, the dialog is still open, so it is printed along
			// with the screen.
			if (!press(dialog, taps.poll())) {
				print(screen, dialog);
				return;
			}
		}
		print(screen, null);
	}

	/** Runs the main looper, waiting a bounded time for background work, until a screen opens. */
	private static Intent runUntilSettled(Application app) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds, for background threads to post their
		// results.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(50);
		}
		return null;
	}

	private static boolean press(Dialog dialog, String label) {
		if (label == null || label.trim().isEmpty() || !(dialog instanceof AlertDialog))
			return false;
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_NEGATIVE }) {
			Button button = ((AlertDialog) dialog).getButton(which);
			// The first button whose text matches is clicked; positive is tried before neutral and
			// negative.
			if (button != null && label.trim().equalsIgnoreCase(button.getText().toString()))
				return button.performClick();
		}
		return false;
	}

	private static void print(Activity screen, Dialog dialog) {
		System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()
				+ (screen.isFinishing() ? " (finished)" : "")));
		if (screen != null) {
			System.out.println("Title: " + screen.getTitle());
			printTexts(screen.getWindow().getDecorView(), "  ");
		}
		if (dialog != null) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView(), "  ");
			System.out.println("(press a button: -Dpress=<label>[,<label>...])");
		}
	}

	private static void printTexts(View view, String indent) {
		// Hidden subtrees are skipped, so only what the user would see is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets instead.
			if (text.getText().length() > 0)
				System.out.println(indent + text.getText());
			else if (text.getHint() != null)
				System.out.println(indent + "[" + text.getHint() + "]");
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			// A list prints its adapter's items rather than its child views, so entries scrolled
			// out of view are included.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				System.out.println(indent + "- " + list.getAdapter().getItem(i));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}

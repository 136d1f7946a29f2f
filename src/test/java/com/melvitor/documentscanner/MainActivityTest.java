/*
 * Tests MainActivity, the list of documents kept as folders under Document.directory. Each test
 * starts from an emptied directory with external storage reported as mounted. Creating a document
 * starts PDFCreationActivity; the edit helper runs that editor's onCreate and then hands RESULT_OK
 * back so the list reloads. The tests cover naming rules for typed and quick-created documents,
 * ordering by modification time, renaming and deleting from the context menu, the what's-new alert
 * shown only after a version change, and the options-menu dialogs.
 */
package com.melvitor.documentscanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.AppUtils;
import unnamed.Document;

/** The document list and its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The intent extra key under which the editor receives the document name.
     */
    private static final String NAME = "com.melvitor.documentscanner.EXTRA_NAME";
    private MainActivity main;
    private EditText name;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deleting and recreating the directory before the activity starts keeps documents from
        // earlier tests out of the list.
        AppUtils.deleteRecursively(Document.directory);
        Document.directory.mkdirs();
        main = Robolectric.setupActivity(MainActivity.class);
        name = main.findViewById(R.id.name_edit);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Collects the names straight from the list adapter, in display order.
        for (int i = 0; i < main.getListAdapter().getCount(); i++) {
            names.add((String) main.getListAdapter().getItem(i));
        }
        return names;
    }

    /** Runs the editor the list started (it makes the document), back to the list. */
    private Intent edit() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PDFCreationActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PDFCreationActivity.class, intent).create();
        // Handing RESULT_OK back to the list for the editor's own intent makes it reload, so the
        // new folder shows up in names().
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        return intent;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void createsByButtonOrEnterAndRefusesInvalidName() {
        name.setText("Invoice");
        click(R.id.new_document);
        // A typed name starts the editor with quick mode off. The default of true makes this check
        // fail if the extra is missing.
        assertFalse(edit().getBooleanExtra("com.melvitor.documentscanner.QUICK_MODE", true));
        assertEquals(Arrays.asList("Invoice"), names());
        name.setText("Letter");
        // Enter pressed in the name field creates the document just as the button does.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Letter", edit().getStringExtra(NAME));
        assertTrue(names().containsAll(Arrays.asList("Invoice", "Letter")));
        // empty: today's date; invalid: an alert
        click(R.id.new_document);
        assertEquals(today(), edit().getStringExtra(NAME));
        name.setText("a/b");
        click(R.id.new_document);
        // A name containing a slash starts no editor and shows the invalid-name alert, and the
        // list keeps its three documents.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.invalid_name), lastMessage());
        assertEquals(3, names().size());
    }

    @Test
    public void quickCreateTakesNextFreeDateName() {
        String today = today();
        // With today's date plus -01 already taken, quick create must pick the next free suffix,
        // -02.
        new File(Document.directory, today + "-01").mkdir();
        click(R.id.quick_create);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(today + "-02", intent.getStringExtra(NAME));
        // Quick create sets the quick-mode extra to true; the default of false catches a missing
        // extra.
        assertTrue(intent.getBooleanExtra("com.melvitor.documentscanner.QUICK_MODE", false));
    }

    @Test
    public void listsNewestFirstAndRenamesAndDeletesFromContextMenu() throws Exception {
        long now = System.currentTimeMillis();
        String[] newestFirst = {"newest", "middle", "old"};
        for (int i = 0; i < 3; i++) {
            File dir = new File(Document.directory, newestFirst[i]);
            dir.mkdir();
            // Folder i is made i minutes older (offsets of 0, 60000 and 120000 ms), so the
            // expected order is by descending last-modified time.
            dir.setLastModified(now - i * 60000L);
        }
        // A plain file in the directory must not appear, because the list below has to match the
        // three folders exactly.
        new File(Document.directory, "stray.txt").createNewFile();
        // The activity is built again so it reads the folders created after setup.
        main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList(newestFirst), names());

        contextItem(1, 2); // rename "middle"
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("bills");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is carried out through the main looper, so idling delivers it before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names().contains("bills") && !names().contains("middle"));

        // Item 1 of the context menu deletes the document, removing both the list entry and its
        // folder.
        contextItem(names().indexOf("old"), 1); // delete
        assertFalse(names().contains("old"));
        assertFalse(new File(Document.directory, "old").exists());
    }

    private void contextItem(int position, int item) {
        // Idling first lets the list lay out its rows so getChildAt finds the row at that
        // position; idling afterwards delivers the chosen menu action.
        shadowOf(Looper.getMainLooper()).idle();
        main.getListView().getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void whatsNewOnlyAfterVersionChange() {
        // The first start shows the what's-new message. A second start with the same version shows
        // no alert at all.
        assertEquals(main.getString(R.string.whats_new_message), lastMessage());
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionsMenuOpensItsDialogs() {
        // Each pair is an options-menu item id and the dialog id it must show: about 1, nag 3,
        // help 4.
        for (int[] pair : new int[][] {{R.id.menu_about, 1}, {R.id.menu_nag, 3}, {R.id.menu_help, 4}}) {
            assertTrue(shadowOf(main).clickMenuItem(pair[0]));
            assertEquals(pair[1], (int) shadowOf(main).getLastShownDialogId());
        }
        ((AlertDialog) shadowOf(main).getDialogById(4)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppUtils.helpIntent, shadowOf(main).getNextStartedActivity());
        ((AlertDialog) shadowOf(main).getDialogById(3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.melvitor.documentscanner",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}

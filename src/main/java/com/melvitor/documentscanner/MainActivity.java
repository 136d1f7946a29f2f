/*
 * Home screen that lists the documents in Document.directory, sorted by DocumentComparator, and
 * launches PDFCreationActivity to open or create one. A new name comes from the name field or,
 * when that is empty, from today's date; quick create also appends the first free suffix from -01
 * to -99. A long press offers open, delete and rename; rename stores the chosen name in
 * pendingName, which getPendingName exposes. The list is rebuilt after each rename, delete and
 * returning activity. A trial reminder dialog is shown at a growing interval.
 */
package com.melvitor.documentscanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import unnamed.Alerts;
import unnamed.AppUtils;
import unnamed.Document;
import unnamed.DocumentComparator;
import unnamed.DocumentFileFilter;
import unnamed.FeatureFlags;
import unnamed.MenuHelper;
import unnamed.NagHandler;
import unnamed.NameKeyListener;
import unnamed.RenameClickListener;
import android.util.Pair;

public class MainActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Dialog id for the rename dialog; ids 1, 3 and 4 are the shared menu dialogs built by
	 * MenuHelper.
	 */
	private static final int CREATE_RENAME = 100;
	private static final int CONTEXT_OPEN = 0;
	private static final int CONTEXT_DELETE = 1;
	private static final int CONTEXT_RENAME = 2;
	
	/**
	 * Name of the document chosen for renaming, set just before the rename dialog is shown.
	 */
	private String pendingName = null;
	/**
	 * Replaced by refreshList each time; positions from list clicks and context menus index into
	 * it.
	 */
	private ArrayAdapter adapter;
	/**
	 * Minimum gap between trial reminders. It starts at 300000 ms (five minutes) and grows by half
	 * after each reminder shown.
	 */
	private long nagIntervalMillis;
	
	public MainActivity()
	{
		new NagHandler(this);
		nagIntervalMillis = 300000L;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AppUtils.enforceExpiry(this);
		
		// Without a mounted SD card the activity shows a toast and quits, except when
		// AppUtils.isAdr6300Device is true.
		if (!AppUtils.isSdCardMounted() && !AppUtils.isAdr6300Device)
		{
			AppUtils.showToast(this, R.string.sd_card_unavailable);
			finish();
			return;
		}
		setContentView(R.layout.main);
		
		((EditText)findViewById(R.id.name_edit)).setOnKeyListener(new NameKeyListener(this));
		
		findViewById(R.id.new_document).setOnClickListener(this);
		
		this.showTrialReminder();
		
		this.refreshList();
		
		this.registerForContextMenu(this.getListView());
		
		int version = AppUtils.getVersionCode(this);
		// When the version code differs from the one AppUtils has stored, the what's-new dialog is
		// shown and the current code is recorded, so the dialog appears once per update.
		if (version != AppUtils.getOldVersionCode(this, -1))
		{
			// only show if there's a reason
			if (!TextUtils.isEmpty(this.getString(R.string.whats_new_message)))
				new AlertDialog.Builder(this)
					.setTitle (R.string.whats_new_title)
					.setMessage(R.string.whats_new_message)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			AppUtils.setOldVersionCode(this, version);
		}
		
		TextView buttonView = (TextView)findViewById(R.id.quick_create);
		buttonView.setOnClickListener(this);
	}
	
	@Override
	protected void onResume()
	{
		AppUtils.checkLowStorage(this);
		
		TextView buttonView = (TextView)findViewById(R.id.quick_create);
		// The quick-create button's right-hand icon follows the current action preference and is
		// refreshed on every resume.
		buttonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quick_create_icon, 0, PDFManageActivity.getActionIcon(this), 0);
		
		super.onResume();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		this.openDocument(position);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	private AlertDialog createRenameDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		View content = this.getLayoutInflater().inflate(R.layout.rename_dialog, null);
		EditText newName = (EditText)content.findViewById(R.id.rename_edit);
		dialog.setView(content);
		dialog.setPositiveButton(android.R.string.ok,
			new RenameClickListener(this, newName));
		dialog.setNegativeButton(android.R.string.cancel, null);
		return dialog.create();
	}
	
	public final boolean renameDocument(String oldName, String newName)
	{
		boolean result = Document.rename(oldName, newName);
		this.refreshList();
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			// Managed dialogs are reused across showDialog calls, so the rename field is emptied
			// before each display.
			case CREATE_RENAME:
				dialog.create(); // builds the views if the dialog is prepared before it is first shown
				((EditText)dialog.findViewById(R.id.rename_edit)).setText("");
				break;
			default:
				break;
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case CREATE_RENAME:
				return this.createRenameDialog();
			case 1:
				return MenuHelper.createAboutDialog(this);
			case 3:
				return MenuHelper.createNagDialog(this);
			case 4:
				return MenuHelper.createHelpDialog(this);
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo baseMenuInfo)
	{
		super.onCreateContextMenu(menu, view, baseMenuInfo);
		
		menu.add(0, MainActivity.CONTEXT_OPEN, 0, R.string.menu_open);
		menu.add(0, MainActivity.CONTEXT_DELETE, 0, R.string.menu_delete);
		menu.add(0, MainActivity.CONTEXT_RENAME, 0, R.string.menu_rename);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean returnValue = false;
		switch (item.getItemId())
		{
			case CONTEXT_OPEN:
				this.openDocument(menuInfo.position);
				returnValue = true;
				break;
			case CONTEXT_DELETE:
				this.deleteDocument(menuInfo.position);
				returnValue = true;
				break;
			case MainActivity.CONTEXT_RENAME:
				// Stores the selected name before showing the dialog, so it can be retrieved later
				// through getPendingName.
				this.pendingName = (String)this.adapter.getItem(menuInfo.position);
				this.showDialog (CREATE_RENAME);
				returnValue = true;
				break;
			default:
				returnValue = super.onContextItemSelected(item);
		}
		
		return returnValue;
	}
	
	private void deleteDocument(int position)
	{
		Document.delete((String)adapter.getItem(position));
		this.refreshList();
	}
	
	private LinkedList listDocumentNames()
	{
		LinkedList names = new LinkedList();
		// listFiles returns null when the directory cannot be read. That case is handled below by
		// logging the storage state and returning an empty list.
		File[] files = Document.directory.listFiles(new DocumentFileFilter (this));
		if (files == null)
		{
			// Report the state of the storage to help diagnose the failure
			File root = Document.directory;
			File testFile = new File(root, ".nomedia");
			AppUtils.logError(this, new Throwable("Failed to get list of document names"
				+ " from " + root.getAbsolutePath() + "."
				+ " exists="+root.exists()
				+ " isdirectory="+root.isDirectory()
				+ " is writeable="+root.canWrite()
				+ ". SDcard mounted="+AppUtils.isSdCardMounted()
				+ " testfile.exists="+testFile.exists()), false);
			// Queued five times, so the message stays on screen for five toast durations in a row.
			for (int i = 0; i < 5; i++)
				AppUtils.showToastText(this, "The SD Card is not correctly mounted, is not writeable, or there is insufficient storage. You will not be able to use the program. If you see this message repeatedly, please consider rebooting your phone");
			return names;
		}
		// Sorting is skipped for zero or one file. An IllegalArgumentException from the comparator
		// is ignored, and the list keeps the array's current order.
		if (files.length > 1)
		{
			try {
				Arrays.sort (files, new DocumentComparator());
			} catch (IllegalArgumentException e) {
				// silently ignore
			}
		}

		for (File file : files)
			names.add(file.getName());
		
		return names;
	}
	
	private void refreshList()
	{
		this.adapter = new ArrayAdapter(this,
			android.R.layout.simple_list_item_1, this.listDocumentNames());
		this.setListAdapter(adapter);
	}
	
	private void openDocument(int position)
	{
		String name = (String)this.adapter.getItem(position);
		this.startPdfCreation(name, false);
	}
	
	private void startPdfCreation(String name, boolean quickMode)
	{
		try {
			// For a limited trial, quick mode with action preference 0 only shows a toast and
			// creation still goes ahead. Any exception from these checks is ignored.
			if (FeatureFlags.isLimited(PDFApplication.trialDays) && quickMode && PDFManageActivity.readActionPreference(this) == 0)
				AppUtils.showToast(this, R.string.no_quick_uses_left);
		} catch (Exception e)
		{
		}
		((EditText)findViewById(R.id.name_edit)).setText("");
		// The name and the quick flag go to PDFCreationActivity; its return lands in
		// onActivityResult, which refreshes the list.
		Intent intent = new Intent (this, PDFCreationActivity.class);
		intent.putExtra("com.melvitor.documentscanner.QUICK_MODE", quickMode);
		startActivityForResult(intent.putExtra("com.melvitor.documentscanner.EXTRA_NAME", name), 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		this.refreshList();
		super.onActivityResult(requestCode, resultCode, data);
		
		this.showTrialReminder();
	}
	
	@Override
	protected void onDestroy() {
		this.unregisterForContextMenu(this.getListView());
		super.onDestroy();
	}
	
	public void onClick(View clickedView) {
		if (clickedView.getId() == R.id.new_document)
			this.createNewDocument();
		else if (clickedView.getId() == R.id.quick_create)
			this.createDocument (true);
	}
	
	public static void createNewDocumentFor(MainActivity activity) {
		activity.createNewDocument();
	}
	
	private void createNewDocument() {
		this.createDocument(false);
	}
	
	private void createDocument(boolean canAutoCreateName) {
		TextView nameView = (TextView)findViewById(R.id.name_edit);
		CharSequence nameText = nameView.getText();
		try {
			// An empty field becomes today's date as yyyy-MM-dd. For quick create, suffixes -01 to
			// -99 are tried in order, and the first one that validates with code 0 and has no
			// existing file is used; for example, if yyyy-MM-dd-01 exists, yyyy-MM-dd-02 is
			// chosen. If all 99 are taken, the bare date goes on to validation.
			if (nameText == null || "".equals(nameText.toString()))
			{
				nameText = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				if (canAutoCreateName)
				{
					for (int i = 1; i < 100; i++)
					{
						Pair result = Document.validateName(nameText + "-" + String.format("%02d", i));
						if (((Integer)result.first).intValue() == 0
								&& !new File(Document.directory, result.second.toString()).exists())
						{
							nameText = result.second.toString();
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logError(this, e, false);
		}
		// Code 0 accepts the name and result.second is passed on as the name to use. Any other
		// code clears the field, focuses it and shows the invalid-name alert.
		Pair result = Document.validateName(nameText);
		switch (((Integer)result.first).intValue())
		{
			case 0:
				this.startPdfCreation(result.second.toString(), canAutoCreateName);
				break;
			default:
				nameView.setText("");
				nameView.requestFocus();
				Alerts.show(this, R.string.invalid_name);
		}
	}
	
	private void showTrialReminder()
	{
		// A reminder is only possible when trialDays is even; odd values, such as the 9 set by
		// KeyResponseReceiver, skip it.
		boolean canShow = (PDFApplication.trialDays & 1) == 0;
		if (canShow) {
			try {
				long now = System.currentTimeMillis();
				long lastNag = AppUtils.getLastFeedbackTime(this);
				// The first call only records the current time. Later calls show the reminder once
				// more than nagIntervalMillis has passed since the recorded time, and then reset
				// that time to now.
				if (lastNag == 0)
				{
					AppUtils.setLastFeedbackTime(this, now);
					canShow = false;
				}
				else if (now <= lastNag + this.nagIntervalMillis)
					canShow = false;
				else
					AppUtils.setLastFeedbackTime(this, now);
			} catch (Exception e)
			{
				// on failure the reminder is shown
			}
		}

		if (canShow)
		{
			showDialog(3);
			// Each reminder shown stretches the gap by half: 300000, then 450000, then 675000 ms.
			// The interval lives in this instance, so a new activity starts again at 300000.
			this.nagIntervalMillis += this.nagIntervalMillis / 2;
		}
	}
	
	/**
	 * Static accessor for pendingName, for use outside the class.
	 */
	public static String getPendingName(MainActivity activity) {
		return activity.pendingName;
	}
}

/*
 * ListPreference that swaps its dialog list's adapter for a ListAdapterWrapper once the dialog is
 * shown. onPrepareDialogBuilder records the list view id by building a throwaway dialog;
 * showDialog then finds the real list by that id, wraps its adapter and re-checks the saved
 * position. Failures in either step are logged and the plain dialog remains.
 */
package com.melvitor.documentscanner;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import unnamed.AppUtils;
import unnamed.ListAdapterWrapper;

public class LongListPreference extends ListPreference {
	
	private int listViewId;

	public LongListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LongListPreference(Context context)
	{
		super(context);
	}

	@Override
	protected void showDialog(Bundle state)
	{
		try { super.showDialog(state); } catch (Exception re) {} // ignore
		
		try {
			ListView lv = (ListView)this.getDialog().findViewById(this.listViewId);
			int selection = lv.getCheckedItemPosition();
			lv.setAdapter(new ListAdapterWrapper(lv.getAdapter()));
			// Replacing the adapter clears the list's checked state, so the position saved
			// beforehand is checked again.
			lv.setItemChecked(selection, true);
			lv.invalidate();
		} catch (Throwable t)
		{
			AppUtils.logError(this.getContext(), t, false);
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder (AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		
		try
		{
			this.listViewId = builder.create().getListView().getId();
		} catch (Throwable t)
		{
			AppUtils.logError(this.getContext(), t, false);
		}
	}
}

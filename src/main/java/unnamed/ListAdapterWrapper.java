/*
 * Decorates another list adapter, passing count, items and ids straight through and changing only
 * the row views it returns, so a dialog list keeps its data but shows each entry in full.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/** Wraps a dialog's list adapter so that long entries wrap onto more lines instead of being cut. */
public final class ListAdapterWrapper extends BaseAdapter {
    private final ListAdapter adapter;

    public ListAdapterWrapper(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public int getCount() {
        return adapter.getCount();
    }

    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = adapter.getView(position, convertView, parent);
        // Rows that are not TextViews come back unchanged; only plain text rows are switched to
        // multi-line.
        if (view instanceof TextView) {
            ((TextView) view).setSingleLine(false);
        }
        return view;
    }
}

/*
 * Keeps a single row index in delete mode, so at most one row shows its delete control at a time;
 * changing mode redraws every visible row.
 */
package com.bellano.library.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for a DeletableListView. In DELETE mode the row at the given position shows its delete
 * control; NORMAL shows none.
 */
public abstract class DeletableListAdapter extends BaseAdapter {
	public enum Mode {
		NORMAL, DELETE
	}

	// the row that shows its delete control, -1 for none
	private int mDeleting = -1;

	/** Builds a row, or reuses convertView when it is a DeletableListItem. */
	protected abstract View composeView(View convertView);

	/** Binds the row at position. */
	protected abstract void updateItemContent(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = composeView(convertView);
		updateItemContent(position, v);
		// Set after binding on every call, so a recycled row never keeps the delete state of the
		// position it showed before. Rows that are not DeletableListItem are left as built.
		if (v instanceof DeletableListItem) {
			((DeletableListItem) v).setDeleteMode(isDeleting(position));
		}
		return v;
	}

	/** position is the row to switch; NORMAL takes -1 for all rows. */
	public void changeMode(Mode mode, int position) {
		mDeleting = mode == Mode.DELETE ? position : -1;
		notifyDataSetChanged();
	}

	boolean isDeleting(int position) {
		return mDeleting == position;
	}
}

/*
 * Inflates a fixed frame into itself, and callers add their own layout into its content area.
 * Delete mode only swaps which of the two icons is visible.
 */
package com.bellano.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bellano.library.R;

/**
 * Row with a content area, a right-hand arrow and a delete icon that replaces the arrow in
 * delete mode.
 */
public class BaseDeletableListItem extends FrameLayout implements DeletableListItem {
	private ViewGroup mContentLy;
	private View mDeleteIcon;
	private View mRightIcon;

	public BaseDeletableListItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.base_deletable_list_item, this, true);
		mContentLy = (ViewGroup) findViewById(R.id.item_content_ly);
		mDeleteIcon = findViewById(R.id.delete_icon);
		mRightIcon = findViewById(R.id.right_icon);
		// Every row starts in normal mode, with the arrow shown and the delete icon gone.
		setDeleteMode(false);
	}

	/** Inflates the row's own layout into the content area. */
	public void fillContent(int layoutResId) {
		// Each call appends to the content area, so calling it twice adds the layout twice.
		LayoutInflater.from(getContext()).inflate(layoutResId, mContentLy, true);
	}

	public void setOnItemDeleteListener(View.OnClickListener l) {
		mDeleteIcon.setOnClickListener(l);
	}

	@Override
	public void setDeleteMode(boolean deleting) {
		mDeleteIcon.setVisibility(deleting ? VISIBLE : GONE);
		mRightIcon.setVisibility(deleting ? GONE : VISIBLE);
	}
}

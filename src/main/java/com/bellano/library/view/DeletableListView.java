/*
 * Flips a list row between normal and delete mode when the user swipes across it, through the
 * row's DeletableListAdapter. dispatchTouchEvent sees every event before the rows do. At
 * ACTION_DOWN it records the point and the row under it. At ACTION_UP it measures how far the
 * finger travelled and, for a swipe, calls changeMode and turns the up event into a cancel. All
 * other events pass through unchanged.
 */
package com.bellano.library.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows switch into delete mode on a horizontal swipe across them; a second swipe
 * over the same row switches it back. The adapter must be a DeletableListAdapter.
 */
public class DeletableListView extends ListView {
	private float mDownX, mDownY;
	private int mDownPosition = INVALID_POSITION;
	private int mSwipeDistance;

	public DeletableListView(Context context) {
		super(context);
		// Three times the platform touch slop, so a swipe must travel well past a tap's jitter; a
		// slop of 8 px gives 24 px.
		mSwipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
	}

	/** Watches every touch, including those that a row's own views take. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// INVALID_POSITION when the down lands outside every row, for example below the last
			// item, which later blocks the swipe.
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			break;
		case MotionEvent.ACTION_UP:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			// Mostly sideways and long enough: with 24 px needed, dx 40 and dy 15 pass, but dx 40
			// and dy 25 fail because 40 is not above 50.
			if (mDownPosition != INVALID_POSITION && dx > mSwipeDistance && dx > dy * 2
					&& getAdapter() instanceof DeletableListAdapter) {
				DeletableListAdapter adapter = (DeletableListAdapter) getAdapter();
				adapter.changeMode(adapter.isDeleting(mDownPosition) ? DeletableListAdapter.Mode.NORMAL
						: DeletableListAdapter.Mode.DELETE, mDownPosition);
				// A swipe is not a click on the row.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				// The cancel still reaches the list and the touched child so their pressed state
				// clears, and returning true keeps the real up from ever arriving.
				super.dispatchTouchEvent(ev);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}

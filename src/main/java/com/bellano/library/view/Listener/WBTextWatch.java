/*
 * Text watcher that hands the whole edited text to WBUtils.filterInput, together with the stored
 * resource id, after each change; the other two callbacks do nothing.
 */
package com.bellano.library.view.Listener;

import android.text.Editable;
import android.text.TextWatcher;

import com.bellano.library.utility.WBUtils;

/**
 * Removes typed characters that do not match the single-character regex held in a string
 * resource (see WBUtils.filterInput).
 */
public class WBTextWatch implements TextWatcher {
	private WBUtils mUtils;
	private int mFilterId;

	public WBTextWatch(WBUtils utils, int filterId) {
		mUtils = utils;
		mFilterId = filterId;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit that filterInput makes to s fires this watcher again.
		mUtils.filterInput(s, mFilterId);
	}
}

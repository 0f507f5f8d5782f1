/*
 * Shows the help page: help content goes into the base body, the right title button is hidden and
 * the title comes from the help string.
 */
package com.bellano.library.activity;

import android.view.LayoutInflater;
import android.view.View;

import com.bellano.library.R;

public class WBHelpAct extends WBBaseLyAct {

	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_help, mBodyLy, true);
	}

    protected void initTitle() {
        super.initTitle();
        mRightBtn.setVisibility(View.GONE);
        setWBTitle(getString(R.string.help));
    }
}

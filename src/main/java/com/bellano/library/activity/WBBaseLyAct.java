/*
 * Adds a title bar, body and bottom bar inside the base layout. initView inflates them into the
 * main frame, finds the three containers, then calls initTitle, initMenuBar and setNaviBg, so
 * overrides of those hooks can use the containers. Subclasses put their content into mBodyLy.
 */
package com.bellano.library.activity;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.library.R;

public abstract class WBBaseLyAct extends WBBaseAct {

	protected Button mBackBtn;
	protected Button mRightBtn;
    protected TextView mTitleTv;
    protected FrameLayout mBodyLy;
    protected LinearLayout mTitleLy;
    protected LinearLayout mBottomLy;

    @Override
	protected void initView() {
    	super.initView();
        LayoutInflater.from(this).inflate(R.layout.wb_act_base, mMainLy, true);
        mTitleLy = (LinearLayout)findViewById(R.id.base_title_ly);
        mBodyLy  = (FrameLayout)findViewById(R.id.base_body_ly);
        mBottomLy= (LinearLayout)findViewById(R.id.base_bottom_ly);

        // Order matters: initTitle fills the title bar, and subclasses call super.initTitle before
        // touching mRightBtn or mTitleTv.
        initTitle();
        initMenuBar();
        setNaviBg();
	}

    protected void initTitle() {
        // init Top title bar view.
        LayoutInflater.from(this).inflate(R.layout.base_title, mTitleLy, true);
        mTitleTv = (TextView) findViewById(R.id.base_title_text);

        mBackBtn = (Button) findViewById(R.id.base_title_back_btn);
        // Routes the title back button to backBtnClick, so overrides such as the map flip or the
        // city check also apply here.
        mBackBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) { backBtnClick(); }});
        mRightBtn = (Button) findViewById(R.id.base_title_right_btn);
    }

    protected void initMenuBar() {
    	// Implemented in sub-classes.
    }

    protected void setWBTitle(String title) {
        mTitleTv.setText(title);
    }

    protected void setNaviBg() {
    	// Implemented in sub-class.
    }

    /**
     * Valid only after initView has found mTitleLy.
     */
    protected void setTopNaviBg(int res) {
        mTitleLy.setBackgroundResource(res);
    }

    protected void setBottomNaviBg(int res) {
    	mBottomLy.setBackgroundResource(res);
    }

    protected void setTopNaviBg(Drawable background) {
    	mTitleLy.setBackgroundDrawable(background);
    }

    protected void setBottomNaviBg(Drawable background) {
    	mBottomLy.setBackgroundDrawable(background);
    }
}

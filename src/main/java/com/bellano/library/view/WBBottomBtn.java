/*
 * Bottom-bar button built from the bottom_btn layout with an icon and a label. A tap blocks
 * further clicks and plays the press animation. onAnimationEnd unblocks clicks and then either
 * calls onClick or, for a toggle, asks checkEnable and flips the button between on and off,
 * telling the listener which way it went. mSelected holds the toggle state. setSelect and clearBg
 * change it directly without calling the listener.
 */
package com.bellano.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.library.R;

/**
 * Bottom-bar button. Type 1 is a plain button; type 2 is an on/off toggle. As in
 * WBMainNaviButton, a click first plays the press animation and the listener runs when it ends.
 * setOnClickListener replaces this and bypasses the animation and MenuBtnClickListener.
 */
public class WBBottomBtn extends RelativeLayout implements View.OnClickListener, Animation.AnimationListener {
	/**
	 * Only this value toggles; every other type, not just 1, behaves as a plain button.
	 */
	private static final int TYPE_TOGGLE = 2;

	private int mType;
	/**
	 * Decides which way the next toggle tap goes; because setSelect and clearBg set it, calling
	 * them from outside also changes that direction.
	 */
	private boolean mSelected;
	private View mAnimationView;
	/**
	 * One animation serves every tap, and clicks stay blocked while it runs so it never restarts
	 * midway.
	 */
	private Animation mAnimation;
	private MenuBtnClickListener mListener;

	public WBBottomBtn(Context act, String label, int iconResId, int type) {
		super(act);
		mType = type;
		LayoutInflater.from(act).inflate(R.layout.bottom_btn, this, true);
		mAnimationView = findViewById(R.id.bottom_btn_ly);
		((ImageView) findViewById(R.id.bottom_btn_icon)).setImageResource(iconResId);
		((TextView) findViewById(R.id.bottom_btn_text)).setText(label);
		mAnimation = AnimationUtils.loadAnimation(act, R.anim.bottom_btn_click);
		mAnimation.setAnimationListener(this);
		// The button is its own click listener, which is what starts the animation.
		setOnClickListener(this);
	}

	public void setMenuBtnClickListener(MenuBtnClickListener l) {
		mListener = l;
	}

	/** Shows the toggle's "on" look. */
	public void setSelect() {
		mSelected = true;
		setBackgroundResource(R.drawable.selected_bg);
	}

	/** Clears the "on" look. */
	public void clearBg() {
		mSelected = false;
		// Resource 0 removes the background, leaving the parent's showing through.
		setBackgroundResource(0);
	}

	@Override
	public void onClick(View v) {
		// Not clickable again until the animation ends.
		setClickable(false);
		mAnimationView.startAnimation(mAnimation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Clicks are allowed again before the null check, so a button with no listener still
		// animates on every tap.
		setClickable(true);
		if (mListener == null)
			return;
		if (mType != TYPE_TOGGLE) {
			mListener.onClick(this);
		} else if (mListener.checkEnable()) {
			// checkEnable is asked on every tap of a toggle; false leaves it as it is.
			if (!mSelected) {
				// The background and flag change before the listener is told, so onStateEnable
				// already sees the button on.
				setSelect();
				mListener.onStateEnable(this);
			} else {
				clearBg();
				mListener.onStateDisable(this);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Callbacks of a bottom button; each has a default, so a subclass overrides only what it
	 * needs. onClick serves type 1, the other three type 2.
	 */
	public static class MenuBtnClickListener {
		/**
		 * Does nothing by default, so a plain button with a bare MenuBtnClickListener only
		 * animates.
		 */
		public void onClick(View v) {
		}

		/** Asked before a toggle turns on or off; false keeps it as it is. */
		public boolean checkEnable() {
			// Returns true by default, so a toggle without an override flips on every tap.
			return true;
		}

		public void onStateEnable(View v) {
		}

		public void onStateDisable(View v) {
		}
	}
}

/*
 * A screen-filling overlay that shows a progress indicator and, while it is shown, swallows
 * touches so that nothing underneath can be tapped. It starts hidden; showProgress and hide switch
 * its visibility and keep isProgressShown in step, and setNeedMask turns both the touch blocking
 * and the tint on or off.
 */
package com.bellano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.library.R;

/**
 * @说明：自定义的progressbar，用来取代progress填充满整个屏幕，阻止用户点击
 */

public class WBProgressbar extends LinearLayout implements
		View.OnTouchListener
{
	private View mProgressbarLy;
	private boolean mNeedMask = true;
	private boolean mIsProgressShown = false;

	public WBProgressbar(Context context)
	{
		this(context, null);
	}

	public WBProgressbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.wb_progress, this, true);
		mProgressbarLy = findViewById(R.id.progress_ly);

		// A white tint with alpha 0x33, about 20%, marks the blocked area while the mask is on.
		mProgressbarLy.setBackgroundColor(0x33FFFFFF);
		mProgressbarLy.setOnTouchListener(this);
		hide();
	}

	@Override
	public boolean onTouch(View v,MotionEvent event)
	{
		// Returning true consumes the touch; with the mask off, false lets the touch pass on to
		// other handlers.
		return mNeedMask;
	}

	public void hide()
	{
		mProgressbarLy.setVisibility(View.GONE);
		mIsProgressShown = false;
	}

	public boolean getNeedMask()
	{
		return mNeedMask;
	}

	public void setNeedMask(boolean mask)
	{
		mNeedMask = mask;
		if (mNeedMask)
		{
			mProgressbarLy.setBackgroundColor(0x33FFFFFF);
		}
		else
		{
			// Alpha 0 makes the overlay fully transparent, which goes with touches no longer being
			// blocked.
			mProgressbarLy.setBackgroundColor(0x00FFFFFF);
		}

	}

	public void showProgress()
	{
		mProgressbarLy.setVisibility(View.VISIBLE);
		mIsProgressShown = true;
	}

	/**
	 * @说明：得到progressbar是否显示
	 * 
	 * @return：boolean
	 */
	public boolean isProgressShown()
	{
		return mIsProgressShown;
	}

	/**
	* @类名: OnRefreshBtnListener
	* @描述: 刷新progressbar的事件监听
	 */
	@Deprecated
	public interface OnRefreshBtnListener
	{
		/**
		 * @说明：点击刷新按钮回调
		 * 
		 * @return：void
		 */
		void onClicked();
	}

}

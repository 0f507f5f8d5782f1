/*
 * Wraps a TabWidget together with an indicator image and slides that image under whichever tab is
 * selected. Each setCurrentTab on the inner widget calls moveTopSelect, which animates the image
 * from the center of the old tab to the center of the new one and records the new index.
 * initCurSelectTab does the same move through a Handler after 200 ms.
 */
package com.bellano.library.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.bellano.library.R;
import com.bellano.library.utility.ViewControlUtils;

/**
 * @说明：带顶部边框滑动效果的TabWidget
 */

public class WBSlideTabWidget extends RelativeLayout
{
	private TabWidget mActualWidget;// 内部tabwidget
	private ImageView mTopSelect;// 顶部偏绿的区域，模拟border的功能

	public WBSlideTabWidget(Context context)
	{
		this(context, null);
	}

	public WBSlideTabWidget(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mActualWidget = new ActualTabWidget(context);
		// just need id here
		mActualWidget.setId(getResources().getIdentifier("tabs", "id", "android"));
		mTopSelect = new ImageView(context);
		mTopSelect.setImageResource(R.drawable.topbar_select);
		// The image is added before the tab widget, so the tab widget is drawn on top of it.
		addView(mTopSelect);
		addView(mActualWidget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public TabWidget getActualTabWidget()
	{
		return mActualWidget;
	}

	/**
	 * Message code and delay for the initial move; the same 200 ms is also used as the slide
	 * duration.
	 */
	private final int MSG_SELECT_TAB = 0;
	private final int DELAY_TIME = 200;
	private int mCurSelectTabIndex = 0;
	private Handler initSelectTabHandle = new Handler()
	{

		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
				case MSG_SELECT_TAB:
					Bundle bundle = msg.getData();
					int index = bundle.getInt("index");
					moveTopSelect(index);
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * @说明：设置初始的tab
	 * 
	 * @参数：@param index
	 * @return：void
	 */
	public void initCurSelectTab(int index)
	{
		Message msg = new Message();
		msg.what = MSG_SELECT_TAB;
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		msg.setData(bundle);
		initSelectTabHandle.sendMessageDelayed(msg, DELAY_TIME);

	}

	/**
	 * @说明：设置tabwidget的背景色
	 * 
	 * @参数：@param backgroudColor
	 * @return：void
	 */
	@SuppressWarnings("deprecation")
	public void setTabWidgetBackground(int backgroudColor)
	{
		Drawable draw = ViewControlUtils.getColorWithBrightness(backgroudColor);
		setBackgroundDrawable(draw);

	}

	/**
	 * Both the current index and selectIndex must name existing tabs, since getChildAt gives null
	 * otherwise. For example, with the image 40 px wide at left 0, moving from a tab at left 0 and
	 * width 100 (center 50) to one at left 100 and width 100 (center 150) animates x from 30 to
	 * 130.
	 */
	public void moveTopSelect(final int selectIndex)
	{
		// 原来的中心
		int startMid = mActualWidget.getChildAt(mCurSelectTabIndex).getLeft()
				+ mActualWidget.getChildAt(mCurSelectTabIndex).getWidth() / 2;
		// 原来imageview的left
		int startLeft = startMid - mTopSelect.getWidth() / 2;
		int endMid = mActualWidget.getChildAt(selectIndex).getLeft()
				+ mActualWidget.getChildAt(selectIndex).getWidth() / 2;
		int endLeft = endMid - mTopSelect.getWidth() / 2;
		TranslateAnimation mva = new TranslateAnimation(startLeft, endLeft
				- mTopSelect.getLeft(), 0, 0);
		mva.setDuration(DELAY_TIME);
		// Fill-after keeps the image at its end point, because the animation moves only what is
		// drawn and not the view's real position.
		mva.setFillAfter(true);
		mTopSelect.startAnimation(mva);
		// 将当前的选中的tab改变
		mCurSelectTabIndex = selectIndex;
		Log.i("fs", "endMid  " + endMid + "  startLeft  " + startLeft + "  endLeft"
				+ (endLeft - mTopSelect.getLeft()));

	}

	private class ActualTabWidget extends TabWidget
	{

		public ActualTabWidget(Context context)
		{
			super(context);
		}

		@Override
		public void setCurrentTab(int index)
		{
			super.setCurrentTab(index);
			moveTopSelect(index);
		}

	}
}

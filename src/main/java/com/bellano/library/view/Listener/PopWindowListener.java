/*
 * Shows or hides a WBPopWindow at the bottom centre of the screen when a view is clicked. The
 * first constructor fills the popup's request label and wheel options and leaves mUtil null. The
 * second looks up WBUtils from the anchor's context.
 */
package com.bellano.library.view.Listener;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBPopWindow;

import java.util.List;

/**
 * 弹出窗口事件响应监听器 主要是按钮的点击弹出窗口、以及弹出窗口的触屏响应
 */
public class PopWindowListener implements View.OnClickListener {

	private WBPopWindow wbPop;
	private View anchorView;
	private String beforeEvent;
	private WBUtils mUtil;

	public PopWindowListener(WBPopWindow wbPop, List options, String requestCode, View v) {
		this.wbPop = wbPop;
		wbPop.getPopRequestView().setText(requestCode);
		wbPop.setChooseWheel(options);
		this.anchorView = v;
	}

	/**
	 * 某些情况下如果还有一些数据在取或计算，那么不能弹出窗口，需要在 beforeEvent里指定
	 * 
	 * @param wbPop
	 * @param beforeEvent
	 * @param v
	 */
	public PopWindowListener(WBPopWindow wbPop, String beforeEvent, View v) {
		this.wbPop = wbPop;
		this.anchorView = v;
		this.beforeEvent = beforeEvent;
		mUtil = WBUtils.instance(v.getContext());
	}

	@Override
	public void onClick(View v) {
		// A null mUtil means the first constructor was used, so every click toggles the popup;
		// otherwise clicks are ignored while the bus watch manager is watching.
		if (mUtil == null || !mUtil.getBusWatchManager().isWatching()) {// 如果在watch，则点击无效，其它情况均有效
			display(wbPop, this.anchorView);
		}
	}

	/**
	 * One click shows the popup and the next dismisses it.
	 */
	public static void display(PopupWindow popWindow, View v) {
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		} else {
			popWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		}

	}

}

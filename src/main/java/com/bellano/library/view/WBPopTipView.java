/*
 * A popup window that shows a single piece of centered, medium-size text inside a padded layout,
 * with a fade animation and a tip background. setTipText changes the text, and any touch passed to
 * the popup closes it.
 */
package com.bellano.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellano.library.R;

/**
 * @说明：带有一个显示文字的popup窗口
 */

public class WBPopTipView extends PopupWindow
{
	private TextView tipTextView;

	public WBPopTipView(Context context)
	{
		this(context, null);
	}

	private WBPopTipView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Resources res = context.getResources();
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		int p = res.getDimensionPixelSize(R.dimen.padding);
		linearLayout.setPadding(p, p, p, p);
		tipTextView = new TextView(context);
		tipTextView.setGravity(Gravity.CENTER);
		// Limits the width so that long tips wrap onto more lines instead of widening the popup.
		tipTextView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.popup_tip_width));
		tipTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		linearLayout.addView(tipTextView);
		setContentView(linearLayout);
		setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pop_tip_bg));
		this.setAnimationStyle(R.style.AnimationFade);// 设置动画
		this.setOutsideTouchable(false);
		// Every touch the popup receives dismisses it; returning false lets the touch still be
		// handled as usual.
		this.setTouchInterceptor(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				dismiss();
				return false;
			}
		});
	}

	public void setTipText(String tip)
	{

		tipTextView.setText(tip);

	}
}

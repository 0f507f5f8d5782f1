/*
 * Restyles the RadioButtons of an inflated group as the segments of one bar. onFinishInflate runs
 * once the XML children exist and collects the RadioButtons in layout order, skipping other views.
 * It removes each button's radio mark and gives the first the left background, the last the right
 * one and all others the middle one.
 */
package com.bellano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bellano.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RadioGroup drawn as a segmented bar: its RadioButtons get the left, middle and right segment
 * backgrounds in order, and no radio mark.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Collected first so that "first" and "last" count only RadioButtons, not dividers or
		// other children.
		List<RadioButton> buttons = new ArrayList<RadioButton>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof RadioButton)
				buttons.add((RadioButton) child);
		}
		for (int i = 0; i < buttons.size(); i++) {
			RadioButton b = buttons.get(i);
			b.setButtonDrawable(null);
			// A single button is index 0 and gets the left background; two buttons get left and
			// right and no middle; buttons added after inflation keep their own look.
			if (i == 0)
				b.setBackgroundResource(R.drawable.segment_radio_left);
			else if (i == buttons.size() - 1)
				b.setBackgroundResource(R.drawable.segment_radio_right);
			else
				b.setBackgroundResource(R.drawable.segment_radio_middle);
		}
	}
}

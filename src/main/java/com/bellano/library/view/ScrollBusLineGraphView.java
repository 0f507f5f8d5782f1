/*
 * Wraps one BusLineGraphView in a vertical ScrollView so that a tall graph can scroll. Each public
 * setter only forwards to the inner view, so the wrapper holds no bus data of its own.
 */
package com.bellano.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;

import java.util.List;

/**
 * A vertically scrolling BusLineGraphView, for use in layouts.
 */
public class ScrollBusLineGraphView extends ScrollView {
	private BusLineGraphView mGraphView;

	public ScrollBusLineGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Paints white only when the layout gave no background, so a background set in XML is
		// kept.
		if (getBackground() == null)
			setBackgroundColor(Color.WHITE);
		setVerticalFadingEdgeEnabled(false);
		mGraphView = new BusLineGraphView(context);
		// A ScrollView takes exactly one direct child, so this graph is the only view it may hold.
		addView(mGraphView);
	}

	/** up and down are station indexes; -1 means none. */
	public void setBusLineAndUpDown(MoBusLineInfo line, int up, int down) {
		mGraphView.setBusLine(line);
		mGraphView.setUpDownStations(up, down);
	}

	public void setUpDownStations(int up, int down) {
		mGraphView.setUpDownStations(up, down);
	}

	public void updateBuses(List<MoBusRTInfo> buses) {
		mGraphView.updateBuses(buses);
	}
}

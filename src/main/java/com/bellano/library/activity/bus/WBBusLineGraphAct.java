/*
 * Draws a bus line as a station graph inside a vertically scrolling white view. initModelData
 * reads the line from the "busline" extra and presets the up and down indices to its last two
 * stations. initView hands the line to the graph view.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ScrollView;

import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.view.BusLineGraphView;

public class WBBusLineGraphAct extends WBBusBaseLyAct{
	protected MoBusLineInfo mBusLineInfo;
	protected int mUpStationIndex = -1;
	protected int mDownStationIndex = -1;
	private BusLineGraphView mGraphView;
	
	@Override
	protected void initModelData() {
		super.initModelData();
		Intent intent = this.getIntent();
		mBusLineInfo = (MoBusLineInfo) intent.getExtras().getSerializable("busline");
		mUpStationIndex = mBusLineInfo.getStations().size() - 2;
		mDownStationIndex = mBusLineInfo.getStations().size() - 1;
	}

	@Override
	protected void initView() {
		super.initView();
		mGraphView = new BusLineGraphView(this);
		mGraphView.setBusLine(mBusLineInfo);
		// The graph is wrapped in a ScrollView so long lines can scroll, and the fading edge is
		// turned off.
		ScrollView sv = new ScrollView(this);
		sv.setBackgroundColor(Color.WHITE);
		sv.setVerticalFadingEdgeEnabled(false);
		sv.addView(mGraphView);
		mBodyLy.addView(sv);
	}
}

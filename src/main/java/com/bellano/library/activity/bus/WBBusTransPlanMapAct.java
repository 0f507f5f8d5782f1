/*
 * Shows one transfer plan on the map: once the map has loaded, it sends the selected line id and
 * the trip's start and end points to the page's JavaScript. The right button opens a plan chooser
 * fed with the plans string from the intent. A result with request code GET_SPECIFIC_BUSPLAN
 * replaces mLineId, so the next load draws the chosen line.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseMapViewAct;
import com.bellano.library.model.bus.js.LocPoint;
import com.bellano.library.model.bus.js.LocationDisplay;
import com.bellano.library.utility.WBActManager;

import java.util.ArrayList;

public class WBBusTransPlanMapAct extends WBBaseMapViewAct {
	private String mLineId;
	private LocPoint mBeginLoc;
	private LocPoint mEndLoc;	
	
	@Override
	protected void initModelData() {
		super.initModelData();
		Bundle bundle = getIntent().getExtras();
		mLineId = bundle.getString("lineid");
		mBeginLoc = (LocPoint) bundle.getSerializable("begin");
		mEndLoc = (LocPoint) bundle.getSerializable("end");
		// Prefixed once here: onLoadOver runs again after the plans list.
		mBeginLoc.setTitle("起点:" + mBeginLoc.getTitle());
		mEndLoc.setTitle("终点:" + mEndLoc.getTitle());
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bus);
		mRightBtn.setBackgroundResource(R.drawable.navi_button_go_bus);
		// The right button lists the trip's plans; the chosen one is shown on this map.
		mRightBtn.setText("方案");
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The string received under "plans" is forwarded unchanged under the key "plan".
				bundle.putString("plan", getIntent().getStringExtra("plans"));
				mUtils.getActManager().toBusPlanChooseList(WBBusTransPlanMapAct.this, bundle);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onResume then loads the map, and onLoadOver shows the chosen plan's line.
		if (requestCode == WBActManager.GET_SPECIFIC_BUSPLAN && resultCode == RESULT_OK) {
			mLineId = data.getStringExtra("lineid");
		}
	}
	
	@Override
	protected void setNaviBg() {
		setTopNaviBg(R.drawable.navi_bus);
		setBottomNaviBg(R.drawable.navi_bus);
	}
	
	@Override
	public void onLoadOver() {
		super.onLoadOver();
		// The line id is sent before the markers, so the line is confirmed first and the start and
		// end points are then shown on top of it.
		mMapView.doSendMsgToJs("lineconfirm", mLineId);
		ArrayList<LocPoint> pointList = new ArrayList<LocPoint>();
		pointList.add(mBeginLoc);
		pointList.add(mEndLoc);
		// The list holds exactly two points, begin first and end second, each carrying its
		// prefixed title.
		LocationDisplay locDisplay = new LocationDisplay(pointList, 14);
		mMapView.doSendMsgToJs("showlocationbylist", locDisplay);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

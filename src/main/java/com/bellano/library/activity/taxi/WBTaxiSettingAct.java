/*
 * Builds a taxi settings screen with four rows: default search range, update time, sort mode and
 * count control. Each row shows its title and the text of its selected option. Tapping a row
 * rebinds one shared WBPopWindow to that row's option list and request code, then shows or hides
 * it. Confirming copies the wheel's index into the row text and into the matching WBTaxiConfigure
 * setter. Choices stay in mConfig until backBtnClick calls saveConfigure, and initView reads
 * mConfig, so initModelData must have run first.
 */
package com.bellano.library.activity.taxi;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseLyAct;
import com.bellano.library.utility.WBTaxiConfigure;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBPopWindow;

import java.util.Arrays;

public class WBTaxiSettingAct extends WBBaseLyAct {
	private static final String title = "设置";
	
	// request of taxi param
	private static final int RANGE_REQUEST  = 0;
	private static final int UPDATE_REQUEST = 1;
	private static final int SORT_REQUEST   = 2;
	private static final int NUM_REQUEST    = 3;
	
	private WBTaxiConfigure mConfig;
	/**
	 * Created on the first row tap and reused by every row; initPopWindow rebinds its options,
	 * request code and confirm listener on each tap.
	 */
	private WBPopWindow mPop;

	@Override
	protected void initModelData() {
		super.initModelData();
		mConfig = WBTaxiConfigure.instance(WBTaxiSettingAct.this);
	}
	
	@Override
	protected void setNaviBg() {
		setTopNaviBg(R.drawable.navi_taxi);
		setBottomNaviBg(R.drawable.navi_taxi);
	}
	
	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_taxi_cfg, mBodyLy, true);
		
		// Each call pairs a row layout with its option array, the stored index and a request code
		// that the confirm handler later maps back to the right setter.
		initTaxiSettingItem(R.id.default_search_range, getString(R.string.taxi_cfg_default_range)
				          , mConfig.getRangeOptions(), mConfig.getDefaultRangeIndex(), RANGE_REQUEST);
		
		initTaxiSettingItem(R.id.update_time, getString(R.string.taxi_cfg_update_time)
				,  mConfig.getUpdateOptions(), mConfig.getUpdateIndex(), UPDATE_REQUEST);
		
		initTaxiSettingItem(R.id.sort_mode, getString(R.string.taxi_cfg_sort_mode)
				, mConfig.getSortOptions(), mConfig.getSortModeIndex(), SORT_REQUEST);
		
		initTaxiSettingItem(R.id.num_control, getString(R.string.taxi_cfg_num_control)
				, mConfig.getNumOptions(), mConfig.getNumCtlIndex(), NUM_REQUEST);
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		
		setWBTitle(title);
		
		mRightBtn.setVisibility(View.GONE);
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_taxi);
	}
	
	/**
	 * Wires one setting row. Every title gets the same 120dp width, and options[index] becomes the
	 * description, so index must lie inside the array. A tap shows or hides the shared popup.
	 */
	private void initTaxiSettingItem(int id, String title, final String[] options
					, final int index, final int requestCode) {
		View v = findViewById(id);
		TextView tvTitle = (TextView) v.findViewById(R.id.title);
		
		ViewGroup.LayoutParams params = tvTitle.getLayoutParams();
		params.width = WBUtils.dip2px(this, 120);
		tvTitle.setLayoutParams(params);
		
		tvTitle.setText(title);
		
		TextView tvDesc = (TextView) v.findViewById(R.id.description);
		tvDesc.setText(options[index]);
		
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is rebound before the visibility check, so even a tap that dismisses
				// it leaves it set up for this row.
				initPopWindow(options, requestCode, v);
				if (mPop.isShowing()) {
					mPop.dismiss();
				} else {
					mPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});
	}
	
	/**
	 * Binds the shared popup to one row. The request code is kept as text in the popup's request
	 * view and parsed back on confirm. The confirm listener is replaced each time, so only the
	 * most recently tapped row receives the choice.
	 */
	private void initPopWindow(final String[] options, final int requestCode, final View attachedView) {
		if (mPop == null) {
			mPop = new WBPopWindow(this, null);
		}
		
		mPop.getPopRequestView().setText(String.valueOf(requestCode));
		// The wheel opens at the row's current value, the last one confirmed.
		mPop.setChooseWheel(options, 7, 11);
		mPop.getPicker().setCurrentItem(Arrays.asList(options).indexOf(
				((TextView) attachedView.findViewById(R.id.description)).getText().toString()));
		
		mPop.getConfirmBtn().setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				int index = mPop.getPicker().getCurrentItem();
				TextView tvDesc = (TextView) attachedView.findViewById(R.id.description);
				tvDesc.setText(options[index]);
				
				// Example: a tap on the sort row stored "2", which parses to SORT_REQUEST and
				// sends the index to setSortModeIndex; any other code changes only the row text.
				int requestCode = Integer.parseInt(mPop.getPopRequestView().getText().toString());
				switch(requestCode) {
				case RANGE_REQUEST:
					mConfig.setDefaultRangeIndex(index);
					break;
				case UPDATE_REQUEST:
					mConfig.setUpdateIndex(index);
					break;
				case SORT_REQUEST:
					mConfig.setSortModeIndex(index);
					break;
				case NUM_REQUEST:
					mConfig.setNumCtlIndex(index);
					break;
				default:
				}
				
				if (mPop.isShowing()) {
					mPop.dismiss();
				}
			}
		});
	}

	/**
	 * Writes out every index changed on this screen before the base class handles the back press.
	 */
	@Override
	public void backBtnClick() {
		mConfig.saveConfigure();
		super.backBtnClick();
	}
	
	
}

/*
 * Lets the user pick a region, either the located city or one from a popup picker. Picking the
 * city already stored just closes the screen. Otherwise the region is stored, a loaded map is told
 * the new city and RESULT_OK is set. For a logged-in user the shared favourites handler then
 * starts with a modal progress dialog, while a guest's screen closes at once. Back is refused
 * until a region is stored.
 */
package com.bellano.library.activity;

import android.app.ProgressDialog;
import android.location.Address;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBCitySelectPopView;
import com.bellano.library.view.WBMapView;

import java.util.Map;

public class WBCitySwitchAct extends WBBaseLyAct implements View.OnClickListener {
	private WBRegionManager mRegionManager;

    private WBCitySelectPopView mCitySelectView;
	private TextView mSelectedCityText;

	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate has already built the title and body, so content can be inflated into
		// mBodyLy here.
		super.onCreate(savedInstanceState);

		mRegionManager = mUtils.getRegionManager();

		LayoutInflater.from(this).inflate(R.layout.wb_city_switch, mBodyLy, true);

		TextView tvCurrentCity = (TextView)findViewById(R.id.current_city_name);
		tvCurrentCity.setText("未知");
		if (mUtils.getLocationManager().getAddress() != null) {
			Address address = mUtils.getLocationManager().getAddress();
			tvCurrentCity.setText(address.getAdminArea() + " " + address.getLocality());
		}

		mSelectedCityText = (TextView)findViewById(R.id.selected_city_name);
		mSelectedCityText.setText("未指定");
		if (mRegionManager.haveRegion()) {
			mSelectedCityText.setText(mRegionManager.getCurrentRegion().getProvinceName() +
					" " + mRegionManager.getCurrentRegion().getCityName());
		}
	
		findViewById(R.id.current_city).setOnClickListener(this);
		findViewById(R.id.select_city).setOnClickListener(this);

		mCitySelectView = new WBCitySelectPopView(this);
		mCitySelectView.setOnCitySelectedListener(new WBCitySelectPopView.OnCitySelectedListener() {
			public void onCitySelected(String province, String city, Integer cityCode) {
					onSwitchCity(province, city, cityCode);
			}});
	}

	private void onSwitchCity(String province, String city, Integer cityCode) {
		if (mRegionManager.haveRegion()) {
			MoRegion region = mRegionManager.getCurrentRegion();
			// Case is ignored, so beijing matches a stored Beijing, and the screen finishes
			// without setting RESULT_OK.
			if (city.equalsIgnoreCase(region.getCityName())) {
				finish();
				return;
			}
		}

		mRegionManager.setCurrentRegion(province, city, cityCode);

		WBMapView mapView = WBMapView.instance(this);
		// Only a map that has already loaded gets the setcity message.
		if (mapView.hadLoad()) { mapView.doSendMsgToJs("setcity", city); }

		setResult(RESULT_OK);

        // Acquire user favourite data
        if (mUtils.getUserManager().getLoginUserData() != null) {
        	// The handler gets this activity and the dialog; this method does not finish the
        	// activity in this branch.
        	WBApp.mBusFavHandler.setAct(this);
        	WBApp.mBusFavHandler.setProgressDialog(
        			ProgressDialog.show(this, "同步收藏", "正在同步您的收藏，请稍候", false, false));
        	WBApp.mBusFavHandler.sendEmptyMessage(4);
        } else {
        	finish();
        }
	}

	public void backBtnClick() {
		// Without a stored region, both the back key and the title button only show an alert.
		if (!mRegionManager.haveRegion()) {
			WBUtils.showMessageBox(this , R.string.alert, R.string.no_city_alert);
		} else {
			super.backBtnClick();
		}
	}

	protected void initTitle() {
		super.initTitle();
        mRightBtn.setVisibility(View.GONE);
        setWBTitle("地区");
	}

	public void onClick(View v) {
		if (v.getId() == R.id.current_city) {
			if (mUtils.getLocationManager().getAddress() != null) {
				Address address = mUtils.getLocationManager().getAddress();
				String province = address.getAdminArea();
				String city = address.getLocality();
				// The located province may be missing from the region map
				Map<String, Integer> cities = mRegionManager.getRegionMap().get(province);
				// A missing province, or a city absent from it, gives a null code, and then
				// nothing happens.
				Integer cityCode = cities != null ? cities.get(city) : null;
				if (cityCode != null) {
					onSwitchCity(province, city, cityCode);
				}
			}
		} else if (v.getId() == R.id.select_city) {
			// Guarded so that a second tap does not show the popup twice.
			if (!mCitySelectView.isShowing())
				mCitySelectView.showAtLocation(v,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
		}
	}
}

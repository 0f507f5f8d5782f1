/*
 * Popup with two wheels, a province picker and a city picker, filled from the WBRegionManager
 * region map of province to city to city code. The constructor inflates the content and calls
 * initView. initView selects the saved region, or resource default indices if none is saved, and
 * rebuilds the city wheel whenever the province changes. Confirm reads both wheel positions, looks
 * up the city code and passes all three to the selection listener. Either button dismisses the
 * popup.
 */
package com.bellano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bellano.library.R;
import com.bellano.library.utility.WBRegionManager;

import java.util.ArrayList;
import java.util.Map;

public class WBCitySelectPopView extends PopupWindow implements  View.OnClickListener{
	private Context mCtx;
	
	private WBRegionManager mRegionManager;

	private OnCitySelectedListener 	onCitySelectedListener;
	private OnCancelListener 		onCancelListener;
	
	//view menbers
	private ArrayList<String> 		mProvinces;
	private WheelView				mProvincePicker;
	private WheelView				mCityPicker;
	private Button 					mConfirmBtn;
	private Button 					mCancleBtn;
	
	/**
	 * Number of rows each wheel shows at once.
	 */
	private static final int VISIBLE_ITEMS = 7;
	private static final int WHEEL_CHOOSE_LENGTH = 5;
	

	public WBCitySelectPopView(Context context){
		this(context,null);
		
	}
	public WBCitySelectPopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		View view = LayoutInflater.from(mCtx).inflate(R.layout.wb_city_select_view, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		//init Item
		initView();

		
	}
	private void initView() {
		mRegionManager = WBRegionManager.instance(mCtx); 
		View view = getContentView();
		
		// The wheel index of each province is its index in this list, in the map's key-set order;
		// onClick and the change listener turn wheel positions back into names through it.
		mProvinces = new ArrayList<String>(mRegionManager.getRegionMap().keySet());
		mProvincePicker = (WheelView) view.findViewById(R.id.province);
		mProvincePicker.setVisibleItems(VISIBLE_ITEMS);
		mProvincePicker.setAdapter(new ArrayWheelAdapter<String>(mProvinces,WHEEL_CHOOSE_LENGTH));
		
		// The default index is parsed from a string resource and is replaced by the saved region's
		// position when one exists.
		int currentProvinceIdx = Integer.valueOf(mCtx.getString(R.string.init_province_idx));
		if (mRegionManager.haveRegion()) {
			currentProvinceIdx =  mProvinces.indexOf(mRegionManager.getCurrentRegion().getProvinceName());
		}
		mProvincePicker.setCurrentItem(currentProvinceIdx);
		
		// The city list is rebuilt from the inner map's key set, as it also is in the change
		// listener and onClick, so a wheel position names the same city in all three places.
		ArrayList<String> citys = new ArrayList<String>(mRegionManager
				.getRegionMap().get(mProvinces.get(currentProvinceIdx))
				.keySet());
		mCityPicker = (WheelView) view.findViewById(R.id.city);
		mCityPicker.setVisibleItems(VISIBLE_ITEMS);
		mCityPicker.setAdapter(new ArrayWheelAdapter<String>(citys,WHEEL_CHOOSE_LENGTH));
		
		int currentCityIdx = Integer.valueOf(mCtx.getString(R.string.init_city_idx));
		if (mRegionManager.haveRegion()) {
			currentCityIdx =  citys.indexOf(mRegionManager.getCurrentRegion().getCityName());
		}
		mCityPicker.setCurrentItem(currentCityIdx);
		
		// Changing the province swaps in an adapter holding that province's cities.
		mProvincePicker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				ArrayList<String> citys = new ArrayList<String>(mRegionManager
						.getRegionMap().get(mProvinces.get(newValue)).keySet());
				mCityPicker.setAdapter(new ArrayWheelAdapter<String>(citys,WHEEL_CHOOSE_LENGTH));
			}
		});
		
		mConfirmBtn = (Button) view.findViewById(R.id.pop_confirm);
		mConfirmBtn.setOnClickListener(this);
		mCancleBtn =  (Button) view.findViewById(R.id.pop_cancle);
		mCancleBtn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pop_confirm) {
			// Wheel positions are turned back into names through the same list order used to build
			// the adapters, and the code comes from the inner map.
			String province = mProvinces.get(mProvincePicker.getCurrentItem());
			ArrayList<String> citys = new ArrayList<String>(mRegionManager
					.getRegionMap().get( province).keySet());
			String city = citys.get(mCityPicker.getCurrentItem());
			Integer cityCode = mRegionManager.getRegionMap().get(province).get(city);
			if (onCitySelectedListener != null) {
				onCitySelectedListener.onCitySelected(province, city, cityCode);
			}
		} else if (v.getId() == R.id.pop_cancle){
			if (onCancelListener != null) {
				onCancelListener.OnCancel();
			}
		}
		// Runs after either button, whether or not a listener is set.
		if (isShowing()) {
			dismiss();
		}
	}
	
	/**
	 * set OnCitySelectedListener listener to set onCitySelectedListener function
	 */
	public void setOnCitySelectedListener(OnCitySelectedListener l){
		onCitySelectedListener = l;
	}
	/**
	 * to set cancel function
	 */
	public void setOnCancelListener(OnCancelListener l) {
		onCancelListener = l;
	}
	public interface  OnCitySelectedListener{
		void onCitySelected(String province,String city, Integer code);
	}
	public interface  OnCancelListener{
		void OnCancel();
	}
}

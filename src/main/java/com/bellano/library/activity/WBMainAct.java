/*
 * Home screen with a map view behind four navigation buttons and a bottom bar with help, personal
 * centre, feedback and about buttons. Each navigation click first checks the current region's
 * function list, then switches the map mode and opens the matching screen; the taxi path also
 * needs a known location and a logged-in user. Login, city switch and taxi login are started for a
 * result and handled in onActivityResult. A successful taxi login sets isSyncFav so that onResume
 * syncs favourites, and FavUpdateHandler, exposed through getUpdateHandler, opens the taxi screen
 * when UPDATE_COMPLETE arrives. The map view is detached in onPause and attached again in
 * onResume.
 */
package com.bellano.library.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.View;
import android.widget.LinearLayout;

import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.bellano.library.R;
import com.bellano.library.activity.bicycle.WBBicycleAct;
import com.bellano.library.activity.taxi.WBTaxiAct;
import com.bellano.library.utility.NetworkManager;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.utility.handle.WBBusFavHandler;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBMainNaviButton;
import com.bellano.library.view.WBMapView;

public class WBMainAct extends WBBaseLyAct implements View.OnClickListener, WBBusFavHandler.FavUpdateHandlerGetter{
	/**
	 * The only message code FavUpdateHandler acts on; any other what value is ignored.
	 */
	public static final int UPDATE_COMPLETE = 0X01;
	private WBMapView mMapView;
	private WBMainNaviButton mBusView;
	private WBMainNaviButton mBikeView;
	private WBMainNaviButton mTaxiView;
	private WBMainNaviButton mTrafficView;

	private WBBottomBtn mHelpBtn;
	private WBBottomBtn mPersonalBtn;
	private WBBottomBtn mUserFeedbackBtn; 
	private WBBottomBtn mAboutUsBtn;

	private WBRegionManager mRegionManager;
	/**
	 * Set by a successful taxi login and consumed once in onResume, which clears it again.
	 */
	private boolean isSyncFav = false;
	private FavUpdateHandler updateHandler;
	/**
	 * Created with the default constructor in initModelData, so it is bound to the looper of the
	 * thread that runs that method.
	 */
	public class FavUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_COMPLETE:
				mMapView.setMode(WBMapView.Mode.TAXI);
				Intent i = new Intent(WBMainAct.this,WBTaxiAct.class);
				startActivity(i);
				break;
			}
		};
	};

	@Override
	public Handler getUpdateHandler() {
		return updateHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);

		// in-app feedback
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);

		checkRegion();
		if(!NetworkManager.isAvailable(this)){
			WBUtils.showMessageBox(this, R.string.alert, R.string.network_interrupt);
		}
	}

	@Override
	protected void initModelData() {
		super.initModelData();
		mRegionManager = mUtils.getRegionManager();
		updateHandler = new FavUpdateHandler();
	}

	@Override
	protected void initTitle(){
		super.initTitle();
		// Back is hidden and made unclickable on the home screen.
		mBackBtn.setVisibility(View.GONE);
		mBackBtn.setClickable(false);
		// Without a region the button shows a generic city label until a city switch returns
		// RESULT_OK and onActivityResult writes the chosen city's name.
		if(mRegionManager.haveRegion()){
			mRightBtn.setText(mRegionManager.getCurrentRegion().getCityName());
		}else{
			mRightBtn.setText("城市");
		}
		// With no background and a wrap-content width, the button sizes itself to the city name.
		mRightBtn.setBackgroundDrawable(null);
		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)mRightBtn.getLayoutParams();
		params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		mRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mUtils.getActManager().toCitySwitch(WBMainAct.this);

			}
		});
		// A long press on the city opens the server settings (central server and this city's server).
		mRightBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivity(new Intent(WBMainAct.this, WBServerConfigAct.class));
				return true;
			}
		});
	}

	/**
	 * 设置顶部和底部导航栏背景
	 */
	@Override
	protected void setNaviBg(){
		setTopNaviBg(R.drawable.navi_main);
		setBottomNaviBg(ViewControlUtils.getColorWithBrightness(getResources().getColor(R.color.navi_main)));
	}

	@Override
	protected  void initView(){
		super.initView();
		
		LayoutInflater.from(this).inflate(R.layout.wb_home, mBodyLy,true);
		mBusView = (WBMainNaviButton)findViewById(R.id.navi_item_bus);
		mBikeView = (WBMainNaviButton)findViewById(R.id.navi_item_bike);
		mTaxiView = (WBMainNaviButton)findViewById(R.id.navi_item_taxi);
		mTrafficView = (WBMainNaviButton)findViewById(R.id.navi_item_info);
		mBusView.setNaviBtnClickListener(this);
		mBikeView.setNaviBtnClickListener(this);
		mTaxiView.setNaviBtnClickListener(this);
		mTrafficView.setNaviBtnClickListener(this);

		mMapView = WBMapView.instance(this);

		// Index 0 puts the map first in the body, behind the views inflated from wb_home.
		mBodyLy.addView(mMapView,0);
	}
	@Override
	protected void initMenuBar(){
		super.initMenuBar();
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Every button gets the same layout with weight 1, so the four share the bar width
		// equally.
		layout.weight = 1.0f;

		mHelpBtn = new WBBottomBtn(this, "使用帮助", R.drawable.main_help, 1);
		mPersonalBtn = new WBBottomBtn(this, "个人中心", R.drawable.main_user, 1);
		mUserFeedbackBtn = new WBBottomBtn(this, "用户反馈" ,R.drawable.main_feedback, 1);
		mAboutUsBtn = new WBBottomBtn(this, "关于我们", R.drawable.main_aboutus, 1);
		mBottomLy.addView(mHelpBtn, layout);
		mBottomLy.addView(mPersonalBtn, layout);
		mBottomLy.addView(mUserFeedbackBtn, layout);
		mBottomLy.addView(mAboutUsBtn, layout);
		mBottomLy.setVisibility(View.VISIBLE);

		mHelpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WBMainAct.this, WBHelpAct.class));
			}
		});

		mPersonalBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A logged-in user goes straight to the user home; otherwise the login is started
				// with LOGIN_CODE, and its RESULT_OK opens the user home in onActivityResult.
				if(mUtils.getUserManager().isLogin()){
					mUtils.getActManager().toUserHome(WBMainAct.this);
				}else{
					mUtils.getActManager().toLogin(WBMainAct.this,WBActManager.LOGIN_CODE);
				}
			}
		});

		mUserFeedbackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// 显示返回按钮
				UMFeedbackService.setGoBackButtonVisible();

				UMFeedbackService.openUmengFeedbackSDK(WBMainAct.this);
			}
		});

		mAboutUsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WBMainAct.this, WBAboutUsAct.class));
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case WBActManager.LOGIN_CODE:
			if(resultCode == RESULT_OK){
				// Carries the same login extra that WBLoginAct puts in its result.
				Intent i = new Intent(this,WBUserHomeAct.class);
				i.putExtra("login", true);
				startActivity(i);
			}
			break;
		case WBActManager.CITY_SWITCH_CODE:
			if(resultCode == RESULT_OK){
				mRightBtn.setText(mRegionManager.getCurrentRegion().getCityName());
			}
			break;
		case WBActManager.TAXI_LOGIN_CODE:
			if(resultCode == RESULT_OK){
				// Only sets the flag; the sync itself happens in onResume, which runs after this
				// result is delivered.
				isSyncFav = true;
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(isSyncFav)
		{
			// Passes this activity, which also acts as the FavUpdateHandlerGetter; the flag is
			// cleared so the sync runs once per taxi login.
			mUtils.getUserManager().syncFav(this);
			isSyncFav = false;
		}
		// Back from another screen: the map that onPause gave up goes back behind the buttons.
		if(mBodyLy.indexOfChild(mMapView) < 0){
			// A view can have only one parent, so the map is first detached from any other
			// container.
			if(mMapView.getParent() != null){
				((ViewGroup)mMapView.getParent()).removeView(mMapView);
			}
			mBodyLy.addView(mMapView,0);
		}
	}

	@Override
	protected void onPause() {
		// Freeing the map here lets another screen attach the same view to its own layout while
		// this one is in the background.
		if(mBodyLy.indexOfChild(mMapView) > -1){
			mBodyLy.removeView(mMapView);
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {

		super.onDestroy();
		System.exit(0);
	}
	private void checkRegion() {
		// The dialog cannot be cancelled, so its only button, which opens the city switch, is the
		// way forward on first use.
		if(!mRegionManager.haveRegion()){
			AlertDialog dialog = new AlertDialog.Builder(WBMainAct.this)
			.setCancelable(false)
			.setTitle(R.string.alert)
			.setMessage("首次使用,请先设置城市")
			.setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					mUtils.getActManager().toCitySwitch(WBMainAct.this);
				}
			})
			.create();
			dialog.show();
		}
	}
	/**
	 * 检查当前城市是否支持公交、单车、的士、路况功能
	 * @param functionCode
	 * @return 支持时返回true
	 */
	public boolean checkWBFunctions(String functionCode){
		// Codes are matched by contains on the region's function list; for example, a list holding
		// bus and taxi lets BUS through but shows not_support for BIKE.
		if(!mRegionManager.getCurrentRegion().getFunctions().contains(functionCode)){
			WBUtils.showMessageBox(WBMainAct.this, R.string.alert,R.string.not_support);
			return false;
		}
		return true;
	}
	
	/**
	 * 公交、单车、的士、路况功能码
	 */
	public interface FunctionCode{
		public static final String BUS = "bus";
		public static final String BIKE = "bike";
		public static final String TAXI = "taxi";
		public static final String TRAFFIC = "traffic";
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.navi_item_bus){
			if(checkWBFunctions(FunctionCode.BUS)){
				mMapView.setMode(WBMapView.Mode.BUS);
				mUtils.getActManager().toBusMain(WBMainAct.this);
			}
		}else if(v.getId() == R.id.navi_item_bike){
			if(checkWBFunctions(FunctionCode.BIKE)){
				mMapView.setMode(WBMapView.Mode.BICYCLE);
				Intent i = new Intent(this,WBBicycleAct.class);
				startActivity(i);
			}
		}else if(v.getId() == R.id.navi_item_taxi){
			if(checkWBFunctions(FunctionCode.TAXI)){
				// The location is checked before login, so a user without a location fix is never
				// sent to log in.
				if(WBLocationManager.getCurLocation() == null){
					WBUtils.showMessageBox(this, R.string.alert, R.string.location_fail);
				}else{
					if(mUtils.getUserManager().isLogin()){
						mMapView.setMode(WBMapView.Mode.TAXI);
						Intent i = new Intent(this,WBTaxiAct.class);
						startActivity(i);
					}
					else{
						mUtils.showShort(getString(R.string.login_alert));
						// Started with TAXI_LOGIN_CODE; on RESULT_OK, favourites are synced in
						// onResume rather than the taxi screen being opened directly.
						mUtils.getActManager().toLogin(WBMainAct.this,WBActManager.TAXI_LOGIN_CODE);
						return;
					}
				}
			}
		}else if(v.getId() == R.id.navi_item_info){
			if(checkWBFunctions(FunctionCode.TRAFFIC)){
				
			}
		}
	}

}

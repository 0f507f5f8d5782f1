/*
 * Shows a bus line on a map with a bottom menu for adding it to favorites and for watching buses
 * on it. onCreate registers a listener on the shared watch manager and then starts watching right
 * away. The listener keeps the map's tracking flag and the watch button in step with the manager's
 * state. initModelData takes the line from the "busline" extra and preselects its last two
 * stations as the boarding and alighting stations. Adding a favorite needs a login first, and a
 * saved favorite can redraw the line and restart the watch.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.view.WBBottomBtn;

import java.util.Observable;
import java.util.Observer;

public class WBBusLineContentAct extends WBBusLineMapListBaseAct{

	private WBBottomBtn mFavoritesBtn;
	private WBBottomBtn mAttentionBtn;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerUpDownStationMenu();
		
		// Only STATE_IDLE and STATE_WATCH_BUS_LINE change anything: they switch the map's
		// "enabletrack" flag off or on and clear or select the watch button; any other state is
		// ignored.
		mBusWatchManager.addOnStateChangedListener(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// state 0: not watching, state 1: watching
				switch (mBusWatchManager.getState()) {
				case WBBusWatchManager.BusWatchState.STATE_IDLE:
					mMapView.doSendMsgToJs("enabletrack", false);
					mAttentionBtn.clearBg();
					break;
				case WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE:
					mMapView.doSendMsgToJs("enabletrack", true);
					mAttentionBtn.setSelect();
					break;
				default:
					break;
				} 
			}
		});
		
		startWatchBus();
	}
	
	@Override
	protected void initModelData() {
		super.initModelData();
		Intent intent = this.getIntent();
		mBusLineInfo=(MoBusLineInfo) intent.getExtras().getSerializable("busline");
		// A line with 10 stations gives up index 8 and down index 9; a line with one station gives
		// up index -1, which the watch button treats as no station chosen.
		mUpStationIndex = mBusLineInfo.getStations().size()-2;
		mDownStationIndex = mBusLineInfo.getStations().size()-1;
	}
	
	private void gotoFavCfg(){
		String busLineInfoId=mBusLineInfo.getId();
		Intent intent = new Intent(WBBusLineContentAct.this, WBBusFavCfgAct.class);
		intent.putExtra("MoBusLineInfoId", busLineInfoId);
		// Only indices above 0 are sent, so a first-station choice (index 0) reaches the favorite
		// settings screen without its extra.
		if(mUpStationIndex>0)
			intent.putExtra("getOnStationInx", mUpStationIndex);
		if(mDownStationIndex>0)
			intent.putExtra("getOffStationInx", mDownStationIndex);
		startActivityForResult(intent,WBActManager.GET_BUSLINE_FAV_CODE);
	}
	
	@Override
	protected void initMenuBar() {
		super.initMenuBar();
		// Each of the four buttons fills the height and, with weight 1, gets an equal share of the
		// width.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layout.weight = 1.0f;
		mFavoritesBtn = new WBBottomBtn(this, "收藏", R.drawable.icon_bookmark,
				1);
		mAttentionBtn = new WBBottomBtn(this,"查车",R.drawable.icon_watch,
				2);
		// The location and transfer buttons come from the base class; only the watch and favorite
		// buttons are built here.
		mBottomLy.addView(mAttentionBtn, layout);
		mBottomLy.addView(mLocationBtn, layout);
		mBottomLy.addView(mFavoritesBtn, layout);
		mBottomLy.addView(mTransInfoBtn, layout);
		mBottomLy.setVisibility(View.VISIBLE);
		
		mFavoritesBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			@Override
			public void onClick(View v) {
				// Login uses request FAV_LOGIN_CODE, and a successful login opens the favorite settings.
				if(mUtils.getUserManager().getLoginUserData()==null){
					mUtils.showShort("请先登录");
					Intent intent = new Intent(WBBusLineContentAct.this, WBLoginAct.class);
					startActivityForResult(intent,WBActManager.FAV_LOGIN_CODE);
				}else
					gotoFavCfg();
			}
		});
		
		mAttentionBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			@Override
			public boolean checkEnable() {
				boolean chk;
				// Both stations must be chosen (index 0 or more); otherwise a toast asks for them
				// and the button does not toggle.
				if(mUpStationIndex>=0&&mDownStationIndex>=0)
					chk=super.checkEnable();
				else{
					mUtils.showShort("请先选择上下车站");
					chk=false;
				}
				return chk;
			}
			@Override
			public void onStateEnable(View v) {
				startWatchBus();
			}
			@Override
			public void onStateDisable(View v) {
				stopWatchBus();
			}
		});
	}
	
	@Override
	public void onLoadOver() {
		super.onLoadOver();
		// The "enabletrack" message sent by the listener can arrive before the map page has
		// loaded, so it is sent again once loading ends while a watch is active.
		if (mBusWatchManager.isWatching())
			mMapView.doSendMsgToJs("enabletrack", true);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case WBActManager.GET_BUSLINE_FAV_CODE:
			if(resultCode ==RESULT_OK){
				String lineName=data.getStringExtra("lineName");
				// With no "redraw" extra the line is redrawn by default.
				boolean needRedraw=data.getBooleanExtra("redraw", true);
				if(needRedraw){
					// The first entry of the shared favorites list is taken as the one just saved,
					// so the list must hold at least one entry here.
					MoBusUserCfg busFav= WBApp.mBusFavs.get(0);
					// An active watch is stopped before the line and stations change and started
					// again afterwards, so it follows the new stations; if no watch was running,
					// none is started.
					boolean reWatch=false;
					if(mUtils.getBusWatchManager().isWatching()){
						stopWatchBus();
						reWatch=true;
					}
					onChangeUpDown(busFav.getOnStationInx(), busFav.getOffStationInx());
					onSwitchBusLine(busFav.getBusLineDetail(), 
							busFav.getOnStationInx(), busFav.getOffStationInx());
					if(reWatch)startWatchBus();
				}
				mUtils.showShort(lineName+"收藏成功!");
			}
			break;
		case WBActManager.FAV_LOGIN_CODE:
			// Only a successful login goes on to the favorite settings; a cancelled login does
			// nothing.
			if(resultCode == RESULT_OK)
				gotoFavCfg();
			break;
		default:
			break;
		}
	}
}

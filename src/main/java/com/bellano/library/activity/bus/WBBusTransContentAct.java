/*
 * Shows one leg of a transfer plan on the bus-line map, lets the user switch among the plan's
 * lines, and watches buses on the chosen line. initModelData reads the plan, its line list, the
 * current line and its boarding and alighting station indices from the intent extras. It also
 * stores the current region's server address and region code. Picking a line in the popup built by
 * initPopupMenu calls getBusLineFromTrans, whose response handler saves the line detail,
 * recomputes both station indices and hands over to onSwitchTransLine, which redraws the map and
 * restarts bus watching. The favorites button requires a logged-in user, and onActivityResult
 * resumes that flow once login succeeds.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBBusApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.js.BusPlan;
import com.bellano.library.model.bus.js.TransBusLine;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBBottomBtn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WBBusTransContentAct extends WBBusLineMapListBaseAct {
	
	private BusPlan mTransPlan;
	private List<TransBusLine> mTransLines;
	
	private ListView mBusTransMenuList;
	private PopupWindow mBusTransPopupMenu;
	
	private WBBottomBtn mAttentionBtn;
	private WBBottomBtn mFavoritesBtn;
	
	/**
	 * Server address and region code are taken from the region that is current in initModelData;
	 * getBusLineFromTrans sends nothing when either is missing (null or 0).
	 */
	private String mServer;
	private int mRegionCode;
	
	/**
	 * Created on the first successful line lookup and reused for every later one.
	 */
	private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineInfoDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		initPopupMenu();
		
		// Keeps the watch button's look in step with the watch manager: idle clears it, watching a
		// line selects it, and any other state leaves it unchanged.
		mBusWatchManager.addOnStateChangedListener(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				
				switch (mBusWatchManager.getState()) {
				
				case WBBusWatchManager.BusWatchState.STATE_IDLE:
					
					mAttentionBtn.clearBg();
					break;
					
				case WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE:
					
					mAttentionBtn.setSelect();
					break;
				}
			}
		});
		
		// The observer is added before this call so that a state change caused by starting the
		// watch can already reach the button.
		startWatchBus();
	}

	@Override
	protected void initModelData() {
		
		super.initModelData();
		
		MoRegion region = mUtils.getRegionManager().getCurrentRegion();
		mServer = region.getServerAddress();
		mRegionCode = region.getRegionCode();
		
		Bundle bundle = getIntent().getExtras();
		mTransPlan = (BusPlan) bundle.getSerializable("plan");
		// This list feeds the popup adapter, and popup click positions index into it.
		mTransLines = mTransPlan.getBuslines();
		mBusLineInfo = (MoBusLineInfo) bundle.getSerializable("busline");
		// A missing "up" or "down" extra reads as 0.
		mUpStationIndex = bundle.getInt("up");
		mDownStationIndex = bundle.getInt("down");
	}
	
	private void gotoFavCfg() {
		
		Intent in = new Intent(this, WBBusPlanFavCfgAct.class);
		Bundle bundle = new Bundle();
		// The whole list of plan lines is passed, not only the line currently shown.
		bundle.putSerializable("transfer", (ArrayList<TransBusLine>) mTransLines);
		in.putExtras(bundle);
		// GET_BUSPLAN_FAV_CODE is matched in onActivityResult to show the saved message.
		startActivityForResult(in, WBActManager.GET_BUSPLAN_FAV_CODE);
	}
	
	@Override
	protected void initMenuBar() {
		
		super.initMenuBar();
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layout.weight = 1.0f;
		
		mFavoritesBtn = new WBBottomBtn(this, "收藏",
				R.drawable.icon_bookmark, 1);
		mAttentionBtn = new WBBottomBtn(this, "查车",
				R.drawable.icon_watch, 2);
		
		mBottomLy.addView(mAttentionBtn, layout);
		mBottomLy.addView(mLocationBtn, layout);
		mBottomLy.addView(mFavoritesBtn, layout);
		mBottomLy.addView(mTransInfoBtn, layout);
		mBottomLy.setVisibility(View.VISIBLE);
		
		mFavoritesBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A null login user means nobody is signed in, so the login screen opens for a
				// result instead of the favorites screen.
				if (mUtils.getUserManager().getLoginUserData() == null) {
					
					mUtils.showShort("请先登录");
					Intent in = new Intent(WBBusTransContentAct.this, WBLoginAct.class);
					// FAV_LOGIN_CODE makes a successful login continue straight to the favorites
					// screen.
					startActivityForResult(in, WBActManager.FAV_LOGIN_CODE);
				} else {
					
					gotoFavCfg();
				}
			}
		});
		
		mAttentionBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {

			@Override
			public boolean checkEnable() {
				
				// Opens the line picker and returns false; once a line is chosen,
				// onSwitchTransLine calls startWatchBus.
				showPopupMenu(mAttentionBtn);
				
				return false;
			}

			@Override
			public void onStateEnable(View v) {
				
				
			}

			@Override
			public void onStateDisable(View v) {
				
				// Leaving the enabled state stops the watch.
				stopWatchBus();
			}
		});
	}
	
	public void initPopupMenu() {
		
		View view = getLayoutInflater().inflate(R.layout.wb_bus_popup_menu, null);
		
		mBusTransMenuList = (ListView) view.findViewById(R.id.popup_menu_list);
		BusTransMenuAdapter adapter = new BusTransMenuAdapter();
		mBusTransMenuList.setAdapter(adapter);
		
		// The width is fixed at 100dp, and showPopupMenu sets the height each time from the
		// measured list.
		int width = WBUtils.dip2px(this, 100);
		mBusTransPopupMenu = new PopupWindow(view);
		mBusTransPopupMenu.setWidth(width);
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it.
		mBusTransPopupMenu.setBackgroundDrawable(new BitmapDrawable());
		mBusTransPopupMenu.setFocusable(true);
		mBusTransPopupMenu.setOutsideTouchable(true);
		
		mBusTransMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				
				mBusTransPopupMenu.dismiss();
				// Item positions index mTransLines directly, which matches the adapter's getCount
				// and getView.
				getBusLineFromTrans(mTransLines.get(position));
			}
		});
	}
	
	@Override
	public void onLoadOver() {
		
		super.onLoadOver();
		
		// Once the map page has loaded, tells its script to enable tracking; onSwitchTransLine
		// sends the same message after each line change.
		mMapView.doSendMsgToJs("enabletrack", true);
	}
	
	public void showPopupMenu(View anchor) {
		
		BusTransMenuAdapter adapter = (BusTransMenuAdapter) mBusTransMenuList.getAdapter();
		
		if (adapter != null) {
			
			// The height is measured over every row, so the popup fits the plan's full line list.
			int height = ViewControlUtils.measureListViewHeightBasedOnChildren(mBusTransMenuList, adapter);
			
			// shown above the anchor, centered horizontally
			mBusTransPopupMenu.setHeight(height);
			// For example, a 240px anchor with a 200px popup gives an x offset of 20; a 300px list
			// with 48dp converting to 96px gives a y offset of -396, which lifts the popup from
			// the anchor's bottom edge by its own height plus 48dp.
			mBusTransPopupMenu.showAsDropDown(anchor, (anchor.getWidth() - mBusTransPopupMenu.getWidth()) / 2,
					-WBUtils.dip2px(this, 48) - height);
		}
	}
	
	@Override
	protected void showTransInfo() {
		
		mUtils.showLong(mTransPlan.getDesc());
	}
	
	private class BusTransMenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			
			// A null line list gives an empty menu.
			return mTransLines != null ? mTransLines.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			
			return position;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			WBBaseAct.HandleView hv;
			if (convertView != null) {
				
				hv = (WBBaseAct.HandleView) convertView.getTag();
			} else {
				
				convertView = LayoutInflater.from(WBBusTransContentAct.this).inflate(R.layout.wb_bus_popup_menu_item, null);
				
				hv = new WBBaseAct.HandleView();
				
				hv.mCaption = (TextView) convertView.findViewById(R.id.popup_menu_item_text);
				
				convertView.setTag(hv);
			}
			
			hv.mCaption.setText(mTransLines.get(position).getLinename());
			
			return convertView;
		}
	}
	
	private void getBusLineFromTrans(TransBusLine transBusLine) {
		
		// Without a server address or region code the request is skipped silently, and the screen
		// stays on the current line.
		if (mServer == null || mRegionCode == 0) {
			
			return;
		}
		
		try {
			
			// Strips 路 from the line name before it goes into the URL, so "12路" is sent as "12".
			String linename = transBusLine.getLinename().replace("路", "");
			String upname = transBusLine.getUp();
			String downname = transBusLine.getDown();
			
			// The NetDef template takes the region code, line name, boarding station name and
			// alighting station name in that order, and each name is URL-encoded as UTF-8.
			String url = String.format(NetDef.getServerUrl(mServer,
					NetDef.BUSLINE_DETAIL_FROM_TRANS),
					mRegionCode, URLEncoder.encode(linename, "UTF-8"),
						URLEncoder.encode(upname, "UTF-8"), URLEncoder.encode(downname, "UTF-8"));
			
			ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler() {
				
				@Override
				public void handleMessage(Object modelObj) {
					
					super.handleMessage(modelObj);
					
					// Only a MoBusLineInfo payload is handled; any other result leaves the current
					// line and indices untouched.
					if (modelObj instanceof MoBusLineInfo) {
						
						mBusLineInfo = (MoBusLineInfo) modelObj;
						
						if (mBusLineInfoDao == null) {
							
							mBusLineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
						}
						
						// The fetched detail is stored locally before the screen switches to it.
						BusCfgDao.saveBusLineDetail(mBusLineInfo, mBusLineInfoDao);
						Log.i(getClass().getSimpleName(), mBusLineInfo.getLineName());
						
						// Indices are recomputed by name against the new line, because the ones
						// from the extras belong to the line shown before.
						mUpStationIndex = WBBusApi.getStationIndexFromName(mBusLineInfo, upname);
						mDownStationIndex = WBBusApi.getStationIndexFromName(mBusLineInfo, downname);
						
						onSwitchTransLine();
					}
				}
				
			}, url, WBApi.REST, MoBusLineInfo.class);
			
			reqNetData(param);
		} catch (UnsupportedEncodingException e) {
			
			// Java always supports UTF-8, so this branch is not expected to run; if it did, no
			// request would be sent.
			e.printStackTrace();
		}
	}
	
	private void onSwitchTransLine() {
		
		setWBTitle(mBusLineInfo.getLineName());
		// Title, map line and station markers move to the new line before tracking is re-enabled
		// and watching restarts.
		onSwitchBusLine(mBusLineInfo, mUpStationIndex, mDownStationIndex);
		mMapView.doSendMsgToJs("enabletrack", true);
		
		startWatchBus();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case WBActManager.GET_BUSPLAN_FAV_CODE:
			
			// Only a successful save shows the confirmation; a cancelled one is silent.
			if (resultCode == RESULT_OK) {
				
				mUtils.showShort("收藏成功");
			}
			
			break;
			
		case WBActManager.FAV_LOGIN_CODE:
			
			// A cancelled or failed login leaves the user on this screen without opening
			// favorites.
			if (resultCode == RESULT_OK) {
				
				gotoFavCfg();
			}
			
			break;
		}
	}
}

/*
 * Lists the steps of one transfer plan and lets the user open any riding step as a line on the
 * map. initModelData reads the plan, its step list and the begin and end points from the intent
 * extras, along with the current region's server address and region code. Tapping a step that
 * carries a line calls getBusLineFromTrans. Its handler saves the fetched line, resolves the
 * boarding and alighting station indices by name, and calls onObtainBusLineInfo, which opens the
 * transfer content screen with those values and closes this one. Bottom buttons open the plan map,
 * save the plan to favorites after login, or send the plan's description by SMS.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.bellano.library.model.bus.js.LocPoint;
import com.bellano.library.model.bus.js.TransBusLine;
import com.bellano.library.model.bus.js.TransItem;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.view.WBBottomBtn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class WBBusTransDetailAct extends WBBusBaseLyAct implements AdapterView.OnItemClickListener  {
	
	private List<TransItem> mTransItems;
	private BusPlan mTransPlan;
	
	private LocPoint mBeginLoc;
	private LocPoint mEndLoc;

	private String mServer;
	private int mRegionCode;
	
	private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineInfoDao;
	
	/**
	 * These stay -1 until a line lookup succeeds; onObtainBusLineInfo runs only after the response
	 * handler has set both.
	 */
	protected int mUpStationIndex = -1;
	protected int mDownStationIndex = -1;
	private MoBusLineInfo mBusLineInfo;
	
	/**
	 * Adapter over mTransItems; each row picks its icon from its position and step text, and rows
	 * alternate background colors.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			
			// A null or empty step list shows no rows.
			return mTransItems != null &&!mTransItems.isEmpty() ? mTransItems.size() : 0;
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
			
			ListItemHolder viewHolder;
			if (convertView != null) {
				
				viewHolder = (ListItemHolder) convertView.getTag();
			} else {
				
				convertView = LayoutInflater.from(WBBusTransDetailAct.this).inflate(R.layout.wb_bus_transfer_detail_item,
						null);
				
				viewHolder = new ListItemHolder();
				
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				viewHolder.iconbg = convertView.findViewById(R.id.icon_bg);
				viewHolder.text = (TextView) convertView.findViewById(R.id.line_name);
				viewHolder.ricon = (ImageView) convertView.findViewById(R.id.right_icon);
				
				convertView.setTag(viewHolder);
			}
			
			TransItem item = mTransItems.get(position);
			
			// A recycled row may still carry the right icon and line background of another step.
			viewHolder.ricon.setVisibility(View.GONE);
			viewHolder.iconbg.setBackgroundResource(0);
			
			// The first and last rows always get the start and end icons, whatever their text;
			// with a single step, position 0 matches first and the row shows the start icon.
			if (position == 0) {
				
				viewHolder.icon.setImageResource(R.drawable.transfer_detail_icon_from);
				viewHolder.iconbg.setBackgroundResource(R.drawable.line_bottom);
			} else if (position == mTransItems.size() - 1) {
				
				viewHolder.icon.setImageResource(R.drawable.transfer_detail_icon_to);
				viewHolder.iconbg.setBackgroundResource(R.drawable.line_top);
			} else if (item.getText().contains("步行")) {
				
				// Middle rows whose text contains 步行 get the walk icon; rows containing 乘坐 get the
				// bus icon and the right icon.
				viewHolder.icon.setImageResource(R.drawable.transfer_detail_icon_walk);
			} else if (item.getText().contains("乘坐")) {
				
				viewHolder.icon.setImageResource(R.drawable.transfer_detail_icon_bus);
				viewHolder.ricon.setVisibility(View.VISIBLE);
			} else {
				
				// Any other middle row falls back to the bus icon without the right icon.
				viewHolder.icon.setImageResource(R.drawable.transfer_detail_icon_bus);
			}
			
			// Even positions are white and odd ones blue, so row 0 is white.
			if (position % 2 == 0) {
				
				convertView.setBackgroundResource(R.color.transfer_list_bg_white);
			} else {
				
				convertView.setBackgroundResource(R.color.transfer_list_bg_blue);
			}
			
			// Step text is rendered as HTML, so markup in it shows formatted rather than as raw
			// tags.
			viewHolder.text.setText(Html.fromHtml(item.getText()));
			
			return convertView;
		}
		
		// Holds a row's child views and is stored as the row tag, so recycled rows skip
		// findViewById.
		class ListItemHolder {
			
			ImageView icon;
			View iconbg;
			TextView text;
			ImageView ricon;
		}
	};

	@Override
	protected void initModelData() {
		
		super.initModelData();
		
		MoRegion region = mUtils.getRegionManager().getCurrentRegion();
		mServer = region.getServerAddress();
		mRegionCode = region.getRegionCode();
		
		Bundle bundle = getIntent().getExtras();
		mTransPlan = (BusPlan) bundle.getSerializable("plan");
		mTransItems = mTransPlan.getTransfer();
		// The begin and end points are kept only to forward to the plan map.
		mBeginLoc = (LocPoint) bundle.getSerializable("begin");
		mEndLoc = (LocPoint) bundle.getSerializable("end");
	}
	
	@Override
	protected void initView() {
		
		super.initView();
		
		// The list layout is attached to mBodyLy, so the activity can then find R.id.list.
		LayoutInflater.from(this).inflate(R.layout.base_list_2, mBodyLy, true);
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}
	
	@Override
	protected void initTitle() {
		
		super.initTitle();
		
		mRightBtn.setVisibility(View.GONE);
		setWBTitle(getString(R.string.title_bus_transfer_detail));
	}
	
	@Override
	protected void initMenuBar() {
		
		super.initMenuBar();
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layout.weight = 1.0f;
		
		WBBottomBtn mapBtn = new WBBottomBtn(this, "地图",
				R.drawable.icon_locate, 1);
		WBBottomBtn favBtn = new WBBottomBtn(this, "收藏",
				R.drawable.icon_bookmark, 1);
		WBBottomBtn smsBtn = new WBBottomBtn(this, "信息",
				R.drawable.icon_proposal, 1);
		
		mBottomLy.addView(mapBtn, layout);
		mBottomLy.addView(favBtn, layout);
		mBottomLy.addView(smsBtn, layout);
		mBottomLy.setVisibility(View.VISIBLE);
		
		mapBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Bundle bundle = new Bundle();
				// Forwards the plan's line id, both endpoints and this screen's own "plans" string
				// extra, unchanged, to the plan map.
				bundle.putString("lineid", mTransPlan.getLineid());
				bundle.putSerializable("begin", mBeginLoc);
				bundle.putSerializable("end", mEndLoc);
				bundle.putString("plans", getIntent().getStringExtra("plans"));
				mUtils.getActManager().toBusTransPlanMap(WBBusTransDetailAct.this, bundle);
			}
		});
		
		favBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A null login user means nobody is signed in, so login runs first and
				// onActivityResult opens favorites after it succeeds.
				if (mUtils.getUserManager().getLoginUserData() == null) {
					
					mUtils.showShort("请先登录");
					Intent in = new Intent(WBBusTransDetailAct.this, WBLoginAct.class);
					startActivityForResult(in, WBActManager.FAV_LOGIN_CODE);
				} else {
					
					gotoFavCfg();
				}
			}
		});
		
		smsBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An smsto: URI with no number leaves the recipient to the messaging app, and
				// sms_body pre-fills the plan description.
				Intent in = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				in.putExtra("sms_body", mTransPlan.getDesc());
				startActivity(in);
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		TransItem item = mTransItems.get(position);
		
		// Steps without a line ignore taps.
		if (item.isHasLine()) {
			
			getBusLineFromTrans(item.getLine());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case WBActManager.GET_BUSPLAN_FAV_CODE:
			
			if (resultCode == RESULT_OK) {
				
				// Only a successful save shows the confirmation; a cancelled one is silent.
				mUtils.showShort("收藏成功");
			}
			
			break;
			
		case WBActManager.FAV_LOGIN_CODE:
			
			if (resultCode == RESULT_OK) {
				
				// A successful login continues straight to the favorites screen; otherwise nothing
				// happens.
				gotoFavCfg();
			}
			
			break;
		}
	}
	
	private void gotoFavCfg() {
		
		Intent in = new Intent(this, WBBusPlanFavCfgAct.class);
		Bundle bundle = new Bundle();
		// This uses the same "transfer" key and request code GET_BUSPLAN_FAV_CODE as WBBusTransContentAct, so both
		// screens share the result handling.
		bundle.putSerializable("transfer", mTransPlan.getBuslines());
		in.putExtras(bundle);
		startActivityForResult(in, WBActManager.GET_BUSPLAN_FAV_CODE);
	}

	private void getBusLineFromTrans(TransBusLine transBusLine) {
		
		// Without a server address or region code the request is skipped silently and the list
		// stays as it is.
		if (mServer == null || mRegionCode == 0) {
			
			return;
		}
		
		try {
			
			// Strips 路 from the line name before it goes into the URL, so "12路" is sent as "12".
			String linename = transBusLine.getLinename().replace("路", "");
			String upname = transBusLine.getUp();
			String downname = transBusLine.getDown();
			
			// The NetDef template takes the region code, line name, boarding station name and
			// alighting station name in that order, each name URL-encoded as UTF-8.
			String url = String.format(NetDef.getServerUrl(mServer,
					NetDef.BUSLINE_DETAIL_FROM_TRANS),
					mRegionCode, URLEncoder.encode(linename, "UTF-8"),
						URLEncoder.encode(upname, "UTF-8"), URLEncoder.encode(downname, "UTF-8"));
			
			ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler() {
				
				@Override
				public void handleMessage(Object modelObj) {
					
					super.handleMessage(modelObj);
					
					// Only a MoBusLineInfo payload is handled; any other result leaves this screen
					// open and unchanged.
					if (modelObj instanceof MoBusLineInfo) {
						
						mBusLineInfo = (MoBusLineInfo) modelObj;
						
						if (mBusLineInfoDao == null) {
							
							// The DAO is created on the first successful lookup and reused
							// afterwards.
							mBusLineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
						}
						
						// The fetched detail is stored locally before the content screen opens.
						BusCfgDao.saveBusLineDetail(mBusLineInfo, mBusLineInfoDao);
						Log.i(getClass().getSimpleName(), mBusLineInfo.getLineName());
						
						// Indices are found by station name on the fetched line and then passed
						// along in the extras.
						mUpStationIndex = WBBusApi.getStationIndexFromName(mBusLineInfo, upname);
						mDownStationIndex = WBBusApi.getStationIndexFromName(mBusLineInfo, downname);
						
						onObtainBusLineInfo();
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
	
	public void onObtainBusLineInfo() {
		
		// The keys "plan", "busline", "up" and "down" match the ones
		// WBBusTransContentAct.initModelData reads.
		Bundle bundle = new Bundle();
		bundle.putSerializable("plan", mTransPlan);
		bundle.putSerializable("busline", mBusLineInfo);
		bundle.putInt("up", mUpStationIndex);
		bundle.putInt("down", mDownStationIndex);
		mUtils.getActManager().toBusTransContent(this, bundle);
		// finish removes this list screen, so coming back from the content screen does not return
		// to it.
		finish();
	}
}

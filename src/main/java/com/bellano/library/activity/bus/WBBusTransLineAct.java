/*
 * Lists the bus lines of one transfer plan, taken from the intent extras under "plan", and fetches
 * the full details of the line the user taps from the current region's server. A tap disables the
 * list and shows the title spinner. The network handler then stores the returned line info through
 * a DAO and finds the boarding and alighting station indexes by name. It hands the plan, the line
 * and both indexes to the transfer-content screen and closes this one. On a server error the list
 * is enabled again so another line can be picked.
 */
package com.bellano.library.activity.bus;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBBusApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.js.BusPlan;
import com.bellano.library.model.bus.js.TransBusLine;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class WBBusTransLineAct extends WBBaseAct {
	private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineInfoDao;
	private MoBusLineInfo mBusLineInfo;
	
	private String mServer;
	private int mRegionCode;

	private BusPlan mTransPlan;
	private List<TransBusLine> mTransLines;

	private ListView mTransLineList;
	private ProgressBar mProgressBar;
	/**
	 * Both start at -1 and are set in the response handler just before onObtainBusLineInfo sends
	 * them under "up" and "down".
	 */
	protected int mUpStationIndex = -1;
	protected int mDownStationIndex = -1;

	@Override
	protected void initModelData() {
		super.initModelData();
		MoRegion moRegion = mUtils.getRegionManager().getCurrentRegion();
		mServer = moRegion.getServerAddress();
		mRegionCode = moRegion.getRegionCode();
		// The starting intent must carry a serializable BusPlan under "plan"; its line list is
		// read once here and backs the adapter for the life of the screen.
		mTransPlan = (BusPlan) getIntent().getExtras().getSerializable("plan");
		mTransLines = mTransPlan.getBuslines();
	}	

	@Override
	protected void initView() {
		super.initView();

        // 初始化列表
		LayoutInflater.from(WBBusTransLineAct.this).inflate(R.layout.base_list_ly, mMainLy, true);
		LinearLayout listLy = (LinearLayout) findViewById(R.id.base_list_ly);
		listLy.setBackgroundDrawable(null);
		listLy.setPadding(0, 0, 0, 0);
		
		//嵌入title
		View titleLayout = LayoutInflater.from(this).inflate(R.layout.base_title_2, null);
		TextView textView = (TextView) titleLayout.findViewById(R.id.base_title_text);
		textView.setText("选择换乘线路");
		mProgressBar = (ProgressBar) titleLayout.findViewById(R.id.base_title_progress);
		mProgressBar.setIndeterminate(true);
		// Index 0 places the title above the list body inside the same layout.
		listLy.addView(titleLayout, 0);

		mTransLineList = (ListView) findViewById(R.id.base_list_body);
		mTransLineList.setBackgroundColor(Color.WHITE);
		mTransLineList.setAdapter(mTransLineAdapter);
		mTransLineList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Disabling the list stops a second tap from sending another request while one is
				// pending; only the error paths enable it again, since success finishes the
				// activity.
				mTransLineList.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);

				getBusLineFromTrans(mTransLines.get(position));
			}
		});
	}

	private void getBusLineFromTrans(TransBusLine transBusLine) {
		// Without a server address or a region code, no request is sent and the list is enabled
		// again; a region code of 0 counts as unset.
		if(mServer == null || mRegionCode == 0) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mTransLineList.setEnabled(true);
			return;
		}
		try {
			// The line name is sent with every "路" removed, so a line named "12路" is requested as
			// "12"; the station names are sent unchanged.
			final String busLineName = transBusLine.getLinename().replace("路", "");
			final String upStationName = transBusLine.getUp();
			final String downStationName = transBusLine.getDown();
			// The URL template receives the region code followed by the three UTF-8 URL-encoded
			// names, line, boarding station and alighting station, in that order.
			String netQuery = String.format(NetDef.getServerUrl(mServer, NetDef.BUSLINE_DETAIL_FROM_TRANS),
					mRegionCode, URLEncoder.encode(busLineName, "UTF-8"), 
					URLEncoder.encode(upStationName, "UTF-8"), URLEncoder.encode(downStationName, "UTF-8"));
			
			ApiParam apiPar = WBApi.getPar(new WBNetHandler() {
				@Override
				public void handleMessage(Object object) {
					// A response of any other type does nothing, so the list stays disabled and
					// the spinner keeps showing.
					if (object instanceof MoBusLineInfo) {
						mBusLineInfo = (MoBusLineInfo) object;
						// The DAO is created on the first successful response and reused for later
						// ones.
						if(mBusLineInfoDao == null) {
							mBusLineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
						}
						BusCfgDao.saveBusLineDetail(mBusLineInfo, mBusLineInfoDao);

						Log.i(getClass().getSimpleName(), mBusLineInfo.getLineName());
						
						// The indexes are looked up with the names from the tapped TransBusLine,
						// not with names from the response.
						mUpStationIndex = WBBusApi.getStationIndexFromName(mBusLineInfo, upStationName);
						mDownStationIndex = WBBusApi.getStationIndexFromName(mBusLineInfo, downStationName);

						onObtainBusLineInfo();
					}
				}				
				@Override
				public void serverErr(int apiId, Object reason) {
					// The reason is cast to String, so this handler expects a text message to
					// show.
					mUtils.showShort((String) reason);
					mProgressBar.setVisibility(View.INVISIBLE);
					mTransLineList.setEnabled(true);
				}
			}, netQuery, WBApi.REST, MoBusLineInfo.class);
			reqNetDataNoProgress(apiPar);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Packs the plan, the fetched line and both station indexes for the transfer-content screen;
	 * finish() then removes this chooser, so going back from the next screen skips it.
	 */
	public void onObtainBusLineInfo() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("plan", mTransPlan);
		bundle.putSerializable("busline", mBusLineInfo);
		bundle.putInt("up", mUpStationIndex);
		bundle.putInt("down", mDownStationIndex);
		mUtils.getActManager().toBusTransContent(this, bundle);
		finish();
	}
	
	/**
	 * getCount reports zero rows for a null or empty list, so nothing is drawn until a plan with
	 * lines has been read.
	 */
	private BaseAdapter mTransLineAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			if(mTransLines == null || mTransLines.isEmpty()) {
				return 0;
			}
			return mTransLines.size();
		}

		@Override
		public Object getItem(int position) {
			return mTransLines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView handleView;
			// A recycled row already holds its HandleView in its tag, so only new rows are
			// inflated, looked up and given their text colors.
			if (convertView != null) {
				handleView = (HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBBusTransLineAct.this).inflate(R.layout.wb_bus_transfer_item, null);

				handleView = new HandleView();
				handleView.mCaption = (TextView) convertView.findViewById(R.id.bus_transfer_item_caption);
				handleView.mCaption.setTextColor(Color.BLACK);
				handleView.mTag = (TextView) convertView.findViewById(R.id.bus_transfer_item_text);
				handleView.mTag.setTextColor(0xFF606060);
				convertView.setTag(handleView);
			}
			
			TransBusLine transBusLine = mTransLines.get(position);
			handleView.mCaption.setText(transBusLine.getLinename());
			// The second text shows two lines: the start station, then the end station of the part
			// of the trip ridden on this line.
			handleView.mTag.setText("起点站: " + transBusLine.getUp() + "\n终点站: " + transBusLine.getDown());
			return convertView;
		}
	};
}

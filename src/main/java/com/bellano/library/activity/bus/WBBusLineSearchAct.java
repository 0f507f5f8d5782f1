/*
 * Searches bus lines by a typed keyword and opens the chosen line's detail screen. initModelData
 * stores the current region's server address and region code, which both request URLs need. The
 * title's search button calls doSearchBusLine, whose response handler replaces mBusLines and
 * refreshes mAdapter. Tapping a row calls getBusLineInfo, which looks the line up by id in the
 * local ORMLite database and falls back to getBusLineFromNet, saving what the server returns. Both
 * paths fill the shared mBusLineInfo and end in onObtainBusLineInfo, which hands it on in a
 * Bundle.
 */
package com.bellano.library.activity.bus;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;
import com.bellano.library.view.Listener.WBTextWatch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 公交线路查询页面：按关键字搜索公交线路并查看线路详情
 */
public class WBBusLineSearchAct extends WBBusBaseLyAct {

	private static final String ACTIVITY_TITLE = "线路查询";
	/**
	 * Passed to setMaxWidth, so it counts pixels, not characters.
	 */
	private static final int MAX_EDIT_WIDTH = 32;

	private EditText mLineEdit;
	private ListView mBusLineList;
	private List<MoBusLineInfo> mBusLines;
	private String mServer;
	private int mRegionCode;
	/**
	 * Set only for the length of a lookup: cleared after a cache hit, and re-created by the
	 * network handler when it is null.
	 */
	private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineInfoDao;
	private MoBusLineInfo mBusLineInfo;

	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_bus_line_search, mBodyLy,
				true);
		findViewById(R.id.line_search_edit).setBackgroundResource(
				R.color.bus_color);

		mLineEdit = (EditText) findViewById(R.id.base_edit);
		mLineEdit.setHint(R.string.hint_bus_line);
		mLineEdit.setMaxWidth(MAX_EDIT_WIDTH);
		mLineEdit.addTextChangedListener(new WBTextWatch(mUtils,
				R.string.search_text_valid_char));

		mBusLineList = (ListView) findViewById(R.id.base_list_body);

		mBusLineList.setAdapter(mAdapter);
		mBusLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// The position indexes mBusLines directly, the same list whose size the adapter
				// reports.
				MoBusLineInfo busLine = mBusLines.get(position);
				getBusLineInfo(busLine.getId());
			}
		});
	}

	@Override
	protected void initModelData() {
		super.initModelData();
		MoRegion region = mUtils.getRegionManager().getCurrentRegion();
		mServer = region.getServerAddress();
		mRegionCode = region.getRegionCode();
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle(ACTIVITY_TITLE);
		mRightBtn.setText("搜索");
		mRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearchBusLine();
			}
		});
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		// Counts only newly inflated rows and feeds only the debug log, not the row contents.
		int createdItemCount = 0;

		@Override
		public int getCount() {
			return mBusLines == null || mBusLines.isEmpty() ? 0 : mBusLines
					.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the MoBusLineInfo; the click listener reads
			// mBusLines itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HandleView hv = null;
			// A recycled row already carries its HandleView in its tag, so the lookups and layout
			// changes below run once per inflated row.
			if (convertView != null) {
				hv = (HandleView) convertView.getTag();
			} else {
				createdItemCount++;
				Log.d(getClass().getName(),
						"listview item is null,create item times:"
								+ createdItemCount);
				convertView = LayoutInflater.from(WBBusLineSearchAct.this).inflate(
						R.layout.list_item, null);
				hv = new HandleView();
				hv.mIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
				hv.mCaption = (TextView) convertView
						.findViewById(R.id.list_item_caption);
				hv.mTag = (TextView) convertView.findViewById(R.id.list_item_tag);
				hv.mRightIcon = (ImageView) convertView
						.findViewById(R.id.list_item_icon_right);
				// Rows show only the caption and a right-aligned tag holding "start - end" station
				// names, so both icons are hidden.
				hv.mIcon.setVisibility(View.GONE);
				hv.mRightIcon.setVisibility(View.GONE);
				hv.mTag.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) hv.mTag
						.getLayoutParams();
				rLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				hv.mTag.setLayoutParams(rLayout);
				convertView.setTag(hv);
			}
			MoBusLineInfo busLine = mBusLines.get(position);
			hv.mCaption.setText(busLine.getLineName());
			hv.mTag.setText(busLine.getStartStationName() + " - "
					+ busLine.getEndStationName());

			return convertView;
		}

	};

	private void doSearchBusLine() {
		// Empty or whitespace-only input shows a toast and sends no request.
		if (mLineEdit.getText().toString() == null
				|| mLineEdit.getText().toString().trim().length() == 0) {
			mUtils.showShort("请输入线路名称");
		} else if (mServer != null && mRegionCode != 0) {

			String url = null;
			try {
				// The server template takes the region code, then the trimmed keyword URL-encoded
				// as UTF-8; for example " K 12 " becomes "K 12" and is sent as "K+12".
				url = String.format(
						NetDef.getServerUrl(mServer, NetDef.SIMPLE_BUSLINE),
						mRegionCode,
						URLEncoder.encode(mLineEdit.getText().toString().trim(),
								"utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			ApiParam param = WBApi.getPar(
					new BaseServerMsgHandler() {

						@Override
						public void handleMessage(Object modelObj) {
							super.handleMessage(modelObj);
							// Only an ArrayList replaces the rows; any other result leaves the
							// previous list showing.
							if (modelObj instanceof ArrayList) {
								mBusLines = (ArrayList<MoBusLineInfo>) modelObj;
								// the list must be refreshed even when empty, or old rows point past the new data
								mAdapter.notifyDataSetChanged();
							}
						}
					}, url, WBApi.REST,
					MoBusLineInfo.OBJECTLIST_TYPE);
			reqNetData(param);
		}
	}
	
	/**
	 * Cache first: the database is queried by line id, and the network is used only when no row
	 * exists.
	 */
	public void getBusLineInfo(String busLineId) {
		mBusLineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(
				MoBusLineInfo.class);
		mBusLineInfo = mBusLineInfoDao.queryForId(busLineId);
		if (mBusLineInfo == null) {
			getBusLineFromNet(busLineId);
		} else {
			Log.i(getClass().getSimpleName(), mBusLineInfo.getLineName());
			onObtainBusLineInfo();
			// Dropped after use; getBusLineFromNet's handler creates a new dao if it finds this
			// null.
			mBusLineInfoDao = null;
		}
	}

	public void getBusLineFromNet(String busLineId) {
		// Without a server address or a non-zero region code, nothing is requested and no detail
		// screen opens.
		if (mServer != null && mRegionCode != 0) {
			String url = String.format(NetDef.getServerUrl(mServer,
					NetDef.BUSLINE_DETAIL), mRegionCode, busLineId);
			ApiParam param = WBApi.getPar(new BaseServerMsgHandler() {

				@Override
				public void handleMessage(Object modelObj) {
					super.handleMessage(modelObj);

					if (modelObj instanceof MoBusLineInfo) {
						mBusLineInfo = (MoBusLineInfo) modelObj;
						if (mBusLineInfoDao == null) {
							mBusLineInfoDao = mUtils.getDatabaseHelper()
									.getRuntimeExceptionDao(MoBusLineInfo.class);
						}
						// The fetched detail is stored through BusCfgDao before navigating, so the
						// database holds it for later lookups.
						BusCfgDao.saveBusLineDetail(mBusLineInfo,
								mBusLineInfoDao);
						Log.i(getClass().getSimpleName(),
								mBusLineInfo.getLineName());

						onObtainBusLineInfo();
					}
				}
			}, url, WBApi.REST, MoBusLineInfo.class);
			reqNetData(param);
		}
	}

	/**
	 * Sends whatever mBusLineInfo holds under the key "busline", so it must run only after one of
	 * the two lookup paths has set it.
	 */
	public void onObtainBusLineInfo() {
		Bundle bundle = new Bundle();
		bundle.putSerializable("busline", mBusLineInfo);
		mUtils.getActManager().toBusLineContent(this, bundle);
	}
}

/*
 * Bus home screen for the current region, built as three tabs whose contents come from
 * createTabContent: a search page, a list of saved favourites and an info page. Buttons on the
 * search and info pages carry their position as an Integer tag, which onClick sends as "type" to
 * the search or info screen. The favourites tab reads the shared static WBApp.mBusFavs directly
 * through mBusFavorAdapter. Opening a favourite bumps its active count before showing WBBusFavAct.
 * Deleting one asks for confirmation, sends a DELETE request, and removes the entry from the
 * database and the list once the server answers.
 */
package com.bellano.library.activity.bus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.ErrorCode;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.view.BaseDeletableListItem;
import com.bellano.library.view.DeletableListAdapter;
import com.bellano.library.view.DeletableListItem;
import com.bellano.library.view.DeletableListView;
import com.bellano.library.view.WBSlideTabWidget;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class WBBusMainAct extends WBBusBaseLyAct implements TabHost.TabContentFactory, View.OnClickListener {

	private TabHost mTabs;
	private WBSlideTabWidget mSlideTabWidget;
	private WBRegionManager mRegionManager;
	private RuntimeExceptionDao<MoBusUserCfg, String> mBusFavDao;

	/**
	 * Reads WBApp.mBusFavs on every call instead of a copy, so any change to that list shows after
	 * notifyDataSetChanged.
	 */
	private DeletableListAdapter mBusFavorAdapter = new DeletableListAdapter() {

		public int getCount() {
			return WBApp.mBusFavs != null ? WBApp.mBusFavs.size() : 0;
		}

		public Object getItem(int position) {
			return WBApp.mBusFavs != null ? WBApp.mBusFavs.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected View composeView(View convertView) {
			// A convertView that is not a DeletableListItem is not reused, because the binding
			// code below casts rows to BaseDeletableListItem and reads an ItemViews tag.
			if (convertView == null || !(convertView instanceof DeletableListItem)) {
				convertView = new BaseDeletableListItem(WBBusMainAct.this);
				((BaseDeletableListItem) convertView).fillContent(R.layout.wb_bus_favor_list_item);
				ItemViews iv = new ItemViews();
				iv.tvFavorName = (TextView) convertView.findViewById(R.id.favor_name);
				iv.tvBusLine = (TextView) convertView.findViewById(R.id.bus_line);
				iv.tvOnStation = (TextView) convertView.findViewById(R.id.geton_station);
				iv.tvOffStation = (TextView) convertView.findViewById(R.id.getoff_station);
				
				convertView.setTag(iv);
			}
			return convertView;
		}

		@Override
		protected void updateItemContent(int position, View convertView) {
			ItemViews iv = (ItemViews) convertView.getTag();
			// The delete listener keeps the position this row was bound with; each rebind replaces
			// it.
			final int index = position;
			((BaseDeletableListItem) convertView)
					.setOnItemDeleteListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteItem(index);
						}
					});

			MoBusUserCfg busFav = WBApp.mBusFavs.get(position);
			iv.tvFavorName.setText(busFav.getFavoriteTag());

			MoBusLineInfo line = busFav.getBusLineDetail();
			iv.tvBusLine.setText(line.getLineName() + " " + line.getStartStationName() + "—" + line.getEndStationName());
			
			List<MoBusStationInfo> busStations = busFav.getBusLineDetail().getStations();
			// The favourite's get-on and get-off station indexes address the stations list of its
			// stored line detail.
			iv.tvOnStation.setText(getString(R.string.caption_geton_station) + " " + busStations.get(busFav.getOnStationInx()).getStationName());
			iv.tvOffStation.setText(getString(R.string.caption_getoff_station) + " " + busStations.get(busFav.getOffStationInx()).getStationName());
		}
		
		
		class ItemViews {
			public TextView tvFavorName;
			public TextView tvBusLine;
			public TextView tvOnStation;
			public TextView tvOffStation;
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTabs and mSlideTabWidget are assigned only in initView, so it must have run by the time
		// super.onCreate returns.
		mTabs.setCurrentTab(0);
		mSlideTabWidget.initCurSelectTab(0);
	}

	@Override
	protected void initModelData() {
		super.initModelData();
		mRegionManager = mUtils.getRegionManager();
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		// The right button opens the favourites as a list of their own, with a delete mode.
		mRightBtn.setText("编辑");
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WBBusMainAct.this, WBBusFavChooseListAct.class));
			}
		});
		// Uses mRegionManager, so initModelData has to run before initTitle.
		setWBTitle("公交 " + mRegionManager.getCurrentRegion().getCityName());
	}

	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.base_tab_ly, mBodyLy, true);

		findViewById(android.R.id.tabcontent);

		mTabs = (TabHost) findViewById(R.id.base_tabhost);
		mTabs.setup();

		// Each tag below is matched again in createTabContent to choose the page; renaming one
		// means changing both places.
		TabHost.TabSpec spec = mTabs.newTabSpec("tag1");
		spec.setContent(this);
		spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
				getString(R.string.bus_search), R.drawable.icon_bus_search));
		mTabs.addTab(spec);

		spec = mTabs.newTabSpec("tag2");
		spec.setContent(this);
		spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
				getString(R.string.bus_favorlist), R.drawable.icon_bus_favorlist));
		mTabs.addTab(spec);

		spec = mTabs.newTabSpec("tag3");
		spec.setContent(this);
		spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
				getString(R.string.bus_info), R.drawable.icon_bus_info));
		mTabs.addTab(spec);

		mSlideTabWidget = (WBSlideTabWidget) findViewById(R.id.tabwidget);
		mSlideTabWidget.setTabWidgetBackground(getResources().getColor(R.color.bus_color));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// WBApp.mBusFavs is shared static state, so the favourites list is redrawn each time the
		// activity comes back to the foreground, picking up changes made elsewhere.
		mBusFavorAdapter.notifyDataSetChanged();
	}

	@Override
	public View createTabContent(String tag) {
		View v = null;
		// Tags compare case-insensitively; an unknown tag gets an empty TextView, so the tab still
		// has content.
		if (tag.equalsIgnoreCase("tag1")) {
			v = createBusSearchPage();
		} else if (tag.equalsIgnoreCase("tag2")) {
			v = createBusFavorList();
		} else if (tag.equalsIgnoreCase("tag3")) {
			v = createBusInfoPage();
		} else
			v = new TextView(this);

		return v;
	}

	public View createBusSearchPage() {
		View v = LayoutInflater.from(this).inflate(R.layout.wb_bus_search_page,
				null);

		// Tags 0, 1 and 2 (line, station, transfer) become the "type" value that onClick passes
		// on; the info page uses the same 0 to 2 scheme for announce, proposal and complain.
		int index = 0;
		View busNavi = v.findViewById(R.id.bus_navi_line);
		busNavi.setTag(index);
		busNavi.setOnClickListener(this);
		index++;

		busNavi = v.findViewById(R.id.bus_navi_station);
		busNavi.setTag(index);
		busNavi.setOnClickListener(this);
		index++;

		busNavi = v.findViewById(R.id.bus_navi_transfer);
		busNavi.setTag(index);
		busNavi.setOnClickListener(this);

		return v;
	}

	public View createBusInfoPage() {
		View v = LayoutInflater.from(this).inflate(R.layout.wb_bus_info_page,
				null);

		int index = 0;
		View infoNavi = v.findViewById(R.id.bus_navi_announce);
		infoNavi.setTag(index);
		infoNavi.setOnClickListener(this);
		index++;

		infoNavi = v.findViewById(R.id.bus_navi_proposal);
		infoNavi.setTag(index);
		infoNavi.setOnClickListener(this);
		index++;

		infoNavi = v.findViewById(R.id.bus_navi_complain);
		infoNavi.setTag(index);
		infoNavi.setOnClickListener(this);

		return v;
	}

	public View createBusFavorList() {
		ListView listView = new DeletableListView(this);
		listView.setAdapter(mBusFavorAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				showBusFavDetail(pos);
			}
		});
		return listView;
	}

	@Override
	public void onClick(View v) {
		// A view whose tag is missing or not an Integer falls through with type 0.
		int index = 0;
		try {
			index = (Integer) v.getTag();
		} catch (Exception e) {
		}

		Bundle bundle = new Bundle();
		bundle.putInt("type", index);

		// The view id, not the tag, decides which screen opens; clicks from any other view build a
		// bundle but start nothing.
		if (v.getId() == R.id.bus_navi_line || v.getId() == R.id.bus_navi_station
				|| v.getId() == R.id.bus_navi_transfer) {
			mUtils.getActManager().toBusSearch(this, bundle);
		} else if (v.getId() == R.id.bus_navi_announce
				|| v.getId() == R.id.bus_navi_proposal
				|| v.getId() == R.id.bus_navi_complain) {
			mUtils.getActManager().toBusInfo(this, bundle);
		}
	}
	
	private void showBusFavDetail(int position) {
		// The favourite is fetched before any database work, so the count update and the Intent
		// refer to the same entry.
		MoBusUserCfg busFav = WBApp.mBusFavs.get(position);
		mBusFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(
				MoBusUserCfg.class);
		// The active count is updated through BusCfgDao on every opening, before the detail screen
		// starts.
		BusCfgDao.addActiveCount(busFav, mBusFavDao);
		mBusFavDao = null;
		
		Intent i = new Intent(this, WBBusFavAct.class);
		i.putExtra(MoBusUserCfg.class.getSimpleName(), busFav);
		// The list position travels with the favourite so the detail screen can refer back to its
		// slot in WBApp.mBusFavs.
		i.putExtra("listInx", position);
		startActivity(i);
	}
	
	private void deleteItem(final int index) {
		new AlertDialog.Builder(this)
				.setTitle("删除记录")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("是否删除该记录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The favorite is taken at confirm time: the URL uses its id and the
						// response handlers delete that entry, wherever earlier deletions have
						// moved it in mBusFavs.
						final MoBusUserCfg fav = WBApp.mBusFavs.get(index);
						String url = NetDef.getServerUrl(mUtils
								.getRegionManager().getCurrentRegion()
								.getServerAddress(), NetDef.BUSLINE_FAV
								+ fav.getId());
						ApiParam apiParam = WBApi.getPar(
								new BaseServerMsgHandler() {
									@Override
									public void handleMessage(Object modelObj) {
										super.handleMessage(modelObj);
										try {
											delBusFav(fav);
										} catch (Exception e) {
											StringWriter sw = new StringWriter();
											e.printStackTrace(new PrintWriter(sw));
											Log.e(tagClassName, "本地数据库删除收藏信息失败："
													+ sw.toString());
											mUtils.showShort("删除失败，请重试");
										}
									}

									@Override
									public void serverErr(int what,
											Object errorMsg) {
										// Server errors are handled here; only the
										// invalid-favourite code also removes the local copy, and
										// any other error leaves the favourite in the database and
										// the list.
										hideProgress();
										if (what == ErrorCode.WBErrorCode.WBErrorCodeInvalidFav
												.getCode()) {
											delBusFav(fav);
										}
									}

									// Deletes the row, removes the same object from
									// WBApp.mBusFavs, and returns the adapter to NORMAL mode so
									// the list stops showing delete controls.
									private void delBusFav(MoBusUserCfg busFav) {
										mBusFavDao = mUtils.getDatabaseHelper()
												.getRuntimeExceptionDao(
														MoBusUserCfg.class);
										mBusFavDao.delete(busFav);
										WBApp.mBusFavs.remove(busFav);
										mBusFavorAdapter.changeMode(
												DeletableListAdapter.Mode.NORMAL, -1);
										mUtils.showShort("删除成功");
									}
								}, url, WBApi.DO_DELETE);
						reqNetData(apiParam);
					}

				})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling touches no data and only returns the adapter to NORMAL mode.
						mBusFavorAdapter.changeMode(DeletableListAdapter.Mode.NORMAL, -1);
					}
				}).create().show();
	}
}

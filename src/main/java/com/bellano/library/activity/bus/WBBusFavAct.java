/*
 * Shows one saved bus favourite on the inherited line map, watches buses for it, and lets the user
 * switch to another favourite or edit this one. The favourite arrives as a serialized intent extra
 * with its index "listInx" into the shared WBApp.mBusFavs list. That list can be reordered in
 * place by active count, and it feeds the switch wheel, so wheel and busFavsNames indexes line up
 * with it. initBusFavCfg and initFavSwitch use mSettingBtn, mSwitchBtn and position, which
 * initMenuBar and initModelData set, so those must have run by the time super.onCreate returns. A
 * switch or a successful edit stops any running watch, redraws the line and starts watching again.
 */
package com.bellano.library.activity.bus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBPopWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WBBusFavAct extends WBBusLineMapListBaseAct {

	/**
	 * Width argument for every setChooseWheel call, so the wheel rebuilt after an edit matches the
	 * first one.
	 */
	private static final int WHEEL_WIDTH = 15;
	// 收藏显示名称列表
	private List<String> busFavsNames = new ArrayList<String>();
	/**
	 * Popup holding the favourite picker wheel; its item indexes are indexes into WBApp.mBusFavs.
	 */
	private WBPopWindow mPop;

	// 收藏相关
	private MoBusUserCfg mBusFav;

	/**
	 * Fetched only for the length of one refresh step and set back to null afterwards.
	 */
	private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineDao;
	/**
	 * Index of mBusFav in WBApp.mBusFavs; updated after reordering and switching, sent to the
	 * config activity and used to read the edited favourite back.
	 */
	private int position;

	// 底部菜单按钮
	private WBBottomBtn mSwitchBtn;
	private WBBottomBtn mSettingBtn;
	private WBBottomBtn mAttentionBtn;

	/** 初始化activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBusFavCfg();
		initFavSwitch();
		// Keeps the watch button's look in step with the watch manager; states other than the two
		// handled leave it unchanged.
		mBusWatchManager.addOnStateChangedListener(new Observer() {

			@Override
			public void update(Observable observable, Object data) {

				// 1：正在查车，0：未查车
				switch (mBusWatchManager.getState())
				{
				case WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE:
					mAttentionBtn.setSelect();
					break;
				case WBBusWatchManager.BusWatchState.STATE_IDLE:
					mAttentionBtn.clearBg();
					break;

				default:
					break;
				}

			}
		});
		// Watching starts at once for the favourite passed in.
		startWatchBus(mBusFav);
	}

	/** 初始化Model层的数据 */
	@Override
	protected void initModelData() {
		super.initModelData();
		// The extra key is the simple class name, the same key WBBusFavChooseListAct uses when it
		// starts this activity.
		mBusFav = (MoBusUserCfg) getIntent().getSerializableExtra(
				MoBusUserCfg.class.getSimpleName());
		mBusLineInfo = mBusFav.getBusLineDetail();
		mUpStationIndex = mBusFav.getOnStationInx();
		mDownStationIndex = mBusFav.getOffStationInx();
		// Defaults to 0 when the extra is missing.
		position = getIntent().getIntExtra("listInx", 0);

		if (needReOrder(position)) {
			position = reorderFavList(position);
		}
	}

	/**
	 * 按活跃度将当前收藏在列表中前移，返回新的位置。
	 */
	private int reorderFavList(int pos) {
		// Moves the favourite up one slot at a time while its active count is greater than the
		// previous entry's. Equal counts stop the move, so ties keep their order. Example: counts
		// [5, 3, 4] with the favourite (4) at 2: 4 > 3 swaps to [5, 4, 3] and pos becomes 1; 4 > 5
		// fails, so it returns 1.
		int origPos = pos;
		for (int i = origPos; i > 0; i--) {
			if (mBusFav.getActiveTimes() > WBApp.mBusFavs.get(i - 1)
					.getActiveTimes()) {
				WBApp.mBusFavs.set(i, WBApp.mBusFavs.get(i - 1));
				WBApp.mBusFavs.set(i - 1, mBusFav);
				pos = i - 1;
			} else {
				break;
			}
		}
		return pos;
	}

	/**
	 * 如果目前的postion==0 ,永远不需要。
	 */
	private boolean needReOrder(int position) {
		// Slot 0 has no predecessor, and this check also keeps get(position - 1) from reading
		// index -1.
		if (position == 0) {
			return false;
		} else {
			return mBusFav.getActiveTimes() > WBApp.mBusFavs.get(position - 1)
					.getActiveTimes();// 当当前的活动时间大于上一个的时候就需要。
		}
	}

	/** 初始化Title部分的View */
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle("收 藏： " + mBusLineInfo.getLineName());
	}

	/** 初始化导航栏View(mBottomLy) */
	@Override
	protected void initMenuBar() {
		super.initMenuBar();

		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Every button gets weight 1, so the five share the bar's width equally.
		layout.weight = 1;

		mSwitchBtn = new WBBottomBtn(this, "切换", R.drawable.icon_change,
				1);
		mSettingBtn = new WBBottomBtn(this, "设置", R.drawable.icon_more,
				1);
		mAttentionBtn = new WBBottomBtn(this, "查车", R.drawable.icon_watch,
				2);

		// The order of these calls sets the left-to-right order; mLocationBtn and mTransInfoBtn
		// come from the base class.
		mBottomLy.addView(mAttentionBtn, layout);
		mBottomLy.addView(mLocationBtn, layout);
		mBottomLy.addView(mSwitchBtn, layout);
		mBottomLy.addView(mTransInfoBtn, layout);
		mBottomLy.addView(mSettingBtn, layout);

		mBottomLy.setVisibility(View.VISIBLE);
		mAttentionBtn
				.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
					public void onStateEnable(View v) {
						startWatchBus(mBusFav);

					}

					@Override
					public void onStateDisable(View v) {
						stopWatchBus();
					}

				});

	}

	/** 初始化收藏切换抽屉 */
	private void initFavSwitch() {

		// Names must be built before setChooseWheel, and their order follows WBApp.mBusFavs.
		getBusFavLineNames();

		mPop = new WBPopWindow(this, null);
		mPop.setChooseWheel(busFavsNames, 7, WHEEL_WIDTH);

		// Uses position after any reordering, so the wheel points at the favourite's new slot.
		mPop.getPicker().setCurrentItem(position);

		mSwitchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mPop.isShowing()) {
					mPop.dismiss();
				} else {
					mPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		});

		mPop.getConfirmBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = mPop.getPicker().getCurrentItem();

				// Ids are compared ignoring case; choosing the favourite already shown only closes
				// the popup.
				if (!mBusFav.getId().equalsIgnoreCase(
						WBApp.mBusFavs.get(i).getId())) {
					if (mUtils.getBusWatchManager().isWatching()) {
						stopWatchBus();
					}
					mBusFav = WBApp.mBusFavs.get(i);
					RuntimeExceptionDao<MoBusUserCfg, String> busFavDao = mUtils
							.getDatabaseHelper().getRuntimeExceptionDao(
									MoBusUserCfg.class);
					// Recorded through BusCfgDao; unlike opening from the list, picking here does
					// not reorder WBApp.mBusFavs.
					BusCfgDao.addActiveCount(mBusFav, busFavDao);

					mBusLineDao = mUtils.getDatabaseHelper()
							.getRuntimeExceptionDao(MoBusLineInfo.class);

					// Reloads the line detail from the database before it is drawn.
					mBusLineDao.refresh(mBusFav.getBusLineDetail());
					mBusLineInfo = mBusFav.getBusLineDetail();
					mBusLineDao = null;

					position = i;
					switchBusFavWatch();
				}
				mPop.dismiss();
			}
		});
	}

	@Override
	public void onLoadOver() {
		super.onLoadOver();
		// Sent once the map has loaded and again on every switch, in switchBusFavWatch.
		mMapView.doSendMsgToJs("enabletrack", true);

	}

	/** 切换到当前的收藏查车状态 */
	private void switchBusFavWatch() {

		setWBTitle("收藏：" + mBusLineInfo.getLineName());
		onSwitchBusLine(mBusFav.getBusLineDetail(), mBusFav.getOnStationInx(),
				mBusFav.getOffStationInx());
		mMapView.doSendMsgToJs("enabletrack", true);
		startWatchBus(mBusFav);
	}

	/** 获取收藏名称链表 */
	private void getBusFavLineNames() {
		mBusLineDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(
				MoBusLineInfo.class);
		// Each favourite gets its line refreshed and its stations decoded from the stored serial,
		// so busFavsNames has one entry per list slot in the same order.
		for (MoBusUserCfg busFav : WBApp.mBusFavs) {

			mBusLineDao.refresh(busFav.getBusLineDetail());
			ArrayList<MoBusStationInfo> busStationInfos = (ArrayList<MoBusStationInfo>) MoBusLineInfo
					.byteToObject(busFav.getBusLineDetail().getStationSerial());
			busFavsNames.add(busFavName(busFav, busStationInfos));
		}
		mBusLineDao = null;
	}

	/** The wheel's entry for a favourite: "tag:line on--off". */
	private static String busFavName(MoBusUserCfg busFav, List<MoBusStationInfo> busStationInfos) {
		// Example: tag "Home", line "12", stations "A" and "B" give "Home:12 A--B". Both station
		// indexes must lie inside busStationInfos.
		String busFavName = busFav.getFavoriteTag();
		busFavName += ":" + busFav.getBusLineDetail().getLineName() + " ";
		busFavName += busStationInfos.get(busFav.getOnStationInx())
				.getStationName();
		busFavName += "--";
		busFavName += busStationInfos.get(busFav.getOffStationInx())
				.getStationName();
		return busFavName;
	}

	// 公交收藏配置相关方法
	/** 初始化收藏配置 */
	private void initBusFavCfg() {
		mSettingBtn
				.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						Intent i = new Intent(WBBusFavAct.this,
								WBBusFavCfgAct.class);
						// The config activity gets the favourite's id, false for isBusFavCreate,
						// and the list position, which onActivityResult reuses.
						i.putExtra("id", mBusFav.getId());
						i.putExtra("isBusFavCreate", false);
						i.putExtra("position", position);
						// Request code UPDATE_BUSLINE_FAV_CODE is the one onActivityResult handles.
						WBBusFavAct.this.startActivityForResult(i,
								WBActManager.UPDATE_BUSLINE_FAV_CODE);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case WBActManager.UPDATE_BUSLINE_FAV_CODE:
			if (resultCode == Activity.RESULT_OK) {

				// Re-read from the shared list because the config activity may have put a changed
				// favourite at this slot.
				mBusFav = WBApp.mBusFavs.get(position);
				// Missing extras count as false. redraw also resets the up and down stations on
				// the map; renotify alone only restarts the line and the watch.
				boolean[] redo = {
						data.getBooleanExtra("redraw", false),
						data.getBooleanExtra("renotify", false)
	            };
				// 判断是否redraw ,如果redraw 回执地图。
				if (redo[0] || redo[1]) {

					if (mUtils.getBusWatchManager().isWatching()) {
						stopWatchBus();
					}
					if (redo[0]) {
						onChangeUpDown(mBusFav.getOnStationInx(),
								mBusFav.getOffStationInx());
					}
					switchBusFavWatch();
				}

				// Builds the name from getStations() instead of decoding the station serial, then
				// rebuilds the wheel so the edited entry shows.
				busFavsNames.set(position, busFavName(mBusFav, mBusFav.getBusLineDetail().getStations()));
				mPop.setChooseWheel(busFavsNames, 7, WHEEL_WIDTH);
				mPop.getPicker().setCurrentItem(position);
				mUtils.showShort("修改成功");
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

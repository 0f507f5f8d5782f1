/*
 * Runs a bus-line screen that pairs a station tab list with a web map and live bus watching. The
 * chosen line and its up and down station indices are shared state. Map messages, context-menu
 * picks and the switch and change methods all edit them, then push them to the tab list and redraw
 * the map through drawBusLine. A watch is started through the shared watch manager: its data
 * listener fills the tab list and watch box, and its state observer switches tabs and drops cached
 * data. onDestroy stops the watch and removes the listeners this class added.
 */
package com.bellano.library.activity.bus;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseRotateMapAct;
import com.bellano.library.api.WBBusApi;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.model.bus.js.BusLine;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.model.user.js.MyLocation;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBBusContentTabList;
import com.bellano.library.view.WBBusWatchBox;
import com.bellano.library.view.WBMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public abstract class WBBusLineMapListBaseAct extends WBBaseRotateMapAct {
	protected MoBusLineInfo	mBusLineInfo;

	/**
	 * Positions in the line's station list, with -1 meaning none is chosen; the tab list, the
	 * watch config and the map drawing all read them.
	 */
	protected int			mUpStationIndex	= -1;
	protected int			mDownStationIndex	= -1;

	private WBBusContentTabList	mBusTabList;
	protected WBBusWatchManager	mBusWatchManager;

	private WBBusWatchManager.BusRTInfoListener	mBusRTListener		= null;
	private WBBusWatchBox						mWatchBoxView;

	/**
	 * Latest real-time bus data: a sorted copy when a whole line is watched, or a one-entry view
	 * of the feed when tracking; set back to null on every watch state change.
	 */
	private List<MoBusRTInfo>					mBusRTData;

	protected WBBottomBtn						mLocationBtn;
	protected WBBottomBtn						mTransInfoBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initWatchBus registers listeners on mBusWatchManager, so it must run after initModelData
		// has assigned that field.
		super.onCreate(savedInstanceState);

		// bus watch
		initWatchBus();
	}

	@Override
	protected void initModelData() {
		super.initModelData();

		// bus watch
		mBusWatchManager = mUtils.getBusWatchManager();
		mBusWatchManager.setManage(false);

		// hides the progress when the watch start times out
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The data listener may already have hidden the progress, so it is checked before
				// hiding; the message's what value is never read.
				if (WBBusLineMapListBaseAct.this.isProgressShown())
						WBBusLineMapListBaseAct.this.hideProgress();
			}
		};
	}

	@Override
	protected void setNaviBg() {
		setTopNaviBg(R.drawable.navi_bus);
		setBottomNaviBg(R.drawable.navi_bus);
	}

	@Override
	protected View composeFrontView() {
		// The list is built from the line and indices as they are at this moment; later changes
		// reach it only through updateUpDownStations or changeBusLine.
		mBusTabList = new WBBusContentTabList(this, mBusLineInfo, mUpStationIndex, mDownStationIndex);
		return mBusTabList;
	}

	@Override
	protected void initView() {
		super.initView();

		mWatchBoxView = new WBBusWatchBox(this);
		mWatchBoxView.setVisibility(View.GONE);
		// Index 1 places the watch box after the body's first child; it stays hidden until a
		// tracking state shows it.
		mBodyLy.addView(mWatchBoxView, 1);

		// The same listener object is removed in onDestroy, so the field must still hold it then.
		mMapView.addJSMsgListener(mJSHandler);
	}

	/**
	 * Dispatches map-page messages by name and ignores unknown names; a wrong data type or a
	 * missing "busid" throws, and the exception is printed and dropped.
	 */
	private WBMapView.JSMsgListener	mJSHandler	= new WBMapView.JSMsgListener() {
													public void processJsMsg(String what, Object data) {
														try {
															if (what.equals("settrackbus")) {
																JSONObject jsonData = (JSONObject)data;
																String busid = jsonData.getString("busid");
																int ret = 0;
																// The sign of checkTrackBus picks the action:
																// negative shows the bus_station_passed alert,
																// positive shows and speaks passed_up_station_alert
																// and calls trackOffBus, and zero calls trackOnBus.
																if ((ret = mBusWatchManager.checkTrackBus(busid)) < 0) {
																	WBUtils.showMessageBox(WBBusLineMapListBaseAct.this,
																			R.string.alert, R.string.bus_station_passed);
																} else if (ret > 0) {
																	mUtils.showShort(R.string.passed_up_station_alert);
																	WBUtils.playText(mCtx.getString(R.string.passed_up_station_alert));

																	mBusWatchManager.trackOffBus(busid);
																} else {
																	mBusWatchManager.trackOnBus(busid);
																}
															} else if (what.equals("canceltrackbus")) {
																mBusWatchManager.untrackBus();
															} else if (what.equals("setupstation")) {
																JSONObject jsonData = (JSONObject)data;
																// optString does not throw when "id" is absent,
																// unlike the getString used for "busid".
																String upid = jsonData.optString("id");
																mUpStationIndex = WBBusApi.getStationIndexFromId(mBusLineInfo,
																		upid);
																mBusTabList.updateUpDownStations(mUpStationIndex,
																		mDownStationIndex);
															} else if (what.equals("setdownstation")) {
																JSONObject jsonData = (JSONObject)data;
																String downid = jsonData.optString("id");
																mDownStationIndex = WBBusApi.getStationIndexFromId(mBusLineInfo,
																		downid);
																mBusTabList.updateUpDownStations(mUpStationIndex,
																		mDownStationIndex);
															} else if (what.equals("unsetupstation")) {
																// Unlike onChangeUpDown, this path updates only the
																// tab list and does not call drawBusLine.
																mUpStationIndex = -1;
																mBusTabList.updateUpDownStations(mUpStationIndex,
																		mDownStationIndex);
															} else if (what.equals("unsetdownstation")) {
																mDownStationIndex = -1;
																mBusTabList.updateUpDownStations(mUpStationIndex,
																		mDownStationIndex);
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												};

	private void initWatchBus() {
		mBusRTListener = new WBBusWatchManager.BusRTInfoListener() {
			@Override
			public synchronized void onBusRTDataChanged(List<MoBusRTInfo> data) {
				if (WBBusLineMapListBaseAct.this.isProgressShown())
						WBBusLineMapListBaseAct.this.hideProgress();

				// An empty list is ignored, which leaves the previous buses on screen.
				if (data.size() > 0) {
					// update view
					if (mBusWatchManager.getState() == WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE) {
						// The copy keeps the sort from reordering the list the manager passed in;
						// the order comes from MoBusRTInfo's compareTo.
						mBusRTData = new ArrayList<MoBusRTInfo>(data);
						Collections.sort(mBusRTData);
						mBusTabList.updateWatchedBuses(mBusRTData);
					} else if ( (mBusWatchManager.getState() & WBBusWatchManager.BusWatchState.MASK_TRACK_BUS) > 0) {
						// A view holding only the first entry; the size check above ensures that
						// entry exists.
						mBusRTData = data.subList(0, 1);
						mBusTabList.updateTrackBus(mBusRTData);
						mWatchBoxView.updateTrackBus(mBusRTData);

						// update widget
						mUtils.updateBusWidget(mBusRTData.get(0), mBusLineInfo, mUpStationIndex, mDownStationIndex);
					}
				}
			}

			@Override
			public void onRestCommError(int errno, Object errmsg) {
			}

		};
		// Removed again in onDestroy with the same reference.
		mBusWatchManager.addChangingListener(mBusRTListener);

		mBusWatchManager.addOnStateChangedListener(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// A state not listed here skips the tab switch but still reaches the data reset
				// below.
				switch (mBusWatchManager.getState()) {
				case WBBusWatchManager.BusWatchState.STATE_IDLE:
					mWatchBoxView.setVisibility(View.GONE);
					mBusTabList.setCurrentTab(WBBusContentTabList.KEY_BUS_STATION_PAGE);
					break;
				case WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE:
					mWatchBoxView.setVisibility(View.GONE);
					mBusTabList.setCurrentTab(WBBusContentTabList.KEY_BUS_GRAPH_PAGE);
					break;
				// Both tracking states pass the MASK_TRACK_BUS test used in the data listener.
				case WBBusWatchManager.BusWatchState.STATE_TRACK_BUS_ON:
				case WBBusWatchManager.BusWatchState.STATE_TRACK_BUS_OFF:
					mWatchBoxView.clearTrackBus();
					mWatchBoxView.setVisibility(View.VISIBLE);
					mBusTabList.clearTrackBus();
					mBusTabList.setCurrentTab(WBBusContentTabList.KEY_TRACK_BUS_PAGE);
					break;
				}

				// Every state change drops cached data and clears the watched buses in the list,
				// so stale buses from the old state are never shown.
				mBusRTData = null;
				mBusTabList.updateWatchedBuses(mBusRTData);
			}
		});
	}

	/**
	 * Loads the line, configures it with the current indices, then starts; the progress stays
	 * until data arrives or the handler fires 30 * 1000 = 30000 ms later.
	 */
	public void startWatchBus() {
		mBusWatchManager.initData(mBusLineInfo);
		mBusWatchManager.configWatch(mBusLineInfo.getId(), mUpStationIndex, mDownStationIndex);
		mBusWatchManager.startWatch();

		showProgress();
		mHandler.sendEmptyMessageDelayed(0, 30 * 1000);
	}

	private Handler	mHandler;

	/**
	 * Same sequence as startWatchBus(), but the config also carries the notify settings read from
	 * userCfg, which must not be null.
	 */
	public void startWatchBus(MoBusUserCfg userCfg) {
		mBusWatchManager.initData(mBusLineInfo);
		mBusWatchManager.configWatchWithNotify(mBusLineInfo.getId(), mUpStationIndex, mDownStationIndex,
				userCfg.getNotifyType(), userCfg.getNotifyDistanceCfg(), userCfg.getNotifyStationCfg(),
				userCfg.getNotifyTimeCfg());
		mBusWatchManager.startWatch();

		showProgress();
		mHandler.sendEmptyMessageDelayed(0, 30 * 1000);
	}

	public void stopWatchBus() {
		// Stops first, then resets the watch configuration; onDestroy relies on this.
		mBusWatchManager.stopWatch();
		mBusWatchManager.resetWatch();
	}

	/**
	 * Without a current location it only shows a toast; otherwise the location is sent to the map
	 * at once, unless the geocoded locality differs from the current region's city, in which case
	 * it is sent only after the user confirms.
	 */
	public void onLocate() {
		if (WBLocationManager.getCurLocation() == null)
			mUtils.showShort(R.string.location_fail);
		else {
			Address addr = mUtils.getLocationManager().getAddress();
			if (addr != null) {
				String cityName = mUtils.getRegionManager().getCurrentRegion().getCityName();
				// equalsIgnoreCase(null) returns false, so an address with no locality also
				// triggers the prompt.
				if (!cityName.equalsIgnoreCase(addr.getLocality())) {
					WBUtils.showMessageBox(this, R.string.alert, R.string.location_not_match_alert,
							2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// The location is read again when the button is pressed,
										// so a newer fix may be sent than the one checked.
										Location loc = WBLocationManager.getCurLocation();
										// Coordinates are narrowed to float and accuracy cut to an
										// int, so 12.7 m becomes 12.
										mMapView.doSendMsgToJs("curlocation", new MyLocation((float) loc
												.getLongitude(), (float) loc.getLatitude(), (int) loc.getAccuracy()));
									}
								}
							});
				} else {
					Location loc = WBLocationManager.getCurLocation();
					mMapView.doSendMsgToJs("curlocation", new MyLocation((float) loc.getLongitude(), (float) loc
							.getLatitude(), (int) loc.getAccuracy()));
				}
			} else {
				Location loc = WBLocationManager.getCurLocation();
				mMapView.doSendMsgToJs("curlocation", new MyLocation((float) loc.getLongitude(), (float) loc
						.getLatitude(), (int) loc.getAccuracy()));
			}
		}
	}

	@Override
	protected void initMenuBar() {
		mLocationBtn = new WBBottomBtn(this, "我的位置", R.drawable.icon_locate, 1);
		mLocationBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			public void onClick(View v) {
				onLocate();
			}
		});
		// Shown only while the map side is up; onBackSide and onFrontSide toggle it.
		mLocationBtn.setVisibility(View.GONE);

		mTransInfoBtn = new WBBottomBtn(this, "信息", R.drawable.icon_info, 1);
		mTransInfoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTransInfo();
			}
		});
	}

	@Override
	protected void initTitle() {
		super.initTitle();

		setWBTitle(mBusLineInfo.getLineName());
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bus);
		mRightBtn.setBackgroundResource(R.drawable.navi_button_go_bus);
	}

	/**
	 * Replaces the whole line and both indices before the list and the map are refreshed, so both
	 * see the same line.
	 */
	public void onSwitchBusLine(MoBusLineInfo busline, int upIndex, int downIndex) {
		mBusLineInfo = busline;
		mUpStationIndex = upIndex;
		mDownStationIndex = downIndex;
		mBusTabList.changeBusLine(mBusLineInfo, mUpStationIndex, mDownStationIndex);
		drawBusLine();
	}

	public void onChangeUpDown(int upIndex, int downIndex) {
		mUpStationIndex = upIndex;
		mDownStationIndex = downIndex;
		mBusTabList.updateUpDownStations(mUpStationIndex, mDownStationIndex);
		drawBusLine();
	}

	protected void showTransInfo() {
		// Shows the operation time and ticket price on two lines; a null operation time prints as
		// "null".
		mUtils.showLong(new StringBuilder("" + mBusLineInfo.getOperationTime()).append("\n")
				.append(mBusLineInfo.getTicketPrice()).toString());
	}

	@Override
	public void onLoadOver() {
		super.onLoadOver();
		drawBusLine();

		// draw the watched buses when load over
		if (mBusWatchManager.isWatching()) {
			// The data can still be null right after a state change, before new data has arrived.
			if (mBusRTData != null) {
				WBBusApi.drawBusLocation(this, mBusRTData, false);
			}
		}
	}

	protected void onFrontSide() {
		// Clears buses and resets the map before super.onFrontSide runs.
		mMapView.doSendMsgToJs("clearbuses", new Object());
		mMapView.doSendMsgToJs("reset", new Object());
		mLocationBtn.setVisibility(View.GONE);

		super.onFrontSide();
	}

	protected void onBackSide() {
		mLocationBtn.setVisibility(View.VISIBLE);

		super.onBackSide();
	}

	public void registerUpDownStationMenu() {
		mBusTabList.registerUpDownStationMenu();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Picking the station that already holds a role clears it. Picking the other role's
		// station moves that role here, so one station never holds both; with up=3 and down=5,
		// choosing up on 5 gives down=-1 and up=5.
		if (item.getItemId() == R.id.up_station) {
			int index = ( (AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;

			if (index == mUpStationIndex) {
				mUpStationIndex = -1;
			} else {
				if (index == mDownStationIndex) mDownStationIndex = -1;
				mUpStationIndex = index;
			}
		} else if (item.getItemId() == R.id.down_station) {
			int index = ( (AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;

			if (index == mDownStationIndex) {
				mDownStationIndex = -1;
			} else {
				if (index == mUpStationIndex) mUpStationIndex = -1;
				mDownStationIndex = index;
			}
		}

		mBusTabList.updateUpDownStations(mUpStationIndex, mDownStationIndex);
		drawBusLine();

		// The result comes from the superclass after the list and map have been updated.
		return super.onContextItemSelected(item);
	}

	public void drawBusLine() {
		if (mBusLineInfo != null) {
			if (!mBusLineInfo.getIsComplete()) mUtils.showLong(R.string.draw_busline_alert);

			BusLine busline = new BusLine();
			busline.setManage(false);
			busline.setReset(true);
			busline.setTrack(false);

			// Order matters: the up index first, then the down index.
			int[] onOffStationInxs = new int[] { mUpStationIndex, mDownStationIndex };
			busline.fromMoBusLine(mBusLineInfo, onOffStationInxs);
			// A line with no station serial is drawn without stations.
			if (mBusLineInfo.getStationSerial() == null || mBusLineInfo.getStationSerial().length < 1)
					busline.setIsShowStation(false);

			// bus line
			mMapView.doSendMsgToJs("showbusline", busline);
		}
	}

	/**
	 * Resets the indices to -1, the same "none" value used everywhere else.
	 */
	public void clearData() {
		mBusLineInfo = null;
		mUpStationIndex = -1;
		mDownStationIndex = -1;
	}

	@Override
	protected void onDestroy() {
		// Stops the watch before removing its listeners, then clears data and detaches from the
		// map before the superclass tears down.
		stopWatchBus();
		mBusWatchManager.removeChangingListener(mBusRTListener);
		mBusWatchManager.removeOnStateChangedListeners();

		clearData();

		mMapView.removeJSMsgListener(mJSHandler);
		mJSHandler = null;

		super.onDestroy();
	}
}

/*
 * Shows nearby taxis in a list on the front side and on an embedded web map, and lets the user
 * query for taxis and call, confirm or cancel one. User actions from the bottom bar, list rows and
 * map messages become actions on the shared TaxiStateMachine. Its results come back through the
 * OnTaxiEventListener callbacks, which refresh mTaxiDataSet, the adapter and the map. Calling a
 * taxi first opens WBPublishSettingAct for a result, and the request code then chooses a broadcast
 * or a unicast call. For a unicast call the target id waits in mBid until that result returns.
 * mTaxiDataSet holds either the queried nearby taxis or just the one called taxi being tracked.
 */
package com.bellano.library.activity.taxi;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseRotateMapAct;
import com.bellano.library.model.GeoPoint;
import com.bellano.library.model.taxi.UdpMessage;
import com.bellano.library.model.taxi.UserData;
import com.bellano.library.model.taxi.js.TaxisGps;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.model.user.js.MyLocation;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBTaxiConfigure;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.utility.udp.TaxiStateMachine;
import com.bellano.library.utility.udp.UdpClient;
import com.bellano.library.view.TimerDialog;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBMapView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WBTaxiAct extends WBBaseRotateMapAct implements TaxiStateMachine.OnTaxiEventListener {

	/**
	 * Request codes passed to toCallDriver; onActivityResult uses them to choose a broadcast call
	 * or a unicast call to the taxi whose id is in mBid.
	 */
	private static final int CODE_BROADCAST_TAXI = 1;
	private static final int CODE_UNICAST_TAXI = 2;

	private PullToRefreshListView mTaxiList;
	private WBBottomBtn mSearchNearbyBtn;
	private WBBottomBtn mCallTaxiBtn;
	private WBBottomBtn mSettingBtn;
	
	private WBRegionManager mRegionMng;
	private WBTaxiConfigure mConfig;
	private UdpClient mClient;
	private TaxiStateMachine mStateMachine;
	/**
	 * Id of the taxi picked for a unicast call. It is set from a list row or a map "calltaxi"
	 * message just before the settings screen opens, and it is added to the result bundle as
	 * "bid".
	 */
	private String mBid;
	/**
	 * Built on the first chosen taxi and reused for every later one.
	 */
	private TimerDialog mConfirmDialog;
	// Taxi currently offered in the confirm dialog
	private UserData mChosenTaxi;

	/**
	 * Shared by the adapter, showTaxiOnMap and getTaxiInfoFromName, and the adapter's rows index
	 * it directly. It holds either the queried nearby taxis or the single called taxi.
	 */
	private List<UserData> mTaxiDataSet = new ArrayList<UserData>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on, map messages reach mJSHandler; onDestroy removes this listener.
		mMapView.addJSMsgListener(mJSHandler);

		// mClient and mStateMachine are assigned in initModelData, so this relies on super.onCreate
		// having run it; otherwise both are still null here.
		mClient.start();
		// Paired with removeTimedTask and mClient.stop in onDestroy.
		mStateMachine.addTimedTask();
	}

	@Override
	protected void initModelData() {
		super.initModelData();
		mRegionMng = mUtils.getRegionManager();
		mConfig = WBTaxiConfigure.instance(this);
		mClient = UdpClient.instance(this);
		mStateMachine = TaxiStateMachine.getInstance(this);
		// The state machine reports its results back to this activity through the
		// OnTaxiEventListener callbacks below.
		mStateMachine.setOnTaxiEventListener(this);
	}

	@Override
	protected void setNaviBg() {
		setTopNaviBg(R.drawable.navi_taxi);
		setBottomNaviBg(R.drawable.navi_taxi);
	}

	@Override
	protected View composeFrontView() {
		LinearLayout view = new LinearLayout(this);
		view.setBackgroundColor(Color.WHITE);
		
		// ListView
		mTaxiList = ViewControlUtils.createPullRefreshListView(this, 
			mAdapter, new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					// The refresh indicator is closed at once, and the query's result arrives
					// later through onUpdateNearbyTaxis.
					mTaxiList.onRefreshComplete();
					doQueryTaxis();
				}
			}, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos,
						long id) {
					// Position 0 is skipped and rows are offset by one against mTaxiDataSet, so
					// position 3 reads index 2.
					if (pos > 0) {
						UserData data = mTaxiDataSet.get(pos - 1);
						// Tapping a row dials the driver only when a non-empty phone number is
						// known; otherwise a toast is shown instead.
						if (data.getPhone() != null && data.getPhone().length() > 0) {
							Intent in = new Intent(Intent.ACTION_DIAL, 
									Uri.parse("tel:" + data.getPhone())); 
							startActivity(in);
						} else {
							mUtils.showShort(
									getString(R.string.call_taxi_dirver_alert));
						}
					}
				}
			}
		);
		// The pull gesture stays off, so queries start from the bottom-bar button.
		mTaxiList.setPullToRefreshEnabled(false);
		view.addView(mTaxiList);

		return view;
	}
	
	@Override
	public void backBtnClick() {
		if (!isFrontSide()) {
			rotateToFront();
		} else {
			// While the state machine is in any state other than IDLE, the activity will not close
			// and shows an alert instead.
			if (mStateMachine.getState() != TaxiStateMachine.State.IDLE) {
				WBUtils.showMessageBox(this, R.string.taxi_dialog_title, R.string.cancel_taxi_alert);
			} else {
				finish();
			}	
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The map is told to drop the called taxi only while a call is pending. The state machine
		// receives USER_CANCEL in every state, before the base class handles the cancel.
		if (mStateMachine.getState() == TaxiStateMachine.State.CALLING_TAXI) {
			mMapView.doSendMsgToJs("canceltaxi", new Object());
		}
		mStateMachine.performAction(TaxiStateMachine.ActionCode.USER_CANCEL, null);
		super.onCancel(dialog);
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		MoRegion currentRegion = mRegionMng.getCurrentRegion();
		// The title is a fixed taxi label followed by the current region's city name.
		mTitleTv.setText("出租车" + currentRegion.getCityName());
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_taxi);
		mRightBtn.setBackgroundResource(R.drawable.navi_button_go_taxi);
	}

	@Override
	protected void initMenuBar() {
		super.initMenuBar();
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Each button gets weight 1, so the three share the bar's width equally.
		layout.weight = 1;
		mSearchNearbyBtn = new WBBottomBtn(this, "搜附近", R.drawable.icon_change,
				1);
		mCallTaxiBtn = new WBBottomBtn(this, "叫车", R.drawable.icon_info,
				1);
		mSettingBtn = new WBBottomBtn(this, "设置", R.drawable.icon_setting,
				1);
		mBottomLy.addView(mSearchNearbyBtn, layout);
		mBottomLy.addView(mCallTaxiBtn, layout);
		mBottomLy.addView(mSettingBtn, layout);
		
		mSearchNearbyBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			@Override
			public synchronized void onClick(View v) {
				// Queries are refused unless the state machine is IDLE, so a search cannot overlap
				// a call in progress.
				if (mStateMachine.getState() != TaxiStateMachine.State.IDLE) {
					mUtils.showLong(R.string.working_wait);
				} else {
					showProgressDialog(getString(R.string.taxi_dialog_title),
							getString(R.string.query_taxi_wait), true);
					doQueryTaxis();
				}
			}
		});

		mCallTaxiBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStateMachine.getState() != TaxiStateMachine.State.IDLE) {
					mUtils.showLong(R.string.working_wait);
				} else {
					// The call goes through the publish settings screen first, and
					// onActivityResult continues it under CODE_BROADCAST_TAXI.
					toCallDriver(CODE_BROADCAST_TAXI);
				}
			}
		});
		mSettingBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WBTaxiAct.this, WBTaxiSettingAct.class));
			}
		});
		mBottomLy.setVisibility(View.VISIBLE);
	}

	/**
	 * JSHandler to deal with message from web, data in JSON Format.
	 */
	private WBMapView.JSMsgListener mJSHandler = new WBMapView.JSMsgListener() {
		@Override
		public void processJsMsg(String key, Object value) {
			// Any exception while reading the JSON or the matched taxi is caught below and only
			// printed, so the message is dropped.
			try {
				if (key.equals("calltaxi")) {
					JSONObject data = (JSONObject) value;
					// The map names taxis by the names sent in showTaxiOnMap, so the name is
					// looked up in mTaxiDataSet to find the id for the unicast call.
					String name = data.getString("taxiid");
					mBid = getTaxiInfoFromName(name).getId();
					toCallDriver(CODE_UNICAST_TAXI);
				} else if (key.equals("taxidetail")) {
					JSONObject data = (JSONObject) value;
					String name = data.getString("taxiid");
					UserData info = getTaxiInfoFromName(name);
					SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.gson_date_formatter));
					String update = formatter.format(info.getUpdateTime());
					// Name, distance, phone, plate and the formatted update time are joined into
					// one toast, one field per line.
					mUtils.showLong(
						new StringBuilder(String.format(getString(R.string.taxi_name_format), name))
							.append("\n")
							.append(String.format(getString(R.string.taxi_distance_format),	info.getDistance()))
							.append("\n")
							.append(String.format(getString(R.string.taxi_phone_format), info.getPhone()))
							.append("\n")
							.append(String.format(getString(R.string.taxi_plate_format), info.getPlate()))
							.append("\n")
							.append(String.format(getString(R.string.update_time_format), update))
							.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressLint("InflateParams")
	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return (mTaxiDataSet != null) ? mTaxiDataSet.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mTaxiDataSet != null) ? mTaxiDataSet.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViews hv;
			// Rows are recycled, and the ItemViews holder kept in the tag avoids repeated
			// findViewById calls.
			if (convertView != null) {
				hv = (ItemViews) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBTaxiAct.this).inflate(R.layout.wb_taxi_list_item,  null);	
				hv = new ItemViews();
				hv.tvTaxiName = (TextView) convertView.findViewById(R.id.taxi_name);
				hv.tvDistance = (TextView) convertView.findViewById(R.id.taxi_distance);
				hv.tvTaxiPhone = (TextView) convertView.findViewById(R.id.taxi_phone);
				hv.tvTaxiPlate = (TextView) convertView.findViewById(R.id.taxi_plate);
				hv.tvUpdateTime = (TextView) convertView.findViewById(R.id.update_time);
				hv.btnRight = (Button) convertView.findViewById(R.id.take_taxi_btn);
				convertView.setTag(hv);
			}
			// The row button reads as cancel only while a taxi is being tracked; in every other
			// state it offers to take that row's taxi.
			if (mStateMachine.getState() == TaxiStateMachine.State.TAXI_TRACKING) {
				hv.btnRight.setText(R.string.cancel_taxi);
			} else {
				hv.btnRight.setText(R.string.take_taxi);
			}
			final UserData data = mTaxiDataSet.get(position);
			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.gson_date_formatter));
			String update = formatter.format(data.getUpdateTime());
			hv.tvTaxiName.setText(String.format(getString(R.string.taxi_name_format), data.getName()));
			hv.tvDistance.setText(String.format(getString(R.string.taxi_distance_format), data.getDistance()));
			hv.tvTaxiPhone.setText(String.format(getString(R.string.taxi_phone_format), data.getPhone()));
			hv.tvTaxiPlate.setText(String.format(getString(R.string.taxi_plate_format), data.getPlate()));
			hv.tvUpdateTime.setText(String.format(getString(R.string.update_time_format), update));
			// The listener is set on every bind so that a recycled row acts on its current taxi.
			// It checks the state at click time, and in states other than IDLE and TAXI_TRACKING a
			// tap does nothing.
			hv.btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (mStateMachine.getState()) {
					case IDLE:
						mBid = data.getId();
						toCallDriver(CODE_UNICAST_TAXI);
						break;
					case TAXI_TRACKING:
						showProgressDialog(getString(R.string.taxi_dialog_title),
								getString(R.string.cancel_taxi_wait), false);
						mStateMachine.performAction(TaxiStateMachine.ActionCode.CANCEL_TAXI, data);
						break;
					default:
						break;
					}
				}
			});
		
			return convertView;
		}

		class ItemViews {
			public TextView tvTaxiName;
			public TextView tvDistance; // 距离
			public TextView tvTaxiPhone;
			public TextView tvTaxiPlate;
			public TextView tvUpdateTime;
			public Button btnRight;

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The configured range is resent whenever the activity returns to the foreground,
		// including after the settings screen opened from the bottom bar.
		mMapView.doSendMsgToJs("setradius", mConfig.getRange());
	}
	
	@Override
	protected void onDestroy() {
		// The map listener, the timed task and the UDP client are released before the base class
		// is destroyed.
		mMapView.removeJSMsgListener(mJSHandler);
		mStateMachine.removeTimedTask();
		mClient.stop();
		super.onDestroy();	
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{   
		switch (requestCode) {
			case CODE_BROADCAST_TAXI :
				// A settings screen that did not return RESULT_OK leaves the state unchanged;
				// otherwise its extras go straight to the state machine.
				if (resultCode == RESULT_OK) {
					showProgressDialog(getString(R.string.taxi_dialog_title),
							getString(R.string.broadcast_taxi_wait), true);					
					mStateMachine.performAction(TaxiStateMachine.ActionCode.BROADCAST_TAXI, data.getExtras());
				}
			break;
			case CODE_UNICAST_TAXI :
				if (resultCode == RESULT_OK) {
					// The extras bundle gains "bid" = mBid, so the unicast knows which taxi to
					// call.
					Bundle bundle = data.getExtras();
					bundle.putString("bid", mBid);
					showProgressDialog(getString(R.string.taxi_dialog_title),
							getString(R.string.call_taxi_wait), true);
					mStateMachine.performAction(TaxiStateMachine.ActionCode.UNICAST_TAXI, bundle);
				}
			break;
		}
	    
	    super.onActivityResult(requestCode, resultCode, data);   
	} 

	private void toCallDriver(int code) {
		// Broadcast and unicast calls start the same screen, and only the request code tells them
		// apart on return.
		Intent in = new Intent(this, WBPublishSettingAct.class);
		startActivityForResult(in, code);
	}
	
	/**
	 * Query nearby taxis within the configured range of the current location.
	 */
	private boolean doQueryTaxis() {
		// The map first gets the current location and search range, and then the query starts.
		// Nearby taxis come back through onUpdateNearbyTaxis and a timeout through
		// onQueryTaxiTimeout, while the return value is always true.
		mMapView.doSendMsgToJs("curlocation", new MyLocation(
				(float) WBLocationManager.getCurLocation().getLongitude(), 
				(float) WBLocationManager.getCurLocation().getLatitude(),
				mConfig.getRange()));
		mStateMachine.performAction(TaxiStateMachine.ActionCode.QUERY_TAXI, null);
		return true;
	}

	@Override
	public void onUpdateNearbyTaxis(List<UserData> data) {
		dismissProgressDialog();
		// The previous list is replaced as a whole, and the sort below applies only in sort mode
		// 1.
		mTaxiDataSet.clear();
		mTaxiDataSet.addAll(data);
		// 按距离 keeps the service's order, nearest first; 按更新时间 lists the newest first.
		if (mConfig.getSortMode() == 1) {
			Collections.sort(mTaxiDataSet, new Comparator<UserData>() {
				@Override
				public int compare(UserData a, UserData b) {
					return b.getUpdateTime().compareTo(a.getUpdateTime());
				}
			});
		}
		// The adapter and the map markers are then refreshed from the same data.
		mAdapter.notifyDataSetChanged();
		showTaxiOnMap();
	}

	@Override
	public void onChooseTaxi(final UserData taxiInfo) {
		// The confirm dialog shows the chosen taxi's name and its distance, and the same text is
		// spoken aloud.
		dismissProgressDialog();
		mChosenTaxi = taxiInfo;
		if (mConfirmDialog == null) {
			mConfirmDialog = new TimerDialog(this);
			mConfirmDialog.setTitle(R.string.taxi_dialog_title);
			mConfirmDialog.setCancelable(false);
			// Both buttons read mChosenTaxi at click time rather than taxiInfo, so the reused
			// dialog acts on the most recently chosen taxi.
			mConfirmDialog.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgressDialog(getString(R.string.taxi_dialog_title),
							getString(R.string.confirm_taxi_wait), false);
					mStateMachine.performAction(TaxiStateMachine.ActionCode.CONFIRM_TAXI, mChosenTaxi);
				}
			});
			mConfirmDialog.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgressDialog(getString(R.string.taxi_dialog_title),
							getString(R.string.confirm_taxi_wait), false);
					mStateMachine.performAction(TaxiStateMachine.ActionCode.CANCEL_TAXI, mChosenTaxi);
				}
			});
			mConfirmDialog.setTimerButtonType(2, 10, true);
		}
		// The distance is a straight line in meters from the current location, given by
		// Location.distanceTo. The float is printed unformatted, for example "523.4567".
		Location location = new Location("taxi");
		location.setLatitude(Double.parseDouble(taxiInfo.getLat()));
		location.setLongitude(Double.parseDouble(taxiInfo.getLng()));
		String distance = String.valueOf(WBLocationManager.getCurLocation().distanceTo(location));
		mConfirmDialog.setMessage(String.format(getString(R.string.confirm_taxi_format), 
			taxiInfo.getName(), distance));
		mConfirmDialog.show();
		
		WBUtils.playText(String.format(getString(R.string.confirm_taxi_format), 
				taxiInfo.getName(), distance));
		
	}

	@Override
	public void onConfirmTaxiSucc(UserData taxi) {
		dismissProgressDialog();
		WBUtils.showMessageBox(this, R.string.taxi_dialog_title, R.string.call_taxi_success);
		// fixCalledTaxi shrinks the list to this one taxi and pins it on the map.
		fixCalledTaxi(taxi);
	}
	
	@Override
	public void onCancelTaxiSucc() {
		dismissProgressDialog();
		WBUtils.showMessageBox(this, R.string.taxi_dialog_title, R.string.cancel_taxi_success);
		resetCalledTaxi();
	}

	@Override
	public void onTaxiCanceled() {
		// Unlike onCancelTaxiSucc, no progress dialog is dismissed here; the alert is also spoken
		// before the list and map are reset.
		WBUtils.showMessageBox(this, R.string.taxi_dialog_title, R.string.cancel_from_taxi);
		WBUtils.playText(getString(R.string.cancel_from_taxi));
		resetCalledTaxi();
	}
	
	@Override
	public void onTaxiDisappear() {
		WBUtils.showMessageBox(this, R.string.taxi_dialog_title, R.string.taxi_disappear);
		WBUtils.playText(getString(R.string.taxi_disappear));
		resetCalledTaxi();
	}

	@Override
	public void onUdpMsgSendFail(UdpMessage<?> msg) {
		dismissProgressDialog();
		// A failed send only closes the progress dialog and shows a network toast.
		mUtils.showShort(getString(R.string.udp_network_error));
	}

	@Override
	public void onUpdateCalledTaxi(UserData taxi) {
		// Position updates for the tracked taxi move its map marker without pinning it again.
		updateCalledTaxi(taxi);
	}
	
	@Override
	public void onQueryTaxiTimeout() {
		dismissProgressDialog();
		// A timed-out query leaves the current list and map as they were.
		mUtils.showShort(getString(R.string.query_taxi_timeout));
	}

	@Override
	public void onCallTaxiTimeout() {
		dismissProgressDialog();
		mUtils.showShort(getString(R.string.call_taxi_timeout));
	}

	private void resetCalledTaxi() {
		// Clears both the list and the map; "canceltaxi" is sent before "reset".
		mTaxiDataSet.clear();
		mAdapter.notifyDataSetChanged();
		mMapView.doSendMsgToJs("canceltaxi", new Object());
		mMapView.doSendMsgToJs("reset", new Object());
	}

	private void fixCalledTaxi(final UserData taxi) {
		// Keeping exactly one entry lets onLoadOver recognise a tracked taxi and pin it again
		// after the map reloads.
		mTaxiDataSet.clear();
		mTaxiDataSet.add(taxi);
		mAdapter.notifyDataSetChanged();
		// The taxi's coordinates go through an asynchronous conversion. Only the first converted
		// point is used, and its "lng" and "lat" values feed the GeoPoint in that order.
		WBUtils.asyncTransGPS(String.valueOf(taxi.getLng()), String.valueOf(taxi.getLat()),
			new WBUtils.OnTransGPSListener() { 
				@Override
				public void onTransOver(List<HashMap<String, Double>> list) {
					HashMap<String, Double> mp = list.get(0);
					// Both messages carry the same point, and "fixtaxi" is sent before
					// "updatefixedtaxi".
					mMapView.doSendMsgToJs("fixtaxi", new GeoPoint(taxi.getId(),
						null, mp.get("lng"), mp.get("lat")));
					mMapView.doSendMsgToJs("updatefixedtaxi", new GeoPoint(taxi.getId(),
							null, mp.get("lng"), mp.get("lat")));
				}
			}
		);
	}

	private void updateCalledTaxi(final UserData taxi) {
		mTaxiDataSet.clear();
		mTaxiDataSet.add(taxi);
		mAdapter.notifyDataSetChanged();
		WBUtils.asyncTransGPS(String.valueOf(taxi.getLng()), String.valueOf(taxi.getLat()),
			new WBUtils.OnTransGPSListener() {
				@Override
				public void onTransOver(List<HashMap<String, Double>> list) {
					HashMap<String, Double> mp = list.get(0);
					// Only "updatefixedtaxi" is sent here, so this relies on the taxi having been
					// pinned earlier by fixCalledTaxi.
					mMapView.doSendMsgToJs("updatefixedtaxi", new GeoPoint(taxi.getId(),
							null, mp.get("lng"), mp.get("lat")));
				}
			}
		);
	}

	private void showTaxiOnMap() {
		// An empty list sends nothing, so the map keeps whatever markers it had.
		if (mTaxiDataSet == null || mTaxiDataSet.size() <= 0) return;
		String ids = "", gpsx = "", gpsy = "";
		// Builds three parallel comma-separated strings. For taxi A at lng 1, lat 2 and taxi B at
		// lng 3, lat 4, this gives ids "A,B", gpsx "1,3" and gpsy "2,4". Names, not ids, are sent,
		// which is why map messages are matched back by name.
		for (int i = 0, num = mTaxiDataSet.size(); i < num; i++) {
			UserData info = mTaxiDataSet.get(i);
			ids += info.getName();
			gpsx += info.getLng();
			gpsy += info.getLat();
			if (i < num - 1) {
				ids += ",";
				gpsx += ",";
				gpsy += ",";
			}
		}
		TaxisGps gps = new TaxisGps(ids, gpsx, gpsy);
		mMapView.doSendMsgToJs("taxilocation", gps);
	}

	@Override
	public void onLoadOver() {
		super.onLoadOver();
		// Each time the map finishes loading, touch on it is disabled and the current location and
		// range are sent again.
		mMapView.doSendMsgToJs("enabletouch", false);
		mMapView.doSendMsgToJs("curlocation", new MyLocation(
				(float) WBLocationManager.getCurLocation().getLongitude(), 
				(float) WBLocationManager.getCurLocation().getLatitude(),
				mConfig.getRange()));
		// While tracking a single called taxi, the map restores the pinned taxi; otherwise it
		// drops a pinned taxi (a call that ended while the map was hidden) and shows all listed taxis.
		if (mStateMachine.getState() == TaxiStateMachine.State.TAXI_TRACKING && mTaxiDataSet.size() == 1) {
			fixCalledTaxi(mTaxiDataSet.get(0));
		} else {
			mMapView.doSendMsgToJs("canceltaxi", new Object());
			showTaxiOnMap();
		}
	}

	private UserData getTaxiInfoFromName(String name) {
		// Returns the first taxi whose name matches, ignoring case, or null when none does.
		for (UserData data : mTaxiDataSet) {
			if (name.equalsIgnoreCase(data.getName())) {
				return data;
			}
		}
		return null;
	}
	
}

/*
 * Shows public bicycle stations both in a pull-to-refresh list on the front side and as markers on
 * the map on the back side. The station set comes from a name search, a nearby search by
 * coordinates, or locally stored favorites picked by tag, and each of these replaces
 * mBicycleStations. That one list backs the adapter, the map markers and the refresh query. Each
 * network call first installs a new handler on the shared WBBicycleApi and then sends its request.
 * The map listener registered in onCreate is removed in onDestroy.
 */
package com.bellano.library.activity.bicycle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.activity.WBBaseRotateMapAct;
import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.api.WBBicycleApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.model.GeoPoint;
import com.bellano.library.model.bicycle.MoBicycle;
import com.bellano.library.model.bicycle.MoBicycleFavor;
import com.bellano.library.model.bicycle.MoBicyclePage;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.model.user.js.MyLocation;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUserManager;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBMapView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WBBicycleAct extends WBBaseRotateMapAct {
	
	private WBUserManager mUserMng;
	private WBRegionManager mRegionMng;
	private EditText mSearchEdit;
	private Button mSearchBtn;
	private PullToRefreshListView mBikeStationListView;
	private WBBottomBtn refreshBikeInfoBtn, allBikeViewBtn, favBikeStationBtn, searchNearbyBtn;
	private WBBicycleApi mBikeApi;
	/**
	 * Shared station list read by the adapter, showStationMap, the refresh buttons and the JS
	 * listener; null means no stations are loaded, and clearBicycleStations sets it back to null.
	 */
	private List<MoBicycle> mBicycleStations;
	/**
	 * Names of stations that lack coordinates, built by showStationMap and shown once as a toast
	 * in onLoadOver, which then clears it.
	 */
	private String mapAlertText;
	/**
	 * Search radius sent as the third element of the coordinate array to getNearByStations; it
	 * starts as the second entry of ranges.
	 */
	private int range;
	/**
	 * Parallel to rangeOptions: index i holds the number parsed from resource entry i, and
	 * rangeOptions[i] holds its label.
	 */
	private int ranges[];
	private String rangeOptions[];
	private RuntimeExceptionDao<MoBicycleFavor, String> mBikeFavorDao;
	/**
	 * The pause in resetJSHandler blocks whichever thread calls onDestroy for this long.
	 */
	private static final int SLEEP_AFTER_JS_RESET = 250; // 毫秒
	/**
	 * Station currently selected from a list click or a map spot message; it is the same object as
	 * the list entry, so updates written into it also show in the list.
	 */
	private MoBicycle mBicycleStationInfo;
	/**
	 * The first slot is filled with the borrowable count (getLast) and the second with the
	 * returnable count (getFree).
	 */
	private final String BIKE_STATUS_FORMAT="可借: %s, 可还: %s";
	private final String UPDATE_TIME_FORMAT="MM-dd HH:mm:ss";
	
	class RTStationHandler extends Handler {
		
	}
	
	/**
	 * Row holder kept as the tag of each list row, so a recycled row reuses its looked-up views
	 * instead of searching the layout again.
	 */
	class RTStationView {
		public ImageView mIcon;
		public ImageView mRightIcon;
		public TextView mCaption;
		public TextView mTag;
		public TextView bikeStatusView;
		public TextView updateTimeView;
		public ProgressBar progress;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Hint label on the map telling the user that a long press shows nearby stations.
		mMapView.setTagView("长按地图, 显示附近站点", null);
		// Routes map messages to mJSHandler, which turns them into station lookups.
		mMapView.addJSMsgListener(mJSHandler);
	}
	
	@Override
	protected void initModelData() {
		super.initModelData();
		mBikeApi = WBBicycleApi.instance(this);
		mUserMng = mUtils.getUserManager();
		mRegionMng = mUtils.getRegionManager();
		mBikeFavorDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBicycleFavor.class);
		initSearchRanges();
	}
	
	/**
	 * Each resource entry has the form number:label and is split at the colon, so "500:abc" gives
	 * ranges[i]=500 and rangeOptions[i]="abc". The resource must have at least two entries because
	 * range defaults to ranges[1]. An entry with no colon or with a non-numeric prefix throws.
	 */
	private void initSearchRanges(){
		String[] opts = getResources().getStringArray(R.array.bike_station_search_range);
		ranges = new int[opts.length];
		rangeOptions = new String[opts.length];
		for(int i=0;i<opts.length;i++){
			String optValue[] = opts[i].split(":");
			ranges[i] = Integer.parseInt(optValue[0]);
			rangeOptions[i] = optValue[1];
		}
		range = ranges[1];
	}
	
	/**
	 * Copies only the borrowable count from the reply and derives the returnable count from the
	 * stored capacity. For example, capacity 20 and a reply with last 7 gives free 13. It also
	 * stamps the time shown in the row.
	 */
	private void updateRTInfo(MoBicycle bs){
		mBicycleStationInfo.setLast(bs.getLast());
		mBicycleStationInfo.setFree(mBicycleStationInfo.getCapacity() - bs.getLast());
		mBicycleStationInfo.setRtUpdateTime(new Date());
	}
	
	@Override
	protected void setNaviBg() {
		setTopNaviBg(R.drawable.navi_bike);
		setBottomNaviBg(R.drawable.navi_bike);
	}
	
	@Override
	protected View composeFrontView() {
		View view = LayoutInflater.from(this).inflate(R.layout.wb_bicycle_station_search, null);
		view.setBackgroundColor(Color.WHITE);
		mBikeStationListView = ViewControlUtils.
				createPullRefreshListView(this, adapter, new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh(PullToRefreshBase refreshView) {
						doRefreshStationInfo();
					} 
				}, 
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
						// List positions are offset by one from station indexes: pos 1 opens
						// station 0, and pos 0 does nothing.
						if (pos>0) {
							mBicycleStationInfo = mBicycleStations.get(pos-1);
							if (mBicycleStationInfo != null) {
								Intent intent = new Intent(WBBicycleAct.this, WBBicycleStationDetailAct.class);
								// Passes the selected station to the detail screen as the
								// "station" extra.
								intent.putExtra("station", mBicycleStationInfo);
								startActivity(intent);
							}
						}
					}
				});
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.base_bike_linearly);
		linearLayout.addView(mBikeStationListView);
		view.findViewById(R.id.station_search_edit).setBackgroundResource(R.color.bike_color);
		mSearchEdit = (EditText)view.findViewById(R.id.base_edit);
		mSearchEdit.setHint(R.string.hint_bike_station);
		mSearchBtn = (Button) view.findViewById(R.id.base_btn);
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
							
				// An empty query only shows a prompt. A non-empty one clears the list and map
				// markers before the page request replaces them.
				if (mSearchEdit.getText() == null || mSearchEdit.getText().toString().length() < 1) {
					mUtils.showShort("请输入查找站点名称");
				} else {
					clearBicycleStations();
					String bikeStationName= mSearchEdit.getText().toString();
					searchStation(bikeStationName);
				}
			}
		});
		mSearchBtn.setVisibility(View.VISIBLE);
		return view;
	}
	
	@Override
	public void onLoadOver() {
		super.onLoadOver();
		// 重新开启地图移动功能
		mMapView.doSendMsgToJs("enabletouch", true);
		// Redraws markers for the current list; showStationMap resets mapAlertText first, so the
		// toast below reflects only stations in this list.
		showStationMap();
		if (mapAlertText != null) {
			mUtils.showShort(mapAlertText);
			mapAlertText = null;
		}
	}
	
	/**
	 * Re-queries live counts without a progress bar; the handler then ends the pull indicator
	 * through onRefreshComplete. With nothing listed, the refresh is ended at once so the
	 * indicator does not stay spinning.
	 */
	protected void doRefreshStationInfo() {
		if (mBicycleStations != null && mBicycleStations.size()>0) {
			queryStations(mBicycleStations, false);
		} else {
			mBikeStationListView.onRefreshComplete();
		}
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		MoRegion currentRegion = mRegionMng.getCurrentRegion();
		mTitleTv.setText("自行车" + " " + currentRegion.getCityName());
		// 设置按钮样式
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bike);
		mRightBtn.setBackgroundResource(R.drawable.navi_button_go_bike);
	}
	
	/**
	 * The front (list) side shows the refresh button, and the back (map) side swaps it for the
	 * recenter button.
	 */
	protected void onFrontSide() {
		super.onFrontSide();
		refreshBikeInfoBtn.setVisibility(View.VISIBLE);
		allBikeViewBtn.setVisibility(View.GONE);
	}
	
	protected void onBackSide() {
		super.onBackSide();
		refreshBikeInfoBtn.setVisibility(View.GONE);
		allBikeViewBtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void initMenuBar() {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		layout.weight = 1;
		// init bottom buttons
		searchNearbyBtn = new WBBottomBtn(this, "搜附近", R.drawable.icon_locate, 1);
		favBikeStationBtn = new WBBottomBtn(this, "收藏", R.drawable.icon_bookmark, 1);
		refreshBikeInfoBtn = new WBBottomBtn(this, "刷新", R.drawable.icon_refresh, 1);
		allBikeViewBtn = new WBBottomBtn(this, "居中", R.drawable.icon_allview, 1);
		// init menu bar
		mBottomLy.addView(searchNearbyBtn, layout);
		mBottomLy.addView(favBikeStationBtn, layout);
		mBottomLy.addView(refreshBikeInfoBtn, layout);
		mBottomLy.addView(allBikeViewBtn, layout);
		mBottomLy.setVisibility(View.VISIBLE);
		// bottom button onclick listener
		searchNearbyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a current location fix, only the failure message is shown and the list
				// is left untouched.
				if (WBLocationManager.getCurLocation()==null)
					mUtils.showLong(R.string.location_fail);
				else {
					clearBicycleStations();
					// When the map is visible, the location goes to the map as a curlocation
					// message; stations on the map side are requested from processJsMsg when a
					// setmylocation or settarlocation message arrives.
					if (mMapView.getVisibility()==View.VISIBLE){
						mMapView.doSendMsgToJs("curlocation", new MyLocation((float)WBLocationManager.getCurLocation().getLongitude(),(float)WBLocationManager.getCurLocation().getLatitude()));
					}else {
						// Array order is longitude, latitude, radius, matching what processJsMsg
						// builds for the same call.
						double locCoordinate[] = new double[] {
							WBLocationManager.getBaiduLocation().getLongitude(),
							WBLocationManager.getBaiduLocation().getLatitude(),
							range};
						getNearByStations(locCoordinate);
					}
				}
			}
		});
		
		favBikeStationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored during a pull refresh. Favorites are stored per user id, so a
				// user who is not logged in is sent to login instead.
				if (!mBikeStationListView.isRefreshing()) {
					if (!mUtils.getUserManager().isLogin()) {
						mUtils.showShort("请先登录");
						Intent login = new Intent(WBBicycleAct.this,WBLoginAct.class);
						startActivity(login);
					} else  {
						showBikeFavorites();
					}
				}
			}
		});
		refreshBikeInfoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBicycleStations != null && mBicycleStations.size()>0) {
					// Shows the pull indicator first; doRefreshStationInfo passes false, so the
					// reply handler is the one that hides it.
					mBikeStationListView.setRefreshing();
					doRefreshStationInfo();
				} else {
					mUtils.showShort("没有任何公共自行车站点!");
				}
			}
		});
		allBikeViewBtn.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				if (mBicycleStations != null && mBicycleStations.size()>0) {
					// tarlocationview asks the map to fit its view to the current markers.
					mMapView.doSendMsgToJs("tarlocationview", new Object());
				} else {
					mUtils.showShort("地图上没有任何公共自行车站点!");
				}
			}
		});
	}
	
	/**
	 * With no tags it only shows a toast. A single tag is loaded directly and named in a toast,
	 * and two or more tags open a chooser dialog whose item index selects from the same favorTags
	 * list.
	 */
	private void showBikeFavorites() {
		final List<String> favorTags = mBikeApi.getBikeFavoriteTags(null);
		final int num = favorTags.size();
		if (num<=0) {
			mUtils.showShort("尚未收藏！");
		} else if (num==1) {
			clearBicycleStations();
			String tag = favorTags.get(0);
			getBikeFavorites(tag);
			mUtils.showShort("组别: "+tag);
		} else {
			final String items[] = new String[num];
			for (int i=0; i<num; i++) {
				items[i] = favorTags.get(i);
			}
			AlertDialog tagDialog = new AlertDialog.Builder(this)
				.setTitle("收藏组别")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						clearBicycleStations();
						getBikeFavorites(favorTags.get(item));
						dialog.cancel();
					}
				})
				.create();
			tagDialog.getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));
			tagDialog.show();
		}
	}
	
	/**
	 * Queries by example on user id, current region code and tag, so favorites from other regions
	 * or tags are excluded. Entries whose stored station is null are skipped. Passing true then
	 * asks the server for live counts, since stored stations carry whatever counts were saved.
	 */
	private void getBikeFavorites(String favorTag) {
		MoBicycleFavor matchFavor = new MoBicycleFavor();
		matchFavor.setUserId(mUserMng.getLoginUserData().getId());
		matchFavor.setArea(mRegionMng.getCurrentRegion().getRegionCode());
		matchFavor.setFavoriteTag(favorTag);
		List<MoBicycleFavor> favorList = mBikeFavorDao.queryForMatching(matchFavor);
		mBicycleStations = new ArrayList<MoBicycle>();
		for (MoBicycleFavor favorite : favorList) {
			if (favorite.getBikeStation() != null) {
				mBicycleStations.add(favorite.getBikeStation());
			}
		}
		onBikeStationChanged(true);
	}
	
	private void queryStations(List<MoBicycle> bicycles){
		queryStations(bicycles, true);
	}
	
	/**
	 * Sends the station ids in list order. isShowProgressbar false marks the pull-to-refresh path,
	 * and both success and server error then end the pull indicator.
	 */
	private void queryStations(List<MoBicycle> bicycles, final boolean isShowProgressbar){
		WBNetHandler wbNetHandler = new WBBaseAct.BaseServerMsgHandler(){
			@Override
		    public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				if(!isShowProgressbar){
					mBikeStationListView.onRefreshComplete();
				}
				if(modelObj!=null){
					List<MoBicycle> replyStations = (List<MoBicycle>)modelObj;
					if(replyStations.size() > 0 && mBicycleStations != null){
						// Reply entries are matched to list entries by index and applied only when
						// the gids agree, so a reply in a different order, or a list replaced
						// meanwhile, leaves mismatched rows unchanged.
						for(int i = 0; i < replyStations.size(); i++){
							MoBicycle bicycleSta = mBicycleStations.get(i);
							if(bicycleSta.getGid().equals(replyStations.get(i).getGid())){
								// Free is derived from capacity minus the new last count: capacity
								// 30 with reply last 12 gives free 18.
								bicycleSta.setFree(bicycleSta.getCapacity() - replyStations.get(i).getLast());
								bicycleSta.setLast(replyStations.get(i).getLast());
								bicycleSta.setRtUpdateTime( new Date());
								mBicycleStations.set(i, bicycleSta);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
			@Override
			public void serverErr(int what, Object errorMsg) {
				super.serverErr(what, errorMsg);
				if(!isShowProgressbar){
					mBikeStationListView.onRefreshComplete();
				}
			}
		};
		mBikeApi.setHandler(wbNetHandler);
		List<String> stationIds = new ArrayList<String>();
		for(int i = 0; i < bicycles.size(); i++){
			stationIds.add(bicycles.get(i).getGid());
		}
		mBikeApi.getBikeStations(stationIds, isShowProgressbar);
	}
	
	/**
	 * Stations with a zero longitude or latitude get no marker and are named in mapAlertText
	 * instead. For example, stations A and B without coordinates produce "站点: A,B" followed by the
	 * suffix below. The remaining points are sent as markers, and the map is then fitted to them.
	 */
	private void showStationMap() {
		if (mBicycleStations == null || mBicycleStations.size()<1)
			return;
		
		mapAlertText = null;
		GeoPoint stationPoint;
		MoBicycle bicycleStation;
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (int i = 0; i<mBicycleStations.size(); i++) {
			bicycleStation = mBicycleStations.get(i);
			if (bicycleStation.getLon() != 0 && bicycleStation.getLat() != 0) {				
				stationPoint = new GeoPoint(bicycleStation.getGid(), bicycleStation.getName(), 
						bicycleStation.getLon(), bicycleStation.getLat());
				points.add(stationPoint);
			} else {
				if(mapAlertText==null) {
					mapAlertText = "站点: " + bicycleStation.getName();
				} else {
					mapAlertText += "," + bicycleStation.getName();
				}
			}
		}
		
		if (mapAlertText!=null) {
			mapAlertText+= " 经纬度信息不存在, 无法在地图中显示";
		}
		
		mMapView.doSendMsgToJs("setspotmarker", points);
		// 设置自适应窗口
		mMapView.doSendMsgToJs("tarlocationview", new Object());
	}
	
	private void showStationDetail() {
		// Toast text with name, borrowable and returnable counts; the contact line is added only
		// when the contact is neither null nor "-".
		String info = "站名："+mBicycleStationInfo.getName()+
				"\n可借："+mBicycleStationInfo.getLast() +
				"\n可还："+mBicycleStationInfo.getFree();
		if (mBicycleStationInfo.getContact() != null && !"-".equals(mBicycleStationInfo.getContact())) {
			info += "\n联系方式："+mBicycleStationInfo.getContact();
		}
		mUtils.showLong(info);
	}
	
	/**
	 * Setting the list to null makes getCount return 0, so the list empties on notify; the map is
	 * told to reset its markers as well.
	 */
	private void clearBicycleStations(){
		mBicycleStations = null;
		adapter.notifyDataSetChanged();
		mMapView.doSendMsgToJs("reset", new Object());
	}
	
	/**
	 * For showspotdetail, the station is looked up by the JSON "id" (the last matching gid wins)
	 * and its live counts are fetched. For setmylocation or settarlocation, lng and lat are read
	 * and a nearby search runs with the current range. Any exception, such as a bad cast, a JSON
	 * error or a null list, is printed and the message is dropped.
	 */
	private WBMapView.JSMsgListener mJSHandler=new WBMapView.JSMsgListener() {

		@Override
		public void processJsMsg(String type, Object value) {
			try {
				if (type.equals("showspotdetail")) {
					Log.d(tagClassName, value.toString());
					mBicycleStationInfo = null;
					String stationId = ((JSONObject)value).getString("id");
					for (int i=0; i<mBicycleStations.size();i++) {
						if (stationId.equals(mBicycleStations.get(i).getGid()))
							mBicycleStationInfo = mBicycleStations.get(i);
					}
					if (mBicycleStationInfo!=null) {
						querySingleStation();
					}
				} else if(type.equals("setmylocation") || type.equals("settarlocation")){
					Double lon = ((JSONObject)value).optDouble("lng");
					Double lat = ((JSONObject)value).optDouble("lat");
					double locCoordinate[] = new double[] {
							lon, lat, range };
					getNearByStations(locCoordinate);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 关闭地图触控并移除JS消息监听
	 */
	private void resetJSHandler(){
		mMapView.doSendMsgToJs("enabletouch", false);
		mMapView.removeJSMsgListener(mJSHandler);
		// After this the map no longer delivers messages here.
		mJSHandler = null;
		try {
			Thread.sleep(SLEEP_AFTER_JS_RESET);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
    	    e.printStackTrace(new PrintWriter(sw));
    	    Log.e("", sw.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Map cleanup runs before super.onDestroy, while mMapView can still take messages.
		resetJSHandler();
		mMapView.setTagView(null, null);
		mBikeFavorDao = null;
		super.onDestroy();
	}
	
	private BaseAdapter adapter = new BaseAdapter() {

		// A newly inflated row starts with "unknown" placeholders, which updateStationInfoListView
		// then overwrites with the bound station's data; a recycled row only has its texts
		// replaced.
		public View getView(int position, View convertView, ViewGroup parent) {
			RTStationView holder = null;
			if (convertView != null) {
				holder = (RTStationView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBBicycleAct.this).inflate(R.layout.wb_bike_station_list_item, null);
				holder = new RTStationView();
				holder.mCaption = (TextView) convertView.findViewById(R.id.list_item_caption);
				holder.mTag = (TextView) convertView.findViewById(R.id.list_item_tag);
				holder.bikeStatusView = (TextView) convertView.findViewById(R.id.list_item_bike_status);
				holder.updateTimeView = (TextView) convertView.findViewById(R.id.list_item_update_time);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.list_item_progress);
				holder.bikeStatusView.setText(String.format(BIKE_STATUS_FORMAT, "未知", "未知"));
				holder.updateTimeView.setText("未更新");
				convertView.setTag(holder);
			}
			MoBicycle bs = mBicycleStations.get(position);
			updateStationInfoListView(holder, bs);
			holder.mCaption.setText(bs.getName());
			holder.mTag.setText("借还时间："+bs.getServiceTime());
			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return mBicycleStations != null ? mBicycleStations.get(position) : null;
		}

		// Returns 0 while the list is null, so a cleared list is drawn empty without an index
		// error.
		public int getCount() {
			return mBicycleStations != null ? mBicycleStations.size() : 0;
		}

	};
	
	/**
	 * The progress bar runs from 0 to capacity and is filled to the borrowable count, so capacity
	 * 20 with last 5 is a quarter full. A missing update time shows as unknown.
	 */
	private void updateStationInfoListView(RTStationView holder, MoBicycle bs){
		holder.bikeStatusView.setText(String.format(BIKE_STATUS_FORMAT, bs.getLast(), bs.getFree()));
		holder.progress.setMax(bs.getCapacity());
		holder.progress.setProgress(bs.getLast());
		String rtUpdateTime;
		if(bs.getRtUpdateTime() != null){
			rtUpdateTime = new SimpleDateFormat(UPDATE_TIME_FORMAT).format(bs.getRtUpdateTime());
		}else{
			rtUpdateTime = "未知";
		}
		holder.updateTimeView.setText("更新于"+rtUpdateTime);
	}
	
	/**
	 * Fetches live counts for mBicycleStationInfo alone. On a reply, the counts are updated, a
	 * toast shows the details and the list row is redrawn; this handler adds nothing on server
	 * error.
	 */
	private void querySingleStation(){
		WBNetHandler wbNetHandler = new WBBaseAct.BaseServerMsgHandler(){
			@Override
		    public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				if(modelObj!=null){
					List<MoBicycle> bicyleStations = (List<MoBicycle>)modelObj;
					// Only the first reply entry is used; an empty reply keeps the listed counts.
					// mBicycleStationInfo is the same object as the list entry, so the list shows
					// the new counts after notifyDataSetChanged.
					if(!bicyleStations.isEmpty()) updateRTInfo(bicyleStations.get(0));
					Log.i("coordinat", String.valueOf(mBicycleStationInfo.getLon())+":"+mBicycleStationInfo.getLat());
					showStationDetail();
					adapter.notifyDataSetChanged();
				}
			}
		};
		List<String> stationIds = new ArrayList<String>();
		stationIds.add(mBicycleStationInfo.getGid());
		mBikeApi.setHandler(wbNetHandler);
		mBikeApi.getBikeStations(stationIds);
	}
	
	/**
	 * A matching page replaces the whole list. Its counts arrive with the result, so
	 * doCompleteStations only derives free and stamps the time, and false skips a second count
	 * query. Replies that are not a MoBicyclePage are ignored.
	 */
	private void searchStation(String bikeStationName){
		WBNetHandler wbNetHandler = new WBBaseAct.BaseServerMsgHandler(){
			@Override
		    public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				if(modelObj instanceof MoBicyclePage){
					MoBicyclePage bicyclePage = (MoBicyclePage)modelObj;
					mBicycleStations = bicyclePage.getResult();
					doCompleteStations();
					onBikeStationChanged(false);
				}
			}
		};
		mBikeApi.setHandler(wbNetHandler);
		// The page arguments "0" and "50" are passed as strings.
		mBikeApi.getBikeStationPage(bikeStationName, "0", "50");
	}
	
	/**
	 * locCoordinate is longitude, latitude, radius. Only an ArrayList reply replaces the list, and
	 * any other reply type leaves the current stations in place.
	 */
	private void getNearByStations(double[] locCoordinate){
		WBNetHandler wbNetHandler = new WBBaseAct.BaseServerMsgHandler(){
			@Override
		    public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				if(modelObj instanceof ArrayList){
					mBicycleStations = (List<MoBicycle>)modelObj;
					doCompleteStations();
					onBikeStationChanged(false);
				}
			}
		};
		mBikeApi.setHandler(wbNetHandler);
		mBikeApi.getNearByBikeStations(locCoordinate);
	}
	
	/**
	 * Redraws the list and markers. A live count query follows only when update is true and
	 * stations exist, which is the favorites path.
	 */
	private void onBikeStationChanged(boolean update){
		adapter.notifyDataSetChanged();
		showStationMap();
		if(update && mBicycleStations != null && mBicycleStations.size()>0){
			queryStations(mBicycleStations);
		}
	}

	/**
	 * Derives each station's free count from its own capacity and last, such as capacity 25 and
	 * last 10 giving free 15, and stamps the current time. mBicycleStations must not be null here.
	 */
	private void doCompleteStations(){
		MoBicycle station;
		for(int i = 0; i < mBicycleStations.size(); i++){
			station = mBicycleStations.get(i);
			station.setFree(station.getCapacity()-station.getLast());
			station.setRtUpdateTime(new Date());
		}
	}
	
	/**
	 * Orders stations by name, case-insensitive and descending, because the comparison is negated:
	 * "apple" sorts after "Banana". Null stations and null names sort after named ones, and two
	 * unnamed stations compare equal.
	 */
	class StationNameCompara implements Comparator<MoBicycle> {

		@Override
		public int compare(MoBicycle lhs, MoBicycle rhs) {
			int result = 0;
			if ((lhs == null || lhs.getName() == null)) {
				if (rhs == null || rhs.getName() == null) {
					result = 0;
				} else {
					result = 1;
				}
			} else {
				if (rhs == null || rhs.getName() == null) {
					result = -1;
				} else {
					result = -lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}
			return result;
		}
		
	}
}

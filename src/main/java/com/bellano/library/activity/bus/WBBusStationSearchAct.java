/*
 * Searches bus stations by name and shows them in a two-page ViewFlipper: page 0 lists matching
 * stations, and page 1 lists the lines through the chosen station. The search button sends the
 * trimmed name to the regional server. The reply is merged by station name into mBusStations,
 * which backs the station adapter. Tapping a station points mBusLines at that station's line list
 * and slides to page 1. Tapping a line loads its details from the local ORMLite table or, failing
 * that, from the server, and then opens the line content screen. A right swipe or the back button
 * returns to page 0.
 */
package com.bellano.library.activity.bus;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.bus.MoBusStationPage;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;
import com.bellano.library.view.Listener.WBTextWatch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 公交站点查询
 */
public class WBBusStationSearchAct extends WBBusBaseLyAct implements GestureDetector.OnGestureListener, View.OnTouchListener{


	private static final String ACTIVITY_TITLE = "站点查询";
	/**
	 * A right fling must travel more than this many pixels horizontally, and also exceed
	 * FLING_MIN_VELOCITY in pixels per second, before the station page is shown again.
	 */
	private final static int FLING_MIN_DISTANCE = 100;
	private final static int FLING_MIN_VELOCITY = 200;

	/**
	 * server
	 * **/
	private String mServer;
	/**
	 * A value of 0 means no region is known, so both network requests return without sending
	 * anything.
	 */
	private int mRegionCode;
	private ViewFlipper mFlipper;
	private GestureDetector mGestureDetector;
	/**站点*/
	private EditText mStationEdit;
	private ListView mBusStationList;
	private ListView mBusLineList;

	/**
	 * Holds one entry per distinct station name. It is rebuilt from mSearchResult by
	 * mergeBusStationsFromResult and read by mBusStationAdapter.
	 */
	private List<MoBusStationInfo> mBusStations;
	/**
	 * Holds no copy of its own: a station click points it at that station's own line list, which
	 * mBusLineAdapter then shows.
	 */
	private List<MoBusLineInfo> mBusLines;
	private List<MoBusStationInfo> mSearchResult;

	private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineInfoDao;
	/**
	 * Holds the line last loaded from the database or the network; onObtainBusLineInfo puts it
	 * into the Bundle for the next screen.
	 */
	private MoBusLineInfo mBusLineInfo;


	/**
	 * 要初始化一些界面中的控件及其它对象
	 */
	protected void initView() {
		super.initView();
		// The activity is both the gesture listener and the flipper's touch listener. onTouch
		// hands every event to this detector, and onFling reacts to swipes.
		mGestureDetector = new GestureDetector(this);
		LayoutInflater.from(this).inflate(R.layout.wb_bus_station_search, mBodyLy, true);
		findViewById(R.id.station_search_edit).setBackgroundResource(R.color.bus_color);
		mFlipper=(ViewFlipper)this.findViewById(R.id.flipper);
		mFlipper.setOnTouchListener(this);
		// onDown returns false, so the detector does not claim ACTION_DOWN. Making the flipper
		// long-clickable lets the flipper's own touch handling take the down event, so the later
		// move and up events still reach onTouch and a fling can be detected.
		mFlipper.setLongClickable(true);
		/**站点名称*/
		mStationEdit = (EditText)findViewById(R.id.base_edit);
		mStationEdit.setHint(R.string.hint_bus_station);
		mStationEdit.addTextChangedListener(
				new WBTextWatch(mUtils,R.string.search_text_valid_char));
		/**站点列表*/
		mBusStationList =(ListView)findViewById(R.id.bus_station_list).
				findViewById(R.id.base_list_body);
		mBusStationList.setAdapter(mBusStationAdapter);
		mBusStationList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				// Every station in mBusStations has at least one line, because the merge skips
				// results without lines, so the line page is never opened empty from here.
				mBusLines = mBusStations.get(
						position).getBusLineList();
				mBusLineAdapter.notifyDataSetChanged();
				showBusLineList();
					
			}
			
		});
		/**线路列表*/
		mBusLineList =(ListView)findViewById(R.id.bus_line_list).
				findViewById(R.id.base_list_body);
		mBusLineList.setAdapter(mBusLineAdapter);
		mBusLineList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			public void onItemClick(AdapterView<?> parent, 
						View view, int position, long id) {
				MoBusLineInfo busLine = mBusLines.get(position);
				getBusLineInfo(busLine.getId());		
			}
						
		});
		
	}	
	/**
	 * 在这个方法里完成一些model中数据模型的初始化
	 */
	protected void initModelData() {
		super.initModelData();
		MoRegion region = mUtils.getRegionManager().getCurrentRegion();
		mServer = region.getServerAddress();
		mRegionCode = region.getRegionCode();
		
	}
	/**
	 * 对顶部抬头进行初始化
	 */
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle(ACTIVITY_TITLE);
		mRightBtn.setText("搜索");
		mRightBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Blank or all-space input only shows a short prompt, and no request is made.
				if(mStationEdit.getText().toString()==null||
						mStationEdit.getText().toString().trim().length()<1){
					mUtils.showShort("请输入站点名称");
					return;
				}
				queryBusStationFromName(mStationEdit.getText().toString().trim());
				
			}
			
		});
	}
	/**
	 * 处理back事件
	 */
	@Override
	public void backBtnClick() {
		// Page 1 (the line list) steps back to the stations; only on page 0 does back leave the
		// activity.
		if(mFlipper.getDisplayedChild()>0){
			showBusStationList();
		}else{
			super.backBtnClick();
		}
	}
	
	private void queryBusStationFromName(String stationName){
		if(mServer==null||mRegionCode==0){
			return;
		}
		try {
			// The name is percent-encoded as UTF-8 before it goes into the URL template. The
			// region code, the encoded name, 0 and 100 fill the template's placeholders in that
			// order.
			stationName=URLEncoder.encode(stationName, "utf-8");
			String url = String.format(NetDef.getServerUrl(
					mServer, NetDef.BUS_STATION_FROM_NAME),
					mRegionCode,stationName,0,100);
			ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){

				@Override
				public void handleMessage(Object modelObj) {
					if(modelObj instanceof MoBusStationPage){
						mSearchResult=((MoBusStationPage)modelObj).getResult();
						
						// An empty reply leaves the earlier station list and page unchanged. The
						// base handler still runs afterwards in every case.
						if(!mSearchResult.isEmpty()){
							mergeBusStationsFromResult();
							mBusStationAdapter.notifyDataSetChanged();
							showBusStationList();
						}
					}
					super.handleMessage(modelObj);
				}
				
			}, url,WBApi.REST, MoBusStationPage.class);
			reqNetData(param);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Groups the raw results by exact station name. Results with a null or empty line list are
	 * dropped. The first result for a name gets a new entry holding a copy of its line list, and
	 * later results with that name append their lines to that copy, so the reply's own lists are
	 * never changed. For example, two results named "A" carrying lines [5] and [5, 12] become one
	 * entry "A" with three line objects.
	 */
	private void mergeBusStationsFromResult(){
		if(mBusStations==null){
			mBusStations=new ArrayList<MoBusStationInfo>();
		}
		// Cleared on each search, so only the latest reply is shown and results never pile up
		// across searches.
		mBusStations.clear();
		
		for(MoBusStationInfo result:mSearchResult){
			if(result.getBusLineList()!=null&& result.getBusLineList().size()>=1){
				boolean match = false;
				for(MoBusStationInfo station:mBusStations){
					if(station.getStationName().
							equals(result.getStationName())){
						match=true;
						station.getBusLineList().addAll(
								result.getBusLineList());
					}
				}
				if(!match){
					MoBusStationInfo station = new MoBusStationInfo();
					station.setStationName(result.getStationName());
					station.setBusLineList(new ArrayList<MoBusLineInfo>(
							result.getBusLineList()));
					mBusStations.add(station);
				}
			}
				
		}
		// Each station's lines are sorted with MoBusLineInfo's own ordering. The names are then
		// collected in that order, keeping each one only once. In the example above, "A" keeps
		// three line objects but gets names 5 and 12 once each.
		for(MoBusStationInfo station:mBusStations){
			Collections.sort(station.getBusLineList());
			List<String> busLineNames=new ArrayList<String>();
			for(MoBusLineInfo line:station.getBusLineList()){
				if(!busLineNames.contains(line.getLineName())){
					busLineNames.add(line.getLineName());
				}
			}
			station.setBusLineNames(busLineNames);
			
		}
	}
	
	private BaseAdapter mBusStationAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			// Returns 0 until the first non-empty search fills mBusStations.
			return (mBusStations!=null&&!mBusStations.isEmpty())?
					mBusStations.size():0;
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
				convertView = LayoutInflater.from(
						WBBusStationSearchAct.this).inflate(
						R.layout.wb_bus_transfer_item,null);
				hv = new WBBaseAct.HandleView();
				hv.mCaption=(TextView)convertView.findViewById(
						R.id.bus_transfer_item_caption);
				hv.mTag=(TextView)convertView.findViewById(
						R.id.bus_transfer_item_text);
				convertView.setTag(hv);
			}
			MoBusStationInfo busStation =mBusStations.get(position);
			hv.mCaption.setText(busStation.getStationName());
			// get(0) is safe because the merge only keeps stations with at least one line, so the
			// name list is never empty. With names 5 and 12 the text becomes "5路,  12路".
			String busLines =busStation.getBusLineNames().get(0)+"路";
			for(int i =1;i<busStation.getBusLineNames().size();i++){
				String lineName =busStation.getBusLineNames().get(i);
				busLines+=",  "+lineName+"路";
			}
			hv.mTag.setText(busLines);
			return convertView;
		}
		
	};
	
	private BaseAdapter mBusLineAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return (mBusLines!=null&& !mBusLines.isEmpty())?
					mBusLines.size():0;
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
				// A recycled row already has its holder in the tag, so the lookups and layout
				// changes below are done only once per row view.
				hv = (WBBaseAct.HandleView) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(WBBusStationSearchAct.this).inflate(
						R.layout.list_item,null);
				hv = new WBBaseAct.HandleView();
				hv.mIcon=(ImageView)convertView.findViewById(R.id.list_item_icon);
				hv.mCaption = (TextView)convertView.findViewById(R.id.list_item_caption);
				hv.mTag = (TextView)convertView.findViewById(R.id.list_item_tag);
				hv.mRightIcon=(ImageView)convertView.findViewById(R.id.list_item_icon_right);
				hv.mIcon.setVisibility(View.GONE);
				hv.mRightIcon.setVisibility(View.GONE);
				hv.mTag.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams rLayout=
				(RelativeLayout.LayoutParams)hv.mTag.getLayoutParams();
				// Pins the start-to-end station text to the right edge of the row, with the line
				// name on the left.
				rLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				hv.mTag.setLayoutParams(rLayout);
				
				
				convertView.setTag(hv);
			}
			MoBusLineInfo busLine=mBusLines.get(position);
			hv.mCaption.setText(busLine.getLineName());
			hv.mTag.setText(busLine.getStartStationName()+" - "
					+busLine.getEndStationName());
			return convertView;
		}
	};
	/**
	 * Looks the line up by id in the local table first; only when no row exists does it go to the
	 * network.
	 */
	public void getBusLineInfo(String busLineId){
		mBusLineInfoDao =mUtils.getDatabaseHelper().getRuntimeExceptionDao(
				MoBusLineInfo.class);
		mBusLineInfo=mBusLineInfoDao.queryForId(busLineId);
		if(mBusLineInfo==null){
			getBusLineFromNet(busLineId);
		}else{
			Log.i(getClass().getSimpleName(),mBusLineInfo.getLineName());
			onObtainBusLineInfo();
			// The DAO reference is dropped after a local hit. The network handler fetches it again
			// if it is null, so either path works in any order.
			mBusLineInfoDao = null;
		}
		
	}
	
	/**
	 * 从网络获取路线详细信息
	 * @param busLineId
	 */
	public void getBusLineFromNet(String busLineId){
		if(mServer==null||mRegionCode==0){
			return;
		}
		String url = String.format(NetDef.getServerUrl(
				mServer, NetDef.BUSLINE_DETAIL),
				mRegionCode,busLineId);
		ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){

			@Override
			public void handleMessage(Object modelObj) {
				// Unlike the station search, the base handling runs first here, and the line is
				// then stored through BusCfgDao so the next tap on it finds it locally.
				super.handleMessage(modelObj);
				if(modelObj instanceof MoBusLineInfo){
					mBusLineInfo=(MoBusLineInfo)modelObj;
					if(mBusLineInfoDao==null){
						mBusLineInfoDao =
								mUtils.getDatabaseHelper().getRuntimeExceptionDao(
										MoBusLineInfo.class);
					}
					BusCfgDao.saveBusLineDetail(mBusLineInfo, mBusLineInfoDao);
					Log.i(getClass().getSimpleName(),mBusLineInfo.getLineName());
					onObtainBusLineInfo();
				}
			
			}
		}, url,WBApi.REST, MoBusLineInfo.class);
		reqNetData(param);
	}
	public void onObtainBusLineInfo(){
		// Passes the whole line object as a Serializable under the key "busline", so MoBusLineInfo
		// must stay Serializable.
		Bundle bundle = new Bundle();
		bundle.putSerializable("busline",mBusLineInfo);
		mUtils.getActManager().toBusLineContent(this, bundle);
		
	}
	
	private void showBusLineList(){
		// Only moves forward from page 0; with two pages, repeated taps cannot go past the line
		// list.
		if(mFlipper.getDisplayedChild()<=0){
			mFlipper.setInAnimation(inFromRightAnimation()); 
	        mFlipper.setOutAnimation(outToLeftAnimation()); 
	        mFlipper.showNext();
		}
	}
	private void showBusStationList(){
		if(mFlipper.getDisplayedChild()>0){
			mFlipper.setInAnimation(inFromLeftAnimation()); 
	        mFlipper.setOutAnimation(outToRightAnimation()); 
	        mFlipper.showPrevious();
		}
	}
	/**
	 * The four animation builders below slide a page by the parent's full width over 500 ms with
	 * an accelerating curve. Pairing "in from right" with "out to left" moves the view forward,
	 * and the mirrored pair moves it back.
	 */
	private Animation inFromRightAnimation() 
	    { 
	    Animation inFromRight = new TranslateAnimation( 
	            Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, 
	            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
	            ); 
	    inFromRight.setDuration(500); 
	    inFromRight.setInterpolator(new AccelerateInterpolator()); 
	    return inFromRight; 
	    } 
	private Animation outToLeftAnimation() 
	    { 
	    Animation outtoLeft = new TranslateAnimation( 
	            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f, 
	            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
	    ); 
	    outtoLeft.setDuration(500); 
	    outtoLeft.setInterpolator(new AccelerateInterpolator()); 
	    return outtoLeft; 
	    } 
	  
	private Animation inFromLeftAnimation() 
	    { 
	    Animation inFromLeft = new TranslateAnimation( 
	            Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f, 
	            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
	            ); 
	    inFromLeft.setDuration(500); 
	    inFromLeft.setInterpolator(new AccelerateInterpolator()); 
	    return inFromLeft; 
	    } 

	private Animation outToRightAnimation() 
	    { 
	    Animation outtoRight = new TranslateAnimation( 
	            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f, 
	            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f 
	    ); 
	    outtoRight.setDuration(500); 
	    outtoRight.setInterpolator(new AccelerateInterpolator()); 
	    return outtoRight; 
	    } 
	
	
	


	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// dx is measured from the down event to the up event. For example, moving from x=50 to
		// x=200 gives 150, which is more than 100, so a fast enough swipe counts as a right fling
		// and returns to the station list. Returning false leaves the event unconsumed.
		if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE)
                && (Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
            //Fling left
           
        } else if ((e2.getX()-e1.getX() > FLING_MIN_DISTANCE)
                && (Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
        	 //Fling right
        	 showBusStationList();  
        }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}
	
}

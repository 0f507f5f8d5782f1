/*
 * Shows one bus line as a tabbed panel: a RadioGroup switches which of four children is visible
 * (station list, watched-bus list, tracked-bus detail list, scrollable line graph). The line, the
 * chosen boarding and alighting station indices and the latest real-time bus list live in fields
 * that the three inner adapters read directly. The public update methods replace those fields,
 * then notify the adapters and push the same values to the graph so every panel redraws from
 * shared state. The station context menu only works once registerUpDownStationMenu has run, and it
 * casts the context to an Activity.
 */
package com.bellano.library.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.activity.bus.WBBusLineGraphAct;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBUtils;

import java.util.List;

public class WBBusContentTabList extends LinearLayout {
	/**
	 * Tab keys accepted by setCurrentTab; any other value leaves the checked tab unchanged.
	 */
	public static final int KEY_BUS_STATION_PAGE=1;
	public static final int KEY_WATCH_BUSES_PAGE=2;
	public static final int KEY_TRACK_BUS_PAGE=3;
	public static final int KEY_BUS_GRAPH_PAGE=4;
	private RadioGroup mOptions;
	private FrameLayout mPanel;
	private ListView mStationList;
	private ListView mBusList;
	private ListView mTrackList;
	
	private ScrollBusLineGraphView mGraphView;
	
	private WBBusWatchManager mBusWatchManager;
	private BusStationListAdapter mStationAdapter;
	private WatchedBusListAdapter mBusAdapter;
	private BusTrackInfoListAdapter mTrackAdapter;
		
	private MoBusLineInfo mBusLineInfo;
	/**
	 * Shared by the watched-bus adapter, which shows every element, and the track adapter, which
	 * reads only element 0.
	 */
	private List<MoBusRTInfo> mBusRTData;
	
	/**
	 * -1 means no station chosen; no list position equals -1, so no row gets the up or down icon
	 * until an index is set.
	 */
	private int mUpStationIndex;
	private int mDownStationIndex;
	private Context mCtx;
	
	/**
	 * Station taps open the up/down context menu only after registerUpDownStationMenu sets this.
	 */
	private boolean mHaveUpDownStationMenu=false;
	/**
	 * Inflates the layout and looks up the child views. The public constructors chain here, then
	 * set the line before calling initView, because initView hands the line and indices to the
	 * graph.
	 */
	private WBBusContentTabList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mUpStationIndex=mDownStationIndex=-1;
		mCtx=context;		
		
		//layout
		LayoutInflater.from(mCtx).inflate(R.layout.wb_bus_content_list, this,true);
		mOptions=(RadioGroup) findViewById(R.id.bus_options_rg);
		mPanel=(FrameLayout) findViewById(R.id.bus_body_ly);
		mStationList=(ListView) findViewById(R.id.bus_station_list);
		mBusList=(ListView) findViewById(R.id.watched_bus_list);
		mTrackList=(ListView) findViewById(R.id.track_info_list);
		mGraphView=(ScrollBusLineGraphView) findViewById(R.id.bus_line_graph);
		mBusWatchManager=WBBusWatchManager.instance(mCtx);
	}
	
	public WBBusContentTabList(Context context, MoBusLineInfo busline) {
		this(context,(AttributeSet) null);
		mBusLineInfo=busline;
				
		//options
		initView();
		
	}

	public WBBusContentTabList(Context context, MoBusLineInfo busline,int upIndex,int downIndex) {
		this(context,(AttributeSet) null);
		mBusLineInfo=busline;
		mUpStationIndex=upIndex;
		mDownStationIndex=downIndex;
		
		//options
		initView();
		
	}

	/**
	 * Wires the tab listener, creates the three adapters and gives the graph its starting line and
	 * indices.
	 */
	public void initView(){
		mOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.options_station_btn)
				{	
					mStationList.setVisibility(View.VISIBLE);
					
					mBusList.setVisibility(View.GONE);
					mTrackList.setVisibility(View.GONE);
					mGraphView.setVisibility(View.GONE);
					
				}else if(checkedId==R.id.options_bus_btn)
				{	
					mStationList.setVisibility(View.GONE);
					mBusList.setVisibility(View.VISIBLE);
					mTrackList.setVisibility(View.GONE);
					mGraphView.setVisibility(View.GONE);
					
				}else if(checkedId==R.id.options_track_btn)
				{	
					mStationList.setVisibility(View.GONE);
					mBusList.setVisibility(View.GONE);
					mTrackList.setVisibility(View.VISIBLE);
					mGraphView.setVisibility(View.GONE);
					
				}else if (checkedId==R.id.options_graph_btn) 
				{
					mStationList.setVisibility(View.GONE);
					mBusList.setVisibility(View.GONE);
					mTrackList.setVisibility(View.GONE);
					mGraphView.setVisibility(View.VISIBLE);
					
				}
				// Asks the panel to redraw after the children's visibility has been swapped.
				WBBusContentTabList.this.mPanel.invalidate();
			}
		});
        
        mStationAdapter=new BusStationListAdapter();
        mStationList.setAdapter(mStationAdapter);
        // 上面是公交站名表，下面是实时公交列表和跟踪信息
        
        mBusAdapter=new WatchedBusListAdapter();
        mBusList.setAdapter(mBusAdapter);
        
        mTrackAdapter=new BusTrackInfoListAdapter();
        mTrackList.setAdapter(mTrackAdapter);
        
        mGraphView.setBusLineAndUpDown(mBusLineInfo, mUpStationIndex, mDownStationIndex);
        // A tap on the graph shows the line's graph on a screen of its own.
        mGraphView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The line goes to the graph screen as the "busline" extra, so MoBusLineInfo must
				// fit one of Intent's putExtra overloads.
				mCtx.startActivity(new Intent(mCtx, WBBusLineGraphAct.class).putExtra("busline", mBusLineInfo));
			}
		});
        
        
        mStationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// While the watch manager is watching, the tap shows a toast instead of the menu,
				// so the stations cannot change mid-watch.
				if(mHaveUpDownStationMenu)
				{
					if(mBusWatchManager.isWatching()){
						WBUtils.instance(mCtx).showShort("正在查车，无法修改上下车站！请先停止查车");
					}else{
						adapterView.showContextMenuForChild(view);
					}
				}
			}
		});

	}

	/**
	 * Returns true for any touch that reaches this layout itself, so such events are consumed here
	 * and not passed on to the parent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return true;
	}

    
    /**
     * Registering a context-menu listener also lets a long press open the menu. For that reason
     * the builder below repeats the isWatching check and builds nothing while watching.
     */
    public void registerUpDownStationMenu(){
		mStationList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if(!mBusWatchManager.isWatching()){
					menu.setHeaderIcon(android.R.drawable.ic_dialog_info);
					menu.setHeaderTitle("公交站");
					// The cast fails unless the view was built with an Activity context.
					MenuInflater inflater=((Activity)mCtx).getMenuInflater();
					inflater.inflate(R.menu.wb_bus_station_updown_menu, menu);
					int position=((AdapterView.AdapterContextMenuInfo)menuInfo).position;
					// Items are disabled so the up station cannot come after the down station.
					// Example with 10 stations, up=3, down=7: position 2 disables "down" (2<3),
					// position 3 retitles "up" as a cancel item, and position 8 disables "up"
					// (8>7). The first station can never be a down station and the last can never
					// be an up station.
					if(mUpStationIndex>=0){
						if(position==mUpStationIndex){
							menu.findItem(R.id.up_station).setTitle("取消上车站");
						}
						if(position<mUpStationIndex||position==0){
							menu.findItem(R.id.down_station).setEnabled(false);
						}
					}else{
						if(position==0){
							menu.findItem(R.id.down_station).setEnabled(false);
						}
					}
					if(mDownStationIndex>=0){
						if (position==mDownStationIndex) {
							menu.findItem(R.id.down_station).setTitle("取消下车站");
						}
						if(position>mDownStationIndex||position==mStationAdapter.getCount()-1){
							menu.findItem(R.id.up_station).setEnabled(false);
						}
					}else{
						if(position==mStationAdapter.getCount()-1){
							menu.findItem(R.id.up_station).setEnabled(false);
						}
					}
				}
			}
		});
		mHaveUpDownStationMenu=true;
    }
    
    
	/**
	 * Checking a radio button fires the listener set in initView, which swaps the visible panel.
	 */
	public void setCurrentTab(int tabIndex){
		switch (tabIndex) {
		case KEY_BUS_STATION_PAGE:
			mOptions.check(R.id.options_station_btn);
			break;
		case KEY_WATCH_BUSES_PAGE:
			mOptions.check(R.id.options_bus_btn);
			break;
		case KEY_TRACK_BUS_PAGE:
			mOptions.check(R.id.options_track_btn);
			break;
		case KEY_BUS_GRAPH_PAGE:
			mOptions.check(R.id.options_graph_btn);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Replaces the line and both indices and refreshes the station list and graph. The watched-bus
	 * data is left as it was.
	 */
	public synchronized void changeBusLine(MoBusLineInfo busline,int up,int down){
		mBusLineInfo=busline;
		mUpStationIndex=up;
		mDownStationIndex=down;
		mStationAdapter.notifyDataSetChanged();
		mGraphView.setBusLineAndUpDown(mBusLineInfo, mUpStationIndex, mDownStationIndex);
	}
	
	/**
	 * Leaves the line in place; only the station icons and the graph's markers change.
	 */
	public synchronized void updateUpDownStations(int up,int down){
		mUpStationIndex=up;
		mDownStationIndex=down;
		mStationAdapter.notifyDataSetChanged();
		mGraphView.setUpDownStations(mUpStationIndex, mDownStationIndex);
	}
	
	/**
	 * Updates the bus list and graph but not the track rows; updateTrackBus is the variant that
	 * also refreshes those.
	 */
	public synchronized void updateWatchedBuses(List<MoBusRTInfo> data){
		mBusRTData=data;
		mBusAdapter.notifyDataSetChanged();
		mGraphView.updateBuses(data);
	}
	
	public synchronized void updateTrackBus(List<MoBusRTInfo> data){
		mBusRTData=data;
		mBusAdapter.notifyDataSetChanged();
		// updateData must run before the notify so the rows read the new first bus.
		mTrackAdapter.updateData();
		mTrackAdapter.notifyDataSetChanged();
		mGraphView.updateBuses(data);
	}
	
	/**
	 * Empties the row texts. The row count still follows the watch state, so rows can stay visible
	 * with blank values.
	 */
	public synchronized void clearTrackBus(){
		mTrackAdapter.clearData();
		mTrackAdapter.notifyDataSetChanged();
	}

	//Adapter
	public class BusStationListAdapter extends BaseAdapter
    {    
        @Override
        public int getCount() 
        {
        	// With no line set the list shows no rows, and getView is never asked to read
        	// stations.
        	return mBusLineInfo!=null?mBusLineInfo.getStations().size():0;
        } 
        
        @Override
        public Object getItem(int position) 
        { 
            // Items are their own positions; rows are built from the outer fields, not from
            // getItem.
            return position;
        } 
    
        @Override
        public long getItemId(int position) 
        { 
            return position; 
        } 

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {  
        	WBBaseAct.HandleView hv=null;
            if(convertView!=null){
            	hv=(WBBaseAct.HandleView) convertView.getTag();
            }else{
                convertView=LayoutInflater.from(mCtx).inflate(R.layout.wb_bus_list_item,null);
                
                hv=new WBBaseAct.HandleView();
                hv.mIcon=(ImageView) convertView.findViewById(R.id.bus_list_icon);
                hv.mIconText=(TextView) convertView.findViewById(R.id.bus_list_icon_text);
                hv.mCaption=(TextView) convertView.findViewById(R.id.bus_list_item_caption);
                hv.mTag=(TextView) convertView.findViewById(R.id.bus_list_item_tag);
                // Station rows use only the caption; the tag text is hidden.
                hv.mTag.setVisibility(View.GONE);
                convertView.setTag(hv);
            }

            // Order sets priority: up, then down, then first, then last. If the up station is
            // index 0, it shows the up icon, not the begin icon.
            if(position==mUpStationIndex){
            	hv.mIcon.setImageResource(R.drawable.station_up);
            }else if (position==mDownStationIndex) {
				hv.mIcon.setImageResource(R.drawable.station_down);
			}else if (position==0) {
				hv.mIcon.setImageResource(R.drawable.begin);
			}else if (position==getCount()-1) {
				hv.mIcon.setImageResource(R.drawable.end);
			}else {
				hv.mIcon.setImageResource(R.drawable.station);
			}
            // Shows the 1-based station number, so position 0 reads "1".
            hv.mIconText.setText(String.valueOf((position+1)));
            hv.mCaption.setText(mBusLineInfo.getStations().get(position).getStationName());
            return convertView;
        } 
    }    
    
	public class WatchedBusListAdapter extends BaseAdapter
    {    
        @Override
        public int getCount() 
        {
        	return mBusRTData!=null?mBusRTData.size():0;
        } 
        
        @Override
        public Object getItem(int position) 
        { 
            return position;
        } 
    
        @Override
        public long getItemId(int position) 
        { 
            return position; 
        } 
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {   
        	WBBaseAct.HandleView hv=null;
            if(convertView!=null){
            	hv=(WBBaseAct.HandleView) convertView.getTag();
            }else{
                convertView=LayoutInflater.from(mCtx).inflate(R.layout.wb_bus_list_item,null);
                
                hv=new WBBaseAct.HandleView();
                hv.mIcon=(ImageView) convertView.findViewById(R.id.bus_list_icon);
                hv.mIconText=(TextView) convertView.findViewById(R.id.bus_list_icon_text);
                hv.mCaption=(TextView) convertView.findViewById(R.id.bus_list_item_caption);
                // Bus rows show the id and distance tag instead of the caption.
                hv.mCaption.setVisibility(View.GONE);
                hv.mTag=(TextView) convertView.findViewById(R.id.bus_list_item_tag);
                
                hv.mRightBtn=(Button) convertView.findViewById(R.id.take_bus_btn);
                convertView.setTag(hv);
            }

            // The line-watch state is an exact match, while tracking is any state with the
            // MASK_TRACK_BUS bit set. In any other state the icon and button text are left
            // unchanged.
            if(mBusWatchManager.getState()==WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE){
            	hv.mIcon.setImageResource(R.drawable.bus);
            	hv.mRightBtn.setText("我要坐");
            }else if ((mBusWatchManager.getState()&WBBusWatchManager.BusWatchState.MASK_TRACK_BUS)>0) {
				hv.mIcon.setImageResource(R.drawable.bus_tar);
				hv.mRightBtn.setText("不坐了");
			}
            
            // Final so the button listener below can capture this row's bus.
            final MoBusRTInfo data=mBusRTData.get(position);
            hv.mIconText.setText(data.getBusId());
            
                        
            String nameUp=null;
            // The boarding distance is shown only for ON_STATION buses; metres are added only when
            // the line is complete. Example: 3 stations and 850 m gives "3站  850米".
            if(data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)){
	            if(mBusLineInfo.getIsComplete()){
	            	nameUp=data.getStationsToUp()+"站  "+data.getDistanceToUp()+"米";
	            }else{
	            	nameUp=data.getStationsToUp()+"站  ";
	            }
            }else {
            	nameUp="已过站";
			}
            
            String nameDown=null;
            // The alighting distance is shown for every state except CAN_NOT_TAKE.
            if (!data.getSeqState().equals(MoBusRTInfo.StationSeqState.CAN_NOT_TAKE)) {
	            if(mBusLineInfo.getIsComplete()){
	            	nameDown=data.getStationsToDown()+"站  "+data.getDistanceToDown()+"米";
	            }else{
	            	nameDown=data.getStationsToDown()+"站  ";
	            }
			}else {
				nameDown="已过站";
			}

            String format="距离乘车站: <font color=\"#105e80\"><b>%s</b></font><br>距离下车站: <font color=\"#105e80\"><b>%s</b></font>";
            hv.mTag.setText(Html.fromHtml(String.format(format, nameUp,nameDown)));
                        
            // Only an ON_STATION bus gets the button; the background colour marks the state
            // (green, yellow for OFF_STATION, grey otherwise).
            if(data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)){
            	hv.mRightBtn.setVisibility(View.VISIBLE);
            	convertView.setBackgroundColor(Color.rgb(0, 170, 0));
            }else if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.OFF_STATION)) {
				hv.mRightBtn.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.YELLOW);
			}else {
				hv.mRightBtn.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.rgb(192, 192, 192));
			}

            // Set again on each bind because recycled rows must act on the bus now shown, not the
            // one captured earlier.
            hv.mRightBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// When watching the line, a bus before the up station is tracked for boarding.
					// A bus between the up and down stations triggers the toast and spoken alert,
					// then trackOffBus. A bus at or beyond the down station does nothing. When
					// already tracking, the button stops tracking.
					if(mBusWatchManager.getState()==WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE){
						if(data.getIndex()<mUpStationIndex){
							mBusWatchManager.trackOnBus(data.getBusId());
						}else if(data.getIndex()<mDownStationIndex) {
							WBUtils.instance(mCtx).showShort(R.string.passed_up_station_alert);
							WBUtils.playText(mCtx.getString(R.string.passed_up_station_alert));			
							mBusWatchManager.trackOffBus(data.getBusId());
						}
					}else if (
							(mBusWatchManager.getState()&WBBusWatchManager.BusWatchState.MASK_TRACK_BUS)>0) {
						mBusWatchManager.untrackBus();
					}
				}
			});
			return convertView;  
        } 
    }
	
	public class BusTrackInfoListAdapter extends BaseAdapter
    {    
		/**
		 * Six fixed rows; contents runs parallel to captions, and getView indexes both by
		 * position.
		 */
		private String[] captions={"目的","车次","上车","下车","速度","状态"};
		private String[] contents=new String[captions.length];
	
		/**
		 * Builds the row texts from the first bus only; an empty or null list leaves the previous
		 * texts.
		 */
		public void updateData(){
			if(mBusRTData!=null&&mBusRTData.size()>=1){
				MoBusRTInfo info=mBusRTData.get(0);
				contents[0]=info.getCurTarget();
				contents[1]=info.getBusname();
				String strPreviousTimeUp="";
				String strPreviousTimeDown="";
				// At low speed the time is not recomputed but copied from the previous text. In a
				// string built below like "<font …><b>3站  850米  5分钟</b></font>", start is the
				// index of "米". Skipping it and the two spaces gives start+3, so the substring up
				// to "</b>" is "5分钟".
				if("低速".equals(info.getStatus())){
					// If the old text is null, or has no "米" (incomplete line or passed station),
					// the copied time stays empty.
					if(contents[2]!=null){
						int start=contents[2].indexOf("米");
						if(start>-1){
							int end=contents[2].indexOf("</b>",start);
							strPreviousTimeUp=contents[2].substring(start+3, end);
						}
					}
					
					if(contents[3]!=null){
						int start=contents[3].indexOf("米");
						if(start>-1){
							int end=contents[3].indexOf("</b>",start);
							strPreviousTimeDown=contents[3].substring(start+3, end);
						}
					}
				}
				String strUp=null,strDown=null,strTime=null;
				
				if(info.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)){
					if(mBusLineInfo.getIsComplete()){
						if("低速".equals(info.getStatus())){
							strTime=strPreviousTimeUp;
						}else{
							Integer time=info.getTimeToUp();
							// Times over 60 s become whole minutes by integer division: 150 s
							// gives "2分钟". Exactly 60 gives "60秒".
							if (time>60) {
								strTime=Integer.valueOf(time/60).toString()+"分钟";
							}else {
								strTime=time.toString()+"秒";
							}
						}
						strUp=Integer.valueOf(info.getStationsToUp()).toString()+"站  "+
        					Integer.valueOf(info.getDistanceToUp()).toString()+"米  "+strTime;
					}else{
						strUp=Integer.valueOf(info.getStationsToUp()).toString()+"站";
					}

        		}else {
        			strUp="已过站";
				}
				
				
        		// Unlike the boarding side, the alighting text is built for every state but
        		// CAN_NOT_TAKE.
        		if(!info.getSeqState().equals(MoBusRTInfo.StationSeqState.CAN_NOT_TAKE)){
        			if(mBusLineInfo.getIsComplete()){
        				if("低速".equals(info.getStatus())){
							strTime=strPreviousTimeDown;
						}else{
							Integer time=info.getTimeToDown();
							if (time>60) {
								strTime=Integer.valueOf(time/60).toString()+"分钟";
							}else {
								strTime=time.toString()+"秒";
							}
						}
        				
        				strDown=Integer.valueOf(info.getStationsToDown()).toString()+"站  "+
        					Integer.valueOf(info.getDistanceToDown()).toString()+"米  "+strTime;
        			}else{
        				strDown=Integer.valueOf(info.getStationsToDown()).toString()+"站";
        			}
        		}else {
        			strDown="已过站";
        		}

				
				String format="<font color=\"#105e80\"><b>%s</b></font>";
				contents[2]=String.format(format, strUp);
				contents[3]=String.format(format, strDown);
				// Multiplying by 3.6 converts metres per second to km/h.
				contents[4]=WBUtils.instance(mCtx).getNumberFormat(2).format(info.getVelocity()*3.6)+" km/h";
				// A null status is shown as "正常".
				contents[5]=info.getStatus()==null?"正常":info.getStatus();
			}
		}
	
		/**
		 * Nulling the texts also means the next low-speed update finds no earlier time to reuse.
		 */
		public void clearData(){
			for (int i = 0; i < contents.length; i++) {
				contents[i]=null;
			}
		}
		
        @Override
        public int getCount() 
        {
        	// Rows appear only while the watch state has the tracking bit; otherwise the list is
        	// empty.
        	return (mBusWatchManager.getState()&WBBusWatchManager.BusWatchState.MASK_TRACK_BUS)>0?captions.length:0;
        } 
        
        @Override
        public Object getItem(int position) 
        { 
            return position;
        } 
    
        @Override
        public long getItemId(int position) 
        { 
            return position; 
        } 
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {   
        	WBBaseAct.HandleView hv=null;
            if(convertView!=null){
            	hv=(WBBaseAct.HandleView) convertView.getTag();
            }else{
                convertView=LayoutInflater.from(mCtx).inflate(R.layout.wb_bus_track_list_item,null);
                
                hv=new WBBaseAct.HandleView();
                hv.mCaption=(TextView) convertView.findViewById(R.id.track_list_item_caption);
                hv.mTag=(TextView) convertView.findViewById(R.id.track_list_item_text);
                convertView.setTag(hv);
            }

            hv.mCaption.setText(captions[position]);
            // HTML is parsed only for non-null text; a null value is passed to setText, which
            // shows an empty field.
            if(contents[position]!=null){
            	hv.mTag.setText(Html.fromHtml(contents[position]));
            }else{
            	hv.mTag.setText(contents[position]);
            }
            
            return convertView;  
        } 
    }
}

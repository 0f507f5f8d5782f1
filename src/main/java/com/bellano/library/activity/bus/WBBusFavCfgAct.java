/*
 * Builds the screen that creates or edits a saved bus line favourite: the boarding and alighting
 * stations, a tag name and how the user is alerted before their stop. initModelData fills the
 * working MoBusUserCfg (mBusFav) from intent defaults or from the database, and onCreate then
 * inflates the layout and wires rows that open one shared WBPopWindow picker. Each row writes its
 * request code into the picker, and the picker's confirm button uses that code to update mBusFav
 * and the row's text. The right button validates mBusFav, sends it to the server (PUT when
 * editing), and on a successful reply saves it locally, updates WBApp.mBusFavs and finishes with a
 * result intent.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.Listener.WBTextWatch;
import com.bellano.library.view.WBPopWindow;

import java.util.ArrayList;

public class WBBusFavCfgAct extends WBBusBaseLyAct{
	
	/**
	 * Holds the views of the tag-name input row, so getBusFavSetting can read the typed name after
	 * initBusCfgNameView has built it.
	 */
	public class BusFavCfgView{
		View inputLy;
		EditText cfgName;
		TextView favCfgText;
	}
	
	/**
	 * Its value is never read: initNotifySettingList only puts it in the ids array as a second
	 * element, and that two-element length is what hides the header row's content text.
	 */
	private static final int NOTIFICATION_TITLE_LENGTH = 50;
	private static final int BUS_FAV_CFG_NAME = 64;
	
	/**
	 * The picker stores these request codes as text and parses them back on confirm to choose
	 * which field the picked index updates; every code must differ from the others.
	 */
	private static final int offStationRequest = 21328;
	private static final int onStationRequest = 21329;
	private static final int timeRequest = 21331;
	private static final int distRequest = 21330;
	private static final int stationRequest = 21332;
	/**
	 * Picker start positions for the three notify wheels, found by initChooseWheel from the stored
	 * settings.
	 */
	private int currentTimeOptionPos;
	private int currentDistOptionPos;
	private int currentStationOptionPos;
	private BusFavCfgView bv;
	private WBPopWindow mPop;
	/**
	 * The settings being edited; every row and picker confirm writes into this object, and the
	 * right button sends it to the server.
	 */
	private MoBusUserCfg mBusFav = new MoBusUserCfg();
	private RuntimeExceptionDao<MoBusUserCfg,String> busFavDao;
	private RuntimeExceptionDao<MoBusLineInfo,String> buslineInfoDao;
	private MoBusLineInfo buslineInfo;
	private MoBusStationInfo mbusStation;

	private View mDistNotifyView;
	private View mTimeNotifyView;
	private View mStationNotifyView;
	private CheckBox mNotifyOn;

	/**
	 * Origin indices from the intent, compared on a successful create to decide the "redraw"
	 * result flag.
	 */
	private int origNotifyMethod;
	private RadioButton mDistRadio;
	private RadioButton mStationRadio;
	private RadioButton mTimeRadio;
	private RadioGroup mNotifyChoise;
	private View mOffBuslineView;
	private View mOnBuslineView; 

	private ArrayList<MoBusStationInfo> mBusStations; 
    /**
     * Each value array is parallel to its label array: the same index gives the number stored in
     * mBusFav and the text shown on screen.
     */
    private String[] distOptionValues;
    private String[] stationOptionValues;
    private String[] timeOptionValues;
    private String[] distOptions;
    private String[] timeOptions;
    private String[] stationOptions;
    /**
     * True unless the caller passes isBusFavCreate=false; it picks the create or edit path in
     * loading, button label, radio setup and the server call.
     */
    private boolean isCreate;
    /**
     * Index of this favourite in WBApp.mBusFavs, which a successful edit replaces.
     */
    private int position;
    private int origUpStationIdx;
    private int origDownStationIdx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The init calls below read buslineInfo, mBusStations and the option arrays, so
		// initModelData must have filled them before they run; the picker is created after the
		// rows, but it is only read inside their click handlers.
		LayoutInflater.from(this).inflate(R.layout.wb_bus_fav_cfg, mBodyLy, true);
		initFavLineDetailList();
		initNotifySettingList();
		initPopWindow();
		initRightBtn();
	}
	
	@Override
	protected void initModelData() {
		super.initModelData();
		// Option arrays are loaded first because initBusFav takes its create-time defaults from
		// element 0 of each value array.
		getOptionValue();
		isCreate = getIntent().getBooleanExtra("isBusFavCreate", true);
		initBusFav();
		initChooseWheel();
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle("线路设置");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops references held by this screen once it is destroyed.
		buslineInfo = null;
		busFavDao =  null;
		buslineInfoDao = null;
		mPop = null;
	}
	
	private void initRightBtn(){
		String rightBtnText = getString(R.string.confirm_btn);
		if (!isCreate) {
			rightBtnText = getString(R.string.modify_btn);
		}
		mRightBtn.setText(rightBtnText);
		//after judgement whether can get needed properties, edit the result to judge the user set properly to suggest user
        mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tagClassName, "confirm collection");
				// Nothing is sent unless getBusFavSetting passes; it shows a short message for
				// each failed check.
				if (getBusFavSetting()) {
					mUtils.getBusFavManager().setBusFav(mBusFav);
					ApiParam param;
					if (!isCreate) {
						String url = NetDef.getServerUrl(mUtils.getRegionManager().getCurrentRegion().getServerAddress(), NetDef.BUSLINE_FAV);
						// Edit path: the settings go out with DO_PUT, and the handler acts only
						// when the reply parses to a MoBusUserCfg.
						param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){
	
							@Override
							public void handleMessage(Object modelObj) {
								if (modelObj != null && modelObj instanceof MoBusUserCfg) {
									busFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class);
									buslineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
					                // isRedo is handed the DAO before update writes the new
					                // settings, and its two flags become the "redraw" and
					                // "renotify" extras.
					                boolean[] needRedo = mUtils.getBusFavManager().isRedo(busFavDao);
									WBUtils.instance(WBBusFavCfgAct.this).getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class).update(mUtils.getBusFavManager().getBusFav());
									// Replaces the list entry at the position passed by the
									// caller, keeping the shared list in step with the stored row.
									WBApp.mBusFavs.set(position, mBusFav);
									Intent intent = new Intent();
									intent.putExtra("redraw", needRedo[0]);
									intent.putExtra("renotify", needRedo[1]);
									setResult(RESULT_OK, intent);
									busFavDao = null;
									buslineInfoDao = null;
									finish();
								}
								
							}
							
						}, url, WBApi.REST, MoBusUserCfg.class, mBusFav, WBApi.DO_PUT);
					}else{
						String url = NetDef.getServerUrl(mUtils.getRegionManager().getCurrentRegion().getServerAddress(), NetDef.BUSLINE_FAV);
						// Create path: the same URL with the default request method; the server
						// reply, not the local mBusFav, is what gets saved locally.
						param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){
	
							@Override
							public void handleMessage(Object modelObj) {
								if (modelObj != null && modelObj instanceof MoBusUserCfg) {
									busFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class);
									buslineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
									mUtils.getBusFavManager().saveOrUpdateBusFav((MoBusUserCfg) modelObj, buslineInfo, busFavDao, buslineInfoDao);
									// New favourites go to the front of the shared list.
									WBApp.mBusFavs.add(0, mUtils.getBusFavManager().getBusFav());
									boolean isReDraw = false;
									// Redraw is requested when the chosen stations differ from the
									// indices the caller passed in; for example, origin 2→9
									// changed to 2→10 sets it true.
									if (mBusFav.getOnStationInx() != origUpStationIdx || mBusFav.getOffStationInx() != origDownStationIdx) {
										isReDraw = true;
									}
									Intent intent = new Intent();
									intent.putExtra("lineName", buslineInfo.getLineName());
									intent.putExtra("redraw", isReDraw);
									setResult(RESULT_OK, intent);
									busFavDao = null;
									buslineInfoDao = null;
									finish();
								}
							}
							
						}, url, WBApi.REST, MoBusUserCfg.class, mBusFav);
					}
		            reqNetData(param);
				}
			}
        });
	}

	/**
	 * Turns the stored notify numbers into picker positions so each wheel opens on the current
	 * choice.
	 */
	private void initChooseWheel() {
		if (mBusFav != null) {
			currentDistOptionPos = getOptionIndex(mBusFav.getNotifyDistanceCfg(), distOptionValues);
			currentStationOptionPos = getOptionIndex(mBusFav.getNotifyStationCfg(), stationOptionValues);
			currentTimeOptionPos = getOptionIndex(mBusFav.getNotifyTimeCfg(), timeOptionValues);
		}
	}
	
	/**
	 * Returns the first index whose parsed value equals notifyCfg, and 0 when notifyCfg is null, 0
	 * or matches nothing. For example, with values {"1","2","3"} and notifyCfg 2 it returns 1;
	 * with 5 it returns 0.
	 */
	private int getOptionIndex(Integer notifyCfg, String[] optionValues){
		if (notifyCfg != null && notifyCfg != 0) {
			for (int i = 0; i < optionValues.length; i++) {
				if (notifyCfg == Integer.parseInt(optionValues[i])) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Reads the label arrays from resources and lets WBUtils.getOption fill the parallel value
	 * arrays; every value string must parse as an integer, because later lookups call
	 * Integer.parseInt on it.
	 */
	private void getOptionValue() {
		Resources res = getResources();
        distOptions = res.getStringArray(R.array.dist);
        timeOptions = res.getStringArray(R.array.time);
        stationOptions = res.getStringArray(R.array.station);
        distOptionValues = new String[distOptions.length];
        timeOptionValues = new String[timeOptions.length];
        stationOptionValues = new String[stationOptions.length];
        WBUtils.getOption(distOptions, distOptionValues);
        WBUtils.getOption(timeOptions, timeOptionValues);
        WBUtils.getOption(stationOptions, stationOptionValues);
	}

	/**
	 * Create mode builds a new config from intent extras and defaults; edit mode loads the stored
	 * row by the "id" extra and fills in its line detail with refresh. In both modes buslineInfo
	 * must end up non-null, because its station list is read next.
	 */
	private void initBusFav(){
		if (buslineInfoDao == null) {
			buslineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
		}
		if (isCreate) {
			String buslineId = getIntent().getStringExtra("MoBusLineInfoId");				
			mBusFav.setBusLineId(buslineId);
			// The user id is set only when someone is logged in; otherwise it stays empty and
			// getBusFavSetting rejects the save.
			if(mUtils.getUserManager().getLoginUserData() != null){
				mBusFav.setUserId(mUtils.getUserManager().getLoginUserData().getId());
			}
			mBusFav.setAreaCode(mUtils.getRegionManager().getCurrentRegion().getRegionCode());
			mBusFav.setNotifyType(MoBusUserCfg.BY_STATION);
			// New favourites default to station-count alerts, using the first value of each option
			// list.
			mBusFav.setNotifyStationCfg(Integer.valueOf(stationOptionValues[0]));
			mBusFav.setNotifyDistanceCfg(Integer.valueOf(distOptionValues[0]));
			mBusFav.setNotifyTimeCfg(Integer.valueOf(timeOptionValues[0]));
			
			buslineInfo = buslineInfoDao.queryForId(buslineId);
		}else{
			String busFavId = getIntent().getStringExtra("id");
			position = getIntent().getIntExtra("position", 0);
			if (busFavDao == null) {
				busFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class);
			}
			mBusFav = busFavDao.queryForId(busFavId);
			buslineInfoDao.refresh(mBusFav.getBusLineDetail());
			buslineInfo = mBusFav.getBusLineDetail();
		}
		mBusStations = buslineInfo.getStations();
		if (isCreate) {
			origUpStationIdx = getIntent().getIntExtra("getOnStationInx", 0);
			// Defaults span the whole line: with 20 stations and no extras, on is index 0 and off
			// is index 19.
			origDownStationIdx = getIntent().getIntExtra("getOffStationInx", mBusStations.size() - 1);
			mBusFav.setOnStationInx(origUpStationIdx);
			mBusFav.setOffStationInx(origDownStationIdx);
			// Station ids are taken from the indices, so each index must be within 0..size-1 of
			// the station list.
			mBusFav.setOnStationId(mBusStations.get(mBusFav.getOnStationInx()).getId());
			mBusFav.setOffStationId(mBusStations.get(mBusFav.getOffStationInx()).getId());
		}
	}

	/**
	 * Runs every check even after one fails, so the user sees a message for each problem; it
	 * returns true only if all pass.
	 */
	private boolean getBusFavSetting() {
		boolean validSetting = true;
		if (mBusFav.getUserId() == null || mBusFav.getUserId().length() < 1) {
			validSetting = false;
			mUtils.showShort(getResources().getString(R.string.login_alert));
		}else{
			// A non-empty stored user id is replaced with the id of the user logged in now.
			mBusFav.setUserId(mUtils.getUserManager().getLoginUserData().getId());
		}
		if (bv.cfgName.getText() == null || bv.cfgName.getText().toString().trim().length() == 0) {
			validSetting = false;
			mUtils.showShort(getResources().getString(R.string.bus_fav_tag_null_alert));
		}else {
			mBusFav.setFavoriteTag(bv.cfgName.getText().toString());
		}
		// The alighting station must come strictly after the boarding one; equal indices fail as
		// well.
		if (mBusFav.getOnStationInx() >= mBusFav.getOffStationInx()) {
			validSetting = false;
			mUtils.showShort("下车站需在乘车站之后，请重新选择");
		}
		buslineInfoDao = null;
		return validSetting;
	}
	
	/**
	 * Fills the line-name row and the two station rows; the station rows get click handlers that
	 * open the picker.
	 */
	private void initFavLineDetailList() {
		initBusCfgNameView();
		int[] busCfgIds = {R.id.bus_fav_cfg_line_name};
        setBuslineFavView(busCfgIds, -1, false, 
        		new String[] { buslineInfo.getLineName(), buslineInfo.getStartStationName() + " - " + buslineInfo.getEndStationName()});
        // The second id is the station index the picker wheel starts on for this row.
        int[] busGetOnIds = {R.id.bus_fav_cfg_geton_station, mBusFav.getOnStationInx()};
        String cfgGetOnTitle = (String) getText(R.string.cfg_get_on);
        mOnBuslineView = setBuslineFavView(busGetOnIds, onStationRequest, 
        		new String[] { cfgGetOnTitle, mBusStations.get(mBusFav.getOnStationInx()).getStationName()});
        int[] busGetOffIds = {R.id.bus_fav_cfg_getoff_station, mBusFav.getOffStationInx()};
        String cfgGetOffTitle = (String) getText(R.string.cfg_get_off);
        mOffBuslineView = setBuslineFavView(busGetOffIds, offStationRequest, 
        		new String[] { cfgGetOffTitle, mBusStations.get(mBusFav.getOffStationInx()).getStationName()});
        if (!isCreate) {
			// In edit mode the stored tag replaces the line name that initBusCfgNameView placed as
			// the default.
			bv.cfgName.setText(mBusFav.getFavoriteTag());
		}
	}

	/**
	 * Wires the shared name-input layout as a plain text field: it uses the line name as default
	 * text, hides the description and arrow, and attaches WBTextWatch with the valid-character
	 * message.
	 */
	private void initBusCfgNameView(){
		bv = new BusFavCfgView();
		bv.inputLy = findViewById(R.id.bus_fav_cfg_name);
		bv.favCfgText = (TextView) bv.inputLy.findViewById(R.id.title);
		bv.favCfgText.setText(getText(R.string.cfg_name));
		bv.cfgName = (EditText) bv.inputLy.findViewById(R.id.input);
		bv.cfgName.setText(buslineInfo.getLineName());
		// The length filter limits the number of characters, not the field's width.
		bv.cfgName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(BUS_FAV_CFG_NAME) });
		bv.cfgName.addTextChangedListener(new WBTextWatch(mUtils, R.string.input_text_valid_char));
		bv.cfgName.setVisibility(View.VISIBLE);
        bv.inputLy.findViewById(R.id.description).setVisibility(View.GONE);  
        bv.inputLy.findViewById(R.id.icon_right).setVisibility(View.GONE);
	}
	
	/**
	 * Short form for rows that open the station picker.
	 */
	private View setBuslineFavView(int[] ids, final int requestCode, final String... strings){
		return 	setBuslineFavView(ids, requestCode, true, strings);	
	}
	
	/**
	 * Sets a row's title to params[0] and its description to params[1]. Rows without the arrow
	 * only take focus when tapped and return null; rows with it open the station picker with the
	 * row's request code and start index ids[1].
	 */
	private View setBuslineFavView(final int[] ids,final int requestCode, boolean showImage, final String... params){
		View buslineView = findViewById(ids[0]);
		TextView buslineTitle = (TextView) buslineView.findViewById(R.id.title);
		buslineTitle.setText(params[0]);
		TextView lineDetail = (TextView) buslineView.findViewById(R.id.description);
		lineDetail.setText(params[1]);
		if (!showImage) {
			buslineView.findViewById(R.id.icon_right).setVisibility(View.GONE);
			buslineView.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	view.requestFocus();
	            }
	        });	
			buslineView = null;
		}else {
			buslineView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// Station names are rebuilt from mBusStations on every tap, so the wheel index
					// lines up with mBusStations when confirm looks it up.
					String[] stationNames = new String[mBusStations.size()];
					for(int i = 0 ; i < mBusStations.size() ; i ++){
						mbusStation = mBusStations.get(i);
						stationNames[i] = mbusStation.getStationName();
					}
					// The request code rides along as the text of the picker's request view, and
					// the confirm handler parses it back.
					mPop.getPopRequestView().setText(String.valueOf(requestCode));
					mPop.setChooseWheel(stationNames, 7, 11);
					mPop.getPicker().setCurrentItem(ids[1]);
					// A second tap while the picker is open closes it.
					if(mPop.isShowing()){
						mPop.dismiss();
					}else {
						mPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
			});
		}
		return buslineView;
	}
	
	/**
	 * Builds the notify header and the distance, time and station rows, then the on/off checkbox
	 * and the radio group that set mBusFav's notify type.
	 */
	private void initNotifySettingList() {
		int[] notifyTitleIds = {R.id.bus_fav_cfg_notification, NOTIFICATION_TITLE_LENGTH};
        String notifyTitle = (String) getText(R.string.cfg_notify);
        // The header passes a two-element ids array, so setBusFavNotifyView hides its content
        // text.
        setBusFavNotifyView(notifyTitleIds, notifyTitle, "");
        int[] notifyByDistIds = {R.id.bus_fav_cfg_notification_bydist};
        String distNotifyTitle = (String) getText(R.string.cfg_dist);
        // The last argument is only placeholder content; the real label is set below from the
        // stored value.
        mDistNotifyView = setBusFavNotifyView(notifyByDistIds, distRequest, true, currentDistOptionPos, distOptions, 
        		distNotifyTitle, distOptions[0]);
        int[] notifyByTimeIds = {R.id.bus_fav_cfg_notification_bytime};
        String timeNotifyTitle = (String) getText(R.string.cfg_time);
        mTimeNotifyView = setBusFavNotifyView(notifyByTimeIds, timeRequest, true, currentTimeOptionPos, timeOptions, 
        		timeNotifyTitle , timeOptions[0]);
        int[] notifyByStationIds = {R.id.bus_fav_cfg_notification_bystations};
        String stationNotifyTitle = (String) getText(R.string.cfg_station);
        mStationNotifyView = setBusFavNotifyView(notifyByStationIds, stationRequest, true, 
        		currentStationOptionPos, stationOptions, stationNotifyTitle, stationOptions[0]);
        
        mNotifyOn = (CheckBox) findViewById(R.id.bus_fav_notify_onshow);
        mNotifyOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View notifyChooseListView = findViewById(R.id.bus_fav_notify_layout);
				View bar = findViewById(R.id.bus_fav_notify_bar);
				// Turning notifications off stores type 0. Turning them on checks the station
				// radio and stores type 3 (the group listener does not hear a radio that stayed
				// checked).
				if (isChecked == false){
					mBusFav.setNotifyType(MoBusUserCfg.NO_NOTIFY);
					bar.setVisibility(View.GONE);
					notifyChooseListView.setVisibility(View.GONE);
				}else{
					bar.setVisibility(View.VISIBLE);
					notifyChooseListView.setVisibility(View.VISIBLE);
					mStationRadio.setChecked(true);
					mDistRadio.setChecked(false);
					mTimeRadio.setChecked(false);
					mBusFav.setNotifyType(MoBusUserCfg.BY_STATION);
				}				
			}
        });

        mDistRadio = (RadioButton) findViewById(R.id.bus_fav_notify_item_dist);
        mTimeRadio = (RadioButton) findViewById(R.id.bus_fav_notify_item_time);
        mStationRadio = (RadioButton) findViewById(R.id.bus_fav_notify_item_stations);
        mNotifyChoise = (RadioGroup) findViewById(R.id.bus_fav_cfg_notification_choise);
        mNotifyChoise.setSelected(true);
        if (isCreate) {
			mStationRadio.setChecked(true);
		}else {
			// A stored type that is none of the three methods unchecks the notify checkbox, whose
			// listener hides the option rows and stores NO_NOTIFY.
			switch (mBusFav.getNotifyType()) {
			case MoBusUserCfg.BY_DIST:
				mDistRadio.setChecked(true);
				break;
			case MoBusUserCfg.BY_TIME:
				mTimeRadio.setChecked(true);
				break;
			case MoBusUserCfg.BY_STATION:
				mStationRadio.setChecked(true);
				break;
			default:
				mNotifyOn.setChecked(false);
				break;
			}
		}
        ((TextView)mTimeNotifyView.findViewById(R.id.bus_fav_notify_content)).setText(getNotifyContent(timeOptions, timeOptionValues, mBusFav.getNotifyTimeCfg()));
        ((TextView)mStationNotifyView.findViewById(R.id.bus_fav_notify_content)).setText(getNotifyContent(stationOptions, stationOptionValues, mBusFav.getNotifyStationCfg()));
        ((TextView)mDistNotifyView.findViewById(R.id.bus_fav_notify_content)).setText(getNotifyContent(distOptions, distOptionValues, mBusFav.getNotifyDistanceCfg()));
        // The group listener is attached after the initial radio setup, so the checks above do not
        // rewrite the notify type.
        mNotifyChoise.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == mDistRadio.getId()) {
					mBusFav.setNotifyType(MoBusUserCfg.BY_DIST);
				}else if(checkedId == mTimeRadio.getId()){
					mBusFav.setNotifyType(MoBusUserCfg.BY_TIME);
				}else if (checkedId == mStationRadio.getId()) {
					mBusFav.setNotifyType(MoBusUserCfg.BY_STATION);
				}
			}
        });
        
	}

	/**
	 * Maps a stored number to its display label: 0 gives the first label, a matching value gives
	 * the label at the same index, and a non-zero value with no match gives null.
	 */
	private String getNotifyContent(String[] content, String[] values, int notifyCfg) {
		if (notifyCfg != 0) {
			for (int i = 0; i < values.length; i++) {
				if (notifyCfg == Integer.parseInt(values[i])) {
					return content[i];
				}
			}
		}else {
			return content[0];
		}
		return null;
	}


	/**
	 * Short form for rows that do not open a picker.
	 */
	private View setBusFavNotifyView(int[] ids, String... params) {
		return setBusFavNotifyView(ids, -1, false, 0, null, params);		
	}
	
	/**
	 * Sets the title and content of a notify row; ids longer than one hides the content. When
	 * showChooseList is set, a tap opens the picker on array, starting at currentItem, with this
	 * row's request code.
	 */
	private View setBusFavNotifyView(int[] ids, final int requestCode, boolean showChooseList, final int currentItem, final String[] array, final String... params) {
		View notifyView = findViewById(ids[0]);
		TextView notifyTitle = (TextView) notifyView.findViewById(R.id.bus_fav_notify_title);
		TextView notifyContent = (TextView) notifyView.findViewById(R.id.bus_fav_notify_content);
		notifyTitle.setText(params[0]);
		if (ids.length > 1) {
			notifyContent.setVisibility(View.GONE);
		}
		notifyContent.setText(params[1]);
		if (showChooseList) {
			notifyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPop.getPopRequestView().setText(String.valueOf(requestCode));
	            	mPop.setChooseWheel(array, 7, 11);
	            	mPop.getPicker().setCurrentItem(currentItem);
	            	if(mPop.isShowing()){
						mPop.dismiss();
					}else {
						mPop.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
				
			});
		}
		return notifyView;
	}

	
	/**
	 * Creates the shared picker only once. Its confirm handler reads the wheel index and the
	 * stored request code, updates the matching mBusFav field and row text, then closes the
	 * picker.
	 */
	private void initPopWindow() {
	    if(mPop == null){
	    	mPop = new WBPopWindow(this, null);
	    	mPop.getConfirmBtn().setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                int index = mPop.getPicker().getCurrentItem();		                			
	                // The request-view text must hold one of the request codes, set by a row's
	                // click; if it is not a number parseInt throws.
	                int requestCode = Integer.parseInt(mPop.getPopRequestView().getText().toString());
	                TextView content;
	                switch(requestCode){
	                case offStationRequest:
	                	// The index is used directly on mBusStations; the station wheel was filled
	                	// from the same list, so the positions match.
	                	mbusStation = mBusStations.get(index);
	        			content = (TextView) mOffBuslineView.findViewById(R.id.description);
	        			content.setText(mbusStation.getStationName());
	        			mBusFav.setOffStationId(mbusStation.getId());
	        			mBusFav.setOffStationInx(index);
	                	break;
	                case onStationRequest:
	                	mbusStation = mBusStations.get(index);
	        			content = (TextView) mOnBuslineView.findViewById(R.id.description);
	        			content.setText(mbusStation.getStationName());
	        			mBusFav.setOnStationId(mbusStation.getId());
	        			mBusFav.setOnStationInx(index);
	        			break;
	                case distRequest:
	                	// The stored number and the shown label come from the same index of the
	                	// parallel arrays, so they always agree.
	                	mBusFav.setNotifyDistanceCfg(Integer.valueOf(distOptionValues[index]));
	                	content = (TextView) mDistNotifyView.findViewById(R.id.bus_fav_notify_content);
	                	content.setText(distOptions[index]);
	                	break;
	                case timeRequest:
	                	mBusFav.setNotifyTimeCfg(Integer.valueOf(timeOptionValues[index]));
	                	content = (TextView) mTimeNotifyView.findViewById(R.id.bus_fav_notify_content);
	                	content.setText(timeOptions[index]);
	                	break;
	                case stationRequest:
	                	mBusFav.setNotifyStationCfg(Integer.valueOf(stationOptionValues[index]));
	                	content = (TextView) mStationNotifyView.findViewById(R.id.bus_fav_notify_content);
	                	content.setText(stationOptions[index]);
	                	break;
	                // An unknown request code changes nothing, and the picker still closes.
	                default:
	                	break;
	                }
	                if (mPop.isShowing()) {
                		mPop.dismiss();
	                }
	            }
	        });
	    }
	    // Makes sure the picker starts out hidden.
	    if(mPop.isShowing()){
			mPop.dismiss();
		}
	}
}

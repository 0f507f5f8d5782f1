/*
 * Shows one bike station passed in the launching intent's "station" extra. From here the user can
 * dial the station's contact number, refresh its bike counts from the server, and add it to or
 * remove it from named favourite groups. Favourite state lives in the local MoBicycleFavor table,
 * matched on user id, region code and station. It is mirrored as a Boolean on mStationFavorBtn's
 * tag, where true means at least one favourite row exists. Each server call installs a fresh
 * handler on the shared WBBicycleApi before sending, and that handler updates the local tables and
 * the views once the reply arrives.
 */
package com.bellano.library.activity.bicycle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.activity.WBBaseLyAct;
import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.api.WBBicycleApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.model.bicycle.MoBicycle;
import com.bellano.library.model.bicycle.MoBicycleFavor;
import com.bellano.library.utility.EditUtil;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUserManager;
import com.bellano.library.view.Listener.WBTextWatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 站点详情页
 */
public class WBBicycleStationDetailAct extends WBBaseLyAct {
	private static final String TAG = WBBicycleStationDetailAct.class.getSimpleName();
	
	private MoBicycle mStation;
	private WBBicycleApi mBikeApi;
	private WBUserManager mUserMng;
	private WBRegionManager mRegionMng;
	private RuntimeExceptionDao<MoBicycleFavor, String> mBikeFavorDao;
	
	private Button mStationFavorBtn;
	private View mStationPhoneLine;
	private Button mStationUpdateBtn;
	private TextView mUpdateTv;
	private TextView mStationInfoTv;

	private List<String>	  mTags;
	private ArrayAdapter<String> mTagAdapter;
	private AlertDialog           mFavoriteTagDialog;
	private AutoCompleteTextView  mTagEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initStationFavorite dereferences mStationFavorBtn, so it must run after initView has
		// assigned it; that is why it follows super.onCreate.
		initStationFavorite();
	}
	
	@Override
	protected void initModelData() {
		super.initModelData();
		mBikeApi = WBBicycleApi.instance(this);
		mUserMng = mUtils.getUserManager();
		mRegionMng = mUtils.getRegionManager();
 		// The launching intent must carry a serializable MoBicycle under "station"; if it is null,
 		// initView skips every station view.
 		mStation = (MoBicycle) this.getIntent().getExtras().getSerializable("station");
 		mBikeFavorDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBicycleFavor.class);
 		mTags = new ArrayList<String>();
	}
	
	@Override
	protected void initTitle() {
		super.initTitle();
		setWBTitle("站点详情");
		mRightBtn.setVisibility(View.GONE);
		mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bike);
	}

	@Override
	protected void setNaviBg() {
		setTopNaviBg(R.drawable.navi_bike);
		setBottomNaviBg(R.drawable.navi_bike);
	}
	
	@Override
	protected void initView() {
		super.initView();
		LayoutInflater.from(this).inflate(R.layout.wb_bicycle_station_detail, mBodyLy, true);
		if (null != mStation) {
			((TextView) findViewById(R.id.stationId)).setText(mStation.getGid());
			((TextView) findViewById(R.id.stationName)).setText(mStation.getName());
			mStationInfoTv = ((TextView) findViewById(R.id.stationInfo));
			mStationInfoTv.setText("可借:" +mStation.getLast() +"辆，可还:" +mStation.getFree() +"辆");
			mUpdateTv = ((TextView) findViewById(R.id.stationUpdate));
			if (null == mStation.getRtUpdateTime()) {
				mUpdateTv.setText("更新于未知");
    		} 
	        else {
		    	mUpdateTv.setText("更新于" +new SimpleDateFormat(getString(
					R.string.gson_date_formatter)).format(mStation.getRtUpdateTime()));
		    }
			((TextView) findViewById(R.id.stationAddress)).setText(mStation.getDescription());
			
			final TextView tvPhone = (TextView)findViewById(R.id.stationPhone);
			String contact = mStation.getContact();
			// A null or "-" contact shows "无" and leaves stationBeCalled at its layout visibility;
			// the click handler below tests for that same "无" text so that it never dials it.
			if(contact != null && !"-".equals(contact)){
				findViewById(R.id.stationBeCalled).setVisibility(View.VISIBLE);
				tvPhone.setText(contact);
			}else{
				tvPhone.setText("无");
			}
			mStationPhoneLine = findViewById(R.id.stationPhoneLine);
			mStationPhoneLine.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!"无".equals(tvPhone.getText())){
						// The highlight stays until onPause resets the row to its fixed colour.
						mStationPhoneLine.setBackgroundResource(R.color.focus);
						Intent in  = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tvPhone.getText())); 
						startActivity(in); 
					}
					else {
						Log.d(TAG, "there is no mobile number");
					}
				}
			});
			
			((TextView)findViewById(R.id.stationService)).setText(mStation.getServiceTime());
			
			initFavorTagDialog();
			mStationFavorBtn = (Button) findViewById(R.id.station_favor_btn);
			mStationFavorBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!mUserMng.isLogin()){
						mUtils.showShort("请先登录");
						Intent intent = new Intent(WBBicycleStationDetailAct.this,WBLoginAct.class);
						startActivity(intent);
					}
					else {
						// The tag is set by initStationFavorite in onCreate, before any click can
						// arrive. false means no favourite rows exist, so the group dialog is
						// prepared and shown; true goes to deletion instead.
						if(!(Boolean)mStationFavorBtn.getTag()) {
							// mTags is the adapter's backing list and is passed here to
							// getBikeFavoriteTags; notifyDataSetChanged makes the suggestions
							// reflect whatever the list now holds.
							mBikeApi.getBikeFavoriteTags(mTags);			
							mTagAdapter.notifyDataSetChanged();		
							mFavoriteTagDialog.show();
						}
						else {
							deleteBikeFavorite();
						}
					}
				}

			});
			
			mStationUpdateBtn = (Button) findViewById(R.id.station_update_btn);
			mStationUpdateBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					querySingleStation();
				}
			});
		}
	}
	
    private void initFavorTagDialog() {	    
	    //加载dialog的布局
	    View dialogView = LayoutInflater.from(this).inflate(R.layout.wb_bicycle_favorites_tag_dialog, null);
	    
	    //添加AutoCompleteTextView
	    mTagEdit = (AutoCompleteTextView) dialogView.findViewById(R.id.favorite_tag_edit);
	    // The adapter is bound to the same mTags list object that the favourite button later
	    // passes to the API.
	    mTagAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line, mTags);
        mTagEdit.setAdapter(mTagAdapter);
        mTagEdit.addTextChangedListener(
        		new WBTextWatch(mUtils,R.string.input_text_valid_char));

        Button btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String favoriteTag = mTagEdit.getText().toString().trim();
	    	    // Input that is empty after trimming is rejected before the length check; e.g. "
	    	    // " gives the "请输入收藏组别" message.
	    	    if(favoriteTag.length() < 1) {
					mUtils.showShort("请输入收藏组别");
				}
				else if(!EditUtil.validLength(mTagEdit, EditUtil.usernameLengthRange)) {
					mUtils.showShort("收藏名长度在"+EditUtil.usernameLengthRange[0]+"到"+EditUtil.usernameLengthRange[1]+"之间");
				}
				else {	    			
					// The dialog closes as soon as the request is sent; the favourite button only
					// changes when the server reply reaches the handler.
					createBikeFavorite(favoriteTag);
					mFavoriteTagDialog.dismiss();
				}
			}
		});
        
        Button btnCancel= (Button) dialogView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFavoriteTagDialog.dismiss();
			}
		});
	    
	    //创建一个AlertDialog 
	    mFavoriteTagDialog = new AlertDialog.Builder(this)
                .setTitle("输入收藏组别")                        
                .setView(dialogView)
                .create();
	}
    
    
    private void initStationFavorite() {
    	if(mUserMng.isLogin()) {
			MoBicycleFavor matchFavor = new MoBicycleFavor();
			matchFavor.setUserId(mUserMng.getLoginUserData().getId());
			matchFavor.setArea(mRegionMng.getCurrentRegion().getRegionCode());
			// The match includes the station, so a station saved in several groups yields several
			// rows, and any one of them marks it as favourited.
			matchFavor.setBikeStation(mStation);
			List<MoBicycleFavor> favorList = mBikeFavorDao.queryForMatching(matchFavor);
			if (null != favorList && favorList.size() > 0) {
				mStationFavorBtn.setTag(true);
				mStationFavorBtn.setText("取消收藏");
			}
			else {
				mStationFavorBtn.setTag(false);
				mStationFavorBtn.setText("收藏");
			}
		} else {
			mStationFavorBtn.setTag(false);
			mStationFavorBtn.setText("收藏");
		}
	}
    
    @Override
    protected void onPause() {    	
    	super.onPause();
    	// This is null when no station was passed, because initView then skips assigning it.
    	if(null != mStationPhoneLine)
    		mStationPhoneLine.setBackgroundColor(0xffc4cbd3);
    }

	/**
     * 添加自行车站点收藏
     */
	private void createBikeFavorite(String favoriteTag) {
		if (null != favoriteTag) {
			String userId = mUserMng.getLoginUserData().getId();
			int region = mRegionMng.getCurrentRegion().getRegionCode();
			// On the reply, the handler stores both the station and the returned favourite
			// locally. createIfNotExists keeps a station that is already stored for another group
			// from being inserted again.
			WBNetHandler wbNetHandler = new WBBaseAct.BaseServerMsgHandler() {
				
				@Override
				public void handleMessage(Object modelObj) {
					super.handleMessage(modelObj);
					if (modelObj instanceof MoBicycleFavor) {
						MoBicycleFavor favorite = (MoBicycleFavor) modelObj;
						//更新bicystation和favorite
						favorite.setBikeStation(mStation);
						RuntimeExceptionDao<MoBicycle, String> bikeStationDao = 
								mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBicycle.class);
				    	bikeStationDao.createIfNotExists(mStation);
				    	
				    	RuntimeExceptionDao<MoBicycleFavor, String> bikeFavorDao = 
				    			mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBicycleFavor.class);
				    	bikeFavorDao.createIfNotExists(favorite);
				    	
				    	mUtils.showShort("站点收藏成功！");
				    	if(null != mStationFavorBtn) {
				    		mStationFavorBtn.setTag(true);
				    		mStationFavorBtn.setText("取消收藏");
				    	}
					}
				}
					
			};	
			
			mBikeApi.setHandler(wbNetHandler);
			// Only the request is sent here; nothing is written locally until the reply arrives.
			mBikeApi.createBikeFavorites(new MoBicycleFavor(favoriteTag, userId, mStation.getId(), mStation.getGid(), region));
		}
	}
	
	/**
	 * 删除&取消自行车站点收藏
	 */
	private void deleteBikeFavorite() {
		String userId = mUserMng.getLoginUserData().getId();
		int region = mRegionMng.getCurrentRegion().getRegionCode();
		MoBicycleFavor matchFavor = new MoBicycleFavor();
		matchFavor.setUserId(userId);
		matchFavor.setArea(region);
		matchFavor.setBikeStation(mStation);
		final List<MoBicycleFavor> favorList = mBikeFavorDao.queryForMatching(matchFavor);
		if (null != favorList && favorList.size() > 0) {
			// Several rows mean the station sits in several groups, so the user picks one from a
			// list whose index maps straight into favorList. E.g. tags ["home","work"] and picking
			// item 1 deletes favorList.get(1). With exactly one row a confirm dialog is shown
			// instead, and with no rows nothing happens.
			if (favorList.size() != 1) {
				int num = favorList.size();
				String[] favorTags = new String[num];
				for (int i = 0; i < num; i++) {
					favorTags[i] = favorList.get(i).getFavoriteTag();
				}
				
				new AlertDialog.Builder(this)
	               .setTitle("在选定的组别中删除收藏")                  
	               .setItems(favorTags, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int item) {
						deleteSpecificBikeFavorite(favorList.get(item).getId());
					}
				}).create()
				.show();
			}
			else {
				new AlertDialog.Builder(this)
				.setTitle("删除收藏")
				.setMessage("您确定要从收藏组-" +favorList.get(0).getFavoriteTag() +"中删除该自行车站点? ")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteSpecificBikeFavorite(favorList.get(0).getId());
						}
					})
				.setNegativeButton("取消", null)
				.create()
				.show();
			}
		}
	}
	
	private void deleteSpecificBikeFavorite(final String favoriteId) {
		WBNetHandler wbNetHandler = new WBBaseAct.BaseServerMsgHandler() {
			
			@Override
			public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				RuntimeExceptionDao<MoBicycleFavor, String> bikeFavorDao = 
	    			mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBicycleFavor.class);
				// After the server replies, the local row is dropped and the button state is
				// recomputed from the rows that remain. E.g. with two groups, removing one keeps
				// "取消收藏", while removing the last one reverts the button to "收藏".
				bikeFavorDao.deleteById(favoriteId);
				mUtils.showShort("删除收藏成功！");
				// mBikeFavorDao is set to null in onDestroy, so a reply that arrives after
				// destruction skips the refresh.
				if(null != mStationFavorBtn && null != mBikeFavorDao) {
					initStationFavorite();
				}
			}				
		};	
		mBikeApi.setHandler(wbNetHandler);
		mBikeApi.deleteBikeFavorites(favoriteId);
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the DAO before super.onDestroy is what lets pending delete handlers detect that
		// the screen is gone.
		mBikeFavorDao = null;
		super.onDestroy();
	}
	
	private void querySingleStation(){
		WBNetHandler wbNetHandler =  new WBBaseAct.BaseServerMsgHandler(){
			@Override
			public void handleMessage(Object modelObj) {
				super.handleMessage(modelObj);
				if(modelObj != null){
					List<MoBicycle> bicyleStations = (List<MoBicycle>) modelObj;
					// Only this station's gid is requested, so the first element is taken to be
					// this station.
					updateStationInfo(bicyleStations.get(0));
				}
			}
		};
		
		List<String> stationIds = new ArrayList<String>();
		stationIds.add(mStation.getGid());
		mBikeApi.setHandler(wbNetHandler);	
		mBikeApi.getBikeStations(stationIds);
	}
	
	private void updateStationInfo(MoBicycle bicycle){
		mStation.setLast(bicycle.getLast());
		// Free slots are derived from capacity rather than read from the reply; e.g. capacity 20
		// with 7 bikes left gives free 13.
		mStation.setFree(mStation.getCapacity() - bicycle.getLast());
		// The update time is stamped locally when the reply arrives, not taken from the server
		// data.
		mStation.setRtUpdateTime(new Date());
		mStationInfoTv.setText("可借:" +mStation.getLast() +"辆，可还:" +mStation.getFree() +"辆");
		if (null == mStation.getRtUpdateTime()) {
			mUpdateTv.setText("更新于未知");
    	} 
        else {
	    	mUpdateTv.setText("更新于" +new SimpleDateFormat(getString(
				R.string.gson_date_formatter)).format(mStation.getRtUpdateTime()));
	    }	
	}

}

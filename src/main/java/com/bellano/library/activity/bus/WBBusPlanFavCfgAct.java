/*
 * Lets the user save a chosen transfer route as bus favourites, one favourite per ride segment,
 * under a shared tag. The segments come from the "transfer" extra, and each one is shown as a
 * three-row list of line, boarding station and alighting station. Pressing the title's right
 * button sends one favourite per segment to the server. Each reply is completed with the bus
 * line's detail, read from the local database or fetched first, then stored locally and counted in
 * mSaveSuccessCount. The screen finishes with RESULT_OK only when that count equals the number of
 * segments; a failure instead hides progress and shows a toast.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.WBApp;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBBusApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.js.TransBusLine;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.NetworkManager;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.Listener.WBTextWatch;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * 换乘线路配置界面
 */
public class WBBusPlanFavCfgAct extends WBBusBaseLyAct {

    /**
     * Ride segments in route order; the first segment's boarding stop and the last one's alighting
     * stop form the default tag.
     */
    private List<TransBusLine>               mBusTrans;
    private EditText                         mFavTagEdit;
    /**
     * Both DAOs are fetched in the favourite reply handler and set to null after the last save, so
     * they hold values only while saves are in progress.
     */
    private RuntimeExceptionDao<MoBusUserCfg, String>      mBusFavDao;
    private RuntimeExceptionDao<MoBusLineInfo, String>     mBusLineInfoDao;

    /**
     * Number of segments whose favourite has been stored locally; it is reset on each button press
     * and compared with mBusTrans.size() to decide when to finish.
     */
    private int                     mSaveSuccessCount = 0;

    @Override
    protected void initModelData() {
        super.initModelData();
        // The extra must be a serialized List of TransBusLine and must not be empty, because
        // initView reads its first and last elements.
        mBusTrans = (List<TransBusLine>)getIntent().getExtras()
                                                   .getSerializable("transfer");
    }

    @Override
    protected void initView() {
        super.initView();
        LayoutInflater.from(this).inflate(R.layout.wb_bus_plan_fav_cfg,
                                          mBodyLy,
                                          true);

        LinearLayout favCfgLy = (LinearLayout)findViewById(R.id.bus_plan_fav_cfg_ly);
        mFavTagEdit = (EditText)findViewById(R.id.base_input);
        // Example: segments A to B and B to C give the default tag A—C.
        mFavTagEdit.setText(mBusTrans.get(0).getUp() + "—"
                + mBusTrans.get(mBusTrans.size() - 1).getDown());

        mFavTagEdit.addTextChangedListener(new WBTextWatch(mUtils,R.string.input_text_valid_char));
        // Each segment gets its own ListView added to the container, and its height is then set
        // from its rows by setListViewHeightBasedOnChildren.
        for (int i = 0; i < mBusTrans.size(); i++) {
            ListView listView = (ListView) LayoutInflater.from(this)
                    .inflate(R.layout.base_list, null);

            favCfgLy.addView(listView);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // A 20dp top margin separates consecutive segment lists.
            lp.topMargin = WBUtils.dip2px(this, 20.0f);
            listView.setLayoutParams(lp);
            listView.setAdapter(new TransBusLineAdapter(mBusTrans.get(i)));
            ViewControlUtils.setListViewHeightBasedOnChildren(listView);
        }

    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setWBTitle("换乘线路收藏");
        mRightBtn.setText("完成");
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One MoBusUserCfg, built from the logged-in user's id and the current region
                // code, is refilled for every segment in the loop below.
                MoBusUserCfg busFav = new MoBusUserCfg(
                        mUtils.getUserManager()
                        .getLoginUserData()
                        .getId(),
                        Integer.valueOf(mUtils.getRegionManager().getCurrentRegion().getRegionCode()));
                busFav.setNotifyType(MoBusUserCfg.BY_STATION);

                // The station notification setting takes the text before the first colon of the
                // first entry in the station array resource, which must parse as an integer.
                String[] stationNotifys = getResources().getStringArray(
                        R.array.station);
                String notifyValue;
                notifyValue = stationNotifys[0].split(":")[0];

                busFav.setNotifyStationCfg(Integer.valueOf(notifyValue));
                // A blank or whitespace-only tag stops the save and shows an alert instead.
                if (mFavTagEdit.getEditableText().toString() != null
                        && mFavTagEdit.getEditableText().toString().trim()
                        .length() >= 1) {
                    if (mBusTrans.size() > 0) {
                        showProgress();
                    }
                    // The counter restarts so that saveFavCfg's finish check counts only the saves
                    // from this press.
                    mSaveSuccessCount = 0;
                    int lineCount = 1;
                    for (TransBusLine transBusLine : mBusTrans) {
                        // lineCount numbers segments from 1 and feeds the tag suffix in
                        // fillTransBusFav.
                        fillTransBusFav(transBusLine, busFav, lineCount);
                        saveTransBusFav(busFav);
                        try {
                            // Each request is followed by a 120 ms pause on the calling thread
                            // before the next segment is filled.
                            Thread.sleep(120);
                        } catch (Exception e) {
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            Log.e("", sw.toString());
                        }
                        lineCount++;
                    }
                } else {
                    mUtils.showShort(getResources().getString(R.string.bus_fav_tag_null_alert));
                }

            }
        });
    }

    private void fillTransBusFav(TransBusLine transBusLine,
                                 MoBusUserCfg busFav,
                                 int lineCount) {

        // With more than one segment, each tag gets a dash and the segment number, so tag Home
        // over two segments gives Home—1 and Home—2; a single segment keeps the bare tag.
        if (mBusTrans.size() > 1) {
            busFav.setFavoriteTag(mFavTagEdit.getEditableText().toString()
                    + "—" + String.valueOf(lineCount));
        } else {
            busFav.setFavoriteTag(mFavTagEdit.getEditableText().toString());
        }

        // Every 路 is removed from the line name, so 12路 is sent as 12.
        busFav.setBusLineName(transBusLine.getLinename().replace("路", ""));
        busFav.setUpStationName(transBusLine.getUp());
        busFav.setDownStationName(transBusLine.getDown());
    }

    /**
     * Sends the favourite to the server; the reply, not this call, drives the rest of the save.
     */
    private void saveTransBusFav(MoBusUserCfg busFav) {

        String url = NetDef.getServerUrl(mUtils.getRegionManager()
                                               .getCurrentRegion()
                                               .getServerAddress(),
                                         NetDef.BUSLINE_FAV_UNCERTAIN);
        ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler() {

            @Override
            synchronized public void handleMessage(Object modelObj) {
            	
            	// Only a MoBusUserCfg reply counts; anything else, including null, is reported as
            	// a failed favourite.
            	if(modelObj != null && modelObj instanceof MoBusUserCfg){
            		
                    MoBusUserCfg busUserCfg = (MoBusUserCfg)modelObj;
    
                    mBusFavDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusUserCfg.class);
                    mBusLineInfoDao = mUtils.getDatabaseHelper()
                            .getRuntimeExceptionDao(MoBusLineInfo.class);
                    // The reply's bus line id is looked up in the local line-detail table first,
                    // so a line already stored needs no second request.
                    MoBusLineInfo busLineInfo = mBusLineInfoDao.queryForId(busUserCfg.getBusLineId());
                    if (busLineInfo == null) {
                        // 查询公交线路详细信息
                        String busInfoUrl = String.format(NetDef.getServerUrl(mUtils.getRegionManager()
                                                                     .getCurrentRegion()
                                                                     .getServerAddress(),
                                                                     NetDef.BUSLINE_DETAIL),
                                                          mUtils.getRegionManager().getCurrentRegion()
                                                                .getRegionCode(),
                                                          busUserCfg.getBusLineId());
                        // The detail request is handled by FavCfgServerMsgHandler, which stores
                        // the fetched detail and then calls saveFavCfg with this same reply
                        // object.
                        ApiParam busLineInfoParam = WBApi.getPar(new FavCfgServerMsgHandler(busUserCfg),
                                                                 busInfoUrl,
                                                                 WBApi.REST,
                                                                 MoBusLineInfo.class);
                        reqNetDataNoProgress(busLineInfoParam);
                    } else {
                        saveFavCfg(busUserCfg, busLineInfo);
                    }
            	}else{
            		
            		partSaveTips(getString(R.string.bus_favor_fail_alert), true);
            	}
            }

			@Override
			synchronized public void serverErr(int what, Object errorMsg) {
				// A server error shows either the number of segments already saved or the error
				// text.
				partSaveTips(errorMsg,true);
			}
        },
                                         url,
                                         WBApi.REST,
                                         MoBusUserCfg.class,
                                         busFav);
        reqNetDataNoProgress(param);
    }

    /**
     * Completes a server-confirmed favourite with station indexes and line detail, stores it, and
     * finishes the screen after the last segment.
     */
    private void saveFavCfg(MoBusUserCfg busFav, MoBusLineInfo buslineInfo) {
        // The boarding station's index is found first and is then passed to the second lookup,
        // which finds the alighting station.
        int onIdx = WBBusApi.getStationIndexFromId(buslineInfo,
                                                 busFav.getOnStationId());
        busFav.setOnStationInx(onIdx);
        busFav.setOffStationInx(WBBusApi.getStationIndexFromId(buslineInfo,
                                                         busFav.getOffStationId(),
                                                         onIdx));
        busFav.setBusLineDetail(buslineInfo);

        // activeTimes is one more than the current head of WBApp.mBusFavs, or 0 when the list is
        // empty. Each new favourite is then inserted at the head, so two segments saved after a
        // head value of 4 get 5 and 6.
        if(WBApp.mBusFavs != null && WBApp.mBusFavs.size() > 0){
        	
            busFav.setActiveTimes(WBApp.mBusFavs.get(0).getActiveTimes() + 1);
        }else{
        	
        	busFav.setActiveTimes(0);
        }
        // createOrUpdate inserts the row or overwrites the one with the same id.
        mBusFavDao.createOrUpdate(busFav);
        
        WBApp.mBusFavs.add(0, busFav);
        
        mSaveSuccessCount++;
        
        // Finishing waits for every segment; if any reply fails, the count never reaches the size
        // and the screen stays open.
        if(mSaveSuccessCount == mBusTrans.size()){
        	
        	mBusLineInfoDao = null;
        	mBusFavDao = null;
            hideProgress();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    
    /**
     * Handles the bus line detail reply for one favourite. mBusLineInfoDao has already been
     * fetched by the favourite reply handler that issued this request, and that handler passes in
     * the favourite it belongs to.
     */
    public class FavCfgServerMsgHandler extends WBBaseAct.BaseServerMsgHandler {
        private MoBusUserCfg busUserCfg;

        public FavCfgServerMsgHandler(MoBusUserCfg busUserCfg) {
            this.busUserCfg = busUserCfg;
        }

        public void handleMessage(Object modelObj) {

            MoBusLineInfo busLineInfo = (MoBusLineInfo)modelObj;
            BusCfgDao.saveBusLineDetail(busLineInfo, mBusLineInfoDao);
            saveFavCfg(busUserCfg, busLineInfo);
        }

        public void serverErr(int what, Object errorMsg) {

        	partSaveTips(errorMsg, true);
        }
    }

    /**
     * Hides the progress indicator and tells the user why saving stopped. A lost network
     * connection takes precedence, then the count of segments already saved, then the server's
     * message if it is a String.
     */
    private void partSaveTips(Object errorMsg, boolean isErrNeedToast){
    	
    	hideProgress();
        if (!NetworkManager.isAvailable(this)) {
            mUtils.showShort(getResources().getString(R.string.net_disconnect));
        } else if (isErrNeedToast) {

            if (mSaveSuccessCount > 0) {

                mUtils.showShort("保存了" + mSaveSuccessCount + "条线路");
            } else if(errorMsg instanceof String){

                mUtils.showShort((String)errorMsg);
            }
        }
    }
    
    private class TransBusLineAdapter extends BaseAdapter {
        private TransBusLine mTransLine;

        public TransBusLineAdapter(TransBusLine transLine) {
            mTransLine = transLine;
        }

        @Override
        public int getCount() {

            // Three rows per segment, for the line name, boarding station and alighting station;
            // there are no rows when no segment was given.
            return mTransLine != null ? 3 : 0;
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
            WBBaseAct.HandleView hv ;
            if (convertView != null) {

                hv = (WBBaseAct.HandleView)convertView.getTag();
            } else {

                convertView = LayoutInflater.from(WBBusPlanFavCfgAct.this)
                                            .inflate(R.layout.wb_bus_trans_line_list_item,
                                                     null);
                hv = new WBBaseAct.HandleView();
                hv.mCaption = (TextView)convertView.findViewById(R.id.bus_trans_line_item_caption);
                hv.mTag = (TextView)convertView.findViewById(R.id.bus_trans_line_item_text);
                convertView.setTag(hv);
            }

            if (mTransLine != null) {
                // Position 0 falls through to the else branch and shows the line name.
                if (position == 1) {

                    hv.mCaption.setText("乘车站");
                    hv.mTag.setText(mTransLine.getUp());
                } else if (position == 2) {

                    hv.mCaption.setText("下车站");
                    hv.mTag.setText(mTransLine.getDown());
                } else {

                    hv.mCaption.setText(mTransLine.getLinename());
                }
            }
            return convertView;
        }
    }
}

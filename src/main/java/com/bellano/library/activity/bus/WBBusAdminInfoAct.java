/*
 * Shows live vehicle data for one bus line in three tabs: a map, a per-bus list and a summary of
 * parked and running buses. The line arrives as the "busline" intent extra in initModelData.
 * drawBusLine sends it to the map's JavaScript as "showbusline", and startWatchBus configures the
 * shared WBBusWatchManager to watch every station. Each non-empty push reaches mBusRTListener,
 * which replaces mBusRTData with a sorted copy and refreshes both adapters. A "showbusdetail"
 * message from the map sets mBusId and opens a popup for that bus, and later pushes refresh that
 * popup while it stays open.
 */
package com.bellano.library.activity.bus;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseMapViewAct;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.model.bus.js.BusLine;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBMapView;
import com.bellano.library.view.WBPopTipView;
import com.bellano.library.view.WBSlideTabWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class WBBusAdminInfoAct extends WBBaseMapViewAct {
    private TabHost                mTabs;
    private WBSlideTabWidget       mSlideTabWidget;
    private MoBusLineInfo          mBusLineInfo;
    /**
     * Null until the first non-empty push arrives while the whole line is watched, then replaced
     * by a new sorted list on each push. Both adapters read it, and a null value makes both report
     * zero rows.
     */
    private List<MoBusRTInfo>      mBusRTData;
    private WBBusWatchManager      mBusWatchManager;
    private WBBusWatchManager.BusRTInfoListener mBusRTListener;
    private WBPopTipView           mPopTip;
    private Handler                mHandler;
    /**
     * Id of the bus whose details fill mPopTip. It is set by a map tap and cleared by the popup's
     * dismiss listener, so pushes never overwrite the line-info text that the right button shows.
     */
    private String                 mBusId    = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mTabs, mBusLineInfo and mBusWatchManager must all be set by the time this returns,
        // because every call below uses them.
        super.onCreate(savedInstanceState);

        // 初始化监听
        initWatchBus();
        // 先把线路绘制出来
        drawBusLine();
        // 然后开始监听
        startWatchBus();
        // 开始显示地图
        mTabs.setCurrentTab(0);
        mSlideTabWidget.initCurSelectTab(0);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        // Depends on mBusLineInfo having been loaded from the intent before the title is built.
        setWBTitle(mBusLineInfo.getLineName());
        mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bus);
        mRightBtn.setBackgroundResource(R.drawable.navi_button_go_bus);
        mRightBtn.setText("信息");
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the popup, and dismissing it also clears mBusId through the
                // dismiss listener.
                if (mPopTip.isShowing()) {
                    mPopTip.dismiss();
                } else {
                    String tipText = "线路名: " + mBusLineInfo.getLineName()
                            + "\n运营区间: " + mBusLineInfo.getStartStationName() + " - "
                            + mBusLineInfo.getEndStationName()
                            + "\n运营时间: " + mBusLineInfo.getOperationTime()
                            + "\n票价: " + mBusLineInfo.getTicketPrice();
                    mPopTip.setTipText(tipText);
                    // Drops the popup 8 dip below the right button, converted to pixels for the
                    // current screen density.
                    mPopTip.showAsDropDown(mRightBtn, 0, WBUtils.dip2px(WBBusAdminInfoAct.this, 8.0F));
                }
            }
        });
    }

    @Override
    protected void setNaviBg() {
        setTopNaviBg(R.drawable.navi_bus);
        setBottomNaviBg(R.drawable.navi_bus);
    }

    @Override
    protected void initView() {
        super.initView();
        // The map view is detached from the body so that the first tab can adopt it as content,
        // since a view can have only one parent.
        mBodyLy.removeView(mMapView);

        // tab body layout
        LayoutInflater.from(this).inflate(R.layout.base_tab_ly, mBodyLy, true);

        mTabs = (TabHost) findViewById(R.id.base_tabhost);
        mTabs.setup();

        /*
         * tab 1, 地图
         */
        TabHost.TabSpec spec = mTabs.newTabSpec("tag1");
        spec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // Returns the same map instance each time rather than creating a new one, so JS
                // listeners and drawn lines stay attached.
                return mMapView;
            }
        });
        spec.setIndicator(ViewControlUtils
                .composeTabIndicator(this, "地图", 0));
        mTabs.addTab(spec);

        /*
         * tab 2, 列表
         */
        spec = mTabs.newTabSpec("tag2");
        spec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                ListView listView = (ListView) LayoutInflater.from(WBBusAdminInfoAct.this).inflate(
                        R.layout.base_list, null);
                listView.setBackgroundColor(Color.WHITE);
                // The list tab renders mBusRTData through mAdapter and refreshes whenever the
                // listener calls notifyDataSetChanged.
                listView.setAdapter(mAdapter);
                return listView;
            }
        });
        spec.setIndicator(ViewControlUtils
                .composeTabIndicator(this, "列表", 0));
        mTabs.addTab(spec);

        /*
         * tab 3, 统计
         */
        spec = mTabs.newTabSpec("tag3");
        spec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                ListView listView = (ListView) LayoutInflater.from(WBBusAdminInfoAct.this).inflate(
                        R.layout.base_list, null);
                listView.setBackgroundColor(Color.WHITE);
                listView.setAdapter(mStatsAdapter);
                return listView;
            }
        });
        spec.setIndicator(ViewControlUtils
                .composeTabIndicator(this, "统计", 0));
        mTabs.addTab(spec);

        mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Any tab switch closes the popup, which in turn resets mBusId.
                mPopTip.dismiss();
            }
        });

        mSlideTabWidget = (WBSlideTabWidget) findViewById(R.id.tabwidget);
        mSlideTabWidget.setTabWidgetBackground(getResources().getColor(R.color.bus_color));

        // 处理地图
        mMapView.addJSMsgListener(mJSHandler);

        // 弹出信息
        mPopTip = new WBPopTipView(this);
        mPopTip.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mBusId = null;
            }
        });
    }

    @Override
    protected void initModelData() {
        super.initModelData();
        
        // 初始化公交监听的管理模式
        mBusWatchManager = mUtils.getBusWatchManager();
        mBusWatchManager.setManage(true);
        
        // 从bundle中获取intent传递过来的数据
        mBusLineInfo = (MoBusLineInfo) getIntent().getExtras().getSerializable("busline");

        // Any message hides the progress indicator. The only one sent here is the 60-second
        // fallback posted by startWatchBus.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isProgressShown()) {
                    hideProgress();
                }
            }
        };
    }

    private void initWatchBus() {
        // 配置公交运行时监听
        mBusRTListener = new WBBusWatchManager.BusRTInfoListener() {
            @Override
            public synchronized void onBusRTDataChanged(List<MoBusRTInfo> data) {
                // The progress indicator is hidden on any callback, even when the list is empty.
                if (isProgressShown()) {
                    hideProgress();
                }
                // Empty lists are ignored, and so are pushes that arrive while the manager is in
                // any state other than watching a whole line, so stale data stays on screen.
                if (data.size() > 0 && mBusWatchManager.getState() == WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE) {
                    // The list is copied before sorting, so the manager's list is not reordered
                    // and the adapters read a snapshot that only changes here.
                    mBusRTData = new ArrayList<MoBusRTInfo>(data);
                    // Orders buses by MoBusRTInfo's own Comparable ordering. List positions follow
                    // this order.
                    Collections.sort(mBusRTData);
                    mAdapter.notifyDataSetChanged();
                    mStatsAdapter.notifyDataSetChanged();

                    // The open popup is only refreshed when it is showing a bus's details, not the
                    // line info.
                    if (mBusId != null && mPopTip.isShowing()) {
                        MoBusRTInfo curBusInfo = null;
                        // Scans the whole list, so if an id appears twice the last match wins.
                        for (MoBusRTInfo d : mBusRTData) {
                            if (d.getBusId().equals(mBusId)) {
                                curBusInfo = d;
                            }
                        }
                        if (curBusInfo != null) {
                            String tipText =
                                    "ID: " + curBusInfo.getBusId() + "\n" +
                                            "车牌号: " + curBusInfo.getCardId() + "\n" +
                                            "当前站: " + curBusInfo.getCurStation() + "\n" +
                                            "速度: "
                                            + WBUtils.getNumberFormat(2).format(
                                                    curBusInfo.getVelocity() * 3.6)
                                            + " km/h" + "\n" +
                                            "公司: " + curBusInfo.getOrgName() + "\n" +
                                            "车况: " + (curBusInfo.getStatus() == null ? "正常" : curBusInfo.getStatus());
                            mPopTip.setTipText(tipText);
                        }
                        else {
                            // If the selected bus is missing from this push, the popup keeps its
                            // previous text.
                            return;
                        }
                    }
                }
            }

            @Override
            public void onRestCommError(int restErrCode, Object extra) {
            }
        };
        
        // 添加到接收监听列表中
        mBusWatchManager.addChangingListener(mBusRTListener);
    }

    // 开始监听公交
    public void startWatchBus() {
        // initData must come before configWatch, and configWatch must come before startWatch.
        mBusWatchManager.initData(mBusLineInfo);
        
        // 监听整条路线, 从0站到最后一站
        mBusWatchManager.configWatch(mBusLineInfo.getId(), 0, mBusLineInfo.getStations().size() - 1);
        mBusWatchManager.startWatch();

        // 显示进度条
        showProgress();
        
        // 一分钟后隐藏进度条
        mHandler.sendEmptyMessageDelayed(0, 60000);
    }
    
    // 停止监听公交
    public void stopWatchBus() {
        // Watching is stopped before its configuration is reset.
        mBusWatchManager.stopWatch();
        mBusWatchManager.resetWatch();
    }

    @Override
    public void onLoadOver() {
        // Draws the line again when the base class signals that loading is over. The call in
        // onCreate is made without waiting for this signal.
        drawBusLine();
    }

    @Override
    protected void onDestroy() {
        // The JS listener is detached first, so map callbacks stop reaching this activity while it
        // is torn down.
        mMapView.removeJSMsgListener(mJSHandler);
        mJSHandler = null;
        // 把地图从tab的view中移除
        mTabs.getTabContentView().removeView(mMapView);
        // 再把地图重新显示出来
        mMapView.setVisibility(View.VISIBLE);
        // 取消监听公交
        stopWatchBus();
        // The listener is removed after watching has stopped and been reset.
        mBusWatchManager.removeChangingListener(mBusRTListener);
        // 取消一分钟后隐藏进度条的消息
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    /*
     * 绘制公交线路
     */
    public void drawBusLine() {
        // Does nothing until the line info is loaded.
        if (mBusLineInfo != null) {
            BusLine busLine = new BusLine();
            busLine.setManage(true);
            busLine.setTrack(false);
            busLine.setReset(true);
            busLine.fromMoBusLine(mBusLineInfo);
            // Station markers are turned off when the line has no station serial data, whether
            // that array is null or empty.
            if (mBusLineInfo.getStationSerial() == null
                    || mBusLineInfo.getStationSerial().length < 1) {
                busLine.setIsShowStation(false);
            }
            // Hands the prepared BusLine to the map's JavaScript under the "showbusline" message
            // type.
            mMapView.doSendMsgToJs("showbusline", busLine);
        }
    }

    private WBMapView.JSMsgListener mJSHandler = new WBMapView.JSMsgListener() {
        @Override
        public void processJsMsg(String msgType, Object msgArg) {
            try {
                // Only "showbusdetail" is handled, and every other message type is ignored.
                if (msgType.equals("showbusdetail")) {
                    // A wrong argument type or a missing "busid" key throws, and the catch below
                    // logs it.
                    JSONObject busData = (JSONObject) msgArg;
                    // Before the first data push there is no bus to show, so mBusId is left as is.
                    if (mBusRTData == null) {
                        return;
                    }
                    mBusId = busData.getString("busid");
                    MoBusRTInfo curBusInfo = null;
                    for(MoBusRTInfo d : mBusRTData){
                        if(d.getBusId().equals(mBusId)){
                            curBusInfo = d;
                        }
                    }
                    // An id not present in the data shows nothing, although mBusId still holds
                    // that id, so a later push can fill the popup if it is already open.
                    if(curBusInfo == null){
                        return;
                    }
                    String tipText =
                            "ID: " + curBusInfo.getBusId() + "\n" +
                                    "车牌号: " + curBusInfo.getCardId() + "\n" +
                                    "当前站: " + curBusInfo.getCurStation() + "\n" +
                                    "速度: "
                                    + WBUtils.getNumberFormat(2).format(
                                            curBusInfo.getVelocity() * 3.6)
                                    + " km/h" + "\n" +
                                    "公司: " + curBusInfo.getOrgName() + "\n" +
                                    "车况: " + (curBusInfo.getStatus() == null ? "正常" : curBusInfo.getStatus());
                    mPopTip.setTipText(tipText);
                    // An already open popup only has its text replaced, which keeps the tap from
                    // toggling it closed.
                    if (!mPopTip.isShowing()) {
                        mPopTip.showAsDropDown(mRightBtn, 0, WBUtils.dip2px(WBBusAdminInfoAct.this, 8.0F));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // One row per bus in the latest sorted snapshot.
            return mBusRTData != null ? mBusRTData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position itself, not the MoBusRTInfo, so callers must index
            // mBusRTData themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViews iv = null;
            // A recycled row reuses its holder from the tag, which avoids repeating findViewById
            // on each bind.
            if (convertView != null) {
                iv = (ItemViews) convertView.getTag();
            } else {
                convertView =
                        LayoutInflater.from(WBBusAdminInfoAct.mCtx).inflate(
                                R.layout.wb_bus_admin_info_list_item, null);
                iv = new ItemViews();
                iv.tvBusId = (TextView) convertView.findViewById(R.id.tv_bus_id);
                iv.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
                iv.tvCarId = (TextView) convertView.findViewById(R.id.tv_car_id);
                iv.tvCurStation = (TextView) convertView.findViewById(R.id.tv_current_station);
                iv.tvVelocity = (TextView) convertView.findViewById(R.id.tv_velocity);
                iv.tvAvgVelocity = (TextView) convertView.findViewById(R.id.tv_average_velocity);
                iv.tvGoneDistance = (TextView) convertView.findViewById(R.id.tv_gone_distance);
                iv.tvLeftDistance = (TextView) convertView.findViewById(R.id.tv_left_distance);
                iv.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                iv.tvActTime = (TextView) convertView.findViewById(R.id.tv_act_time);
                convertView.setTag(iv);
            }
            // Positions index the sorted snapshot, so rows follow the MoBusRTInfo ordering.
            MoBusRTInfo item = mBusRTData.get(position);
            iv.tvBusId.setText(item.getBusId());
            iv.tvOrgName.setText(item.getOrgName());
            iv.tvCarId.setText(item.getCardId());
            iv.tvCurStation.setText("当前站 : " + item.getCurStation());
            iv.tvVelocity.setText("瞬时速度: "
                    + WBUtils.getNumberFormat(2).format(
                            item.getVelocity() * 3.6) + " km/h");
            String avgVelocityStr = null;
            // The average velocity is optional and shows as unknown when null.
            if (item.getAverageVelocity() == null) {
                avgVelocityStr = "平均速度: " + "未知";
            }
            else {
                avgVelocityStr = "平均速度: "
                        + WBUtils.getNumberFormat(2).format(
                                item.getAverageVelocity().doubleValue() * 3.6) + " km/h";
            }
            iv.tvAvgVelocity.setText(avgVelocityStr);
            // Distances are shown only for complete lines. Distance covered is the full length
            // minus the remaining distance: 12000 − 4500 = 7500 metres.
            if (mBusLineInfo.getIsComplete()) {
                int goneDistance = mBusWatchManager.getFullLineDistance()
                        - item.getDistanceToDown();
                iv.tvGoneDistance.setText("已运行: " + Integer.valueOf(goneDistance).toString() + "米");
                iv.tvLeftDistance.setText("剩余: "
                        + Integer.valueOf(item.getDistanceToDown()).toString() + "米");
            }
            else {
                iv.tvGoneDistance.setText("已运行: 未知");
                iv.tvLeftDistance.setText("剩余: 未知");
            }
            String status = "车况: " + (item.getStatus() == null ? "正常" : item.getStatus());
            iv.tvStatus.setText(status);
            // The date pattern comes from a string resource, and a new formatter is built for each
            // row bound.
            iv.tvActTime.setText(new SimpleDateFormat(getString(R.string.gson_date_formatter))
                    .format(item.getActTime()));
            return convertView;
        }

        class ItemViews {
            public TextView tvBusId;
            public TextView tvOrgName;
            public TextView tvCarId;
            public TextView tvCurStation;
            public TextView tvVelocity;
            public TextView tvAvgVelocity;
            public TextView tvGoneDistance;
            public TextView tvLeftDistance;
            public TextView tvStatus;
            public TextView tvActTime;
        }
    };

    private BaseAdapter mStatsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A single summary row appears once any data has arrived.
            return mBusRTData == null ? 0 : 1;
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
            ItemViews iv = null;
            if (convertView != null) {
                iv = (ItemViews) convertView.getTag();
            } else {
                convertView =
                        LayoutInflater.from(WBBusAdminInfoAct.mCtx).inflate(
                                R.layout.wb_bus_admin_stats_list_item, null);
                iv = new ItemViews();
                iv.tvCarNum = (TextView) convertView.findViewById(R.id.tv_car_num);
                iv.tvParkCarNum = (TextView) convertView.findViewById(R.id.tv_park_car_num);
                iv.tvRunCarNum = (TextView) convertView.findViewById(R.id.tv_run_car_num);
                convertView.setTag(iv);
            }
            int parkNum = 0;
            int runNum = 0;
            // Buses that have reached their destination count as parked and all others as running.
            // For example, 5 buses with 2 arrived gives a total of 5, 2 parked and 3 running.
            for (MoBusRTInfo info : mBusRTData) {
                if (info.getIsArriveDest()) {
                    parkNum++;
                }
                else {
                    runNum++;
                }
            }
            // Each count is shown with the vehicle-count suffix appended.
            iv.tvCarNum.setText(new StringBuilder(String.valueOf(mBusRTData.size())).append("辆")
                    .toString());
            iv.tvParkCarNum.setText(new StringBuilder(String.valueOf(parkNum)).append("辆")
                    .toString());
            iv.tvRunCarNum.setText(new StringBuilder(String.valueOf(runNum)).append("辆")
                    .toString());
            return convertView;
        }

        class ItemViews {
            public TextView tvCarNum;
            public TextView tvParkCarNum;
            public TextView tvRunCarNum;
        }
    };
}

/*
 * Lets the user pick a point for a transfer search on the map, and returns it to
 * WBBusTransSearchAct. The intent may carry an existing point ("trans_loc") and a
 * CUSTOM_POSITION_ENABLE flag. Once the map has loaded, the flag switches touch-adding on or off
 * and the point is displayed. When JS reports "addselpoint", the point is parsed; if its title is
 * the custom_location string, it is first renamed from reverse geocoding. backBtnClick then
 * returns the point with RESULT_OK under the station_map_activity_result key. Leaving without a
 * pick returns RESULT_CANCELED.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseMapViewAct;
import com.bellano.library.api.JSONResolver;
import com.bellano.library.model.bus.js.LocPoint;
import com.bellano.library.model.bus.js.LocationDisplay;
import com.bellano.library.model.user.js.MyLocation;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBMapView;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 换乘查询的地图选点
 */
public class WBBusTransSearchMapAct extends WBBaseMapViewAct {
    public static final String CUSTOM_POSITION_ENABLE = "custom_position_enable";

    private WBBottomBtn mLocationBtn;
    private LocationDisplay locDisplay;
    /**
     * Read in initModelData and used by initMenuBar and onLoadOver, so initModelData must run
     * before both.
     */
    private boolean mPoiEnable;
    /**
     * Stays null until JS reports a picked point, which decides between RESULT_OK and
     * RESULT_CANCELED on return.
     */
    private LocPoint mStationLoc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it needs mLocationBtn, which is created in
        // initMenuBar.
        initLocation();
    }

    @Override
    protected void initModelData() {
        super.initModelData();
        Intent in = getIntent();
        // A missing extra means touch-adding is allowed and the bottom bar is shown.
        mPoiEnable = in.getBooleanExtra(CUSTOM_POSITION_ENABLE, true);
        Serializable locPoint = in.getSerializableExtra("trans_loc");
        if (locPoint != null) {
            List<LocPoint> points = new ArrayList<LocPoint>();
            points.add((LocPoint) locPoint);
            locDisplay = new LocationDisplay(points);
        }
    }

    @Override
    protected void setNaviBg() {
        setTopNaviBg(R.drawable.navi_bus);
        setBottomNaviBg(R.drawable.navi_bus);
    }

    @Override
    protected void initView() {
        super.initView();
        mMapView.addJSMsgListener(mJSHandler);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bus);
        mRightBtn.setBackgroundResource(R.drawable.navi_button_go_bus);
        mRightBtn.setVisibility(View.GONE);
    }

    @Override
    public void backBtnClick() {
        // Both the back button and a finished pick go through here, so any point picked is always
        // returned with RESULT_OK.
        if (mStationLoc == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent i = new Intent();
            i.putExtra(getString(R.string.station_map_activity_result), mStationLoc);
            setResult(RESULT_OK, i);
        }
        super.backBtnClick();
    }

    @Override
    protected void initMenuBar() {
        super.initMenuBar();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        layout.weight = 1;
        mLocationBtn = new WBBottomBtn(this, "我的位置", R.drawable.icon_locate, 1);
        mBottomLy.addView(mLocationBtn, layout);

        // With touch-adding disabled, the bar holding the my-location button is hidden as well.
        if (mPoiEnable) {
            mBottomLy.setVisibility(View.VISIBLE);
        } else {
            mBottomLy.setVisibility(View.GONE);
        }
    }

    private void initLocation() {
        mLocationBtn.setMenuBtnClickListener(new WBBottomBtn.MenuBtnClickListener() {
            public void onClick(View v) {
                // If no fix is available, a location_fail toast is shown and nothing is sent to
                // the map.
                if (WBLocationManager.getCurLocation() == null) {
                    mUtils.showShort(R.string.location_fail);
                } else {
                    Location loc = WBLocationManager.getCurLocation();
                    // Coordinates are narrowed to float and accuracy truncated to int, so an
                    // accuracy of 35.8 m is sent as 35.
                    MyLocation myPosition = new MyLocation((float) loc.getLongitude(), (float) loc.getLatitude(), (int) loc
                            .getAccuracy());
                    mMapView.doSendMsgToJs("curlocation", myPosition);
                }
            }
        });

    }

    @Override
    public void onLoadOver() {
        super.onLoadOver();
        if (mPoiEnable) {
            mMapView.doSendMsgToJs("enabletouchadd", true);
        } else {
            mMapView.doSendMsgToJs("enabletouchadd", false);
        }
        // The point passed in is shown as a one-element list.
        if (locDisplay != null) {
            mMapView.doSendMsgToJs("showlocationbylist", locDisplay);
        }
    }

    @Override
    protected void onDestroy() {
        resetJSHandler();
        super.onDestroy();
    }

    private void resetJSHandler() {
        // Resets the map and turns touch-adding off before the listener is removed, so a later
        // page using the same map view starts without this screen's state.
        mMapView.doSendMsgToJs("reset", new Object());
        mMapView.doSendMsgToJs("enabletouchadd", false);
        mMapView.removeJSMsgListener(mJSHandler);
        mJSHandler = null;
        // 这边留250ms给JS处理
        try {
            // Blocks the thread running onDestroy for 250 ms before super.onDestroy; an
            // interruption is only logged, with an empty tag.
            Thread.sleep(250);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Log.e("", sw.toString());
        }
    }

    private WBMapView.JSMsgListener mJSHandler = new WBMapView.JSMsgListener() {
        public void processJsMsg(String method, Object args) {
            try {
                if (method.equals("addselpoint")) {
                    // args is serialized with toString and parsed by Gson as a LocPoint.
                    mStationLoc = JSONResolver.gson.fromJson(args.toString(), LocPoint.class);
                    // 如果是自定义位置，就拿逆地址编码的结果，否则直接返回
                    if (mStationLoc.getTitle().equalsIgnoreCase(getString(R.string.custom_location))) {
                        // 开始逆地址编码
                        Location loc = new Location("map");
                        loc.setLongitude(mStationLoc.getLng());
                        loc.setLatitude(mStationLoc.getLat());
                        // The progress indicator spans the lookup, and the screen returns once the
                        // result is delivered, whether or not an address was found.
                        mUtils.getLocationManager().getAddressByGeoPoint(loc, new WBLocationManager.OnReverseGeocodingListener() {
                            public void onPreReverse() {
                                showProgress();
                            }

                            public void onPostReverse(Address result) {
                                hideProgress();
                                if (result != null) {
                                    // Only an address with at least one line replaces the title;
                                    // otherwise the custom_location title is returned unchanged.
                                    if (result.getMaxAddressLineIndex() > -1) mStationLoc.setTitle(result.getAddressLine(0));
                                }
                                // 返回结果
                                backBtnClick();
                            }
                        });
                    } else {
                        // 不拿逆地址结果，直接返回
                        backBtnClick();
                    }
                } else if (method.equals("lineready")) {
                    // 暂无处理
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

}

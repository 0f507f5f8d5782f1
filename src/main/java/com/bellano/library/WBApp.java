/*
 * Starts and stops process-wide services. On create it builds the shared favourites handler,
 * starts location, checks login, refreshes the server address if a region is stored, listens for
 * connectivity changes and sets up the speech synthesizer. On terminate it cancels and destroys
 * the synthesizer, stops location, unregisters the receiver and drops the favourites list.
 * Activities such as the city switch screen read the two static fields.
 */
package com.bellano.library;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.iflytek.speech.SynthesizerPlayer;
import com.bellano.library.model.user.MoBusUserCfg;
import com.bellano.library.receiver.WBNetworkReceiver;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.utility.handle.WBBusFavHandler;

import java.util.ArrayList;
import java.util.List;

public class WBApp extends Application {

	/**
	 * Assigned in onCreate, so it is null until the application has been created.
	 */
	public static WBBusFavHandler  mBusFavHandler;
	public static List<MoBusUserCfg> mBusFavs   = new ArrayList<MoBusUserCfg>();

    private WBNetworkReceiver mNetworkBroadcast = new WBNetworkReceiver();

    @Override
    public void onTerminate() {
        super.onTerminate();
        // 退出讯飞语音合成环境
    	SynthesizerPlayer player= SynthesizerPlayer.getSynthesizerPlayer();
        player.cancel();
        player.Destory();

        WBUtils.instance(this).getLocationManager().terminate();
        unRegisterNetworkReceiver();
        // After this the static list is null, so any code still running must not assume it exists.
        mBusFavs = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBusFavHandler = new WBBusFavHandler(this);

        WBUtils utils = WBUtils.instance(this);
        utils.getLocationManager().startLocate();

        utils.getUserManager().checkLogin();
        if (utils.getRegionManager().haveRegion()){ utils.getRegionManager().updateServerAddr(); }
        registerNetworkReceiver();

        // 语音合成配置初始化
        String param = "appid=" + "YOUR_IFLYTEK_APPID";
        SynthesizerPlayer player=
        		SynthesizerPlayer.createSynthesizerPlayer(this, param);
        player.setVoiceName("xiaoyan"); player.setVolume(100);
    }

    private void registerNetworkReceiver() {
    	IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mNetworkBroadcast, filter);
    }
    private void unRegisterNetworkReceiver() { unregisterReceiver(mNetworkBroadcast); }
}

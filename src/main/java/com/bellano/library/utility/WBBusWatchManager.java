/*
 * Drives a polling watch over buses on one line, then, optionally, tracks a single bus while the
 * rider waits to board it and later to get off. A handler task posts itself every ten seconds and
 * asks the server for all buses on the line or for the tracked bus. Each reply is filtered into
 * mRawRTInfo and handed to a background task. That task converts coordinates into mBusRTInfo,
 * derives station index, map position, boarding state, distances and times into mLastRTInfo, and
 * decides whether to alert. Back on the main thread it pushes bus markers to the map, notifies
 * listeners, shows alert dialogs and advances the tracking state.
 */
package com.bellano.library.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.model.bus.MoBusStationInfo;
import com.bellano.library.model.bus.js.BusLocation;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.view.WBMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

public class WBBusWatchManager {
    /**
     * Process-wide single instance, created lazily by instance(); it keeps the context it was
     * first created with.
     */
    private static WBBusWatchManager mManager;

    private Context mCtx;
    private boolean mIsWatching = false;
    private boolean mIsManage;
    /**
     * Length of the whole line in meters, summed from station-to-station straight-line distances
     * in initData; 0 when the line has no station coordinates.
     */
    private int mFullLineDistance;
    /**
     * Set by checkAlert on the background thread and consumed, then cleared, by Alert on the main
     * thread.
     */
    private boolean mNeedAlert;
    /**
     * 0 when no alert has been shown in this watch, 1 after the boarding alert, 2 after the
     * alighting alert; a non-zero value suppresses further alerts until resetWatch or a switch to
     * alighting sets it back to 0.
     */
    private int mHadAlert = 0;
    private Handler mHandler;
    /**
     * Self-rescheduling poll; it keeps running until stopWatch removes it from the handler.
     */
    private Runnable mWatchTask;
    private BusWatchConfig mConfig;
    private BusWatchState mState;
    /**
     * The latest calculation task, kept so that a newer poll or stopWatch can cancel it.
     */
    private CalcRTInfoTask mCalcTask;

    /**
     * One entry per station of a complete line, in station order; null for a line without
     * coordinates.
     */
    private BusStationLoc[] mStationLocs;
    protected MoBusLineInfo mBusLineInfo;
    /**
     * Output of calcBusRTData and the list read by alerts, state updates and checkTrackBus; in a
     * tracking state it holds only the tracked bus, so element 0 is that bus.
     */
    private CopyOnWriteArrayList<MoBusRTInfo> mLastRTInfo;
    /**
     * Buses from mRawRTInfo whose coordinates were converted successfully.
     */
    private CopyOnWriteArrayList<MoBusRTInfo> mBusRTInfo;
    /**
     * Latest server reply after filtering by line and, when tracking, by bus id.
     */
    private CopyOnWriteArrayList<MoBusRTInfo> mRawRTInfo;
    private List<BusRTInfoListener> mRTInfoListeners = new LinkedList<>();

    private WBBusWatchManager(Context context) {
        mCtx = context;
        mConfig = new BusWatchConfig();
        mHandler = new Handler();
        mWatchTask = new Runnable() {

            @Override
            public void run() {
                // watchType decides which request this poll sends: the whole-line request or the
                // single-bus request.
                switch (mConfig.watchType) {
                    case BusWatchConfig.TYPE_BUS_LINE_WATCH:
                        getBusLineRTInfo();
                        break;
                    case BusWatchConfig.TYPE_SINGLE_BUS_TRACK:
                        getSingleBusRTInfo();
                        break;
                }
                // The repost happens even when the request was skipped, so polling resumes once a
                // region with a server becomes available.
                mHandler.postDelayed(this, 10000L);
            }
        };
        mState = new BusWatchState();
    }

    public static WBBusWatchManager instance(Context context) {
        // Only the first call creates the manager, so contexts passed in later calls are ignored.
        if (mManager == null) {
            mManager = new WBBusWatchManager(context);
        }
        return mManager;
    }

    /**
     * Watch settings read by the poll and the calculations; upStation and downStation are station
     * indexes into the line's station list.
     */
    public class BusWatchConfig {

        /**
         * Both type values are compared against watchType, which is null until a setter runs.
         */
        public static final int TYPE_BUS_LINE_WATCH = 1;
        public static final int TYPE_SINGLE_BUS_TRACK = 2;

        Integer watchType;
        String busLineId;
        String busId;
        Integer upStation;
        Integer downStation;
        Integer notifyType;
        Integer notifyDistance;
        Integer notifyStation;
        Integer notifyTime;

        /**
         * Switches to whole-line watching; busId is left as it was.
         */
        public void setWatchConfig(String lineid, Integer up, Integer down) {
            this.watchType = TYPE_BUS_LINE_WATCH;
            this.busLineId = lineid;
            this.upStation = up;
            this.downStation = down;
        }

        /**
         * notifyType selects which threshold checkAlert uses: 1 compares distance, 2 compares
         * time, 3 compares station count.
         */
        public void setNotifyConfig(Integer type, Integer distance, Integer station, Integer time) {
            this.notifyType = type;
            this.notifyDistance = distance;
            this.notifyStation = station;
            this.notifyTime = time;
        }

        public void setTrackBus(String busid) {
            this.watchType = TYPE_SINGLE_BUS_TRACK;
            this.busId = busid;
        }

        /**
         * Only the watch type changes; busId keeps the last tracked bus.
         */
        public void clrTrackBus() {
            this.watchType = TYPE_BUS_LINE_WATCH;
        }

        /**
         * Valid only when a type is set, the id that type needs is present and both stations are
         * set; for example a line watch with line id and stations 2 and 8 passes, while the same
         * watch with no down station fails.
         */
        public boolean checkConfig() {
            if (this.watchType != null) {
                switch (this.watchType) {
                    case TYPE_BUS_LINE_WATCH:
                        if (this.busLineId == null)
                            return false;
                        break;
                    case TYPE_SINGLE_BUS_TRACK:
                        if (this.busId == null)
                            return false;
                        break;
                }
                if (this.upStation != null && this.downStation != null) {
                    return true;
                }
            }
            return false;
        }

        public Integer getWatchType() {
            return this.watchType;
        }

        public String getBusLineId() {
            return this.busLineId;
        }

        public String getBusId() {
            return this.busId;
        }

        public Integer getUpStation() {
            return this.upStation;
        }

        public Integer getDownStation() {
            return this.downStation;
        }

        public Integer getNotifyType() {
            return this.notifyType;
        }

        public Integer getNotifyDistance() {
            return this.notifyDistance;
        }

        public Integer getNotifyStation() {
            return this.notifyStation;
        }

        public Integer getNotifyTime() {
            return this.notifyTime;
        }
    }

    /**
     * Station position plus distance in meters from the first station along the line.
     */
    public class BusStationLoc {
        Location location;
        /**
         * Cumulative, so the distance between stations i and i+1 is distance[i+1] minus
         * distance[i].
         */
        float distance;
    }

    /**
     * Listeners registered through addChangingListener; data callbacks come from onPostExecute on
     * the main thread.
     */
    public interface BusRTInfoListener {
        void onBusRTDataChanged(List<MoBusRTInfo> busRTInfos);

        void onRestCommError(int errorType, Object errorMsg);
    }

    public interface BusRTAlertListener {
        void onAlert(List<MoBusRTInfo> busRTInfos, Integer type);
    }

    // 状态支持Observer pattern
    public class BusWatchState extends Observable {

        // 开始准备搜索状态
        public static final int STATE_IDLE = 0;
        // 开始搜索公汽线路状态
        public static final int STATE_WATCH_BUS_LINE = 1;
        // 跟踪公汽上车
        public static final int STATE_TRACK_BUS_ON = 18;
        // 跟踪公汽下车
        public static final int STATE_TRACK_BUS_OFF = 19;
        // 结束搜索公汽线路状态
        public static final int STATE_WATCH_OVER = 4;

        /**
         * Both tracking states have bit 0x10 set: 18 is 0x12 and 19 is 0x13. States 0, 1 and 4
         * have no bit in 0xF0, so state & MASK_TRACK_BUS is non-zero only while a bus is tracked.
         */
        public static final int MASK_TRACK_BUS = 0xF0;

        private int mState = STATE_IDLE;

        public void setState(int state) {
            // Observers hear only real transitions; setChanged is needed because
            // Observable.notifyObservers does nothing unless the changed flag is set.
            if (mState != state) {
                mState = state;
                this.setChanged();
                this.notifyObservers();
            }
        }

        public int getState() {
            return mState;
        }
    }

    public void initData(MoBusLineInfo busline) {
        // A null line leaves the previous line data in place.
        if (busline != null) {
            mBusLineInfo = busline;
            // Only a complete line has station coordinates, so only then are station locations and
            // distances built.
            if (mBusLineInfo.getIsComplete()) {
                List<MoBusStationInfo> stationList = mBusLineInfo.getStations();
                int num = stationList.size();
                // The array size equals the station count, so station indexes from the server map
                // directly onto it.
                mStationLocs = new BusStationLoc[num];
                MoBusStationInfo station;
                BusStationLoc stationLoc;
                Location loc;
                for (int i = 0; i < num; i++) {
                    station = stationList.get(i);
                    stationLoc = new BusStationLoc();
                    loc = new Location("station");
                    loc.setLatitude(station.getLat());
                    loc.setLongitude(station.getLon());
                    stationLoc.location = loc;
                    mStationLocs[i] = stationLoc;
                    if (i > 0) {
                        // Adds the straight-line hop to the previous cumulative value; with hops
                        // of 500 m and 700 m, stations 0, 1 and 2 get 0, 500 and 1200.
                        mStationLocs[i].distance = mStationLocs[i - 1].location.distanceTo(mStationLocs[i].location)
                                + mStationLocs[i - 1].distance;
                    } else {
                        mStationLocs[i].distance = 0;
                    }
                }
                // The last station's cumulative distance is the whole line; an empty station list
                // would have no last entry here.
                mFullLineDistance = (int) mStationLocs[num - 1].distance;
            } else {
                // Without coordinates, all position work falls back to station indexes in
                // calcBusRTData.
                mFullLineDistance = 0;
                mStationLocs = null;
            }
        }
    }

    public void configWatch(String lineid, int upstation, int downstation) {
        mConfig.setWatchConfig(lineid, upstation, downstation);
        // Default notification: by station count (type 3), with one station left, 1000 m and 60 as
        // the unused distance and time thresholds.
        mConfig.setNotifyConfig(3, 1000, 1, 60);
    }

    public void configWatchWithNotify(String lineid, int upstation, int downstation, Integer notifyype,
            Integer distance, Integer station, Integer time) {
        mConfig.setWatchConfig(lineid, upstation, downstation);
        mConfig.setNotifyConfig(notifyype, distance, station, time);
    }

    public void configNotify(Integer notifyype, Integer distance, Integer station, Integer time) {
        mConfig.setNotifyConfig(notifyype, distance, station, time);
    }

    public BusWatchConfig getConfig() {
        return mConfig;
    }

    /*
     * 判断公交车
     * return: 1  已过上车站 * 0  未到上车站  * -1 未找到该车或车已过下车站 
     */
    public int checkTrackBus(String busid) {

        // Reads the result of the last calculation, so the answer reflects the previous poll, not
        // the server's current state.
        int status = -1;

        // 把最后一次的实时数据拿过来分析
        for (MoBusRTInfo data : mLastRTInfo) {
            // Only the first entry with a matching bus id is inspected.
            if (busid.equals(data.getBusId())) {
                if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)) {
                    status = 0;
                } else if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.OFF_STATION)) {
                    status = 1;
                }
                break;
            }
        }

        return status;
    }

    // 跟踪上车  
    public void trackOnBus(String busid) {
        // The state changes, and observers are notified, before the bus id is stored in the
        // config.
        mState.setState(BusWatchState.STATE_TRACK_BUS_ON);
        mConfig.setTrackBus(busid);
    }

    // 跟踪下车
    public void trackOffBus(String busid) {
        mState.setState(BusWatchState.STATE_TRACK_BUS_OFF);
        mConfig.setTrackBus(busid);
    }

    public void untrackBus() {
        // Returns to whole-line watching with the same line and stations.
        mConfig.clrTrackBus();
        mState.setState(BusWatchState.STATE_WATCH_BUS_LINE);
    }

    public void startWatch() {
        // Posting at once runs the first poll without waiting ten seconds.
        mState.setState(BusWatchState.STATE_WATCH_BUS_LINE);
        mIsWatching = true;
        mHandler.post(mWatchTask);
    }

    public void stopWatch() {
        // Removing the callback ends the ten-second cycle; cancelling the task keeps a calculation
        // already running from delivering its result.
        mHandler.removeCallbacks(mWatchTask);
        if (mCalcTask != null) {
            mCalcTask.cancel(true);
        }
        mState.setState(BusWatchState.STATE_WATCH_OVER);
        mIsWatching = false;
    }

    public void resetWatch() {
        mState.setState(BusWatchState.STATE_IDLE);
        // Removes all bus markers from the map and clears the alert history, so a new watch can
        // alert again.
        WBMapView.instance(mCtx).doSendMsgToJs("clearbuses", new Object());
        mHadAlert = 0;
    }

    public boolean isWatching() {
        return mIsWatching;
    }

    public int getState() {
        return mState.getState();
    }

    /**
     * The flag is copied into every bus marker sent to the map.
     */
    public void setManage(boolean isManage) {
        mIsManage = isManage;
    }

    /**
     * 增加状态变更监听器
     * @param listener Observer
     */
    public void addOnStateChangedListener(Observer listener) {
        mState.addObserver(listener);
    }

    /**
     * 移除状态变更监听器
     * @param listener Observer
     */
    public void removeOnStateChangedListener(Observer listener) {
        mState.deleteObserver(listener);
    }

    /**
     * 移除全部状态变更监听器
     */
    public void removeOnStateChangedListeners() {
        mState.deleteObservers();
    }

    public void addChangingListener(BusRTInfoListener listener) {
        mRTInfoListeners.add(listener);
    }

    public void removeChangingListener(BusRTInfoListener listener) {
        mRTInfoListeners.remove(listener);
    }

    public int getFullLineDistance() {
        return mFullLineDistance;
    }

    private void getBusLineRTInfo() {
        MoRegion currentRegion = WBRegionManager.instance(mCtx).getCurrentRegion();
        String server = currentRegion.getServerAddress();
        int regionCode = currentRegion.getRegionCode();
        // Without a server address or region code, this poll sends nothing and the next one tries
        // again.
        if (server == null || regionCode == 0) {
            return;
        }
        String url = NetDef.getServerUrl(server, NetDef.BUSLINE_RTINFO);
        // The server URL template takes the region code and the line id, in that order.
        url = String.format(url, regionCode, mConfig.busLineId);

        // The handler runs when the reply arrives; errors are passed on to every non-null data
        // listener.
        ApiParam par = WBApi.getPar(new WBNetHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Object modelObj) {
                if (modelObj instanceof CopyOnWriteArrayList<?>) {
                    CopyOnWriteArrayList<MoBusRTInfo> rawData = (CopyOnWriteArrayList<MoBusRTInfo>) modelObj;
                    // 去掉线路ID不匹配的数据
                    Iterator<MoBusRTInfo> iterator = rawData.iterator();
                    // A CopyOnWriteArrayList iterator works on a snapshot, so removing from the
                    // list inside the loop is allowed. Entries with no line id are kept; only
                    // entries naming a different line are dropped.
                    while (iterator.hasNext()) {
                        MoBusRTInfo data = iterator.next();
                        String lineid = data.getBusLineId();
                        if (lineid != null && !mConfig.busLineId.equals(lineid)) {
                            rawData.remove(data);
                        }
                    }
                    // An empty reply leaves the previous results and the map unchanged.
                    int size = rawData.size();
                    if (size <= 0)
                        return;
                    // In line-watch state every bus is kept; in a tracking state only the first
                    // entry with the tracked bus id; in idle or over state the reply is ignored.
                    if (mState.getState() == BusWatchState.STATE_WATCH_BUS_LINE) {
                        mRawRTInfo = rawData;
                    } else if ((mState.getState() & BusWatchState.MASK_TRACK_BUS) > 0) {
                        // A new list is built rather than filtering rawData, so mRawRTInfo holds
                        // just the tracked bus.
                        mRawRTInfo = new CopyOnWriteArrayList<>();
                        for (MoBusRTInfo d : rawData) {
                            if (mConfig.busId.equals(d.getBusId())) {
                                mRawRTInfo.add(d);
                                break;
                            }
                        }
                        // If the tracked bus is absent from this reply, no recalculation happens
                        // and the last known position stays on screen.
                        if (mRawRTInfo.size() <= 0)
                            return;
                    } else
                        return;
                    doCalcRTData();
                }
            }

            @Override
            public void serverErr(int errorType, Object errorMsg) {
                for (BusRTInfoListener listener : mRTInfoListeners) {
                    if (listener != null)
                        listener.onRestCommError(errorType, errorMsg);
                }
            }
        }, url, WBApi.REST, MoBusRTInfo.OBJECTLIST_TYPE);
        WBApi.instance(mCtx).doRequest(par);
    }

    private void getSingleBusRTInfo() {
        MoRegion currentRegion = WBRegionManager.instance(mCtx).getCurrentRegion();
        String server = currentRegion.getServerAddress();
        int regionCode = currentRegion.getRegionCode();
        if (server == null || regionCode == 0) {
            return;
        }
        String url = NetDef.getServerUrl(server, NetDef.SINGLEBUS_RTINFO);
        // The single-bus URL takes the region code and the bus id.
        url = String.format(url, regionCode, mConfig.busId);

        ApiParam par = WBApi.getPar(new WBNetHandler() {

            @Override
            public void handleMessage(Object modelObj) {
                // A reply of another type is ignored without reaching the listeners.
                if (modelObj instanceof MoBusRTInfo) {
                    MoBusRTInfo data = (MoBusRTInfo) modelObj;
                    String lineid;
                    // A bus reported on another line is dropped; a reply with no line id is
                    // accepted.
                    if ((lineid = data.getBusLineId()) == null || mConfig.busLineId.equals(lineid)) {
                        // Outside the two tracking states the reply is discarded even when it
                        // matches.
                        if ((mState.getState() & BusWatchState.MASK_TRACK_BUS) > 0) {
                            mRawRTInfo = new CopyOnWriteArrayList<>();
                            mRawRTInfo.add(data);
                            doCalcRTData();
                        }
                    }
                }
            }

            @Override
            public void serverErr(int errorType, Object errorMsg) {
                for (BusRTInfoListener listener : mRTInfoListeners) {
                    if (listener != null)
                        listener.onRestCommError(errorType, errorMsg);
                }
            }
        }, url, WBApi.REST, MoBusRTInfo.class);
        WBApi.instance(mCtx).doRequest(par);
    }

    // 分批（每批20个）转换公汽GPS坐标
    private void transBusGPS() {
        // Rebuilds mBusRTInfo from mRawRTInfo with converted coordinates. A bus whose converted
        // lat or lng is 0 is left out. The list is read once: a poll may replace it meanwhile.
        List<MoBusRTInfo> raw = mRawRTInfo;
        // A fresh list is built so the one filled by the previous calculation is never changed in
        // place.
        mBusRTInfo = new CopyOnWriteArrayList<>();
        int size = raw.size();
        // Ceiling division into batches of 20; for 45 buses this gives 3 batches, covering buses
        // 0–19, 20–39 and 40–44.
        int num = (size + 20 - 1) / 20;
        for (int i = 0; i < num; i++) {
            String sLon = new String();
            String sLat = new String();
            MoBusRTInfo data;
            // k stops at the list size, so the last batch may be shorter than 20.
            for (int j = i * 20, k = Math.min(raw.size(), (i + 1) * 20); j < k; j++) {
                data = raw.get(j);

                // Coordinates are joined as comma-separated strings, with no comma after the last
                // entry, for the conversion call.
                sLon += data.getLng();
                sLat += data.getLat();
                if (j < k - 1) {
                    sLon += ",";
                    sLat += ",";
                }
            }
            List<HashMap<String, Double>> list = WBUtils.transGPS(sLon, sLat);
            HashMap<String, Double> loc;
            for (int j = 0; j < list.size(); j++) {
                loc = list.get(j);
                // A converted coordinate of 0 on either axis counts as a failed conversion, and
                // the bus is skipped for this round.
                if (loc.get("lat") == 0 || loc.get("lng") == 0) {
                    continue;
                }
                // Maps result j back to the raw bus by position, which relies on transGPS
                // returning results in input order.
                data = raw.get(i * 20 + j);
                data.setBusname(mBusLineInfo.getLineName());
                data.setLat(loc.get("lat"));
                data.setLng(loc.get("lng"));
                mBusRTInfo.add(data);
            }
        }
    }

    public void doCalcRTData() {
        // A cancelled AsyncTask never runs onPostExecute, so a stale result is not delivered after
        // a newer poll starts.
        if (mCalcTask != null) {
            mCalcTask.cancel(true);
        }
        // An AsyncTask can execute only once, so every poll needs a new task.
        mCalcTask = new CalcRTInfoTask();
        mCalcTask.execute(new String[] {});
    }

    /*
     * 计算最接近的车站
     */
    public int calcArrvStation(MoBusRTInfo data, int index) {
        // Returns the index of the station nearest to the bus in straight-line distance; used when
        // the server's station number is missing or out of range.
        int start = 0;
        int end = mStationLocs.length;
        int station = start;
        Location loc;
        float distance = 0;
        float min = distance;
        loc = new Location("bus");
        loc.setLatitude(data.getLat());
        loc.setLongitude(data.getLng());
        // The first station seeds the minimum and each later station replaces it only when
        // strictly closer, so ties go to the lower index.
        for (int i = start; i < end; i++) {
            distance = loc.distanceTo(mStationLocs[i].location);
            if (i > start) {
                if (distance < min) {
                    min = distance;
                    station = i;
                }
            } else {
                min = distance;
                station = start;
            }
        }
        return station;
    }

    public float calcDistanceToStation(Location loc, int index, int target) {
        float result;
        // Before the stop just ahead of the target, the distance is the straight line to the next
        // station plus the cumulative line distance from there to the target. For example, with
        // index 1 and target 4, cumulative distances of 1200 at station 2 and 2500 at station 4,
        // and the bus 300 m from station 2, this gives 300 + 1300 = 1600 m.
        if (index < target - 1) {
            result = loc.distanceTo(mStationLocs[index + 1].location)
                    + (mStationLocs[target].distance - mStationLocs[index + 1].distance);
        } else {
            // When the next station is the target, or the bus is at or past it, only the straight
            // line to the target counts.
            result = loc.distanceTo(mStationLocs[target].location);
        }
        return result;
    }

    /**
     * Returns the bus position in station units: an integer part for the stage start and a
     * fraction for progress along the stage, or -1 for a bus before the first stage. It needs at
     * least two stations.
     */
    public float calcGraphPosition(Location loc, int index) {
        float graphPosition = index, distance, stageLen;
        // At the first station, a bus farther from station 1 than the whole first stage is treated
        // as off the line and returns -1.
        if (index <= 0) {
            distance = loc.distanceTo(mStationLocs[1].location);
            stageLen = mStationLocs[1].distance - mStationLocs[0].distance;
            if (distance > stageLen) {
                return -1;
            }
        } else if (index < mStationLocs.length - 1) {
            // If the bus is farther from the next station than the stage is long, it is taken to
            // be on the stage before index, and the position drops by one.
            distance = loc.distanceTo(mStationLocs[index + 1].location);
            stageLen = mStationLocs[index + 1].distance - mStationLocs[index].distance;
            if (distance > stageLen) {
                graphPosition--;
                distance = loc.distanceTo(mStationLocs[index].location);
                stageLen = mStationLocs[index].distance - mStationLocs[index - 1].distance;
            }
        } else {
            // The last station has no following stage, so the position is measured on the final
            // stage, which ends at that station.
            graphPosition--;
            distance = loc.distanceTo(mStationLocs[mStationLocs.length - 1].location);
            stageLen = mStationLocs[mStationLocs.length - 1].distance - mStationLocs[mStationLocs.length - 2].distance;
        }
        // A bus farther from the stage's end station than the stage length counts as at the stage
        // start.
        if (distance > stageLen) {
            distance = 0;
        }
        // Progress is the part of the stage already covered. With cumulative distances 500 and
        // 1200, index 1 and the bus 200 m from station 2, the fraction is (700 - 200) / 700 ≈
        // 0.714, giving 1.714.
        distance = (stageLen - distance) / stageLen;
        return distance + graphPosition;
    }

    public void setTrackBusResult(MoBusRTInfo data) {
        // In the boarding phase the target is the up station and the remaining figures are copied
        // only while the bus is still before it; otherwise the target is the down station.
        if (mState.getState() == BusWatchState.STATE_TRACK_BUS_ON) {
            data.setTarget(mConfig.upStation);
            data.setCurTarget(mBusLineInfo.getStations().get(mConfig.upStation).getStationName());
            if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)) {
                data.setLeftStation(data.getStationsToUp());
                if (mBusLineInfo.getIsComplete()) {
                    data.setLeftDistance(data.getDistanceToUp());
                    data.setLeftTime(data.getTimeToUp());
                }
            }
        } else {
            data.setTarget(mConfig.downStation);
            data.setCurTarget(mBusLineInfo.getStations().get(mConfig.downStation).getStationName());
            // A bus past the down station keeps its target but gets no remaining figures.
            if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.CAN_NOT_TAKE))
                return;
            data.setLeftStation(data.getStationsToDown());
            if (mBusLineInfo.getIsComplete()) {
                data.setLeftDistance(data.getDistanceToDown());
                data.setLeftTime(data.getTimeToDown());
            }
        }
    }

    /**
     * Runs on the background thread after transBusGPS and rebuilds mLastRTInfo from mBusRTInfo.
     */
    public void calcBusRTData() {
        mLastRTInfo = new CopyOnWriteArrayList<>();
        for (MoBusRTInfo data : mBusRTInfo) {
            // While tracking, only the tracked bus is processed and marked, so other buses
            // disappear from the map and from the listener data.
            if ((mState.getState() & BusWatchState.MASK_TRACK_BUS) > 0) {
                if (!data.getBusId().equals(mConfig.busId))
                    continue;
                data.setTrack(true);
            } else {
                data.setTrack(false);
            }
            // Server station numbers start at 1, while indexes start at 0.
            int index = data.getStationSeqNum() - 1;
            String isArvLft = data.getIsArrvLft();
            // On a complete line, an out-of-range station number or a missing arrive/leave flag is
            // replaced by the nearest station; without coordinates, an out-of-range number is
            // clamped to station 0.
            if (mBusLineInfo.getIsComplete()) {
                if (isArvLft == null || index < 0 || index >= mBusLineInfo.getStations().size()) {
                    index = calcArrvStation(data, index);
                }
            } else {
                if (index < 0 || index >= mBusLineInfo.getStations().size()) {
                    index = 0;
                }
            }
            data.setIndex(index);
            data.setCurStation(mBusLineInfo.getStations().get(index).getStationName());
            Location loc;
            loc = new Location("bus");
            loc.setLatitude(data.getLat());
            loc.setLongitude(data.getLng());

            // An incomplete line has no station locations: the bus stands at its station.
            float pos = mBusLineInfo.getIsComplete() ? calcGraphPosition(loc, index) : index;
            // A bus before the first stage is left out of the results entirely.
            if (pos < 0)
                continue;
            data.setGraphPosition(pos);
            // The fractional position is compared with the station indexes. With up 3 and down 7,
            // a position of 2.4 is ON_STATION (can still board), 5.1 is OFF_STATION (on the way to
            // the down station) and 7.0 is CAN_NOT_TAKE.
            if (pos < mConfig.upStation) {
                data.setSeqState(MoBusRTInfo.StationSeqState.ON_STATION);
            } else if (pos < mConfig.downStation) {
                data.setSeqState(MoBusRTInfo.StationSeqState.OFF_STATION);
            } else {
                data.setSeqState(MoBusRTInfo.StationSeqState.CAN_NOT_TAKE);
            }
            if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)) {
                data.setSit(true);
            } else {
                data.setSit(false);
            }

            Double speed = data.getVelocity();
            // A missing speed or a speed of 1 or less marks the bus as low speed, which also keeps
            // the time divisions below from running with no speed or near zero.
            if (speed == null || speed <= 1) {
                data.setStatus("低速");
            }
            if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)) {
                // A station count measured from the integer index; for a bus at index 1 and up
                // station 3 this is 2.
                data.setStationsToUp(mConfig.upStation - index);
                if (mBusLineInfo.getIsComplete()) {
                    // Distances and times need station coordinates, so incomplete lines get
                    // station counts only.
                    float distance = calcDistanceToStation(loc, index, mConfig.upStation);
                    data.setDistanceToUp((int) distance);
                    if (!"低速".equals(data.getStatus())) {
                        data.setTimeToUp((int) (distance / speed));
                    }
                }
            }
            if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.ON_STATION)
                    || data.getSeqState().equals(MoBusRTInfo.StationSeqState.OFF_STATION)) {
                // Buses still to be boarded and buses already boarded both get figures to the down
                // station.
                data.setStationsToDown(mConfig.downStation - index);
                if (mBusLineInfo.getIsComplete()) {
                    float distance = calcDistanceToStation(loc, index, mConfig.downStation);
                    data.setDistanceToDown((int) distance);
                    if (!"低速".equals(data.getStatus())) {
                        data.setTimeToDown((int) (distance / speed));
                    }
                }
            }
            // CAN_NOT_TAKE buses are still included, so they remain on the map.
            mLastRTInfo.add(data);
        }
    }

    /**
     * Only called while tracking, after setTrackBusResult, so element 0 is the tracked bus with
     * its left* figures set for the current target.
     */
    private void checkAlert() {
        mNeedAlert = false;
        MoBusRTInfo data = mLastRTInfo.get(0);
        if (data == null)
            return;
        // A bus past the down station, or past the up station while the rider waits to board,
        // always triggers an alert whatever the thresholds are.
        if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.CAN_NOT_TAKE)) {
            mNeedAlert = true;
        } else if (mState.getState() == BusWatchState.STATE_TRACK_BUS_ON
                && data.getSeqState().equals(MoBusRTInfo.StationSeqState.OFF_STATION)) {
            mNeedAlert = true;
        } else {
            // 1: 按距离提醒, 2: 按时间提醒, 3: 按站数提醒
            switch (mConfig.notifyType) {
                // Distance alerts need station coordinates; for example, with notifyDistance 1000
                // an alert fires at 950 m left.
                case 1:
                    if (mBusLineInfo.getIsComplete() && data.getLeftDistance() <= mConfig.notifyDistance) {
                        mNeedAlert = true;
                    }
                    break;
                // Time alerts skip low-speed buses because they have no time. notifyTime is
                // multiplied by 60 before it is compared with the left time.
                case 2:
                    if (mBusLineInfo.getIsComplete() && !"低速".equals(data.getStatus())
                            && data.getLeftTime() <= mConfig.notifyTime * 60) {
                        mNeedAlert = true;
                    }
                    break;
                // Station-count alerts work on incomplete lines too; with the default of 1, an
                // alert fires when one station or fewer remains.
                case 3:
                    if (data.getLeftStation() <= mConfig.notifyStation) {
                        mNeedAlert = true;
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the main thread and shows at most one alert per phase, guarded by mHadAlert,
     * followed by a dialog chain that either switches to alighting or ends the watch.
     */
    private void Alert() {
        if ((mState.getState() & BusWatchState.MASK_TRACK_BUS) > 0) {
            MoBusRTInfo data = mLastRTInfo.get(0);
            if (data == null || !mNeedAlert)
                return;
            mNeedAlert = false;
            // mNeedAlert is already cleared, so a suppressed alert is not kept for later.
            if (mHadAlert > 0)
                return; // 是否已经提醒过

            // The phase is recorded before the dialog shows, so the button handlers know which
            // follow-up to offer.
            if (mState.getState() == BusWatchState.STATE_TRACK_BUS_ON) {
                mHadAlert = 1;
            } else {
                mHadAlert = 2;
            }
            String text = "目的: " + data.getCurTarget() + "\n";
            if (data.getSeqState().equals(MoBusRTInfo.StationSeqState.CAN_NOT_TAKE)) {
                text += "已过站";
            } else if (mState.getState() == BusWatchState.STATE_TRACK_BUS_ON
                    && data.getSeqState().equals(MoBusRTInfo.StationSeqState.OFF_STATION)) {
                text += "已过站";
            } else {
                text += "距离目的地还有" + data.getLeftStation() + " 站\n";
                if (mBusLineInfo.getIsComplete()) {
                    text += "距离目的地还有" + data.getLeftDistance() + " 米\n";
                }
            }
            // The dialogs use WBBaseAct.mCtx rather than the manager's context.
            new AlertDialog.Builder(WBBaseAct.mCtx)
                    .setTitle(R.string.alert)
                    .setMessage(text)
                    .setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the alert stops the spoken text started below.
                            WBUtils.cancelPlay();
                            // After a boarding alert, the rider chooses between an alighting alert
                            // and ending the watch; after an alighting alert the watch simply
                            // ends.
                            if (mHadAlert == 1) {
                                new AlertDialog.Builder(WBBaseAct.mCtx)
                                        .setTitle(R.string.alert)
                                        .setMessage("是否需要转为下车提醒? ")
                                        .setPositiveButton(R.string.confirm_btn, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // If updateState has already stopped the watch
                                                // meanwhile, switching is no longer possible and the
                                                // watch is reset instead.
                                                if (mState.getState() == BusWatchState.STATE_WATCH_OVER) {
                                                    resetWatch();
                                                    new AlertDialog.Builder(WBBaseAct.mCtx)
                                                            .setTitle(R.string.alert)
                                                            .setMessage("该车已过下车站！本次关注结束!")
                                                            .setPositiveButton(R.string.confirm_btn, null).create()
                                                            .show();
                                                } else {
                                                    // Clearing mHadAlert lets the alighting phase raise
                                                    // its own alert.
                                                    mState.setState(BusWatchState.STATE_TRACK_BUS_OFF);
                                                    mHadAlert = 0;
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // stopWatch is skipped when the watch is already
                                                // over, so the over state is not set a second time.
                                                if (mState.getState() != BusWatchState.STATE_WATCH_OVER) {
                                                    stopWatch();
                                                }
                                                resetWatch();
                                                WBUtils.showMessageBox(WBBaseAct.mCtx, R.string.alert,
                                                        R.string.bus_watch_end);
                                            }
                                        }).create().show();
                            } else if (mHadAlert == 2) {
                                if (mState.getState() != BusWatchState.STATE_WATCH_OVER) {
                                    stopWatch();
                                }
                                resetWatch();
                                WBUtils.showMessageBox(WBBaseAct.mCtx, R.string.alert, R.string.bus_watch_end);
                            }
                        }

                    }).create().show();
            // The alert text is spoken and the device vibrates while the dialog is up.
            WBUtils.playText(text);
            WBUtils.instance(mCtx).vibrate(false);
        }
    }

    /**
     * Advances tracking once the bus index reaches the target station set by setTrackBusResult.
     */
    private void updateState() {
        if ((mState.getState() & BusWatchState.MASK_TRACK_BUS) > 0) {
            MoBusRTInfo data = mLastRTInfo.get(0);
            // The integer station index is compared, so a bus between stations 2 and 3 with target
            // 3 has not arrived yet.
            if (data == null || data.getIndex() < data.getTarget())
                return;
            // Reaching the up station moves to the alighting phase; reaching the down station ends
            // the watch.
            if (mState.getState() == BusWatchState.STATE_TRACK_BUS_ON) {
                mState.setState(BusWatchState.STATE_TRACK_BUS_OFF);
            } else {
                stopWatch();
                // If an alert was already shown, its dialog ends the watch, so the end message
                // here appears only when no alert came.
                if (mHadAlert <= 0) {
                    resetWatch();
                    WBUtils.showMessageBox(WBBaseAct.mCtx, R.string.alert, R.string.bus_watch_end);
                }
            }
        }
    }

    /**
     * Calculation runs off the main thread; results go to the map, listeners and dialogs only in
     * onPostExecute.
     */
    private class CalcRTInfoTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Order matters: calcBusRTData reads mBusRTInfo built by transBusGPS, and checkAlert
            // reads the left* figures set by setTrackBusResult.
            transBusGPS();
            calcBusRTData();
            // With no usable bus, nothing is pushed and the previous map markers stay.
            if (mLastRTInfo.size() > 0) {
                if ((mState.getState() & BusWatchState.MASK_TRACK_BUS) > 0) {
                    MoBusRTInfo data = mLastRTInfo.get(0);
                    setTrackBusResult(data);
                    checkAlert();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Each step reads the mLastRTInfo of this task's own run, since a cancelled task never
            // reaches this method.
            if (mLastRTInfo.size() > 0) {
                List<BusLocation> locations = new ArrayList<>();
                MoBusRTInfo rtData;
                BusLocation location;
                // All work is in the loop's update clause: each element is fetched, turned into a
                // map marker (with the bus id also used as its name) and added. The body is empty.
                for (Iterator<MoBusRTInfo> iterator = mLastRTInfo.iterator(); iterator.hasNext(); rtData = iterator
                        .next(), location = new BusLocation(), location.setBusid(rtData.getBusId()), location.setBusname(rtData
                        .getBusId()), location.setLng(rtData.getLng()), location.setLat(rtData.getLat()), location
                        .setStatus(0), location.setTarget(rtData.isTrack()), location.setManage(mIsManage), location
                        .setSit(rtData.isSit()), locations.add(location)) {

                }
                // The map view receives the whole marker list in one message.
                WBMapView.instance(mCtx).doSendMsgToJs("buslocation", locations);

                // Listeners get the same list that alerts use; null entries are removed from the
                // registration list as they are found.
                for (Iterator<BusRTInfoListener> iterator = mRTInfoListeners.iterator(); iterator.hasNext();) {
                    BusRTInfoListener listener = iterator.next();
                    if (listener != null) {
                        listener.onBusRTDataChanged(mLastRTInfo);
                    } else {
                        iterator.remove();
                    }
                }
                // Alerting comes before updateState, so an alert for reaching the target shows
                // before the phase changes.
                Alert();
                updateState();
            }

        }

    }
}

/*
 * Shows live details for one tracked bus as a list of caption/value rows, with buttons that send
 * view commands to the map view and one that stops tracking. Use the public one-argument
 * constructor: it sets mCtx and mMapView and then calls initView, which attaches the adapter and
 * wires every listener. Data enters through updateTrackBus, which reads only the first bus of the
 * list, and leaves through clearTrackBus; both refresh the list afterwards. Tapping any row
 * switches between a collapsed one-row bar and the full list.
 */
package com.bellano.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.utility.WBBusWatchManager;
import com.bellano.library.utility.WBUtils;

import java.util.List;

public class WBBusWatchBox extends RelativeLayout {
    private Context mCtx;

    private LinearLayout mWatchBarLy;
    private ListView mWatchBarList;
    private Button mWatchBarBtnBus;
    private Button mWatchBarBtnStation;
    private Button mWatchBarBtnLine;
    private Button mWatchBarBtnCancel;

    private BusWatchBarListAdapter mWatchBarAdapter = new BusWatchBarListAdapter();

    private WBMapView mMapView;

    /**
     * Station button toggle: 0 means the next tap sends "upstationview" and sets 1, and 1 means it
     * sends "downstationview" and sets 0.
     */
    private int mState = 0;

    /**
     * Six fixed rows; contents is parallel to captions, so contents[i] is the value shown beside
     * captions[i].
     */
    public class BusWatchBarListAdapter extends BaseAdapter {
        public static final int STYLE_COMPLETE = 0;
        public static final int STYLE_SIMPLE = 1;
        private String[] captions = {"目的", "车次", "上车", "下车",
                "速度", "状态" };
        private String[] contents = new String[captions.length];
        /**
         * STYLE_COMPLETE shows every row, while STYLE_SIMPLE makes getCount return 1 so only the
         * first (target) row stays visible.
         */
        private int style = STYLE_COMPLETE;

        public int getStyle() {
            return style;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        /**
         * A negative station count is shown as the passed-station text, otherwise as the count
         * plus a suffix. Velocity times 3.6 turns metres per second into km/h, for example 12.5
         * gives 45 before it is formatted with WBUtils' number format for 2.
         */
        public void updateData(MoBusRTInfo info) {
            contents[0] = info.getCurTarget();
            contents[1] = info.getBusname();
            String strUp = "";
            if (info.getStationsToUp() < 0) {
                strUp = "已过站";
            } else
                strUp = Integer.valueOf(info.getStationsToUp()).toString()+"站";
            String strDown = "";
            if (info.getStationsToDown() < 0) {
                strDown = "已过站";
            } else
                strDown = Integer.valueOf(info.getStationsToDown()).toString()+"站";
            contents[2] = strUp;
            contents[3] = strDown;
            contents[4] = WBUtils.instance(mCtx).getNumberFormat(2).format(info.getVelocity()* 3.6) + " km/h";
            contents[5] = info.getStatus() == null ? "正常" : info.getStatus();
        }
        /**
         * Only the values are nulled, so captions still show with empty text beside them.
         */
        public void clearData() {
            for (int i=0; i<contents.length; ++i) {
                contents[i] = null;
            }
        }
        @Override
        public int getCount() {
            if (style == STYLE_SIMPLE) {
                return 1;
            }
            else {
                return captions.length;
            }
        }
        @Override
        public Object getItem(int position) {
            // Rows carry no data object, so the position itself is returned.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WBBaseAct.HandleView hv;
            // A recycled row already carries the HandleView tag set when it was inflated, so its
            // two TextViews are reused without another lookup.
            if (convertView != null) {
                hv = (WBBaseAct.HandleView)convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mCtx).inflate(R.layout.watch_bar_item, null);
                hv = new WBBaseAct.HandleView();
                hv.mCaption = (TextView) convertView.findViewById(R.id.watch_bar_item_caption);
                hv.mTag = (TextView) convertView.findViewById(R.id.watch_bar_item_text);
                convertView.setTag(hv);
            }
            hv.mCaption.setText(captions[position]);
            hv.mTag.setText(contents[position]);
            return convertView;
        }
    }
    /**
     * Only inflates and finds child views; mCtx and mMapView are still null after this runs.
     */
    private WBBusWatchBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.wb_bus_watch_bar, this, true);

        mWatchBarLy = (LinearLayout) findViewById(R.id.bus_watch_bar_ly);
        mWatchBarList = (ListView) findViewById(R.id.bus_watch_bar_list);
        mWatchBarBtnBus = (Button) findViewById(R.id.bus_watch_bar_btn_bus);
        mWatchBarBtnStation = (Button) findViewById(R.id.bus_watch_bar_btn_station);
        mWatchBarBtnLine = (Button) findViewById(R.id.bus_watch_bar_btn_BusLine);
        mWatchBarBtnCancel = (Button) findViewById(R.id.bus_watch_bar_btn_cancel);
    }
    public WBBusWatchBox(Context context) {
        this(context, null);
        // mCtx must be set before initView, because getView inflates rows and the cancel button
        // reaches the manager through it.
        mCtx = context;
        mMapView = WBMapView.instance(context);
        initView();
    }
    public void initView() {
        mWatchBarList.setAdapter(mWatchBarAdapter);
        mWatchBarList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewGroup.LayoutParams lp = mWatchBarLy.getLayoutParams();
                // A negative height is one of the layout constants such as WRAP_CONTENT, meaning
                // the bar is expanded; it collapses to the tapped row's height plus 2 (a 40 px row
                // gives 42). Any fixed height expands the bar back.
                if (lp.height < 0) {
                    mWatchBarAdapter.setStyle(BusWatchBarListAdapter.STYLE_SIMPLE);
                    lp.height = view.getHeight()+2;
                } else {
                    mWatchBarAdapter.setStyle(BusWatchBarListAdapter.STYLE_COMPLETE);
                    lp.height = LayoutParams.WRAP_CONTENT;
                }
                mWatchBarLy.setLayoutParams(lp);
                // Needed so the list asks getCount again after the style change.
                mWatchBarAdapter.notifyDataSetChanged();
            }
        });

        mWatchBarBtnBus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each map command is sent with an empty Object as its payload.
                mMapView.doSendMsgToJs("trackbusview", new Object());
            }
        });

        mWatchBarBtnLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapView.doSendMsgToJs("allstationview", new Object());
            }
        });

        mWatchBarBtnStation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == 0) {
                    mState = 1;
                    mMapView.doSendMsgToJs("upstationview", new Object());
                } else {
                    mState = 0;
                    mMapView.doSendMsgToJs("downstationview", new Object());
                }
            }
        });

        mWatchBarBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WBBusWatchManager.instance(mCtx).untrackBus();
            }
        });
    }
    /**
     * A null or empty list leaves the rows as they were; only the first bus is shown.
     */
    public synchronized void updateTrackBus(List<MoBusRTInfo> trackBuses) {
        if (null != trackBuses && trackBuses.size() >= 1) {
            mWatchBarAdapter.updateData(trackBuses.get(0));
            mWatchBarAdapter.notifyDataSetChanged();
        }
    }
    public synchronized void clearTrackBus() {
        mWatchBarAdapter.clearData();
        mWatchBarAdapter.notifyDataSetChanged();
    }
}

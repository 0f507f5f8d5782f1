/*
 * Lets the user search for a bus trip location by typing a keyword and picking one of the matching
 * points. Each edit is delayed 800 ms, then sent to the map view's JavaScript as a
 * "searchpointbylist" request, with a progress indicator and a 6 second timeout. A
 * "locationsearchresult" reply is parsed into mLocPoints, which the adapter lists. Tapping a row
 * returns that point as the activity result. Tapping a row's right icon opens the map screen, and
 * an OK result from there is passed straight back.
 */
package com.bellano.library.activity.bus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.JSONResolver;
import com.bellano.library.model.bus.js.LocPoint;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.Listener.WBTextWatch;
import com.bellano.library.view.WBMapView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 输入公交搜索位置
 */
public class PoiInputLayAct extends WBBaseAct implements AdapterView.OnItemClickListener {

    /**
     * Message codes for mHandler: the first runs a queued search, the second fires when no reply
     * came back in time.
     */
    private static final int MSG_QUERY_LOC_CODE = 1;
    private static final int MSG_QUERY_LOC_TIMEOUT = 2;
    private EditText mInputEdt;
    private ListView mLocPointList;
    private List<LocPoint> mLocPoints;
    private WBMapView mMapView;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_QUERY_LOC_CODE: {
                    // The timeout is queued before the request goes out, so every search is
                    // covered; only a reply or error from the JavaScript side removes it.
                    sendEmptyMessageDelayed(MSG_QUERY_LOC_TIMEOUT, 6000);
                    showProgress();
                    String keyword = msg.getData().getString("loc");
                    mMapView.doSendMsgToJs("searchpointbylist", keyword);
                }
                break;
                case MSG_QUERY_LOC_TIMEOUT:
                    hideProgress();
                    // On timeout the user is told the query failed, and confirming the dialog
                    // leaves the screen through backBtnClick.
                    WBUtils.showMessageBox(PoiInputLayAct.this, R.string.alert, R.string.trans_query_poi_fail, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            backBtnClick();
                        }
                    });
                    break;
            }
        }
    };
    private WBMapView.JSMsgListener mJSHandler = new WBMapView.JSMsgListener() {
        @Override
        public void processJsMsg(String key, Object value) {
            // Any JavaScript message cancels all pending timeouts and hides the progress, whatever
            // its key.
            mHandler.removeMessages(MSG_QUERY_LOC_TIMEOUT);
            hideProgress();
            try {
                if (key.equals("locationsearchresult")) {
                    JSONObject resultObj = (JSONObject) value;
                    JSONArray jsonArr = resultObj.getJSONArray("points");

                    // The parsed list replaces the old one wholesale rather than being appended,
                    // so the rows always show only the latest reply.
                    mLocPoints = JSONResolver.gson.fromJson(jsonArr.toString(), LocPoint.OBJECTLIST_TYPE);
                    mLocPointAdapter.notifyDataSetChanged();
                }
            } catch (final Exception e) {
                // If the reply lacks a "points" array or fails to parse, the previous list stays
                // on screen.
                e.printStackTrace();
            }
        }

        @Override
        public void onError(String type, String desc) {
            mHandler.removeMessages(MSG_QUERY_LOC_TIMEOUT);
            hideProgress();
            super.onError(type, desc);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This relies on mMapView already being set by initView; if it is not, this call fails
        // with a NullPointerException.
        mMapView.loadMap(this);
    }

    @Override
    protected void initView() {
        super.initView();
        mMapView = WBMapView.instance(this);
        mMapView.addJSMsgListener(mJSHandler);

        WBTextWatch locWatch = new WBTextWatch(mUtils,
                R.string.search_text_valid_char) {


            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                // An empty field sends nothing, and a search already queued from earlier text
                // still runs.
                if (s == null || s.length() < 1) {
                    return;
                }

                // This debounces typing. Typing "a" then "ab" 300 ms apart removes the queued "a"
                // search, so only "ab" is sent, 800 ms after the last keystroke. The text is
                // trimmed first, so surrounding spaces do not change the query.
                mHandler.removeMessages(MSG_QUERY_LOC_CODE);
                {
                    Message msg = new Message();
                    msg.what = MSG_QUERY_LOC_CODE;
                    Bundle bundle = new Bundle();
                    bundle.putString("loc", s.toString().trim());
                    msg.setData(bundle);

                    mHandler.sendMessageDelayed(msg, 800);
                }

            }
        };


        LayoutInflater.from(this).inflate(R.layout.position_input_layout, mMainLy, true);
        Button btnBack = (Button) findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mInputEdt = (EditText) findViewById(R.id.inputEdt);
        // The start-position request code only swaps the hint; the search and the result work the
        // same either way.
        if (getIntent().getIntExtra("code", 0) == WBActManager.GET_START_POSITION_CODE) {
            //出发地址
            mInputEdt.setHint(R.string.hint_transfer_start);
        }
        mInputEdt.addTextChangedListener(locWatch);
        mLocPointList = (ListView) findViewById(R.id.position_list);
        mLocPointList.setAdapter(mLocPointAdapter);
        mLocPointList.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing both message codes stops a delayed search or a timeout dialog from firing after
        // the activity is gone. Unregistering the listener stops further replies from reaching it.
        mHandler.removeMessages(MSG_QUERY_LOC_CODE);
        mHandler.removeMessages(MSG_QUERY_LOC_TIMEOUT);
        mMapView.removeJSMsgListener(mJSHandler);
        mJSHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded for any request code. A cancelled map screen leaves this
        // activity open so the user can keep searching.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private BaseAdapter mLocPointAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns 0 when the list is null, so the adapter works before the first reply
            // arrives.
            return mLocPoints != null && !mLocPoints.isEmpty() ? mLocPoints.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mLocPoints.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id, because LocPoint supplies no identifier here.
            return i;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            // Reused rows carry their view holder in the tag, which avoids repeating findViewById
            // on each bind.
            HandleView hv = null;
            if (convertView != null) {
                hv = (HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(PoiInputLayAct.this)
                        .inflate(R.layout.base_list_item, null);
                hv = new HandleView();
                hv.mCaption = (TextView) convertView
                        .findViewById(R.id.base_list_item_caption);
                hv.mTag = (TextView) convertView.findViewById(R.id.base_list_item_tag);

                hv.mRightIcon = (ImageView) convertView.findViewById(R.id.base_list_item_right_icon);

                convertView.setTag(hv);
            }
            LocPoint point = mLocPoints.get(pos);
            hv.mCaption.setText(point.getTitle());
            // Points of type "1" get a bus-stop label in front of their address; any other type
            // shows the address alone.
            if ("1".equals(point.getType())) {
                hv.mTag.setText("公交车站" + point.getAddress());
            } else {
                hv.mTag.setText(point.getAddress());
            }
            // The click listener is set again on every bind, so a recycled row opens the point at
            // its current position, not the one it first showed.
            hv.mRightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PoiInputLayAct.this, WBBusTransSearchMapAct.class);
                    i.putExtra("trans_loc", mLocPoints.get(pos));
                    i.putExtra("custom_position_enable", false);
                    startActivityForResult(i, 0);
                }
            });
            return convertView;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent();
        // The caller reads the chosen LocPoint under the key held in the
        // station_map_activity_result string resource.
        i.putExtra(getString(R.string.station_map_activity_result), mLocPoints.get(position));
        setResult(RESULT_OK, i);
        finish();
    }
}

/*
 * Runs the bus transfer search: the user picks a start and an end point, chooses a policy, and the
 * matching plans are listed. Start and end are chosen in PoiInputLayAct or WBBusTransSearchMapAct.
 * Each screen returns its point to onActivityResult, keyed by the request code held in the edit or
 * map button's tag. The Search button puts both coordinates into mTransParam and sends
 * "searchlinebylist" to the shared WBMapView. The plans come back asynchronously through
 * mJSHandler, which parses them into mBusPlans, rebuilds each plan's lines and steps, and
 * refreshes the list adapter.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.JSONResolver;
import com.bellano.library.model.bus.js.BusPlan;
import com.bellano.library.model.bus.js.Coordinate;
import com.bellano.library.model.bus.js.LocPoint;
import com.bellano.library.model.bus.js.TransBusLine;
import com.bellano.library.model.bus.js.TransItem;
import com.bellano.library.model.bus.js.TransParam;
import com.bellano.library.utility.WBActManager;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.view.SegmentedRadioGroup;
import com.bellano.library.view.WBMapView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 用于处理换乘查询的activity
 */
public class WBBusTransSearchAct extends WBBusBaseLyAct implements View.OnFocusChangeListener, View.OnClickListener {
    private static final String ACTIVITY_TITLE = "换乘查询";
    private EditText mBeginEdit;
    private EditText mEndEdit;
    private ListView mBusPlanList;
    private List<BusPlan> mBusPlans;
    private WBMapView mMapView;
    private LocPoint mBeginLoc;
    private LocPoint mEndLoc;
    /**
     * Carries the policy plus the searched coordinates; start and end are set only by the Search
     * button and cleared in getPositionResult when a point moves, so both being non-null means the
     * current points have already been searched.
     */
    private TransParam mTransParam = new TransParam();

    @Override
    protected void initModelData() {
        super.initModelData();
    }

    @Override
    protected void initView() {
        super.initView();
        // Search results arrive only through mJSHandler, registered here and removed in onDestroy
        // before it is nulled.
        mMapView = WBMapView.instance(this);
        mMapView.addJSMsgListener(mJSHandler);
        LayoutInflater.from(this).inflate(R.layout.wb_bus_transfer_search, mBodyLy, true);

        View beginView = findViewById(R.id.bus_begin_loc);
        mBeginEdit = ((EditText) beginView.findViewById(R.id.position_name));
        // The tag GET_START_POSITION_CODE marks the start point and doubles as the request code
        // for startActivityForResult and onActivityResult. It must be an Integer, because onClick
        // and onFocusChange cast it back.
        mBeginEdit.setTag(WBActManager.GET_START_POSITION_CODE);
        mBeginEdit.setOnFocusChangeListener(this);
        mBeginEdit.setOnClickListener(this);

        ImageButton btnStartMap = (ImageButton) beginView.findViewById(R.id.position_map);
        btnStartMap.setTag(WBActManager.GET_START_POSITION_CODE);
        btnStartMap.setOnClickListener(this);

        View endView = findViewById(R.id.bus_end_loc);
        ImageButton icon = (ImageButton) endView.findViewById(R.id.position_icon);
        icon.setImageResource(R.drawable.end);
        mEndEdit = ((EditText) endView.findViewById(R.id.position_name));
        // The tag GET_END_POSITION_CODE marks the end point, handled the same way as the start point.
        mEndEdit.setTag(WBActManager.GET_END_POSITION_CODE);
        mEndEdit.setHint(R.string.hint_transfer_end);
        mEndEdit.setOnFocusChangeListener(this);
        mEndEdit.setOnClickListener(this);

        ImageButton btnEndMap = (ImageButton) endView.findViewById(R.id.position_map);
        btnEndMap.setTag(WBActManager.GET_END_POSITION_CODE);
        btnEndMap.setOnClickListener(this);

        // 处理分段控件的动作
        SegmentedRadioGroup policyGroup = (SegmentedRadioGroup) findViewById(R.id.policy_segment_group);
        // Any checked id other than the transfer and walking buttons falls back to the time
        // policy; the search is resent with the new policy only if a search has already run for
        // the current points.
        policyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btn_order_transfer) {
                    mTransParam.setPolicy(TransParam.TransPolicy.transfer.toString());
                } else if (checkedId == R.id.btn_order_walking) {
                    mTransParam.setPolicy(TransParam.TransPolicy.walking.toString());
                } else {
                    mTransParam.setPolicy(TransParam.TransPolicy.time.toString());
                }

                // 根据条件重新请求
                if (mTransParam.getStart() != null && mTransParam.getEnd() != null) {
                    mMapView.doSendMsgToJs("searchlinebylist", mTransParam);
                }
            }
        });

        // 换乘方案列表
        mBusPlanList = ((ListView) findViewById(R.id.bus_plan_list).findViewById(R.id.base_list_body));
        // The adapter reads mBusPlans directly, so every assignment to that field must be followed
        // by notifyDataSetChanged.
        mBusPlanList.setAdapter(mBusPlanAdapter);
        mBusPlanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen gets the tapped plan plus both end points, so it can label the
                // route ends.
                Bundle bundle = new Bundle();
                bundle.putSerializable("plan", mBusPlans.get(position));
                bundle.putSerializable("begin", mBeginLoc);
                bundle.putSerializable("end", mEndLoc);
                // All plans go along, so that the plan's map can offer the others.
                bundle.putString("plans", JSONResolver.gson.toJson(mBusPlans));
                Intent in = new Intent(WBBusTransSearchAct.this, WBBusTransDetailAct.class);
                in.putExtras(bundle);
                startActivity(in);
            }
        });
        // A long press on a plan offers its lines, to open one of them at once.
        mBusPlanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the single plan is passed here, as a Serializable extra under "plan".
                startActivity(new Intent(WBBusTransSearchAct.this, WBBusTransLineAct.class).putExtra("plan", mBusPlans.get(position)));
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Relies on mBeginEdit already existing, so the views must have been built during
        // super.onCreate.
        super.onCreate(savedInstanceState);
        if (WBLocationManager.getCurLocation() != null) {
            Address address = mUtils.getLocationManager().getAddress();
            if (address != null) {
                String city = mUtils.getRegionManager().getCurrentRegion().getCityName();
                // When the located locality differs from the current region's city
                // (case-insensitive), the start point stays empty and the user must pick one; a
                // null address skips this check.
                if (!city.equalsIgnoreCase(address.getLocality())) { return; }
            }

            // The coordinates come from getBaiduLocation, while the presence check above uses
            // getCurLocation; the title is the my_location string resource.
            Location loc = WBLocationManager.getBaiduLocation();
            // 1 设置起点
            mBeginLoc = new LocPoint(getString(R.string.my_location), loc.getLongitude(), loc.getLatitude());
            mBeginEdit.setText(mBeginLoc.getTitle());
        }
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setWBTitle(ACTIVITY_TITLE);

        mRightBtn.setText("搜索");
        // Start is checked before end, so with neither set only the start prompt is shown;
        // coordinates are passed in longitude, latitude order.
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mBeginLoc == null) {
                    mUtils.showShort("请先输入起点位置");
                } else if (mEndLoc == null) {
                    mUtils.showShort("请先输入终点位置");
                } else {
                    // 请求查询接口
                    mTransParam.setStart(new Coordinate(mBeginLoc.getLng(), mBeginLoc.getLat()));
                    mTransParam.setEnd(new Coordinate(mEndLoc.getLng(), mEndLoc.getLat()));
                    mMapView.doSendMsgToJs("searchlinebylist", mTransParam);
                }
            }
        });
    }

    /**
     * 换乘方案列表的适配器
     */
    private BaseAdapter mBusPlanAdapter = new BaseAdapter() {
        public int getCount() {
            // Returns 0 for both a null and an empty plan list, so the list shows nothing before
            // the first search or after a point change.
            return mBusPlans != null && !mBusPlans.isEmpty() ? mBusPlans.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // Rows are recycled: a new row gets a HandleView holder stored in its tag, and a reused
        // row takes its holder back from the tag.
        public View getView(int position, View convertView, ViewGroup parent) {
            WBBaseAct.HandleView hv;
            if (convertView != null) {
                hv = (WBBaseAct.HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(WBBusTransSearchAct.this).inflate(R.layout.wb_bus_transfer_item, null);
                hv = new WBBaseAct.HandleView();
                hv.mCaption = (TextView) convertView.findViewById(R.id.bus_transfer_item_caption);
                hv.mTag = (TextView) convertView.findViewById(R.id.bus_transfer_item_text);
                convertView.setTag(hv);
            }

            // The buslines are the ones rebuilt by parseBusTransferFromSearchResult; e.g. position
            // 0 with lines "5" and "12" gives the caption "方案1 5-->12".
            List<TransBusLine> lines = mBusPlans.get(position).getBuslines();
            String title = "方案" + (position + 1) + " ";
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    title += "-->";
                }
                title += lines.get(i).getLinename();
            }
            // The duration/distance line and the description are joined with a <br> and rendered
            // through Html.fromHtml, so the description's own markup also takes effect.
            String text = "全程约" + mBusPlans.get(position).getDuration() + "/" + mBusPlans.get(position).getDistance()
                    + "<br>";
            hv.mCaption.setText(title);
            hv.mTag.setText(Html.fromHtml(text + mBusPlans.get(position).getDesc()));
            return convertView;
        }
    };

    private TextView getTransMethodTextView() {
        TextView searchTextView = new TextView(mCtx);
        searchTextView.setTextAppearance(this, android.R.attr.textAppearanceLarge);
        searchTextView.setTextSize(20);

        return searchTextView;
    }

    public void onClick(View v) {
        Intent in = new Intent();
        // Both branches use the view's Integer tag as the request code, so onActivityResult can
        // tell start from end.
        if (v.getId() == R.id.position_name) {
            Integer code = (Integer) v.getTag();
            in.setClass(this, PoiInputLayAct.class);
            in.putExtra("code", code);
            this.startActivityForResult(in, code);
        } else if (v.getId() == R.id.position_map) {
            Integer code = (Integer) v.getTag();
            in.setClass(this, WBBusTransSearchMapAct.class);
            // The side's current point is passed along, and may be null if none has been picked
            // yet, so the map can show it.
            switch (code) {
            case WBActManager.GET_START_POSITION_CODE:
                in.putExtra("trans_loc", mBeginLoc);
                break;
            case WBActManager.GET_END_POSITION_CODE:
                in.putExtra("trans_loc", mEndLoc);
                break;
            }
            this.startActivityForResult(in, code);
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Gaining focus opens the same input screen as tapping the edit, with the tag as both
            // extra and request code.
            Intent in = new Intent(this, PoiInputLayAct.class);
            in.putExtra("code", (Integer) v.getTag());
            this.startActivityForResult(in, (Integer) v.getTag());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Position results are used only with RESULT_OK, so a cancelled picker leaves the previous
        // point and list unchanged.
        switch (requestCode) {
        case WBActManager.GET_START_POSITION_CODE:
        case WBActManager.GET_END_POSITION_CODE:
            if (resultCode == RESULT_OK) {
                getPositionResult(requestCode, data);
            }
            break;
        // GET_BUSPLAN_FAV_CODE only shows a saved toast; it does not change the plan state.
        case WBActManager.GET_BUSPLAN_FAV_CODE:
            if (resultCode == RESULT_OK) {
                mUtils.showShort("收藏成功");
            }
            break;
        }
    }

    /**
     * Any request code other than GET_END_POSITION_CODE updates the start point. Results go to the
     * list only when the coordinates differ from the previous point or there was none. In that case
     * start and end are cleared, so a policy change will not search until Search is pressed again.
     * A same-place pick only updates the title.
     */
    private void getPositionResult(int requestCode, Intent data) {
        if (data != null) {
            // The result key is the same string resource that WBBusTransSearchMapAct.backBtnClick
            // writes the picked LocPoint under.
            Serializable result = data.getSerializableExtra(this.getString(R.string.station_map_activity_result));
            if (result != null) {
                LocPoint poi = (LocPoint) result;
                LocPoint tempPoi;
                switch (requestCode) {
                case WBActManager.GET_END_POSITION_CODE:
                    tempPoi = mEndLoc;
                    mEndLoc = poi;
                    mEndEdit.setText(poi.getTitle());
                    break;
                case WBActManager.GET_START_POSITION_CODE:
                default:
                    tempPoi = mBeginLoc;
                    mBeginLoc = poi;
                    mBeginEdit.setText(poi.getTitle());
                    break;
                }
                // The coordinates are compared with equals; a first pick (no previous point)
                // always counts as a change.
                if (tempPoi == null || !(poi.getLat().equals(tempPoi.getLat())) || !(poi.getLng().equals(tempPoi.getLng()))) {
                    // 坐标位置发生了变化，需要清空
                    mTransParam.setStart(null);
                    mTransParam.setEnd(null);
                    mBusPlans = null;
                    mBusPlanAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener first keeps the map view from calling this activity's handler once
        // it is gone.
        mMapView.removeJSMsgListener(mJSHandler);
        mJSHandler = null;
        super.onDestroy();
    }

    private WBMapView.JSMsgListener mJSHandler = new WBMapView.JSMsgListener() {
        // Only "customlinesearchresult" is handled; args is expected to be a JSONArray that is
        // serialized and read back by Gson as a list of plans, and any failure is printed and
        // otherwise ignored.
        public void processJsMsg(String method, Object args) {
            try {
                if (method.equals("customlinesearchresult")) {
                    String result = ((JSONArray) args).toString();
                    // 解析换乘结果
                    mBusPlans = JSONResolver.gson.fromJson(result, BusPlan.OBJECTLIST_TYPE);
                    parseBusTransferFromSearchResult();
                    // 更新list
                    mBusPlanAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both mBeginLoc and mEndLoc must be set; this holds because a search is only sent once both
     * exist.
     */
    private void parseBusTransferFromSearchResult() {
        for (BusPlan plan : mBusPlans) {
            String desc = plan.getDesc().replace("<b>", "").replace("</b>", "");
            // 去除<b>之后的结果存
            plan.setDesc(desc);
            ArrayList<TransItem> transfer = new ArrayList<TransItem>();
            // The first and last transfer items carry only the highlighted start and end titles.
            transfer.add(new TransItem("<font color=\"#60c400\"><b>" + mBeginLoc.getTitle() + "</b></font>"));

            int start = 0;
            // 1 上一个到达处，初始为起点
            String resPoi = mBeginLoc.getTitle();
            ArrayList<TransBusLine> lineSet = new ArrayList<TransBusLine>();
            // Each pass consumes the text from start up to one "到达" marker plus the place name
            // after it.
            while (true) {                
                // 1.1 取得目的地poi字符串，到达位置
                int index = desc.indexOf("到达", start);
                // No further "到达" ends the plan, and any text after the last arrival is dropped.
                if (index <= -1) {
                    break;
                }
                
                int end = desc.indexOf("，", index);
                // The last arrival may have no following "，", so its name runs to the end of the
                // text.
                if (end < 0 ) {
                  end = desc.length();  
                } 
                // Skips the two-character marker, so "到达B站" yields "B站".
                String poiStr = desc.substring(index+2, end);
                
                // 1.2 截取到下一个“到达”前
                String tempStr = desc.substring(start, index);
                // 重新解析这段内容 1.3 搭乘公交xx，路过什么什么 1.4 下车步行 1.5 最后到达 两种情况
                String[] seqArray = tempStr.split("，");
                TransItem item = new TransItem();
                String transStr="";
                // Segments are classified by their leading two characters: "乘坐" starts a bus line,
                // "经过" starts a passed stop, and any other segment, such as walking, is copied
                // unchanged.
                for (String metaStr : seqArray) {
                    if (metaStr.startsWith("乘坐")) {
                        // 公交路线
                        String lineName = metaStr.substring(2);
                        TransBusLine busLine = new TransBusLine();
                        // A leading k or K is removed, so "乘坐K5" records line "5".
                        if (lineName.startsWith("k") || lineName.startsWith("K")) {
                            lineName = lineName.substring(1);
                        }
                        
                        busLine.setLinename(lineName);
                        // Each line boards where the previous arrival was, starting from the start
                        // point, and alights at this segment's arrival.
                        busLine.setUp(resPoi);
                        busLine.setDown(poiStr);
                        lineSet.add(busLine);
                        
                        transStr += "乘坐<font color=\"#fea20f\"><b>" + lineName + "</b></font>，";
                        
                        item.setHasLine(true);
                        // If a segment names more than one line, the item keeps the last one.
                        item.setLine(busLine);
                    } else if (metaStr.startsWith("经过")) {                        
                        String pass = metaStr.substring(2);
                        transStr += "经过<font color=\"#fea20f\"><b>" + pass + "</b></font>，";
                    }else {
                        transStr +=  metaStr + "，";
                    }
                }

                transStr = transStr + "到达<font color=\"#45c6ff\"><b>" + poiStr + "</b></font>";
                item.setText(transStr);
                transfer.add(item);

                // 更新上一个到达处
                resPoi = poiStr;
                // After a final arrival with no comma, start passes the end of the text, and the
                // next indexOf returns -1, ending the loop.
                start = (end + 1);
            }
            transfer.add(new TransItem("<font color=\"#60c400\"><b>" + mEndLoc.getTitle() + "</b></font>"));
            // The parsed lines replace the plan's own, and these are what getView shows in the
            // caption.
            plan.setBuslines(lineSet);
            plan.setTransfer(transfer);
        }
    }
}

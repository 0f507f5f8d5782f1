/*
 * Finds bus lines and opens one line's details. The title's right button runs doSearchBusLine,
 * which queries by the typed line name, else by the selected fleet, else by the selected company,
 * else by "all"; each query's callback replaces mBusLines and refreshes mAdapter. The company
 * spinner is filled from the organization map requested in onCreate, and picking a company refills
 * the fleet spinner from that map. Tapping a row looks the line up in the local database by id,
 * falls back to the server and caches the reply, then starts WBBusAdminInfoAct with it.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.dao.BusCfgDao;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusLinePage;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;
import com.bellano.library.view.Listener.WBTextWatch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述:公交线路选择Activity
 */
public class WBBusAdminLineSearchAct extends WBBusBaseLyAct {
    private static final String ACTIVITY_TITLE = "线路选择";

    private EditText mLineEdit;
    private Spinner mCompanySp;
    private Spinner mFleetSp;
    private ListView mBusLineList;

    private ArrayAdapter<String> mCompanyAdapter;
    private ArrayAdapter<String> mFleetAdapter;
    //数据模型

    private List<MoBusLineInfo> mBusLines;
    /**
     * Line being opened, set either by the database lookup or by the detail request's callback,
     * and read by onObtainBusLineInfo.
     */
    private MoBusLineInfo mBusLineInfo;

    /**
     * Created on demand in getBusLineInfo; set back to null after a database hit but kept when the
     * network path is taken, so the detail callback can reuse it.
     */
    private RuntimeExceptionDao<MoBusLineInfo, String> mBusLineInfoDao;

    /**
     * Company name mapped to its fleet names, from doGetOrganization's reply; null until that
     * reply arrives.
     */
    private HashMap<String, List<String>> mOrgMap;
    //连接服务器数据
    private String mServer;
    /**
     * Zero counts as unset: each request method returns without sending anything when this is 0 or
     * mServer is null.
     */
    private int mRegionCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is sent only if mServer and mRegionCode are already set at this point;
        // otherwise the company spinner keeps just its placeholder.
        doGetOrganization();
    }

    @Override
    protected void initView() {
        super.initView();

        LayoutInflater.from(this).inflate(R.layout.wb_bus_admin_line_search, mBodyLy, true);
        findViewById(R.id.condition_edit).setBackgroundResource(R.color.bus_color);

        mLineEdit = (EditText) findViewById(R.id.base_edit);
        mLineEdit.addTextChangedListener(new WBTextWatch(mUtils, R.string.search_text_valid_char));

        mCompanySp = (Spinner) findViewById(R.id.bus_company_sp);
        mCompanySp.setPrompt("选择公司");
        mCompanyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mCompanyAdapter.setDropDownViewResource(R.layout.base_spinner_item);
        mCompanyAdapter.add("所有公司");
        mCompanySp.setAdapter(mCompanyAdapter);
        mCompanySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections that fire before the organization map has arrived, such as the
                // spinner's first automatic selection, leave the fleet spinner unchanged.
                if (mOrgMap == null) {
                    return;
                }
                // The fleet list is rebuilt on every company change, so the placeholder is added
                // again first and always sits at position 0.
                mFleetAdapter.clear();
                mFleetAdapter.add("所有车队");

                String company = mCompanyAdapter.getItem(position);
                if (!company.equals("所有公司")) {
                    // Company entries other than the placeholder come from this map's keys, so the
                    // lookup finds a fleet list for them.
                    for (String fleet : mOrgMap.get(company)) {
                        mFleetAdapter.add(fleet);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mFleetSp = (Spinner) findViewById(R.id.bus_fleet_sp);
        mFleetSp.setPrompt("选择车队");
        mFleetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mFleetAdapter.setDropDownViewResource(R.layout.base_spinner_item);
        mFleetAdapter.add("所有车队");
        mFleetSp.setAdapter(mFleetAdapter);

        mBusLineList = (ListView) findViewById(R.id.base_list_body);
        // mAdapter is a field initializer, so it already exists when initView runs.
        mBusLineList.setAdapter(mAdapter);
        mBusLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions equal mBusLines indices because getView reads rows straight from
                // that list.
                MoBusLineInfo busLine = mBusLines.get(position);

                //显示对应的公交路线信息
                getBusLineInfo(busLine.getId());
            }
        });
    }

    @Override
    protected void initModelData() {
        super.initModelData();
        MoRegion region = mUtils.getRegionManager().getCurrentRegion();
        mServer = region.getServerAddress();
        mRegionCode = region.getRegionCode();
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setWBTitle(ACTIVITY_TITLE);

        mRightBtn.setText("搜索");
        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doSearchBusLine();
            }
        });
    }

    /**
     * Example: with an empty name box, the fleet placeholder selected and company X selected, the
     * query is made by X; with all three empty or on placeholders, it is made by "all".
     */
    private void doSearchBusLine() {
        if (mLineEdit.getText().toString() != null && mLineEdit.getText().toString().trim().length() > 0) {
            queryBusLineFromLineName(mLineEdit.getText().toString().trim());
        } else {
            String fleetName = mFleetAdapter.getItem(mFleetSp.getSelectedItemPosition()).trim();
            if (!fleetName.equals("所有车队")) {
                queryBusLineFromOrgName(fleetName);
            } else {
                String companyName = mCompanyAdapter.getItem(mCompanySp.getSelectedItemPosition()).trim();
                if (!companyName.equals("所有公司")) {
                    queryBusLineFromOrgName(companyName);
                } else {
                    queryBusLineFromOrgName("all");
                }
            }
        }
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // A null list and an empty list both show zero rows.
            if (mBusLines != null && !mBusLines.isEmpty()) {
                return mBusLines.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the line; the click listener reads mBusLines
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WBBaseAct.HandleView handleView;
            // A recycled row already carries its view holder in its tag, so the lookups and layout
            // changes below run only once per new row.
            if (convertView != null) {
                handleView = (WBBaseAct.HandleView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(WBBusAdminLineSearchAct.this).inflate(R.layout.list_item, null);

                handleView = new WBBaseAct.HandleView();
                handleView.mIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
                handleView.mCaption = (TextView) convertView.findViewById(R.id.list_item_caption);
                handleView.mTag = (TextView) convertView.findViewById(R.id.list_item_tag);
                handleView.mRightIcon = (ImageView) convertView.findViewById(R.id.list_item_icon_right);

                handleView.mIcon.setVisibility(View.GONE);
                handleView.mRightIcon.setVisibility(View.GONE);
                handleView.mTag.setVisibility(View.VISIBLE);

                // Aligns the tag text to the right edge so the caption and the station range sit
                // on opposite sides.
                RelativeLayout.LayoutParams rLayout = (RelativeLayout.LayoutParams) handleView.mTag.getLayoutParams();
                rLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                handleView.mTag.setLayoutParams(rLayout);

                convertView.setTag(handleView);
            }

            MoBusLineInfo busLine = mBusLines.get(position);
            handleView.mCaption.setText(busLine.getLineName());
            // For a line running from A to B the tag reads "A - B".
            handleView.mTag.setText(busLine.getStartStationName() + " - " + busLine.getEndStationName());

            return convertView;
        }
    };


    private void queryBusLineFromLineName(String lineName) {

        if (mServer == null || mRegionCode == 0) {
            return;
        }

        try {
            // Encoding as UTF-8 keeps non-ASCII line names intact in the URL.
            String urlName = URLEncoder.encode(lineName, "utf-8");
            String url = String.format(NetDef.getServerUrl(mServer, NetDef.SIMPLE_BUSLINE), mRegionCode, urlName);
            ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){
                @Override
                public void handleMessage(Object modelObj) {
                    super.handleMessage(modelObj);
                    // Only a list reply replaces the rows; any other reply leaves the current list
                    // on screen.
                    if (modelObj instanceof ArrayList<?>) {
                        mBusLines = (ArrayList<MoBusLineInfo>)modelObj;
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }, url, WBApi.REST, MoBusLineInfo.OBJECTLIST_TYPE);

            reqNetData(param);

        } catch (UnsupportedEncodingException e) {
            // An encoding failure is only printed, and no request is sent.
            e.printStackTrace();
        }
    }

    private void queryBusLineFromOrgName(String orgName) {

        if (mServer == null || mRegionCode == 0) {
            return;
        }

        try {
            String urlName = URLEncoder.encode(orgName, "utf-8");
            // The fixed values 0 and 30 fill the template's last two placeholders on every call.
            String url = String.format(NetDef.getServerUrl(mServer, NetDef.SIMPLE_BUSLINE_FROM_ORG), mRegionCode, urlName, 0, 30);
            ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){
                @Override
                public void handleMessage(Object modelObj) {
                    super.handleMessage(modelObj);
                    if (modelObj instanceof MoBusLinePage) {
                        // The page's result list replaces the rows shown.
                        mBusLines = ((MoBusLinePage)modelObj).getResult();
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }, url, WBApi.REST, MoBusLinePage.class);

            reqNetData(param);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查看公交路线明细，先查数据库，如果存在数据，直接显示，如果不存在，则查询网络
     *
     * @param lineid 公交路线id
     */
    public void getBusLineInfo(String lineid) {
        // Checks the database by id first; a hit opens the detail screen at once, a miss hands the
        // id to getBusLineFromNet.
        mBusLineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
        mBusLineInfo = mBusLineInfoDao.queryForId(lineid);
        if (mBusLineInfo == null) {
            //如果数据库中没有该条公交路线数据，则从后台服务器获取
            getBusLineFromNet(lineid);
        } else {
            Log.i(getClass().getSimpleName(), mBusLineInfo.getLineName());

            onObtainBusLineInfo();
            // Clearing the DAO after a hit means the next lookup fetches it from the database
            // helper again.
            mBusLineInfoDao = null;
        }
    }

    /**
     * 从服务端获取数据
     */
    public void getBusLineFromNet(String lineid) {

        if (mServer == null || mRegionCode == 0) {
            return;
        }

        // The id goes into the URL as is, without the URL encoding applied to names.
        String url = String.format(NetDef.getServerUrl(mServer, NetDef.BUSLINE_DETAIL), mRegionCode, lineid);
        ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){
            @Override
            public void handleMessage(Object modelObj) {
                super.handleMessage(modelObj);
                if (modelObj instanceof MoBusLineInfo){
                    mBusLineInfo = (MoBusLineInfo)modelObj;

                    // Reuses the DAO left by getBusLineInfo's miss, or fetches a new one if it was
                    // cleared meanwhile.
                    if (mBusLineInfoDao == null){
                        mBusLineInfoDao = mUtils.getDatabaseHelper().getRuntimeExceptionDao(MoBusLineInfo.class);
                    }
                    // Saving the detail lets a later tap on the same line be served from the
                    // database.
                    BusCfgDao.saveBusLineDetail(mBusLineInfo, mBusLineInfoDao);

                    Log.i(getClass().getSimpleName(), mBusLineInfo.getLineName());

                    onObtainBusLineInfo();
                }
            }
        }, url, WBApi.REST, MoBusLineInfo.class);

        reqNetData(param);
    }


    /**
     * 获取公交线路明细详情后的操作
     */
    public void onObtainBusLineInfo(){
        Bundle bundle = new Bundle();
        // The detail screen receives the line as a Serializable extra under the key "busline".
        bundle.putSerializable("busline", mBusLineInfo);
        Intent intent = new Intent(this, WBBusAdminInfoAct.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 获取公司车队信息
     */
    public void doGetOrganization() {
        if (mServer == null || mRegionCode == 0) {
            return;
        }

        String url = String.format(NetDef.getServerUrl(mServer, NetDef.BUS_ORGANIZATION), mRegionCode);
        ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler(){
            @Override
            public void handleMessage(Object modelObj) {
                super.handleMessage(modelObj);
                if (modelObj instanceof HashMap<?, ?>){
                    mOrgMap = (HashMap<String, List<String>>)modelObj;

                    // Rebuilds the company list with the placeholder at position 0; keys follow
                    // HashMap iteration order, so the companies are not sorted.
                    mCompanyAdapter.clear();
                    mCompanyAdapter.add("所有公司");

                    for (String key : mOrgMap.keySet()) {
                        mCompanyAdapter.add(key);
                    }
                }
            }
        }, url, WBApi.REST, new TypeToken<HashMap<String, List<String>>>() {
        }.getType());

        reqNetData(param);
    }
}

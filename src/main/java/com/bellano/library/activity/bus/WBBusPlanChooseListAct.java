/*
 * Takes a JSON list of bus transfer plans from the launching intent, turns each plan's text
 * description into a list of ride segments, shows the plans in a list and hands the tapped plan
 * back to the caller. initModelData parses the plans and rewrites them right away, so the adapter
 * and click handler only see plans whose bus lines are already filled in. Picking a row returns
 * that plan's line id and transfer data as the activity result and closes the screen.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.activity.WBBaseLyAct;
import com.bellano.library.api.JSONResolver;
import com.bellano.library.model.bus.js.BusPlan;
import com.bellano.library.model.bus.js.TransBusLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交线路方案集合界面
 */
public class WBBusPlanChooseListAct extends WBBaseLyAct {
    /**
     * Parsed plans, filled once in initModelData; adapter row positions index straight into this
     * list.
     */
    private List<BusPlan>  mBusPlans;

    @Override
    protected void initModelData() {
        super.initModelData();
        // The "plan" extra must be present; it holds a JSON array that Gson decodes using
        // BusPlan's list type.
        String plan = getIntent().getExtras().getString("plan");
        mBusPlans = JSONResolver.gson.fromJson(plan, BusPlan.OBJECTLIST_TYPE);
        parseBusTransferFromSearchResult();
    }

    @Override
    protected void initView() {
        super.initView();
        LayoutInflater.from(this).inflate(R.layout.base_list_ly, mBodyLy, true);
        ListView busPlanLv = (ListView)findViewById(R.id.base_list_body);
        busPlanLv.setAdapter(new BusPlanAdapter());
        busPlanLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position maps directly to a list index because getCount returns the list
                // size and no header row is added here.
                BusPlan plan = mBusPlans.get(position);
                Intent in = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("lineid", plan.getLineid());
                bundle.putSerializable("transfer", plan.getTransfer());
                in.putExtras(bundle);
                setResult(RESULT_OK, in);
                finish();
            }

        });
    }

    /**
     * 为每一个公交换乘将json的换乘信息换掉
     */
    private void parseBusTransferFromSearchResult() {
        // The description is split on full-width commas. A 到达 token opens a segment when none is
        // open, and its station becomes the boarding stop. Otherwise it closes the open segment,
        // and its station becomes the alighting stop and is kept in reservedStr. A 乘坐 token names
        // the line and, if no segment is open, opens one that boards at the last alighting stop.
        // Example: 到达A，乘坐12路，到达B，乘坐K5路，到达C gives A to B on 12路 and B to C on 5路.
        for (BusPlan plan : mBusPlans) {

            // Bold tags are stripped before splitting so they do not end up inside station or line
            // names, and the cleaned text is also what the list row shows.
            String desc = plan.getDesc().replace("<b>", "");
            desc = desc.replace("</b>", "");
            plan.setDesc(desc);
            List<TransBusLine> trans = new ArrayList<TransBusLine>();
            String[] seqArray = plan.getDesc().split("，");
            TransBusLine busLine = null;
            String reservedStr = null;
            for (String metaStr : seqArray) {
                if (metaStr.startsWith("到达")) {

                    if (busLine == null) {

                        busLine = new TransBusLine();
                        busLine.setUp(metaStr.substring(2));
                    } else {

                        reservedStr = metaStr.substring(2);
                        busLine.setDown(reservedStr);
                        // A segment is only added once a later 到达 closes it; a segment still open
                        // at the end of the description is dropped.
                        trans.add(busLine);
                        busLine = null;
                    }

                } else if (metaStr.startsWith("乘坐")) {

                    if (busLine == null) {

                        busLine = new TransBusLine();
                        busLine.setUp(reservedStr);
                    }
                    String lineName = metaStr.substring(2);
                    // A leading k or K is removed from the line name, so K5路 is stored as 5路.
                    if (lineName.startsWith("k") || lineName.startsWith("K")) {
                        lineName = lineName.substring(1);
                    }
                    busLine.setLinename(lineName);
                }
            }
            plan.setBuslines(trans);

        }

    }

    private class BusPlanAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return mBusPlans.size();
        }

        @Override
        public Object getItem(int position) {

            // Returns the position rather than the plan; the click handler and getView read the
            // plan from mBusPlans themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WBBaseAct.HandleView hv ;
            // Recycled rows carry their HandleView in the tag, so the two text views are looked up
            // only when a row is first inflated.
            if (convertView != null) {

                hv = (WBBaseAct.HandleView)convertView.getTag();
            } else {

                convertView = LayoutInflater.from(WBBusPlanChooseListAct.this)
                                            .inflate(R.layout.wb_bus_transfer_item,
                                                     null);
                hv = new WBBaseAct.HandleView();
                hv.mCaption = (TextView)convertView.findViewById(R.id.bus_transfer_item_caption);
                hv.mTag = (TextView)convertView.findViewById(R.id.bus_transfer_item_text);
                convertView.setTag(hv);
            }

            List<TransBusLine> trans = mBusPlans.get(position).getBuslines();
            // Example: the first plan with segments 12路 and 5路 gets the caption 方案1 12路-->5路.
            String title = "方案" + (position + 1) + " ";
            for (int i = 0 ; i < trans.size() ; i++) {

                if (i > 0) {
                    title += "-->";
                }
                title += trans.get(i).getLinename();
            }
            String text = "全程约" + mBusPlans.get(position).getDuration() + "/"
                          + mBusPlans.get(position).getDistance() + "\n";
            hv.mCaption.setText(title);
            hv.mTag.setText(text + mBusPlans.get(position).getDesc());
            return convertView;
        }
    }
}

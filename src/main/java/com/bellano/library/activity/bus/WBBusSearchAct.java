/*
 * Hosts the line, station and transfer search screens as three tabs, each running its own activity
 * inside this ActivityGroup. The launching intent's "type" extra picks the tab shown first, and
 * the slide tab widget is given the same index so its highlight matches the TabHost.
 */
package com.bellano.library.activity.bus;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.bellano.library.R;
import com.bellano.library.utility.ViewControlUtils;
import com.bellano.library.view.WBSlideTabWidget;

/**
 * 公交查询界面
 * <p>
 * 线路查询、站点查询、换乘查询页面的父界面，显示tabhost标签
 */
@SuppressWarnings("deprecation")
public class WBBusSearchAct extends ActivityGroup {

    private TabHost           mTabs;
    private WBSlideTabWidget   mSlideTabWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_tab_ly);

        mTabs = (TabHost)findViewById(R.id.base_tabhost);
        // Setting up with the local activity manager is what lets the tab contents be Intents that
        // start child activities.
        mTabs.setup(this.getLocalActivityManager());

        TabHost.TabSpec spec = mTabs.newTabSpec("tag1");
        spec.setContent(new Intent(this, WBBusLineSearchAct.class));
        spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
                                                       "线路查询",
                                                       R.drawable.icon_buslinesearch));
        mTabs.addTab(spec);
        spec = mTabs.newTabSpec("tag2");
        spec.setContent(new Intent(this, WBBusStationSearchAct.class));
        spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
                                                       "站点查询",
                                                       R.drawable.icon_busstationsearch));
        mTabs.addTab(spec);

        spec = mTabs.newTabSpec("tag3");
        spec.setContent(new Intent(this, WBBusTransSearchAct.class));
        spec.setIndicator(ViewControlUtils.composeTabIndicator(this,
                                                       "换乘查询",
                                                       R.drawable.icon_bustransfer));

        mTabs.addTab(spec);

        mSlideTabWidget = (WBSlideTabWidget)findViewById(R.id.tabwidget);
        mSlideTabWidget.setTabWidgetBackground(getResources().getColor(R.color.bus_color));
        // The extras must contain type. Values 0, 1 and 2 select line, station and transfer
        // search, in the order the tabs were added, and any other value, such as 5 or -1, falls
        // back to 0.
        int index = getIntent().getExtras().getInt("type");
        if ((index > 2) || (index < 0)) {
            index = 0;
        }
        mTabs.setCurrentTab(index);
        mSlideTabWidget.initCurSelectTab(index);
    }

}

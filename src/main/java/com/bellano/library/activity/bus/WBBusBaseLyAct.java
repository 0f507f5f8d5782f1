/*
 * Base for bus screens: on top of WBBaseLyAct's setup it applies the bus background color to the
 * body layout, bus navigation bar images, and bus-styled back and right buttons.
 */
package com.bellano.library.activity.bus;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseLyAct;

/**
 * 类描述: 显示公交独立导航界面
 */
public class WBBusBaseLyAct extends WBBaseLyAct {

    @Override
    protected void initView() {
        super.initView();
        mBodyLy.setBackgroundColor(getResources().getColor(R.color.bus_background_color));
    }

    @Override
    protected void setNaviBg() {
        setTopNaviBg(R.drawable.navi_bus);
        setBottomNaviBg(R.drawable.navi_bus);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        mBackBtn.setBackgroundResource(R.drawable.navi_button_back_bus);
        mRightBtn.setBackgroundResource(R.drawable.navi_button_go_bus);
    }

}

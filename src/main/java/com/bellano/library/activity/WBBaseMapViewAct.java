/*
 * Places the map view from WBMapView.instance beneath the body content and reloads the map on
 * every resume. On destroy it sends the script a reset and detaches the view.
 */
package com.bellano.library.activity;

import com.bellano.library.view.WBMapView;

public abstract class WBBaseMapViewAct extends WBBaseLyAct
	implements WBMapView.JSLoadOverListener {

    protected WBMapView mMapView;

	@Override
	protected void initView() {
		super.initView();
        mMapView = WBMapView.instance(this);
        mMapView.setJSLoadListener(this);
        // Index 0 puts the map under the other body children.
        mBodyLy.addView(mMapView, 0);
	}

	@Override
	protected void initTitle() {
		super.initTitle();
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	mMapView.loadMap(this);
	}

	protected void onDestroy() {
        mMapView.doSendMsgToJs("reset", new Object());
        mMapView.setJSLoadListener(null);
        mBodyLy.removeView(mMapView);
        super.onDestroy();
    }

    public void onLoadOver() {}
    public void onLoadFail() {}
}

/*
 * Flips between a subclass-built front view and a map view, using RotationHelper on the main
 * frame. The right title button loads the map and rotates to the back; back on the map side
 * rotates to the front instead of leaving. The helper's swap callbacks drive onFrontSide and
 * onBackSide, which set the button, view visibility and mPosition.
 */
package com.bellano.library.activity;

import android.view.View;

import com.bellano.library.animation.RotationHelper;
import com.bellano.library.view.WBMapView;

public abstract class WBBaseRotateMapAct extends WBBaseLyAct
    implements WBMapView.JSLoadOverListener {

    protected WBMapView mMapView;

    private View mFrontSide;
    protected int mPosition;
    private RotationHelper rotateHelper;

    @Override
    protected void initView() {
        super.initView();

        // Composed after super.initView so that mBodyLy exists; it must be set before onFrontSide
        // runs below.
        mFrontSide = composeFrontView();
        mBodyLy.addView(mFrontSide);

        mMapView = WBMapView.instance(this);
        mMapView.setJSLoadListener(this);
        mBodyLy.addView(mMapView, 0);

        rotateHelper = new RotationHelper(mMainLy);
        rotateHelper.setOnSwapViewListener(new RotationHelper.OnSwapViewListener() {
            public void OnFrontSide() { onFrontSide(); }
            public void OnBackSide() { onBackSide(); }});

        // Starts on the front side with the map hidden.
        onFrontSide();
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMapView.setVisibility(View.VISIBLE);
                mMapView.loadMap(WBBaseRotateMapAct.this);
                rotateToBack();
            }});
    }

    public void backBtnClick() {
        if (!isFrontSide()) rotateToFront();
        else super.backBtnClick();
    }

    /**
     * Front means a non-negative mPosition, so this holds only while POSITION_FRONT_SIDE is
     * non-negative and POSITION_BACK_SIDE is negative.
     */
    public boolean isFrontSide() {
        return mPosition >= 0;
    }

    protected void rotateToFront() { // Animation
    	rotateHelper.applyRotation(mPosition, 0, -90);
    }
    protected void rotateToBack() { // Animation
    	rotateHelper.applyRotation(mPosition, 0, 90);
    }

    protected void onFrontSide() { // State
    	mRightBtn.setText("地图");
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setClickable(true);
        mFrontSide.setVisibility(View.VISIBLE);
        // The map stays hidden until the right button is tapped.
        mMapView.setVisibility(View.GONE);
        mPosition = RotationHelper.POSITION_FRONT_SIDE;
    }

    protected void onBackSide() { // State
        mRightBtn.setVisibility(View.GONE);
        mRightBtn.setClickable(false);
        mFrontSide.setVisibility(View.GONE);
        mPosition = RotationHelper.POSITION_BACK_SIDE;
    }

    protected void onDestroy() {
        // onFrontSide may have left the map GONE; this restores it before the reset and detach.
        mMapView.setVisibility(View.VISIBLE);
        mMapView.doSendMsgToJs("reset", new Object());
        mMapView.setJSLoadListener(null);
        mBodyLy.removeView(mMapView);
        super.onDestroy();
    }

    public void onLoadOver() {}
    public void onLoadFail() {}

    protected abstract View composeFrontView();
}

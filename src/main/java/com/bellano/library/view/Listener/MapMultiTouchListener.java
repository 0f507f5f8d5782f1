/*
 * Takes no part in touch handling: onTouch always returns false, so every event goes on to the
 * view's own handling, and the constructor keeps neither argument.
 */
package com.bellano.library.view.Listener;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.bellano.library.view.WBMapView;

/**
 * Touch listener of the map WebView. The map page handles its own gestures (drag, pinch), so
 * every touch is left to the WebView, which passes it on to the page.
 */
public class MapMultiTouchListener implements View.OnTouchListener {

	public MapMultiTouchListener(Context ctx, WBMapView mapView) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}

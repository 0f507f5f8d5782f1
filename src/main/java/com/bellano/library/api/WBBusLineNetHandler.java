/*
 * A WBNetHandler whose two callbacks have empty bodies, ignoring every response.
 */
package com.bellano.library.api;

public class WBBusLineNetHandler implements WBNetHandler {

    @Override
	public void handleMessage(Object modelObj) {
    }

    @Override
    public void serverErr(int what, Object errorMsg) {
    }
    
}

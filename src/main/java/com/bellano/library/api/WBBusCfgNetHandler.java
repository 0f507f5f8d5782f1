/*
 * A WBNetHandler whose callbacks and bus-favourite methods all have empty bodies, so responses and
 * errors routed here are ignored.
 */
package com.bellano.library.api;

public class WBBusCfgNetHandler implements WBNetHandler {

    private String url;
    private Object param;

    @Override
    public void handleMessage(Object modelObj) {
    }

    @Override
    public void serverErr(int what, Object errorMsg) {
    }

    public void createBusFav() {
    	
    }
    
    public void updateBusFav() {
    	
    }
    
    public void createTransBusFav() {
    	
    }
    
}

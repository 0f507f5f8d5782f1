/*
 * Callback contract for network requests: handleMessage gets the parsed model, serverErr an error
 * code and message.
 */
package com.bellano.library.api;

public interface WBNetHandler {
    public void handleMessage(Object modelObj);
    public void serverErr(int what , Object errorMsg); 
}

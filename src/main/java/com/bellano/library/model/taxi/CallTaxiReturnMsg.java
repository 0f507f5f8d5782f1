package com.bellano.library.model.taxi;

/**
 * A taxi's answer to a call: the taxi's data under "userinfo", as in QueryInfoReturnMsg.
 */
public class CallTaxiReturnMsg extends QueryInfoReturnMsg {
}

package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng in-app update SDK (not served here): there is no update service to ask,
 * so an update check finds no newer version and shows nothing.
 */
public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}

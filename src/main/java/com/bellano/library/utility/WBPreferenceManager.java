/*
 * Keeps two strings in the private "bellano" SharedPreferences file behind one shared instance.
 * The static getCentralServer reads through that instance, so it returns the built-in default
 * until instance has been called once.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings kept in SharedPreferences: the last saved avatar key and the central server.
 */
public class WBPreferenceManager {
	private static final String PORTRAIT_ID = "portraitId";
	private static final String CENTRAL_SERVER = "centralServer";

	private static WBPreferenceManager mManager;

	private SharedPreferences mPrefs;

	private WBPreferenceManager(Context context) {
		mPrefs = context.getSharedPreferences("bellano", Context.MODE_PRIVATE);
	}

	/**
	 * The first context passed is kept for the life of the process; later calls return the same
	 * object whatever context they give.
	 */
	public static WBPreferenceManager instance(Context context) {
		if (mManager == null) {
			mManager = new WBPreferenceManager(context);
		}
		return mManager;
	}

	/**
	 * @return the saved "userId:portraitId" key, or null
	 */
	public String getPortraitId() {
		return mPrefs.getString(PORTRAIT_ID, null);
	}

	public void updatePortraitId(String userPortraitId) {
		// commit writes the change to disk before returning; its success result is not checked.
		mPrefs.edit().putString(PORTRAIT_ID, userPortraitId).commit();
	}

	public void updateCentralServer(String host) {
		mPrefs.edit().putString(CENTRAL_SERVER, host).commit();
	}

	/**
	 * The central server host set through updateCentralServer, else GlobalUtil.SERVER_CENTER_IP.
	 */
	public static String getCentralServer() {
		return mManager == null ? GlobalUtil.SERVER_CENTER_IP
				: mManager.mPrefs.getString(CENTRAL_SERVER, GlobalUtil.SERVER_CENTER_IP);
	}
}

/*
 * Holds application-wide constants: a log tag, server hosts, separator strings for building text,
 * lowercase command names under the JavaScript heading, the local cache directory, the portrait
 * size, bundled map page URLs and date patterns. Nothing is computed here except BASE_PATH, which
 * is resolved once from the external storage directory when the class is first loaded.
 */
package com.bellano.library.utility;

import android.os.Environment;

public class GlobalUtil {
	public final static String LOG_TAG = "com.bellano";
	// 本地服务
	public static final String DEBUG_SERVER_IP = "192.168.11.123:8080";
	// 公司服务器
	public static final String DEFAULT_SERVER_IP = "www.server.example";
	// 中心服务器
	public static final String SERVER_CENTER_IP = "www.server.example";

	/**
	 * Separators are kept as String rather than char, so they concatenate directly.
	 * DOUBLE_HYPEN_CHS is one full-width dash character, not two hyphens.
	 */
	public static final String COMMA = ",";
	public static final String COLON = ":";
	public static final String EQUAL_SIGN = "=";
	public static final String QUEST = "?";
	public static final String SLACH = "/";
	public static final String SPACE = " ";
	public static final String ENTER_NEW_LINE = "\n";
	public static final String UNDERLINE = "_";
	public static final String DOUBLE_HYPEN = "--";
	public static final String DOUBLE_HYPEN_CHS = "—";
	public static final String PERCENT_SIGN = "%";

	// JAVASCRIPT
	public static final String JS_SETSTART = "setstart";
	public static final String JS_SETEND = "setend";
	public static final String JS_LINECONFIRM = "lineconfirm";
	public static final String JS_SHOWSPOTDETAIL = "showspotdetail";
	public static final String JS_SETSPOTMARKER = "setspotmarker";
	public static final String JS_RESET = "reset";
	public static final String JS_UPDATEFIXEDTAXI = "updatefixedtaxi";
	public static final String JS_CANCELTAXI = "canceltaxi";
	public static final String JS_CALLTAXI = "calltaxi";
	public static final String JS_FIXTAXI = "fixtaxi";
	public static final String JS_CURLOCATION = "curlocation";
	public static final String JS_TARLOCATIONVIEW = "tarlocationview";
	public static final String JS_TAXILOCATION = "taxilocation";
	public static final String JS_TAXIDETAIL = "taxidetail";
	public static final String JS_SHOWLOCATIONBYLIST = "showlocationbylist";
	public static final String JS_SETRADIUS = "setradius";
	public static final String JS_ENABLETOUCH = "enabletouch";

	/**
	 * 本地文件缓存路径
	 */
	public static final String BASE_PATH = Environment.getExternalStorageDirectory()
			+ "/bellano/";
	/**
	 * 头像图片尺寸
	 */
	public static final int PORTRAIT_SIZE = 150;
	public final static String MAP_URL = "file:///android_asset/baidu_android.html";
	public final static String BIKE_MAP_URL = "file:///android_asset/bicycle_android.html";
	public final static String TAXI_MAP_URL = "file:///android_asset/taxi_android.html";
	/**
	 * Two layouts are listed, the fractional-second one first; MODEL_PATTERN repeats the second
	 * one on its own.
	 */
	public final static String[] PATTERN = { "yyyy-MM-dd HH:mm:ss.SSSSSS",
			"yyyy-MM-dd HH:mm:ss" };
	public final static String MODEL_PATTERN = "yyyy-MM-dd HH:mm:ss";
}

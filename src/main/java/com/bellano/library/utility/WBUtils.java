/*
 * Holds a single shared helper that the rest of the app reaches through instance(Context), which
 * creates it once and then keeps the first context it was given. The constructor fetches the other
 * managers once and stores them for the getters. It also fills errorMsgs from a string array of
 * "code:message" entries. The remaining methods are mostly stateless helpers: bitmaps, dialogs,
 * toasts and the soft keyboard, string and unit conversion, reflective property copying, input
 * filtering, a bus-widget broadcast, coordinate conversion over HTTP, speech playback and
 * vibration.
 */
package com.bellano.library.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.iflytek.speech.SynthesizerPlayer;
import org.apache.commons.codec.binary.Base64;
import com.bellano.library.R;
import com.bellano.library.api.WBApi;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WBUtils {
	private static WBUtils mUtils;
	private Context mCtx = null;
	private Bitmap mDefaultMap;
	private Bitmap mDefaultAvator;
	private WBLocationManager mLocationManager;
	private WBActManager mActManager;
	private NetworkManager mNetManager;
	private WBUserManager mUserManager;
	private WBBitmapFactory mBitmapFactory;
	private WBDatabaseHelper mDBHelper;
	private WBRegionManager mRegionManager;
	private WBBusWatchManager mBusWatchManager;
	private WBBusFavManager mBusFavManager;
	private WBExceptionUtil mExceptionUtil;
	private WBFileUtil mFileUtil;

	public Map<Integer, String> errorMsgs;
	public Map<String, String> exceptionMsgs;
	public Map<String, String> jsCommandMap;

	/**
	 * Each manager is taken from its own instance(ctx) at this point, so every getter later
	 * returns that same object. errorMsgs must exist before parseErrorCode runs, because that call
	 * writes into it.
	 */
	private WBUtils(Context ctx) {
		mCtx = ctx;
		mLocationManager = WBLocationManager.instance(mCtx);
		mActManager = WBActManager.instance();
		mUserManager = WBUserManager.instance(mCtx);
		mNetManager = NetworkManager.instance(mCtx);
		mBitmapFactory = WBBitmapFactory.instance(mCtx);
		mDBHelper = WBDatabaseHelper.instance(mCtx);
		mRegionManager = WBRegionManager.instance(mCtx);
		mBusWatchManager = WBBusWatchManager.instance(mCtx);
		mBusFavManager = WBBusFavManager.instance(mCtx);
		mExceptionUtil = WBExceptionUtil.instance(mCtx);
		mFileUtil = WBFileUtil.instance(mCtx);
		WBApi.instance(mCtx);
		errorMsgs = new HashMap<Integer, String>();
		exceptionMsgs = new HashMap<String, String>();
		// getMapKeyTypeName reads the declared key type of the public errorMsgs field, which is
		// Integer. That makes parseErrorCode store keys as parsed ints, so getErrorMsg(int) finds
		// them through autoboxing.
		parseErrorCode(R.array.error_code, errorMsgs, getMapKeyTypeName("errorMsgs"));
	}

	/**
	 * Not synchronized. Once the field is set, any later context argument is ignored, so every
	 * caller shares the context captured on the first call.
	 */
	public static WBUtils instance(Context context) {
		if (mUtils == null) {
			mUtils = new WBUtils(context);
		}
		return mUtils;
	}

	/**
	 * Two hex digits a byte, so 0x0A becomes "0a" and an MD5 result has 32 characters.
	 */
	private String toHexString(byte[] b, String s) {
		StringBuilder ret = new StringBuilder();
		for (byte bb : b) {
			ret.append(String.format("%02x", bb & 0xFF)).append(s);
		}
		return ret.toString();
	}

	public WBActManager getActManager() {
		return mActManager;
	}

	public WBUserManager getUserManager() {
		return mUserManager;
	}

	public WBRegionManager getRegionManager() {
		return mRegionManager;
	}

	public WBDatabaseHelper getDatabaseHelper() {
		return mDBHelper;
	}

	public WBLocationManager getLocationManager() {
		return mLocationManager;
	}

	public WBBusWatchManager getBusWatchManager() {
		return mBusWatchManager;
	}

	public WBBusFavManager getBusFavManager() {
		return mBusFavManager;
	}

	public WBExceptionUtil getExceptionUtil() {
		return mExceptionUtil;
	}

	public WBFileUtil getFileUtil() {
		return mFileUtil;
	}

	/**
	 * Returns null for a code that no error_code entry defined.
	 */
	public String getErrorMsg(int code) {
		return errorMsgs.get(code);
	}

	public Bitmap getBitmap(int id) {
		return BitmapFactory.decodeResource(mCtx.getResources(), id);
	}

	public WBBitmapFactory getBitmapFactory() {
		return mBitmapFactory;
	}

	/**
	 * Decoded on first use and cached, so later callers get the same Bitmap object.
	 */
	public Bitmap getDefaultAvatar() {
		if (mDefaultAvator == null) {
			mDefaultAvator = BitmapFactory.decodeResource(mCtx.getResources(),
					com.nordano.waybookwbij.R.drawable.bus_navi_btn_bg);
		}
		return mDefaultAvator;
	}

	public Bitmap getDefaultMap() {
		if (mDefaultMap == null) {
			mDefaultMap = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.bus_proposal);
		}
		return mDefaultMap;
	}

	public NetworkManager getNetworkManager() {
		return mNetManager;
	}

	/**
	 * Builds a mask in the rounded-rectangle shape, then draws the source and composites the mask
	 * over it with DST_IN. Only the source pixels that lie under opaque mask pixels are kept, so
	 * the corners outside the radius become transparent. A zero-sized or null input gives null.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		if (bitmap == null) {
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}

		// rounded-rectangle mask
		Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mask);

		final int color = 0xffff0000;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF rectF = new RectF(0, 0, width, height);

		paint.setColor(color);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawBitmap(mask, 0, 0, paint);
		// The input bitmap is recycled here, so callers must use only the returned bitmap from
		// this point on.
		bitmap.recycle();

		return output;
	}

	public String getString(int resId) {
		return mCtx.getResources().getString(resId);
	}

	public void hideKeyboard(View v) {
		InputMethodManager inputmanger = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanger.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Waits 400 ms on a Timer thread and then toggles the soft input once. Cancelling inside run
	 * stops the timer's thread after that single task.
	 */
	public void showKeyboard() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputmanger = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				timer.cancel();
			}

		}, 400);
	}

	public void showLong(String strTip) {
		Toast.makeText(mCtx, strTip, Toast.LENGTH_LONG).show();
	}

	public void showLong(int resid) {
		Toast.makeText(mCtx, resid, Toast.LENGTH_LONG).show();
	}

	public static void showMessageBox(Context me, String strTitle, String strMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		if (strTitle != null) {
			builder.setTitle(strTitle);
		}
		if (strMessage != null) {
			builder.setMessage(strMessage);
		}
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	public static void showMessageBox(Context me, String strTitle, String strMessage, DialogInterface.OnClickListener l) {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		if (strTitle != null) {
			builder.setTitle(strTitle);
		}
		if (strMessage != null) {
			builder.setMessage(strMessage);
		}
		builder.setPositiveButton("确定", l);
		builder.create().show();
	}

	public static void showMessageBox(Context me, int resTitle, int resMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		if (resTitle != 0) {
			builder.setTitle(resTitle);
		}
		if (resMessage != 0) {
			builder.setMessage(resMessage);
		}
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	/**
	 * With type 2 the same listener is set on both buttons. It tells them apart by the which
	 * argument, BUTTON_POSITIVE or BUTTON_NEGATIVE. Any other type shows only the confirm button.
	 */
	public static void showMessageBox(Context me, int resTitle, int resMessage, int type, DialogInterface.OnClickListener l) {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		if (resTitle != 0) {
			builder.setTitle(resTitle);
		}
		if (resMessage != 0) {
			builder.setMessage(resMessage);
		}
		builder.setPositiveButton("确定", l);
		switch (type) {
		// two buttons: add a cancel button
		case 2:
			builder.setNegativeButton("取消", l);
			break;
		default:
			break;
		}

		builder.create().show();
	}

	public static void showMessageBox(Context me, int resTitle, int resMessage, DialogInterface.OnClickListener l) {
		AlertDialog.Builder builder = new AlertDialog.Builder(me);
		if (resTitle != 0) {
			builder.setTitle(resTitle);
		}
		if (resMessage != 0) {
			builder.setMessage(resMessage);
		}
		builder.setPositiveButton("确定", l);
		builder.create().show();
	}

	public void showShort(String strTip) {
		Toast.makeText(mCtx, strTip, Toast.LENGTH_SHORT).show();
	}

	public void showShort(int resid) {
		Toast.makeText(mCtx, resid, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The string is encoded with the platform default charset before hashing, so non-ASCII input
	 * gives a hash that depends on that charset. Returns null only if MD5 is unavailable.
	 */
	public String toMd5(String info) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(info.getBytes());
			return toHexString(md.digest(), "");
		} catch (NoSuchAlgorithmException e) {
			Log.v("he--------------------------------ji", "toMd5(): " + e);
		}
		return null;
	}

	/**
	 * Replaces every non-overlapping match from left to right, e.g. ("aXbXc", "X", "-") gives
	 * "a-b-c". An empty target inserts to once at the start.
	 */
	public static String replace(String from, String target, String to) {
		if (from == null) {
			return null;
		}
		int index = 0;
		index = from.indexOf(target, index);
		if (index < 0) {
			return from;
		}
		// The first match has been found. The text before it is copied and the replacement
		// appended, then the scan continues from just past the match, so replacements are never
		// themselves searched again.
		char[] fromArray = from.toCharArray();
		char[] toArray = to.toCharArray();
		int len = target.length();
		StringBuffer buf = new StringBuffer(fromArray.length);
		buf.append(fromArray, 0, index).append(toArray);
		index += len;
		int j = index;
		while ((index = from.indexOf(target, index)) > 0) {
			buf.append(fromArray, j, index - j).append(toArray);
			index += len;
			j = index;
		}
		// Copies whatever follows the last match, which may be nothing.
		buf.append(fromArray, j, fromArray.length - j);
		return buf.toString();
	}

	/** 根据手机的分辨率从 px(像素) 的单位 转成为 dp(设备独立像素)) */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest whole number. For example, at
		// density 2.0 a value of 45 px becomes 22.5 + 0.5 = 23 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	/** 根据手机的分辨率从 dp 的单位 转成为 px(像素) */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// At density 1.5, 10 dp gives 15 + 0.5 = 15.5, which truncates to 15 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * copy properties from orig to dest by reflection
	 * 
	 * @param dest
	 * @param orig
	 */
	public static void copyProperties(Object dest, Object orig) {
		copyProperties(dest, orig, false);
	}

	/**
	 * Getters are looked up on dest's class but invoked on orig, so orig must be an instance of
	 * that class. Otherwise the invoke throws, the exception is logged, and copying stops at that
	 * point.
	 */
	public static void copyProperties(Object dest, Object orig, boolean flag) {
		if (dest == null || orig == null)
			return;

		try {
			Class<?> destCls = dest.getClass();
			Method[] methods = destCls.getDeclaredMethods();
			for (Method m : methods) {
				String mName = m.getName();
				if (mName.startsWith("get")) {
					boolean hasValue = false;
					// A copy happens only when flag is false and the getter returns non-null, so
					// null values in orig never overwrite dest.
					if (!flag && m.invoke(orig) != null) {
						hasValue = true;
					}

					if (hasValue) {
						Class<?> valueClass = m.invoke(orig).getClass();
						// The setter is matched on the runtime class of the value. A getName
						// returning a String therefore needs a setName(String) declared on dest's
						// class itself.
						Method setter = destCls.getDeclaredMethod("set" + mName.substring("get".length()), valueClass);
						setter.invoke(dest, m.invoke(orig));
					}
				}
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e(WBUtils.class.getSimpleName(), sw.toString());
		}
	}

	/**
	 * Uses the default locale, so with minFractionDigits 2 the value 1 may print as "1.00" or "1,00".
	 */
	public static NumberFormat getNumberFormat(int minFractionDigits) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(minFractionDigits);
		return nf;
	}

	/**
	 * read text from Component
	 * 
	 * @param et
	 * @return real text
	 */
	public String getText(EditText et) {
		String realText = null;

		if (et.getText() != null && et.getText().length() > 0) {
			realText = et.getText().toString();
		}

		return realText;
	}

	public void filterInput(Editable e, int id) {
		CharSequence filter = mCtx.getText(id);
		this.filterInput(e, filter.toString());
	}

	/**
	 * Each character is tested on its own against the whole pattern, and characters that fail are
	 * deleted in place. For example, "[0-9]" applied to "a1b" leaves "1".
	 */
	public void filterInput(Editable e, String filter) {

		for (int x = 0; x < e.length(); x++) {
			CharSequence ch = e.subSequence(x, x + 1);
			Pattern p = Pattern.compile(filter);
			Matcher m = p.matcher(ch);
			if (!m.matches()) {
				e.delete(x, x + 1);
				// Stepping back after a delete makes the next pass test the character that has
				// just shifted into this position.
				x--;
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private void parseErrorCode(int id, Map map, String name) {
		String[] errors = mCtx.getResources().getStringArray(R.array.error_code);
		if (name == null) {
			return;
		}

		if (name.equalsIgnoreCase(Integer.class.getName())) {
			for (int x = 0; x < errors.length; x++) {
				String[] temp = errors[x].split(":");
				map.put(Integer.parseInt(temp[0]), temp[1]);
			}
		} else if (name.equalsIgnoreCase(String.class.getName())) {
			for (int x = 0; x < errors.length; x++) {
				String[] temp = errors[x].split(":");
				map.put(temp[0], temp[1]);
			}
		}
	}

	private void getJSCommand() {
		String[] jsCommands = mCtx.getResources().getStringArray(R.array.js_code);
		if (jsCommands == null || jsCommands.length <= 0) {
			return;
		}

		for (int x = 0; x < jsCommands.length; x++) {
			jsCommandMap.put(jsCommands[x], jsCommands[x]);
		}
	}

	public String getExceptionMsg(String name) {
		return exceptionMsgs.get(name);
	}

	/**
	 * Needs a public field of this class with a generic type. Any other field name gives null, and
	 * parseErrorCode then does nothing.
	 */
	private String getMapKeyTypeName(String objName) {
		try {
			ParameterizedType pt = (ParameterizedType) getClass().getField(objName).getGenericType();
			// e.g. "class java.lang.Integer" -> "java.lang.Integer"
			return pt.getActualTypeArguments()[0].toString().split(" ")[1];
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The bus index is zero-based, so index 2 is shown as station 3. An up or down station index
	 * outside 0..stations.size()-1, such as -1, leaves that line out entirely.
	 */
	public void updateBusWidget(MoBusRTInfo bus, MoBusLineInfo busline, int upStation, int downStation) {

		String strWidget = null;

		strWidget = bus.getBusname() + ",  " + bus.getBusId() + "\n";
		strWidget += "当前行驶到第" + (bus.getIndex() + 1) + "站  - " + bus.getCurStation();
		if (upStation > -1 && upStation < busline.getStations().size()) {
			strWidget += "\n";
			String upStationName = busline.getStations().get(upStation).getStationName();
			if (bus.getIndex() < upStation) {
				strWidget += "距离上车站  - " + upStationName + "还有" + bus.getStationsToUp() + "站";
				// Metre distances are shown only when the line is marked complete; otherwise only
				// the station count appears.
				if (busline.getIsComplete()) {
					strWidget += ", " + bus.getDistanceToUp() + " 米";
				}
			} else {
				strWidget += "已过上车站  - " + upStationName;
			}
		}

		if (downStation > -1 && downStation < busline.getStations().size()) {
			strWidget += "\n";
			String downStationName = busline.getStations().get(downStation).getStationName();
			if (bus.getIndex() < downStation) {
				strWidget += "距离下车站  - " + downStationName + "还有" + bus.getStationsToDown() + "站";
				if (busline.getIsComplete()) {
					strWidget += ", " + bus.getDistanceToDown() + " 米";
				}
			} else {
				strWidget += "已过下车站  - " + downStationName;
			}
		}

		Intent in = new Intent("com.bellano.appwidget.action.BUS_WIDGET_UPDATE");
		in.putExtra("text", strWidget);
		// Named to the app's package: since Android 8 a broadcast reaches a receiver declared in
		// the manifest (the widget) only when it names that receiver or its package.
		in.setPackage(mCtx.getPackageName());
		mCtx.sendBroadcast(in);
	}

	/**
	 * Each key entry is in "a:b" form. Its key slot is rewritten to the part after the colon, and
	 * the value slot receives the part before it.
	 */
	public static void getOption(String[] key, String[] value) {
		if (value == null) {
			value = new String[key.length];
		}
		for (int x = 0; x < key.length; x++) {
			String[] keyValue = key[x].split(":");
			key[x] = keyValue[1];
			value[x] = keyValue[0];
		}
	}

	public interface OnTransGPSListener {
		public void onTransOver(List<HashMap<String, Double>> keyValues);
	}

	/**
	 * The HTTP conversion runs in doInBackground, off the main thread. The listener is called from
	 * onPostExecute on the main thread, and only when at least one point was converted.
	 */
	public static void asyncTransGPS(String x, String y, OnTransGPSListener listner) {
		new AsyncTask<String, Integer, List<HashMap<String, Double>>>() {
			@Override
			protected List<HashMap<String, Double>> doInBackground(String... params) {
				return transGPS(params[0], params[1]);
			}

			@Override
			protected void onPostExecute(List<HashMap<String, Double>> result) {
				if (result.size() > 0) {
					listner.onTransOver(result);
				}
			}
		}.execute(x, y);
	}

	/**
	 * Sends the coordinate pair to the conversion service and reads the whole response into one
	 * string, which is parsed as a JSON array. Each element whose error field is 0 becomes one map
	 * holding "lng" and "lat".
	 */
	public static List<HashMap<String, Double>> transGPS(String x, String y) {
		// 百度api坐标转换
		String str = "";
		List<HashMap<String, Double>> list = new ArrayList<HashMap<String, Double>>();
		InputStream is = null;
		try {
			URL url = new URL("http://api.map.baidu.com/ag/coord/convert?mode=1&from=0&to=4&x=" + x + "&y=" + y);
			URLConnection con = url.openConnection();
			is = con.getInputStream();
			// 解决乱码问题
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String returnstr = "";
			while ((str = reader.readLine()) != null) {
				returnstr += str;
			}
			JSONArray jArray = new JSONArray(returnstr);

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				if (jObject.getInt("error") == 0) {
					HashMap<String, Double> tempMap = new HashMap<String, Double>();
					// The service returns x and y Base64-encoded. They are decoded back to text
					// and parsed as doubles.
					x = new String(Base64.decodeBase64(jObject.getString("x").getBytes("UTF-8")));
					y = new String(Base64.decodeBase64(jObject.getString("y").getBytes("UTF-8")));
					tempMap.put("lng", Double.parseDouble(x));
					tempMap.put("lat", Double.parseDouble(y));
					list.add(tempMap);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * Playback uses the process-wide synthesizer player, which cancelPlay also fetches, so a
	 * cancel stops whatever text is playing.
	 */
	public static void playText(String task) {
		SynthesizerPlayer player = SynthesizerPlayer.getSynthesizerPlayer();
		player.playText(task, "bft=5", null);
	}

	public static void cancelPlay() {
		SynthesizerPlayer player = SynthesizerPlayer.getSynthesizerPlayer();
		player.cancel();
	}

	public void vibrate(long milliseconds) {
		Vibrator vib = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}

	/**
	 * Android reads the pattern as alternating off and on durations, starting with a wait. A
	 * repeat index of 1 restarts at the second element, while -1 plays the pattern once.
	 */
	public void vibrate(long[] pattern, boolean isRepeat) {
		Vibrator vib = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}

	public void vibrate(boolean isRepeat) {
		Vibrator vib = (Vibrator) mCtx.getSystemService(Context.VIBRATOR_SERVICE);
		// Waits 800 ms, vibrates 50 ms, waits 400 ms, then vibrates 30 ms. When repeating, it
		// loops from the 50 ms pulse.
		long[] pattern = { 800, 50, 400, 30 };
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}
}

/*
 * Keeps the latest fix and what is derived from it in static fields shared by all callers, behind
 * one lazily created instance that is also the LocationListener. startLocate seeds the state from
 * the newest last known fix and subscribes to both providers; every fix then passes through
 * onLocationChanged, which clears the Baidu fix and starts the conversion and address lookup.
 * Their results are written only if no newer fix has replaced the one they belong to.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The device's position from the GPS and network providers. Each fix is also converted to Baidu
 * coordinates and reverse-geocoded in the background.
 */
public class WBLocationManager implements LocationListener {
	private static WBLocationManager mManager;
	private static Location mCurLocation;
	private static Location mBaiduLocation;

	private Context mCtx;
	private LocationManager mLocManager;
	private Address mAddress;

	private WBLocationManager(Context context) {
		mCtx = context;
		mLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static WBLocationManager instance(Context context) {
		if (mManager == null) {
			mManager = new WBLocationManager(context);
		}
		return mManager;
	}

	/**
	 * Starts from the newest last known fix and listens to both providers on the main looper.
	 * Without the location permission nothing is located and getCurLocation stays null.
	 */
	public void startLocate() {
		try {
			// Starting from the stored fix means last known fixes older than it are ignored; if
			// none is newer, onLocationChanged is not called again.
			Location newest = mCurLocation;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				// Skipping absent providers avoids the IllegalArgumentException that
				// requestLocationUpdates throws for an unknown provider, as on a device without
				// GPS.
				if (!mLocManager.getAllProviders().contains(provider)) {
					continue;
				}
				Location last = mLocManager.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
				// Updates need both about 10 s (10000 ms) and 10 m of movement. The main looper
				// makes onLocationChanged run on the UI thread, where its AsyncTask is started.
				mLocManager.requestLocationUpdates(provider, 10000, 10, this, Looper.getMainLooper());
			}
			// Only the newest fix is converted and looked up.
			if (newest != mCurLocation) {
				onLocationChanged(newest);
			}
		} catch (SecurityException e) {
			Log.e(GlobalUtil.LOG_TAG, "no location permission", e);
		}
	}

	public void terminate() {
		// Stops updates from both providers; the stored fix, Baidu fix and address stay readable.
		mLocManager.removeUpdates(this);
	}

	/**
	 * @return the latest fix, or null before the first one
	 */
	public static Location getCurLocation() {
		return mCurLocation;
	}

	/**
	 * The latest fix in Baidu coordinates; until its conversion has arrived (or when the
	 * conversion service can't be reached) the fix itself.
	 */
	public static Location getBaiduLocation() {
		return mBaiduLocation != null ? mBaiduLocation : mCurLocation;
	}

	/**
	 * @return the address of the latest fix, or null until it is known
	 */
	public Address getAddress() {
		return mAddress;
	}

	/**
	 * Looks the location's address up in the background; both callbacks run on the calling (UI)
	 * thread, onPostReverse with null when nothing was found.
	 */
	public void getAddressByGeoPoint(final Location loc, final OnReverseGeocodingListener listener) {
		// Runs on the thread pool, so several lookups can run at once and finish out of order;
		// each result goes only to its own listener.
		new AsyncTask<Void, Void, Address>() {
			protected void onPreExecute() {
				listener.onPreReverse();
			}

			protected Address doInBackground(Void... params) {
				return reverse(loc);
			}

			protected void onPostExecute(Address result) {
				listener.onPostReverse(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Address reverse(Location loc) {
		try {
			// Chinese names, as the region list writes its provinces and cities
			List<Address> found = new Geocoder(mCtx, Locale.CHINA).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			// Asks for a single result; a null or empty list becomes null, as does any failure,
			// such as no network or no geocoder service.
			return found == null || found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			Log.e(GlobalUtil.LOG_TAG, "reverse geocoding", e);
			return null;
		}
	}

	/**
	 * Keeps the fix, then converts it to Baidu coordinates and looks up its address on a pool
	 * thread (not the serial AsyncTask queue that the server requests use).
	 */
	public void onLocationChanged(final Location location) {
		// Both statics are set before the task starts: the new fix becomes the identity
		// onPostExecute checks, and clearing the Baidu fix stops an older conversion from being
		// paired with this fix.
		mCurLocation = location;
		mBaiduLocation = null;
		new AsyncTask<Void, Void, Object[]>() {
			protected Object[] doInBackground(Void... params) {
				// The conversion and the lookup run one after the other on the same pool thread; a
				// failed lookup yields null without dropping the conversion.
				return new Object[] { WBUtils.transGPS(String.valueOf(location.getLongitude()),
						String.valueOf(location.getLatitude())), reverse(location) };
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Object[] result) {
				// A newer fix may have arrived meanwhile.
				if (mCurLocation != location) {
					return;
				}
				List<HashMap<String, Double>> baidu = (List<HashMap<String, Double>>) result[0];
				// An empty list leaves mBaiduLocation null, so getBaiduLocation keeps returning
				// the raw fix.
				if (!baidu.isEmpty()) {
					// Copies the fix's time, accuracy and other values, then swaps in the first
					// entry's converted "lng" and "lat".
					mBaiduLocation = new Location(location);
					mBaiduLocation.setLongitude(baidu.get(0).get("lng"));
					mBaiduLocation.setLatitude(baidu.get(0).get("lat"));
				}
				// A failed lookup keeps the previous address, so getAddress may still describe an
				// earlier fix.
				if (result[1] != null) {
					mAddress = (Address) result[1];
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Needed on devices before Android 11, where LocationListener has no default methods.
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	public interface OnReverseGeocodingListener {
		void onPreReverse();

		void onPostReverse(Address result);
	}
}

/*
 * Hosts one map WebView that loads an HTML page from the app assets and exchanges JSON messages
 * with that page's JavaScript. instance() builds the view once on the application context, and
 * init() sets up the WebView, a chrome client that turns specially prefixed alert() calls into
 * incoming messages, and a retrying load timeout. loadMap(act) remembers the activity, shows
 * progress, loads the page for the current Mode and arms a 5-second timer; a "mapload" message
 * calls onLoad, which disarms it and marks the map READY. An "onload" message sends the start
 * parameters back through doSendMsgToJs, and every other message goes to the registered
 * JSMsgListeners.
 */
package com.bellano.library.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.JSONResolver;
import com.bellano.library.model.MapJsParam;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.Listener.MapMultiTouchListener;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class WBMapView extends RelativeLayout
{
	private Context mCtx;
	private WebView mMapView;
	private Button mTag;
	private WBBaseAct mAct;

	public enum State
	{
		INIT, LOADING, READY,;
	}

	public enum Mode
	{
		BUS, TAXI, BICYCLE, NONE;
	}

	private State mState;
	private Mode mCurMode = Mode.NONE;

	/**
	 * Only sets up the views; the WebView is configured by init(), which only the one-argument
	 * constructor calls.
	 */
	private WBMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mCtx = context;
		LayoutInflater.from(mCtx).inflate(R.layout.wb_mapview, this, true);
		mMapView = (WebView) findViewById(R.id.map_view);
		mTag = (Button) findViewById(R.id.tag);
	}

	private WBMapView(Context context)
	{
		this(context, null);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init()
	{
		mState = State.INIT;
		mCount = 0;
		WebSettings webSettings = mMapView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setAllowFileAccess(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		mMapView.setOnTouchListener(new MapMultiTouchListener(mCtx, this));

		mMapView.setWebChromeClient(new WebChromeClient()
		{
			// The page sends messages by calling alert() with the text "%@:////" followed by a
			// JSON object holding "key" and "value".
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				if (message.startsWith("%@:////"))
				{
					System.out.println(message);
					// Drops the 7-character prefix, so "%@:////{\"key\":\"mapload\"}" leaves just
					// the JSON object.
					String jsonString = message.substring(7);

					try
					{
						JSONObject jsonObject = new JSONObject(jsonString);
						String key = jsonObject.getString("key");
						Object value = jsonObject.opt("value");

						// For "errstatus", value must be an object with errtype and errdesc; if it
						// is missing or of another type, the exception is caught below and no
						// listener is told.
						if (key.equals("errstatus"))
						{
							String errtype = ((JSONObject) value).getString("errtype");
							String errdesc = ((JSONObject) value).getString("errdesc");
							WBUtils.instance(mCtx).showShort(errdesc);
							for (JSMsgListener lis : mJSListeners)
							{
								lis.onError(errtype, errdesc);
							}
						}
						else if (key.equals("mapload"))
						{
							onLoad();
						}
						else if (key.equals("onload"))
						{
							initParams();
						}
						else
						{
							for (JSMsgListener lis : mJSListeners)
							{
								lis.processJsMsg(key, value);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Confirming releases the page's alert() call, and returning true stops the
					// system from showing an alert dialog.
					result.confirm();
					return true;
				}
				else
				{
					return super.onJsAlert(view, url, message, result);
				}
			};

		});

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					// With mRetry = 3, the first timeout makes mCount 1 and reloads, the second
					// makes it 2 and reloads, and the third reaches 3 and fails, so the page gets
					// three loads and about 15 seconds in all.
					case LOADTIMEOUT:
						mCount++;
						if (mCount >= mRetry)
						{
							onLoadFail();
						}
						else
						{
							loadMap();
						}
						break;
					default:
						break;
				}
			}
		};
		mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				msg.what = LOADTIMEOUT;
				mHandler.sendMessage(msg);
			}
		};
	}

	private Handler mHandler;
	private Runnable mRunnable;
	private static final int LOADTIMEOUT = 1;
	private static final int mRetry = 3;
	/**
	 * Timeouts seen during the current load attempt; onLoad and onLoadFail reset it to 0.
	 */
	private int mCount;

	private static WBMapView mInstance = null;

	/**
	 * The view lives on the application's context, whichever screen asks first; later calls return
	 * the same view whatever context they pass.
	 */
	public static WBMapView instance(Context context)
	{
		if (mInstance == null)
			mInstance = new WBMapView(context.getApplicationContext());
		return mInstance;
	}

	/**
	 * Changing the mode resets the state to INIT, so the next loadMap(act) loads the page for the
	 * new mode even if the old page was READY.
	 */
	public void setMode(Mode m)
	{
		if (mCurMode != m)
		{
			mState = State.INIT;
			mCurMode = m;
		}
	}

	public boolean isLoading()
	{
		return mState == State.LOADING;
	}

	public boolean hadLoad()
	{
		return mState == State.READY;
	}

	/**
	 * Must run before the page reports back, because onLoad and onLoadFail use mAct and this is
	 * the only place it is set. Any state other than READY, LOADING included, starts a new load;
	 * READY only tells the load listener again.
	 */
	public void loadMap(WBBaseAct act)
	{
		mAct = act;
		if (!hadLoad())
		{
			mState = State.LOADING;
			mAct.showProgress();
			loadMap();
		}
		else
		{
			if (mJSLoadListener != null)
			{
				mJSLoadListener.onLoadOver();
			}
		}
	}

	private void loadMap()
	{
		// NONE, like BUS, gets the default page.
		String url = "file:///android_asset/baidu_android.html";
		switch (mCurMode)
		{
			case BUS:
				url = "file:///android_asset/baidu_android.html";
				break;
			case TAXI:
				url = "file:///android_asset/taxi_android.html";
				break;
			case BICYCLE:
				url = "file:///android_asset/bicycle_android.html";
				break;
		}
		System.out.println("url--->" + url);
		mMapView.loadUrl(url);
		// Each load arms a new timeout, and only onLoad cancels it.
		mHandler.postDelayed(mRunnable, 5000);
	}

	private void onLoad()
	{
		// Cancels the pending timeout, so a late timer cannot reload a map that has already
		// finished.
		mHandler.removeCallbacks(mRunnable);
		mCount = 0;
		mState = State.READY;
		mAct.hideProgress();
		if (mJSLoadListener != null)
		{
			mJSLoadListener.onLoadOver();
		}
	}

	private void onLoadFail()
	{
		mCount = 0;
		// Going back to INIT lets a later loadMap(act) try again from scratch.
		mState = State.INIT;
		mAct.hideProgress();
		WBUtils.showMessageBox(mAct, R.string.alert, R.string.map_load_fail, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mAct.backBtnClick();
			}
		});
		if (mJSLoadListener != null)
		{
			mJSLoadListener.onLoadFail();
		}
	}

	/**
	 * Called when the page sends "onload". It sends the current region's city, or a fixed city
	 * when no region is set, together with a density level: 240 dpi or more gives 2, 121 to 239
	 * gives 1, and 120 or less gives 0, so 160 dpi gives 1. A 500 radius is added only in BICYCLE
	 * mode.
	 */
	public void initParams()
	{
		WBRegionManager rm = WBUtils.instance(mCtx).getRegionManager();
		String city;
		if (rm.haveRegion())
			city = rm.getCurrentRegion().getCityName();
		else
			city = "济南";
		float dpi = getResources().getDisplayMetrics().densityDpi;
		int image;
		if (dpi >= 240)
		{
			image = 2;
		}
		else
		{
			if (dpi > 120)
				image = 1;
			else
			{
				image = 0;
			}
		}
		MapJsParam p = new MapJsParam();
		p.setCity(city);
		p.setImage(image);
		if (mCurMode == Mode.BICYCLE)
		{
			p.setRadius(500);
		}
		doSendMsgToJs("initparams", p);
	}

	/**
	 * Delivers the message by loading a javascript: URL that calls the page's bridge handler with
	 * the escaped JSON as its string argument.
	 */
	private void doSendMes(String msg) throws UnsupportedEncodingException
	{
		// Backslashes, then double quotes, are escaped so the JSON fits inside a JavaScript string
		// literal: {"key":"x"} becomes {\"key\":\"x\"}.
		String ejsonString = "javascript:WebViewJavascriptBridge._handleMessageFromObjC(\"" + WBUtils.replace(WBUtils.replace(msg, "\\", "\\\\"), "\"", "\\\"") + "\");";
		System.out.println("doSendMes--message-->" + ejsonString);
		mMapView.loadUrl(ejsonString);
	}

	/**
	 * Messages are silently dropped while the view is not VISIBLE. Otherwise the key and value are
	 * sent as one JSON object through Gson.
	 */
	public void doSendMsgToJs(String key, Object value)
	{
		if (getVisibility() != VISIBLE)
			return;
		try
		{
			JSDictionary jd = new JSDictionary(key, value);
			String message = JSONResolver.gson.toJson(jd);
			doSendMes(message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Holds the outgoing message, whose key/value shape matches the incoming messages.
	 */
	public class JSDictionary
	{
		public JSDictionary()
		{
		};

		public JSDictionary(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}

		private String key;
		private Object value;

		public String getKey()
		{
			return key;
		}

		public void setKey(String key)
		{
			this.key = key;
		}

		public Object getValue()
		{
			return value;
		}

		public void setValue(Object value)
		{
			this.value = value;
		}

	}

	/**
	 * Subclasses must handle every key other than errstatus, mapload and onload, and may override
	 * onError, which does nothing by default.
	 */
	public static abstract class JSMsgListener
	{
		public void onError(String type, String descrption)
		{
		}

		public abstract void processJsMsg(String key, Object obj);
	}

	private List<JSMsgListener> mJSListeners = new LinkedList<JSMsgListener>();

	/**
	 * Null is ignored, and adding the same listener twice makes it receive each message twice.
	 */
	public void addJSMsgListener(JSMsgListener l)
	{
		if (l != null)
			mJSListeners.add(l);
	}

	public void removeJSMsgListener(JSMsgListener l)
	{
		mJSListeners.remove(l);
	}

	/**
	 * onLoadOver runs after a successful load, and also when loadMap(act) finds the map already
	 * READY; onLoadFail runs after the last retry times out.
	 */
	public static interface JSLoadOverListener
	{
		public void onLoadOver();

		public void onLoadFail();
	}

	private JSLoadOverListener mJSLoadListener;

	/**
	 * Only one load listener is kept; a new one replaces the old, and null stops these callbacks.
	 */
	public void setJSLoadListener(JSLoadOverListener l)
	{
		mJSLoadListener = l;
	}

	/**
	 * A null text hides the tag button. A null listener makes it unclickable but does not remove a
	 * listener set earlier.
	 */
	public void setTagView(String str, OnClickListener l)
	{
		if (str != null)
		{
			mTag.setText(str);
			if (l != null)
			{
				mTag.setOnClickListener(l);
			}
			else
			{
				mTag.setClickable(false);
			}
			mTag.setVisibility(View.VISIBLE);
		}
		else
		{
			mTag.setVisibility(View.GONE);
		}
	}
}

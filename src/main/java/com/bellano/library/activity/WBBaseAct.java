/*
 * Base for the app's activities. It loads model helpers, then the base layout with a progress bar,
 * and sends network requests through WBApi. reqNetData shows the progress bar, and a
 * BaseServerMsgHandler subclass hides it when the reply or error arrives, then hands the result to
 * processResult. The back key is blocked while progress shows; otherwise it calls backBtnClick,
 * which subclasses override. A lazily built progress dialog is also offered, and analytics are
 * reported on resume and pause.
 */
package com.bellano.library.activity;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.bellano.library.R;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.api.WBNetHandler;
import com.bellano.library.utility.NetworkManager;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.WBProgressbar;

/**
 * Implements OnCancelListener only so the progress dialog can report cancels; the handler here
 * does nothing.
 */
public abstract class WBBaseAct extends Activity
                                implements DialogInterface.OnCancelListener {
	/*-----******* INNER CLASS DEFINITION *******-----*/
	public static class HandleView {
        public TextView  mCaption;
        public TextView  mTag;
		public ImageView mIcon;
		public TextView  mIconText;
		public Button    mRightBtn;
        public ImageView mRightIcon;
	}

	public abstract class BaseServerMsgHandler implements WBNetHandler {
		public void serverErr(int what, Object errorMsg) {
			doStart();
			// Offline errors always show the disconnect text, whatever isErrNeedToast says, and
			// they skip doFinish.
			if (!NetworkManager.isAvailable(WBBaseAct.this)) {
				mUtils.showShort(mNetDisconnect);
			} else if (isErrNeedToast()) {
				// Non-String messages are not shown, but doFinish still runs.
				if (errorMsg instanceof String) {
					mUtils.showShort((String) errorMsg);
				}
                doFinish();
			}
		}
		/**
		 * Unlike serverErr, every reply reaches doFinish.
		 */
		public void handleMessage(Object modelObj) {
			doStart();
			processResult(modelObj);
            doFinish();
		}

		/* Before the result is processed, hide the progress bar */
		public void doStart() {
            hideProgress();
		}
		/* Called after the result has been processed */
		public void doFinish() {}
		/* Whether a server error message should be shown as a toast */
		protected boolean isErrNeedToast() { return true; }
		/* Handles the result model */
		public void processResult(Object modelObj) {}
	}
	/*-----******* INNER CLASS DEFINITION *******-----*/

    /*-----******* Progress Dialog Definition here *******-----*/
	private ProgressDialog mProgressDialog;
	/* Get Interface onCancel message from ProgressDialog */
	public void onCancel(DialogInterface dialog) { ; }
	public void dismissProgressDialog() {
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}
	public void showProgressDialog(String title, String message, boolean cancelable) {
		// Built once and then reused, so its cancel listener and touch-outside setting are applied
		// only on first use.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(this);
		}
		if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}
    /*-----******* Progress Dialog Definition here *******-----*/

	private String mNetDisconnect;
	protected int mRepeat = 0;
	protected String tagClassName = getClass().getName();

	protected Application mApp;
	protected WBUtils mUtils;

    private WBProgressbar mProgressBar;
	public FrameLayout mMainLy;

	/* Context of the most recently resumed activity */
	public static Context mCtx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which initView calls; Android rejects feature requests
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Runs before initView so that subclass initView overrides can already use mApp and
		// mUtils.
		initModelData();
		initView();
	}

	protected void initModelData() {
		mApp = getApplication();
		mUtils = WBUtils.instance(this);
        mNetDisconnect = mUtils.getString(R.string.net_disconnect);
	}

	protected void initView() {
    	setContentView(R.layout.wb_base_ly);
        mMainLy = (FrameLayout)findViewById(R.id.base_main_ly);
        mProgressBar = (WBProgressbar)findViewById(R.id.base_progress);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCtx = this;
		// Starts the Umeng analytics session, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }

    /* While the progress bar is shown, the back key only shows a
     * "please wait" hint instead of leaving the activity.
     */
    public void backBtnClick() { finish(); }
    /**
     * Back is always consumed, so leaving the screen goes only through backBtnClick.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (isProgressShown()) mUtils.showShort(R.string.working_wait);
				else backBtnClick();
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
    }

    public void reqNetData(ApiParam param) {
    	// Shown before the request; BaseServerMsgHandler.doStart hides it on a reply or an error.
    	showProgress();
    	WBApi.instance(this).doRequest(param);
    }

    /**
     * Sends the request without showing the progress bar.
     */
    public void reqNetDataNoProgress(ApiParam param) {
    	WBApi.instance(this).doRequest(param);
    }

    public void hideProgress() {
    	// Guarded by isProgressShown, so repeated calls do nothing.
    	if (isProgressShown()) mProgressBar.hide();
    }
    public void showProgress() {
    	if (!isProgressShown()) mProgressBar.showProgress();
    }
    protected boolean isProgressShown() {
    	return mProgressBar.isProgressShown();
    }
}

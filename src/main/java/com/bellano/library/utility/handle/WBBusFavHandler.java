/*
 * Runs on the main looper, so its flags are only touched on the main thread. A sync starts on
 * message 3 or 4 and asks the bus and bike sides in parallel. Each side counts as finished when
 * one of its result messages arrives. Once both have, it reloads the stored favourites, closes the
 * progress dialog, and either finishes the screen or tells it the sync is complete. setAct must be
 * called before each sync, because the screen is dropped when a sync ends.
 */
package com.bellano.library.utility.handle;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bellano.library.activity.WBBaseLyAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.api.WBBicycleApi;
import com.bellano.library.utility.WBBusFavManager;
import com.bellano.library.utility.WBUtils;

/**
 * Favourites work on the main thread. 1: a stored user was found, load the stored favourites;
 * 2: logout, drop them; 3: sync the bus and bike favourites with the server; 4: the region
 * changed, sync and then close the screen that asked. A sync ends when both sides have answered:
 * bus 17 (empty), 18 (nothing to change), 23 (a line failed), 31 (server error), 51 (all stored);
 * bike 33 (empty), 35 (stored), 47 (server error).
 */
public class WBBusFavHandler extends Handler {
	private Context mCtx;
	private WBBaseLyAct mAct;
	private ProgressDialog mDialog;
	// the message (3 or 4) of the sync in progress, 0 when none is
	private int mSync;
	/**
	 * Set by the bus and bike result messages; both must be true before a sync can end.
	 */
	private boolean mBusDone;
	private boolean mBikeDone;

	public WBBusFavHandler(Context context) {
		super(Looper.getMainLooper());
		mCtx = context;
	}

	public void setAct(WBBaseLyAct act) {
		mAct = act;
	}

	public void setProgressDialog(ProgressDialog dialog) {
		mDialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			WBBusFavManager.instance(mCtx).getFavList();
			break;
		case 2:
			WBBusFavManager.instance(mCtx).clearFavList();
			break;
		case 3:
			startSync(3);
			break;
		case 4:
			// WBRegionManager.setCurrentRegion has just asked for the new region's server address.
			// AsyncTasks run one at a time, so this one ends after that request, and its result
			// is handled after the address has been stored.
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					return null;
				}

				protected void onPostExecute(Void result) {
					startSync(4);
				}
			}.execute();
			break;
		case 17:
		case 18:
		case 23:
		case 31:
		case 51:
			mBusDone = true;
			endSync();
			break;
		case 33:
		case 35:
		case 47:
			mBikeDone = true;
			endSync();
			break;
		default:
			break;
		}
	}

	private void startSync(int what) {
		// A current region must be set, since its server address is read next.
		mSync = what;
		// Without a server address BusCfgDao asks for nothing, so no bus answer would come.
		mBusDone = WBUtils.instance(mCtx).getRegionManager().getCurrentRegion().getServerAddress() == null;
		mBikeDone = false;
		if (!mBusDone) {
			WBBusFavManager.instance(mCtx).updateFavList();
		}
		// The bike sync is always requested, and it uses the screen given to setAct as its
		// context.
		WBBicycleApi.instance(mAct).updateBikeFavorites();
	}

	private void endSync() {
		// Result messages that arrive while no sync is running are ignored, and a sync ends only
		// once both sides have answered.
		if (mSync == 0 || !mBusDone || !mBikeDone) {
			return;
		}
		WBBusFavManager.instance(mCtx).getFavList();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mSync == 4) {
			mAct.finish();
		} else if (mAct instanceof FavUpdateHandlerGetter) {
			((FavUpdateHandlerGetter) mAct).getUpdateHandler().sendEmptyMessage(WBMainAct.UPDATE_COMPLETE);
		}
		mSync = 0;
		// The screen is released here, so the next sync needs a fresh setAct.
		mAct = null;
	}

	/**
	 * Implemented by a screen that wants to hear (WBMainAct.UPDATE_COMPLETE) when the sync it
	 * started has ended.
	 */
	public interface FavUpdateHandlerGetter {
		Handler getUpdateHandler();
	}
}

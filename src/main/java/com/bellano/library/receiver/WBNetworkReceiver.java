/*
 * Reacts to every broadcast it receives by checking connectivity with NetworkManager.isAvailable.
 * Only when no network is available does it show an alert dialog on the activity context held in
 * WBBaseAct.mCtx; a restored connection shows nothing.
 */
package com.bellano.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.utility.NetworkManager;
import com.bellano.library.utility.WBUtils;

public class WBNetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		if(!NetworkManager.isAvailable(ctx)){
			// A dialog needs an activity's window: the receiver's context is the application's.
			WBUtils.showMessageBox(WBBaseAct.mCtx,R.string.alert,R.string.network_interrupt);
		}
	}

}

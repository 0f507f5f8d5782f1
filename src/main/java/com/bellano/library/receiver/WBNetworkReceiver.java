package com.bellano.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bellano.library.R;
import com.bellano.library.utility.NetworkManager;
import com.bellano.library.utility.WBUtils;

public class WBNetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		if(!NetworkManager.isAvailable(ctx)){
			WBUtils.showMessageBox(ctx,R.string.alert,R.string.network_interrupt);
		}
	}

}

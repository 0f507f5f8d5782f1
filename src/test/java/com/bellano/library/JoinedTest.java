package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bellano.library.activity.WBMainAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Parts that the first commit left unjoined, from where a user reaches them. */
public class JoinedTest extends AppTestCase {
	/** X5: the network drops while the app is open: an alert over the screen; a change that leaves a network says nothing. */
	@Test
	public void networkAlert() {
		chooseJinan();
		WBMainAct main = startMain();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(app.getString(R.string.network_interrupt), alertMessage());
		// on the screen's window: a device refuses a dialog that has none
		assertSame(main.getWindow().getAttributes().token, alert().getWindow().getAttributes().token);
	}
}

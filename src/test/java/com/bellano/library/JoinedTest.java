package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.WBServerConfigAct;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;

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

	/** The server settings, by a long press on the main screen's city; an empty central server is refused. */
	@Test
	public void serverSettings() {
		chooseJinan();
		WBMainAct main = startMain();
		assertTrue(main.findViewById(R.id.base_title_right_btn).performLongClick());
		WBServerConfigAct cfg = next(main, WBServerConfigAct.class);
		String here = "127.0.0.1:" + server.port();
		assertEquals(here, text(cfg, R.id.region_server));
		((EditText) cfg.findViewById(R.id.central_server)).setText(" ");
		click(cfg, R.id.base_title_right_btn);
		assertEquals("请输入中心服务器地址", toast());
		assertFalse(cfg.isFinishing());
		((EditText) cfg.findViewById(R.id.central_server)).setText(here);
		((EditText) cfg.findViewById(R.id.region_server)).setText("localhost:" + server.port());
		click(cfg, R.id.base_title_right_btn);
		assertTrue(cfg.isFinishing());
		assertEquals("http://" + here + "/server-ue/rest/login", NetDef.getCenterServerUrl("login"));
		assertEquals("localhost:" + server.port(), WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoRegion.class)
				.queryForAll().get(0).getServerAddress());
	}
}

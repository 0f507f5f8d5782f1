/*
 * Checks how the taxi screen behaves around the UDP taxi protocol: searches and calls that time
 * out, queries that are never acknowledged, late acceptances and cancels sent by a driver. Each
 * test opens the screen through taxiScreen(), which also keeps the logged-in user. Some tests then
 * start a dispatch server that acks or stays silent, press the screen's buttons and step time with
 * later(). Results are read from the state machine's state, the last toast and the latest dialog.
 */
package com.bellano.library;

import static org.junit.Assert.*;

import android.app.Dialog;

import com.bellano.library.activity.taxi.WBPublishSettingAct;
import com.bellano.library.activity.taxi.WBTaxiAct;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.udp.TaxiStateMachine;
import com.bellano.library.utility.udp.UdpClient;
import com.bellano.library.view.TimerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;

/** The taxi protocol (UdpClient, TaxiStateMachine) as the taxi screen meets it. */
public class TaxiProtocolTest extends AppTestCase {
	/**
	 * Set by taxiScreen(); driverCancelEndsTracking sends a cancel carrying this user's id, the
	 * only cancel that may end the call.
	 */
	private MoUserInfo user;

	/** The taxi screen opened from the main screen by someone logged in, near taxi T002. */
	private WBTaxiAct taxiScreen() throws Exception {
		chooseJinan();
		user = logIn();
		return taxiScreen(startMain());
	}

	/** The port the app's UdpClient listens on. */
	private int appPort() {
		// Read by reflection from the private field mSocket, so renaming that field breaks these
		// tests only at run time; tests send to this port to play a taxi.
		return ReflectionHelpers.<DatagramSocket>getField(UdpClient.instance(app), "mSocket").getLocalPort();
	}

	/**
	 * Read from TaxiStateMachine.getInstance(app) each time, so the assertions see the state of
	 * the instance the screen drives.
	 */
	private TaxiStateMachine.State state() {
		return TaxiStateMachine.getInstance(app).getState();
	}

	/** The dispatch server acks the query but no answer comes: after 10 s the search has timed out. */
	@Test
	public void unansweredQueryTimesOut() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		dispatchServer(true);
		click(button(taxi, "搜附近"));
		waitFor("the query", () -> heard(5).size() == 1);
		// 9 s after the query the search must still run, and the next second must end it; a timer
		// off by a second fails one of the two checks.
		later(9000);
		assertEquals(TaxiStateMachine.State.QUERYING_TAXI, state());
		later(1000);
		assertEquals(app.getString(R.string.query_taxi_timeout), toast());
		assertEquals(TaxiStateMachine.State.IDLE, state());
		// The dialog shown last during the search must have been closed together with the timeout.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A query never acked is sent 3 times, 2 s apart, then reported failed; its timeout, due later, changes nothing. */
	@Test
	public void unacknowledgedQueryFails() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		dispatchServer(false);
		click(button(taxi, "搜附近"));
		String failed = app.getString(R.string.udp_network_error);
		waitFor("the failure", () -> failed.equals(toast()));
		assertEquals(3, heard(5).size());
		// distinct() counting 1 shows that the three sends repeat one identical message rather
		// than building a new one each time.
		assertEquals(1, heard(5).stream().distinct().count());
		assertEquals(TaxiStateMachine.State.IDLE, state());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// asked again, now acked: the failed query's timeout does not end this one
		closeDispatch();
		dispatchServer(true);
		click(button(taxi, "搜附近"));
		// 4 is the three unacked sends from before plus this one query.
		waitFor("the second query", () -> heard(5).size() == 4);
		// At 9 s the second query must still be running, so the timer left by the failed first
		// query, due sooner, must not end it; the toast is still the old failure.
		later(9000);
		assertEquals(TaxiStateMachine.State.QUERYING_TAXI, state());
		assertEquals(failed, toast());
	}

	/** No taxi accepts a call to all within 20 s: it has timed out; a taxi accepting later is told the call is off (16). */
	@Test
	public void lateAcceptanceIsCancelled() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		dispatchServer(true);
		click(button(taxi, "叫车"));
		WBPublishSettingAct publish = next(taxi, WBPublishSettingAct.class);
		click(publish, R.id.call_driver);
		// Handing the publish screen's result back to the taxi screen is what sends the call,
		// heard as type 7.
		returnResult(taxi, publish);
		waitFor("the call", () -> heard(7).size() == 1);
		// The full 20 s call timeout passes with no acceptance, so the toast reports it and the
		// machine is back to idle.
		later(20000);
		assertEquals(app.getString(R.string.call_taxi_timeout), toast());
		assertEquals(TaxiStateMachine.State.IDLE, state());
		// Plays taxi T002 accepting after the timeout: a type 12 message with needAck false, sent
		// straight to the app's port.
		send(appPort(), "{\"head\":{\"type\":12,\"msgId\":7,\"needAck\":false},\"data\":{\"userinfo\":{\"id\":\"T002\",\"name\":\"李师傅\"}}}");
		waitFor("the cancel", () -> heard(16).size() > 0);
		// The cancel must name the accepting taxi as bid; the message itself is the assertion's
		// failure text.
		assertTrue(heard(16).get(0), heard(16).get(0).contains("\"bid\":\"T002\""));
		assertEquals(TaxiStateMachine.State.IDLE, state());
	}

	/** A taxi being tracked cancels (type 19): only a cancel naming the logged-in user ends the call. */
	@Test
	public void driverCancelEndsTracking() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		// There is no dispatchServer call here, so the acceptance awaited below does not come from
		// a server that the test plays.
		click(button(taxi, "叫车"));
		WBPublishSettingAct publish = next(taxi, WBPublishSettingAct.class);
		click(publish, R.id.call_driver);
		returnResult(taxi, publish);
		waitFor("a taxi's acceptance", () -> ShadowDialog.getLatestDialog() instanceof TimerDialog);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn));
		waitFor("the call's success", () -> state() == TaxiStateMachine.State.TAXI_TRACKING);
		int port = appPort();
		// Remembered so that the end of the call shows up as a different latest dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		String cancel = "{\"head\":{\"type\":19,\"msgId\":7,\"needAck\":false},\"data\":{\"uid\":\"%s\",\"bid\":\"T002\"}}";
		// The first cancel carries U0001, another user's id, and must leave tracking as it is.
		send(port, String.format(cancel, "U0001"));
		// the cancel is received (queued for the state machine), then handled
		for (int i = 0; i < 750 && !TaxiStateMachine.getInstance(app).hasMessages(1); i++) Thread.sleep(20);
		assertTrue(TaxiStateMachine.getInstance(app).hasMessages(1));
		idle();
		assertEquals(TaxiStateMachine.State.TAXI_TRACKING, state());
		// The same cancel with the logged-in user's id ends tracking: a new alert with
		// cancel_from_taxi, and the machine is idle.
		send(port, String.format(cancel, user.getId()));
		waitFor("the driver's cancel", () -> ShadowDialog.getLatestDialog() != shown);
		assertEquals(app.getString(R.string.cancel_from_taxi), alertMessage());
		assertEquals(TaxiStateMachine.State.IDLE, state());
	}
}

package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.bellano.library.activity.bus.WBBusLineContentAct;
import com.bellano.library.model.bus.MoBusLineInfo;
import com.bellano.library.model.bus.MoBusRTInfo;
import com.bellano.library.utility.WBBusWatchManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bus watch (WBBusWatchManager) of line 3 (济南火车站 … 泉城广场 4, 历山路 5, 文化东路 6, 燕山立交桥 7):
 * at the start B0303 runs on from 泉城广场 and B0304 from 文化东路, 75 m in each 10 s poll.
 */
public class WatchRulesTest extends AppTestCase {
	/**
	 * Set by line3(); every helper below works on this screen, so line3() must run first.
	 */
	private WBBusLineContentAct line;

	/** Line 3 found and opened (its watch starts: up 文化东路, down 燕山立交桥), with its buses. */
	private void line3() {
		chooseJinan();
		line = openLine(busSearch(startMain(), R.id.bus_navi_line), "3");
		ListView buses = (ListView) line.findViewById(R.id.watched_bus_list);
		waitFor("the buses", () -> buses.getAdapter().getCount() > 0);
	}

	/** The map shown, and the bus tracked from it. */
	private void track(String bus) {
		// The map is opened only once: if initparams has already been sent, the page is loaded.
		if (lastSent("initparams") == null) {
			click(line, R.id.base_title_right_btn);
			pageLoads();
		}
		pageSays("settrackbus", "{\"busid\":\"" + bus + "\"}");
	}

	/** The watch polls (10 s apart) until an alert shows; gives what it says. */
	private String polledAlert() {
		Dialog before = ShadowDialog.getLatestDialog();
		// At most 15 polls (150 s of app time); out is cleared each time, so waitFor sees only
		// this poll's buslocation.
		for (int i = 0; i < 15 && ShadowDialog.getLatestDialog() == before; i++) {
			out.clear();
			later(10000);
			waitFor("the buses on the map", () -> lastSent("buslocation") != null);
		}
		// If no new dialog appeared, this is the old alert's text, and the caller's startsWith
		// check then fails.
		return alertMessage();
	}

	private static int metres(String alert) {
		// Keeps the number between 还有 and " 米", and (?s) lets .* cross the alert's line breaks:
		// "…还有1480 米…" gives 1480. Text without that pattern is left whole, and parseInt throws.
		return Integer.parseInt(alert.replaceAll("(?s).*还有(\\d+) 米.*", "$1"));
	}

	/** 查车 on again; returns when its first poll, for the new stations, is in (tracking reads it). */
	private void watchAgain() {
		// An array, so that the anonymous listener can set it; this code never removes the
		// listener.
		boolean[] polled = { false };
		WBBusWatchManager.instance(app).addChangingListener(new WBBusWatchManager.BusRTInfoListener() {
			public void onBusRTDataChanged(List<MoBusRTInfo> infos) {
				polled[0] = true;
			}

			public void onRestCommError(int type, Object msg) {
			}
		});
		clickText(line, "查车");
		waitFor("the watch's first poll", () -> polled[0]);
	}

	/** The station's menu item (0 up, 1 down) chosen on the stations' list, the watch stopped. */
	private void station(int pos, int item) {
		clickItem((ListView) line.findViewById(R.id.bus_station_list), pos);
		shadowOf(alert()).clickOnItem(item);
		// idle() runs the work the menu choice starts before the next step.
		idle();
	}

	/**
	 * Up 趵突泉 (3), down 历山路 (5): B0304, past both, can't be tracked; B0303, past the up station,
	 * is tracked to the down one, whose alert ends the watch.
	 */
	@Test
	public void trackingABusPastItsStations() {
		line3();
		clickText(line, "查车");
		station(3, 0);
		station(5, 1);
		watchAgain();
		track("B0304");
		// B0304 is past both stations, so tracking it is refused and the watch stays on the whole
		// line.
		assertEquals(app.getString(R.string.bus_station_passed), alertMessage());
		assertEquals(WBBusWatchManager.BusWatchState.STATE_WATCH_BUS_LINE, WBBusWatchManager.instance(app).getState());
		track("B0303");
		// B0303 is past only the up station, so it is tracked with a toast, not an alert.
		assertEquals(app.getString(R.string.passed_up_station_alert), toast());
		String said = polledAlert();
		assertTrue(said, said.startsWith("目的: 历山路\n距离目的地还有1 站\n"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Confirming the destination alert ends the watch.
		assertEquals(app.getString(R.string.bus_watch_end), alertMessage());
		assertFalse(WBBusWatchManager.instance(app).isWatching());
	}

	/** A line that the server marks incomplete (no station places to measure by): each bus stands at its station. */
	@Test
	public void incompleteLine() {
		line3();
		WBBusWatchManager watch = WBBusWatchManager.instance(app);
		MoBusLineInfo info = ReflectionHelpers.getField(watch, "mBusLineInfo");
		// isComplete is cleared on the watch's own line info by reflection, and initData is run
		// again so the watch takes the incomplete-line path.
		ReflectionHelpers.setField(info, "isComplete", false);
		watch.initData(info);
		List<MoBusRTInfo> seen = new ArrayList<>();
		watch.addChangingListener(new WBBusWatchManager.BusRTInfoListener() {
			public void onBusRTDataChanged(List<MoBusRTInfo> infos) {
				seen.addAll(infos);
			}

			public void onRestCommError(int type, Object msg) {
			}
		});
		later(10000);
		waitFor("the buses", () -> !seen.isEmpty());
		for (MoBusRTInfo bus : seen) {
			// A delta of 0: each bus's graph position must equal its station index exactly, with
			// no fraction of a segment.
			assertEquals(bus.getIndex(), bus.getGraphPosition(), 0);
		}
	}

	/** B0303, 2 stations and some 1700 m (225 s) before 文化东路, tracked with the alert set as a favourite sets it. */
	private String alertFor(int notifyType, int metres, int minutes) {
		line3();
		// The third argument, 1, is the station count; the alert arrives at 2 stations, so the
		// station rule is not the one that fired.
		WBBusWatchManager.instance(app).configNotify(notifyType, metres, 1, minutes);
		track("B0303");
		String said = polledAlert();
		assertTrue(said, said.startsWith("目的: 文化东路\n距离目的地还有2 站\n"));
		return said;
	}

	/*
	 * The server reads the buses when a poll's request comes in, which may be at the poll or at the
	 * end of the test's 10 s step: samples are up to 20 s (150 m) apart. So the alert is one within
	 * 150 m of its limit, far from where the other rules (1 station, 1000 m) would give it.
	 */

	/** By distance (1): at a poll within 1500 m. */
	@Test
	public void alertByDistance() {
		int m = metres(alertFor(1, 1500, 60));
		// The window is the 150 m sample gap below the 1500 m limit: 1350 < m ≤ 1500.
		assertTrue(m + " m", 1350 < m && m <= 1500);
	}

	/** By time (2): at a poll within 3 minutes (180 s at 7.5 m/s: 1350 m, 1357 as whole seconds). */
	@Test
	public void alertByTime() {
		int m = metres(alertFor(2, 1000, 3));
		// The bounds are 1357 m and 150 m below it, 1207, with 1358 as the exclusive upper bound.
		assertTrue(m + " m", 1207 < m && m < 1358);
	}
}

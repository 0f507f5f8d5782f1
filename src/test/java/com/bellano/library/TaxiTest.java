/*
 * Drives the taxi screens end to end through the app's activities: opening them after a login,
 * searching nearby, calling all taxis or one, tracking and cancelling a call, and keeping
 * settings. Most tests build the screen with taxiScreen() or nearbyTaxis(); taxiScreen() also
 * stores the main screen in the field main for the steps that go back to it. The list is reached
 * through list() and rows(), which reach the PullToRefreshListView by reflection. Answers from the
 * network are awaited with waitFor, and later() moves time on for periodic map updates.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.taxi.WBPublishSettingAct;
import com.bellano.library.activity.taxi.WBTaxiAct;
import com.bellano.library.activity.taxi.WBTaxiSettingAct;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBTaxiConfigure;
import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.TimerDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class TaxiTest extends AppTestCase {
	@Test
	public void openTaxiScreenAfterLoginSaysHello() throws Exception {
		chooseJinan();
		MoUserInfo user = logIn();
		// The user logs out straight after logIn() so that the main screen starts without a
		// session, while user still holds the name to type in.
		WBUtils.instance(app).getUserManager().logout();
		WBMainAct main = startMain();
		locate(TAXI_LNG, TAXI_LAT);
		click(main, R.id.navi_item_taxi);
		// Pressing the taxi tab while logged out gives this toast and opens the login screen
		// instead of the taxi screen.
		assertEquals("请先登录", toast());
		WBLoginAct login = next(main, WBLoginAct.class);
		type(login, R.id.login_uname_ly, R.id.base_input, user.getUserName());
		type(login, R.id.login_password_ly, R.id.base_input, "123456");
		click(login, R.id.login_btn);
		waitFor("the login", login::isFinishing);
		returnResult(main, login);
		// After the login result returns, the main screen syncs favourites before it starts the
		// taxi screen; waiting on peekNextStartedActivity keeps next() from looking too early.
		waitFor("the favourites' sync", () -> shadowOf(main).peekNextStartedActivity() != null);
		WBTaxiAct taxi = next(main, WBTaxiAct.class);
		assertEquals("出租车济南市", text(taxi, R.id.base_title_text));
		// Passes once a UDP message from the app has carried this user's id to the taxi service.
		waitFor("the hello", () -> server.heardFrom(user.getId()));
	}

	@Test
	public void findTaxisNearby() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		// 叫车 pressed right after 搜附近, while the query runs
		button(taxi, "搜附近").performClick();
		click(button(taxi, "叫车"));
		// The second press, made while the query still runs, is turned away with the busy toast
		// and starts no call.
		assertEquals("正在处理，请稍候", toast());
		ListView list = list(taxi);
		waitFor("the nearby taxis", () -> rows(taxi) > 0);
		// Position 1 is the first taxi, because the pull-to-refresh header takes position 0;
		// clicking the row dials the driver.
		clickItem(list, 1);
		View row = list.getChildAt(1);
		assertEquals("车辆：李师傅", ((TextView) row.findViewById(R.id.taxi_name)).getText().toString());
		assertEquals("车牌：鲁A-T1002", ((TextView) row.findViewById(R.id.taxi_plate)).getText().toString());
		Intent dial = shadowOf(taxi).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13805310002", dial.getDataString());
		// The title's right button shows the map; the taxilocation sent to it names the listed
		// taxis in ids by driver name.
		click(taxi, R.id.base_title_right_btn);
		pageLoads();
		assertTrue(lastSent("taxilocation"), lastSent("taxilocation").contains("\"ids\":\"李师傅\""));
		// A taxidetail event from the map page for 李师傅 makes the app toast that taxi's details,
		// phone included.
		pageSays("taxidetail", "{\"taxiid\":\"李师傅\"}");
		assertTrue(toast(), toast().contains("电话：13805310002"));
	}

	@Test
	public void callAllNearbyTaxisAndConfirm() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		click(button(taxi, "叫车"));
		WBPublishSettingAct publish = next(taxi, WBPublishSettingAct.class);
		((EditText) publish.findViewById(R.id.input_dst)).setText("泉城广场");
		// The tip arithmetic: minus 2 from 0 stays at 0, so the tip never goes negative; then plus
		// 10 gives 10 and minus 2 gives 8.
		click(publish, R.id.minus_tip2);
		assertEquals("0", text(publish, R.id.tip_count));
		click(publish, R.id.plus_tip10);
		click(publish, R.id.minus_tip2);
		assertEquals("8", text(publish, R.id.tip_count));
		click(publish, R.id.call_driver);
		returnResult(taxi, publish);
		waitFor("a taxi's acceptance", () -> ShadowDialog.getLatestDialog() instanceof TimerDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		String asked = ((TextView) offer.findViewById(R.id.message_tv)).getText().toString();
		assertTrue(asked, asked.startsWith("李师傅 已接单，距离您 "));
		// The acceptance is also spoken, and the speech class logs each text under
		// SynthesizerPlayer, so the dialog's text must appear there.
		assertTrue(ShadowLog.getLogsForTag("SynthesizerPlayer").toString().contains(asked));
		click(offer.findViewById(R.id.confirm_btn));
		waitFor("the confirm's ack", () -> "叫车成功，请在原地等候".equals(alertMessage()));
		// Once the call is confirmed, the row's button turns into the cancel button.
		assertEquals("取消叫车", takeButton(taxi, 1).getText().toString());
	}

	@Test
	public void callOneTaxiFromTheMap() throws Exception {
		// The first taxi screen is closed and destroyed and the main screen brought back, so the
		// final assertion can check that this old screen does not also act on the call.
		WBTaxiAct left = nearbyTaxis();
		click(left, R.id.base_title_back_btn);
		destroy(left);
		back(main);
		click(main, R.id.navi_item_taxi);
		WBTaxiAct taxi = next(main, WBTaxiAct.class);
		click(button(taxi, "搜附近"));
		waitFor("the nearby taxis", () -> rows(taxi) > 0);
		click(taxi, R.id.base_title_right_btn);
		pageLoads();
		// The map page's calltaxi event for one driver opens the publish screen for that taxi
		// alone.
		pageSays("calltaxi", "{\"taxiid\":\"李师傅\"}");
		WBPublishSettingAct publish = next(taxi, WBPublishSettingAct.class);
		click(publish, R.id.call_driver);
		returnResult(taxi, publish);
		waitFor("the taxi's acceptance and the confirm's ack", () -> "叫车成功，请在原地等候".equals(alertMessage()));
		waitFor("the taxi pinned on the map", () -> lastSent("updatefixedtaxi") != null);
		// Once the call is confirmed the taxi is pinned: fixtaxi names it by id T002, not by
		// driver name as taxilocation does.
		assertTrue(lastSent("fixtaxi"), lastSent("fixtaxi").contains("\"id\":\"T002\""));
		assertNull("the closed taxi screen called too", shadowOf(taxi).peekNextStartedActivity());
	}

	@Test
	public void trackTheCalledTaxiAndCancel() throws Exception {
		WBTaxiAct taxi = nearbyTaxis();
		click(takeButton(taxi, 1));
		WBPublishSettingAct publish = next(taxi, WBPublishSettingAct.class);
		click(publish, R.id.call_driver);
		returnResult(taxi, publish);
		waitFor("the call's success", () -> "叫车成功，请在原地等候".equals(alertMessage()));
		// Closes the success alert so that the title button underneath can be clicked.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		click(taxi, R.id.base_title_right_btn);
		pageLoads();
		waitFor("the called taxi pinned", () -> lastSent("updatefixedtaxi") != null);
		// out is cleared, so only an updatefixedtaxi sent after the 20 s step counts; that shows
		// the pinned taxi is refreshed later and not only once.
		out.clear();
		later(20000);
		waitFor("the taxi's new position", () -> lastSent("updatefixedtaxi") != null);
		click(taxi, R.id.base_title_back_btn);
		// Back from the map, the same row button now cancels the call; after the ack the list is
		// empty.
		click(takeButton(taxi, 1));
		waitFor("the cancel's ack", () -> "已取消叫车".equals(alertMessage()));
		assertEquals(0, rows(taxi));
		click(taxi, R.id.base_title_right_btn);
		// The map is shown again and must have received canceltaxi; otherwise the failure message
		// says the taxi is still shown.
		assertNotNull("the map still shows the taxi", lastSent("canceltaxi"));
	}

	@Test
	public void settingsAreKept() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		click(button(taxi, "设置"));
		WBTaxiSettingAct settings = next(taxi, WBTaxiSettingAct.class);
		// Each row's wheel is set to an index; the values read back below (2公里, 30秒, 按更新时间, 50辆)
		// are what those indices give.
		pickOnWheel(settings, R.id.default_search_range, 2);
		pickOnWheel(settings, R.id.update_time, 1);
		pickOnWheel(settings, R.id.sort_mode, 1);
		pickOnWheel(settings, R.id.num_control, 2);
		// a row reopened and confirmed unturned keeps its value
		click(settings, R.id.default_search_range);
		click(popup().findViewById(R.id.pop_confirm));
		assertEquals("2公里", desc(settings, R.id.default_search_range));
		click(settings, R.id.base_title_back_btn);
		assertTrue(settings.isFinishing());
		back(taxi);
		click(button(taxi, "搜附近"));
		// With the 2 km range more than one taxi is listed, so row 1 can be checked against the
		// sort order.
		waitFor("the taxis within 2 km", () -> rows(taxi) > 1);
		// newest first: 王师傅's last report is 10 s newer than that of 李师傅, the nearest
		assertEquals("车辆：王师傅", row(list(taxi), 1, R.id.taxi_name));
		// With the static cache cleared, the settings screen must read the values from storage, so
		// the checks below see what was saved rather than what was held in memory.
		ReflectionHelpers.setStaticField(WBTaxiConfigure.class, "mConfig", null); // as in a new process
		click(button(taxi, "设置"));
		settings = next(taxi, WBTaxiSettingAct.class);
		assertEquals("2公里", desc(settings, R.id.default_search_range));
		assertEquals("30秒", desc(settings, R.id.update_time));
		assertEquals("按更新时间", desc(settings, R.id.sort_mode));
		assertEquals("50辆", desc(settings, R.id.num_control));
		dispatchServer(true);
		click(button(taxi, "搜附近"));
		waitFor("the query", () -> heard(5).size() == 1);
		// The query carries the count setting of 50 chosen above as num.
		assertTrue(heard(5).get(0), heard(5).get(0).contains("\"num\":50"));
	}

	/** The taxi screen listing the taxis nearby. */
	private WBTaxiAct nearbyTaxis() throws Exception {
		WBTaxiAct taxi = taxiScreen();
		click(button(taxi, "搜附近"));
		waitFor("the nearby taxis", () -> rows(taxi) > 0);
		return taxi;
	}

	/** The 叫车/取消叫车 button of the list's row at position. */
	private Button takeButton(WBTaxiAct taxi, int position) {
		ListView list = list(taxi);
		// populateItems lays the rows out so that getChildAt finds them; position counts the
		// header row, so 1 is the first taxi.
		shadowOf(list).populateItems();
		return (Button) list.getChildAt(position).findViewById(R.id.take_taxi_btn);
	}

	private String desc(Activity settings, int row) {
		// Each settings row holds a description TextView that shows its current value.
		return ((TextView) settings.findViewById(row).findViewById(R.id.description)).getText().toString();
	}

	/**
	 * Set by taxiScreen(); callOneTaxiFromTheMap goes back to this screen after closing the taxi
	 * screen.
	 */
	private WBMainAct main;

	/** The taxi screen opened from the main screen by someone logged in, near taxi T002. */
	private WBTaxiAct taxiScreen() throws Exception {
		chooseJinan();
		logIn();
		main = startMain();
		return taxiScreen(main);
	}

	/** The taxis listed (the pull-to-refresh list adds a header and a footer row). */
	private int rows(WBTaxiAct taxi) {
		ListView list = list(taxi);
		// For example, one taxi listed gives an adapter count of 3 (1 header + 1 row + 1 footer),
		// so rows returns 1.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private ListView list(WBTaxiAct taxi) {
		// Reads the private field mTaxiList by reflection; getRefreshableView gives the inner
		// ListView that holds the rows.
		return ReflectionHelpers.<PullToRefreshListView>getField(taxi, "mTaxiList").getRefreshableView();
	}
}

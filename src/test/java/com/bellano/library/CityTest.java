/*
 * Drives the city choice through the main screen and the city switch screen, then checks what the
 * title bar and WBRegionManager hold. Each test sets its own starting point: a located position, a
 * stored city with a login, or a region set directly. It then starts the main screen, follows the
 * screen that starts next and hands the chosen city back with returnResult. The region manager's
 * current region is the state the screens share. Its server address and functions are filled in
 * later, so the tests wait for them before asserting.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.bellano.library.activity.WBCitySwitchAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.bus.WBBusMainAct;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.utility.WBRegionManager;

import org.junit.Test;

public class CityTest extends AppTestCase {
	/** The city chosen from the located city; the city screen can't be left before a city is chosen. */
	@Test
	public void chooseLocatedCity() {
		locate(JINAN_LNG, JINAN_LAT);
		// The main screen starts only once the address is known, so the city screen it opens can
		// be checked for the located city.
		waitFor("the located address", () -> WBLocationManager.instance(app).getAddress() != null);
		WBMainAct main = startMain();
		// With no city chosen yet, the main screen's first dialog is the city question (see
		// StartTest), and its positive button opens the city screen.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		WBCitySwitchAct city = next(main, WBCitySwitchAct.class);
		assertEquals("山东省 济南市", text(city, R.id.current_city_name));
		// Back before any city is chosen must not close the screen: the alert shows and
		// isFinishing stays false.
		click(city, R.id.base_title_back_btn);
		assertEquals(app.getString(R.string.no_city_alert), alertMessage());
		assertFalse(city.isFinishing());
		click(city, R.id.current_city);
		returnResult(main, city);
		assertEquals("济南市", text(main, R.id.base_title_right_btn));
		WBRegionManager regions = WBRegionManager.instance(app);
		// The region code is checked only after the server address has arrived, since both come in
		// after the choice.
		waitFor("the region's server", () -> regions.getCurrentRegion().getServerAddress() != null);
		assertEquals(370100, (int) regions.getCurrentRegion().getRegionCode());
	}

	/** The city chosen on the province and city wheels, logged in (the favourites of the new city are synced); the current city again just closes. */
	@Test
	public void chooseCityOnWheels() throws Exception {
		chooseJinan();
		logIn();
		WBMainAct main = startMain();
		click(main, R.id.base_title_right_btn);
		WBCitySwitchAct city = next(main, WBCitySwitchAct.class);
		click(city, R.id.select_city);
		// Confirming untouched wheels picks the current city again, so the screen finishes with
		// RESULT_CANCELED instead of returning a city.
		click(popup().findViewById(R.id.pop_confirm));
		assertTrue(city.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(city).getResultCode());
		// Pops the first city screen's start from the shadow's queue so the next lookup finds the
		// one started by the second click.
		shadowOf(main).getNextStartedActivityForResult();

		click(main, R.id.base_title_right_btn);
		city = next(main, WBCitySwitchAct.class);
		click(city, R.id.select_city);
		View wheels = popup();
		drag(wheels.findViewById(R.id.province), 1);
		click(wheels.findViewById(R.id.pop_confirm));
		// The lambda needs an effectively final reference, hence the copy of the reassigned city
		// variable.
		WBCitySwitchAct shown = city;
		// The screen finishes only after the new city's favourites are synced, so waiting for
		// isFinishing waits for the sync too.
		waitFor("the favourites sync", () -> shown.isFinishing());
		returnResult(main, city);
		assertEquals("南京市", text(main, R.id.base_title_right_btn));
		assertEquals("江苏省", WBRegionManager.instance(app).getCurrentRegion().getProvinceName());
	}

	/** 青岛市 has buses only; its bike button says so. */
	@Test
	public void cityWithoutService() {
		WBRegionManager regions = WBRegionManager.instance(app);
		// Setting the region directly skips the city screen; its functions arrive later, so the
		// main screen starts only once they are there.
		regions.setCurrentRegion("山东省", "青岛市", 370200);
		waitFor("the region's functions", () -> regions.getCurrentRegion().getFunctions() != null);
		WBMainAct main = startMain();
		click(main, R.id.navi_item_bike);
		assertEquals(app.getString(R.string.not_support), alertMessage());
		// The bike button opened nothing but the alert.
		assertNull(shadowOf(main).peekNextStartedActivity());
		click(main, R.id.navi_item_bus);
		// The bus button still opens the bus screen for the same city.
		next(main, WBBusMainAct.class);
	}
}

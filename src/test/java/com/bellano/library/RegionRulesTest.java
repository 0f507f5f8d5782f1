/*
 * Creates a user on the central server with a city code, logs in and opens the account screen. It
 * then checks that the code is shown as a city name and kept through a save. The server is reached
 * directly with ask, and the saved user is read back from the local database.
 */
package com.bellano.library;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.bellano.library.activity.WBUserAccountAct;
import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.NetDef;

import org.junit.Test;

/** The served cities (WBRegionManager's region list) as the account screen uses them. */
public class RegionRulesTest extends AppTestCase {
	/** The account screen names the user's city from its code (getCityNameFromCode), and saving other fields keeps the code. */
	@Test
	public void accountKeepsItsCity() throws Exception {
		chooseJinan();
		String name = newName();
		// The user's code differs from the chosen city, so the name shown must come from the
		// user's code and not from the current region.
		ask("POST", NetDef.getCenterServerUrl("users"), "{\"userName\":\"" + name + "\",\"userPwd\":\"123456\",\"userType\":\"b\",\"cityCode\":\"320100\"}");
		logIn(name, "123456");
		WBUserHomeAct home = home(startMain());
		click(home, R.id.user_account_btn);
		WBUserAccountAct account = next(home, WBUserAccountAct.class);
		assertEquals("南京市", ((TextView) account.findViewById(R.id.user_info_location_ly).findViewById(R.id.base_input)).getText().toString());
		type(account, R.id.user_info_nickname_ly, R.id.base_input, "泉水");
		click(account, R.id.base_title_right_btn);
		// The screen finishes only once the update is done, so the stored user can be read right
		// after.
		waitFor("the update", account::isFinishing);
		MoUserInfo saved = WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoUserInfo.class).queryForAll().get(0);
		assertEquals("泉水", saved.getNickname());
		// Only the nickname changed; the city code must come back as the same string.
		assertEquals("320100", saved.getCityCode());
	}
}

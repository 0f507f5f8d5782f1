/*
 * Robolectric tests of the account screens, run end to end against the central server at NetDef's
 * centre URL. They cover login, registration, password recovery and change, avatar download,
 * caching and upload, account editing, favourite sync and logout. Each test selects the city,
 * prepares accounts or data straight through the server's HTTP API, and drives the activities by
 * typing and clicking. It then checks toasts, the state kept in WBUserManager and the database,
 * and what the server returns for a fresh login. The helpers at the end wrap the login screen, the
 * server requests and a gallery content provider.
 */
package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellano.library.activity.WBLoginAct;
import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.WBRegistAct;
import com.bellano.library.activity.WBUserAccountAct;
import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.activity.WBUserPswAct;
import com.bellano.library.dao.WBDatabaseHelper;
import com.bellano.library.model.bicycle.MoBicycleFavor;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBUserManager;
import com.bellano.library.utility.WBUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

public class AccountTest extends AppTestCase {
	/**
	 * Base URL of the central server; tests append paths such as login, users and portraits/ to
	 * it.
	 */
	private static final String CENTRE = NetDef.getCenterServerUrl("");

	/** Logging in on the login screen; an empty password is refused before anything is sent. */
	@Test
	public void logInOnLoginScreen() throws Exception {
		chooseJinan();
		WBMainAct main = startMain();
		WBLoginAct login = loginScreen(main);
		typeLogin(login, "jinan01", "");
		// Read at once, with no waitFor, because this check completes before click returns.
		assertEquals("请输入密码", toast());
		typeLogin(login, "jinan01", "123456");
		loggedIn(main, login);
		assertTrue(ShadowToast.showedToast("用户登录成功"));
		// Relies on the server already holding this account with password 123456 and id U0001.
		assertEquals("U0001", users().getLoginUserData().getId());
		assertTrue(users().isLogin());
	}

	/** Registering; passwords that differ are refused. */
	@Test
	public void register() throws Exception {
		chooseJinan();
		WBMainAct main = startMain();
		WBLoginAct login = loginScreen(main);
		click(login, R.id.register_btn);
		WBRegistAct regist = next(login, WBRegistAct.class);
		String name = newName();
		type(regist, R.id.regist_uname_ly, R.id.base_input, name);
		type(regist, R.id.regist_password_ly, R.id.base_input, "secret");
		// The confirmation differs only in letter case, so the comparison must be case-sensitive.
		type(regist, R.id.regist_confirm_password_ly, R.id.base_input, "secreT");
		click(regist, R.id.base_title_right_btn);
		assertEquals("密码不一致", toast());
		type(regist, R.id.regist_confirm_password_ly, R.id.base_input, "secret");
		click(regist, R.id.base_title_right_btn);
		// The register screen finishes only after the server accepts, so isFinishing marks
		// success.
		waitFor("the new account", regist::isFinishing);
		assertEquals("用户注册成功", toast());
		// After the register screen hands back its result, the login screen finishes as well, as
		// loggedIn expects.
		returnResult(login, regist);
		loggedIn(main, login);
		assertEquals(name, users().getLoginUserData().getUserName());
		// Logs in on the server with the password typed at registration.
		userOnServer(name, "secret");
	}

	/** A lost password sent by mail; an empty user name is refused and the dialog stays. */
	@Test
	public void recoverPassword() throws Exception {
		chooseJinan();
		// The extra JSON gives the new account an email address to which the server can send the
		// new password.
		String name = newUser(",\"email\":\"lost@example.com\"");
		WBMainAct main = startMain();
		WBLoginAct login = loginScreen(main);
		click(login, R.id.base_title_right_btn);
		// Pressed while the name field is still empty.
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("用户名不能为空", toast());
		// The dialog stays open after the refusal, so the name can be typed into its field next.
		assertTrue(alert().isShowing());
		((EditText) alert().findViewById(R.id.psw_username).findViewById(R.id.base_input)).setText(name);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(alert().isShowing());
		// The answer comes from the server, so it is awaited rather than read at once.
		waitFor("the answer", () -> "新密码已发送至您的注册邮箱".equals(toast()));
		String mail = null;
		synchronized (out) {
			// The last matching line wins, so a later mail to the same address replaces an earlier
			// one.
			for (String l : out) if (l.startsWith("mail to lost@example.com: 用户" + name)) mail = l;
		}
		// The new password is the last six characters of the mail line; if no line matched, mail
		// is null and the test fails here with an exception.
		userOnServer(name, mail.substring(mail.length() - 6));
	}

	/** Logging in on this phone shows the avatar set on another; a wrong password is refused by the server. */
	@Test
	public void personalCentreShowsAvatar() throws Exception {
		chooseJinan();
		String name = newUser("");
		// The id comes from a server login, and a 200x120 JPEG is uploaded as that user's avatar.
		upload(userOnServer(name, "123456").get("id").getAsString(), picture(200, 120));
		WBMainAct main = startMain();
		WBLoginAct login = loginScreen(main);
		typeLogin(login, name, "654321");
		// Only the server can reject this password, so the toast is awaited.
		waitFor("the refusal", () -> "登陆失败，用户名不存在或者密码不正确".equals(toast()));
		typeLogin(login, name, "123456");
		WBUserHomeAct home = loggedIn(main, login);
		ImageView avatar = (ImageView) home.findViewById(R.id.user_avatar_iv);
		waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
		// Width 200, as uploaded, so the downloaded picture reaches the view unscaled.
		assertEquals(200, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		String path = users().getPortraitPath();
		assertEquals(path, users().getLoginUserData().getAvatarPath());
		// The same picture is stored on the phone at the path that both the manager and the user
		// data report.
		assertEquals(200, BitmapFactory.decodeFile(path).getWidth());
	}

	/** Logging in again shows the avatar kept on the phone (150x150 from its file), not another download. */
	@Test
	public void avatarKeptOnPhone() throws Exception {
		chooseJinan();
		String name = newUser("");
		upload(userOnServer(name, "123456").get("id").getAsString(), picture(200, 120));
		WBMainAct main = startMain();
		// Width 200 on the first round and 150 on the second; a fresh download in the second round
		// would show 200 again and time out in waitFor.
		for (int width : new int[] { 200, 150 }) {
			WBLoginAct login = loginScreen(main);
			typeLogin(login, name, "123456");
			WBUserHomeAct home = loggedIn(main, login);
			ImageView avatar = (ImageView) home.findViewById(R.id.user_avatar_iv);
			waitFor("the avatar " + width, () -> avatar.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == width);
			// Logging out and going back returns to the main screen, so the next round opens the
			// login screen anew.
			click(home, R.id.logout_btn);
			back(main);
		}
	}

	/** A new avatar, a picture from the gallery; with no avatar yet, tapping the avatar says how to set one. */
	@Test
	public void changeAvatar() throws Exception {
		chooseJinan();
		MoUserInfo user = logIn();
		WBUserHomeAct home = home(startMain());
		click(home, R.id.user_avatar_iv);
		// A new user has no avatar, so tapping it only shows the hint.
		assertEquals("还没有头像，长按“个人名片”可以拍照上传", toast());
		// held down on 个人名片: the camera is the last screen asked for, not the gallery as well when the finger lifts
		View card = home.findViewById(R.id.user_info_btn);
		long t = SystemClock.uptimeMillis();
		// Down and up share downTime t with the clock advanced 1000 ms between them, which makes a
		// long press rather than a tap.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		later(1000);
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		// Checks that the request the long press made was for the camera.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0001.jpg");
		photo.getParentFile().mkdirs();
		// A 640x480 JPEG written into DCIM, which the gallery will later report as the picked
		// picture.
		try (OutputStream o = new FileOutputStream(photo)) {
			o.write(picture(640, 480));
		}
		// Created under the media authority, so queries on MediaStore URIs reach this provider.
		Gallery gallery = Robolectric.buildContentProvider(Gallery.class).create("media").get();
		// Row 1 of the external images; Gallery ignores the id and answers with its file or with
		// nothing.
		Intent picked = new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		// a picture deleted meanwhile: the gallery finds no row for it
		click(home, R.id.user_info_btn);
		// Gallery.file is still null here, so the query returns no rows and the pick fails.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertEquals("照片选择失败，请重试！", toast());
		gallery.file = photo.getPath();
		// A plain tap on the card asks for the gallery, with ACTION_PICK.
		click(home, R.id.user_info_btn);
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		waitFor("the upload", () -> "头像更新成功".equals(toast()));
		Bitmap saved = BitmapFactory.decodeFile(users().getPortraitPath());
		// The 640x480 picture is stored as 150x150 on the phone.
		assertEquals(150, saved.getWidth());
		assertEquals(150, saved.getHeight());
		JsonObject onServer = userOnServer(user.getUserName(), "123456");
		// A matching portrait id shows that the upload reached the server.
		assertEquals(users().getLoginUserData().getPortraitId(), onServer.get("portraitId").getAsString());
	}

	/** The account edited; a user name of two letters is marked on its field and nothing is sent. */
	@Test
	public void editAccount() throws Exception {
		chooseJinan();
		logIn();
		WBUserHomeAct home = home(startMain());
		click(home, R.id.user_account_btn);
		WBUserAccountAct account = next(home, WBUserAccountAct.class);
		type(account, R.id.account_uname_ly, R.id.base_input, "ab");
		click(account, R.id.base_title_right_btn);
		EditText uname = (EditText) account.findViewById(R.id.account_uname_ly).findViewById(R.id.base_input);
		// Checked on the phone: the error is set on the field and the screen stays open.
		assertEquals("长度在3到20之间", uname.getError().toString());
		assertFalse(account.isFinishing());
		String name = newName();
		type(account, R.id.account_uname_ly, R.id.base_input, name);
		EditText email = (EditText) account.findViewById(R.id.account_email_ly).findViewById(R.id.base_input);
		// Only the input class is compared, so variation flags on the email field do not matter.
		assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType() & InputType.TYPE_MASK_CLASS);
		type(account, R.id.account_email_ly, R.id.base_input, name + "@example.com");
		type(account, R.id.account_cellphone_ly, R.id.base_phone_input, "13805310002");
		type(account, R.id.user_info_nickname_ly, R.id.base_input, "泉水");
		type(account, R.id.user_info_name_ly, R.id.base_input, "李泉");
		click(account, R.id.button_female);
		// Tapping the location field opens the wheel popup read by popup().
		click(account.findViewById(R.id.user_info_location_ly).findViewById(R.id.base_input));
		View wheels = popup();
		// Moves the city wheel one item from its start; the server later reports cityCode 370200
		// for this choice.
		drag(wheels.findViewById(R.id.city), 1);
		click(wheels.findViewById(R.id.pop_confirm));
		click(account, R.id.base_title_right_btn);
		waitFor("the update", account::isFinishing);
		assertEquals("账号信息更新成功", toast());
		JsonObject saved = userOnServer(name, "123456");
		assertEquals(name + "@example.com", saved.get("email").getAsString());
		assertEquals("13805310002", saved.get("cellphone").getAsString());
		assertEquals("李泉", saved.get("name").getAsString());
		assertEquals("370200", saved.get("cityCode").getAsString());
		// Choosing the female button is saved as isMale false.
		assertFalse(saved.get("isMale").getAsBoolean());
		// The local database keeps one user row, now carrying the new name.
		assertEquals(name, WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoUserInfo.class).queryForAll().get(0).getUserName());
	}

	/** Bus and bike favourites synced after login and by hand; an empty user name is refused first. */
	@Test
	public void syncFavourites() throws Exception {
		chooseJinan();
		String name = newUser("");
		String id = userOnServer(name, "123456").get("id").getAsString();
		// A bus favourite saved on the server before login; after login it appears with line L003.
		saveBusFav(id, "S01", "S05", "");
		// A bike favourite posted straight to the server's favourites endpoint.
		ask("POST", CENTRE + NetDef.BICYCLE_FAVORITES, "{\"userId\":\"" + id + "\",\"area\":370100,\"bikeStationId\":\"BS1001\",\"favoriteTag\":\"上班\"}");
		WBMainAct main = startMain();
		WBLoginAct login = loginScreen(main);
		typeLogin(login, "", "123456");
		// Refused on the phone before any request, so the toast is read at once.
		assertEquals("请输入用户名", toast());
		typeLogin(login, name, "123456");
		WBUserHomeAct home = loggedIn(main, login);
		// The login sync brings the bus favourite into WBApp.mBusFavs and the bike favourite into
		// the database.
		assertEquals(1, WBApp.mBusFavs.size());
		assertEquals("L003", WBApp.mBusFavs.get(0).getBusLineId());
		MoBicycleFavor bike = WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoBicycleFavor.class).queryForAll().get(0);
		assertEquals("BS1001", bike.getBikeStationId());

		// A second bus favourite added on the server after login, which only the sync button
		// fetches.
		saveBusFav(id, "S02", "S06", "");
		click(home, R.id.sync_fav_btn);
		// Waits for the sync progress dialog to close before counting.
		waitFor("the sync", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, WBApp.mBusFavs.size());
	}

	/** The password changed; a wrong old password is refused. */
	@Test
	public void changePassword() throws Exception {
		chooseJinan();
		MoUserInfo user = logIn();
		WBUserHomeAct home = home(startMain());
		click(home, R.id.change_password_btn);
		WBUserPswAct psw = next(home, WBUserPswAct.class);
		// The user from logIn has password 123456, as the retry shows, so this old password is
		// wrong.
		type(psw, R.id.account_orig_psw, R.id.base_psw_edit, "1234567");
		type(psw, R.id.account_new_psw, R.id.base_psw_edit, "abcdef");
		type(psw, R.id.account_confirm_psw, R.id.base_psw_edit, "abcdef");
		click(psw, R.id.base_title_right_btn);
		// Refused without closing the screen, so the same fields can be corrected and sent again.
		assertEquals("原始密码输入错误，请重试", toast());
		type(psw, R.id.account_orig_psw, R.id.base_psw_edit, "123456");
		click(psw, R.id.base_title_right_btn);
		waitFor("the change", psw::isFinishing);
		assertEquals("密码更新成功", toast());
		// The new password now works on the server.
		userOnServer(user.getUserName(), "abcdef");
	}

	/** After logging out, 个人中心 asks for a login again. */
	@Test
	public void logOut() throws Exception {
		chooseJinan();
		logIn();
		WBMainAct main = startMain();
		WBUserHomeAct home = home(main);
		click(home, R.id.logout_btn);
		// Logging out finishes the personal centre at once.
		assertTrue(home.isFinishing());
		back(main);
		assertFalse(users().isLogin());
		// The user row is removed from the local database as well.
		assertEquals(0, WBDatabaseHelper.instance(app).getRuntimeExceptionDao(MoUserInfo.class).countOf());
		// Opening the personal centre must lead to the login screen again; loginScreen itself is
		// the check.
		loginScreen(main);
	}

	// ---- helpers ----

	private WBUserManager users() {
		// The WBUserManager kept by WBUtils, whose state the screens change.
		return WBUtils.instance(app).getUserManager();
	}

	private WBLoginAct loginScreen(WBMainAct main) {
		clickText(main, "个人中心");
		// The login screen is expected because no user is logged in at this point.
		return next(main, WBLoginAct.class);
	}

	private void typeLogin(WBLoginAct login, String name, String pwd) {
		// Both fields are typed every time, so no earlier value remains.
		type(login, R.id.login_uname_ly, R.id.base_input, name);
		type(login, R.id.login_password_ly, R.id.base_input, pwd);
		click(login, R.id.login_btn);
	}

	/** The login screen closes; the personal centre opens over the main screen and syncs the favourites. */
	private WBUserHomeAct loggedIn(WBMainAct main, WBLoginAct login) {
		waitFor("the login", login::isFinishing);
		// Hands the login result to the main screen, which then opens the personal centre.
		returnResult(main, login);
		WBUserHomeAct home = next(main, WBUserHomeAct.class);
		// Waits for the favourite-sync dialog after login to close, so callers see the synced
		// data.
		waitFor("the sync", () -> !ShadowDialog.getLatestDialog().isShowing());
		return home;
	}

	/** The user as the central server answers a login with name and pwd from another phone (this one stays as it is). */
	private static JsonObject userOnServer(String name, String pwd) throws Exception {
		// The JSON is built by concatenation, so name and pwd must not contain quotes or
		// backslashes; the "user" object of the reply is returned.
		return ask("POST", CENTRE + "login", "{\"userName\":\"" + name + "\",\"userPwd\":\"" + pwd + "\"}").getAsJsonObject().getAsJsonObject("user");
	}

	/** An account made on the server (password 123456), with more JSON fields. */
	private static String newUser(String more) throws Exception {
		String name = newName();
		// more is spliced in before the closing brace, so it must begin with a comma, as in
		// recoverPassword.
		ask("POST", CENTRE + "users", "{\"userName\":\"" + name + "\",\"userPwd\":\"123456\",\"userType\":\"b\"" + more + "}");
		return name;
	}

	/** A photo, as a camera writes it (JPEG). */
	private static byte[] picture(int w, int h) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// An all-black RGB image encoded as JPEG; only its size matters to the tests.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", o);
		return o.toByteArray();
	}

	/** Another phone sets the user's avatar. */
	private static void upload(String userId, byte[] image) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CENTRE + "portraits/" + userId).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// A multipart body built by hand, using the boundary xx and one part named file.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		OutputStream o = c.getOutputStream();
		// Opening boundary, part headers and a blank line, then the image bytes and the closing
		// boundary ending in --.
		o.write("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("UTF-8"));
		o.write(image);
		o.write("\r\n--xx--\r\n".getBytes("UTF-8"));
		// Any status other than 200 fails the test.
		assertEquals(200, c.getResponseCode());
	}

	/** The gallery's part: its content provider gives a picture's file (the DATA column). */
	public static class Gallery extends ContentProvider {
		/**
		 * Path of the picture to report; null makes the query return no rows, as for a deleted
		 * picture.
		 */
		String file;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Always has only the DATA column, whatever projection was asked for.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (file != null) c.addRow(new Object[] { file });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

/*
 * Base for the app tests. It starts one StubServer, sends the app's HTTP to it through the proxy
 * properties, and copies System.out into out so that the printed map messages can be read back.
 * Around each test it nulls the app's static singletons by reflection, so every test begins like a
 * new process. Screens run through Robolectric ActivityControllers kept in screens, and the main
 * looper is stepped by hand. Background requests are awaited by polling, and the taxi helpers run
 * a UDP socket as the dispatch server. Class-level shadows supply the geocoder, real tabs and the
 * child screens of an ActivityGroup.
 */
package com.bellano.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellano.library.activity.WBMainAct;
import com.bellano.library.activity.WBUserHomeAct;
import com.bellano.library.activity.bus.WBBusLineContentAct;
import com.bellano.library.activity.bus.WBBusMainAct;
import com.bellano.library.activity.bus.WBBusSearchAct;
import com.bellano.library.activity.taxi.WBTaxiAct;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.NetDef;
import com.bellano.library.utility.WBUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bellano.library.utility.WBBusFavManager;
import com.bellano.library.utility.WBRegionManager;
import com.bellano.library.utility.udp.UdpClient;
import com.bellano.library.view.WBBottomBtn;
import com.bellano.library.view.WBMapView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Runs the app as a phone would under Robolectric, against the server replacement: the host's part
 * (the device's location and geocoder, the map page's messages, results handed back between
 * screens) and a fresh process for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestCase.CityGeocoder.class, AppTestCase.RealTabHost.class, AppTestCase.RealTabSpec.class,
		AppTestCase.ChildScreens.class })
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {
	/** A point in 济南市, raw GPS. */
	public static final double JINAN_LNG = 117.0, JINAN_LAT = 36.66;
	/** Where taxi T002 drives round. */
	public static final double TAXI_LNG = 117.0045, TAXI_LAT = 36.656;

	// Static, so every test class sharing these statics uses one server; startServer makes it only
	// while it is still null.
	protected static StubServer server;
	/** Lines the app printed: the map messages it sent ("doSendMes--message-->") and got. */
	protected static final List<String> out = Collections.synchronizedList(new ArrayList<String>());

	// Class names under com.bellano.library whose static, non-final reference fields
	// forgetSingletons sets to null. A class left out keeps its state from one test into the next.
	// A name that doesn't resolve makes Class.forName throw, which fails every test.
	private static final String[] SINGLETONS = { "utility.WBUtils", "utility.WBRegionManager",
			"utility.WBLocationManager", "utility.WBPreferenceManager", "utility.WBTaxiConfigure",
			"utility.WBActManager", "utility.WBUserManager", "utility.WBFileUtil", "utility.NetworkManager",
			"utility.WBBusWatchManager", "utility.WBBitmapFactory", "utility.WBBusFavManager",
			"utility.WBExceptionUtil", "utility.udp.TaxiStateMachine", "utility.udp.UdpClient",
			"dao.WBDatabaseHelper", "api.WBApi", "api.WBBicycleApi", "view.WBMapView", "WBApp",
			"activity.WBBaseAct" };

	// The current test's application, set in setUpApp and used by all helpers to reach system
	// services and the app's managers.
	protected Context app;

	// Port 0 takes any free port, and server.port() reports the one chosen.
	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			// the buses run by the app's clock, so later(ms) moves them
			server.setBusClock(SystemClock::uptimeMillis);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			// The replacement stream keeps autoflush and UTF-8, and buffers bytes until a newline.
			// It then writes the line to the real output and adds it, decoded, to out. Bytes after
			// the last newline are never added.
			final PrintStream real = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				// whole lines, so that a character's bytes (UTF-8) stay together
				private ByteArrayOutputStream line = new ByteArrayOutputStream();

				public void write(int b) {
					line.write(b);
					if (b == '\n') {
						real.write(line.toByteArray(), 0, line.size());
						String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
						// The substring drops only the final '\n', so a line ended by "\r\n" keeps
						// its '\r'.
						out.add(s.substring(0, s.length() - 1));
						line.reset();
					}
				}
			}, true, StandardCharsets.UTF_8));
		}
	}

	@Before
	public void setUpApp() throws Exception {
		// the host's onTerminate of the last test's application made singletons again: they go
		// before this test's application is created
		forgetSingletons();
		// a test class run in another sandbox (another graphics mode) has its own server and pointed
		// the proxy at it: this test's requests go to this sandbox's server
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// With LazyApplication ON, the application is made on this first getApplication call,
		// after the singletons were cleared above.
		app = RuntimeEnvironment.getApplication();
		// Cleared so that sentToPage and lastSent see only this test's lines.
		out.clear();
	}

	/** The next test gets a new process: the app's singletons go, with the database they hold. */
	@After
	public void resetProcess() throws Exception {
		// The client is stopped while UdpClient.instance still returns this test's client, before
		// forgetSingletons clears the static fields that hold it.
		UdpClient.instance(app).stop();
		forgetSingletons();
	}

	// Final fields are skipped because Field.set can't change them, and primitives are skipped
	// because they can't hold null. The assignments after the loop give a few fields fixed
	// starting values instead of null.
	private static void forgetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			for (Field f : Class.forName("com.bellano.library." + name).getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// These fields start each test with these values rather than with null: an empty
		// favourites list, both flags true and a count of 1.
		WBApp.mBusFavs = new ArrayList<com.bellano.library.model.user.MoBusUserCfg>();
		WBBusFavManager.isSwitched = true;
		WBBusFavManager.isFavListUpdate = true;
		WBBusFavManager.favServerUpdateCount = 1;
		// Resetting OpenHelperManager's cached helper and its count makes the next getHelper open
		// a new database helper instead of reusing the one bound to the last application.
		ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
		ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
	}

	/** The phone restarts the app: a new process (the data directory stays) and the application's onCreate. */
	protected void restart() throws Exception {
		resetProcess();
		((android.app.Application) app).onCreate();
		idle();
	}

	// ---- the device ----

	/** A new fix of the device's GPS at lng/lat (raw coordinates). */
	protected void locate(double lng, double lat) {
		// Accuracy 30 and current time stamps on both clocks give a fresh GPS fix.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lng);
		loc.setLatitude(lat);
		loc.setAccuracy(30);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to listeners registered with the shadow LocationManager;
		// idle then runs what they posted to the main thread.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		idle();
	}

	/** The device's geocoder: the served city nearest to the point. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Each row holds a province, a city, a longitude and a latitude.
		 */
		private static final Object[][] CITIES = { { "山东省", "济南市", 117.0, 36.65 },
				{ "山东省", "青岛市", 120.38, 36.07 }, { "江苏省", "南京市", 118.78, 32.06 } };

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// The nearest city is found by plain distance in degrees, and strict < keeps the
			// earlier row on a tie. Note the platform's argument order, lat before lng. For
			// example, the point (117.0154, 36.659) lies about 0.018 from the first row and about
			// 3.4 from the second, so the first row wins.
			Object[] best = CITIES[0];
			for (Object[] c : CITIES) {
				if (Math.hypot((Double) c[2] - lng, (Double) c[3] - lat)
						< Math.hypot((Double) best[2] - lng, (Double) best[3] - lat)) {
					best = c;
				}
			}
			Address a = new Address(Locale.CHINA);
			a.setAdminArea((String) best[0]);
			a.setLocality((String) best[1]);
			// The format uses Locale.US so the decimal mark is always '.', e.g.
			// 山东省济南市(117.0154,36.6590) for that point.
			a.setAddressLine(0, best[0] + "" + best[1] + String.format(Locale.US, "(%.4f,%.4f)", lng, lat));
			return Collections.singletonList(a);
		}
	}

	/** Tabs as the platform makes them: Robolectric's own TabHost keeps no tab views. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	// Like RealTabHost: with no @Implementation methods, the platform's TabSpec code runs.
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The host's part for an ActivityGroup (the platform starts no child screens here): each tab's screen runs inside its group. */
	@Implements(LocalActivityManager.class)
	public static class ChildScreens {
		/**
		 * One controller per tab id, made on the first startActivity for that id and reused
		 * afterwards, so a tab's screen keeps its state when the user switches away and back.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new HashMap<String, ActivityController<? extends Activity>>();
		/**
		 * current is the child whose window was returned last; resumed mirrors whether the group
		 * itself is resumed.
		 */
		private ActivityController<? extends Activity> current;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = children.get(id);
			if (c == null) {
				// The class comes from the intent's component. A new child is created, started and
				// post-created but not resumed; the switch below resumes it only if the group is
				// resumed.
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				children.put(id, c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null));
			}
			// The old child is paused only while the group is resumed, since otherwise it is
			// already paused; this keeps exactly one child resumed at a time.
			if (c != current) {
				if (resumed && current != null) current.pause();
				current = c;
				if (resumed) c.resume();
			}
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		/**
		 * The group's resume and pause reach only the current child; the other children stay
		 * paused.
		 */
		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) current.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null) current.pause();
		}
	}

	// ---- time and waiting ----

	/** Runs what is due on the main thread, and lets a click's animation end. */
	protected void idle() {
		// Runs main-looper tasks due within the next 600 ms of looper time, moving the looper
		// clock on by that much.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Lets the app work (its requests run on background threads) until cond holds. */
	protected void waitFor(String what, BooleanSupplier cond) {
		// The 15 s deadline is wall-clock time. Each round runs every task due on the main looper
		// without moving its clock, then checks the condition, so results posted by background
		// threads are seen. The 20 ms sleep gives those threads time to work.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Moves the app's clock on (its timers, such as the 10 s bus watch). */
	protected void later(long ms) {
		// This moves the looper clock and runs the timers due on the way; for example,
		// later(10000) fires a 10 s timer once. The stub server's buses follow the same clock
		// through setBusClock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the wall clock pass the second that the server stamped its data in, so that a new stamp shows. */
	protected void nextSecond() {
		// The wall clock is compared at whole-second precision, so this returns at the first
		// change, at most about one second later.
		String second = new SimpleDateFormat("HH:mm:ss").format(new Date());
		waitFor("the next second", () -> !new SimpleDateFormat("HH:mm:ss").format(new Date()).equals(second));
	}

	// ---- screens ----

	private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Creates and shows a screen as the system would for the intent. */
	protected <T extends Activity> T open(Class<T> cls, Intent i) {
		// setup() takes the screen through create, start, postCreate, resume and visible. The
		// controller is kept so that back, next and destroy can drive its lifecycle later.
		ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		screens.put(c.get(), c);
		idle();
		return c.get();
	}

	// Opens the main screen with a null intent.
	protected WBMainAct startMain() {
		return open(WBMainAct.class, null);
	}

	/** Back on a screen that another one covered. */
	protected void back(Activity act) {
		// a group's tab (not paused by next) goes on as its group does
		if (screens.containsKey(act)) screens.get(act).resume();
		// Runs what the resumed screen posted to the main thread.
		idle();
	}

	/** A screen that has finished goes, as the system ends it. */
	protected void destroy(Activity act) {
		// The screen must have finished itself and must have been opened through open or next, so
		// that its controller is still in screens.
		assertTrue(act + " did not finish", act.isFinishing());
		screens.remove(act).pause().stop().destroy();
		idle();
	}

	/** The region is chosen as the city screen does, and its server address fetched. */
	protected void chooseJinan() {
		// setCurrentRegion takes a province, a city and a code. The server address arrives in the
		// background, so the method waits until it is no longer null.
		WBRegionManager regions = WBRegionManager.instance(app);
		regions.setCurrentRegion("山东省", "济南市", 370100);
		waitFor("the region's server address", () -> regions.getCurrentRegion().getServerAddress() != null);
	}

	// A counter that makes newName unique within one run.
	private static int users;

	/**
	 * A new account (password 123456) registered on the central server and logged in as the login
	 * screen does it; for tests that only need someone logged in.
	 */
	protected MoUserInfo logIn() throws Exception {
		// Registers the account by REST, without any screen, then hands the parsed result to the
		// user manager's login.
		MoUserInfo user = new Gson().fromJson(ask("POST", "http://www.server.example/server-ue/rest/users",
				"{\"userName\":\"" + newName() + "\",\"userPwd\":\"123456\",\"userType\":\"b\"}"), MoUserInfo.class);
		WBUtils.instance(app).getUserManager().login(user);
		return user;
	}

	/** An existing account (such as the seeded jinan01) logged in as the login screen does it. */
	protected MoUserInfo logIn(String name, String pwd) throws Exception {
		JsonElement answer = ask("POST", "http://www.server.example/server-ue/rest/login",
				"{\"userName\":\"" + name + "\",\"userPwd\":\"" + pwd + "\",\"userType\":\"b\"}");
		// The login result holds the account under "user".
		MoUserInfo user = new Gson().fromJson(answer.getAsJsonObject().get("user"), MoUserInfo.class);
		WBUtils.instance(app).getUserManager().login(user);
		return user;
	}

	/** The region's bus favourites on its server (NetDef.BUSLINE_FAV), as the app asks for them. */
	protected String busFavs() {
		// Built from the current region's server address, so a region must be chosen first.
		return NetDef.getServerUrl(WBRegionManager.instance(app).getCurrentRegion().getServerAddress(), NetDef.BUSLINE_FAV);
	}

	/**
	 * Another phone of the user saves line 3 on the region's server as a favourite, from station on to
	 * station off; more holds further JSON fields (with an "id", the saved favourite is changed).
	 */
	protected void saveBusFav(String userId, String on, String off, String more) throws Exception {
		// more is appended as written and must start with a comma, e.g. ",\"id\":\"5\"". The
		// presence of "id" switches POST to PUT. No value is escaped, so none may contain a double
		// quote.
		ask(more.contains("\"id\"") ? "PUT" : "POST", busFavs(), "{\"userId\":\"" + userId + "\",\"area\":370100,\"buslineId\":\"L003\","
				+ "\"getOnStationId\":\"" + on + "\",\"getOffStationId\":\"" + off + "\"" + more + "}");
	}

	/** A user name no test of the run has used. */
	protected static String newName() {
		// For example, at millis ending 1234567 with users at 2, the result is u34567x2: the
		// millis part separates runs and the counter separates names within a run.
		return "u" + System.currentTimeMillis() % 100000 + "x" + users++;
	}

	/** A request to the server replacement from outside the app (another device); gives the envelope's result. */
	protected static JsonElement ask(String method, String url, String json) throws Exception {
		// Because of the proxy properties set in startServer, this connection goes to the stub
		// server too.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes("UTF-8"));
		}
		// getInputStream throws for an error status, so such an answer fails the test before its
		// envelope is read. The assertion message is the whole answer, and status.code must be
		// "0".
		JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
		assertEquals(answer.toString(), "0", answer.getAsJsonObject("status").get("code").getAsString());
		return answer.get("result");
	}

	/** The screen that from started last, opened over it. */
	protected <T extends Activity> T next(Activity from, Class<T> cls) {
		// The start is first peeked, to check that it exists and names the right class, and only
		// then consumed, so the following call sees a later start. Pausing from acts like the
		// system covering it.
		Intent i = shadowOf(from).peekNextStartedActivity();
		assertTrue("no screen was started from " + from, i != null);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		if (screens.containsKey(from)) screens.get(from).pause();
		return open(cls, i);
	}

	/** The tab of the bus search screen that a bus screen entry (bus_navi_line, ...) opens, from the main screen. */
	protected Activity busSearch(WBMainAct main, int entry) {
		// Goes from the main screen to the bus main screen, then through the entry to
		// WBBusSearchAct. The ChildScreens shadow supplies the tab's activity from the group.
		click(main, R.id.navi_item_bus);
		WBBusMainAct bus = next(main, WBBusMainAct.class);
		click(bus, entry);
		return next(bus, WBBusSearchAct.class).getLocalActivityManager().getCurrentActivity();
	}

	/** Opens row pos of a list of lines (a search result). */
	protected WBBusLineContentAct openLine(Activity from, ListView lines, int pos) {
		// Both waits are needed: the search and the opening of the line both finish in the
		// background.
		waitFor("the lines found", () -> lines.getAdapter().getCount() > pos);
		clickItem(lines, pos);
		waitFor("the line", () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, WBBusLineContentAct.class);
	}

	/** The line search tab finds name and opens the first line found. */
	protected WBBusLineContentAct openLine(Activity lines, String name) {
		// The search box is located through its row, and the title's right button runs the search.
		type(lines, R.id.line_search_edit, R.id.base_edit, name);
		click(lines, R.id.base_title_right_btn);
		return openLine(lines, (ListView) lines.findViewById(R.id.base_list_body), 0);
	}

	/** The personal centre (个人中心) from the main screen, someone logged in. */
	protected WBUserHomeAct home(WBMainAct main) {
		// The entry is found by its text, since clickText climbs to its clickable parent.
		clickText(main, "个人中心");
		return next(main, WBUserHomeAct.class);
	}

	// ---- the taxi service ----

	private DatagramSocket dispatch;
	/** The messages the dispatch server got, as sent. */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void closeDispatch() {
		// Closing the socket makes the blocked receive throw, and the listening loop ends because
		// isClosed is then true.
		if (dispatch != null) dispatch.close();
	}

	/** The region's dispatch server is one that only listens, and acks if acks. */
	protected void dispatchServer(boolean acks) throws Exception {
		// Binds a free local UDP port and makes it the current region's server address, so a
		// region must already be chosen.
		dispatch = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		WBRegionManager.instance(app).getCurrentRegion().setServerAddress("127.0.0.1:" + dispatch.getLocalPort());
		new Thread(() -> {
			// A 64 KiB buffer holds any UDP datagram. The buffer is reused, and each message is
			// copied out as text before the next receive.
			byte[] buf = new byte[65536];
			while (!dispatch.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					dispatch.receive(p);
					String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
					// A datagram that isn't JSON with a head throws here and is dropped by the
					// catch before it is recorded in heard.
					JsonObject head = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("head");
					heard.add(text);
					if (acks && head.get("needAck").getAsBoolean()) {
						// The ack is sent back to the sender's port, with data.ackid echoing the
						// message's msgId. For example, msgId 7 gives
						// {"head":{"type":0,"msgId":1,"needAck":false},"data":{"ackid":7}}.
						send(p.getPort(), "{\"head\":{\"type\":0,\"msgId\":1,\"needAck\":false},\"data\":{\"ackid\":" + head.get("msgId") + "}}");
					}
				} catch (Exception e) {
					// closed
				}
			}
		}).start();
	}

	/** The messages of that type heard. */
	protected List<String> heard(int type) {
		// Streaming a synchronized list isn't guarded by the list itself, so it is locked here by
		// hand. The match is on text, so a message counts only if it starts exactly with
		// {"head":{"type":N, with no spaces.
		synchronized (heard) {
			return heard.stream().filter(h -> h.startsWith("{\"head\":{\"type\":" + type + ",")).collect(Collectors.toList());
		}
	}

	/** A datagram to the app at port. */
	protected static void send(int port, String json) throws Exception {
		// Each datagram goes from a new socket on an ephemeral port, closed after sending.
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	/** The taxi screen opened from the main screen by someone logged in, near taxi T002. */
	protected WBTaxiAct taxiScreen(WBMainAct main) {
		// The fix near the taxi comes first, so the taxi screen starts with a location.
		locate(TAXI_LNG, TAXI_LAT);
		click(main, R.id.navi_item_taxi);
		return next(main, WBTaxiAct.class);
	}

	/** Hands a finished screen's result to the screen that started it for a result. */
	protected void returnResult(Activity parent, Activity child) {
		// Consumes the parent's next start-for-result and checks that the child finished. It then
		// delivers the child's result code and data to the parent and resumes it.
		ShadowActivity.IntentForResult req = shadowOf(parent).getNextStartedActivityForResult();
		assertTrue(child + " was not started for a result", req != null);
		assertTrue(child + " did not finish", child.isFinishing());
		shadowOf(parent).receiveResult(req.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		back(parent);
	}

	protected void click(View v) {
		// A view that isn't shown fails the test instead of being clicked; idle runs what the
		// click posted.
		assertTrue(v + " is not shown", v.isShown());
		v.performClick();
		idle();
	}

	protected void click(Activity act, int id) {
		click(act.findViewById(id));
	}

	/** Clicks what shows text on the screen: the view itself or the clickable view holding it. */
	protected void clickText(Activity act, String text) {
		// The search is depth-first from the decor view, and the first match in child order wins.
		// The method then climbs to the nearest clickable ancestor, or to the topmost view if none
		// is clickable.
		View v = withText(act.getWindow().getDecorView(), text);
		assertTrue("no " + text + " on " + act, v != null);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		click(v);
	}

	/** The shown view under v that says text, or null. */
	protected static View withText(View v, String text) {
		// Only a shown TextView (a Button counts too) with exactly this text matches. Children of
		// a hidden group aren't shown either, so they never match.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	protected void type(Activity act, int rowId, int editId, String text) {
		// The edit is found inside its row, so several rows that share the base_edit id each get
		// the right box.
		EditText e = (EditText) act.findViewById(rowId).findViewById(editId);
		e.setText(text);
		idle();
	}

	protected void clickItem(ListView list, int position) {
		// populateItems turns the adapter's rows into list children. The child index is the
		// position minus the first visible position; for example, position 1 with 0 visible first
		// gives child 1.
		shadowOf(list).populateItems();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** The text of view id in the list's row at pos. */
	protected static String row(ListView list, int pos, int id) {
		shadowOf(list).populateItems();
		// The child index is found the same way as in clickItem.
		return ((TextView) list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	/** The bottom bar's button with that label. */
	protected View button(Activity act, String label) {
		// Only WBBottomBtn children of the bottom bar are checked, each by the text of its
		// bottom_btn_text view.
		ViewGroup bar = (ViewGroup) act.findViewById(R.id.base_bottom_ly);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View b = bar.getChildAt(i);
			if (b instanceof WBBottomBtn && label.equals(((TextView) b.findViewById(R.id.bottom_btn_text)).getText().toString())) return b;
		}
		throw new AssertionError("no button " + label);
	}

	/** The content of the popup window shown last. */
	protected View popup() {
		// This is the popup window most recently shown in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The finger moves the wheel (of 7 rows shown) up by n rows, slowly. */
	protected void drag(View wheel, int n) {
		// The finger goes down at mid-height, moves up n/7 of the height after 1 s, and lifts at 2
		// s; the slow move keeps the wheel from flinging. For example, height 700 and n = 2 give y
		// = 350 and dy = 200, so the finger ends at 150.
		long t = SystemClock.uptimeMillis();
		float y = wheel.getHeight() / 2f, dy = n * wheel.getHeight() / 7f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, y - dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y - dy, 0));
		idle();
	}

	/** The row's wheel turned by n rows, and confirmed. */
	protected void pickOnWheel(Activity act, int row, int n) {
		// The row's click opens the popup, which is read again for each step.
		click(act, row);
		drag(popup().findViewById(R.id.bus_fav_cfg), n);
		click(popup().findViewById(R.id.pop_confirm));
	}

	protected String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected String alertMessage() {
		// Reads the message view of the latest dialog, of whatever dialog type.
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	protected void pressDialogButton(int which) {
		alert().getButton(which).performClick();
		idle();
	}

	// ---- the map page ----

	/** The page's part: it says key with a JSON value (or null) through its alert. */
	protected void pageSays(String key, String jsonValue) {
		// Feeds a message to the map WebView's chrome client as if the page had raised a
		// JavaScript alert. The message is the fixed prefix followed by JSON; for example,
		// ("onload", null) gives %@:////{"key":"onload"}. JsResult needs a ResultReceiver to be
		// built, so a proxy whose methods do nothing stands in for it.
		WebView page = (WebView) WBMapView.instance(app).findViewById(R.id.map_view);
		String msg = "%@:////{\"key\":\"" + key + "\"" + (jsonValue == null ? "" : ",\"value\":" + jsonValue) + "}";
		Class<?> receiver = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.webkit.JsResult$ResultReceiver");
		Object proxy = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, a) -> null);
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(receiver, proxy));
		shadowOf(page).getWebChromeClient().onJsAlert(page, "file:///android_asset/", msg, result);
		idle();
	}

	/** The map page loads: it says onload, gets initparams and says mapload. */
	protected void pageLoads() {
		// Only the two page messages are sent here; whatever the app does between them runs from
		// the app's own handling.
		pageSays("onload", null);
		pageSays("mapload", null);
	}

	/** The messages the app sent to the page since the test began, as {"key":..,"value":..} JSON. */
	protected List<String> sentToPage() {
		// For each line with the marker, the text between the first and the last double quote
		// after it is kept, with \" unescaped. For example, a tail f("{\"key\":\"a\"}") gives
		// {"key":"a"}. The lock is held because the stream adds lines from other threads.
		List<String> sent = new ArrayList<String>();
		synchronized (out) {
			for (String l : out) {
				int i = l.indexOf("doSendMes--message-->");
				if (i >= 0) {
					String js = l.substring(i + "doSendMes--message-->".length());
					sent.add(js.substring(js.indexOf('"') + 1, js.lastIndexOf('"')).replace("\\\"", "\""));
				}
			}
		}
		return sent;
	}

	protected String lastSent(String key) {
		// The prefix includes the closing quote, so the key must match exactly. Of several
		// matches, the last sent wins, and null is returned when there are none.
		String found = null;
		for (String s : sentToPage()) {
			if (s.startsWith("{\"key\":\"" + key + "\"")) found = s;
		}
		return found;
	}
}

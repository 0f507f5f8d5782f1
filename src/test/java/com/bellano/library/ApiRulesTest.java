package com.bellano.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bellano.library.utility.WBRegionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The request layer: a request that fails tells the user why, in words. */
public class ApiRulesTest extends AppTestCase {
	/** The line search, with the region's server at address, asked for line 3. */
	private Activity lineSearch(String address) {
		chooseJinan();
		WBRegionManager.instance(app).getCurrentRegion().setServerAddress(address);
		Activity search = busSearch(startMain(), R.id.bus_navi_line);
		type(search, R.id.line_search_edit, R.id.base_edit, "3");
		return search;
	}

	/**
	 * Toasts are reset first so that a toast left from an earlier search can't satisfy the wait.
	 * The wait then holds for the exact text, up to waitFor's limit.
	 */
	private void search(Activity search, String told) {
		ShadowToast.reset();
		click(search, R.id.base_title_right_btn);
		waitFor(told, () -> told.equals(toast()));
	}

	/** A refused connection (ConnectException, a SocketException) is told as such; with no network, that is told instead. */
	@Test
	public void unreachableServer() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once leaves a free local port with no listener,
		// so the app's connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Activity search = lineSearch("127.0.0.1:" + port);
		search(search, "系统服务连接失败");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(search, app.getString(R.string.net_disconnect));
	}

	/** A path the server doesn't have (HTTP 404: its envelope isn't read) is a path error. */
	@Test
	public void pathNotFound() {
		search(lineSearch("127.0.0.1:" + server.port() + "/old"), "请求路径出错，请重试");
	}
}

// Stands in for the app's servers: the central server (www.server.example: login, users, passwords,
// portraits, servers/<code>, bike favourites), each region's server (bus, bike and information
// requests, see Transit) and the map provider's coordinate service (api.map.baidu.com/ag/coord/convert).
// One HTTP server on 127.0.0.1 answers all of them; runs reach the two host names through the JVM
// properties http.proxyHost/http.proxyPort pointing here, and the region's server through the address
// that servers/<code> gives. The taxi service answers on UDP at the same port number (see Taxis).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.LongSupplier;

public class StubServer {
	static final String REST = "/server-ue/rest/";
	static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create();

	/** An answer with an error status (ErrorCode codes). */
	static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** An answer that is not an envelope: raw bytes (portraits) or an HTTP error. */
	static class Raw {
		final int status;
		final String type;
		final byte[] bytes;

		Raw(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
		}
	}

	private final HttpServer http;
	final Data data;
	final Transit transit;
	private final Taxis taxis;
	private final Map<String, Raw> portraits = new HashMap<>();
	private final List<JsonObject> bikeFavs = new ArrayList<>();
	private int seq = 1000;
	/** The clock the buses run by: the wall clock unless a run gives another (tests give the app's clock). */
	LongSupplier busClock = System::currentTimeMillis;

	private StubServer(int port) throws IOException {
		data = Data.load(System.getProperty("stubserver.data", "stubs/server/data.json"));
		transit = new Transit(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		taxis = new Taxis(data, port());
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void setBusClock(LongSupplier clock) {
		busClock = clock;
	}

	/** Whether the taxi service has heard from the user uid (its hello or a request). */
	public boolean heardFrom(String uid) {
		return taxis.users.containsKey(uid);
	}

	public void stop() {
		http.stop(0);
		taxis.stop();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("stub server listening on 127.0.0.1:" + s.port());
	}

	String newId(String prefix) {
		return prefix + (++seq);
	}

	static String now() {
		return time(System.currentTimeMillis());
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/** A JSON object from key, value pairs; null values are left out. */
	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
			}
		}
		return j;
	}

	static String str(JsonObject j, String key) {
		JsonElement e = j.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private void handle(HttpExchange ex) throws IOException {
		Object result;
		try {
			String path = ex.getRequestURI().getRawPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/ag/coord/convert")) {
				result = new Raw(200, "application/json;charset=utf-8", convert(ex.getRequestURI().getRawQuery()));
			} else if (path.startsWith(REST)) {
				List<String> seg = new ArrayList<>();
				for (String s : path.substring(REST.length()).split("/")) {
					seg.add(URLDecoder.decode(s, "UTF-8"));
				}
				while (!seg.isEmpty() && seg.get(seg.size() - 1).isEmpty()) {
					seg.remove(seg.size() - 1);
				}
				synchronized (this) {
					result = route(ex.getRequestMethod(), seg, body, ex.getRequestHeaders().getFirst("Content-Type"));
				}
			} else {
				result = null;
			}
			if (result == null) {
				result = new Raw(404, "application/json;charset=utf-8",
						GSON.toJson(o("status", o("code", "404", "msg", "请求的页面不存在"))).getBytes(StandardCharsets.UTF_8));
			}
		} catch (ApiError e) {
			result = o("status", o("code", String.valueOf(e.code), "msg", e.getMessage()));
		} catch (com.google.gson.JsonParseException | IllegalStateException | ClassCastException e) {
			result = o("status", o("code", "20100", "msg", "Json语法错误"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			result = o("status", o("code", "500", "msg", "服务器内部错误"));
		}
		Raw raw = result instanceof Raw ? (Raw) result
				: new Raw(200, "application/json;charset=utf-8", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(raw.status, raw.bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(raw.bytes);
		}
	}

	/** Wraps a result in the success envelope. */
	static JsonObject ok(Object result) {
		return o("status", o("code", "0", "msg", "成功"), "result", result == null ? null : GSON.toJsonTree(result));
	}

	private Object route(String m, List<String> seg, byte[] body, String contentType) {
		int n = seg.size();
		String head = n > 0 ? seg.get(0) : "";
		switch (head) {
		case "login":
			return m.equals("POST") ? ok(login(json(body))) : null;
		case "users":
			return m.equals("POST") ? ok(register(json(body))) : m.equals("PUT") ? ok(updateUser(json(body))) : null;
		case "passwords":
			return m.equals("GET") && n == 2 ? ok(resetPassword(seg.get(1))) : null;
		case "portraits":
			if (n != 2) {
				return null;
			}
			return m.equals("GET") ? portraits.get(seg.get(1)) : m.equals("POST") ? ok(upload(seg.get(1), body, contentType)) : null;
		case "servers":
			return m.equals("GET") && n == 2 ? ok(region(Transit.code(seg.get(1)))) : null;
		case "bikeFavorites":
			if (m.equals("GET") && n == 3) {
				return ok(bikeFavorites(Transit.code(seg.get(1)), seg.get(2)));
			} else if (m.equals("POST") && n == 1) {
				return ok(addBikeFavorite(json(body)));
			} else if (m.equals("DELETE") && n == 2) {
				deleteBikeFavorite(seg.get(1));
				return ok(null);
			}
			return null;
		default:
			return transit.route(m, seg, body);
		}
	}

	static JsonObject json(byte[] body) {
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	// ---- central server: accounts ----

	/** The first item whose key holds the value; none for a null value. */
	static JsonObject find(List<JsonObject> list, String key, String value) {
		for (JsonObject j : list) {
			if (value != null && value.equals(str(j, key))) {
				return j;
			}
		}
		return null;
	}

	JsonObject user(String id) {
		return find(data.users, "id", id);
	}

	private JsonObject userByName(String name) {
		return find(data.users, "userName", name);
	}

	private JsonObject login(JsonObject b) {
		if (blank(str(b, "userPwd"))) {
			throw new ApiError(20206, "密码不能为空");
		}
		JsonObject u = userByName(str(b, "userName"));
		if (u == null || !str(b, "userPwd").equals(str(u, "userPwd"))) {
			throw new ApiError(20201, "登陆失败，用户名不存在或者密码不正确");
		}
		return o("accessKey", UUID.randomUUID().toString(), "user", u);
	}

	private JsonObject register(JsonObject b) {
		String name = str(b, "userName");
		if (blank(name)) {
			throw new ApiError(422, "用户名不能为空");
		}
		if (blank(str(b, "userPwd"))) {
			throw new ApiError(20206, "密码不能为空");
		}
		if (userByName(name) != null) {
			throw new ApiError(20200, "要注册的用户名已存在");
		}
		JsonObject u = b.deepCopy();
		u.remove("avatarPath");
		u.addProperty("id", newId("U"));
		data.users.add(u);
		return u;
	}

	/** Saves the user's profile (and password) as sent; the id names the user. */
	private JsonObject updateUser(JsonObject b) {
		String id = str(b, "id");
		if (blank(id)) {
			throw new ApiError(20203, "要修改的用户id未提供");
		}
		JsonObject u = user(id);
		if (u == null) {
			throw new ApiError(20204, "用户不存在");
		}
		if (b.has("userPwd") && blank(str(b, "userPwd"))) {
			throw new ApiError(20206, "密码不能为空");
		}
		JsonObject other = userByName(str(b, "userName"));
		if (other != null && other != u) {
			throw new ApiError(20200, "要注册的用户名已存在");
		}
		for (Map.Entry<String, JsonElement> e : b.entrySet()) {
			if (!e.getKey().equals("id") && !e.getKey().equals("avatarPath")) {
				u.add(e.getKey(), e.getValue());
			}
		}
		return u;
	}

	/** Finding a lost password: a new random one is mailed to the user's address (printed here). */
	private String resetPassword(String name) {
		JsonObject u = userByName(name);
		if (u == null) {
			throw new ApiError(20201, "用户名不存在");
		}
		String mail = str(u, "email");
		if (blank(mail)) {
			throw new ApiError(422, "该用户没有登记邮箱，无法找回密码");
		}
		String pwd = String.format("%06d", new Random().nextInt(1000000));
		u.addProperty("userPwd", pwd);
		System.out.println("mail to " + mail + ": 用户" + name + "的新密码是" + pwd);
		return "新密码已发送至您的注册邮箱";
	}

	private JsonObject upload(String userId, byte[] body, String contentType) {
		JsonObject u = user(userId);
		if (u == null) {
			throw new ApiError(20204, "用户不存在");
		}
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			throw new ApiError(415, "不支持的媒体类型");
		}
		// one character a byte, so that positions in the text are positions in the body
		String text = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + contentType.substring(b + 9).trim();
		int start = text.indexOf(delim);
		int headEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
		int end = headEnd < 0 ? -1 : text.indexOf("\r\n" + delim, headEnd);
		if (end < 0) {
			throw new ApiError(20105, "请求的文件不存在");
		}
		String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
		String type = "image/png";
		for (String line : head.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-type:")) {
				type = line.substring(13).trim();
			}
		}
		String id = newId("P");
		portraits.put(id, new Raw(200, type, Arrays.copyOfRange(body, headEnd + 4, end)));
		u.addProperty("portraitId", id);
		return o("id", id, "userId", userId);
	}

	private JsonObject region(int code) {
		Data.City c = transit.city(code);
		return o("regionCode", c.regionCode, "provinceName", c.provinceName, "cityName", c.cityName,
				"serverAddress", "127.0.0.1:" + port(), "functions", c.functions);
	}

	// ---- central server: bike favourites ----

	private List<JsonObject> bikeFavorites(int area, String userId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject f : Transit.byUser(bikeFavs, "userId", area, userId)) {
			JsonObject r = f.deepCopy();
			r.add("bikeStation", transit.bikeStation(area, str(f, "bikeStationId")));
			out.add(r);
		}
		return out;
	}

	private JsonObject addBikeFavorite(JsonObject b) {
		if (blank(str(b, "userId"))) {
			throw new ApiError(20203, "用户id未提供");
		}
		JsonObject station = transit.bikeStation(Transit.area(b), str(b, "bikeStationId"));
		if (station == null) {
			throw new ApiError(422, "自行车站点不存在");
		}
		JsonObject f = b.deepCopy();
		f.remove("bikeStation");
		f.addProperty("id", newId("BF"));
		f.addProperty("stationNumber", str(station, "gid"));
		f.addProperty("updateTime", now());
		bikeFavs.add(f);
		JsonObject r = f.deepCopy();
		r.add("bikeStation", station);
		return r;
	}

	private void deleteBikeFavorite(String id) {
		if (!bikeFavs.removeIf(f -> id.equals(str(f, "id")))) {
			throw new ApiError(20202, "收藏不存在");
		}
	}

	// ---- map provider: coordinate conversion ----

	/** mode=1 batch conversion: x and y are comma-separated lists; each point gets the fixed shift, Base64-encoded. */
	private static byte[] convert(String query) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String p : query == null ? new String[0] : query.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) {
				q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		}
		String[] xs = q.getOrDefault("x", "").split(","), ys = q.getOrDefault("y", "").split(",");
		List<JsonObject> out = new ArrayList<>();
		Base64.Encoder enc = Base64.getEncoder();
		for (int i = 0; i < xs.length; i++) {
			try {
				// A constant offset, unlike the map provider's own conversion, whose shift varies
				// with the point's position.
				double x = Double.parseDouble(xs[i]) + Data.DLNG, y = Double.parseDouble(ys[i]) + Data.DLAT;
				out.add(o("error", 0, "x", enc.encodeToString(Double.toString(x).getBytes(StandardCharsets.UTF_8)),
						"y", enc.encodeToString(Double.toString(y).getBytes(StandardCharsets.UTF_8))));
			} catch (RuntimeException e) {
				out.add(o("error", 1));
			}
		}
		// a page asks with callback=<function> and gets a script that calls it
		String cb = q.get("callback");
		return (cb == null ? GSON.toJson(out) : cb + "(" + GSON.toJson(out) + ")").getBytes(StandardCharsets.UTF_8);
	}
}

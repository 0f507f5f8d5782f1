// Stands in for a region's server (http://<serverAddress>/server-ue/rest/...): bus lines, stations and
// the lines through them, organizations, real-time buses, bus favourites, announcements, proposals,
// complaints and bike stations, for the cities in data.json. Favourites and proposals are kept in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.ApiError;
import static stubserver.StubServer.blank;
import static stubserver.StubServer.json;
import static stubserver.StubServer.now;
import static stubserver.StubServer.o;
import static stubserver.StubServer.ok;
import static stubserver.StubServer.str;

class Transit {
	private final StubServer server;
	private final Data data;
	private final List<JsonObject> busFavs = new ArrayList<>(), proposals = new ArrayList<>();

	Transit(StubServer server) {
		this.server = server;
		this.data = server.data;
	}

	static int code(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new ApiError(20104, "地区语法错误");
		}
	}

	Data.City city(String code) {
		return city(code(code));
	}

	Data.City city(int code) {
		Data.City c = data.city(code);
		if (c == null) {
			throw new ApiError(20104, "地区语法错误");
		}
		return c;
	}

	/** The region code of a request's body. */
	static int area(JsonObject b) {
		if (!b.has("area")) {
			throw new ApiError(20301, "区域吗不能为空");
		}
		return b.get("area").getAsInt();
	}

	Object route(String m, List<String> seg, byte[] body) {
		int n = seg.size();
		String a = n > 1 ? seg.get(1) : "";
		boolean get = m.equals("GET");
		switch (seg.get(0)) {
		case "buslines":
			if (get && n == 4 && a.equals("simple")) {
				return ok(simpleLines(city(seg.get(2)), seg.get(3)));
			} else if (get && n == 6 && a.equals("org")) {
				return ok(orgLines(city(seg.get(2)), seg.get(3), seg.get(4), seg.get(5)));
			} else if (get && n == 3) {
				return ok(fullLine(line(city(a), seg.get(2))));
			} else if (get && n == 5) {
				Data.City c = city(a);
				Object[] r = lineByNames(c, seg.get(2), seg.get(3), seg.get(4));
				return ok(fullLine((Data.Line) r[0]));
			}
			return null;
		case "organizations":
			return get && n == 2 ? ok(organizations(city(a))) : null;
		case "busStations":
			return get && n == 6 && a.equals("simple") ? ok(stations(city(seg.get(2)), seg.get(3), seg.get(4), seg.get(5))) : null;
		case "buses":
			if (get && n == 4 && a.equals("busline")) {
				Data.City c = city(seg.get(2));
				Data.Line l = line(c, seg.get(3));
				List<JsonObject> out = new ArrayList<>();
				for (int k = 0; k < l.buses.size(); k++) {
					out.add(busInfo(l, k));
				}
				return ok(out);
			} else if (get && n == 3) {
				return ok(bus(city(a), seg.get(2)));
			}
			return null;
		case "busFavorites":
			if (get && n == 3) {
				return ok(byUser(busFavs, "userId", code(a), seg.get(2)));
			} else if (m.equals("POST") && n == 1) {
				return ok(addBusFavorite(json(body)));
			} else if (m.equals("POST") && n == 2 && a.equals("uncertain")) {
				return ok(addBusFavoriteByNames(json(body)));
			} else if (m.equals("PUT") && n == 1) {
				return ok(updateBusFavorite(json(body)));
			} else if (m.equals("DELETE") && n == 2) {
				if (!busFavs.removeIf(f -> a.equals(str(f, "id")))) {
					throw new ApiError(20202, "删除线路收藏失败");
				}
				return ok(null);
			}
			return null;
		case "busAnnouncements":
			if (get && n == 5) {
				return ok(page(city(a).announcements, seg.get(3), seg.get(4)));
			}
			return null;
		case "busProposals":
			if (get && n == 3) {
				return ok(byUser(proposals, "proponent", code(a), seg.get(2)));
			} else if (m.equals("POST") && n == 1) {
				return ok(addProposal(json(body)));
			}
			return null;
		case "busComplaints":
			return get && n == 3 ? ok(byUser(city(a).complaints, "complainant", code(a), seg.get(2))) : null;
		case "bikeStations":
			if (get && n == 6 && a.equals("location")) {
				return ok(nearbyBikes(city(seg.get(2)), num(seg.get(3)), num(seg.get(4)), num(seg.get(5))));
			} else if (get && n == 5) {
				return ok(bikesByName(city(a), seg.get(2), seg.get(3), seg.get(4)));
			} else if (m.equals("POST") && n == 2) {
				return ok(bikesByNumber(city(a), body));
			}
			return null;
		default:
			return null;
		}
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new ApiError(422, "不能处理的请求");
		}
	}

	/** {pageParam, result} with page number p (from 0) of size s. */
	private static JsonObject page(List<JsonObject> all, String p, String s) {
		int size = Math.max(1, (int) num(s)), from = Math.min(all.size(), Math.max(0, (int) num(p)) * size);
		return o("pageParam", o("page", (int) num(p), "size", size, "total", all.size()),
				"result", all.subList(from, Math.min(all.size(), from + size)));
	}

	// ---- bus lines and stations ----

	private static String norm(String name) {
		return name.replace("路", "").trim().toUpperCase();
	}

	private static JsonObject simple(Data.Line l) {
		return o("id", l.id, "lineName", l.lineName, "startStationName", l.stops.get(0).name,
				"endStationName", l.stops.get(l.stops.size() - 1).name);
	}

	private static JsonObject fullLine(Data.Line l) {
		JsonObject j = simple(l);
		j.addProperty("operationTime", l.operationTime);
		j.add("ticketPrice", StubServer.GSON.toJsonTree(l.ticketPrice));
		j.addProperty("isComplete", true);
		StringBuilder points = new StringBuilder();
		JsonArray stations = new JsonArray();
		for (Data.Station s : l.stops) {
			points.append(points.length() > 0 ? "," : "").append(s.lng).append('_').append(s.lat);
			stations.add(o("id", s.id, "stationName", s.name, "lat", s.lat, "lon", s.lng));
		}
		j.addProperty("linePoints", points.toString());
		j.add("stations", stations);
		return j;
	}

	Data.Line line(Data.City c, String id) {
		for (Data.Line l : c.lines) {
			if (l.id.equals(id)) {
				return l;
			}
		}
		throw new ApiError(20306, "查询的公交线路不存在");
	}

	private List<JsonObject> simpleLines(Data.City c, String name) {
		List<JsonObject> out = new ArrayList<>();
		for (Data.Line l : c.lines) {
			if (norm(l.lineName).contains(norm(name))) {
				out.add(simple(l));
			}
		}
		return out;
	}

	private JsonObject orgLines(Data.City c, String org, String p, String s) {
		List<String> fleets = new ArrayList<>();
		for (Data.Company co : c.companies) {
			if (org.equals("all") || org.equals(co.name)) {
				fleets.addAll(co.fleets);
			} else if (co.fleets.contains(org)) {
				fleets.add(org);
			}
		}
		List<JsonObject> out = new ArrayList<>();
		for (Data.Line l : c.lines) {
			if (fleets.contains(l.fleet)) {
				out.add(simple(l));
			}
		}
		return page(out, p, s);
	}

	private static Map<String, List<String>> organizations(Data.City c) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		for (Data.Company co : c.companies) {
			m.put(co.name, co.fleets);
		}
		return m;
	}

	/**
	 * The line a transfer plan or a favourite names (its name without 路 and without a leading K,
	 * as the app sends it) and the indexes of the two stations on it; a line on which the first
	 * station comes before the second is preferred.
	 */
	private Object[] lineByNames(Data.City c, String name, String up, String down) {
		String key = norm(name).replaceFirst("^K", "");
		Object[] best = null;
		for (Data.Line l : c.lines) {
			if (!norm(l.lineName).replaceFirst("^K", "").equals(key)) {
				continue;
			}
			int u = -1, d = -1;
			for (int i = 0; i < l.stops.size(); i++) {
				if (u < 0 && l.stops.get(i).name.equals(up)) {
					u = i;
				}
				if (l.stops.get(i).name.equals(down)) {
					d = i;
				}
			}
			Object[] r = { l, u, d };
			if (u >= 0 && u < d) {
				return r;
			} else if (best == null || (u >= 0 && d >= 0)) {
				best = r;
			}
		}
		if (best == null) {
			throw new ApiError(20306, "查询的公交线路不存在");
		}
		return best;
	}

	private JsonObject stations(Data.City c, String name, String p, String s) {
		List<JsonObject> out = new ArrayList<>();
		for (Data.Station st : c.stations) {
			if (st.name.contains(name.trim())) {
				JsonArray lines = new JsonArray();
				for (Data.Line l : c.lines) {
					if (l.stations.contains(st.id)) {
						lines.add(simple(l));
					}
				}
				out.add(o("id", st.id, "stationName", st.name, "lat", st.lat, "lon", st.lng, "busLineList", lines));
			}
		}
		return page(out, p, s);
	}

	// ---- real-time buses ----

	/** Bus k of line l now, with its raw GPS position (the map position less the coordinate service's shift). */
	private JsonObject busInfo(Data.Line l, int k) {
		long t = server.busClock.getAsLong();
		double[] at = Data.place(l, k, t);
		int i = (int) at[0];
		Data.Station s = l.stops.get(i), next = l.stops.get(Math.min(i + 1, l.stops.size() - 1));
		boolean standing = at[2] == 1;
		Data.Bus b = l.buses.get(k);
		return o("busId", b.busId, "buslineId", l.id, "cardId", b.cardId, "orgName", l.fleet,
				"lng", s.lng + at[1] * (next.lng - s.lng) - Data.DLNG, "lat", s.lat + at[1] * (next.lat - s.lat) - Data.DLAT,
				"velocity", standing ? 0 : l.speed, "averageVelocity", l.dist[l.dist.length - 1] / Data.cycle(l),
				"stationSeqNum", i + 1, "isArrvLft", standing ? "1" : "0",
				"isArriveDest", standing && i == l.stops.size() - 1, "actTime", StubServer.now());
	}

	private JsonObject bus(Data.City c, String busId) {
		for (Data.Line l : c.lines) {
			for (int k = 0; k < l.buses.size(); k++) {
				if (l.buses.get(k).busId.equals(busId)) {
					return busInfo(l, k);
				}
			}
		}
		throw new ApiError(20167, "没有数据返回");
	}

	// ---- bus favourites ----

	/** The items of a region whose owner (under the given key) is the user. */
	static List<JsonObject> byUser(List<JsonObject> list, String owner, int area, String userId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject j : list) {
			if (userId.equals(str(j, owner)) && j.has("area") && j.get("area").getAsInt() == area) {
				out.add(j);
			}
		}
		return out;
	}

	/** Checks the owner, region and line of a favourite and stores it as sent, with the defaults the app uses for unset alerts. */
	private JsonObject keep(JsonObject b, String id) {
		if (blank(str(b, "userId"))) {
			throw new ApiError(20203, "用户id未提供");
		}
		Data.City c = city(area(b));
		if (blank(str(b, "buslineId"))) {
			throw new ApiError(20304, "公交线路线路id不能为空");
		}
		line(c, str(b, "buslineId"));
		JsonObject f = b.deepCopy();
		f.remove("busLineDetail");
		f.remove("activeTimes");
		f.addProperty("id", id);
		f.addProperty("updateTime", now());
		Object[] defaults = { "notifyType", 3, "notifyDistanceCfg", 1000, "notifyStationCfg", 1, "notifyTimeCfg", 60 };
		for (int i = 0; i < defaults.length; i += 2) {
			if (!f.has((String) defaults[i]) || f.get((String) defaults[i]).isJsonNull()) {
				f.addProperty((String) defaults[i], (Integer) defaults[i + 1]);
			}
		}
		for (int i = 0; i < busFavs.size(); i++) {
			if (id.equals(str(busFavs.get(i), "id"))) {
				busFavs.set(i, f);
				return f;
			}
		}
		busFavs.add(f);
		return f;
	}

	private JsonObject addBusFavorite(JsonObject b) {
		return keep(b, server.newId("F"));
	}

	private JsonObject updateBusFavorite(JsonObject b) {
		String id = str(b, "id");
		if (id == null || !busFavs.stream().anyMatch(f -> id.equals(str(f, "id")))) {
			throw new ApiError(20202, "收藏不存在");
		}
		return keep(b, id);
	}

	/** A favourite given by line and station names: they are resolved to the line and station ids. */
	private JsonObject addBusFavoriteByNames(JsonObject b) {
		Data.City c = city(area(b));
		String name = str(b, "buslineName"), up = str(b, "getOnStationName"), down = str(b, "getOffStationName");
		if (blank(name) || up == null || down == null) {
			throw new ApiError(20304, "公交线路线路id不能为空");
		}
		Object[] r = lineByNames(c, name, up, down);
		Data.Line l = (Data.Line) r[0];
		int u = (Integer) r[1], d = (Integer) r[2];
		if (u < 0 || d < 0) {
			throw new ApiError(20306, "查询的公交线路不存在");
		}
		JsonObject f = b.deepCopy();
		f.addProperty("buslineId", l.id);
		f.addProperty("getOnStationId", l.stops.get(u).id);
		f.addProperty("getOffStationId", l.stops.get(d).id);
		f.addProperty("onStationInx", u);
		f.addProperty("offStationInx", d);
		return keep(f, server.newId("F"));
	}

	// ---- proposals ----

	private JsonObject addProposal(JsonObject b) {
		if (blank(str(b, "proponent"))) {
			throw new ApiError(20203, "用户id未提供");
		}
		if (!b.has("area") || data.city(b.get("area").getAsInt()) == null) {
			throw new ApiError(20301, "区域吗不能为空");
		}
		if (blank(str(b, "title"))) {
			throw new ApiError(422, "标题不能为空");
		}
		JsonObject p = b.deepCopy();
		p.addProperty("id", server.newId("PR"));
		p.addProperty("updateTime", now());
		proposals.add(p);
		return p;
	}

	// ---- bike stations ----

	/** A bike station with its counts now. */
	private JsonObject bike(Data.City c, Data.Bike b) {
		int last = Data.bikesLeft(b, c.bikeStations.indexOf(b), System.currentTimeMillis());
		return o("id", b.id, "gid", b.gid, "name", b.name, "lon", b.lon, "lat", b.lat, "capacity", b.capacity,
				"last", last, "free", b.capacity - last, "rtUpdateTime", now(), "serviceTime", b.serviceTime,
				"contact", b.contact, "description", b.description);
	}

	JsonObject bikeStation(int area, String id) {
		Data.City c = data.city(area);
		for (Data.Bike b : c == null ? new ArrayList<Data.Bike>() : c.bikeStations) {
			if (b.id.equals(id)) {
				return bike(c, b);
			}
		}
		return null;
	}

	private JsonObject bikesByName(Data.City c, String name, String p, String s) {
		List<JsonObject> out = new ArrayList<>();
		for (Data.Bike b : c.bikeStations) {
			if (b.name.contains(name.trim())) {
				out.add(bike(c, b));
			}
		}
		return page(out, p, s);
	}

	private List<JsonObject> nearbyBikes(Data.City c, double lng, double lat, double range) {
		List<Data.Bike> near = new ArrayList<>();
		for (Data.Bike b : c.bikeStations) {
			if (Data.meters(lng, lat, b.lon, b.lat) <= range) {
				near.add(b);
			}
		}
		near.sort(Comparator.comparingDouble(b -> Data.meters(lng, lat, b.lon, b.lat)));
		List<JsonObject> out = new ArrayList<>();
		for (Data.Bike b : near) {
			out.add(bike(c, b));
		}
		return out;
	}

	/** The stations whose numbers are sent, in the order sent; unknown numbers are left out. */
	private List<JsonObject> bikesByNumber(Data.City c, byte[] body) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
			for (Data.Bike b : c.bikeStations) {
				if (b.gid.equals(e.getAsString())) {
					out.add(bike(c, b));
				}
			}
		}
		return out;
	}
}

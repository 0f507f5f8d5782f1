// Stands in for the databases behind the app's servers: the cities, bus stations and lines with their
// companies, fleets and buses, bike stations, announcements, complaints, accounts and taxis, read from
// data.json; bus positions and bike counts are worked out from the clock.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Data {
	/** The shift the coordinate service adds to a GPS point to get a map point. */
	static final double DLNG = 0.0118, DLAT = 0.0043;
	/** Seconds a bus stands at a station, and the extra stand at the terminus. */
	static final int DWELL = 20, LAYOVER = 60;

	List<JsonObject> users = new ArrayList<>();
	List<City> cities = new ArrayList<>();

	static class City {
		int regionCode;
		String provinceName, cityName, functions;
		List<Station> stations = new ArrayList<>();
		List<Company> companies = new ArrayList<>();
		List<Line> lines = new ArrayList<>();
		List<Bike> bikeStations = new ArrayList<>();
		List<JsonObject> announcements = new ArrayList<>(), complaints = new ArrayList<>();
		/** id, name, phone, plate and a GPS position (lng, lat: before the coordinate service's shift) */
		List<JsonObject> taxis = new ArrayList<>();
	}

	static class Station {
		String id, name;
		double lng, lat;
	}

	static class Company {
		String name;
		List<String> fleets = new ArrayList<>();
	}

	static class Line {
		String id, lineName, fleet, operationTime;
		Number ticketPrice;
		/** metres per second between stations */
		double speed;
		List<String> stations = new ArrayList<>();
		List<Bus> buses = new ArrayList<>();
		transient List<Station> stops = new ArrayList<>();
		/** distance from the first station, in metres */
		transient double[] dist;
	}

	static class Bus {
		String busId, cardId;
	}

	static class Bike {
		String id, gid, name, serviceTime, contact, description;
		double lon, lat;
		int capacity;
	}

	static Data load(String path) throws IOException {
		Data d;
		try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			d = new Gson().fromJson(r, Data.class);
		}
		for (City c : d.cities) {
			Map<String, Station> stationById = new HashMap<>();
			for (JsonObject j : c.announcements) {
				j.addProperty("area", c.regionCode);
			}
			// the newest first, as they are asked for
			c.announcements.sort(Comparator.comparing((JsonObject j) -> StubServer.str(j, "updateTime")).reversed());
			for (JsonObject j : c.complaints) {
				j.addProperty("area", c.regionCode);
			}
			for (Station s : c.stations) {
				stationById.put(s.id, s);
			}
			for (Line l : c.lines) {
				l.stops = new ArrayList<>();
				l.dist = new double[l.stations.size()];
				for (String id : l.stations) {
					Station s = stationById.get(id);
					if (s == null) {
						throw new IOException("line " + l.id + ": no station " + id);
					}
					int i = l.stops.size();
					if (i > 0) {
						Station p = l.stops.get(i - 1);
						l.dist[i] = l.dist[i - 1] + meters(p.lng, p.lat, s.lng, s.lat);
					}
					l.stops.add(s);
				}
			}
		}
		return d;
	}

	City city(int code) {
		for (City c : cities) {
			if (c.regionCode == code) {
				return c;
			}
		}
		return null;
	}

	static double meters(double lng1, double lat1, double lng2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Seconds one bus takes to go round: the stations, the stands and the turn at the terminus. */
	static double cycle(Line l) {
		int n = l.stops.size();
		return l.dist[n - 1] / l.speed + DWELL * (n - 1) + LAYOVER;
	}

	/**
	 * Where bus k of line l is at the given time: the buses of a line leave the first station one
	 * after another, evenly spaced over a cycle, and run on the straight lines between stations.
	 * Returns {station index (0-based, the one the bus stands at or last left), fraction of the
	 * segment after it, 1 if standing at the station else 0}.
	 */
	static double[] place(Line l, int k, long millis) {
		int n = l.stops.size();
		double t = cycle(l);
		double p = ((millis / 1000.0) + k * t / l.buses.size()) % t;
		for (int i = 0; i < n - 1; i++) {
			double seg = (l.dist[i + 1] - l.dist[i]) / l.speed;
			if (p < seg) {
				return new double[] { i, p / seg, 0 };
			}
			p -= seg;
			double stand = i + 1 == n - 1 ? DWELL + LAYOVER : DWELL;
			if (p < stand) {
				return new double[] { i + 1, 0, 1 };
			}
			p -= stand;
		}
		return new double[] { n - 1, 0, 1 };
	}

	/** Bikes at a station now: the count swings between 10% and 90% of the capacity over half an hour. */
	static int bikesLeft(Bike b, int i, long millis) {
		double w = Math.sin(2 * Math.PI * millis / 1800000.0 + i * 1.3);
		return (int) Math.round(b.capacity * (0.5 + 0.4 * w));
	}
}

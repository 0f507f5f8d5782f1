// Stands in for the taxi service, on UDP at the HTTP server's port number: the dispatch server and its
// taxis (data.json's taxis, each driving slowly round its start point). A datagram is one UdpMessage
// {head: {type, msgId, needAck}, data} as UTF-8 JSON. What asks for an ack gets an AckMsg (type 0,
// {ackid: its msgId}); answers go to the datagram's source address, as a hello's ip can't be reached.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class Taxis {
	/** Radius (degrees) and period (ms) of a taxi's round; ms before a called taxi accepts; ms that each next taxi's report lags. */
	static final double ROUND = 0.002;
	static final long PERIOD = 600000, ACCEPT = 1000, LAG = 10000;

	private final DatagramSocket socket;
	private final List<JsonObject> taxis = new ArrayList<>();
	/** Where each user (uid) was last heard from, and the position each address last gave. */
	final Map<String, SocketAddress> users = new ConcurrentHashMap<>();
	private final Map<SocketAddress, double[]> where = new ConcurrentHashMap<>();
	private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
	private final AtomicInteger msgId = new AtomicInteger();

	Taxis(Data data, int port) throws IOException {
		for (Data.City c : data.cities) {
			taxis.addAll(c.taxis);
		}
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		new Thread(this::receive, "taxis").start();
	}

	void stop() {
		later.shutdownNow();
		socket.close();
	}

	private void receive() {
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				handle(JsonParser.parseString(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))
						.getAsJsonObject(), p.getSocketAddress());
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void handle(JsonObject msg, SocketAddress from) throws IOException {
		JsonObject head = msg.getAsJsonObject("head"), d = msg.getAsJsonObject("data");
		if (head.get("needAck").getAsBoolean()) {
			send(from, 0, StubServer.o("ackid", head.get("msgId").getAsInt()));
		}
		String uid = d == null ? null : StubServer.str(d, "uid");
		if (uid != null) {
			users.put(uid, from);
		}
		if (d != null && d.has("lng")) {
			where.put(from, new double[] { d.get("lng").getAsDouble(), d.get("lat").getAsDouble() });
		}
		double[] at = where.get(from);
		int type = head.get("type").getAsInt();
		switch (type) {
		case 3: // a taxi's position: an unknown one is gone (no id)
			JsonObject t = StubServer.find(taxis, "id", StubServer.str(d, "id"));
			send(from, 4, StubServer.o("userinfo", t == null ? new JsonObject() : info(t, at)));
			break;
		case 5: // taxis in range, nearest first
			List<JsonObject> near = near(at, d.get("range").getAsInt());
			send(from, 6, StubServer.o("type", 0, "results", near.subList(0, Math.min(near.size(), d.get("num").getAsInt()))));
			break;
		case 7: // to every taxi in range: the nearest accepts
		case 9: // to the taxi bid
			near = type == 7 ? near(at, d.get("range").getAsInt()) : null;
			JsonObject called = type == 9 ? StubServer.find(taxis, "id", StubServer.str(d, "bid")) : near.isEmpty() ? null : StubServer.find(taxis, "id", StubServer.str(near.get(0), "id"));
			if (called != null) {
				later.schedule(() -> {
					send(users.getOrDefault(uid, from), 12, StubServer.o("userinfo", info(called, where.get(from))));
					return null;
				}, ACCEPT, TimeUnit.MILLISECONDS);
			}
			break;
		default: // 1 hello, 13 confirm, 16 cancel: the ack is all
			break;
		}
	}

	/** The taxi as UserData at its last report (the i-th taxi reports i × LAG late), with its GPS position and distance in metres from the user at (lng, lat). */
	private JsonObject info(JsonObject t, double[] at) {
		int i = taxis.indexOf(t);
		long fix = System.currentTimeMillis() - i * LAG;
		double a = 2 * Math.PI * fix / PERIOD + i * 1.7;
		double lng = Math.round((t.get("lng").getAsDouble() + ROUND * Math.cos(a)) * 1e6) / 1e6;
		double lat = Math.round((t.get("lat").getAsDouble() + ROUND * Math.sin(a)) * 1e6) / 1e6;
		return StubServer.o("id", t.get("id"), "name", t.get("name"), "phone", t.get("phone"), "plate", t.get("plate"),
				"distance", at == null ? null : String.valueOf(Math.round(Data.meters(at[0], at[1], lng, lat))),
				"lng", String.valueOf(lng), "lat", String.valueOf(lat), "updateTime", StubServer.time(fix));
	}

	private List<JsonObject> near(double[] at, int range) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject t : taxis) {
			JsonObject u = info(t, at);
			if (Integer.parseInt(u.get("distance").getAsString()) <= range) {
				out.add(u);
			}
		}
		out.sort(Comparator.comparingInt(u -> Integer.parseInt(u.get("distance").getAsString())));
		return out;
	}

	private void send(SocketAddress to, int type, JsonObject data) throws IOException {
		JsonObject m = StubServer.o("head", StubServer.o("type", type, "msgId", msgId.incrementAndGet(), "needAck", false), "data", data);
		byte[] b = StubServer.GSON.toJson(m).getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}
}

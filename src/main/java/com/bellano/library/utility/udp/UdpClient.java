/*
 * Handles the taxi service's datagrams with two threads. A receive thread reads, acks and parses
 * incoming messages, and a single sender thread writes datagrams and runs the resend timers. start
 * must be called before postMessage can send anything; while stopped, a posted message is reported
 * as failed at once. The pending map is shared by the callers, the sender thread and the receive
 * thread, and is locked on itself. An acknowledgement removes a message from that map, which also
 * ends its resend loop.
 */
package com.bellano.library.utility.udp;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.bellano.library.R;
import com.bellano.library.model.UdpHead;
import com.bellano.library.model.taxi.AckMsg;
import com.bellano.library.model.taxi.CallTaxiReturnMsg;
import com.bellano.library.model.taxi.QueryInfoReturnMsg;
import com.bellano.library.model.taxi.QueryTaxiReturnMsg;
import com.bellano.library.model.taxi.UdpMessage;
import com.bellano.library.model.taxi.UserCancelMsg;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.GlobalUtil;
import com.bellano.library.utility.WBRegionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Client of the taxi service: each message is a UdpMessage {head, data} sent as UTF-8 JSON in one
 * datagram to the host and port of the current region's server address. A message that asks for
 * an ack is sent again every RETRY_INTERVAL ms until an AckMsg (type 0) names its msgId, at most
 * MAX_TRIES times. TaxiStateMachine gets what=1 for a received message (data parsed to the class
 * of its type), what=2 for a send that failed and what=3 for an acknowledged one, with the
 * UdpMessage under "data".
 */
public class UdpClient {
	public static final int TYPE_ACK = 0;
	private static final int RETRY_INTERVAL = 2000;
	private static final int MAX_TRIES = 3;
	/**
	 * Only these message types have their data parsed and delivered. Received messages of any
	 * other type are acked if they ask for it, then dropped; acks are handled separately.
	 */
	private static final Map<Integer, Type> DATA_TYPES = new HashMap<Integer, Type>();
	static {
		DATA_TYPES.put(4, QueryInfoReturnMsg.class);
		DATA_TYPES.put(6, QueryTaxiReturnMsg.class);
		DATA_TYPES.put(12, CallTaxiReturnMsg.class);
		DATA_TYPES.put(19, UserCancelMsg.class);
	}

	private static UdpClient mClient;

	/** Sequence number of the next message posted. */
	public int msgId = 1;

	private Context mCtx;
	private Gson mGson;
	private DatagramSocket mSocket;
	private ScheduledExecutorService mSender;
	private final Map<Integer, UdpMessage<?>> mPending = new HashMap<Integer, UdpMessage<?>>();

	private UdpClient(Context ctx) {
		mCtx = ctx;
		mGson = new GsonBuilder().setDateFormat(ctx.getString(R.string.gson_date_formatter)).create();
	}

	public static UdpClient instance(Context context) {
		if (mClient == null) {
			mClient = new UdpClient(context);
		}
		return mClient;
	}

	public synchronized void start() {
		// Calling start twice keeps the first socket; the no-argument DatagramSocket binds to any
		// free local port.
		if (mSocket != null) return;
		try {
			mSocket = new DatagramSocket();
		} catch (Exception e) {
			Log.e(GlobalUtil.LOG_TAG, "udp start", e);
			return;
		}
		mSender = Executors.newSingleThreadScheduledExecutor();
		final DatagramSocket socket = mSocket;
		new Thread("udp-receive") {
			public void run() {
				// 65536 bytes holds the largest possible UDP datagram. The buffer is reused, but
				// each packet's text is copied into a String before the next receive.
				byte[] buf = new byte[65536];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						onReceive(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
					} catch (Exception e) {
						// Closing the socket in stop makes receive throw; that case is not logged,
						// and the loop then exits.
						if (!socket.isClosed()) Log.e(GlobalUtil.LOG_TAG, "udp receive", e);
					}
				}
			}
		}.start();
	}

	public synchronized void stop() {
		if (mSocket == null) return;
		// shutdownNow cancels the scheduled resends, and clearing the map makes a Resend that runs
		// later return without sending.
		mSender.shutdownNow();
		mSocket.close();
		mSocket = null;
		synchronized (mPending) {
			mPending.clear();
		}
	}

	/**
	 * Numbers the message with msgId, then counts msgId up; the datagram leaves on the sender
	 * thread, so the caller is never blocked.
	 */
	public synchronized void postMessage(int type, boolean needAck, Object payload) {
		UdpMessage<Object> msg = new UdpMessage<Object>();
		// msgId counts up even when the socket is closed and the message fails at once.
		msg.head = new UdpHead(type, msgId++, needAck);
		msg.data = payload;
		if (mSocket == null) {
			deliver(2, msg);
			return;
		}
		if (needAck) {
			synchronized (mPending) {
				mPending.put(msg.head.getMsgId(), msg);
			}
			mSender.execute(new Resend(msg));
		} else {
			send(msg);
		}
	}

	/** Sends a pending message until it is acknowledged; after MAX_TRIES it reports a failure. */
	private class Resend implements Runnable {
		private UdpMessage<?> msg;
		private int tries;

		Resend(UdpMessage<?> msg) {
			this.msg = msg;
		}

		public void run() {
			synchronized (mPending) {
				// gone once acknowledged (or the client stopped)
				if (!mPending.containsKey(msg.head.getMsgId())) return;
				// Traced with MAX_TRIES 3: runs 1 to 3 find tries at 0, 1 and 2 and send, at about
				// 0, 2000 and 4000 ms. Run 4 finds 3, removes the message and reports what=2 about
				// 6000 ms after posting, unless an ack removed it first.
				if (tries++ == MAX_TRIES) {
					mPending.remove(msg.head.getMsgId());
					deliver(2, msg);
					return;
				}
			}
			sendNow(msg);
			// The same Resend object is rescheduled, so tries carries over from one run to the
			// next.
			mSender.schedule(this, RETRY_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}

	private void send(final UdpMessage<?> msg) {
		mSender.execute(new Runnable() {
			public void run() {
				sendNow(msg);
			}
		});
	}

	private void sendNow(UdpMessage<?> msg) {
		DatagramSocket socket = mSocket;
		try {
			MoRegion region = WBRegionManager.instance(mCtx).getCurrentRegion();
			// The address is read on every send, so a changed region applies to the next datagram.
			// When no port part is present, port 80 is used.
			String[] addr = region.getServerAddress().split(GlobalUtil.COLON);
			byte[] bytes = mGson.toJson(msg).getBytes("UTF-8");
			int port = addr.length > 1 ? Integer.parseInt(addr[1]) : 80;
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(addr[0]), port));
		} catch (Exception e) {
			// A send failure is only logged; for a message that needs an ack, the resend loop
			// still counts it as a try.
			Log.e(GlobalUtil.LOG_TAG, "udp send", e);
		}
	}

	private void onReceive(String text) {
		JsonObject json = JsonParser.parseString(text).getAsJsonObject();
		UdpHead head = mGson.fromJson(json.get("head"), UdpHead.class);
		JsonElement data = json.get("data");
		if (head.getType() == TYPE_ACK) {
			AckMsg ack = mGson.fromJson(data, AckMsg.class);
			UdpMessage<?> sent;
			synchronized (mPending) {
				sent = mPending.remove(ack.ackid);
			}
			// Acks for unknown or already settled msgIds find nothing in the map, so a late
			// duplicate ack delivers nothing.
			if (sent != null) deliver(3, sent);
			return;
		}
		if (head.isNeedAck()) {
			UdpMessage<AckMsg> ack = new UdpMessage<AckMsg>();
			// Outgoing acks carry msgId 0 and ask for no ack themselves, so they are sent once and
			// never enter the pending map.
			ack.head = new UdpHead(TYPE_ACK, 0, false);
			ack.data = new AckMsg(head.getMsgId(), null);
			send(ack);
		}
		Type type = DATA_TYPES.get(head.getType());
		if (type == null) return;
		UdpMessage<Object> msg = new UdpMessage<Object>();
		msg.head = head;
		msg.data = mGson.fromJson(data, type);
		deliver(1, msg);
	}

	private void deliver(int what, UdpMessage<?> msg) {
		Message m = Message.obtain();
		m.what = what;
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", msg);
		m.setData(bundle);
		TaxiStateMachine.getInstance(mCtx).sendMessage(m);
	}
}

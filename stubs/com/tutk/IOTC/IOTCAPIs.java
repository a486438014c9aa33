package com.tutk.IOTC;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.P2PWire;

/**
 * Stand-in for the IOTC module of the P2P vendor's native SDK (libIOTCAPIs), in pure Java, with
 * the app's sharing of one IOTC session (sid) per UID among the Clients of its channels (instance
 * part). A session is a loopback TCP connection (standin.P2PWire) to the P2P device that the UID
 * resolves to through the system property standin.p2p.&lt;UID&gt;=host:port, or else standin.p2p.
 */
public class IOTCAPIs {
	public interface IOTCAPIsCallBack {
		void onConnect(int sid);
	}

	static final int IOTC_ER_NOT_INITIALIZED = -12, IOTC_ER_INVALID_SID = -14, IOTC_ER_CAN_NOT_FIND_DEVICE = -19,
			IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22, IOTC_ER_DEVICE_NOT_LISTENING = -24;
	private static boolean init;
	private static int next = 0;
	private static final Map<Integer, AVAPIs.Link> sessions = new HashMap<Integer, AVAPIs.Link>();
	private static IOTCAPIs instance;

	/** The session of a UID as the app shares it: the Clients using it and each channel's avIndex. */
	private static class Shared {
		int sid;
		List<IOTCAPIsCallBack> users = new ArrayList<IOTCAPIsCallBack>();
		Map<Integer, Integer> avIndex = new HashMap<Integer, Integer>();
	}

	private final Map<String, Shared> shared = new HashMap<String, Shared>();

	public static int isInit() {
		return init ? 0 : IOTC_ER_NOT_INITIALIZED;
	}

	public static int init() {
		init = true;
		return 0;
	}

	static AVAPIs.Link session(int sid) {
		synchronized (sessions) {
			return sessions.get(sid);
		}
	}

	public static int IOTC_Connect_ByUID(String uid) {
		if (!init) {
			return IOTC_ER_NOT_INITIALIZED;
		}
		String to = System.getProperty("standin.p2p." + uid, System.getProperty("standin.p2p"));
		if (to == null) {
			return IOTC_ER_CAN_NOT_FIND_DEVICE;
		}
		int colon = to.lastIndexOf(':');
		AVAPIs.Link l = new AVAPIs.Link(-1, uid,
				new InetSocketAddress(to.substring(0, colon), Integer.parseInt(to.substring(colon + 1))));
		int ret = l.open(new P2PWire(P2PWire.SESSION, 0, null, uid.getBytes()), 10000);
		if (ret < 0) {
			l.close();
			return ret == AVAPIs.AV_ER_TIMEOUT ? IOTC_ER_DEVICE_NOT_LISTENING : ret;
		}
		synchronized (sessions) {
			sessions.put(next, l);
			return next++;
		}
	}

	public static int IOTC_Session_Check(int sid, St_SInfo info) {
		AVAPIs.Link l = session(sid);
		return l == null ? IOTC_ER_INVALID_SID : l.closed ? IOTC_ER_SESSION_CLOSE_BY_REMOTE : 0;
	}

	/** Connecting is synchronous here, so there is no pending connect to stop. */
	public static void IOTC_Connect_Stop() {
	}

	public static void IOTC_Session_Close(int sid) {
		AVAPIs.Link l;
		synchronized (sessions) {
			l = sessions.remove(sid);
		}
		if (l != null) {
			AVAPIs.closeAll(sid);
			l.close();
		}
	}

	public static synchronized IOTCAPIs getInstance() {
		if (instance == null) {
			instance = new IOTCAPIs();
		}
		return instance;
	}

	/** Uses the open session of the UID, or connects, and reports the sid (&lt;0 on failure). */
	public void IOTC_Connect_ByUID(String uid, IOTCAPIsCallBack cb) {
		int sid = IOTC_ER_INVALID_SID;
		synchronized (this) {
			Shared s = shared.get(uid);
			if (s != null && IOTC_Session_Check(s.sid, null) < 0) {
				IOTC_Session_Close(s.sid);
				shared.remove(uid);
				s = null;
			}
			if (s == null) {
				sid = IOTC_Connect_ByUID(uid);
				if (sid >= 0) {
					s = new Shared();
					s.sid = sid;
					shared.put(uid, s);
				}
			}
			if (s != null) {
				if (!s.users.contains(cb)) {
					s.users.add(cb);
				}
				sid = s.sid;
			}
		}
		cb.onConnect(sid);
	}

	public synchronized int getAvIndex(String uid, int channel) {
		Shared s = shared.get(uid);
		Integer avIndex = s == null ? null : s.avIndex.get(channel);
		return avIndex == null ? -1 : avIndex;
	}

	public synchronized void setAvIndex(String uid, int channel, int avIndex) {
		Shared s = shared.get(uid);
		if (s != null) {
			s.avIndex.put(channel, avIndex);
		}
	}

	/** A Client leaves: its channel's AV connection stops, and the session closes with the last one. */
	public synchronized void IOTC_Session_Close(String uid, IOTCAPIsCallBack cb, int channel) {
		Shared s = shared.get(uid);
		if (s == null) {
			return;
		}
		s.users.remove(cb);
		Integer avIndex = s.avIndex.remove(channel);
		if (avIndex != null) {
			AVAPIs.avClientStop(avIndex);
		}
		if (s.users.isEmpty()) {
			IOTC_Session_Close(s.sid);
			shared.remove(uid);
		}
	}
}

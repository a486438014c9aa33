/*
 * Imitates the vendor SDK's AV calls in Java. Each avIndex is its own TCP connection to its IOTC
 * session's address and is opened with a login message. A reader thread files incoming messages
 * into per-kind queues, which the receive calls drain.
 */
package com.tutk.IOTC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import standin.P2PWire;

/**
 * Stand-in for the AV module of the P2P vendor's native SDK (libAVAPIs), in pure Java: every AV
 * channel (avIndex) is its own loopback TCP connection (standin.P2PWire) to the P2P device of its
 * IOTC session (IOTCAPIs). Results are the vendor's: avIndex >= 0, or an AV_ER_* code (the device
 * answers a wrong account or password with -20009, AV_ER_WRONG_VIEWACCorPWD).
 */
public class AVAPIs {
	static final int AV_ER_INVALID_SID = -20010, AV_ER_TIMEOUT = -20011,
			AV_ER_DATA_NOREADY = -20012, AV_ER_INCOMPLETE_FRAME = -20013, AV_ER_LOSED_THIS_FRAME = -20014,
			AV_ER_SESSION_CLOSE_BY_REMOTE = -20015, AV_ER_NOT_INITIALIZED = -20019;
	private static boolean init;
	private static int next = 0;
	private static final Map<Integer, Link> links = new HashMap<Integer, Link>();
	private static final Map<String, Link> pending = new HashMap<String, Link>();

	/** One TCP connection to the device; a reader thread sorts what arrives by kind. */
	static class Link implements Runnable {
		final int sid;
		final String uid;
		final InetSocketAddress address;
		final Socket socket = new Socket();
		DataOutputStream out;
		DataInputStream in;
		final LinkedList<P2PWire>[] queues = newQueues();
		boolean closed, stopped, lost;
		int frames;

		@SuppressWarnings("unchecked")
		private static LinkedList<P2PWire>[] newQueues() {
			LinkedList<P2PWire>[] q = new LinkedList[5];
			for (int i = 0; i < q.length; i++) {
				q[i] = new LinkedList<P2PWire>();
			}
			return q;
		}

		Link(int sid, String uid, InetSocketAddress address) {
			this.sid = sid;
			this.uid = uid;
			this.address = address;
		}

		/** Connects and sends the first message; returns the device's answer (0 or an error code). */
		int open(P2PWire hello, int timeoutMs) {
			try {
				socket.connect(address, 5000);
				socket.setSoTimeout(timeoutMs);
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				hello.write(out);
				int answer = P2PWire.read(in).type;
				if (answer >= 0) {
					socket.setSoTimeout(0);
					new Thread(this, "P2P link").start();
				}
				return answer;
			} catch (IOException e) {
				return AV_ER_TIMEOUT;
			}
		}

		public void run() {
			try {
				while (true) {
					P2PWire m = P2PWire.read(in);
					synchronized (this) {
						LinkedList<P2PWire> q = queues[m.kind];
						q.add(m);
						// bounded buffers: a slow reader loses the oldest frames (audio is kept for a
						// minute, as the app reads it only while listening, and ADPCM needs every frame)
						if (m.kind == P2PWire.VIDEO && q.size() > 60 || m.kind == P2PWire.AUDIO && q.size() > 1500) {
							q.removeFirst();
							lost |= m.kind == P2PWire.VIDEO;
						}
						notifyAll();
					}
				}
			} catch (Exception e) {
				synchronized (this) {
					closed = true;
					notifyAll();
				}
			}
		}

		synchronized P2PWire take(int kind, long timeoutMs) {
			long end = System.currentTimeMillis() + timeoutMs;
			try {
				while (queues[kind].isEmpty() && !stopped && System.currentTimeMillis() < end) {
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
			} catch (InterruptedException e) {
				// give up
			}
			return queues[kind].poll();
		}

		int send(int kind, int type, byte[] info, byte[] data) {
			try {
				new P2PWire(kind, type, info, data).write(out);
				return 0;
			} catch (IOException e) {
				return AV_ER_SESSION_CLOSE_BY_REMOTE;
			}
		}

		synchronized void close() {
			stopped = true;
			notifyAll();
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	static Link link(int avIndex) {
		synchronized (links) {
			return links.get(avIndex);
		}
	}

	static void closeAll(int sid) {
		synchronized (links) {
			for (Map.Entry<Integer, Link> e : new ArrayList<Map.Entry<Integer, Link>>(links.entrySet())) {
				if (e.getValue().sid == sid) {
					avClientStop(e.getKey());
				}
			}
		}
	}

	public static int isInit() {
		return init ? 0 : AV_ER_NOT_INITIALIZED;
	}

	public static int init() {
		init = true;
		return 0;
	}

	private static int start(int sid, boolean server, String account, String password, int iotcChannel) {
		if (!init) {
			return AV_ER_NOT_INITIALIZED;
		}
		Link session = IOTCAPIs.session(sid);
		if (session == null) {
			return AV_ER_INVALID_SID;
		}
		Link l = new Link(sid, session.uid, session.address);
		String key = sid + "/" + iotcChannel;
		if (server) {
			synchronized (pending) {
				pending.put(key, l);
			}
		}
		byte[] login = (session.uid + "\0" + account + "\0" + password).getBytes();
		int ret = l.open(new P2PWire(P2PWire.LOGIN, iotcChannel, new byte[] { (byte) (server ? 1 : 0) }, login), 30000);
		synchronized (pending) {
			pending.remove(key);
		}
		if (ret < 0 || l.stopped) {
			l.close();
			return ret < 0 ? ret : AV_ER_TIMEOUT;
		}
		synchronized (links) {
			links.put(next, l);
			return next++;
		}
	}

	/**
	 * This stub ignores the timeout argument and always allows 30 seconds for the login answer,
	 * and it never fills in servType. The SDK honours the timeout and reports the service type
	 * there.
	 */
	public static int avClientStart(int sid, String account, String password, long timeout, long[] servType,
			int iotcChannel) {
		return start(sid, false, account, password, iotcChannel);
	}

	public static void avClientStop(int avIndex) {
		Link l;
		synchronized (links) {
			l = links.remove(avIndex);
		}
		if (l != null) {
			l.close();
		}
	}

	public static int avSendIOCtrl(int avIndex, int ioType, byte[] data, int size) {
		Link l = link(avIndex);
		return l == null ? AV_ER_INVALID_SID : l.send(P2PWire.IOCTRL, ioType, null, Arrays.copyOf(data, size));
	}

	public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int bufSize, int timeoutMs) {
		Link l = link(avIndex);
		if (l == null) {
			return AV_ER_INVALID_SID;
		}
		P2PWire m = l.take(P2PWire.IOCTRL, timeoutMs);
		if (m == null) {
			return l.stopped ? AV_ER_INVALID_SID : l.closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : AV_ER_TIMEOUT;
		}
		ioType[0] = m.type;
		int n = Math.min(m.data.length, Math.min(bufSize, buf.length));
		System.arraycopy(m.data, 0, buf, 0, n);
		return n;
	}

	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrmSize,
			byte[] frameInfo, int frameInfoSize, int[] outFrmInfoSize, int[] frameIndex) {
		Link l = link(avIndex);
		if (l == null) {
			return AV_ER_INVALID_SID;
		}
		synchronized (l) {
			if (l.lost) {
				l.lost = false;
				frameIndex[0] = l.frames++;
				return AV_ER_LOSED_THIS_FRAME;
			}
			P2PWire m = l.queues[P2PWire.VIDEO].poll();
			if (m == null) {
				return l.closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : AV_ER_DATA_NOREADY;
			}
			frameIndex[0] = l.frames++;
			outFrmSize[0] = m.data.length;
			if (m.data.length > Math.min(bufSize, buf.length)) {
				return AV_ER_INCOMPLETE_FRAME;
			}
			System.arraycopy(m.data, 0, buf, 0, m.data.length);
			outFrmInfoSize[0] = Math.min(m.info.length, Math.min(frameInfoSize, frameInfo.length));
			System.arraycopy(m.info, 0, frameInfo, 0, outFrmInfoSize[0]);
			outBufSize[0] = m.data.length;
			return m.data.length;
		}
	}

	public static int avCheckAudioBuf(int avIndex) {
		Link l = link(avIndex);
		if (l == null) {
			return AV_ER_INVALID_SID;
		}
		synchronized (l) {
			int n = l.queues[P2PWire.AUDIO].size();
			return n == 0 && l.closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : n;
		}
	}

	public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize,
			int[] frameIndex) {
		Link l = link(avIndex);
		if (l == null) {
			return AV_ER_INVALID_SID;
		}
		P2PWire m = l.take(P2PWire.AUDIO, 0);
		if (m == null) {
			return l.closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : AV_ER_DATA_NOREADY;
		}
		System.arraycopy(m.info, 0, frameInfo, 0, Math.min(m.info.length, Math.min(frameInfoSize, frameInfo.length)));
		int n = Math.min(m.data.length, Math.min(bufSize, buf.length));
		System.arraycopy(m.data, 0, buf, 0, n);
		frameIndex[0] = l.frames++;
		return n;
	}

	/** The app's own AV server on an IOTC channel, which the device joins to receive talk audio. */
	public static int avServStart(int sid, String account, String password, long timeout, long servType,
			int iotcChannel) {
		return start(sid, true, account, password, iotcChannel);
	}

	public static void avServStop(int avIndex) {
		avClientStop(avIndex);
	}

	/** Ends a pending avServStart of that session and channel. */
	public static void avServExit(int sid, int iotcChannel) {
		Link l;
		synchronized (pending) {
			l = pending.remove(sid + "/" + iotcChannel);
		}
		if (l != null) {
			l.close();
		}
	}

	public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
		Link l = link(avIndex);
		return l == null ? AV_ER_INVALID_SID
				: l.send(P2PWire.AUDIO, 0, Arrays.copyOf(frameInfo, frameInfoSize), Arrays.copyOf(data, size));
	}
}

/*
 * start opens a server socket on a loopback port, registers the camera by that port for at, and
 * runs an accept thread that gives every connection its own Session thread. A session reads
 * length-prefixed packets of little-endian TLVs, ignores everything before a successful login, and
 * answers from the public lists and the settings map, which tests preload and read from other
 * threads. Live streams and playbacks each run on their own thread, paced by FPS, until the socket
 * closes or the frame count reaches zero. stop unregisters the camera and closes the server and
 * every session.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dalravik.G711;

/**
 * Stand-in for an IP camera/DVR speaking the OWSP protocol (a device; plain stand-in), as
 * EyeProtocolPacker and EyeProtocolParser define it: a TCP server on 127.0.0.1 that checks the
 * login, answers [40 version][42 login][71 device info], streams H.264 frames from VideoSource and
 * G.711 u-law audio, answers PTZ, channel, talk, config, record search/playback and alarm requests,
 * and keeps what it received and its settings in memory for tests.
 * Start: java -cp ... standin.Camera port [user password [channels [old]]]
 */
public class Camera {
	public static final int WIDTH = 320, HEIGHT = 240, FPS = 15;
	private static final Map<Integer, Camera> cameras = new ConcurrentHashMap<Integer, Camera>();

	/** A recording on the camera's disk: start/end are {year, month, day, hour, minute, second}. */
	public static class Recording {
		public String fileName;
		public int channel;
		public int[] start;
		public int[] end;

		public Recording(String fileName, int channel, int[] start, int seconds) {
			this.fileName = fileName;
			this.channel = channel;
			this.start = start;
			Calendar c = Calendar.getInstance();
			c.set(start[0], start[1] - 1, start[2], start[3], start[4], start[5] + seconds);
			end = new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) };
		}

		int seconds() {
			return (int) (key(end) - key(start));
		}
	}

	public final String user, password;
	public final int channels;
	public final boolean old;
	public final int port;
	/** Every request TLV type received after login, in order. */
	public final List<Integer> requests = Collections.synchronizedList(new ArrayList<Integer>());
	/** The channel mask of every accepted new login, in order. */
	public final List<Integer> logins = Collections.synchronizedList(new ArrayList<Integer>());
	/** PTZ commands received: {channel, action, speed}. */
	public final List<int[]> ptz = Collections.synchronizedList(new ArrayList<int[]>());
	/** Talk audio received (u-law bytes of TLV 98). */
	public final ByteArrayOutputStream talk = new ByteArrayOutputStream();
	/** Last alarm command (TLV 341), 0 = never set. */
	public volatile int alarm = 0;
	/** Result of the next alarm commands (1 done, 0 refused: the alarm stays as it is). */
	public volatile int alarmResult = 1;
	/** Settings by set type (301 colour, 309 network, 311 system); gets 401/417/421 answer with them. */
	public final Map<Integer, byte[]> settings = new ConcurrentHashMap<Integer, byte[]>();
	public final List<Recording> recordings = Collections.synchronizedList(new ArrayList<Recording>());
	private final ServerSocket server;
	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

	private Camera(int port, String user, String password, int channels, boolean old) throws IOException {
		this.user = user;
		this.password = password;
		this.channels = channels;
		this.old = old;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.port = server.getLocalPort();
		settings.put(301, le(12).putInt(0).put((byte) 0).put((byte) 50).put((byte) 50).put((byte) 50)
				.put((byte) 50).put((byte) 50).array()); // ColorConfigP's sliders run 0..100
		ByteBuffer net = le(72).putInt(0).put(new byte[] { 127, 0, 0, 1 });
		net.put(Fields.name("camera", 32)).put(new byte[] { 127, 0, 0, 1 }).put(new byte[] { 127, 0, 0, 1 })
				.put(new byte[] { 127, 0, 0, 1 }).put(new byte[] { (byte) 255, 0, 0, 0 });
		net.putShort((short) this.port).putShort((short) this.port).putShort((short) 80).putShort((short) 8080)
				.put(new byte[] { 0, 0x11, 0x22, 0x33, 0x44, 0x55 }).put((byte) 64).put((byte) 0);
		settings.put(309, net.array());
		// hdOverwrite, videoFormat, language, dateFormat, timeFormat count from 1, as SysRemonteSetP reads them
		settings.put(311, le(44).putInt(0).put(Fields.name("camera", 32)).put(new byte[] { 1, 1, 2, 1, 2 }).array());
		Calendar now = Calendar.getInstance();
		int[] day = { now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 8, 0, 0 };
		for (int c = 0; c < channels; c++) {
			recordings.add(new Recording(String.format("ch%d_%04d%02d%02d_080000.264", c + 1, day[0], day[1], day[2]),
					c, day, 3));
		}
	}

	/** Starts a camera on 127.0.0.1:port (0 = any free port) and returns the port. */
	public static int start(int port, String user, String password, int channels, boolean old) throws IOException {
		final Camera camera = new Camera(port, user, password, channels, old);
		cameras.put(camera.port, camera);
		Thread accept = new Thread("camera " + camera.port) {
			@Override
			public void run() {
				camera.accept();
			}
		};
		accept.setDaemon(true);
		accept.start();
		return camera.port;
	}

	public static Camera at(int port) {
		return cameras.get(port);
	}

	public void stop() {
		cameras.remove(port);
		try {
			server.close();
		} catch (IOException e) {
			// closed
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				close(s);
			}
		}
	}

	/** Closes every open connection, as a dropped network would; the camera goes on listening. */
	public void drop() {
		synchronized (sockets) {
			for (Socket s : sockets) {
				close(s);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "admin",
				args.length > 2 ? args[2] : "admin", args.length > 3 ? Integer.parseInt(args[3]) : 4,
				args.length > 4 && args[4].equals("old"));
		System.out.println("camera on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private void accept() {
		while (true) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			sockets.add(socket);
			new Thread("camera session") {
				@Override
				public void run() {
					new Session(socket).run();
					sockets.remove(socket);
				}
			}.start();
		}
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] tlv(int type, byte[] value) {
		return le(4 + value.length).putShort((short) type).putShort((short) value.length).put(value).array();
	}

	static long key(int[] t) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(t[0], t[1] - 1, t[2], t[3], t[4], t[5]);
		return c.getTimeInMillis() / 1000;
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// closed
		}
	}

	/** Small helpers for fixed-size fields. */
	static class Fields {
		static byte[] name(String s, int size) {
			return java.util.Arrays.copyOf(s.getBytes(), size);
		}

		static String string(ByteBuffer b, int size) {
			byte[] field = new byte[size];
			b.get(field);
			int end = 0;
			while (end < size && field[end] != 0) {
				end++;
			}
			return new String(field, 0, end);
		}

		static int[] time(ByteBuffer b) {
			int[] t = { b.getShort() & 0xffff, b.get(), b.get(), b.get(), b.get(), b.get(), 0 };
			b.get();
			b.getInt();
			return t;
		}

		static void putTime(ByteBuffer b, int[] t) {
			b.putShort((short) t[0]).put((byte) t[1]).put((byte) t[2]).put((byte) t[3]).put((byte) t[4])
					.put((byte) t[5]).put((byte) 0).putInt(0);
		}
	}

	/** One connection: reads requests, answers them, and streams while logged in for live or playback. */
	class Session {
		private final Socket socket;
		private OutputStream out;
		private int seq = 1;
		private boolean loggedIn = false;
		private volatile int channelMask = 0;
		private int loginMask = 0; // the channels the session logged in for; a playback goes out on the first
		private volatile boolean audio = false;
		private volatile boolean open = true;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[8];
				while (true) {
					in.readFully(head);
					int length = ByteBuffer.wrap(head).getInt(); // packet_length is big-endian
					byte[] body = new byte[length - 4];
					in.readFully(body);
					ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
					while (b.remaining() >= 4) {
						int type = b.getShort() & 0xffff;
						int len = b.getShort() & 0xffff;
						ByteBuffer value = ByteBuffer.wrap(body, b.position(), len).slice().order(ByteOrder.LITTLE_ENDIAN);
						b.position(b.position() + len);
						handle(type, value, len);
					}
				}
			} catch (IOException e) {
				// the app closed the connection
			} finally {
				open = false;
				close(socket);
			}
		}

		synchronized void send(byte[]... tlvs) throws IOException {
			int length = 4;
			for (byte[] t : tlvs) {
				length += t.length;
			}
			ByteBuffer b = ByteBuffer.allocate(4 + length);
			b.putInt(length).order(ByteOrder.LITTLE_ENDIAN).putInt(seq++);
			for (byte[] t : tlvs) {
				b.put(t);
			}
			out.write(b.array());
			out.flush();
		}

		byte[] result(int result) {
			return le(4).putShort((short) result).array();
		}

		void handle(int type, ByteBuffer v, int len) throws IOException {
			if (type == 41) {
				login(v, len);
				return;
			}
			if (!loggedIn) {
				return;
			}
			requests.add(type);
			switch (type) {
			case 51: // PTZ
				v.getInt();
				ptz.add(new int[] { v.get(), v.get(), v.get() });
				send(tlv(52, result(1)));
				break;
			case 64: { // switch channel
				int src = v.get(), dst = v.get();
				channelMask = (channelMask & ~(1 << src)) | (1 << dst);
				send(tlv(65, le(4).putShort((short) 1).put((byte) dst).array()));
				break;
			}
			case 350: // switch channel group
				v.getInt();
				channelMask = v.getInt() & ((1 << channels) - 1);
				send(tlv(351, le(10).putShort((short) 1).putInt(channelMask).array()));
				break;
			case 352: // add channel stream
				channelMask |= v.getInt() & ((1 << channels) - 1);
				send(tlv(353, le(10).putShort((short) 1).putInt(channelMask).array()));
				break;
			case 66: // stop channel stream
				channelMask &= ~(1 << v.get());
				send(tlv(67, result(1)));
				break;
			case 331: // talk on/off
				v.get();
				if (v.get() == 1) {
					send(tlv(332, le(26).putInt(1).putInt(8000).putInt(64).putShort((short) 0x7A19)
							.putShort((short) 1).putShort((short) 1).putShort((short) 16).putShort((short) 20).array()));
				}
				break;
			case 98: // talk audio
				talk.write(v.array(), v.arrayOffset(), len);
				break;
			case 401:
			case 417:
			case 421: { // config get: reply with the body of the matching set
				int set = type == 401 ? 301 : (type == 417 ? 309 : 311);
				byte[] body = settings.get(set).clone();
				if (type == 401) {
					v.getInt();
					body[4] = v.get();
				}
				send(tlv(type + 1, body));
				break;
			}
			case 301:
			case 309:
			case 311: { // config set
				byte[] body = new byte[len];
				v.get(body);
				settings.put(type, body);
				send(tlv(312, result(1)));
				break;
			}
			case 333: // search recordings
				search(v);
				break;
			case 336: { // play a recording
				v.getInt();
				v.get();
				v.get();
				v.getShort();
				String name = Fields.string(v, 64);
				Recording found = null;
				synchronized (recordings) {
					for (Recording r : recordings) {
						if (r.fileName.equals(name)) {
							found = r;
						}
					}
				}
				send(tlv(337, new byte[] { (byte) (found == null ? 0 : 1), 0, 0, 0 }));
				if (found != null) {
					final Recording r = found;
					new Thread("camera playback") {
						@Override
						public void run() {
							stream(Integer.lowestOneBit(loginMask), false, r.seconds() * FPS);
							close(socket);
						}
					}.start();
				}
				break;
			}
			case 341: // alarm arm/disarm
				v.getInt();
				v.get();
				byte mode = v.get();
				if (alarmResult == 1) {
					alarm = mode;
				}
				send(tlv(342, result(alarmResult)));
				break;
			default:
				break;
			}
		}

		void login(ByteBuffer v, int len) throws IOException {
			boolean newLogin = len == 60;
			String u = Fields.string(v, 32), p = Fields.string(v, 16);
			v.getInt();
			byte[] version = le(4).putShort((short) (old ? 4 : 5)).putShort((short) (old ? 9 : 0)).array();
			if (old && newLogin) {
				send(tlv(40, version)); // an old device does not know the new login
				return;
			}
			if (!u.equals(user) || !p.equals(password)) {
				send(tlv(42, result(2)));
				return;
			}
			loggedIn = true;
			ByteBuffer info = le(68).put(Fields.name("standin", 16)).put(Fields.name("cam" + port, 16))
					.put(Fields.name("Camera", 32)).putInt(channels);
			send(tlv(40, version), tlv(42, result(1)), tlv(71, info.array()));
			int mask, streamType = 0, dataType = 2;
			if (newLogin) {
				mask = v.getInt();
				logins.add(mask);
				streamType = v.get();
				dataType = v.get();
			} else {
				mask = 1 << v.get();
			}
			loginMask = mask & ((1 << channels) - 1);
			if (streamType == 0 || streamType == 1) {
				final int live = mask & ((1 << channels) - 1);
				final boolean withAudio = dataType != 0;
				new Thread("camera stream") {
					@Override
					public void run() {
						stream(live, withAudio, -1);
					}
				}.start();
			}
		}

		void search(ByteBuffer v) throws IOException {
			v.getInt();
			int mask = v.getInt();
			v.getInt();
			int startIndex = v.getInt(), count = v.getInt();
			long from = key(Fields.time(v)), to = key(Fields.time(v));
			List<Recording> found = new ArrayList<Recording>();
			synchronized (recordings) {
				for (Recording r : recordings) {
					if ((mask & (1 << r.channel)) != 0 && key(r.start) <= to && key(r.end) >= from) {
						found.add(r);
					}
				}
			}
			found = found.subList(Math.min(startIndex, found.size()), Math.min(startIndex + count, found.size()));
			send(tlv(334, new byte[] { 1, (byte) found.size(), 0, 0 }));
			for (Recording r : found) {
				int seconds = r.seconds();
				ByteBuffer f = le(104).put(Fields.name(r.fileName, 64)).putInt(0).putInt(seconds).putInt(seconds * FPS);
				Fields.putTime(f, r.start);
				Fields.putTime(f, r.end);
				f.put((byte) r.channel);
				send(tlv(335, f.array()));
			}
		}

		/** Sends the stream format, then frames (and audio) until closed or frames run out (-1 = live). */
		void stream(int mask, boolean withAudio, int frames) {
			channelMask = mask;
			audio = withAudio;
			VideoSource video = new VideoSource(WIDTH, HEIGHT, FPS);
			byte[] tone = new byte[160];
			short[] pcm = new short[160];
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * i / 16)); // 500 Hz at 8 kHz
			}
			G711.linear2ulaw(pcm, 0, tone, pcm.length);
			long start = System.currentTimeMillis();
			long nextVideo = start, nextAudio = start;
			try {
				ByteBuffer format = le(40).put((byte) 0).put((byte) 0).put((byte) (withAudio ? 2 : 0)).put((byte) 0)
						.putInt(0x34363248).putInt(512).putShort((short) WIDTH).putShort((short) HEIGHT)
						.put((byte) FPS).put((byte) 24).putShort((short) 0).putInt(8000).putInt(64)
						.putShort((short) 0x7A19).putShort((short) 1).putShort((short) 1).putShort((short) 16)
						.putShort((short) 20);
				send(tlv(45, result(1)), tlv(200, format.array()));
				while (open && frames != 0) {
					long now = System.currentTimeMillis();
					if (now >= nextVideo) {
						VideoSource.Frame frame = video.next();
						for (int c = 0; c < channels; c++) {
							if ((channelMask & (1 << c)) != 0 && frame.data.length <= 65511) {
								ByteBuffer fi = le(12).put((byte) c).put((byte) 0).putShort((short) 0)
										.putInt(frame.index).putInt((int) (now - start));
								send(tlv(99, fi.array()), tlv(frame.key ? 100 : 101, frame.data));
							}
						}
						frames--;
						nextVideo = Math.max(nextVideo + 1000 / FPS, now - 1000);
					}
					if (audio && now >= nextAudio) {
						send(tlv(98, tone));
						nextAudio = Math.max(nextAudio + 20, now - 1000);
					}
					long wait = Math.min(nextVideo, audio ? nextAudio : nextVideo) - System.currentTimeMillis();
					if (wait > 0) {
						Thread.sleep(wait);
					}
				}
			} catch (Exception e) {
				// connection closed
			}
		}
	}
}

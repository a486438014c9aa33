package standin;

import com.decoder.util.DecADPCM;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.xiph.speex.SpeexEncoder;

/**
 * Stand-in for a P2P camera (a device; plain stand-in) behind the P2P SDK stand-in (com.tutk.IOTC),
 * speaking standin.P2PWire on 127.0.0.1. It checks the login (account admin and its password, else
 * -20009), answers the IO controls 808 (channel count), 0x318 (event list from its events) and 0x31A
 * (playback start: the playback channel), sends H.264 from VideoSource after 0x1FF and a 1 kHz tone
 * after 0x300 in its audio codec (alaw, adpcm or speex; system property standin.p2p.audio), takes the
 * app's talk audio after 848, and records every IO control it gets (PTZ is 4097).
 * Start: java -cp ... standin.P2PDevice port UID password [alaw|adpcm|speex]; the app finds it
 * through -Dstandin.p2p.UID=127.0.0.1:port.
 */
public class P2PDevice {
	public static final int TONE = 1000;

	/** An IO control the device got on one IOTC channel. */
	public static class Io {
		public final int channel, type;
		public final byte[] body;

		Io(int channel, int type, byte[] body) {
			this.channel = channel;
			this.type = type;
			this.body = body;
		}
	}

	/** One AV connection of the app. */
	private class Channel {
		final int ch;
		final Socket socket;
		final DataOutputStream out;
		volatile boolean video, audio;

		Channel(int ch, Socket socket, DataOutputStream out) {
			this.ch = ch;
			this.socket = socket;
			this.out = out;
		}

		boolean send(int kind, int type, byte[] info, byte[] data) {
			try {
				new P2PWire(kind, type, info, data).write(out);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	public final String uid, password;
	public final int port;
	public volatile int channels = 4;
	public volatile String audio = System.getProperty("standin.p2p.audio", "alaw");
	public final List<Io> received = Collections.synchronizedList(new ArrayList<Io>());
	/** The talk audio payloads received, as sent. */
	public final ByteArrayOutputStream talk = new ByteArrayOutputStream();
	/** Its recordings' events: {time in ms, event type}. */
	public final List<long[]> events = Collections.synchronizedList(new ArrayList<long[]>());
	/** False: it leaves event lists (0x318) unanswered, as a device that never replies. */
	public volatile boolean listsEvents = true;
	private final ServerSocket server;
	private final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
	private volatile int speaker = -1;
	private int plays;

	/** Listens on 127.0.0.1:port (0: any free port, see the field port). */
	public static P2PDevice start(int port, String uid, String password) throws IOException {
		return new P2PDevice(port, uid, password);
	}

	private P2PDevice(int port, String uid, String password) throws IOException {
		this.uid = uid;
		this.password = password;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.port = server.getLocalPort();
		new Thread("P2P device") {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						open.add(s);
						new Thread("P2P device link") {
							public void run() {
								serve(s);
							}
						}.start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}.start();
	}

	/** Drops every connection, as a device that goes off line for a moment. */
	public void drop() {
		for (Socket s : open.toArray(new Socket[0])) {
			try {
				s.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	public void stop() throws IOException {
		server.close();
		drop();
	}

	private void serve(Socket s) {
		Channel c = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			P2PWire m = P2PWire.read(in);
			String[] login = (new String(m.data, "UTF-8") + "\0\0").split("\0", -1);
			boolean server = m.kind == P2PWire.LOGIN && m.info.length > 0 && m.info[0] == 1;
			int answer = !login[0].equals(uid) ? -19 : m.kind == P2PWire.SESSION || server ? 0
					: "admin".equals(login[1]) && password.equals(login[2]) ? 0 : -20009;
			// the device joins the app's talk server only after being asked to (IO 848)
			for (int i = 0; server && answer == 0 && speaker != m.type; i++) {
				if (i == 100) {
					answer = -20011;
				}
				Thread.sleep(50);
			}
			new P2PWire(m.kind, answer, null, null).write(out);
			if (answer < 0) {
				return;
			}
			if (m.kind == P2PWire.SESSION) {
				while (in.read() >= 0) {
					// the session lasts until either side closes it
				}
				return;
			}
			c = new Channel(m.type, s, out);
			while (true) {
				P2PWire r = P2PWire.read(in);
				if (r.kind == P2PWire.AUDIO) {
					synchronized (talk) {
						talk.write(r.data);
					}
				} else if (r.kind == P2PWire.IOCTRL) {
					received.add(new Io(c.ch, r.type, r.data));
					answer(c, r);
				}
			}
		} catch (Exception e) {
			// the connection ends
		} finally {
			if (c != null) {
				c.video = c.audio = false;
			}
			open.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private static byte[] le(int... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			b.putInt(v);
		}
		return b.array();
	}

	private void answer(final Channel c, P2PWire r) {
		ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(r.data, 24)).order(ByteOrder.LITTLE_ENDIAN);
		switch (r.type) {
		case 0x1FF:
			if (!c.video) {
				c.video = true;
				new Thread("P2P device video") {
					public void run() {
						video(c);
					}
				}.start();
			}
			break;
		case 0x2FF:
			c.video = false;
			break;
		case 0x300:
			if (!c.audio) {
				c.audio = true;
				new Thread("P2P device audio") {
					public void run() {
						audio(c);
					}
				}.start();
			}
			break;
		case 0x301:
			c.audio = false;
			break;
		case 808:
			c.send(P2PWire.IOCTRL, 809, null, le(channels, 0));
			break;
		case 0x318:
			if (listsEvents) {
				c.send(P2PWire.IOCTRL, 0x319, null, listEvents(b));
			}
			break;
		case 0x31A:
			int command = b.getInt(4);
			c.send(P2PWire.IOCTRL, 0x31B, null, le(command, command == 16 ? 16 + plays++ % 15 : 0, 0));
			break;
		case 848:
			speaker = b.getInt(0);
			break;
		case 849:
			speaker = -1;
			break;
		default:
			break;
		}
	}

	private static long time(ByteBuffer b, int at) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(b.getShort(at), b.get(at + 2) - 1, b.get(at + 3), b.get(at + 5), b.get(at + 6), b.get(at + 7));
		return c.getTimeInMillis();
	}

	/** LISTEVENT_RESP: the events of the asked range and kind, in one batch. */
	private byte[] listEvents(ByteBuffer b) {
		long from = time(b, 4), to = time(b, 12);
		List<long[]> found = new ArrayList<long[]>();
		synchronized (events) {
			for (long[] e : events) {
				if (e[0] >= from && e[0] <= to && (b.get(20) == 0 || b.get(20) == e[1]) && found.size() < 84) {
					found.add(e);
				}
			}
		}
		ByteBuffer o = ByteBuffer.allocate(12 + 12 * found.size()).order(ByteOrder.LITTLE_ENDIAN);
		o.putInt(b.getInt(0)).putInt(found.size()).put((byte) 0).put((byte) 1).put((byte) found.size()).put((byte) 0);
		Calendar c = Calendar.getInstance();
		for (long[] e : found) {
			c.setTimeInMillis(e[0]);
			o.putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
					.put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1))
					.put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE))
					.put((byte) c.get(Calendar.SECOND)).put((byte) e[1]).put((byte) 0).putShort((short) 0);
		}
		return o.array();
	}

	/** FRAMEINFO: codec_id u16, flags, cam_index, onlineNum, 3 reserved, reserve2 u32, timestamp u32. */
	private static byte[] info(int codec, int flags, int timestamp) {
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) codec).put((byte) flags)
				.put((byte) 0).put((byte) 1).put(new byte[7]).putInt(12, timestamp).array();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// go on
		}
	}

	private void video(Channel c) {
		VideoSource source = new VideoSource(320, 240, 10);
		while (c.video && !c.socket.isClosed()) {
			VideoSource.Frame f = source.next();
			c.send(P2PWire.VIDEO, 0, info(78, f.key ? 1 : 0, f.index * 100), f.data);
			pause(1000 / source.fps);
		}
	}

	private void audio(Channel c) {
		String codec = audio;
		boolean speex = "speex".equals(codec), adpcm = "adpcm".equals(codec);
		int samples = speex ? 160 : 320;
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 8, 8000, 1);
		int[] state = { 0, 0 };
		int n = 0;
		while (c.audio && !c.socket.isClosed()) {
			short[] pcm = new short[samples];
			for (int i = 0; i < samples; i++, n++) {
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * TONE * n / 8000));
			}
			byte[] data;
			if (speex) {
				encoder.processData(pcm, 0, samples);
				data = new byte[encoder.getProcessedDataByteSize()];
				encoder.getProcessedData(data, 0);
			} else if (adpcm) {
				data = adpcm(pcm, state);
			} else {
				data = new byte[samples];
				for (int i = 0; i < samples; i++) {
					data[i] = alaw(pcm[i]);
				}
			}
			c.send(P2PWire.AUDIO, 0, info(speex ? 141 : adpcm ? 139 : 138, 0, n / 8), data);
			pause(samples / 8);
		}
	}

	/** G.711 A-law of one 16-bit sample. */
	public static byte alaw(int pcm) {
		int mask = 0xD5;
		pcm >>= 3;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm >= 0x20 << seg) {
			seg++;
		}
		if (seg >= 8) {
			return (byte) (0x7F ^ mask);
		}
		return (byte) (((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ mask);
	}

	/** IMA ADPCM, low nibble first; state = {predictor, step index} carried on. */
	private static byte[] adpcm(short[] pcm, int[] state) {
		byte[] out = new byte[pcm.length / 2];
		for (int i = 0; i < pcm.length; i++) {
			int diff = pcm[i] - state[0], step = DecADPCM.STEP[state[1]], code = diff < 0 ? 8 : 0, delta = step >> 3;
			diff = Math.abs(diff);
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
					delta += step;
				}
			}
			state[0] = Math.max(-32768, Math.min(32767, state[0] + ((code & 8) != 0 ? -delta : delta)));
			state[1] = Math.max(0, Math.min(88, state[1] + DecADPCM.INDEX[code & 7]));
			out[i / 2] |= code << ((i & 1) * 4);
		}
		return out;
	}

	public static void main(String[] args) throws IOException {
		P2PDevice d = start(Integer.parseInt(args[0]), args[1], args[2]);
		if (args.length > 3) {
			d.audio = args[3];
		}
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 3; i++) {
			c.add(Calendar.HOUR_OF_DAY, -1);
			d.events.add(new long[] { c.getTimeInMillis(), 1 });
		}
		System.out.println("P2P device " + d.uid + " on 127.0.0.1:" + d.port);
	}
}

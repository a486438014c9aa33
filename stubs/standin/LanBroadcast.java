package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for a camera's LAN-search broadcast: sends the device's datagram (the RCFG format of
 * com.torbenix.p2p.RCFG_*) to 127.0.0.1:8001 every half second while running. Datagram,
 * little-endian: head {int msg_type 1, int msgLength, 8 reserved bytes}, then TLVs {short type,
 * short len, value}: 1 = ip (4 bytes, last octet first), port, channels (unsigned shorts);
 * 2 = version (32 bytes); 6 = user, password (32 bytes each); 25 = UID (32 bytes), all text
 * NUL-padded. Start: java -cp ... standin.LanBroadcast ip port channels version user password uid
 */
public class LanBroadcast {
	private static Thread thread;

	public static synchronized void start(String ip, int port, int channels, String version,
			String user, String password, String uid) throws Exception {
		stop();
		final byte[] data = datagram(ip, port, channels, version, user, password, uid);
		final DatagramSocket socket = new DatagramSocket();
		final DatagramPacket packet = new DatagramPacket(data, data.length,
				InetAddress.getByName("127.0.0.1"), 8001);
		thread = new Thread("LanBroadcast") {
			public void run() {
				try {
					while (!isInterrupted()) {
						socket.send(packet);
						Thread.sleep(500);
					}
				} catch (Exception e) {
					// stopped
				}
				socket.close();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stop() throws InterruptedException {
		if (thread != null) {
			thread.interrupt();
			thread.join();
			thread = null;
		}
	}

	static byte[] datagram(String ip, int port, int channels, String version, String user,
			String password, String uid) {
		ByteBuffer tlvs = ByteBuffer.allocate(4 + 8 + 4 + 32 + 4 + 64 + 4 + 32).order(ByteOrder.LITTLE_ENDIAN);
		String[] octets = ip.split("\\.");
		tlvs.putShort((short) 1).putShort((short) 8);
		for (int i = 3; i >= 0; i--)
			tlvs.put((byte) Integer.parseInt(octets[i]));
		tlvs.putShort((short) port).putShort((short) channels);
		tlvs.putShort((short) 2).putShort((short) 32).put(text(version));
		tlvs.putShort((short) 6).putShort((short) 64).put(text(user)).put(text(password));
		tlvs.putShort((short) 25).putShort((short) 32).put(text(uid));
		ByteBuffer out = ByteBuffer.allocate(16 + tlvs.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(1).putInt(tlvs.capacity()).put(new byte[8]).put(tlvs.array());
		return out.array();
	}

	private static byte[] text(String s) {
		byte[] b = new byte[32];
		byte[] t = s.getBytes();
		System.arraycopy(t, 0, b, 0, Math.min(t.length, 31));
		return b;
	}

	public static void main(String[] args) throws Exception {
		start(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4], args[5],
				args[6]);
		thread.join();
	}
}

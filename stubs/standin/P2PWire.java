package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The wire between the P2P SDK stand-in (com.tutk.IOTC) and standin.P2PDevice: one TCP connection
 * per IOTC session or AV channel. Its first message is SESSION (data = UID) or LOGIN (type = IOTC
 * channel, info = {1} for the app's own AV server (talk), data = UID\0account\0password), answered
 * by the same kind with type = 0 or a vendor error code. Then IOCTRL (type = IO type, data = body),
 * VIDEO and AUDIO (info = FRAMEINFO, data = frame). A message: kind u8, type i32, info u16+bytes,
 * data i32+bytes.
 */
public class P2PWire {
	public static final int SESSION = 0, LOGIN = 1, IOCTRL = 2, VIDEO = 3, AUDIO = 4;
	public final int kind, type;
	public final byte[] info, data;

	public P2PWire(int kind, int type, byte[] info, byte[] data) {
		this.kind = kind;
		this.type = type;
		this.info = info == null ? new byte[0] : info;
		this.data = data == null ? new byte[0] : data;
	}

	public static P2PWire read(DataInputStream in) throws IOException {
		int kind = in.readUnsignedByte(), type = in.readInt();
		byte[] info = new byte[in.readUnsignedShort()];
		in.readFully(info);
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new P2PWire(kind, type, info, data);
	}

	public void write(DataOutputStream out) throws IOException {
		synchronized (out) {
			out.writeByte(kind);
			out.writeInt(type);
			out.writeShort(info.length);
			out.write(info);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}
}

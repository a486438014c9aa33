/*
 * Feeds hand-built device packets to EyeProtocolParser and records each callback through a dynamic
 * proxy. packet() lays out the bytes, and parse() runs one parse over a byte range and checks
 * where the read position ends. The tests expect nothing to be reported until a packet is
 * complete, one packet per call, and ErronData for over-long packets or TLVs.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parser's framing rules: whole packets only, several per read, and the 16-bit length limit. */
@RunWith(RobolectricTestRunner.class)
public class EyeProtocolParserTest {
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Each callback is recorded by method name, and the frame-data callbacks also get args[1] and
	 * args[2] appended as offset+length.
	 */
	private final EyeProtocolParser parser = new EyeProtocolParser((EyeProtocolParser.EyeProtocolParserCallBack) Proxy
			.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EyeProtocolParser.EyeProtocolParserCallBack.class },
					(proxy, method, args) -> {
						calls.add(method.getName() + (method.getName().endsWith("FrameData") ? " " + args[1] + "+" + args[2] : ""));
						return null;
					}));

	/** A device's packet: big-endian packet_length (4 + TLVs), little-endian seq, TLVs of type, length, value. */
	private static byte[] packet(int packetLength, Object... tlvs) {
		int size = 8;
		for (int i = 1; i < tlvs.length; i += 2) {
			size += 4 + ((byte[]) tlvs[i]).length;
		}
		ByteBuffer b = ByteBuffer.allocate(size);
		// With packetLength 0 the size is used minus the 4-byte length field: two 4-byte TLVs give
		// 8 + 16 = 24 bytes and a length of 20. ByteBuffer starts big-endian, so only the length
		// field is big-endian.
		b.putInt(packetLength > 0 ? packetLength : size - 4).order(ByteOrder.LITTLE_ENDIAN).putInt(1);
		for (int i = 0; i < tlvs.length; i += 2) {
			byte[] value = (byte[]) tlvs[i + 1];
			b.putShort(((Integer) tlvs[i]).shortValue()).putShort((short) value.length).put(value);
		}
		return b.array();
	}

	private EyeProtocolParser.ParserState parse(byte[] buffer, int from, int to, int newPosRead) {
		EyeParseParam param = new EyeParseParam(buffer, from, to);
		EyeProtocolParser.ParserState state = parser.parse(param);
		assertEquals(newPosRead, param.getNewPosRead());
		return state;
	}

	@Test
	public void parsesWholePacketsOnlyAndSeveralInOneRead() {
		byte[] a = packet(0, 40, new byte[] { 5, 0, 0, 0 }, 42, new byte[] { 1, 0, 0, 0 });
		byte[] b = packet(0, 99, new byte[12], 100, new byte[1000]);
		byte[] both = ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();

		// Packet a is one byte short here, so nothing is reported and the read position stays at
		// 0.
		assertEquals(EyeProtocolParser.ParserState.ParserStateNone, parse(both, 0, a.length - 1, 0));
		assertEquals("[]", calls.toString());
		// With both packets present, one call consumes only a and leaves newPosRead at a.length.
		assertEquals(EyeProtocolParser.ParserState.ParserStateSuc, parse(both, 0, both.length, a.length));
		assertEquals("[OnVersionInfoResponse, OnLoginResponse]", calls.toString());
		assertEquals(EyeProtocolParser.ParserState.ParserStateNone, parse(both, a.length, both.length - 1, a.length));
		assertEquals(EyeProtocolParser.ParserState.ParserStateSuc, parse(both, a.length, both.length, both.length));
		// The I-frame value starts after b's 8-byte header, the 16 bytes of TLV 99 (4 + 12) and
		// the 4-byte header of TLV 100.
		assertEquals("[OnVersionInfoResponse, OnLoginResponse, OnVideoFrameInfo, OnVideoIFrameData "
				+ (a.length + 8 + 16 + 4) + "+1000]", calls.toString());
	}

	@Test
	public void rejectsPacketsLongerThan65535() {
		// A value of 65527 bytes makes the length field 4 + 4 + 65527 = 65535, and its data starts
		// at byte 12.
		byte[] longest = packet(0, 101, new byte[65535 - 4 - 4]);
		assertEquals(EyeProtocolParser.ParserState.ParserStateSuc, parse(longest, 0, longest.length, longest.length));
		assertEquals("[OnVideoPFrameData 12+65527]", calls.toString());

		byte[] tooLong = packet(65536, 101, new byte[65536 - 4 - 4]);
		assertEquals(EyeProtocolParser.ParserState.ParserStateErrDate, parse(tooLong, 0, tooLong.length, 0));
		// A declared length of 18 leaves room for a 10-byte value, but the TLV claims 20 bytes.
		byte[] tlvTooLong = packet(4 + 4 + 10, 101, new byte[20]);
		assertEquals(EyeProtocolParser.ParserState.ParserStateErrDate, parse(tlvTooLong, 0, tlvTooLong.length, 0));
		assertEquals("[OnVideoPFrameData 12+65527, ErronData, ErronData]", calls.toString());
	}
}

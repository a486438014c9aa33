/*
 * Turns request fields into complete OWSP packets. Each builder fills a zeroed little-endian
 * ByteBuffer or a TLV_V_* struct to the exact value size, then createPacket prefixes the packet
 * and TLV headers and joins the three parts. Helpers keep the field rules: fixed-size NUL-padded
 * strings, 12-byte timestamps, channel masks built from 1-based channel numbers. Builders that
 * serialize through a stream return null on IOException, so callers must check for null before
 * sending.
 */
package com.video.h264;

import com.torbenix.p2p.OWSP_DateTime;
import com.torbenix.p2p.OwspPacketHeader;
import com.torbenix.p2p.TLV_HEADER;
import com.torbenix.p2p.TLV_V_AlarmControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Builds the OWSP packets sent to the device: OwspPacketHeader{4 + 4 + len, seq}, one
 * TLV_HEADER{type, len} and the value. Ints and shorts in a value are little-endian, strings are
 * fixed-size NUL-padded fields, channel numbers in masks count from 1 (channel n = bit n-1).
 */
public class EyeProtocolPacker {

	private static byte[] createPacket(int tlvType, byte[] value, int seq) {
		// The TLV length counts only the value; the packet length adds 4 and the TLV header size.
		// With a 4-byte TLV header, a 60-byte login value gives packet_length 68.
		TLV_HEADER tlvHeader = new TLV_HEADER();
		tlvHeader.tlv_type = (short) tlvType;
		tlvHeader.tlv_len = value.length;
		OwspPacketHeader packetHeader = new OwspPacketHeader();
		packetHeader.packet_length = 4 + TLV_HEADER.GetStructSize() + value.length;
		packetHeader.packet_seq = seq;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(packetHeader.serialize());
			baos.write(tlvHeader.serialize());
			baos.write(value);
		} catch (IOException e) {
			// A failed write yields null instead of a partial packet.
			return null;
		}
		return baos.toByteArray();
	}

	private static ByteBuffer value(int size) {
		// allocate zero-fills, so any bytes a builder leaves unwritten go out as 0; that is how
		// the reserve tails are produced.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * s.getBytes() uses the platform default charset. The bytes are cut at size with no
	 * terminator, and null leaves the field all zeros: "admin" in 32 bytes becomes 5 bytes and 27
	 * NULs.
	 */
	private static void putString(ByteBuffer b, String s, int size) {
		byte[] field = new byte[size];
		if (s != null) {
			byte[] bytes = s.getBytes();
			System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
		}
		b.put(field);
	}

	// 时间: 年(2) 月 日 时 分 秒 保留 微秒(4), 共12字节
	private static void putTime(ByteBuffer b, OWSP_DateTime t) {
		// A null time is written from a freshly constructed OWSP_DateTime, so both search and
		// playback always emit the full 12 bytes.
		if (t == null) {
			t = new OWSP_DateTime();
		}
		// Each component is narrowed to its wire width, so month through second keep only their
		// low 8 bits.
		b.putShort((short) t.m_year).put((byte) t.m_month).put((byte) t.m_day).put((byte) t.m_hour)
				.put((byte) t.m_minute).put((byte) t.m_second).put((byte) 0).putInt(t.m_microsecond);
	}

	/**
	 * Channel n sets bit n-1; numbers outside 1..32 are skipped and duplicates are harmless. {1,
	 * 3} gives 0b101 = 5; null or empty gives 0.
	 */
	public static long getChannelMask(byte[] channels) {
		long mask = 0;
		if (channels != null) {
			for (byte channel : channels) {
				if (channel >= 1 && channel <= 32) {
					mask |= 1L << (channel - 1);
				}
			}
		}
		return mask;
	}

	// 登录(新): user[32] password[16] deviceId channelMask streamType dataType reserve[2], 60字节
	public static byte[] createUserPassPacket(String deviceInfo, String user, String pass, byte[] channels,
			int streamType, int dataType, int seq) {
		// 32 + 16 + 4 + 4 + 1 + 1 = 58 bytes are written; the last 2 stay zero to reach 60.
		ByteBuffer b = value(60);
		putString(b, user, 32);
		putString(b, pass, 16);
		// The device id is sent as 0. Narrowing the mask to int keeps channels 1..32, and channel
		// 32 becomes the sign bit.
		b.putInt(0).putInt((int) getChannelMask(channels)).put((byte) streamType).put((byte) dataType);
		return createPacket(41, b.array(), seq);
	}

	// 登录(旧): user[32] password[16] deviceId channel(从0开始) reserve[3], 56字节
	public static byte[] createUserPassPacketOld(String deviceInfo, String user, String pass, byte channel, int seq) {
		// 32 + 16 + 4 + 1 = 53 bytes are written, leaving 3 zero reserve bytes of the 56.
		ByteBuffer b = value(56);
		putString(b, user, 32);
		putString(b, pass, 16);
		b.putInt(0).put(channel);
		return createPacket(41, b.array(), seq);
	}

	// the same login in four writes: packet header, TLV header, user + password, the rest
	private static byte[][] split(byte[] packet) {
		// The cuts assume an 8-byte packet header and a 4-byte TLV header, so bytes 12-60 are
		// exactly user[32] and password[16]. The new login leaves 12 bytes in the last piece, the
		// old one 8.
		return new byte[][] { Arrays.copyOfRange(packet, 0, 8), Arrays.copyOfRange(packet, 8, 12),
				Arrays.copyOfRange(packet, 12, 60), Arrays.copyOfRange(packet, 60, packet.length) };
	}

	public static byte[][] createUserPassPacketNewSend(String user, String pass, byte[] channels, int streamType,
			int dataType, int seq) {
		// deviceInfo is passed as null; these variants return the same bytes as the single-packet
		// builders, only split into four arrays.
		return split(createUserPassPacket(null, user, pass, channels, streamType, dataType, seq));
	}

	public static byte[][] createUserPassPacketNewSendOld(String user, String pass, byte channel, int streamType,
			int dataType, int seq) {
		return split(createUserPassPacketOld(null, user, pass, channel, seq));
	}

	// 查找录像: deviceId channelMask type startIndex count start end, 44字节
	public static byte[] createSearchRecordReqPack(int deviceId, int channelMask, int type, int startIndex, int count,
			OWSP_DateTime start, OWSP_DateTime end, int seq) {
		// Five ints (20 bytes) plus two 12-byte times fill all 44 bytes, so no reserve is left.
		ByteBuffer b = value(44).putInt(deviceId).putInt(channelMask).putInt(type).putInt(startIndex).putInt(count);
		putTime(b, start);
		putTime(b, end);
		return createPacket(333, b.array(), seq);
	}

	// 获取配置: deviceId channel reserve[3], 8字节
	public static byte[] createConfigReqPack(byte channel, int tlvType, int seq) {
		// Writes device id 0 and the channel; the 3 reserve bytes stay zero. The caller picks
		// which config the TLV type requests.
		return createPacket(tlvType, value(8).putInt(0).put(channel).array(), seq);
	}

	public static byte[] createConfigReqPack2(byte channel, int tlvType, int seq) {
		return createConfigReqPack(channel, tlvType, seq);
	}

	// 色彩设置: deviceId channel contrast brightness hue saturation sharpness reserve[2], 12字节
	public static byte[] createColorConfigPack(int deviceId, byte channel, byte contrast, byte brightness, byte hue,
			byte saturation, byte sharpness, byte[] reserve, int seq) {
		// put(reserve, 0, 2) throws IndexOutOfBoundsException when reserve holds fewer than 2
		// bytes; extra bytes are ignored.
		ByteBuffer b = value(12).putInt(deviceId).put(channel).put(contrast).put(brightness).put(hue)
				.put(saturation).put(sharpness).put(reserve, 0, 2);
		return createPacket(301, b.array(), seq);
	}

	// 网络设置: deviceId hostIP[4] hostName[32] gateway[4] dns[4] dns2[4] mask[4] 4个端口 mac[6] bitrate IPMode, 72字节
	public static byte[] createNetConfigPack(byte deviceId, byte[] hostIP, String hostName, byte[] gateway,
			byte[] dns, byte[] dns2, byte[] mask, short tcpPort, short udpPort, short httpPort, short mobilePort,
			byte[] mac, byte bitrate, byte ipMode, int seq) {
		// The byte device id widens with sign to an int, so -1 becomes 0xFFFFFFFF. Each array must
		// hold at least its field width, or put throws.
		ByteBuffer b = value(72).putInt(deviceId).put(hostIP, 0, 4);
		putString(b, hostName, 32);
		b.put(gateway, 0, 4).put(dns, 0, 4).put(dns2, 0, 4).put(mask, 0, 4);
		// Ports go out as little-endian shorts in the order tcp, udp, http, mobile; together with
		// mac, bitrate and ipMode this ends at byte 72.
		b.putShort(tcpPort).putShort(udpPort).putShort(httpPort).putShort(mobilePort);
		b.put(mac, 0, 6).put(bitrate).put(ipMode);
		return createPacket(309, b.array(), seq);
	}

	public static byte[] createSystemConfig(int deviceId, byte[] deviceName, byte hdOverwrite, byte videoFormat,
			byte language, byte dateFormat, byte timeFormat, byte[] reserve, int seq) {
		TLV_V_System system = new TLV_V_System();
		system.deviceId = deviceId;
		if (deviceName != null) {
			// At most 32 name bytes are copied; a shorter name leaves the rest of
			// system.deviceName as it was.
			System.arraycopy(deviceName, 0, system.deviceName, 0, Math.min(deviceName.length, 32));
		}
		system.hdOverwrite = hdOverwrite;
		system.videoFormat = videoFormat;
		system.language = language;
		system.dateFormat = dateFormat;
		system.timeFormat = timeFormat;
		// A null reserve keeps whatever TLV_V_System holds by default.
		if (reserve != null) {
			system.reserve = reserve;
		}
		try {
			return createPacket(311, system.serialize(), seq);
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] createAlarmControlPack(int deviceId, byte channel, byte command, byte mode, byte reserve,
			int seq) {
		TLV_V_AlarmControl alarm = new TLV_V_AlarmControl();
		alarm.deviceId = deviceId;
		alarm.channel = channel;
		alarm.command = command;
		alarm.mode = mode;
		alarm.reserve = reserve;
		try {
			return createPacket(341, alarm.serialize(), seq);
		} catch (IOException e) {
			return null;
		}
	}

	// 云台控制: deviceId channel action(OWSP_ACTIONCode) speed reserve, 8字节
	public static byte[] createPTZPack(byte channel, int action, int speed, int seq) {
		return createPacket(51, value(8).putInt(0).put(channel).put((byte) action).put((byte) speed).array(), seq);
	}

	// 切换通道: srcChannel dstChannel reserve[2] (从0开始)
	public static byte[] createChannelSwitchPack(byte srcChannel, byte dstChannel, int seq) {
		return createPacket(64, value(4).put(srcChannel).put(dstChannel).array(), seq);
	}

	// 停止通道码流: videoChannel audioChannel reserve[2]
	public static byte[] createStopChannelStreamPack(byte videoChannel, byte audioChannel, int seq) {
		return createPacket(66, value(4).put(videoChannel).put(audioChannel).array(), seq);
	}

	public static byte[] createChannelGroupSwitchPack(byte[] srcChannels, byte[] dstChannels, int seq) {
		TLV_V_SwitchChannelGroupRequest request = new TLV_V_SwitchChannelGroupRequest();
		// Both masks come from 1-based channel lists, so channels outside 1..32 are dropped
		// silently.
		request.sourceChannelMask = getChannelMask(srcChannels);
		request.destChannelMask = getChannelMask(dstChannels);
		try {
			return createPacket(350, request.serialize(), seq);
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] createAddChannelStreamPack(byte[] channels, byte dataType, int seq) {
		TLV_V_AddChannelStreamRequest request = new TLV_V_AddChannelStreamRequest();
		request.channelMask = getChannelMask(channels);
		request.dataType = dataType;
		try {
			return createPacket(352, request.serialize(), seq);
		} catch (IOException e) {
			return null;
		}
	}

	// 对讲请求: channel onOff reserve[2]
	public static byte[] createTalkPack(byte channel, boolean on, int seq) {
		// On/off travels as 1 or 0 in the second byte; the two reserve bytes stay zero.
		return createPacket(331, value(4).put(channel).put((byte) (on ? 1 : 0)).array(), seq);
	}

	// 上行语音数据
	public static byte[] createAudioDataPack(byte[] data, int len, int seq) {
		// Only the first len bytes are sent; if len exceeds data.length, copyOf pads the rest with
		// zeros.
		return createPacket(98, Arrays.copyOf(data, len), seq);
	}

	// 录像回放: deviceId channel command reserve[2] fileName[64] start end, 96字节
	public static byte[] createPlayRecordPack(int deviceId, byte channel, int command, String fileName,
			OWSP_DateTime start, OWSP_DateTime end, int seq) {
		// The command is narrowed to one byte; two zero reserve bytes align the file name to
		// offset 8. The total is 8 + 64 + 12 + 12 = 96 bytes.
		ByteBuffer b = value(96).putInt(deviceId).put(channel).put((byte) command).putShort((short) 0);
		putString(b, fileName, 64);
		putTime(b, start);
		putTime(b, end);
		return createPacket(336, b.array(), seq);
	}
}

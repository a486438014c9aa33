/*
 * Decodes the 12-byte colour TLV value (4 + 1 + 5 + 2) at iReadBefore into fields, throwing
 * EOFException when fewer bytes remain.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 色彩配置 (TLV 402, same body as the 301 set request), 12 bytes: device id, channel, contrast,
 * brightness, hue, saturation, sharpness (one unsigned byte each), reserve[2].
 */
public class TLV_V_CameraColorResponse {
	public int deviceId;
	public byte channel;
	public int contrast;
	public int brightness;
	public int hue;
	public int saturation;
	public int sharpness;
	public byte[] reserve = new byte[2];

	public static TLV_V_CameraColorResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_CameraColorResponse daHead = new TLV_V_CameraColorResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 4);
		daHead.deviceId = MyUtil.bytes2int(testbyte);
		daHead.channel = dis.readByte();
		// readUnsignedByte keeps the five picture settings in 0..255: a wire byte 0xC8 gives 200,
		// where readByte would give -56. The channel above stays a signed byte.
		daHead.contrast = dis.readUnsignedByte();
		daHead.brightness = dis.readUnsignedByte();
		daHead.hue = dis.readUnsignedByte();
		daHead.saturation = dis.readUnsignedByte();
		daHead.sharpness = dis.readUnsignedByte();
		dis.readFully(daHead.reserve);
		dis.close();
		return daHead;
	}
}

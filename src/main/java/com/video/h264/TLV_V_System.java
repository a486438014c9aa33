/*
 * Packs system settings into a fixed 44-byte record: deviceId as four bytes from int2bytes
 * reordered by ChangeByteOrder, then 32 bytes of deviceName, five one-byte settings and three
 * reserve bytes.
 */
package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_System {
	int deviceId;
	byte[] deviceName = new byte[32];
	byte hdOverwrite;
	byte videoFormat;
	byte language;
	byte dateFormat;
	byte timeFormat;
	byte[] reserve = new byte[3];

	public static int GetStructSize() {
		return 44;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId), 4), 0, 4);
		// deviceName needs at least 32 bytes and reserve at least 3, or write throws
		// IndexOutOfBoundsException; longer arrays are cut to fit.
		dos.write(deviceName, 0, 32);
		dos.writeByte(hdOverwrite);
		dos.writeByte(videoFormat);
		dos.writeByte(language);
		dos.writeByte(dateFormat);
		dos.writeByte(timeFormat);
		dos.write(reserve, 0, 3);

		baos.close();
		dos.close();
		return baos.toByteArray();
	}
}

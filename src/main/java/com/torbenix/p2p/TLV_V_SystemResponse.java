/*
 * Decodes the system-config TLV value at iReadBefore into a device id, a raw 32-byte name and five
 * single-byte settings. It reads 41 bytes; the three reserve bytes at the end are left unread.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 系统配置 (TLV 420/422, same body as the 311 set request, com.video.h264.TLV_V_System), 44 bytes:
 * device id, name[32], hdOverwrite, videoFormat, language, dateFormat, timeFormat, reserve[3].
 */
public class TLV_V_SystemResponse {
	public int deviceId;
	public byte[] deviceName = new byte[32];
	public byte hdOverwrite;
	public byte videoFormat;
	public byte language;
	public byte dateFormat;
	public byte timeFormat;

	public static TLV_V_SystemResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_SystemResponse daHead = new TLV_V_SystemResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 4);
		daHead.deviceId = MyUtil.bytes2int(testbyte);
		// The name stays raw, NUL-padded bytes.
		dis.readFully(daHead.deviceName);
		// Each setting is a signed byte, copied without range checks.
		daHead.hdOverwrite = dis.readByte();
		daHead.videoFormat = dis.readByte();
		daHead.language = dis.readByte();
		daHead.dateFormat = dis.readByte();
		daHead.timeFormat = dis.readByte();
		dis.close();
		return daHead;
	}
}

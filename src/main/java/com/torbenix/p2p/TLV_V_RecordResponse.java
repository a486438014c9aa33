/*
 * Decodes the 178-byte record or motion-detect TLV value at iReadBefore: a 4-byte device id, four
 * single bytes, a 168-byte schedule and two trailing bytes.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 录像/移动侦测类配置 (TLV 404..412), 178 bytes: device id, fps, quality, audio, mode,
 * schedule[7*24], resolution, bitrate.
 */
public class TLV_V_RecordResponse {
	public int deviceId;
	public byte fps;
	public byte quality;
	public byte audio;
	public byte mode;
	/**
	 * 7 * 24 = 168 bytes, one per hour slot of each weekday; readFully fills the whole array or
	 * throws EOFException.
	 */
	public byte[] schedule = new byte[7 * 24];
	public byte resolution;
	public byte bitrate;

	public static TLV_V_RecordResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_RecordResponse daHead = new TLV_V_RecordResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 4);
		daHead.deviceId = MyUtil.bytes2int(testbyte);
		// These settings are signed bytes; values above 127 read negative unless masked with 0xff.
		daHead.fps = dis.readByte();
		daHead.quality = dis.readByte();
		daHead.audio = dis.readByte();
		daHead.mode = dis.readByte();
		dis.readFully(daHead.schedule);
		daHead.resolution = dis.readByte();
		daHead.bitrate = dis.readByte();
		dis.close();
		return daHead;
	}
}

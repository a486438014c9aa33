/*
 * Decodes one 104-byte record-file TLV value from iReadBefore: a 64-byte raw name, three ints, two
 * 12-byte timestamps, the channel byte and 3 reserve bytes.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 录像文件信息 (TLV 335), 104 bytes: file name[64], device id, length (seconds), frames, start and
 * end time, channel (0-based), reserve[3]. A time is 12 bytes: year (2), month, day, hour, minute,
 * second, pad, microsecond (4).
 */
public class TLV_V_FileInfo {
	public byte[] fileName = new byte[64];
	public int deviceId;
	public int length;
	public int frames;
	public int Sm_year, Sm_month, Sm_day, Sm_hour, Sm_minute, Sm_second, Sm_microsecond;
	public int Em_year, Em_month, Em_day, Em_hour, Em_minute, Em_second, Em_microsecond;
	public byte channel;
	public byte[] reserve = new byte[3];

	public static TLV_V_FileInfo deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_FileInfo daHead = new TLV_V_FileInfo();
		byte[] testbyte = new byte[4];
		dis.readFully(daHead.fileName);
		dis.readFully(testbyte, 0, 4);
		daHead.deviceId = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.length = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.frames = MyUtil.bytes2int(testbyte);
		// t collects both timestamps, seven slots each: 0-6 the start, 7-13 the end, in year,
		// month, day, hour, minute, second, microsecond order.
		int[] t = new int[14];
		// Two passes, i = 0 and i = 7, each consuming exactly 12 bytes, so the second pass lands
		// on the end time without any offset arithmetic.
		for (int i = 0; i < 14; i += 7) {
			dis.readFully(testbyte, 0, 2);
			// Masking keeps the year unsigned: wire bytes forming 0xFFFF give 65535, not -1.
			t[i] = MyUtil.bytes2short(testbyte) & 0xffff;
			// j = 1..5 reads month, day, hour, minute, second, one unsigned byte each.
			for (int j = 1; j < 6; j++) {
				t[i + j] = dis.readUnsignedByte();
			}
			// Skips the pad byte between seconds and microseconds; without it every later field
			// would shift by one.
			dis.readByte();
			dis.readFully(testbyte, 0, 4);
			t[i + 6] = MyUtil.bytes2int(testbyte);
		}
		daHead.Sm_year = t[0]; daHead.Sm_month = t[1]; daHead.Sm_day = t[2]; daHead.Sm_hour = t[3];
		daHead.Sm_minute = t[4]; daHead.Sm_second = t[5]; daHead.Sm_microsecond = t[6];
		daHead.Em_year = t[7]; daHead.Em_month = t[8]; daHead.Em_day = t[9]; daHead.Em_hour = t[10];
		daHead.Em_minute = t[11]; daHead.Em_second = t[12]; daHead.Em_microsecond = t[13];
		// The channel follows both timestamps and is signed; by the layout it counts from 0.
		daHead.channel = dis.readByte();
		dis.readFully(daHead.reserve);
		dis.close();
		return daHead;
	}
}

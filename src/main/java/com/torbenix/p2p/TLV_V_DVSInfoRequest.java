/*
 * Copies the 68-byte device-info TLV value (16 + 16 + 32 + 4) from iReadBefore into raw byte
 * arrays and a channel count.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 设备信息 (TLV 70/71), 68 bytes: company[16], device id[16], device name[32], channel count.
 */
public class TLV_V_DVSInfoRequest {
	public byte[] companyIdentity = new byte[16];
	public byte[] equipmentIdentity = new byte[16];
	public byte[] equipmentName = new byte[32];
	public int channleNumber;

	public static TLV_V_DVSInfoRequest deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_DVSInfoRequest daHead = new TLV_V_DVSInfoRequest();
		byte[] testbyte = new byte[4];
		// Identity and name stay raw, NUL-padded bytes with no charset decoding; callers trim and
		// decode them.
		dis.readFully(daHead.companyIdentity);
		dis.readFully(daHead.equipmentIdentity);
		dis.readFully(daHead.equipmentName);
		// The scratch buffer is used only for the final 4-byte channel count.
		dis.readFully(testbyte, 0, 4);
		daHead.channleNumber = MyUtil.bytes2int(testbyte);
		dis.close();
		return daHead;
	}
}

package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 云台控制应答 (TLV 52), 4 bytes: result (1 成功), reserve.
 */
class TLV_V_PTZControlResponse {
	short result;
	short reserve;

	public static TLV_V_PTZControlResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_PTZControlResponse daHead = new TLV_V_PTZControlResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 2);
		daHead.result = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.reserve = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 开始传输数据应答 (TLV 45), 4 bytes: result (1 成功), reserve.
 */
class TLV_V_StreamDataResponse {
	short result;
	short reserve;

	public static TLV_V_StreamDataResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_StreamDataResponse daHead = new TLV_V_StreamDataResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 2);
		daHead.result = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.reserve = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

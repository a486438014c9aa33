/*
 * Reads the 4-byte set-config reply at iReadBefore, giving the result short and its reserve short,
 * and throws EOFException on a shorter value.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 配置设置应答 (TLV 312), 4 bytes: result (1 成功), reserve.
 */
public class TLV_V_ConfigResponse {
	public short result;
	public short reserve;

	public static TLV_V_ConfigResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_ConfigResponse daHead = new TLV_V_ConfigResponse();
		byte[] testbyte = new byte[4];
		// Only the first two of the four scratch bytes are refilled per field; the result is
		// signed, so compare it with small codes only.
		dis.readFully(testbyte, 0, 2);
		daHead.result = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.reserve = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

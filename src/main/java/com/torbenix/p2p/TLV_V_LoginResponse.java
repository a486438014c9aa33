/*
 * Reads the 4-byte login reply at iReadBefore into a result short and a reserve short, throwing
 * EOFException if fewer bytes remain.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 登录应答 (TLV 42), 4 bytes: result (1 成功, otherwise a Command._RESPONSECODE_* code), reserve.
 */
public class TLV_V_LoginResponse {
	public short result;
	public short reserve;

	public static TLV_V_LoginResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_LoginResponse daHead = new TLV_V_LoginResponse();
		byte[] testbyte = new byte[4];
		// Each short refills only scratch bytes 0-1; the result is signed, so codes above 32767
		// would read as negative.
		dis.readFully(testbyte, 0, 2);
		daHead.result = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.reserve = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

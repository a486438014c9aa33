/*
 * Decodes the 4-byte alarm control reply, which starts iReadBefore bytes into a buffer. It
 * contains a 2-byte result (0 means success) and a 2-byte reserved field, both read through
 * MyUtil.bytes2short.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TLV_V_AlarmControlResponse
{
	public short result; // 0, 成功.
	public short reserve; // 保留

	public static int GetStructSize()
	{
		// 2 + 2 bytes.
		return 4;
	}
	// 反序列化返回一个结构体
	public static TLV_V_AlarmControlResponse deserialize(byte[] data,
			int iReadBefore) throws IOException
	{
		// 利用字节数组构建字节输入流数据输入流
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		// 用字节数组流里的数据填充对象成员变量
		TLV_V_AlarmControlResponse daHead = new TLV_V_AlarmControlResponse();
		MyUtil m_util =  new MyUtil();
		// Consumes the preceding bytes, so both shorts are read from offset iReadBefore.
		dis.read(data, 0, iReadBefore);
		byte[] testbyte = new byte[2];
		dis.read(testbyte, 0, 2);
		daHead.result = m_util.bytes2short(testbyte);
		// The same 2-byte buffer is refilled for the second field.
		dis.read(testbyte, 0, 2);
		daHead.reserve = m_util.bytes2short(testbyte);
		bais.close();
		dis.close();

		return daHead;
	}
}

/*
 * Decodes the 10-byte reply to an add-channel-stream request, which starts iReadBefore bytes into
 * a buffer: a 2-byte result, a 4-byte channel mask and a 4-byte reserved field, each converted by
 * MyUtil.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// 创建新通道码流回应
public class TLV_V_AddChannelStreamResponse
{
	public short result; // 0, 成功, 其他值代表失败.
	public int currentChannelMask; // 每位代表通道, 1允许, 0禁止. 最低位为第0通道.
	public int reserve; // 保留

	public static int GetStructSize()
	{
		// 2 + 4 + 4 bytes.
		return 10;
	}
	// 反序列化返回一个结构体
	public static TLV_V_AddChannelStreamResponse deserialize(byte[] data,
			int iReadBefore) throws IOException
	{
		// 利用字节数组构建字节输入流数据输入流
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		// 用字节数组流里的数据填充对象成员变量
		TLV_V_AddChannelStreamResponse daHead = new TLV_V_AddChannelStreamResponse();
		MyUtil m_util = new MyUtil();
		// Consumes the bytes in front of this structure, so reading starts at offset iReadBefore.
		dis.read(data, 0, iReadBefore);
		byte[] testbyte = new byte[4];
		// The 4-byte buffer is reused, and only its first two bytes are refilled for the short
		// result.
		dis.read(testbyte, 0, 2);
		daHead.result = m_util.bytes2short(testbyte);
		
		dis.read(testbyte, 0, 4);
		// Bit n set means channel n is allowed; for example, a mask of 5 allows channels 0 and 2.
		daHead.currentChannelMask = m_util.bytes2int(testbyte);
		
		dis.read(testbyte, 0, 4);
		daHead.reserve = m_util.bytes2int(testbyte);

		bais.close();
		dis.close();

		return daHead;
	}
}

/*
 * Serializes the 268-byte alarm push settings: device index, a 256-byte server URL, a 4-byte
 * server IP, the port, the enable flag and a reserve byte. The numeric fields go through MyUtil's
 * byte-order change, while the URL and IP bytes are written as stored.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 设置告警推送参数
class TLV_V_AlarmPushConfi
{
	int deviceId; // 设备index
	byte[] serverUrl = new byte[256]; // NPC服务器URL
	byte[] serverIP = new byte[4]; // NPC服务器IP地址
	short serverPort; // NPC服务器端口号
	byte enable; // 是否开启推送功能
	byte reserve; // 保留

	public static int GetStructSize()
	{
		// 4 + 256 + 4 + 2 + 1 + 1 bytes.
		return 268;
	}
	// 将对象序列化成字节数组
	public byte[] serialize() throws IOException
	{
		// 构建字节数组输出流和数据输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// 将成员变量写进字节数组输出流
		MyUtil m_util = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId), 4), 0, 4);
		// Exactly 256 and 4 bytes are written, so both arrays must keep at least those lengths, or
		// write throws IndexOutOfBoundsException; unset URL bytes go out as zeros.
		dos.write(serverUrl, 0, 256);
		dos.write(serverIP, 0, 4);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(serverPort),2), 0, 2);
		dos.writeByte(enable);
		dos.writeByte(reserve);
		baos.close();
		dos.close();
		return baos.toByteArray();
	}
}

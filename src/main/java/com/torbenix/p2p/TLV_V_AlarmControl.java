/*
 * Builds the 8-byte alarm control request. The 4-byte device index is converted by MyUtil,
 * followed by channel, alarm type, mode and reserve as single bytes, in that order.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 告警控制
public class TLV_V_AlarmControl {

	public int deviceId; // 设备index. 设备唯一编号
	public byte channel; // 通道号
	public byte command; // 告警类型
	public byte mode; // 模式
	public byte reserve; // 保留

	public static int GetStructSize() {
		// 4 + 1 + 1 + 1 + 1 bytes, matching what serialize writes.
		return 8;
	}

	// 将对象序列化成字节数组
	public byte[] serialize() throws IOException {
		// 构建字节数组输出流和数据输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// 将成员变量写进字节数组输出流
		MyUtil m_util  = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId), 4), 0, 4);
		// Single bytes need no byte-order change; writeByte keeps the low 8 bits.
		dos.writeByte(channel);
		dos.writeByte(command);
		dos.writeByte(mode);
		dos.writeByte(reserve);

		baos.close();
		dos.close();

		return baos.toByteArray();
	}
}

/*
 * Serializes the 28-byte audio encoder settings for one channel of a device. The layout is the
 * device index, the channel byte with three reserve bytes, sample rate and bitrate as 4-byte ints,
 * then six 2-byte format fields. Each multi-byte field passes through MyUtil's byte-order change,
 * and the byte layout follows the write order in serialize.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_AudioEncode
{

	int deviceId; // 设备index
	byte channel; // 音频通道号
	byte[] reserve = new byte[3]; // 保留位
	int samplesPerSecond; // 采样率, 单位hz
	int audiobitrate; // 编码器码流kbps
	short waveFormat; // 编码算法
	short channelNumber; // 声道数量, 1单声道，2双声道
	/**
	 * In the usual wave-format convention this is channelNumber × bitsPerSample / 8; for example,
	 * 16-bit mono gives 2.
	 */
	short blockAlign; // 单个采样数据的大小
	short bitsPerSample; // 量化比特
	short frameInterval; // 音频包的间隔
	short audioreserve; // 保留位

	public static int GetStructSize()
	{
		// 4 + 1 + 3 + 4 + 4 + 6 × 2 = 28 bytes.
		return 28;
	}
	// 将对象序列化成字节数组
	public byte[] serialize() throws IOException {
		// 构建字节数组输出流和数据输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// 将成员变量写进字节数组输出流
		MyUtil m_util = new MyUtil();
		
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId), 4), 0, 4);
		dos.writeByte(channel);
		// The three reserve bytes pad the channel byte out to 4, so samplesPerSecond starts at
		// offset 8; reserve must hold at least 3 bytes.
		dos.write(reserve, 0, 3);
		
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(samplesPerSecond), 4), 0, 4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(audiobitrate), 4), 0, 4);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(waveFormat),2), 0, 2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(channelNumber),2), 0, 2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(blockAlign), 2), 0, 2);
		
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(bitsPerSample),2), 0, 2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(frameInterval), 2), 0, 2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(audioreserve), 2), 0, 2);

		baos.close();
		dos.close();

		return baos.toByteArray();
	}
}

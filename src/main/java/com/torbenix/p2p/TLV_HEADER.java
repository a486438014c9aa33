/*
 * Encodes and decodes the 4-byte header placed before a TLV value: a 2-byte type and a 2-byte
 * length of the value. serialize writes both fields through MyUtil's byte-order conversion.
 * deserialize skips iReadBefore bytes of the buffer, reads the header that follows, and rebuilds
 * the length as an unsigned value using the static bit helper get.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TLV_HEADER
{
	public short tlv_type; // TLV类型
	public int tlv_len; // TLV_V的长度

	/**
	 * Header size in bytes: 2 for the type plus 2 for the length.
	 */
	public static int GetStructSize()
	{
		return 4;
	}

	// 将对象序列化成字节数组
	public byte[] serialize() throws IOException
	{
		// 构建字节数组输出流和数据输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// 将成员变量写进字节数组流
		MyUtil m_util  = new MyUtil();
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(tlv_type), 2), 0, 2);
		// The cast keeps only the low 16 bits, so a length of 65536 would be written as 0.
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes((short)tlv_len), 2), 0, 2);

		baos.close();
		dos.close();

		return baos.toByteArray();
	}

	// 返回num中第which位的值(0或1)
	public static int get(byte num, int which)
	{
		int discriminator = 0;
		switch (which)
		{
			case 0:
				discriminator = 0x1;
				break;
			case 1:
				discriminator = 0x2;
				break;
			case 2:
				discriminator = 0x4;
				break;
			case 3:
				discriminator = 0x8;
				break;
			case 4:
				discriminator = 0x10;
				break;
			case 5:
				discriminator = 0x20;
				break;
			case 6:
				discriminator = 0x40;
				break;
			case 7:
				discriminator = 0x80;
				break;
		}
		return (num & discriminator) == 0 ? 0 : 1;
	}
	// 反序列化返回一个结构体
	public static TLV_HEADER deserialize(byte[] data, int iReadBefore)
			throws IOException
	{
		// 利用字节数组构建字节输入流数据输入流
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);

		// 用字节数组流里的数据填充对象成员变量
		TLV_HEADER daHead = new TLV_HEADER();
		MyUtil m_util =  new MyUtil();
		// Consumes the first iReadBefore bytes, so the header is read starting at that offset.
		dis.read(data, 0, iReadBefore);
		byte[] testbyte = new byte[2];
		dis.read(testbyte, 0, 2);
		daHead.tlv_type = m_util.bytes2short(testbyte);
		
		dis.read(testbyte, 0, 2);
		// This signed value is replaced below by the unsigned reconstruction.
		daHead.tlv_len = m_util.bytes2short(testbyte);

		// 按小端字节序逐位计算长度
		int byte1 = 0;
		int byte2 = 0;
		byte[] byte_2 = new byte[8];
		int i = 0;
		for (i = 0; i < 8; i++)
		{
			byte_2[i] = (byte) get(testbyte[0], 7 - i);
		}
		for (i = 0; i < 8; i++)
		{
			byte2 += byte_2[7 - i] * Math.pow(2, i);
		}
		byte[] byte_1 = new byte[8];
		for (i = 0; i < 8; i++)
		{
			byte_1[i] = (byte) get(testbyte[1], 7 - i);
		}
		for (i = 0; i < 8; i++)
		{
			byte1 += byte_1[7 - i] * Math.pow(2, i + 8);
		}
		daHead.tlv_len = byte1 + byte2;
		bais.close();
		dis.close();

		return daHead;
	}
}

package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Head of one TLV of a LAN-search datagram, 4 bytes, little-endian: short type, short len (bytes
 * of the value that follows).
 */
public class RCFG_TLV_HEAD
{
	public short type;
	public short len;

	/**
	 * This is the fixed wire size of the head. Every TLV value class skips this many bytes before
	 * reading its own fields.
	 */
	public static int GetStructSize()
	{
		return 4;
	}

	public static RCFG_TLV_HEAD deserialize(byte[] data, int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore,
				data.length - iReadBefore));
		RCFG_TLV_HEAD daHead = new RCFG_TLV_HEAD();
		byte[] testbyte = new byte[2];
		dis.readFully(testbyte);
		daHead.type = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte);
		// len stays a signed short, so a value length above 32767 reads as negative.
		daHead.len = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

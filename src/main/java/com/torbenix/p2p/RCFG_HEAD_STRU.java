package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Head of a LAN-search datagram (UDP 8001), 16 bytes, little-endian: int msg_type (1 = a device's
 * broadcast), int msgLength (bytes of the TLVs that follow), 8 reserved bytes. The TLVs follow as
 * RCFG_TLV_HEAD (type, len) and len bytes of value.
 */
public class RCFG_HEAD_STRU
{
	public int msg_type;
	public int msgLength;
	public byte[] reserve = new byte[8];

	public static int GetStructSize()
	{
		return 16;
	}

	public static RCFG_HEAD_STRU deserialize(byte[] data, int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore,
				data.length - iReadBefore));
		RCFG_HEAD_STRU daHead = new RCFG_HEAD_STRU();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte);
		// Each field goes through MyUtil.bytes2int, so byte order is whatever that method uses.
		daHead.msg_type = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte);
		daHead.msgLength = MyUtil.bytes2int(testbyte);
		dis.readFully(daHead.reserve);
		dis.close();
		return daHead;
	}
}

package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * TLV type 1 of a LAN-search datagram, read from the offset of its RCFG_TLV_HEAD: the 4-byte head,
 * then src_ip (4 bytes, the address as a little-endian int: 192.168.1.10 is {10,1,168,192}),
 * rtsp_port and chn_num (unsigned little-endian shorts). Value: 8 bytes.
 */
public class RCFG_TLV_BRO_BASEINFO_t
{
	public byte[] src_ip = new byte[4];
	public int rtsp_port;
	public int chn_num;

	public static RCFG_TLV_BRO_BASEINFO_t deserialize(byte[] data, int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore,
				data.length - iReadBefore));
		RCFG_TLV_BRO_BASEINFO_t daHead = new RCFG_TLV_BRO_BASEINFO_t();
		// Offsets are relative to the TLV head, so its 4 bytes are skipped before the value
		// fields.
		dis.skipBytes(RCFG_TLV_HEAD.GetStructSize());
		dis.readFully(daHead.src_ip);
		byte[] testbyte = new byte[2];
		dis.readFully(testbyte);
		// Masked to 0..65535 so that a port above 32767 (for example 0x9000 = 36864) does not come
		// out negative.
		daHead.rtsp_port = MyUtil.bytes2short(testbyte) & 0xffff;
		dis.readFully(testbyte);
		daHead.chn_num = MyUtil.bytes2short(testbyte) & 0xffff;
		dis.close();
		return daHead;
	}
}

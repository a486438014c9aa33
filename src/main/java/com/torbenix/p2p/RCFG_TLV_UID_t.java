package com.torbenix.p2p;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * TLV type 25 of a LAN-search datagram, read from the offset of its RCFG_TLV_HEAD: the 4-byte head,
 * then the P2P UID as text in the len bytes of the value (NUL-padded if shorter).
 */
public class RCFG_TLV_UID_t
{
	public byte[] UID;

	public static RCFG_TLV_UID_t deserialize(byte[] data, int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore,
				data.length - iReadBefore));
		RCFG_TLV_UID_t daHead = new RCFG_TLV_UID_t();
		// The head is parsed a second time from the same offset, only to get len for sizing UID.
		// The stream below still starts at the head.
		daHead.UID = new byte[RCFG_TLV_HEAD.deserialize(data, iReadBefore).len];
		dis.skipBytes(RCFG_TLV_HEAD.GetStructSize());
		dis.readFully(daHead.UID);
		dis.close();
		return daHead;
	}
}

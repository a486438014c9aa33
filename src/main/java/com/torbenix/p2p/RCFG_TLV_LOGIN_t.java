package com.torbenix.p2p;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * TLV type 6 of a LAN-search datagram, read from the offset of its RCFG_TLV_HEAD: the 4-byte head,
 * then login_username and login_password (32 bytes each, NUL-padded).
 */
public class RCFG_TLV_LOGIN_t
{
	public byte[] login_username = new byte[32];
	public byte[] login_password = new byte[32];

	public static RCFG_TLV_LOGIN_t deserialize(byte[] data, int iReadBefore) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore,
				data.length - iReadBefore));
		RCFG_TLV_LOGIN_t daHead = new RCFG_TLV_LOGIN_t();
		// The head is skipped without looking at len. Exactly 64 value bytes are read, and if
		// fewer remain in data, readFully throws EOFException.
		dis.skipBytes(RCFG_TLV_HEAD.GetStructSize());
		dis.readFully(daHead.login_username);
		dis.readFully(daHead.login_password);
		dis.close();
		return daHead;
	}
}

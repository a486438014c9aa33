/*
 * Decodes a 4-byte version record, a major short and then a minor short, from a buffer at offset
 * iReadBefore.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_VersionInfoReponse {
	short versionMajor;
	short versionMinor;
	
	public static int GetStructSize() {
		return	4;
	}
	
	public static	TLV_V_VersionInfoReponse deserialize(byte[] data,int iReadBefore) throws IOException {
		// The stream starts at offset iReadBefore and covers the remaining bytes, so no skip read
		// is needed; with iReadBefore 6 on a 10-byte array it sees bytes 6 to 9.
		ByteArrayInputStream bais = new ByteArrayInputStream(data,iReadBefore,data.length - iReadBefore); 
		DataInputStream dis = new DataInputStream(bais);
		
		TLV_V_VersionInfoReponse daHead = new TLV_V_VersionInfoReponse();
		
		
		MyUtil	m_util = new MyUtil();
		byte [] testbyte = new byte[2];
		dis.read(testbyte,0,2);
		daHead.versionMajor = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.versionMinor = m_util.bytes2short(testbyte);
		
		bais.close(); 
		dis.close();
		return	daHead;
	}
}

/*
 * Encodes video encoding settings into a 24-byte layout, in the same field order that
 * TLV_V_VideoEncodeResponse decodes.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_VideoEncode {
	int deviceId ;
	byte channel ;
	/**
	 * Exactly 3 bytes go on the wire: the write call takes only the first 3 of a longer array and
	 * throws on a shorter one.
	 */
	byte[] reserve=new byte[3];
	int codec ;
	int bitrate ;
	short width ;
	short height ;
	byte framerate ;
	byte colorDepth ;
	byte frameInterval ;
	byte videoreserve ;
	
	public static int GetStructSize() {
		return	24;
	}
	
	public	byte[] serialize() throws IOException {
		ByteArrayOutputStream baos 		= new ByteArrayOutputStream(); 
		DataOutputStream dos 	= new DataOutputStream(baos);
		
		MyUtil	m_util = new MyUtil();
		// Every int and short passes through int2bytes or short2bytes and then ChangeByteOrder
		// before it is written; single bytes and the reserve array are written unchanged.
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(deviceId),4),0,4);
		dos.writeByte(channel);
		dos.write(reserve,0,3);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(codec),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.int2bytes(bitrate),4),0,4);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(width),2),0,2);
		dos.write(m_util.ChangeByteOrder(m_util.short2bytes(height),2),0,2);
		dos.writeByte(framerate);
		dos.writeByte(colorDepth);
		dos.writeByte(frameInterval);
		dos.writeByte(videoreserve);
		baos.close(); 
		dos.close();
		return	baos.toByteArray();
	}
}

/*
 * Decodes a 24-byte video encoding record that sits iReadBefore bytes into a buffer and fills the
 * public fields. Ints and shorts go through MyUtil's converters, while single bytes and the 3-byte
 * reserve are read directly.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TLV_V_VideoEncodeResponse {
	public int deviceId ;
	public byte channel ;
	/**
	 * deserialize fills this array in place with exactly 3 bytes, so its length must stay at least
	 * 3.
	 */
	public byte[] reserve=new byte[3];
	public int codec ;
	public int bitrate ;
	public short width ;
	public short height ;
	public byte framerate ;
	public byte colorDepth ;
	public byte frameInterval ;
	public byte videoreserve ;
	
	public static int GetStructSize() {
		return	24;
	}
	
	public static	TLV_V_VideoEncodeResponse deserialize(byte[] data,int iReadBefore) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data); 
		DataInputStream dis = new DataInputStream(bais);
		
		TLV_V_VideoEncodeResponse daHead = new TLV_V_VideoEncodeResponse();
		
		MyUtil	m_util = new MyUtil();
		// Reading the first iReadBefore bytes of the array back onto themselves moves the stream
		// past the prefix.
		dis.read(data,0,iReadBefore);
		
		byte [] testbyte = new byte[4];
		dis.read(testbyte,0,4);
		daHead.deviceId = m_util.bytes2int(testbyte);
		// When the data runs out, readByte throws EOFException; the read calls instead return
		// early and leave the buffer as it was.
		daHead.channel = dis.readByte();
		dis.read(daHead.reserve,0,3);
		dis.read(testbyte,0,4);
		daHead.codec = m_util.bytes2int(testbyte);
		
		dis.read(testbyte,0,4);
		daHead.bitrate = m_util.bytes2int(testbyte);
		
		dis.read(testbyte,0,2);
		daHead.width = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.height = m_util.bytes2short(testbyte);
		daHead.framerate = dis.readByte();
		daHead.colorDepth = dis.readByte();
		
		daHead.frameInterval = dis.readByte();
		daHead.videoreserve = dis.readByte();
		bais.close(); 
		dis.close();
		return	daHead;
	}
}

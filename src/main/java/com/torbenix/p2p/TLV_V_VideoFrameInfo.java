/*
 * Decodes a 12-byte video frame header at offset iReadBefore: a channel id byte, a reserve byte, a
 * 2-byte checksum, and then the frame index and time as 4-byte ints.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TLV_V_VideoFrameInfo {
	public byte	channelId;
	public byte 	reserve;
	public short	checksum;
	public int	  	frameIndex;
	public int		time;
	
	
	public static int GetStructSize() {
		// 1 + 1 + 2 + 4 + 4 = 12, which matches the reads in deserialize.
		return	12;
	}
	
	public static	TLV_V_VideoFrameInfo deserialize(byte[] data,int iReadBefore) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data); 
		DataInputStream dis = new DataInputStream(bais);
		
		TLV_V_VideoFrameInfo daHead = new TLV_V_VideoFrameInfo();
		
		MyUtil	m_util = new MyUtil();
		dis.read(data,0,iReadBefore);
		
		byte [] testbyte = new byte[4];
		daHead.channelId = dis.readByte();
		daHead.reserve = dis.readByte();
		// The checksum fills only the first two bytes of the 4-byte buffer; the int reads that
		// follow overwrite all four.
		dis.read(testbyte,0,2);
		daHead.checksum = m_util.bytes2short(testbyte);				
		dis.read(testbyte,0,4);
		daHead.frameIndex = m_util.bytes2int(testbyte);
		dis.read(testbyte,0,4);
		daHead.time = m_util.bytes2int(testbyte);
		
		bais.close(); 
		dis.close();
		return	daHead;
	}
}

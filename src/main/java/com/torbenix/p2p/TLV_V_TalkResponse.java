/*
 * Decodes a 26-byte talk-response record that begins iReadBefore bytes into a buffer, reading
 * three 4-byte ints and then seven 2-byte shorts in field order through MyUtil's byte converters.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class TLV_V_TalkResponse {
	int	result;
	int	samplesPerSecond;
	int	audiobitrate;
	short waveFormat;
	short channelNumber;
	short blockAlign;
	short	bitsPerSample;
	short	frameInterval;
	short	audioreserve;
	short	reserve;
	
	
	/**
	 * This matches the reads in deserialize: 3 ints of 4 bytes plus 7 shorts of 2 bytes gives 12 +
	 * 14 = 26.
	 */
	public static int GetStructSize() {
		return	26;
	}
	
	public static	TLV_V_TalkResponse deserialize(byte[] data,int iReadBefore) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data); 
		DataInputStream dis = new DataInputStream(bais);
		
		TLV_V_TalkResponse daHead = new TLV_V_TalkResponse();
		
		MyUtil	m_util = new MyUtil();
		// Reading the first iReadBefore bytes of the array back onto themselves only moves the
		// stream past the prefix.
		dis.read(data,0,iReadBefore);
		
		byte [] testbyte = new byte[4];
		dis.read(testbyte,0,4);
		daHead.result = m_util.bytes2int(testbyte);
		dis.read(testbyte,0,4);
		daHead.samplesPerSecond = m_util.bytes2int(testbyte);
		dis.read(testbyte,0,4);
		daHead.audiobitrate = m_util.bytes2int(testbyte);
		// The short fields reuse the 4-byte buffer and fill only its first two bytes.
		dis.read(testbyte,0,2);
		daHead.waveFormat = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.channelNumber = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.blockAlign = m_util.bytes2short(testbyte);
		
		dis.read(testbyte,0,2);
		daHead.bitsPerSample = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.frameInterval = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.audioreserve = m_util.bytes2short(testbyte);
		dis.read(testbyte,0,2);
		daHead.reserve = m_util.bytes2short(testbyte);
		
		bais.close(); 
		dis.close();
		return	daHead;
	}
}

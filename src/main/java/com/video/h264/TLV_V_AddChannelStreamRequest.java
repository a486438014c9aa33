/*
 * Packs a channel-stream request into a fixed 6-byte record: the first four bytes that
 * MyUtil.long2bytes gives for channelMask, then dataType and reserve as one byte each, matching
 * GetStructSize.
 */
package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//增加通道流的结构
class TLV_V_AddChannelStreamRequest 
{
	long channelMask;
	byte dataType;
	byte reserve;

	public static int GetStructSize() {
		return 6;
	}
	
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.long2bytes(channelMask), 0, 4);
		dos.writeByte(dataType);
		dos.writeByte(reserve);
		
		baos.close();
		dos.close();
		return baos.toByteArray();
	}
}

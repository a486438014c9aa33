/*
 * Packs a channel-group switch request into 12 bytes: the first four bytes of long2bytes for each
 * of the source and destination masks, then reserve converted by int2bytes and reordered by
 * ChangeByteOrder. GetStructSize returns that sum.
 */
package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TLV_V_SwitchChannelGroupRequest {
	long sourceChannelMask;
	long destChannelMask;
	int reserve;

	public static int GetStructSize() {
		return 12;
	}
	
	public byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		MyUtil m_util = new MyUtil();
		dos.write(m_util.long2bytes(sourceChannelMask), 0, 4);
		dos.write(m_util.long2bytes(destChannelMask), 0, 4);
        dos.write(m_util.ChangeByteOrder(m_util.int2bytes(reserve), 4),0,4);
        
		baos.close();
		dos.close();
		return baos.toByteArray();
	}
}

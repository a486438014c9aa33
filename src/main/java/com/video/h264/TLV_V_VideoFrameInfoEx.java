/*
 * Decodes a 16-byte frame header at iReadBefore: channel and reserve bytes, a 2-byte checksum,
 * then three 4-byte values. The data size follows the frame index and time.
 */
package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 视频帧信息ex (TLV 102 by Command), 16 bytes: the 12 bytes of TLV_V_VideoFrameInfo, then the
 * frame's data size.
 */
class TLV_V_VideoFrameInfoEx {
	byte channelId;
	byte reserve;
	short checksum;
	int frameIndex;
	int time;
	int dataSize;

	public static TLV_V_VideoFrameInfoEx deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_VideoFrameInfoEx daHead = new TLV_V_VideoFrameInfoEx();
		byte[] testbyte = new byte[4];
		daHead.channelId = dis.readByte();
		daHead.reserve = dis.readByte();
		dis.readFully(testbyte, 0, 2);
		daHead.checksum = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.frameIndex = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.time = MyUtil.bytes2int(testbyte);
		// The data size is at offset 12 (1+1+2+4+4). Fewer than 16 remaining bytes throw
		// EOFException here.
		dis.readFully(testbyte, 0, 4);
		daHead.dataSize = MyUtil.bytes2int(testbyte);
		dis.close();
		return daHead;
	}
}

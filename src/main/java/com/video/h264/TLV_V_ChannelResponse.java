/*
 * Decodes a channel-switch reply from data, starting at offset iReadBefore. It reads a 2-byte
 * result through MyUtil.bytes2short, then the channel byte and the reserve byte. If fewer than 4
 * bytes remain, the stream throws EOFException.
 */
package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 切换通道应答 (TLV 65), 4 bytes: result (1 成功), current channel (0-based), reserve.
 */
class TLV_V_ChannelResponse {
	short result;
	byte currentChannel;
	byte reserve;

	public static TLV_V_ChannelResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_ChannelResponse daHead = new TLV_V_ChannelResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 2);
		daHead.result = MyUtil.bytes2short(testbyte);
		daHead.currentChannel = dis.readByte();
		daHead.reserve = dis.readByte();
		dis.close();
		return daHead;
	}
}

/*
 * Decodes the 40-byte stream format that starts at iReadBefore, reading in the order of the
 * fields. The video part takes offsets 0 to 19 (4 channel/type bytes, then 16 bytes of codec
 * data). The audio part takes offsets 20 to 39. Multi-byte values go through MyUtil. If fewer than
 * 40 bytes remain, the stream throws EOFException and returns nothing.
 */
package com.video.h264;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 数据格式 (TLV 199/200/203), 40 bytes: video channel, audio channel, data type, reserve; video
 * codec, bitrate, width, height, frame rate, colour depth, reserve; audio sample rate, bitrate,
 * wave format (AudioType), channels, block align, bits per sample, frame interval, reserve.
 */
class TLV_V_StreamDataFormat {
	byte videoChannel;
	byte audioChannel;
	byte dataType;
	byte reserve;
	int codecId;
	int videobitrate;
	short width;
	short height;
	byte framerate;
	byte colorDepth;
	short videoreserve;
	int samplesPerSecond;
	int audiobitrate;
	short waveFormat;
	short channelNumber;
	short blockAlign;
	short bitsPerSample;
	short audioframeInterval;
	short audioreserve;

	public static TLV_V_StreamDataFormat deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_StreamDataFormat daHead = new TLV_V_StreamDataFormat();
		// One scratch array serves every multi-byte field, and each readFully overwrites only its
		// first 2 or 4 bytes.
		byte[] testbyte = new byte[4];
		daHead.videoChannel = dis.readByte();
		daHead.audioChannel = dis.readByte();
		daHead.dataType = dis.readByte();
		daHead.reserve = dis.readByte();
		// The codec id is at offset 4, after the four single-byte fields.
		dis.readFully(testbyte, 0, 4);
		daHead.codecId = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.videobitrate = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.width = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.height = MyUtil.bytes2short(testbyte);
		daHead.framerate = dis.readByte();
		daHead.colorDepth = dis.readByte();
		dis.readFully(testbyte, 0, 2);
		daHead.videoreserve = MyUtil.bytes2short(testbyte);
		// The audio section starts here, at offset 20: the 16 video bytes were 4+4+2+2+1+1+2.
		dis.readFully(testbyte, 0, 4);
		daHead.samplesPerSecond = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.audiobitrate = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.waveFormat = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.channelNumber = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.blockAlign = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.bitsPerSample = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.audioframeInterval = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		// The last field takes offsets 38 and 39, so the record ends at byte 40; any bytes after
		// it stay unread.
		daHead.audioreserve = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

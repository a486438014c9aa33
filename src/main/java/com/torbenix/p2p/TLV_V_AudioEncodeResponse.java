/*
 * Decodes a 28-byte audio-encode TLV value, starting at iReadBefore with no TLV head to skip, into
 * public fields in wire order. A value shorter than 28 bytes makes readFully or readByte throw
 * EOFException, so no half-filled object is returned.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 音频编码配置 (TLV 416), the 28-byte layout of TLV_V_AudioEncode.
 */
public class TLV_V_AudioEncodeResponse {
	public int deviceId;
	public byte channel;
	public byte[] reserve = new byte[3];
	public int samplesPerSecond;
	public int audiobitrate;
	public short waveFormat;
	public short channelNumber;
	public short blockAlign;
	public short bitsPerSample;
	public short frameInterval;
	public short audioreserve;

	public static TLV_V_AudioEncodeResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_AudioEncodeResponse daHead = new TLV_V_AudioEncodeResponse();
		// A single 4-byte scratch buffer serves both int and short fields; for shorts only indexes
		// 0-1 are refilled, and 2-3 keep bytes of the field read before.
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 4);
		daHead.deviceId = MyUtil.bytes2int(testbyte);
		daHead.channel = dis.readByte();
		dis.readFully(daHead.reserve);
		dis.readFully(testbyte, 0, 4);
		daHead.samplesPerSecond = MyUtil.bytes2int(testbyte);
		dis.readFully(testbyte, 0, 4);
		daHead.audiobitrate = MyUtil.bytes2int(testbyte);
		// The six shorts below are signed, so a wire value above 32767 comes out negative; mask
		// with 0xffff to read it as unsigned.
		dis.readFully(testbyte, 0, 2);
		daHead.waveFormat = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.channelNumber = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.blockAlign = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.bitsPerSample = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.frameInterval = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.audioreserve = MyUtil.bytes2short(testbyte);
		dis.close();
		return daHead;
	}
}

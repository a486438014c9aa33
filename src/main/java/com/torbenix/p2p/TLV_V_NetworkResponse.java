/*
 * Decodes the 72-byte network TLV value from iReadBefore: the device id, five 4-byte address
 * blocks and a 32-byte name copied raw, then four ports, a 6-byte MAC and two mode bytes.
 */
package com.torbenix.p2p;

import lib.FunclibAgent.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 网络配置 (TLV 418, same body as the 309 set request), 72 bytes: device id, host ip[4], host
 * name[32], gateway[4], dns[4], dns2[4], mask[4], tcp/udp/http/mobile ports, mac[6], bitrate,
 * IP mode.
 */
public class TLV_V_NetworkResponse {
	public int deviceId;
	public byte[] hostIP = new byte[4];
	public byte[] hostName = new byte[32];
	public byte[] gateway = new byte[4];
	public byte[] dnsServer = new byte[4];
	public byte[] dnsServer2 = new byte[4];
	public byte[] subnetMask = new byte[4];
	public short tcpPort;
	public short udpPort;
	public short httpPort;
	public short mobilePort;
	public byte[] mac = new byte[6];
	public byte bitrate;
	public byte IPMode;

	public static TLV_V_NetworkResponse deserialize(byte[] data, int iReadBefore) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, iReadBefore, data.length - iReadBefore));
		TLV_V_NetworkResponse daHead = new TLV_V_NetworkResponse();
		byte[] testbyte = new byte[4];
		dis.readFully(testbyte, 0, 4);
		daHead.deviceId = MyUtil.bytes2int(testbyte);
		// Addresses stay raw bytes in wire order, with no conversion to text or to an int.
		dis.readFully(daHead.hostIP);
		dis.readFully(daHead.hostName);
		dis.readFully(daHead.gateway);
		dis.readFully(daHead.dnsServer);
		dis.readFully(daHead.dnsServer2);
		dis.readFully(daHead.subnetMask);
		// The ports are signed shorts: port 50000 reads as -15536, so mask with 0xffff before
		// display or reuse.
		dis.readFully(testbyte, 0, 2);
		daHead.tcpPort = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.udpPort = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.httpPort = MyUtil.bytes2short(testbyte);
		dis.readFully(testbyte, 0, 2);
		daHead.mobilePort = MyUtil.bytes2short(testbyte);
		// MAC bytes are copied as-is into the fixed 6-byte array.
		dis.readFully(daHead.mac);
		daHead.bitrate = dis.readByte();
		daHead.IPMode = dis.readByte();
		dis.close();
		return daHead;
	}
}

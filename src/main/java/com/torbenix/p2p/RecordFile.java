/*
 * Serializable holder for one recording's channel, file name, time span, device id, frame count
 * and length.
 */
package com.torbenix.p2p;

import java.io.Serializable;

public class RecordFile implements Serializable
{
	public byte channel;
	public byte[] reserve = new byte[3];
	public String fileName;
	public OWSP_DateTime startTime;
	public OWSP_DateTime endTime;
	public int deviceId;
	public int frames;
	public int length;
}

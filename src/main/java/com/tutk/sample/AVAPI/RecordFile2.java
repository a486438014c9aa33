package com.tutk.sample.AVAPI;

import cn.obvotia.IOTCPotocal;

import java.io.Serializable;

/**
 * One event recording found on a P2P device, handed to playback: its channel, the playback command
 * and parameter, the event, and the time to play from.
 */
public class RecordFile2 implements Serializable {
	/**
	 * Because the class is Serializable, even and stTimeDay must be serializable too, or writing
	 * the object throws NotSerializableException.
	 */
	public int channel;
	public int command;
	public IOTCPotocal.Event even;
	public int Param;
	public IOTCPotocal.STimeDay stTimeDay;
}

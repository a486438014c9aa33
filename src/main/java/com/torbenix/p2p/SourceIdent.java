/*
 * Base identity of a video source that holds only a record name. Its channel, version, device info
 * and channel group accessors return fixed defaults and gain state in SourceIdentNet. The static
 * factories build SourceIdentNet instances, either from a record and channel or as a copy of
 * another with a new channel.
 */
package com.torbenix.p2p;

public class SourceIdent {
	private String mRecordName = null;

	public boolean isNet() {
		return this instanceof SourceIdentNet;
	}

	public String getTitle() {
		return mRecordName;
	}

	public void setRecordName(String recordName) {
		// recordName must not be null, because new String(null) throws NullPointerException.
		mRecordName = new String(recordName);
	}

	public String getRecordName() {
		return mRecordName;
	}

	protected void copy(SourceIdent obj) {
		if (obj.mRecordName != null) {
			mRecordName = new String(obj.mRecordName);
		} else {
			mRecordName = null;
		}
	}

	public static SourceIdent createSourceIdent(String record, byte index) {
		// A null or empty record gives null, which callers must check.
		if (record == null || record.length() == 0) {
			return null;
		}
		return new SourceIdentNet(record, index);
	}


	public static SourceIdent createSourceIdent(String file) {
		return null;
	}

	public static SourceIdentNet createSourceIdent(SourceIdentNet obj,
			byte index) {
		SourceIdentNet SourceIdentNet = new SourceIdentNet();
		SourceIdentNet.copy(obj);
		SourceIdentNet.setChanIndex(index);
		return SourceIdentNet;
	}

	public boolean isSameIdent(Object obj) {
		return false;
	}

	public int getVersion() {
		return 0;
	}

	public void setVersion(int version) {
	}

	public byte getChanIndex() {
		return 0;
	}

	public String getDeviceInfo() {
		return null;
	}

	public void setDeviceInfo(String string) {
	}

	public void setChannelGroupIndex(byte[] channelGroupIdex) {

	}

	public byte[] getChannelGroupIdex() {
		return null;
	}
}

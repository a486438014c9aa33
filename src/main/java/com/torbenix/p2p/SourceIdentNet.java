/*
 * Identity of a network source: a record string, channel index, version (1 by default), device
 * info text and a channel group byte array, compared field by field in isSameIdent.
 */
package com.torbenix.p2p;

public class SourceIdentNet extends SourceIdent {
	
	private String deviceInfo;

	private byte mChannelGroupIndex[];

	private String mRecord = null;
	private byte mChanIndex = 0;
	private int Version = 1;

	protected SourceIdentNet() {
	}

	protected SourceIdentNet(String record, byte index) {
		if (record == null) {
			mRecord = new String();
		} else {
			mRecord = new String(record);
		}
		mChanIndex = index;
		// Negative bytes are clamped to 0. A channel cast from an int above 127, such as (byte)
		// 200 = -56, also ends up as 0.
		if (mChanIndex < 0) {
			mChanIndex = 0;
		}
	}

	/**
	 * obj must be a SourceIdentNet with a non-null record, or the cast or new String throws. The
	 * channel index is not copied, and the group array is shared by reference, so changes to it
	 * show in both objects.
	 */
	protected void copy(SourceIdent obj) {
		super.copy(obj);
		SourceIdentNet objNet = (SourceIdentNet) obj;
		mRecord = new String(objNet.mRecord);
		Version = objNet.Version;
		deviceInfo = objNet.deviceInfo;
		mChannelGroupIndex = objNet.mChannelGroupIndex;
	}

	@Override
	public void setChannelGroupIndex(byte[] channelGroupIdex) {
		mChannelGroupIndex = channelGroupIdex;
	}

	@Override
	public byte[] getChannelGroupIdex() {
		return mChannelGroupIndex;
	}

	public byte getChanIndex() {
		return mChanIndex;
	}

	public void setChanIndex(byte index) {
		this.mChanIndex = index;
	}

	public int getVersion() {
		return Version;
	}

	public void setVersion(int version) {
		this.Version = version;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Record names match regardless of case.
	 */
	public boolean isSameIdent(Object obj) {
		if ((this == obj) == true) {
			return true;
		}
		// The classes must match exactly, so a subclass instance never matches.
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		SourceIdentNet identNet = (SourceIdentNet) obj;
		if (identNet.mRecord.equalsIgnoreCase(mRecord) == false) {
			return false;
		}
		if (identNet.Version != Version) {
			return false;
		}
		// Versions 0, 1 and 2 compare the channel index; other versions match on record and
		// version alone.
		if (Version == 1 || Version == 0) {
			 if (identNet.mChanIndex != mChanIndex) {
				return false;
			}
		} else if (Version == 2) {
			 if (identNet.mChanIndex != mChanIndex) {
				 return false;
			 }
		} 
		return true;
	}
}

/*
 * Holds one video frame: its bytes, whether it is an I-frame or a P-frame, and a channel id that
 * stays 0 unless the three-argument constructor sets it. The array is kept as passed, not copied,
 * and getSize reports 0 for null.
 */
package com.torbenix.p2p;

public class EyeFrameData {
	
	public enum FrameType {
		FrameI,
		FrameP
	}
	
	private FrameType mType			= FrameType.FrameP;
	private byte[] mFrameData		= null;
	private byte mChannelId			= 0;
	
	public EyeFrameData(FrameType type, byte[] frameData) {
		mType			= type;
		mFrameData		= frameData;
	}
	
	public EyeFrameData(FrameType type, byte[] frameData, byte channelId) {
		mType			= type;
		mFrameData		= frameData;
		mChannelId		= channelId;
	}
	
	public FrameType getType() {
		return mType;
	}
	
	public byte[] getFrameData() {
		return mFrameData;
	}
	
	public byte getChannelId() {
		return mChannelId;
	}
	
	public int getSize() {
		return (mFrameData == null ) ? 0 : mFrameData.length;
	}
	
	public boolean isFrameI() {
		return mType == FrameType.FrameI;
	}
}

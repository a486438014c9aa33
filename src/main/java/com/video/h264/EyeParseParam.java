package com.video.h264;

/**
 * A parse window over a raw buffer: [posRead, posWrite); the parser reports where it stopped.
 */
public class EyeParseParam {
	private byte[] mBuffer;
	private int mPosRead;
	private int mPosWrite;
	private int mNewPosRead;

	public EyeParseParam(byte[] buffer, int posRead, int posWrite) {
		mBuffer = buffer;
		mPosRead = posRead;
		mPosWrite = posWrite;
		// Until the parser calls setNewPosRead, the new read position equals the old one, which
		// means nothing was consumed.
		mNewPosRead = posRead;
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public int getPosRead() {
		return mPosRead;
	}

	public int getPosWrite() {
		return mPosWrite;
	}

	public void setNewPosRead(int newPosRead) {
		mNewPosRead = newPosRead;
	}

	public int getNewPosRead() {
		return mNewPosRead;
	}
}

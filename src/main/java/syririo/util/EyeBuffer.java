package syririo.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Raw byte buffer between a socket reader, which appends at posWrite, and a parser, which consumes
 * from posRead. Writes and compact() run under the lock; compact() moves the unread bytes to the
 * front once the reader has asked for room.
 */
public class EyeBuffer {
	private byte[] mBuffer;
	private volatile int mPosRead = 0;
	private volatile int mPosWrite = 0;
	private volatile boolean mNeedCompact = false;
	private ReentrantLock mLocker = new ReentrantLock();

	public EyeBuffer(int capacity) {
		mBuffer = new byte[capacity];
	}

	public void lock() {
		mLocker.lock();
	}

	public void unlock() {
		mLocker.unlock();
	}

	// 追加数据, 放不下时返回false
	public boolean write(byte[] b, int off, int len) {
		// Free space counts only bytes past posWrite; consumed bytes before posRead come back only
		// through compact(). The write is all or nothing.
		if (len > mBuffer.length - mPosWrite) {
			return false;
		}
		System.arraycopy(b, off, mBuffer, mPosWrite, len);
		mPosWrite += len;
		return true;
	}

	public void setNeedCompact(boolean needCompact) {
		mNeedCompact = needCompact;
	}

	public boolean needCompact() {
		return mNeedCompact;
	}

	// 未读数据移到开头
	public void compact() {
		// Caller must hold the lock, or a write could move mPosWrite between this read and the
		// reset below.
		int len = mPosWrite - mPosRead;
		System.arraycopy(mBuffer, mPosRead, mBuffer, 0, len);
		mPosRead = 0;
		mPosWrite = len;
		mNeedCompact = false;
	}

	public int posRead() {
		return mPosRead;
	}

	public int posWrite() {
		return mPosWrite;
	}

	/**
	 * Must stay within 0..posWrite, or compact() gets a negative length and arraycopy throws.
	 */
	public void setPosRead(int posRead) {
		mPosRead = posRead;
	}

	public byte[] array() {
		return mBuffer;
	}

	public void clear() {
		lock();
		mPosRead = 0;
		mPosWrite = 0;
		mNeedCompact = false;
		unlock();
	}
}

/*
 * Buffers video frames in arrival order and tracks the first and last I-frame still queued, so
 * that it can discard whole runs of frames up to a key frame. put appends a frame and updates
 * those markers, and get removes the head and counts it as decoded. dropFrame compares the elapsed
 * time with the time the decoded frames should have taken, to decide when to skip ahead. None of
 * these methods lock on their own; callers bracket access with lock and unlock.
 */
package com.torbenix.p2p;

import android.os.SystemClock;
import android.util.Log;

import com.torbenix.p2p.EyeFrameData.FrameType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class EyeFrameQueue {

	private LinkedList<EyeFrameData> mQueue	= null;
	private EyeFrameData mFirstFrameI		= null;
	private EyeFrameData mLastFrameI		= null;
	
	private static final int DefFrameRate	= 15;
	private int mFrameRate					= DefFrameRate;
	
	private long mDecodeStamp				= 0;
	private int mDecodedCount				= 0;
	
	private int QueueId = 0;
	
	private static final int DropDuration = 3000;
	private static final int MaxFrameCount = 80;
	
	private ReentrantLock mLocker = null;
	
	public EyeFrameQueue() {
		mQueue	= new LinkedList<EyeFrameData>();
		mLocker = new ReentrantLock();
	}
	
	public int QueueId() {
		return QueueId;
	}
	
	public void setQueueId(int mQueueId) {
		QueueId = mQueueId;
	}
	
	public int getQueueId() {
		return QueueId;
	}
	
	public void lock() {
		if (mLocker != null) {
			mLocker.lock();
		}
	}
	
	public boolean trylock() {
		return (mLocker == null) ? false : mLocker.tryLock();
	}
	
	public void unlock() {
		if (mLocker != null) {
			mLocker.unlock();
		}
	}
	
	// Skips ahead to the next I-frame while decoding lags too far behind or the queue grows too long
	public void dropFrame() {
		// The first call only starts the clock, so drops are judged from the second call on.
		if (0 == mDecodeStamp) {
			mDecodeStamp = SystemClock.elapsedRealtime();
			mDecodedCount = 0;
			return;
		}
		
		int frameCount = mQueue.size();
		if (frameCount <= 0) return;	
			
		long nowStamp = SystemClock.elapsedRealtime();
		long krDuration = (nowStamp - mDecodeStamp);
		// At 15 fps with 45 frames decoded, frDuration is 3000 ms. If 7000 ms have passed,
		// _duration is 4000, which is at least DropDuration, so frames are dropped.
		long frDuration = (mDecodedCount * 1000 / mFrameRate);
		long _duration = krDuration - frDuration;
		
		boolean dropState = false;
		while (_duration >= DropDuration || frameCount > MaxFrameCount) {
			Log.v("EyeFrameQueue", "dropFrame-FrameCount:" + frameCount);
			dropState = true;
			
			int dropCount = dropToNextFrameI();
			if (dropCount <= 0) break;
			
			// Dropped frames are credited as time, e.g. 30 frames at 15 fps is 2000 ms. The loop
			// stops once no further I-frame can be reached.
			long _dropDura = dropCount * 1000 / mFrameRate;
			_duration -= _dropDura;
			mDecodeStamp += _dropDura;
			
			frameCount = mQueue.size();
		}
		
		if (dropState) {
			mDecodeStamp = nowStamp;
			mDecodedCount = 0;
		}
	}
	
	public void put(FrameType type, byte[] frameData, byte channelId) {
		if (frameData != null) {
			EyeFrameData frame = new EyeFrameData(type, frameData, channelId);
			mQueue.add(frame);
			
			if (type == FrameType.FrameI) {
				if (mFirstFrameI == null) {
					mFirstFrameI = frame;
				}
				
				mLastFrameI = frame;
			}
		}
	}
	
	public void put(FrameType type, byte[] frameData) {
		if (frameData != null) {
			EyeFrameData frame = new EyeFrameData(type, frameData);
			mQueue.add(frame);
			
			if (type == FrameType.FrameI) {
				if (mFirstFrameI == null) {
					mFirstFrameI = frame;
				}
				
				mLastFrameI = frame;
			}
		}
	}
	
	public EyeFrameData get() {
		EyeFrameData frame = null;
		try {
			int count = mQueue.size();
			if (count <= 0) return null;
			frame = mQueue.removeFirst();
			if (frame == null) return null;
			
			// No I-frame follows the last one queued, so removing it leaves none; removing the
			// first one instead needs a rescan for the next.
			if (frame == mLastFrameI) {
				mLastFrameI = null;
				mFirstFrameI = null;
			} else if (frame == mFirstFrameI) {
				resetFirstFrameI();
			}
			
			mDecodedCount++;
		} catch (Exception e) {
			frame = null;
		}

		return frame;
	}
	
	public void setFrameRate(int val) {
		mFrameRate = val;
		if (mFrameRate <= 0) {
			mFrameRate = DefFrameRate;
		}
	}
	
	/**
	 * Uses integer division, so 15 fps gives 66 ms.
	 */
	public int getFrameDelayMills() {
		assert(mFrameRate > 0);
		int delay = 1000 / mFrameRate;
		return delay;
	}
	
	public void clear() {
		mLastFrameI  = null;
		mFirstFrameI = null;
		mQueue.clear();
		mFrameRate	= DefFrameRate;
		mDecodedCount = 0;
		mDecodeStamp = 0;
	}
	
	/**
	 * For [I1,P,P,I2,P] with I1 at the head, I1 is removed and the rescan finds I2 at index 2. Two
	 * P frames then go, leaving [I2,P]; the method returns 2 though three frames left. It returns
	 * 0 when no I-frame is tracked or the head is the only one.
	 */
	public int dropToNextFrameI() {
		if (mFirstFrameI == null) return 0;
		
		int index = mQueue.indexOf(mFirstFrameI);
		if (index == 0) {
			if (mFirstFrameI == mLastFrameI) {
				return 0;
			}
			
			mQueue.removeFirst();
			index = resetFirstFrameI();
		}
		
		for (int i=0; i<index; i++) {
			mQueue.removeFirst();
		}
		
		return index;
	}
	
	
	public int dropToLastFrameI() {
		if (mLastFrameI == null)  return 0;
			
		int index = mQueue.indexOf(mLastFrameI);
		if (index == 0) return 0;
			
		index = mQueue.indexOf(mLastFrameI);
		for (int i=0; i<index; i++) {
			mQueue.removeFirst();
		}
		
		mFirstFrameI = mLastFrameI;
		return index;
	}
	
	/**
	 * Returns the index of the first I-frame. When none is queued it returns size-1 with
	 * mFirstFrameI null, which is -1 for an empty queue.
	 */
	private int resetFirstFrameI() {
		int index = -1;
		mFirstFrameI = null;
		Iterator<EyeFrameData> iter = mQueue.iterator();
		while (iter.hasNext()) {
			++index;
			EyeFrameData frame = iter.next();
			if (frame.getType() == FrameType.FrameI) {
				mFirstFrameI = frame;
				break;
			}
		}
		
		return index;
	}
}

/*
 * Unbounded first-in first-out queue of AudioData built from raw byte arrays, each with an
 * optional channel id; QueueId is a label that callers set and read back. It takes no lock, so
 * callers on different threads must synchronise access themselves.
 */
package com.torbenix.p2p;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class EyeAudioDataQueue {
	
	private LinkedList<AudioData> mQueue	= null;
	
	private int QueueId = 0;
	

	public EyeAudioDataQueue() {
		mQueue	= new LinkedList<AudioData>();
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
	
	/**
	 * Null arrays are ignored and add nothing.
	 */
	public void put(byte[] frameData, byte channelId) {
		if (frameData != null) {
			AudioData frame = new AudioData(frameData, channelId);
			mQueue.add(frame);

		}
	}
	
	public void put(byte[] frameData) {
		if (frameData != null) {
			AudioData frame = new AudioData(frameData);
			mQueue.add(frame);
		}
	}
	
	/**
	 * Returns null when the queue is empty instead of throwing.
	 */
	public AudioData get() {
		AudioData frame = null;
		try {
			 frame = mQueue.removeFirst();
		} catch (NoSuchElementException e) {
		}
		
		return frame;
	}
	
	public void clear() {
		mQueue.clear();
	}
	
	public int size() {
		return mQueue.size();
	}
}

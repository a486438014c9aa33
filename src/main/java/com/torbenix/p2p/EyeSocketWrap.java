/*
 * Holds everything about one connection: its ident, the handler that gets its results, its
 * EyeSocket, the EyeBuffer that receives its data, and a reusable read buffer. Incoming chunks
 * that do not fit in the EyeBuffer are copied into a queue and replayed in arrival order before
 * any new data, so bytes reach the buffer in the order they were read.
 */
package com.torbenix.p2p;

import android.os.Handler;

import syririo.util.EyeBuffer;

import java.util.LinkedList;

public class EyeSocketWrap {
	private SourceIdent mIdent = null; // 识别符;

	private Handler mTransHandler = null; // 转发handler;
	private EyeSocket mSocket = null; // socket;

	private EyeBuffer mRawBuffer = null; // 输出buffer;
	private byte[] mSocketBuffer = null; // socket读取buffer;

	/**
	 * Used as a FIFO: chunks are added at the tail and drained from the head.
	 */
	private LinkedList<byte[]> mRawDataStack = null; // 读取数据缓存栈;

	private int Version = 1;

	// 构造函数;
	public EyeSocketWrap(SourceIdent ident, Handler handler,
			EyeBuffer rawBuffer, EyeSocket socket,int Version) {
		mIdent = ident;
		mTransHandler = handler;
		mRawBuffer = rawBuffer;
		mSocket = socket;
		mSocketBuffer = null;
		this.Version = Version;
	}

	// 获取识别符;
	public SourceIdent getIdent() {
		return mIdent;
	}

	// 获取转发handler;
	public Handler getHandler() {
		return mTransHandler;
	}

	// 获取socket;
	public EyeSocket getSocket() {
		return mSocket;
	}

	public boolean isSameIdent(SourceIdent ident) {
		boolean result = mIdent.isSameIdent(ident);

		return result;
	}

	// 获取指定大小读取buffer;
	public byte[] getSocketBuffer(int size) {
		// 验证缓存大小;
		if ((mSocketBuffer != null) && (mSocketBuffer.length >= size)) {
			return mSocketBuffer;
		}

		// 创建指定大小缓存;
		mSocketBuffer = null;
		try {
			mSocketBuffer = new byte[size];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mSocketBuffer;
	}

	// 清空;
	public void clear() {
		if (mSocket != null) {
			mSocket.close();
		}

		// With no output buffer, later writeRawData calls return false.
		mRawBuffer = null;
		mSocketBuffer = null;
		if (mRawDataStack != null) {
			mRawDataStack.clear();
		}
	}

	// 写入raw数据;
	public boolean writeRawData(byte[] buffer, int offset, int size) {
		if (mRawBuffer == null) { // 未设置原始buffer;
			return false;
		}

		boolean needStack = false; // 是否需要存储到栈;
		int count = 0; // 栈数量;
		if (mRawDataStack != null) { // 栈不为null;
			count = mRawDataStack.size();
		}

		// 处理栈;
		for (int i = 0; i < count; i++) {
			byte[] read = mRawDataStack.getFirst(); // 获取数据;
			int readLen = read.length; // 数据长度;

			mRawBuffer.lock(); // 锁定输出buffer;

			// 向buffer写入数据;
			boolean suc = mRawBuffer.write(read, 0, readLen);

			mRawBuffer.unlock();

			if (!suc) { // 写入失败;
				needStack = true; // 存储至栈;
				mRawBuffer.setNeedCompact(true);
				break;
			} else { // 写入成功;
				mRawDataStack.removeFirst();
			}
		}

		// 输出;

		if (!needStack) { // buffer不需要存至栈;
			mRawBuffer.lock();

			// 写入数据;
			boolean suc = mRawBuffer.write(buffer, offset, size);

			mRawBuffer.unlock();

			if (suc) { // 成功;
				return true;
			}

			mRawBuffer.setNeedCompact(true);
		}

		try {
			// 创建栈;
			if (mRawDataStack == null) {
				mRawDataStack = new LinkedList<byte[]>();
			}

			// 数据存入栈;
			byte[] read = new byte[size];
			System.arraycopy(buffer, offset, read, 0, size);
			mRawDataStack.add(read);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}

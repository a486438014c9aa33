/*
 * Wraps a java.net.Socket in a small state machine. A new object is unconnected, a successful
 * connect leaves it waiting, and setRunning moves it between waiting and running. Any failure puts
 * it in the error state, where connect, read and write refuse to act and the error code records
 * the failure kind. close returns it to unconnected. The write counter is only stored here and is
 * kept by its caller.
 */
package com.torbenix.p2p;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

// 包装socket;
public class EyeSocket {
	public class SocketErrCode {
		public static final int ErrNone = 0;

		public static final int ErrUnknown = 16; // 未定义错误;
		public static final int ErrConn = 17; // 连接失败;
		public static final int ErrRead = 18; // 读取失败;
		public static final int ErrWrite = 19; // 写入失败;
		public static final int ErrConnReset = 20; // 连接被重置;
	}

	/**
	 * The loop runs while i <= MaxConnRetry, which allows up to 4 attempts. At 40 s each, a
	 * connect can take about 160 s in the worst case.
	 */
	private static final int MaxConnRetry = 3; // 最大连接次数;

	/**
	 * Read timeout: a blocked read throws after 40 s. That SocketTimeoutException is not a
	 * SocketException, so read records it as ErrRead.
	 */
	private static final int SocketTimeOut = 40000;
	private static final int ConnTimeOut = 40000;

	public enum SocketState {
		SocketStateErr, // 错误状态;不在接收;
		SocketStateUnconn, // 未连接状态;
		SocketStateWait, // 等待接收;
		SocketStateRun, // 接收数据;
	}

	private String mHost = null;
	private int mPort = 0;

	private Socket mSocket = null;
	private InputStream mInput = null;
	private OutputStream mOutput = null;

	private int mSocketRevBufferSize = 0; // socket读取buffer大小;

	private SocketState mState = null;
	private int mErrCode = 0;

	// 构造函数;
	public EyeSocket(String host, int port) {
		mHost = host;
		mPort = port;
		mState = SocketState.SocketStateUnconn;
		mErrCode = SocketErrCode.ErrNone;
	}

	// 获取错误信息;
	public int getErrCode() {
		return mErrCode;
	}

	// 析构函数;
	@Override
	public void finalize() throws Throwable {

		super.finalize();
	}

	// 设置开始/等待数据;
	public void setRunning(boolean run) {
		// Only a connected socket can be started or paused, so an update cannot revive a failed
		// socket.
		if ((SocketState.SocketStateErr == mState)
				|| (SocketState.SocketStateUnconn == mState)) {
			return;
		}

		if (run) {
			mState = SocketState.SocketStateRun;
		} else {
			mState = SocketState.SocketStateWait;
		}
	}

	// 设置读取buffer大小;
	public void setReceiveBufferSize(int size) {
		// The size is kept, so connect can apply it to a socket it creates later.
		mSocketRevBufferSize = size;

		if (mSocket != null) {
			try {
				mSocket.setReceiveBufferSize(size);
			} catch (SocketException e) {

			}
		}
	}

	// 获取读取buffer大小;
	public int getReceiveBufferSize() {
		// Returns 0 when the option cannot be read.
		int bufferSize = 0;

		try {
			bufferSize = mSocket.getReceiveBufferSize();
		} catch (SocketException e) {

		}

		return bufferSize;
	}

	// socket是否需要读取数据；
	public boolean shouldReadMore() {
		return (mState == SocketState.SocketStateRun);
	}

	// 连接socket;
	public boolean connect() {
		// 出错不要进行再次连接;
		if (SocketState.SocketStateErr == mState) {
			return false;
		}

		// 已经连接不要再连;
		if (SocketState.SocketStateWait == mState) {
			return true;
		}
		if (SocketState.SocketStateRun == mState) {
			return true;
		}

		// 创建socket;
		if (mSocket == null) {
			// Failing to create the socket marks it failed at once, with no retries.
			try {
				mSocket = new Socket();
				if (mSocketRevBufferSize != 0) {
					mSocket.setReceiveBufferSize(mSocketRevBufferSize);
				}
			} catch (Exception e) {
				mState = SocketState.SocketStateErr;
				mErrCode = SocketErrCode.ErrConn;
				return false;
			}
		}
		// 请求连接;
		boolean suc = false;
		// A failed connect closes the java.net.Socket, so a fresh one is made before the next
		// attempt.
		for (int i = 0; i <= MaxConnRetry; i++) {
			try {
				if (mSocket.isClosed()) {
					mSocket = new Socket();
					if (mSocketRevBufferSize != 0) {
						mSocket.setReceiveBufferSize(mSocketRevBufferSize);
					}
				}
				InetSocketAddress addr = new InetSocketAddress(mHost, mPort);
				mSocket.connect(addr, ConnTimeOut);
				mSocket.setKeepAlive(true);
				mSocket.setSoTimeout(SocketTimeOut);

				mInput = mSocket.getInputStream();
				mOutput = mSocket.getOutputStream();

				suc = true;
				break;
			} catch (IllegalArgumentException e) {
				break;
			} catch (Exception e) {

				continue;
			}
		}

		// Success leaves the socket waiting, not running, so reads begin only after
		// setRunning(true).
		if (suc) { // 连接成功;
			mState = SocketState.SocketStateWait;
		} else { // 连接失败;
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrConn;
			mInput = null;
			mOutput = null;
		}

		return suc;
	}

	public boolean write(byte[] bytes, int offset, int length, boolean flush) {

		// Any write exception moves the socket to the error state, and every later write returns
		// false.
		if (SocketState.SocketStateErr == mState) {// 之前已经出错;
			return false;
		}

		if (mOutput == null) {
			return false;
		}

		try {
			mOutput.write(bytes, offset, length);
			// Flushing is left to the caller, so several writes can be sent together.
			if (flush){
				mOutput.flush();
			}
			return true;
		} catch (Exception e) {
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrWrite;
		}

		return false;
	}

	// 读取
	public int read(byte[] bytes, int offset, int length) {
		// End of stream returns -1 without changing the state. A SocketException counts as a
		// connection reset, and any other exception, including a timeout, counts as a read error.
		int readCount = -1;
		if (SocketState.SocketStateErr == mState) {
			return -1;
		}

		if (mInput == null) {
			return -1;
		}

		try {
			readCount = mInput.read(bytes, offset, length);

		} catch (SocketException e) {
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrConnReset;
		} catch (Exception e) {
			mState = SocketState.SocketStateErr;
			mErrCode = SocketErrCode.ErrRead;
		}

		return readCount;
	}

	// 关闭socket;
	public void close() {
		// The state becomes unconnected, not error, so connect may be called again and will
		// replace the closed socket. Each shutdown step has its own catch, so one failure does not
		// skip the final close.
		mState = SocketState.SocketStateUnconn;
		mInput = null;
		mOutput = null;

		if (mSocket != null) {
			try {
				mSocket.shutdownInput();
			} catch (Exception e) {

			}
			try {
				mSocket.shutdownOutput();
			} catch (Exception e) {

			}
			try {
				mSocket.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Count of writes in progress, raised and lowered by EyeNetMgr around each write.
	 */
	private byte socketWriteNum;

	public void setWriteNum(byte num) {
		socketWriteNum = num;
	}

	public byte getWriteNum() {
		return socketWriteNum;
	}
}

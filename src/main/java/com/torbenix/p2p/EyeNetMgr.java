/*
 * Keeps one long-lived network thread that owns every device socket, each wrapped in an
 * EyeSocketWrap and found by its SourceIdent. Connect, state-update, close and iterate requests
 * are queued to mHandler on this thread's looper, and writes go to writeHandler on a second
 * thread. A connect runs on its own short-lived thread. Each state update starts a read thread
 * that copies incoming bytes into the connection's EyeBuffer. Results reach the caller's
 * transHandler as MsgOutType codes in what, with a MsgOutParam code in arg1 for errors.
 * getInstance must run first so mHandler exists, and postSocketReq must come before writes or
 * updates, because those find nothing until the connection is in the list.
 */
package com.torbenix.p2p;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import syririo.device.EyeDeviceInfo;
import syririo.util.EyeBuffer;

import java.util.Vector;

// 网络管理类
public class EyeNetMgr extends HandlerThread implements Handler.Callback {
	/**
	 * Holds the value passed to the latest postSocketReq. Each request carries its own copy into
	 * the EyeSocketWrap it creates. Changing it later does not affect connections already made.
	 */
	int Version = 1;

	/**
	 * Used twice: as the OS receive buffer size of every socket and as the size of the chunk each
	 * read pulls into the wrap's buffer.
	 */
	private static final int SocketRevBufferSize = 32768;

	// 消息input
	public class MsgInType {
		/**
		 * Values of Message.what accepted by handleMessage on the network thread and by
		 * writeHandler.
		 */
		public static final int SocketIterNext = 16; // 迭代;
		public static final int SocketReq = 17; // 连接请求;
		public static final int SocketWrite = 18; // 写入数据;
		public static final int SocketUpdate = 19; // socket更新;
		public static final int SocketClose = 20; // socket关闭;
	}

	public class EyeSocketReqParam {
		private SourceIdent mIdent = null; // 识别符;
		private Handler mTransHandler = null; // 转发handler;
		private EyeBuffer mRawBuffer = null; // 输出buffer;
		private EyeDeviceInfo mDeviceInfo = null; // 设备参数;
		private int mVersion = 1;

		public EyeSocketReqParam(SourceIdent ident, EyeDeviceInfo deviceInfo,
				Handler handler, EyeBuffer rawBuffer) {
			mIdent = ident;
			mDeviceInfo = deviceInfo;
			mTransHandler = handler;
			mRawBuffer = rawBuffer;
		}

		public SourceIdent getIdent() {
			return mIdent;
		}

		public EyeDeviceInfo getDeviceInfo() {
			return mDeviceInfo;
		}

		public Handler getHandler() {
			return mTransHandler;
		}

		public EyeBuffer rawBuffer() {
			return mRawBuffer;
		}
	}

	public class EyeSocketWriteParam {
		private SourceIdent mIdent = null;
		private byte[] mPackData = null;
		private boolean mFlush = true;

		public EyeSocketWriteParam(SourceIdent ident, byte[] packData,
				boolean flush) {
			mIdent = ident;
			mPackData = packData;
			mFlush = flush;
		}

		public SourceIdent getIdent() {
			return mIdent;
		}

		public byte[] getPackData() {
			return mPackData;
		}

		public boolean getFlush() {
			return mFlush;
		}

	}

	// arg1
	public class MsgInArg {
		/**
		 * arg1 of a SocketUpdate message, selecting whether the socket enters the run state or the
		 * wait state.
		 */
		public static final int SocketStateWait = 16; // socket等待读取;
		public static final int SocketStateRun = 17; // socket启动读取;
	}

	// 消息output
	public class MsgOutType {
		/**
		 * Message.what values sent to each connection's transHandler.
		 */
		public static final int SocketError = 256; // socket失败;
		public static final int SocketConnected = 257; // socket连接成功;
	}

	// arg1
	public class MsgOutParam {
		/**
		 * arg1 of a SocketError message, telling which step failed.
		 */
		public static final int ErrorUnknown = 256; // socket出错未定义失败;
		public static final int ErrorConnected = 257; // socket出错连接失败;
		public static final int ErrorRead = 258; // socket出错读取失败;
		public static final int ErrorWrite = 259; // socket出错写入失败；
		public static final int ErrorConnReset = 260; // socket连接被重置；
	}

	private static EyeNetMgr mInstance = null; // 唯一实例;
	private Handler mHandler = null; // 消息handler;

	// 构造函数;
	private EyeNetMgr(String name, int privority) {
		super(name, privority);
	}

	// 获取单例;
	public static EyeNetMgr getInstance() {
		// An exception while creating or starting the thread is swallowed. If the constructor
		// throws, null is returned and the next call tries again.
		if (mInstance != null) {
			return mInstance;
		}

		try {
			mInstance = new EyeNetMgr("EyeNetMgr", 3);
			mInstance.start();
		} catch (Exception e) {

		}

		return mInstance;

	}

	// 获取handler;
	public Handler handler() {
		return mHandler;
	}

	// 启动网络线程;
	@Override
	public void start() {
		// getLooper blocks until the new thread has prepared its looper, so mHandler is ready when
		// start returns.
		super.start();

		if (mHandler == null) {
			mHandler = new Handler(getLooper(), this);
		}
	}

	// socket连接请求;
	public void postSocketReq(SourceIdentNet ident,
			EyeDeviceInfo deviceInfo, Handler transHandler,
			EyeBuffer rawBuffer,int Version) {
		// Requests made before the handler exists are dropped without any message to the caller.
		if (mHandler == null) {
			return;
		}

		// The version travels inside the param, so the connection keeps the value given here even
		// if a later request changes the field.
		this.Version = Version;
		EyeSocketReqParam param = new EyeSocketReqParam(ident, deviceInfo,
				transHandler, rawBuffer);
		param.mVersion = Version;
		Message msg = mHandler.obtainMessage(MsgInType.SocketReq, param);
		mHandler.sendMessage(msg);
	}

	// 发送写入请求;
	public void postSocketWrite(SourceIdentNet ident, byte[] packData,
			boolean flush) {
		// Writes go to their own thread, so a blocking socket write never delays connect, update
		// or close messages on the network thread.
		if (writeHandler != null){

			EyeSocketWriteParam param = new EyeSocketWriteParam(
					ident, packData, flush);
			Message msg = writeHandler.obtainMessage(MsgInType.SocketWrite, param);
			writeHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs during field initialisation, so each EyeNetMgr gets its own write thread before its
	 * constructor body runs. getLooper waits until that thread's looper is ready.
	 */
	private static Looper createWriteLooper() {
		HandlerThread thread = new HandlerThread("EyeNetMgrWrite");
		thread.start();
		return thread.getLooper();
	}

	/**
	 * The Handler binds to the looper of a dedicated write thread, and every socket write
	 * runs on it.
	 */
	Handler writeHandler = new Handler(createWriteLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Sends the whole array, from offset 0 to its length. A null array is skipped
				// without any error message.
				case MsgInType.SocketWrite:
					EyeSocketWriteParam paramWrite = (EyeSocketWriteParam) msg.obj;
					byte[] packData = paramWrite.getPackData();
					if (packData != null){
						socketWrite(paramWrite.getIdent(), packData, 0,packData.length, paramWrite.getFlush());
					}
					break;
				default:
					break;
			}
		}
	};

	// 发送状态更新;
	public void postSocketUpdate(SourceIdentNet ident, int arg1,
			int arg2) {
		if (mHandler == null) {
			return;
		}

		Message msg = mHandler.obtainMessage(MsgInType.SocketUpdate, arg1,
				arg2, ident);
		mHandler.sendMessage(msg);
	}

	// 发送关闭请求;
	public void postSocketClose(SourceIdent ident) {
		if (mHandler == null) {
			return;
		}

		Message msg = mHandler.obtainMessage(MsgInType.SocketClose, ident);
		mHandler.sendMessage(msg);
	}

	// 消息响应工作体;
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Reads once from every socket, then re-queues itself while any socket is still running.
		case MsgInType.SocketIterNext: { // 迭代;
			socketIterate();
		}
			break;

		case MsgInType.SocketReq: { // 连接请求;
			final EyeSocketReqParam paramReq = (EyeSocketReqParam) msg.obj;
			// connect can block for up to 40 s per attempt, over several attempts, so it runs off
			// the handler thread and other requests keep being served meanwhile.
			new Thread(){
				@Override
				public void run() {
					socketRequest(paramReq);
				}
			}.start();

		}
			break;

		case MsgInType.SocketWrite: { // 写入数据;
			EyeSocketWriteParam paramWrite = (EyeSocketWriteParam) msg.obj;
			byte[] packData = paramWrite.getPackData();
			if (packData != null) { // 用于发送
				socketWrite(paramWrite.getIdent(), packData, 0,
						packData.length, paramWrite.getFlush());
			}
		}
			break;

		case MsgInType.SocketUpdate: { // socket状态更新;
			SourceIdent paramUpdate = (SourceIdent) msg.obj;
			socketUpdate(paramUpdate, msg.arg1, msg.arg2);
		}
			break;

		case MsgInType.SocketClose: { // socket关闭;
			SourceIdent paramClose = (SourceIdent) msg.obj;
			socketClose(paramClose);
		}
			break;

		default:
			break;
		}

		// Returning true marks every message as handled, so Handler does not pass it on to its own
		// handleMessage.
		return true;
	}

	// 发送迭代消息;
	private void postSocketIter() {
		// Queues at most one SocketIterNext at a time. For example, with two running sockets and
		// one iteration already queued, nothing more is added.
		boolean needLoop = needSocketIterate();
		if (needLoop) {
			boolean hasMsg = mHandler.hasMessages(MsgInType.SocketIterNext);
			if (!hasMsg) { // 队列中没有迭代消息;
				Message socketMsg = mHandler.obtainMessage(
						MsgInType.SocketIterNext);
				mHandler.sendMessage(socketMsg);
			}
		}
	}

	/**
	 * Touched from the network thread, connect threads, read threads and the write thread. Vector
	 * makes each single call synchronized.
	 */
	private Vector<EyeSocketWrap> mSocketArray = new Vector<EyeSocketWrap>(); // socket数组;

	// 查找socket;
	private EyeSocketWrap searchSocket(SourceIdent ident) {
		// Linear scan that returns the first wrap whose ident matches, or null if none matches.
		int count = mSocketArray.size();
		for (int i = 0; i < count; i++) {
			EyeSocketWrap wrap = mSocketArray.get(i);
			boolean exist = wrap.isSameIdent(ident);

			if (exist) {
				return wrap;
			}
		}

		return null;
	}

	// 创建socket连接;
	private void socketRequest(EyeSocketReqParam param) {
		// 验证参数合法性;
		if (param == null) {
			return;
		}

		SourceIdent ident = param.getIdent(); // 获取识别符;
		EyeDeviceInfo deviceInfo = param.getDeviceInfo(); // 获取设备参数;
		// A null param, device info or host ends the request quietly, and transHandler gets no
		// message.
		if (deviceInfo == null) {
			return;
		}

		Handler transHandler = param.getHandler(); // 获取转发handler;
		EyeBuffer rawBuffer = param.rawBuffer(); // 获取输出buffer;
		String host = deviceInfo.getHost2(); // 获取host;
		int port = deviceInfo.getPort(); // 获取端口;

		if (host == null) { // 验证连接地址是否为null;
			return;
		}

		// 查找连接是否存在;
		EyeSocketWrap wrap = searchSocket(ident);
		// A second request for an ident that is already listed is ignored, even if that connection
		// failed.
		if (wrap != null) { // 存在连接;
			return;
		}

		// 创建连接;
		try {
			// The wrap is listed before connect, so close and write can find it while the connect
			// is still blocking. Any exception here is swallowed.
			EyeSocket socket = new EyeSocket(host, port);
			socket.setReceiveBufferSize(SocketRevBufferSize);
			wrap = new EyeSocketWrap(ident, transHandler, rawBuffer, socket,param.mVersion);
			mSocketArray.add(wrap);

			Handler handler = wrap.getHandler();
			// 连接请求
			boolean suc = socket.connect();
			// On failure the wrap stays in the list with its socket in the error state until
			// postSocketClose removes it.
			if (suc) { // 连接成功
				Message socketMsg = handler
						.obtainMessage(MsgOutType.SocketConnected);
				handler.sendMessage(socketMsg);
			} else { // 连接失败
				Message socketMsg = handler.obtainMessage(MsgOutType.SocketError, MsgOutParam.ErrorConnected, 0, null);
				handler.sendMessage(socketMsg);
			}

		} catch (Exception e) {

		}
	}

	// 更新socket状态;
	private void socketUpdate(SourceIdent ident, int arg1, int arg2) {
		// Sets the running flag, which setRunning ignores unless the socket is connected. Whatever
		// arg1 is, a new read thread is started. That thread stops on its first check if the
		// socket is not in the run state.
		EyeSocketWrap wrap = searchSocket(ident);
		if (wrap == null) { // 不存在连接;
			return;
		}

		EyeSocket socket = wrap.getSocket();
		switch (arg1) {
		case MsgInArg.SocketStateWait: { // 等待读取数据;
			socket.setRunning(false);
		}
			break;

		case MsgInArg.SocketStateRun: {
			socket.setRunning(true);
		}
			break;

		default:
			break;
		}

		Thread readThread = new Thread(){
			@Override
			public void run() {
				while (true) {
					// socketReadImpl returns false once the socket leaves the run state, hits end
					// of stream or fails, and that ends the thread.
					boolean ret = socketReadImpl(wrap);
					if (!ret) { // 读数据失败;
						break;
					} else {
						continue;
					}
				}
				Log.e("", "read Thread stop");
			}
		};
		// Java priority 3, which is below the normal 5.
		readThread.setPriority(3);
		readThread.start();

		Log.w("", "socket read start");
	}

	// 关闭socket;
	private void socketClose(SourceIdent ident) {
		// 查找连接是否存在;
		EyeSocketWrap wrap = searchSocket(ident);
		if (wrap == null) { // 不存在连接;
			return;
		}

		// clear closes the socket, so its state becomes unconnected and any read thread stops at
		// its next check.
		wrap.clear();
		mSocketArray.remove(wrap);

		Log.e("", "socketClose()");
	}

	// 写入socket;
	private void socketWrite(SourceIdent ident, byte[] packData,
			int dataOffset, int dataLen, boolean flush) {
		// 查找连接是否存在;
		EyeSocketWrap wrap = searchSocket(ident);
		if (wrap == null) { // 不存在连接;
			return;
		}

		Handler handler = wrap.getHandler();
		EyeSocket socket = wrap.getSocket();

		// 验证参数;
		if ((socket == null) || (handler == null) || (packData == null)) {
			return;
		}

		socketWriteImpl(socket, handler, packData, dataOffset, dataLen, flush);
	}

	// 迭代;
	private void socketIterate() {
		// Each read blocks this handler thread until data arrives, the stream ends or the 40 s
		// socket timeout passes.
		int count = mSocketArray.size();
		if (count <= 0) {
			return;
		}

		for (int i = 0; i < count; i++) {
			EyeSocketWrap wrap = mSocketArray.get(i);
			socketReadImpl(wrap);
		}

		// 迭代以继续执行下一次读取;
		postSocketIter();
	}

	// 判断是否需要socket需要迭代读取状况;
	private boolean needSocketIterate() {
		int count = mSocketArray.size();
		if (count <= 0) {
			return false;
		}

		for (int i = 0; i < count; i++) {
			EyeSocketWrap wrap = mSocketArray.get(i);
			EyeSocket socket = wrap.getSocket();
			if (socket.shouldReadMore()) {
				return true;
			}
		}

		return false;
	}

	// 读取;
	private boolean socketReadImpl(EyeSocketWrap wrap) {
		assert (wrap != null);

		EyeSocket socket = wrap.getSocket();

		// Locking the wrap stops the iteration and read threads from sharing the one socket buffer
		// and the backlog queue at the same time.
		synchronized (wrap) {
			boolean ret = socket.shouldReadMore(); // 是否需要读取数据
			if (!ret) {
				return false;
			}

			//获取指定大小的socket缓存;
			byte[] rawData = wrap.getSocketBuffer(SocketRevBufferSize);
			// Returns -1 at end of stream, on an exception or when the socket is already in the
			// error state.
			int rawDataLen = socket.read(rawData, 0, rawData.length);

			if (rawDataLen > 0) { // 有数据;
				// 写入缓冲;
				wrap.writeRawData(rawData, 0, rawDataLen);
				return true;
			} else if (rawDataLen <= 0) {
				Handler handler = wrap.getHandler();
				int errCode = socket.getErrCode();
				int msgOutParam = MsgOutParam.ErrorRead;
				if (errCode == EyeSocket.SocketErrCode.ErrConnReset) {
					msgOutParam = MsgOutParam.ErrorConnReset;
				}

				Message socketMsg = handler.obtainMessage(
						MsgOutType.SocketError,
						msgOutParam, 0, null);
				handler.sendMessage(socketMsg);
			}

			return false;
		}
	}

	// 写;
	private void socketWriteImpl(EyeSocket socket, Handler handler,
			byte[] packData, int dataOffset, int dataLen, boolean flush) {
		// The counter is raised for the duration of the write, so getWriteNum reports writes in
		// flight: 0 before, 1 during, 0 after. Being a byte, it wraps from 127 to -128.
		byte socketNum = socket.getWriteNum();
		socket.setWriteNum((byte) (socketNum + 1));
		boolean suc = socket.write(packData, dataOffset, dataLen, flush);
		if (!suc) {
			Message socketMsg = handler.obtainMessage(
					MsgOutType.SocketError, MsgOutParam.ErrorWrite, 0, null);
			handler.sendMessage(socketMsg);
		}
		socket.setWriteNum((byte) (socket.getWriteNum() - 1));
	}

	/**
	 * Returns 0 when no connection matches the ident.
	 */
	public byte getWriteNum(SourceIdentNet ident){
		EyeSocketWrap wrap = searchSocket(ident);
		if (wrap == null) {
			return (byte)0;
		}

		EyeSocket socket = wrap.getSocket();
		return socket.getWriteNum();
	}

	private long mLogTime = 0;
	/**
	 * The tag carries the milliseconds since the previous call. Calls at 1000 and 1250 ms give the
	 * tag "EyeNetMgr 250". The first call measures from boot, because mLogTime starts at 0.
	 */
	public void log(String msg) {
		long time = SystemClock.elapsedRealtime();
		Log.v("EyeNetMgr " + String.valueOf(time - mLogTime), msg);
		mLogTime = time;
	}
}

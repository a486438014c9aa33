/*
 * Runs one network video session across several threads. request() runs on the main looper, loads
 * the device record and asks the network manager to connect; the SocketConnected message then
 * sends the login and starts the decode thread. That thread parses the raw buffer, where the
 * parser callbacks queue frames and audio. It then decodes the queued frames and posts results to
 * the main-looper handler, so listener calls keep their order. close() clears the flags and the
 * track field that the decode, audio and talk threads poll, and each thread then ends and releases
 * what it holds.
 */
package com.torbenix.p2p;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.dalravik.G711;
import com.video.h264.BMPImage;
import com.video.h264.EyeParseParam;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;
import com.video.h264.LysH264Decode;
import com.video.h264.VideoFrameInfor;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;
import syririo.util.EyeBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * 网络画面事务: connects through EyeNetMgr to the device's host2:port, logs in, parses the OWSP
 * stream with EyeProtocolParser, decodes H.264 to one bitmap per channel (slot channel % 4), plays
 * and sends audio, and sends channel, PTZ and playback requests. Every listener callback runs on
 * the main looper.
 */
public class EyeSourceTransNet extends EyeSourceTrans implements EyeProtocolParser.EyeProtocolParserCallBack,
		Handler.Callback {
	private static final String TAG = "EyeSourceTransNet";

	// 发往主线程的消息 (EyeNetMgr uses 256/257 on the same handler)
	private static final int MsgState = 1;
	private static final int MsgData = 2;
	private static final int MsgStreamInfo = 3;
	private static final int MsgFirstIFrame = 4;
	private static final int MsgTalk = 5;
	private static final int MsgChannel = 6;

	/**
	 * Compared with OWSP_STREAM_VOD after login to decide whether to request playback of a
	 * recording; the new login packet also carries it.
	 */
	private int mStreamMode;
	private int mDataType;
	/**
	 * 2 selects the old login packet and turns off the old-version check in OnVersionInfoResponse;
	 * any other value uses the new packet.
	 */
	private int Version;
	/**
	 * Holds one-based channel numbers: the constructor's fallback and loginGroup both compare
	 * against getChanIndex() + 1.
	 */
	private byte[] mChannelGroup;
	private EyeDeviceInfo mInfo = null;
	private Handler mTransHandler;
	/**
	 * Handed to the network manager in request(); the decode thread parses it up to its write
	 * position and compacts it.
	 */
	private EyeBuffer mRawBuffer = null;
	private EyeProtocolParser mParser = null;
	private EyeFrameQueue mFrameQueue = null;
	private EyeAudioDataQueue mAudioQueue = new EyeAudioDataQueue();
	/**
	 * Sequence numbers start at 1; nextSeq is synchronized because the main, decode and talk
	 * threads all send packets.
	 */
	private int mSeq = 1;
	/**
	 * Set on the first SocketConnected, so a repeated message neither logs in again nor starts a
	 * second decode thread.
	 */
	private boolean mConnected = false;
	/**
	 * Set once by close(); after that, request() and handleMessage do nothing, so an instance is
	 * not reused.
	 */
	private boolean mClosed = false;
	private volatile boolean mRunning = false;

	private byte mChannelId = 0; // 最近一帧信息的通道
	/**
	 * Indexed by channel % 4, so channels 0, 4, 8 and so on share decoder 0; mSlotChannel tells
	 * which of them the decoder is following.
	 */
	private LysH264Decode[] mDecoders = new LysH264Decode[4];
	private ByteBuffer[] mRGBBuffers = new ByteBuffer[4];
	private int[] mSlotChannel = { -1, -1, -1, -1 }; // channel whose I-frame each decoder has, -1 none
	/**
	 * Cleared after the first frame that produces a picture, and only that frame sends
	 * MsgFirstIFrame.
	 */
	private boolean mFirstIFrame = true;

	/**
	 * Written by the decode thread when a stream-format TLV arrives, and read by setAudio, the
	 * audio thread and getVideoFPS.
	 */
	private volatile EyeProtocolParser.StreamDataFormat mFormat = null;
	private int mFps = 0;
	private int mFpsCount = 0;
	private long mFpsStamp = 0;

	/**
	 * The audio thread runs only while this field still holds its own track, so setting it to null
	 * or replacing it stops that thread.
	 */
	private volatile AudioTrack mAudioTrack = null;
	private volatile boolean mTalk = false;
	private volatile AudioRecord mAudioRecord = null;

	public EyeSourceTransNet(SourceIdentNet ident, EyeSourceTransCallBack listener, int streamMode, int dataType,
			int Version, byte[] channelGroup) {
		super(ident, listener);
		mStreamMode = streamMode;
		mDataType = dataType;
		this.Version = Version;
		// With no group from the caller or the ident, the view's own channel is used alone,
		// one-based.
		mChannelGroup = channelGroup != null ? channelGroup : ident.getChannelGroupIdex();
		if (mChannelGroup == null) {
			mChannelGroup = new byte[] { (byte) (ident.getChanIndex() + 1) };
		}
		// Every message, including those posted from the decode thread and by the network manager,
		// is handled in handleMessage on the main thread.
		mTransHandler = new Handler(Looper.getMainLooper(), this);
	}

	private SourceIdentNet getIdentNet() {
		return (SourceIdentNet) getIdent();
	}

	private synchronized int nextSeq() {
		return mSeq++;
	}

	private void write(byte[] data) {
		EyeNetMgr.getInstance().postSocketWrite(getIdentNet(), data, true);
	}

	// Thread.sleep, as the app's other stream threads sleep
	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void postState(TransState state, int errCode) {
		// errCode travels in arg1 and the state in obj; handleMessage applies both before
		// notifying.
		mTransHandler.obtainMessage(MsgState, errCode, 0, state).sendToTarget();
	}

	@Override
	public void request() {
		// EyeNetMgr binds its write handler to the looper of its first caller, so start from the main one
		if (mClosed) {
			return;
		}
		// From any other thread, the call reposts itself to the main looper and returns at once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mTransHandler.post(new Runnable() {
				@Override
				public void run() {
					request();
				}
			});
			return;
		}
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		// Stored records are loaded before the lookup so that the record named by the ident can be
		// found.
		deviceMgr.loadStoreAll();
		// videoMode 2: the server's current list wins over a record stored before (the device may have moved)
		mInfo = GlobalUtil.videoMode == 2 ? ddnsDevice(getIdent().getRecordName()) : null;
		if (mInfo == null) {
			mInfo = deviceMgr.getDeviceInfo(getIdent().getRecordName());
		}
		if (mInfo == null) {
			postState(TransState.TransStateErr, EyeSocket.SocketErrCode.ErrConn);
			return;
		}
		mRawBuffer = new EyeBuffer(1024 * 200);
		mParser = new EyeProtocolParser(this);
		mFrameQueue = new EyeFrameQueue();
		// mTransHandler is passed so that socket connect and error messages come back to
		// handleMessage.
		EyeNetMgr.getInstance().postSocketReq(getIdentNet(), mInfo, mTransHandler, mRawBuffer, Version);
		setState(TransState.TransStateUnconn);
		notifyUpdateState();
	}

	// videoMode 2: a DDNS device is stored (again) from the server's list
	private static EyeDeviceInfo ddnsDevice(String name) {
		// A null list or a list with no exact Name match yields null, and request() then falls
		// back to the stored record.
		Vector<deviceItem> devices = deviceItem.getVector();
		for (int i = 0; devices != null && i < devices.size(); i++) {
			deviceItem item = devices.elementAt(i);
			if (item.Name.equals(name)) {
				return item.store();
			}
		}
		return null;
	}

	@Override
	public void close() {
		// The flags are cleared first so that the decode, audio and talk threads see them and end
		// on their own. The socket is closed only if request() got far enough to create the
		// parser.
		mClosed = true;
		mRunning = false;
		mTalk = false;
		mAudioTrack = null;
		if (mParser != null) {
			mParser.stop();
			EyeNetMgr.getInstance().postSocketClose(getIdent());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// After close(), queued messages are dropped, so the listener hears nothing more.
		if (mClosed) {
			return true;
		}
		switch (msg.what) {
		case EyeNetMgr.MsgOutType.SocketConnected:
			if (!mConnected) { // 每个连接只启动一个读取线程
				mConnected = true;
				// Order: the login packet goes out, the socket is marked running, and then the
				// decode thread starts.
				sendLogin();
				EyeNetMgr.getInstance().postSocketUpdate(getIdentNet(), EyeNetMgr.MsgInArg.SocketStateRun, 0);
				startDecode();
			}
			break;
		case EyeNetMgr.MsgOutType.SocketError:
			int errCode = EyeSocket.SocketErrCode.ErrUnknown;
			switch (msg.arg1) {
			case EyeNetMgr.MsgOutParam.ErrorConnected:
				errCode = EyeSocket.SocketErrCode.ErrConn;
				break;
			case EyeNetMgr.MsgOutParam.ErrorRead:
				errCode = EyeSocket.SocketErrCode.ErrRead;
				break;
			case EyeNetMgr.MsgOutParam.ErrorWrite:
				errCode = EyeSocket.SocketErrCode.ErrWrite;
				break;
			case EyeNetMgr.MsgOutParam.ErrorConnReset:
				errCode = EyeSocket.SocketErrCode.ErrConnReset;
				break;
			}
			setErrCode(errCode);
			setState(TransState.TransStateErr);
			notifyUpdateState();
			break;
		case MsgState:
			setErrCode(msg.arg1);
			setState((TransState) msg.obj);
			notifyUpdateState();
			break;
		case MsgData:
			notifyUpdateData((EyeFrameData) msg.obj);
			break;
		case MsgStreamInfo:
			notifyGetStreamInfo((EyeProtocolParser.StreamDataFormat) msg.obj);
			break;
		case MsgFirstIFrame:
			getFirstIFrame((EyeFrameData) msg.obj);
			break;
		case MsgTalk:
			onTalkRespone(msg.arg1 == 1);
			break;
		case MsgChannel:
			// arg1 holds the channel byte sign-extended to int; the byte cast restores it, so
			// channel 200 comes back as 200.
			getIdentNet().setChanIndex((byte) msg.arg1);
			setErrCode(0);
			setState(TransState.ChangeChanenlSucc);
			notifyUpdateState();
			break;
		}
		return true;
	}

	// 登录: 版本1和0用新包, 版本2用旧包
	private void sendLogin() {
		byte[] data;
		if (Version == 2) {
			data = EyeProtocolPacker.createUserPassPacketOld(mInfo.getDeviceInfo(), mInfo.getUser(),
					mInfo.getPassword(), getIdentNet().getChanIndex(), nextSeq());
		} else {
			// Only the new packet carries the channel group, stream mode and data type; the old
			// packet names just the channel shown.
			data = EyeProtocolPacker.createUserPassPacket(mInfo.getDeviceInfo(), mInfo.getUser(), mInfo.getPassword(),
					loginGroup(), mStreamMode, mDataType, nextSeq());
		}
		write(data);
	}

	// the group given, if it holds the channel the view shows now; after a channel change that one alone
	private byte[] loginGroup() {
		// Example: channel index 2 gives 3; group {1, 3} is sent whole, while group {1, 2} becomes
		// {3}.
		byte shown = (byte) (getIdentNet().getChanIndex() + 1);
		for (byte channel : mChannelGroup) {
			if (channel == shown) {
				return mChannelGroup;
			}
		}
		return new byte[] { shown };
	}

	private void startDecode() {
		mRunning = true;
		new Thread(TAG) {
			@Override
			public void run() {
				while (mRunning) {
					// Compaction runs under the buffer's lock and only between parse passes, never
					// while the parser holds offsets into the array.
					if (mRawBuffer.needCompact()) {
						mRawBuffer.lock();
						mRawBuffer.compact();
						mRawBuffer.unlock();
					}
					boolean parsed = false;
					// The write position is read once per pass; bytes that arrive later wait for
					// the next pass.
					int posWrite = mRawBuffer.posWrite();
					while (mRunning) {
						EyeParseParam param = new EyeParseParam(mRawBuffer.array(), mRawBuffer.posRead(), posWrite);
						EyeProtocolParser.ParserState state = mParser.parse(param);
						mRawBuffer.setPosRead(param.getNewPosRead());
						// A chunk over the parser's limit resets the parser and counts as
						// progress, so parsing goes on.
						if (state == EyeProtocolParser.ParserState.ParserStateMaxChunk) {
							mParser.reset();
						} else if (state != EyeProtocolParser.ParserState.ParserStateSuc) {
							break;
						}
						parsed = true;
						EyeFrameData frame = mFrameQueue.get();
						if (frame != null) {
							decodeFrame(frame);
						}
					}
					if (!parsed) {
						// Sleeps 5 ms only when a whole pass parsed nothing, so the loop does not
						// spin.
						pause(5);
					}
				}
				// Decoders are destroyed by this thread, the only one that uses them, once
				// mRunning is false.
				for (int i = 0; i < mDecoders.length; i++) {
					if (mDecoders[i] != null) {
						mDecoders[i].destroy();
						mDecoders[i] = null;
					}
				}
				mFrameQueue.clear();
			}
		}.start();
	}

	private void decodeFrame(EyeFrameData frame) {
		int channel = frame.getChannelId() & 0xff;
		int slot = channel % 4;
		// Example: a P-frame of channel 5 goes to slot 1 and is dropped until an I-frame of
		// channel 5 arrives; a later I-frame of channel 1 then takes the slot over.
		if (frame.isFrameI()) {
			mSlotChannel[slot] = channel;
		} else if (mSlotChannel[slot] != channel) { // 等待该通道的I帧
			return;
		}
		if (mDecoders[slot] == null) {
			mDecoders[slot] = new LysH264Decode();
			mDecoders[slot].init();
		}
		LysH264Decode decoder = mDecoders[slot];
		byte[] data = frame.getFrameData();
		if (decoder.DecodeOneFrameEx(data, data.length) <= 0) {
			return;
		}
		// Two bytes per pixel with ten spare pixels per row: 704 * 576 needs 714 * 576 * 2 =
		// 822,528 bytes. The buffer only ever grows.
		int size = (decoder.GetPictureWidth() + 10) * decoder.GetPictureHeight() << 1;
		if (mRGBBuffers[slot] == null || mRGBBuffers[slot].capacity() < size) {
			mRGBBuffers[slot] = ByteBuffer.allocate(size);
		}
		VideoFrameInfor info = decoder.Yuv2Rgb2(mRGBBuffers[slot]);
		mRGBBuffers[slot].position(0);
		if (info == null || info.DecodeLength <= 0 || info.VideoWidth <= 0 || info.VideoHeight <= 0) {
			return;
		}
		// The slot's previous bitmap is passed for reuse; getBitmap() without an argument reads
		// the slot of the channel shown.
		setBitmap((byte) slot, BMPImage.reuseBimtap565(getBitmap((byte) slot), mRGBBuffers[slot], info.VideoWidth,
				info.VideoHeight));

		mFpsCount++;
		long now = SystemClock.elapsedRealtime();
		if (now - mFpsStamp >= 1000) {
			// The first window yields 0 because mFpsStamp starts at 0; after that, 27 frames in
			// 1,080 ms give 27 * 1000 / 1080 = 25.
			mFps = mFpsStamp == 0 ? 0 : (int) (mFpsCount * 1000 / (now - mFpsStamp));
			mFpsStamp = now;
			mFpsCount = 0;
		}
		if (mFirstIFrame) {
			mFirstIFrame = false;
			// Posted before this frame's MsgData on the same handler, so the listener gets the
			// first-frame notice first.
			mTransHandler.obtainMessage(MsgFirstIFrame, frame).sendToTarget();
		}
		mTransHandler.obtainMessage(MsgData, frame).sendToTarget();
	}

	@Override
	public Bitmap getBitmap() {
		return getBitmap((byte) (getIdentNet().getChanIndex() % 4));
	}

	// 最近画面的亮度平面(Y)
	@Override
	public ByteBuffer getYUVData() {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// At least 320 * 240 bytes; bytes past w * h stay zero, and the absolute puts leave the
		// position at 0.
		ByteBuffer y = ByteBuffer.allocate(Math.max(w * h, 320 * 240));
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			// The weights 77, 150 and 29 sum to 256, so white gives 255 * 256 >> 8 = 255.
			y.put(i, (byte) ((77 * ((c >> 16) & 0xff) + 150 * ((c >> 8) & 0xff) + 29 * (c & 0xff)) >> 8));
		}
		return y;
	}

	public int getVideoFPS() {
		if (mFps > 0) {
			return mFps;
		}
		// The measured rate comes first, then the stream format's frame rate, and 0 before either
		// is known.
		return mFormat == null ? 0 : mFormat.framerate;
	}

	public void chanSwitch(byte dstChanIndex) {
		write(EyeProtocolPacker.createChannelSwitchPack(getIdentNet().getChanIndex(), dstChanIndex, nextSeq()));
	}

	public void chanGroupSwitch(byte[] srcChanIndex, byte[] dstChanIndex) {
		write(EyeProtocolPacker.createChannelGroupSwitchPack(srcChanIndex, dstChanIndex, nextSeq()));
	}

	public void addChannelStream(byte[] addChannel, byte dataType) {
		write(EyeProtocolPacker.createAddChannelStreamPack(addChannel, dataType, nextSeq()));
	}

	public void stopChannelStream(byte videoChannel, byte audioChannel) {
		write(EyeProtocolPacker.createStopChannelStreamPack(videoChannel, audioChannel, nextSeq()));
	}

	/**
	 * Any command not listed sends nothing; PTZ moves use the channel shown and
	 * GlobalUtil.PTZstep.
	 */
	public void remoteControl(EyeRemoteCommand cmd) {
		int action;
		switch (cmd) {
		case Stop:
			action = OWSP_ACTIONCode.OWSP_PTZ_MV_STOP;
			break;
		case DirectUp:
			action = OWSP_ACTIONCode.OWSP_PTZ_MV_UP;
			break;
		case DirectDown:
			action = OWSP_ACTIONCode.OWSP_PTZ_MV_DOWN;
			break;
		case DirectLeft:
			action = OWSP_ACTIONCode.OWSP_PTZ_MV_LEFT;
			break;
		case DirectRight:
			action = OWSP_ACTIONCode.OWSP_PTZ_MV_RIGHT;
			break;
		case ZoomIn:
			action = OWSP_ACTIONCode.OWSP_PTZ_ZOOM_INC;
			break;
		case ZoomOut:
			action = OWSP_ACTIONCode.OWSP_PTZ_ZOOM_DEC;
			break;
		case FocusInc:
			action = OWSP_ACTIONCode.OWSP_PTZ_FOCUS_INC;
			break;
		case FocusDec:
			action = OWSP_ACTIONCode.OWSP_PTZ_FOCUS_DEC;
			break;
		case ApertureInc:
			action = OWSP_ACTIONCode.OWSP_PTZ_IRIS_INC;
			break;
		case ApertureDec:
			action = OWSP_ACTIONCode.OWSP_PTZ_IRIS_DEC;
			break;
		default:
			return;
		}
		write(EyeProtocolPacker.createPTZPack(getIdentNet().getChanIndex(), action, GlobalUtil.PTZstep, nextSeq()));
	}

	public boolean getAudio() {
		return mAudioTrack != null;
	}

	// 监听: TLV 98按码流的waveFormat解码后送AudioTrack
	public boolean setAudio(boolean audio) {
		if (!audio) {
			mAudioTrack = null; // the audio thread stops and releases its track
			return false;
		}
		// Returns true if a track is already playing, and false before the stream format is known,
		// since the rate and codec come from it.
		if (mAudioTrack != null || mFormat == null) {
			return mAudioTrack != null;
		}
		int rate = mFormat.samplesPerSecond > 0 ? mFormat.samplesPerSecond : 8000;
		int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioTrack track;
		try {
			// The buffer is at least rate / 5 bytes: 1,600 bytes at 8000 Hz, which is 100 ms of
			// 16-bit mono.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate / 5), AudioTrack.MODE_STREAM);
			track.play();
		} catch (Exception e) {
			return false;
		}
		synchronized (mAudioQueue) {
			// Packets queued for an earlier track are dropped.
			mAudioQueue.clear();
		}
		mAudioTrack = track;
		new Thread(TAG + " audio") {
			@Override
			public void run() {
				// Ends when setAudio(false), close() or a newer track changes mAudioTrack; this
				// thread then stops and releases its own track.
				while (mAudioTrack == track) {
					AudioData data;
					synchronized (mAudioQueue) {
						data = mAudioQueue.get();
					}
					// An empty queue and an undecodable packet both lead to a 10 ms wait.
					short[] pcm = data == null ? null : decodeAudio(data.getFrameData());
					if (pcm == null) {
						pause(10);
						continue;
					}
					track.write(pcm, 0, pcm.length);
				}
				track.stop();
				track.release();
			}
		}.start();
		return true;
	}

	private short[] decodeAudio(byte[] data) {
		switch (mFormat.waveFormat) {
		case AudioType.WAVE_FORMAT_G711:
			return G711.ulaw2linear(data, data.length);
		default:
			Log.e(TAG, "no decoder for waveFormat " + mFormat.waveFormat);
			return null;
		}
	}

	public boolean getTalk() {
		return mTalk;
	}

	// 对讲: 请求后等待332应答再开启麦克风
	public boolean setTalk(boolean talk) {
		// A packet goes out only when the state changes; the value returned is the request, not
		// the device's answer.
		if (talk != mTalk) {
			mTalk = talk;
			write(EyeProtocolPacker.createTalkPack(getIdentNet().getChanIndex(), talk, nextSeq()));
		}
		return talk;
	}

	private void startTalk(int rate) {
		if (rate <= 0) {
			rate = 8000;
		}
		int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate / 5));
			record.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "no microphone");
			return;
		}
		mAudioRecord = record;
		new Thread(TAG + " talk") {
			@Override
			public void run() {
				// Reads 160 samples at a time, which is 20 ms at 8000 Hz, and encodes each sample
				// to one u-law byte.
				short[] pcm = new short[160];
				byte[] ulaw = new byte[160];
				// Stops when talk is turned off, the decode thread stops, or a newer recorder
				// replaces this one.
				while (mTalk && mRunning && mAudioRecord == record) {
					int len = record.read(pcm, 0, pcm.length);
					if (len <= 0) {
						pause(10);
						continue;
					}
					G711.linear2ulaw(pcm, 0, ulaw, len);
					write(EyeProtocolPacker.createAudioDataPack(ulaw, len, nextSeq()));
				}
				record.stop();
				record.release();
			}
		}.start();
	}

	/* EyeProtocolParserCallBack: runs on the decode thread, offsets point into the raw buffer */

	@Override
	public void OnVersionInfoResponse(byte[] data_Buf, int Offset) {
		try {
			TLV_V_VersionInfoReponse version = TLV_V_VersionInfoReponse.deserialize(data_Buf, Offset);
			// 旧版设备(5.0以下)用旧登录包重连
			if (version.versionMajor * 10 + version.versionMinor < 50 && Version != 2) {
				// Example: version 4.9 gives 49 and posts ErrVersion, while 5.0 gives 50 and
				// passes; with Version 2, nothing is posted.
				postState(TransState.ErrVersion, 23);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void OnLoginResponse(boolean isSuccess) {
		if (!isSuccess) {
			postState(TransState.TransStateErr, 20);
			return;
		}
		// A VOD stream also asks for the recording in GlobalUtil.recorFile once logged in, if one
		// is set.
		postState(TransState.TransStateRun, 0);
		RecordFile file = GlobalUtil.recorFile;
		if (mStreamMode == OWSP_StreamType.OWSP_STREAM_VOD && file != null) {
			write(EyeProtocolPacker.createPlayRecordPack(file.deviceId, file.channel,
					OWSP_PlayCommand.PlayCommandStart, file.fileName, file.startTime, file.endTime, nextSeq()));
		}
	}

	@Override
	public void ErronData() {
		// the stream is out of step: stop parsing and let the view reconnect
		mParser.stop();
		postState(TransState.TransStateErr, EyeSocket.SocketErrCode.ErrRead);
	}

	@Override
	public void OnDVSInforRequest(int channleNumber, byte[] Company, byte[] Equipment, byte[] EquipmentName) {
		Log.i(TAG, "device channels: " + channleNumber);
	}

	@Override
	public void OnChannelDataResponse(boolean isSuccess, byte currentChannel) {
		if (isSuccess) {
			mSlotChannel[(currentChannel & 0xff) % 4] = -1; // its slot may hold this channel from before: wait for a new I-frame
			// The channel goes to the main thread in arg1, where handleMessage stores it and
			// reports ChangeChanenlSucc.
			mTransHandler.obtainMessage(MsgChannel, currentChannel, 0).sendToTarget();
		}
	}

	@Override
	public void OnVideoFrameInfo(int iFrameLen, byte current_channel_mask) {
		mChannelId = current_channel_mask;
	}

	@Override
	public void OnVideoIFrameData(byte[] data_Buf, int Offset, int len) {
		// Copied because the offsets point into the raw buffer, which is compacted later.
		byte[] frame = new byte[len];
		System.arraycopy(data_Buf, Offset, frame, 0, len);
		mFrameQueue.put(EyeFrameData.FrameType.FrameI, frame, mChannelId);
		mFrameQueue.dropFrame();
	}

	@Override
	public void OnVideoPFrameData(byte[] data_Buf, int Offset, int len) {
		byte[] frame = new byte[len];
		System.arraycopy(data_Buf, Offset, frame, 0, len);
		mFrameQueue.put(EyeFrameData.FrameType.FrameP, frame, mChannelId);
	}

	@Override
	public void OnStreamFormatInfo(EyeProtocolParser.StreamDataFormat format) {
		mFormat = format;
		mFrameQueue.setFrameRate(format.framerate);
		mTransHandler.obtainMessage(MsgStreamInfo, format).sendToTarget();
	}

	@Override
	public void OnAudioData(byte[] data_Buf, int Offset, int len) {
		// Audio is copied and queued only while a track is playing, so nothing builds up when no
		// one is listening.
		if (mAudioTrack != null) {
			byte[] data = new byte[len];
			System.arraycopy(data_Buf, Offset, data, 0, len);
			synchronized (mAudioQueue) {
				mAudioQueue.put(data);
			}
		}
	}

	@Override
	public void TalkResponse(byte[] data_Buf, int iReadBeforeIndex) {
		try {
			TLV_V_TalkResponse response = TLV_V_TalkResponse.deserialize(data_Buf, iReadBeforeIndex);
			boolean ok = response.result == 1;
			// The microphone starts only if talk is still wanted when the reply comes; the result
			// goes to the main thread either way.
			if (ok && mTalk) {
				startTalk(response.samplesPerSecond);
			}
			mTransHandler.obtainMessage(MsgTalk, ok ? 1 : 0, 0).sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void ChannelVideoResponse(boolean result) {
		Log.i(TAG, "channel video: " + result);
	}
}

/*
 * Receives one device's live stream over a socket, splits it into packets, rebuilds H.264 video
 * frames and u-law audio, decodes video to RGB565 bitmaps, plays audio, and sends microphone audio
 * back for two-way talk. A watch request goes through the shared TseeStream, and its TseeWatchSucc
 * callback stores the media parameters and starts socketThread. That thread connects, sends a
 * header carrying nSvrInst, then copies raw bytes into mRawBuffer. The decode thread, started by
 * the handler's DECODE_START message, parses packets from that buffer, queues frames in
 * mFrameQueue, decodes them and posts DECODE_SUCC so listeners get each bitmap on the handler's
 * thread. The one flag isSocketRun stops the socket, decode, audio and talk loops together.
 */
package lib;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalravik.G711;
import com.g726.endecode;
import com.torbenix.p2p.AudioData;
import com.torbenix.p2p.EyeAudioDataQueue;
import com.torbenix.p2p.EyeFrameData;
import com.torbenix.p2p.EyeFrameQueue;
import com.torbenix.p2p.EyeRemoteCommand;
import com.torbenix.p2p.SourceIdent;
import com.video.h264.BMPImage;
import com.video.h264.EyeParseParam;
import com.video.h264.LysH264Decode;
import com.video.h264.VideoFrameInfor;

import syririo.util.EyeBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class TseeSocket implements TseeStream.TseeStreamCallBack {

	/* 连接超时时长 */
	private static final int ConnTimeOut = 40 * 1000;
	/* 数据读取超时时长 */
	private static final int SocketTimeOut = 40 * 1000;
	
	private static final int UDPMODE = 0;
	private static final int TCPMODE = 1;
	/**
	 * Static, so the mode set by the latest watch response is shared by every TseeSocket instance;
	 * socketRun runs the same connect-and-read steps for both values.
	 */
	private static int CONMODE = TCPMODE;
	
	/**
	 * Message codes for handler; WATCH_SUCC, LOGIN_SUCC and LOGIN_FAIL have no case and fall to
	 * the default branch.
	 */
	private static final int DECODE_SUCC = 0;
	private static final int DECODE_START = 1;
	private static final int WATCH_SUCC = 2;
	private static final int WATCH_FAIL = 3;
	private static final int LOGIN_SUCC = 4;
	private static final int LOGIN_FAIL = 5;
	private static final int CLOSE_SOCKET = 6; 
	private static final int GETVIDEO_INFO = 7; 
	private static final int CLOSEAUDIO = 8;
	
	private Socket mSocket = null;
	private InputStream mInput = null;
	private OutputStream mOutput = null;
	private String mHost = null;
	private int mPort = 0;
	
	private LysH264Decode lysH264Decode = null;            //h264视频解码
	private ByteBuffer mRGBBuffer = null;                  //视频解码后RGB数据
	private Bitmap mViewBitmap = null;                     //显示的视频bitmap
	private VideoFrameInfor mFrameInfo = null;             //解码出的视频相关数据
	/**
	 * Read chunk for the socket thread, allocated as 4 KB by initVideoDecoder; each read is
	 * appended to mRawBuffer.
	 */
	private byte[] rawData;
	private EyeBuffer mRawBuffer = null;                   //原始帧解码缓冲，内部包含frame
	/**
	 * Copies of reads that did not fit in mRawBuffer, kept in arrival order and drained before any
	 * newer data is written.
	 */
	private LinkedList<byte[]> mRawDataStack = null;

	//设备标识
	private SourceIdent ident = null; 
	//设备ID
	private String pDevId = null;
	//主辅码流
	private int nStreamNo;
	//会话编号
	private int nSvrInst;

	/**
	 * False until the first I-frame, with its config prefix, has been queued; P-frames are not
	 * queued before it.
	 */
	private boolean getFirstIFram;

	private FunclibAgent.TPS_VIDEO_PARAM videoParam;
	private FunclibAgent.TPS_AUDIO_PARAM audioParam;

	private EyeFrameQueue mFrameQueue;
	private EyeAudioDataQueue mAudioQueue;

	private TseeStream tseeStream;

	private byte[] data_Buf;
	private byte[] FrameData;
	private int FrameLen;
	/**
	 * Size unit: reads use 4 of them, the raw buffer 200 and the frame assembly buffer 100, that
	 * is 102400 bytes.
	 */
	private final int MAXSIZE = 1024;
	/**
	 * True while P-frames must be dropped: at start, after an oversized frame, or after a P-frame
	 * whose keyframe timestamp no longer matches; each new I-frame clears it.
	 */
	private boolean lostIframe = true;

	// 音频
	private AudioTrack at = null;
	/**
	 * Timestamp carried by the latest I-frame; later P-frames are queued only while they carry
	 * this same value.
	 */
	private int keyframe_timestamp;
	private boolean isAudio;
	private boolean isTalk;//是否对讲
	// 视频
	private EyeFrameData frame;

	Thread decodeThread;
	Thread socketThread;
	Thread talkThread;

	private AudioRecord audioRecord;
	private endecode audioG726 = null;
	/**
	 * Receivers of bitmaps and status, iterated on the handler's thread.
	 */
	private LinkedList<TseeSocketCallBack> listenerList;

	/**
	 * Run flag read by the socket, decode, audio and talk loops; set by startSocket and cleared by
	 * stopVideo or a WATCH_FAIL message.
	 */
	private boolean isSocketRun;

	
	
	/**
	 * Takes the device id from the ident and initialises the TseeStream singleton; the listener
	 * list exists before any callback can use it.
	 */
	public TseeSocket(SourceIdent iden, int nStreamNo) {
		ident = iden;
		pDevId = ident.getDeviceInfo();
		this.nStreamNo = nStreamNo;
		tseeStream = TseeStream.getInstance();
		tseeStream.init();
		if (listenerList == null) {
			listenerList = new LinkedList<TseeSocketCallBack>();
		}
	}
	int height;
	int width;
	int framerate;

	/**
	 * Stores size and frame rate and posts GETVIDEO_INFO so listeners are told on the handler's
	 * thread rather than the caller's.
	 */
	public void TseeVideoInfo(int width, int height, int framerate) {
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		handler.sendEmptyMessage(GETVIDEO_INFO);
	}
	
	public SourceIdent getIdent() {
		return ident;
	}

	public void addListener(TseeSocketCallBack listener) {
		listenerList.add(listener);
	}

	public void removeListener(TseeSocketCallBack listener) {
		listenerList.remove(listener);
	}
	
	public LinkedList<TseeSocketCallBack> getListenerList() {
		return listenerList;
	}

	/* 获取设备ID */
	public String DeviceID() {
		return pDevId;
	}

	/* 开始视频 */
	public void startVideo(TseeSocketCallBack listener) {

		// The listener is added before the watch request so the success or failure messages that
		// follow reach it; the answer comes back later through TseeWatchSucc or TseeLoginSucc.
		listenerList.add(listener);
		tseeStream.addWatch(pDevId, nStreamNo, this);
	}

	/* 停止视频 */
	public void stopVideo() {
		// Cleared first so the socket thread, on the read error caused by closing, exits without
		// reporting a watch failure, and the decode, audio and talk loops end too.
		isSocketRun = false;
		tseeStream.stopWatch(pDevId, this);
		// Closing goes through the handler, so SocketClose runs on the handler's thread.
		handler.sendEmptyMessage(CLOSE_SOCKET);
	}
	//云台控制
	public void sendPTZ(EyeRemoteCommand cmmand){
		tseeStream.sendPTZ(pDevId, cmmand);
	}	


	/**
	 * Must run after mHost, mPort and CONMODE are set, because socketRun reads them when the
	 * thread starts.
	 */
	public void startSocket() {
		isSocketRun = true;
		socketThread = new Thread(socketRun, "socketThread");
		socketThread.setPriority(3);
		socketThread.start();
	}

	/* 开启音频 */
	public boolean setAudio(boolean Audio) {
		// Turning audio on needs audioParam from a successful watch; playback starts only if
		// createAudio built an AudioTrack, and audioRun then feeds it until isAudio or isSocketRun
		// is cleared.
		if (Audio) {
			if (audioParam == null) {
				isAudio = false;
				return isAudio;
			}
			creadAudioCode(2);
			createAudio();
			if (at == null) {
				isAudio = false;
			} else {
				isAudio = true;
				at.play();
				audioThread = new Thread(audioRun, "audioThread");
				audioThread.start();
			}
		} else {
			// isAudio is cleared before closeAudio so audioRun leaves its loop, which calls
			// closeAudio again on exit.
			isAudio = false;
			closeAudio();
		}
		return isAudio;
	}
	/* 音频开启判断 */
	public boolean isAudio() {
		return isAudio;
	}

	/* 对讲开启判断 */
	public boolean isTalk(){
		return isTalk;
	}
	/**
	 * 是否开启对讲
	 * @param talk
	 * @return isTalk
	 */
	public boolean setTalk(boolean talk){
		// The request goes through TseeStream; when the device answers, TseeStartTalk opens the
		// recorder and talk socket. Clearing isTalk ends talkRun's loop, which then closes its
		// socket and recorder.
		tseeStream.setTalk(talk,pDevId);
		isTalk = talk;
		return isTalk;
	}
	public void creadAudioCode(int waveFormat) {
		// Only waveFormat 1 creates the G726 codec, once, initialised with 16 * 1000; other values
		// leave it untouched.
		if (waveFormat == 1) {
			if (audioG726 == null) {
				audioG726 = new endecode();
				endecode.g726Init(16 * 1000);
			}
		}
	}

	/* 音频初始化 */
	public void createAudio() {
		int playBufSize;
		int format = 0;
		int samplesPerSecond = audioParam.samplerate;
		int audiobitrate = audioParam.bitrate;
		int bitsPerSample = audioParam.samplebitswitdh;

		// Any zero parameter means no usable audio, so at stays null and setAudio reports false.
		if (samplesPerSecond == 0 || audiobitrate == 0
				|| bitsPerSample == 0) {
			at = null;
			return;
		}
		// An existing track is kept as is; only a newly built track gets a fresh mAudioQueue.
		if (at == null) {
			// Sample widths other than 8 and 16 leave format at 0.
			if (bitsPerSample == 8) {
				format = AudioFormat.ENCODING_PCM_8BIT;
			} else if (bitsPerSample == 16) {
				format = AudioFormat.ENCODING_PCM_16BIT;
			}
			playBufSize = AudioTrack.getMinBufferSize(samplesPerSecond,
					AudioFormat.CHANNEL_OUT_MONO, format);
			try {
				at = new AudioTrack(AudioManager.STREAM_MUSIC, samplesPerSecond,
						AudioFormat.CHANNEL_OUT_MONO, format, playBufSize,
						AudioTrack.MODE_STREAM);

				mAudioQueue = new EyeAudioDataQueue();
			} catch (IllegalArgumentException e) {
				// An invalid combination of rate, format or buffer size makes the constructor
				// throw, and at stays null.
				at = null;
			}
		}
	}
	/**
	 * audioRun takes one queued audio frame at a time, expands its u-law bytes to 16-bit samples
	 * with G711 and writes them to the track; when the loop ends it calls closeAudio.
	 */
	Thread audioThread;
	/* 音频播放 */
	Runnable audioRun = new Runnable() {
		@Override
		public void run() {
			while (isSocketRun) {
				if (!isAudio) {
					break;
				}
				if (at != null && mAudioQueue != null) {
					AudioData frame = mAudioQueue.get();
					if (frame == null) {
						try {
							// An empty queue is retried after one second rather than polled in a
							// tight loop.
							Thread.sleep(1000);
							Log.e("", "Buffer audio data");
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
					}
					byte audioData[] = frame.getFrameData();

					//数据约定为有符号8bit ulaw
					short[] shortAudioData = G711.ulaw2linear(audioData,
							audioData.length);
					// Each u-law byte yields one sample, so a 160-byte frame writes 160 shorts.
					at.write(shortAudioData, 0, shortAudioData.length);

				}
			}
			closeAudio();
		}
	};
	private void closeAudio() {
		// Stopping and releasing the track is posted as CLOSEAUDIO to run on the handler's thread;
		// the queue is cleared and dropped at once.
		handler.sendEmptyMessage(CLOSEAUDIO);
		if (mAudioQueue != null) {
			mAudioQueue.clear();
		}
		mAudioQueue = null;
	}
/*对讲结束*/
	private void closeTalk() {
		// Clears isTalk and releases the recorder; talkRun calls this on each of its exit paths,
		// so a failed connect also resets the talk state.
		isTalk = false;
		if(audioRecord!=null){
			Log.e("", "release auidoRecord");
			audioRecord.release();
			audioRecord = null;
			Log.e("", "release auidoRecord end");
		}
	}

	/**
	 * @param talkRsp
	 */
	@Override
	public void TseeStartTalk(FunclibAgent.TPS_TALKRsp talkRsp) {
		// Only a zero nResult starts talk; the recorder is created and started before the talk
		// thread is launched, so talkRun can read from it at once.
		int nResult = talkRsp.nResult;
		int nSvrInst = talkRsp.nSvrInst;
		FunclibAgent.TPS_AUDIO_PARAM audioParam = talkRsp.audioParam;
		if (nResult == 0) {

			creadAudioCode(2);
			audioRecord = createTalk(audioParam);
			if (audioRecord != null) {
				String mHost = null;
				int mPort = 0;
				// Transport 0 uses the receive port and 1 the send port; any other value leaves
				// host null and port 0, and talkRun then closes talk without connecting.
				if (talkRsp.nTransPro == 0) {
					mHost = FunclibAgent.MyUtil.int2IP(talkRsp.nVssSvrIP);
					mPort = talkRsp.nMediaRecvPort;
				} else if (talkRsp.nTransPro == 1) {
					mHost = FunclibAgent.MyUtil.int2IP(talkRsp.nVssSvrIP);
					mPort = talkRsp.nMediaSendPort;
				}

				talkThread = new Thread(new talkRun(mHost, mPort, nSvrInst),
						"talkThread");

				talkThread.setPriority(4);
				Log.e("", "talk thread priority:" + talkThread.getPriority());

				talkThread.start();

			}
		}
	}

	@Override
	public void TseeStopTalk() {

	}

	public AudioRecord createTalk(FunclibAgent.TPS_AUDIO_PARAM audioParam) {
		// Returns null when rate, bitrate or bit width is zero; otherwise opens a mono microphone
		// recorder with the minimum buffer for that rate and format and starts recording.
		int samplesPerSecond = audioParam.samplerate;
		int audiobitrate = audioParam.bitrate;
		int bitsPerSample = audioParam.samplebitswitdh;
		int channels = audioParam.channels;

		if (samplesPerSecond == 0 || audiobitrate == 0
				|| bitsPerSample == 0) {
			return null;
		}
		int recBufSize;
		int format;
		int sampleRate;

		sampleRate = samplesPerSecond;

		format = 0;
		if (bitsPerSample == 8) {
			format = AudioFormat.ENCODING_PCM_8BIT;
		} else if (bitsPerSample == 16) {
			format = AudioFormat.ENCODING_PCM_16BIT;
		}

		recBufSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, format);
		Log.e("recBufSize", new StringBuilder().append(recBufSize).toString());

		AudioRecord audioRecord = null;
		if (audioRecord == null) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, AudioFormat.CHANNEL_IN_MONO, format, recBufSize);
			audioRecord.startRecording();
		}
		return audioRecord;

	}

	@Override
	public void TseeLoginSucc(byte[] data) {
		// After a login the watch request is made again through the login path, with the same
		// device and stream.
		tseeStream.addWatchByLogin(pDevId, nStreamNo, this);
	}

	@Override
	public void TseeLoginFail() {

	}

	@Override
	public void TseeWatchSucc(FunclibAgent.TPS_AddWachRsp addWatchRsp) {

		// A zero nResult stores the session number and media parameters later used by sendMessage,
		// initVideoDecoder, onVideoIFrame and setAudio.
		int nResult = addWatchRsp.nResult;
		if (nResult == 0) {
			nSvrInst = addWatchRsp.nSvrInst;
			videoParam = addWatchRsp.videoParam;
			audioParam = addWatchRsp.audioParam;

			int nTransPro = addWatchRsp.nTransPro;
			// Transport 0 selects UDPMODE with the receive port and 1 selects TCPMODE with the
			// send port, both on the server address converted from its integer form; any other
			// value is reported as a watch failure and no video info is posted.
			if (nTransPro == 0) {
				
				CONMODE = UDPMODE;
				mHost = FunclibAgent.MyUtil
						.int2IP(addWatchRsp.nVssSvrIP);
				mPort = addWatchRsp.nMediaRecvPort;
				startSocket();
			}
			else if(nTransPro == 1 ) {
				
				CONMODE = TCPMODE;
				mHost = FunclibAgent.MyUtil
						.int2IP(addWatchRsp.nVssSvrIP);
				mPort = addWatchRsp.nMediaSendPort;
				startSocket();
			}
			else{
				// 收不到视频数据
				TseeWatchFail();
				return;
			}
			// Posted after startSocket, so listeners may get the video size while the connection
			// is still being made.
			TseeVideoInfo(videoParam.width, videoParam.height,
					videoParam.framerate);
		} else {
			TseeWatchFail();
		}
	}

	@Override
	public void TseeWatchFail() {
		// Posted rather than handled inline, because this can be called from the socket thread and
		// the WATCH_FAIL case closes the socket and calls listeners.
		handler.sendEmptyMessage(WATCH_FAIL);
	}
	// 视频回调
	static public interface TseeSocketCallBack {

		public void requestVideoSucc();

		public void requestVideoFail();

		/**
		 * Called for each decoded frame with the shared bitmap and the frame taken from the queue,
		 * on the handler's thread.
		 */
		public void onUpdateNVRData(Bitmap bmp, EyeFrameData frame);

		public void TseeVideoInfo(int w,int h,int f);
	}

	/** 消息机制 **/
	Handler handler = new Handler() {
		// Runs on the thread whose Looper was current when this object was constructed, so
		// listener callbacks, SocketClose and track release happen there, not on the worker
		// threads.
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch (what) {
			case DECODE_SUCC:
				if (listenerList != null) {
					int size = listenerList.size();
					for (int i = 0; i < size; i++) {
						TseeSocketCallBack listener = listenerList.get(i);
						// Passes mViewBitmap and frame as they are when the message is handled;
						// the decode thread may already have replaced them with a later frame.
						listener.onUpdateNVRData(mViewBitmap, frame);
					}
				}
				break;
			case DECODE_START:
				// 启动解码线程
				startDecode();
				break;
			case CLOSE_SOCKET:
				SocketClose();

				break;
			// The run flag is cleared before SocketClose so the read and decode loops stop instead
			// of reporting the closed socket again.
			case WATCH_FAIL:
				// 流媒体通道请求失败
				isSocketRun = false;
				SocketClose();
				if (listenerList != null) {
					int size = listenerList.size();
					for (int i = 0; i < size; i++) {
						TseeSocketCallBack listener = listenerList.get(i);
						listener.requestVideoFail();
					}
				}

				break;
			case GETVIDEO_INFO:
				if (listenerList != null) {
					int size = listenerList.size();
					for (int i = 0; i < size; i++) {
						TseeSocketCallBack listener = listenerList.get(i);
						listener.TseeVideoInfo(width,height,framerate);
					}
				}
				break;
			case CLOSEAUDIO:
				// at is null after the first release, so repeated CLOSEAUDIO messages do nothing.
				if(at != null){
					at.stop();
					at.release();
					at = null;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 接收视频数据线程
	 */
	Runnable socketRun = new Runnable() {

		// Connects, sends the session header, prepares the decoder buffers and starts decoding,
		// then appends each read to mRawBuffer until isSocketRun is cleared. A read of -1 ends the
		// thread and is reported as a watch failure only while still running; a read of 0 is
		// retried.
		@Override
		public void run() {
			if(CONMODE == UDPMODE){
				if (SocketConnect(mHost, mPort)) {
					sendMessage();
					// 启动解码线程
					initVideoDecoder();
					// Posted only after initVideoDecoder has built the buffers, since the decode
					// thread reads mRawBuffer and mFrameQueue as soon as it starts.
					handler.sendEmptyMessage(DECODE_START);
					while (isSocketRun) {
						int rawDataLen = SocketRead(rawData, 0, rawData.length);
						if (rawDataLen > 0) {
							writeRawData(rawData, 0, rawDataLen);
						}else if(rawDataLen < 0){
							if(isSocketRun)
								TseeWatchFail();
							return;
						}
					}
					
				} else {
					// 流媒体流端口连接失败
					if(isSocketRun)
						TseeWatchFail();
				}

			}else{
				if (SocketConnect(mHost, mPort)) {
					sendMessage();
					// 启动解码线程
					initVideoDecoder();
					handler.sendEmptyMessage(DECODE_START);
					while (isSocketRun) {
						int rawDataLen = SocketRead(rawData, 0, rawData.length);
						if (rawDataLen > 0) {
							writeRawData(rawData, 0, rawDataLen);
						}else if(rawDataLen < 0){
							if(isSocketRun)
								TseeWatchFail();
							return;
						}
					}

				} else {
					// 流媒体流端口连接失败
					if(isSocketRun)
						TseeWatchFail();
				}
			}
		}
	};

	/**
	 * socket 连接
	 * 返回 状态
	 * @param host
	 * @param port
	 * @return 是否连接成功
	 */		
	public boolean SocketConnect(String host, int port) {		
		// An existing mSocket is reused; on failure the streams are set to null so SocketRead and
		// SocketWrite fail at once, while mSocket stays for SocketClose to close.
		boolean connSuccess = false;
		if(mSocket == null){
			try {
				mSocket = new Socket();
			} catch (Exception e1) {
				mSocket = null;
				return connSuccess;
			} 
		}
		
		try {
			InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
			mSocket.connect(remoteAddr, ConnTimeOut);
			mSocket.setKeepAlive(true);
            // Options are applied after connect: a 4096-byte receive buffer is requested and each
            // read blocks at most SocketTimeOut.
            mSocket.setReceiveBufferSize(4096);
			mSocket.setSoTimeout(SocketTimeOut);
			mInput = mSocket.getInputStream();
			mOutput = mSocket.getOutputStream();
			connSuccess = true;
		} catch (IllegalArgumentException iae) {
			
		} catch (Exception e) {
		}
		
		if(!connSuccess){
			mInput = null;
			mOutput = null;
		}
		
		return connSuccess;
	}
	
	/**
	 * TCP发送结束标志
	 * 
	 * @param bytes
	 * @param length
	 * @return
	 */
	public boolean SocketWrite(byte[] bytes, int offset, int length, boolean isTerminal) {
		// Returns false when there is no output stream or the write throws; the stream is flushed
		// only when isTerminal is true, so several writes can go out before a final flushing one.
		boolean sendSuccess = false;
		
		if(mOutput != null) {
			try {
				mOutput.write(bytes, offset, length);
				if(isTerminal)
				{
					mOutput.flush();
				}
				
				sendSuccess = true;
			} catch (Exception e) {
			}
		}
		
		return sendSuccess;
	}

	/**
	 * socket接收数据
	 * 
	 * @param buf
	 * @param offset
	 * @param size
	 * @return
	 */
	public int SocketRead(byte[] buf, int offset, int size) {
		// Returns the count read, or -1 for end of stream, a missing stream or any exception; a
		// read that waits SocketTimeOut (40 s) with no data also yields -1, which ends the socket
		// thread.
		int readBytes = -1;
		
		if(mInput == null)
		{
			return readBytes;
		}
		
		try {
			readBytes = mInput.read(buf, offset, size);
		} 
		catch (SocketException se){
		}
		catch (Exception e) {
		}
		
		return readBytes;
	}

	/**
	 * 关闭socket连接
	 */
	public void SocketClose() {		
		// Streams are dropped first so a concurrent SocketRead returns -1; each shutdown and close
		// has its own try so one failure does not skip the others.
		mInput = null;
		mOutput = null;
		if(mSocket != null) {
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
			
			mSocket = null;
		}			
	}

	/**
	 * Keeps byte order into the shared buffer: chunks stacked earlier are written back first, and
	 * while any remain stacked the new chunk is stacked too, never written ahead of them. Each
	 * failed write sets needCompact so the decode thread compacts the buffer to make room.
	 */
	private boolean writeRawData(byte[] data, int offset, int length) {
		boolean success = false;
		
		if(mRawBuffer != null)
		{
			boolean needStack = false;
			int DataStackCount = 0;
			if(mRawDataStack != null)
			{
				DataStackCount = mRawDataStack.size();
			}
			
			for(int i = 0; i < DataStackCount; i ++)
			{
				// The head item is removed only after it is fully written, so a failed attempt
				// retries the same bytes next time.
				byte[] DataStackItem = mRawDataStack.getFirst();
				int StackItemLen = DataStackItem.length;
				// Each write holds the buffer lock, the same lock the decode thread takes to
				// compact.
				mRawBuffer.lock();
				boolean putSucc = mRawBuffer.write(DataStackItem, 0, StackItemLen);
				mRawBuffer.unlock();
				if(putSucc){
					mRawDataStack.removeFirst();
				}
				else
				{
					needStack = true;
					mRawBuffer.setNeedCompact(true);
					break;
				}
			}
			
			if(needStack == false)
			{
				mRawBuffer.lock();
				boolean putSucc = mRawBuffer.write(data, offset, length);
				mRawBuffer.unlock();
				if(putSucc){
					success = true; return success;
				}
				else{
					mRawBuffer.setNeedCompact(true);
				}
			}
			
			try {
				if(mRawDataStack == null)
				{
					mRawDataStack = new LinkedList<byte[]>();
				}
				// A copy is needed because rawData is reused by the next socket read.
				byte[] bytes = new byte [length];
				System.arraycopy(data, offset, bytes, 0, length);
				
				mRawDataStack.add(bytes);
				// Returns true once data is written or stacked; false only when mRawBuffer is not
				// set or the copy throws.
				success = true;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return success;
	}
	/**
	 * First bytes sent on a new video connection: a packet header with the fixed magic value and
	 * this session's nSvrInst. An IOException is only logged, so the read loop still starts.
	 */
	private void sendMessage() {
		FunclibAgent.TPS_VsTcpPacketHeader packHeader = new FunclibAgent.TPS_VsTcpPacketHeader();
		packHeader.magic = 0x69707673;
		// 固定值
		packHeader.nSvrInst = nSvrInst;
		byte[] buffer;
		try {
			buffer = packHeader.serialize();
			mOutput.write(buffer, 0, buffer.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Read and write positions in data_Buf for OnReceiveDataPackage and the no-argument onReceive.
	 */
	private int m_DataBufWriteIndex = 0;
	private int m_DataBufReadIndex = 0;
	private void OnReceiveDataPackage(byte[] data, int iLength) {
		// When appending would pass 200 * MAXSIZE = 204800 bytes, the unread span moves to the
		// start of data_Buf. For example, write index 204000, read index 203000 and a 1000-byte
		// append: 1000 unread bytes move to offset 0 and the append lands at offset 1000.
		if ((m_DataBufWriteIndex + iLength) > MAXSIZE * 200) {
			int head_length = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0,
					head_length);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += head_length;
			Log.e("", "ArrayIndexOut");
		}
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		// Parses packets until one is incomplete or the run flag is cleared.
		while (onReceive()) {
			if (!isSocketRun) {
				break;
			}
		}
	}

	/**
	 * Parses one packet at m_DataBufReadIndex: connection header, stream packet header, then
	 * payload_size bytes. Returns true when bytes were consumed and false when more data is
	 * needed; an exception while parsing returns false and leaves the index as it was at that
	 * point.
	 */
	private boolean onReceive() {
		boolean result = false;
		if (m_DataBufReadIndex >= m_DataBufWriteIndex) {
			return false;
		}
		try {
			int canRenLen = m_DataBufWriteIndex - m_DataBufReadIndex;
			int HeaderLen = FunclibAgent.TPS_VsTcpPacketHeader
					.GetStructSize();
			if (canRenLen >= HeaderLen) {// 小于头字节
				FunclibAgent.TPS_VsTcpPacketHeader tpsPacketHeader = FunclibAgent.TPS_VsTcpPacketHeader
						.deserialize(data_Buf, m_DataBufReadIndex);
				// A header with the wrong magic is skipped by its own length, so parsing resumes
				// on the bytes after it.
				if (tpsPacketHeader.magic != 0x69707673) {// 不是tsee 的Head
					Log.e("", "not tsee magic");
					m_DataBufReadIndex += HeaderLen;
					result = true;
				} else {
					int packLen = FunclibAgent.TPS_STREAM_PACKET_HEADER
							.GetStructSize();
					if (canRenLen >= HeaderLen + packLen)// 小于包字节+头字节
					{
						FunclibAgent.TPS_STREAM_PACKET_HEADER streamPacHeand = FunclibAgent.TPS_STREAM_PACKET_HEADER
								.deserialize(data_Buf, m_DataBufReadIndex
										+ HeaderLen);
						int payload_size = streamPacHeand.payload_size;
						// Negative lengths skip only the connection header instead of being used
						// as sizes.
						if (payload_size < 0 || tpsPacketHeader.nDataLength < 0) {
							Log.e("", "invalid packet length");
							m_DataBufReadIndex += HeaderLen;
							return true;
						}

						if (canRenLen >= HeaderLen + packLen + payload_size) {
							int stream_type = streamPacHeand.stream_type;
							byte pack_type = streamPacHeand.pack_type;

							byte[] payData = new byte[payload_size];
							System.arraycopy(data_Buf, m_DataBufReadIndex
									+ HeaderLen + packLen, payData, 0,
									payload_size);
							boolean getAFrame = false;
							// pack_type 0x01 starts a new frame, 0x00 and 0x10 append at FrameLen
							// with 0x10 closing the frame, and 0x11 is a complete frame in one
							// packet; other values add nothing.
							if (pack_type == 0x01) {
								FrameData = new byte[MAXSIZE * 100];
								putFrameData(payData, 0);
							} else if (pack_type == 0x10) {
								getAFrame = putFrameData(payData, FrameLen);
							} else if (pack_type == 0x11) {
								FrameData = new byte[MAXSIZE * 100];
								getAFrame = putFrameData(payData, 0);
							} else if (pack_type == 0x00) {
								putFrameData(payData, FrameLen);
							}
							if (getAFrame) {
								byte[] aFrame = new byte[FrameLen];
								System.arraycopy(FrameData, 0, aFrame, 0,
										FrameLen);
								if (stream_type == 0) {

									int frame_type = streamPacHeand.frame_type;
									if (frame_type == 1) {
										keyframe_timestamp = streamPacHeand.keyframe_timestamp;
										onVideoIFrame(aFrame);
										lostIframe = false;
									} else {
										if (!lostIframe) {
											if (streamPacHeand.keyframe_timestamp != keyframe_timestamp) {
												Log.e("", "lost pFrame");
												lostIframe = true;
											} else {
												onVideoPFrame(aFrame);
											}
										}
									}

								} else if (stream_type == 1) {
									if (isAudio) {
										onVideoAudio(aFrame);
									}

								}
							}

							// Advances by the header plus its declared length, capped at what is
							// buffered. For example, 1000 bytes buffered with header length plus
							// nDataLength of 820 moves the index by 820, leaving 180 bytes for the
							// next packet.
							m_DataBufReadIndex += Math.min(HeaderLen + tpsPacketHeader.nDataLength, canRenLen);
							result = true;
						} else {
							return false;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return result;
	}

	private void onVideoAudio(byte[] aFrame) {
		// Queues for audioRun; the callers check isAudio first, and the queue comes from
		// createAudio.
		mAudioQueue.put(aFrame);
	}

	/* 写入帧缓冲，超出容量时丢弃当前帧 */
	private boolean putFrameData(byte[] payData, int offset) {
		// Rejects a negative offset or a payload that would not fit in FrameData's 102400 bytes.
		// For example, FrameLen 102000 plus a 500-byte payload leaves only 400 bytes of room, so
		// the frame is dropped, FrameLen becomes 0 and P-frames wait for the next I-frame.
		if (offset < 0 || payData.length > FrameData.length - offset) {
			Log.e("", "frame too large");
			FrameLen = 0;
			lostIframe = true;
			return false;
		}
		System.arraycopy(payData, 0, FrameData, offset, payData.length);
		// FrameLen marks the end of the assembled data, where the next continuation packet is
		// appended.
		FrameLen = offset + payData.length;
		return true;
	}
	private void onVideoPFrame(byte[] aFrame) {
		// P-frames are queued only after the decoder has been given an I-frame with the codec
		// config.
		if (getFirstIFram) {
			mFrameQueue.put(EyeFrameData.FrameType.FrameP, aFrame);
		}
	}

	private void onVideoIFrame(byte[] aFrame) {
		// The first I-frame is prefixed with the first config_len bytes of videoParam.config so
		// the decoder gets its stream parameters before picture data; later I-frames are queued as
		// is, followed by dropFrame on the queue.
		if (!getFirstIFram) {
			getFirstIFram = true;
			byte[] config = videoParam.config;
			byte[] iFullFrame = new byte[videoParam.config_len + aFrame.length];
			System.arraycopy(config, 0, iFullFrame, 0, videoParam.config_len);
			System.arraycopy(aFrame, 0, iFullFrame, videoParam.config_len, aFrame.length);
			mFrameQueue.put(EyeFrameData.FrameType.FrameI, iFullFrame);
		} else {
			mFrameQueue.put(EyeFrameData.FrameType.FrameI, aFrame);
			mFrameQueue.dropFrame();
		}
	}

	/* 初始化视频解码器 */
	private void initVideoDecoder() {

		// Resets per-connection state: P-frames wait for a new I-frame, buffers are sized from
		// MAXSIZE, and any previous decoder is destroyed before a new one is created; the frame
		// rate is whatever TseeVideoInfo stored when this runs.
		lostIframe = true;
		mFrameQueue = new EyeFrameQueue();
		mFrameQueue.setFrameRate(framerate);
		getFirstIFram = false;
		rawData = new byte[MAXSIZE * 4];
		mRawBuffer = new EyeBuffer(MAXSIZE * 200 );
		FrameData = new byte[MAXSIZE * 100];
		FrameLen = 0;
		if (lysH264Decode != null) {
			lysH264Decode.destroy();
		}
		lysH264Decode = new LysH264Decode();
		lysH264Decode.init();
	}

	/* 关闭视频解码器 */
	private void closeVideoDecoder() {
		// Called by the decode thread when it exits, so the decoder and buffers are released by
		// the thread that used them.
		if (lysH264Decode != null) {
			lysH264Decode.destroy();
		}
		lysH264Decode = null;

		if (mFrameQueue != null) {
			mFrameQueue.clear();
			mFrameQueue = null;
		}
		if (mRGBBuffer != null) {
			mRGBBuffer.clear();
			mRGBBuffer = null;
		}
		if(mRawBuffer != null){
			mRawBuffer.clear();
			mRawBuffer = null;
		}


	}

	/**
	 * 启动解码线程
	 */
	private void startDecode() {
		// Each outer pass compacts the raw buffer if writeRawData asked for it, then parses from
		// the read position up to a write position taken once per pass, so bytes written meanwhile
		// wait for the next pass.
		decodeThread = new Thread("decode frame") {

			@Override
			public void run() {

				while (isSocketRun) {

					boolean needCompact = mRawBuffer.needCompact();
					if (needCompact) {
						mRawBuffer.lock();
						mRawBuffer.compact();
						mRawBuffer.unlock();
					}

					boolean state = true;
					int posWrite = mRawBuffer.posWrite();
					// Each iteration parses at most one packet, moves the read position, and
					// decodes at most one queued frame; a false parse result ends the pass.
					while (state && isSocketRun) {

						int posRead = mRawBuffer.posRead();
						EyeParseParam param = new EyeParseParam(
								mRawBuffer.array(), posRead, posWrite);
						state = onReceive(param);

						int newPosRead = param.getNewPosRead();
						// Applied even when parsing returns false, because onReceive also moves
						// past a bad header in that case.
						mRawBuffer.setPosRead(newPosRead);

						// 视频解码
						frame = mFrameQueue.get();
						if (frame != null) {
							// A successful decode fills mRGBBuffer; createBitmap turns it into
							// mViewBitmap before DECODE_SUCC reaches listeners.
							boolean decodeSuc = decodeFrame_test(frame);
							if (decodeSuc) {
								// 构造显示图片
								createBitmap();
								handler.sendEmptyMessage(DECODE_SUCC);
							}
						}

					}
				}

				closeVideoDecoder();
			}
		};
		decodeThread.start();
	}

	/**
	 * Same packet layout as the no-argument onReceive, but it reads from the buffer in param and
	 * reports the new read position through setNewPosRead, which starts equal to the old one. A
	 * wrong magic or negative length moves past one header yet returns false, ending the decode
	 * thread's pass.
	 */
	private boolean onReceive(EyeParseParam param) {
		if (param == null) {
			return false;
		}
		byte[] buffer = param.getBuffer();
		int PosRead = param.getPosRead();
		int PosWrite = param.getPosWrite();
		param.setNewPosRead(PosRead);
		if (PosRead >= PosWrite) {
			return false;
		}
		boolean result = false;
		try {
			int canRenLen = PosWrite - PosRead;
			int HeaderLen = FunclibAgent.TPS_VsTcpPacketHeader
					.GetStructSize();
			if (canRenLen >= HeaderLen) {// 小于头字节
				FunclibAgent.TPS_VsTcpPacketHeader tpsPacketHeader = FunclibAgent.TPS_VsTcpPacketHeader
						.deserialize(buffer, PosRead);
				if (tpsPacketHeader.magic != 0x69707673) {// 不是tsee 的Head
					PosRead += HeaderLen;
					param.setNewPosRead(PosRead);
					result = false;

				} else {
					int packLen = FunclibAgent.TPS_STREAM_PACKET_HEADER
							.GetStructSize();
					if (canRenLen >= HeaderLen + packLen)// 小于包字节+头字节
					{
						FunclibAgent.TPS_STREAM_PACKET_HEADER streamPacHeand = FunclibAgent.TPS_STREAM_PACKET_HEADER
								.deserialize(buffer, PosRead + HeaderLen);
						int payload_size = streamPacHeand.payload_size;
						if (payload_size < 0 || tpsPacketHeader.nDataLength < 0) {
							Log.e("", "invalid packet length");
							PosRead += HeaderLen;
							param.setNewPosRead(PosRead);
							return false;
						}
						if (canRenLen >= HeaderLen + packLen + payload_size) {
							int stream_type = streamPacHeand.stream_type;
							byte pack_type = streamPacHeand.pack_type;

							byte[] payData = new byte[payload_size];
							System.arraycopy(buffer, PosRead + HeaderLen + packLen, payData, 0, payload_size);
							boolean getAFrame = false;
							// Here a single-packet audio packet (0x11 on stream 1) goes straight
							// from the payload to the audio queue without touching FrameData, so a
							// video frame being assembled is left intact.
							if (pack_type == 0x11 && stream_type == 1) {
								if (isAudio) {
									onVideoAudio(payData);
								}
							} else if (pack_type == 0x01) {
								FrameData = new byte[MAXSIZE * 100];
								putFrameData(payData, 0);
							} else if (pack_type == 0x10) {
								getAFrame = putFrameData(payData, FrameLen);
							} else if (pack_type == 0x11) {
								FrameData = new byte[MAXSIZE * 100];
								getAFrame = putFrameData(payData, 0);
							} else if (pack_type == 0x00) {
								putFrameData(payData, FrameLen);
							}
							if (getAFrame) {
								byte[] aFrame = new byte[FrameLen];
								System.arraycopy(FrameData, 0, aFrame, 0,
										FrameLen);
								if (stream_type == 0) {

									int frame_type = streamPacHeand.frame_type;
									if (frame_type == 1) {
										keyframe_timestamp = streamPacHeand.keyframe_timestamp;
										onVideoIFrame(aFrame);
										lostIframe = false;
									} else {
										if (!lostIframe) {
											if (streamPacHeand.keyframe_timestamp != keyframe_timestamp) {
												Log.e("", "lost pFrame");
												lostIframe = true;
											} else {
												onVideoPFrame(aFrame);
											}
										}
									}

								} else if (stream_type == 1) {
									if (isAudio) {
										onVideoAudio(aFrame);
									}

								}
							}

							PosRead += Math.min(HeaderLen + tpsPacketHeader.nDataLength, canRenLen);
							param.setNewPosRead(PosRead);
							result = true;
						} else {
							return false;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return result;
	
	}

	/**
	 * 解码
	 * 
	 * @param image
	 * @return
	 */
	private boolean decodeFrame_test(EyeFrameData image) {
		// Returns true only when the decoder accepted the frame and the RGB conversion reported a
		// positive DecodeLength; any exception is logged and counts as failure.
		boolean ret = false;
		if (image == null || !isSocketRun) {
			return ret;
		}

		byte[] imgBuffer = image.getFrameData();
		if (imgBuffer == null || imgBuffer.length <= 0) {
			Log.v("EyeSourceTransNet", "decodeFrame - wrong frame");
			return ret;
		}

		if (lysH264Decode == null) {
			Log.v("EyeSourceTransNet", "decodeFrame - decoder not init");
			return ret;
		}

		try {
			int Length = lysH264Decode.DecodeOneFrameEx(imgBuffer, imgBuffer.length);
			// A non-positive result means no picture is ready, so the RGB conversion is skipped.
			if (Length <= 0) {
				return ret;
			}
			if (mRGBBuffer == null
					|| mRGBBuffer.capacity() < (lysH264Decode.GetPictureWidth() + 10)
							* lysH264Decode.GetPictureHeight() << 1) {
				int VideoWidth = lysH264Decode.GetPictureWidth();
				int VideoHeight = lysH264Decode.GetPictureHeight();
				try {
					lysH264Decode.GetPictureWidth();
					lysH264Decode.GetPictureHeight();
					// RGB565 output uses 2 bytes per pixel, with 10 extra columns of slack. For
					// example, 640x480 gives (650*480)<<1 = 624000 bytes. It is allocated again
					// when a larger picture arrives.
					mRGBBuffer = ByteBuffer
							.allocate((VideoWidth + 10) * VideoHeight << 1);
				} catch (IllegalArgumentException e) {
					return ret;
				}
			}
			mFrameInfo = lysH264Decode.Yuv2Rgb2(mRGBBuffer);
		} catch (Exception e) {
			Log.e("Eye**Net", "decode ERROR!!");
			return ret;
		}

		// Rewinds so the bitmap is built from the first pixel.
		mRGBBuffer.position(0);

		if (mFrameInfo == null || mFrameInfo.DecodeLength <= 0) {
			Log.e("", "decode fail");
			return ret;
		}else{
			ret = true;
		}
		
		return ret;

	}
	/**
	 * Leaves mViewBitmap null when frame info or RGB data is missing, or the info reports no size
	 * or no decoded data; otherwise BMPImage.reuseBimtap565 builds the bitmap, given the previous
	 * one for reuse.
	 */
	private void createBitmap() {
		int VideoWidth = 0;
		int VideoHeight = 0;
		if (mFrameInfo == null || mRGBBuffer == null) {
			mViewBitmap = null;
			return;
		}

		VideoWidth = mFrameInfo.VideoWidth;
		VideoHeight = mFrameInfo.VideoHeight;
		if(mFrameInfo.DecodeLength <= 0 || VideoWidth <= 0 || VideoHeight <= 0){
			mViewBitmap = null;
			return;
		}
		
		// 解码成功  
		mViewBitmap = BMPImage.reuseBimtap565(mViewBitmap, mRGBBuffer, VideoWidth, VideoHeight);
	}

	/**
	 * Streams microphone audio to the device on its own socket: connect, send a header with
	 * nSvrInst, then read blocks of 160 samples, encode them to u-law and send each as one packet
	 * until isTalk or isSocketRun is cleared.
	 */
	public class talkRun implements Runnable {
		private Socket mTalkSocket = null;
		private OutputStream mTalkOutput = null;
		private String mTalkHost;
		private int mTalkPort;
		private int pack_seq;
		private int nSvrInst;
		FunclibAgent.TPS_VsTcpPacketHeader tpsPacketHeader;
		FunclibAgent.TPS_STREAM_PACKET_HEADER streamPacHeand;

		public talkRun(String host, int port, int nSvrInst) {
			this.mTalkHost = host;
			this.mTalkPort = port;
			this.pack_seq = 0;
			this.nSvrInst = nSvrInst;
			tpsPacketHeader = new FunclibAgent.TPS_VsTcpPacketHeader();
			streamPacHeand = new FunclibAgent.TPS_STREAM_PACKET_HEADER();
		}

		/**
		 * Divides each sample in the range by four with an arithmetic shift; for example 4000
		 * becomes 1000 and -3 becomes -1.
		 */
		private void calc1(short[] audioData, int offset, int readLen) {
			int value = 0;
			for (int i = 0; i < readLen; i++) {
				value = (int) audioData[i + offset];
				value = value >> 2;
				audioData[i + offset] = (short) value;
			}

		}

		/**
		 * Builds one talk packet: a connection header whose nDataLength counts the stream header
		 * plus payload, a stream header marking a single-packet audio frame, then the payload.
		 * Length fields are cast to short, so values above 32767 wrap.
		 */
		private byte[] talkPackage(byte[] talkData, int pac_data_size,
				int SvrInst) {
			tpsPacketHeader.magic = 0x69707673;
			tpsPacketHeader.nDataLength = (short) (FunclibAgent.TPS_STREAM_PACKET_HEADER
					.GetStructSize() + pac_data_size);
			tpsPacketHeader.nPacketType = 2;// nPacketType固定为2

			streamPacHeand.pack_type = 0x11;// 固定为0x11
			streamPacHeand.stream_type = 1;// 固定为1
			streamPacHeand.payload_size = (short) pac_data_size;

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			try {
				dos.write(tpsPacketHeader.serialize());
				dos.write(streamPacHeand.serialize());
				dos.write(talkData);
				bas.close();
				dos.close();
			} catch (IOException e) {
				return null;
			}
			return bas.toByteArray();
		}

		/**
		 * Same two headers as talkPackage, declaring the payload length but not appending any
		 * payload.
		 */
		private byte[] talkHeadPack(int SvrInst, int pac_data_size) {
			tpsPacketHeader.magic = 0x69707673;
			tpsPacketHeader.nDataLength = (short) (FunclibAgent.TPS_STREAM_PACKET_HEADER
					.GetStructSize() + pac_data_size);
			tpsPacketHeader.nPacketType = 2;// nPacketType固定为2

			streamPacHeand.pack_type = 0x11;// 固定为0x11
			streamPacHeand.stream_type = 1;// 固定为1
			streamPacHeand.payload_size = (short) pac_data_size;

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			try {
				dos.write(tpsPacketHeader.serialize());
				dos.write(streamPacHeand.serialize());
				bas.close();
				dos.close();
			} catch (IOException e) {
				return null;
			}
			return bas.toByteArray();
		}

		@Override
		public void run() {
			// Connects only with a known host and non-zero port; otherwise mTalkOutput stays null
			// and talk is closed below.
			if (mTalkHost != null && mTalkPort != 0) {
				if (mTalkSocket == null) {
					try {
						mTalkSocket = new Socket();
					} catch (Exception e1) {
						mTalkSocket = null;
						closeTalk();
						return;
					}
				}
				InetSocketAddress remoteAddr = new InetSocketAddress(mTalkHost,
						mTalkPort);
				try {
					mTalkSocket.connect(remoteAddr, ConnTimeOut);
					mTalkSocket.setKeepAlive(true);
					mTalkSocket.setSoTimeout(SocketTimeOut);
					mTalkOutput = mTalkSocket.getOutputStream();
				} catch (Exception e) {
					e.printStackTrace();
					closeTalk();
					return;
				}
				

			}

			if (mTalkOutput == null) {
				closeTalk();
				return;
			}

			// As on the video connection, the first bytes sent carry the session number.
			FunclibAgent.TPS_VsTcpPacketHeader packHeader = new FunclibAgent.TPS_VsTcpPacketHeader();
			packHeader.magic = 0x69707673;
			packHeader.nSvrInst = nSvrInst;
			byte[] buffer;
			try {
				buffer = packHeader.serialize();
				mTalkOutput.write(buffer, 0, buffer.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			// Each u-law sample takes one byte, so a 160-sample block encodes into 160 bytes.
			int recordLen = 160;
			int readLen = 0;
			short audioData[] = new short[recordLen];
			byte encodeData[] = new byte[recordLen];

			while (isSocketRun) {
				if (!isTalk) {
					break;
				}
				// Blocks until samples are available; a zero or negative count skips the send.
				readLen = audioRecord.read(audioData, 0, audioData.length);// 读取录音数据，返回读取的采样数
				if (readLen > 0) {
					G711.linear2ulaw(audioData, 0, encodeData, readLen);// ulaw格式

					// The payload is the whole 160-byte encode buffer each time.
					byte[] talkPack = talkPackage(encodeData, encodeData.length,
							nSvrInst);
					
					if (talkPack != null) {
						try {
							mTalkOutput.write(talkPack);
							mTalkOutput.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}

			
			// After the loop the socket is shut down and closed, then closeTalk releases the
			// recorder.
			mTalkOutput= null;
			if(mTalkSocket != null)
			{
				try {
					mTalkSocket.shutdownInput();
				} catch (Exception e) {}
				
				try {
					mTalkSocket.shutdownOutput();
				} catch (Exception e) {}
				
				try {
					mTalkSocket.close();
				} catch (Exception e) {}
				closeTalk();
				Runtime.getRuntime().gc();
			}
		}
	};
}

/*
 * Drives one device channel through Client, decodes its H.264 video into Bitmaps and plays or
 * sends its audio, reporting to registered NVRCallBack listeners. startUID, startUIDAgain and
 * startRecord launch a StartThread that creates fresh frame and audio queues and hands them to
 * Client. Client then reports back through the ClientCallBack methods here, and onClientSucc runs
 * the frame decode loop on the calling thread until run is cleared. setAudio starts a thread that
 * waits for onSetAudioEncodeType to pick a decoder and then plays queued audio through an
 * AudioTrack. setTalk starts a thread that records the microphone, G.711-encodes it and passes it
 * to Client with a serialized frame header.
 */
package com.tutk.sample.AVAPI;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalravik.g711adec;
import com.decoder.util.DecADPCM;
import com.decoder.util.DecSpeex;
import com.g726.endecode;
import com.torbenix.p2p.AudioData;
import com.torbenix.p2p.EyeAudioDataQueue;
import com.torbenix.p2p.EyeFrameData;
import com.torbenix.p2p.EyeFrameQueue;
import com.torbenix.p2p.SourceIdent;
import com.video.h264.BMPImage;
import com.video.h264.LysH264Decode;
import com.video.h264.VideoFrameInfor;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class NVR implements Client.ClientCallBack {

	private String UID = "12345678901234567890";
	/**
	 * Grown, never shrunk, by decodeFrame_test when a larger picture arrives; read by createBitmap
	 * and released by destoryDecoder.
	 */
	private ByteBuffer mRGBBuffer = null; // 二次解码数据存放buffer
	private LysH264Decode lysH264Decode = null; // 解码器类
	private VideoFrameInfor mFrameInfo = null; // 解码参数类
	private Bitmap mViewBitmap = null;
	private boolean isAudio;
	private boolean isTalk;
	private ByteBuffer mPCMBuffer = null;
	/**
	 * Capacity in bytes of the G.711 output buffer, allocated lazily by the audio thread.
	 */
	private int PCMBufferSize = 1024;
	/**
	 * Both queues are created anew by every StartThread run, filled by Client, and cleared and
	 * nulled by destoryDecoder when the decode loop ends.
	 */
	private EyeFrameQueue mFrameQueue;
	private EyeAudioDataQueue mAudioQueue;
	/**
	 * Keeps the onClientSucc decode loop alive; set after each start thread is launched and
	 * cleared by stopUID and by the close, error and interrupt callbacks.
	 */
	private boolean run;
	/**
	 * Listeners are notified in insertion order; the constructor registers the first one.
	 */
	LinkedList<NVRCallBack> listenerList = new LinkedList<NVRCallBack>();
	/**
	 * Once set by setExit, the end of the decode loop and the error and interrupt callbacks stop
	 * posting messages to listeners; nothing is stopped by the flag itself.
	 */
	boolean exit = false;
	private AudioTrack at;
	/**
	 * Audio codec id reported by Client; 0 means not yet known and makes the audio thread keep
	 * waiting. 139, 141, 142 and 143 each have their own branch, and any other nonzero value is
	 * decoded as G.711.
	 */
	private int audioEncodeType;
	private boolean startRecord;
	private RecordFile2 recordFile;
	private int[] tutkInfo;
	/**
	 * Makes startUIDAgain act once per connection attempt; startUID and the error and interrupt
	 * callbacks clear it.
	 */
	private boolean connectAgain;
	/**
	 * Message codes handled by handler; destoryDecoder removes any still pending.
	 */
	private final static int DECODE_SUCC = 0;
	private final static int ONCLIENT_INTERRUPT = 1;
	private final static int ONCLIENT_ERR = 2;
	/**
	 * Set after onClientSucc notifies listeners. While true, onClientErr and onClientInterrupt
	 * post nothing, because the end of the decode loop posts ONCLIENT_ERR itself.
	 */
	private boolean clientSucc;
	/**
	 * Most recent frame taken from the queue by the decode loop, also posted as the message
	 * object.
	 */
	EyeFrameData frame;
	private SourceIdent ident;

	public SourceIdent getIdent() {
		return ident;
	}

	public void addListener(NVRCallBack m_listener) {
		this.listenerList.add(m_listener);
	}

	public void removeListener(NVRCallBack m_listener) {
		this.listenerList.remove(m_listener);
	}

	/**
	 * ident supplies the device record name and channel index used by StartThread and
	 * updataChannelCount.
	 */
	public NVR(String uid, NVRCallBack m_listener, SourceIdent ident) {
		this.listenerList.add(m_listener);
		this.UID = uid;
		this.ident = ident;
		Log.e("", "UID:" + uid);
	}

	public LinkedList<NVRCallBack> getListenerList() {
		return listenerList;
	}

	/**
	 * onUpdateNVRData, onClientInterrupt and onClientErr arrive through handler; onClientSucc,
	 * onErrPassWord and onCheckFail are called directly on whatever thread Client uses for the
	 * callback.
	 */
	public interface NVRCallBack {
		public void onUpdateNVRData(Bitmap bm, EyeFrameData frame);

		public void onClientSucc();

		public void onErrPassWord();

		public void onClientErr();

		public void onClientInterrupt();

		public void onCheckFail();

	}

	public void setExit() {
		exit = true;
		Log.e("", "exit");
	}

	public boolean getExit() {
		return exit;
	}

	/**
	 * Built with this NVR as its callback, so Client events land in the ClientCallBack overrides
	 * below.
	 */
	Client client = new Client(this);

	/* 自定义线程 */
	public class StartThread implements Runnable {
		/**
		 * Reloads the stored device records on every run and looks up this channel's record by
		 * name to get its password. The startRecord flag then chooses between the recording path
		 * and the live client path.
		 */
		public void run() {
			if (client != null) {
				// New queues are needed each time because destoryDecoder nulls the previous ones
				// when a session ends.
				mFrameQueue = new EyeFrameQueue();
				mAudioQueue = new EyeAudioDataQueue();
				EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
				deviceMgr.loadStoreAll();
				EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident
						.getRecordName());
				if (startRecord) {
					client.startRecode(info, UID, ident.getChanIndex(),
							info.getPassword(), recordFile, tutkInfo,
							mFrameQueue, mAudioQueue);
				} else {
					client.startClient(info, UID, ident.getChanIndex(),
							info.getPassword(), mFrameQueue, mAudioQueue);
				}
			}
		}
	}

	/**
	 * Resets the restart guard and the success flag so that error reporting and startUIDAgain
	 * behave as for a first connection.
	 */
	public void startUID() {
		connectAgain = false;
		clientSucc = false;
		if (client != null) {
			Thread t = new Thread(new StartThread(), "startUID");
			// NORM_PRIORITY is 5, so the start thread runs at priority 3.
			t.setPriority(Thread.NORM_PRIORITY - 2);
			t.start();
			run = true;
		}
	}

	/**
	 * Only the first call after startUID or after an error or interrupt callback does anything. It
	 * stops the current client before launching a new StartThread.
	 */
	public void startUIDAgain() {
		if (!connectAgain) {
			connectAgain = true;
			clientSucc = false;
			if (client != null) {
				client.stopClient();
				Thread t = new Thread(new StartThread(), "startUID Again");
				t.setPriority(Thread.NORM_PRIORITY - 2);
				t.start();
				run = true;
			}
		}
	}

	/**
	 * Clears run before stopping the client, so the decode loop leaves after its current frame and
	 * then tears the decoder down.
	 */
	public void stopUID() {
		if (client != null) {
			run = false;
			client.stopClient();
		}
	}

	/**
	 * Returns what Client reports rather than the requested value. Resetting the codec to 0 makes
	 * a new audio thread wait for a fresh onSetAudioEncodeType before it builds a decoder.
	 */
	public boolean setAudio(boolean audio) {
		audioEncodeType = 0;
		isAudio = client.setAudio(audio);
		if (isAudio) {
			if (at != null) {
				at.play();
			}
			if (mPCMBuffer != null)
				mPCMBuffer.clear(); // 保证调用亦无缝衔接
			// Runs in two phases: wait for a known codec and initialize its decoder, then pull
			// frames from mAudioQueue and write PCM to the track until isAudio is false.
			Thread adecthread = new Thread("audioThread") {
				@Override
				public void run() {

					byte[] decodeBuffer = null;
					short[] decodeAmpBuffer = null;
					// wait for the audio codec type, then set up its decoder
					while (isAudio) {
						// Polls every 100 ms. For example, type 139 initializes ADPCM with a
						// 640-byte output buffer and breaks out of the wait.
						if (audioEncodeType == 141) {
							Log.e("", "speex begin init");
							DecSpeex.InitDecoder(8000);
							decodeAmpBuffer = new short[160];
							break;
						} else if (audioEncodeType == 142) {
							Log.e("", "mp3 begin init");
							break;
						} else if (audioEncodeType == 139) {
							Log.e("", "adpcm begin init");
							DecADPCM.init();
							decodeBuffer = new byte[320 * 2];
							break;
						} else if (audioEncodeType == 143) {
							Log.e("", "g726 begin init");
							endecode.g726Init(16000);
							break;
						} else if (audioEncodeType == 0)
							;
						else {
							Log.e("", "g711 begin init");
							if (mPCMBuffer != null)
								break;
							try {
								mPCMBuffer = ByteBuffer.allocate(PCMBufferSize);
							} catch (Exception e) {
								mPCMBuffer = null;
								continue;
							}
							break;
						}

						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					while (isAudio) {
						// Reads the field once so one iteration uses one track even if
						// setAudio(false) nulls the field meanwhile.
						AudioTrack track = at;
						if (track != null) {
							if (mAudioQueue != null) {
								AudioData frame = mAudioQueue.get();
								if (frame == null) {// 音频队列没帧继续等待
									try {
										// Sleeps 500 ms.
										sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}
								if (audioEncodeType == 139) { // adpcm
									// Always writes the whole 640-byte buffer, whatever the input
									// frame size.
									DecADPCM.Decode(frame.getFrameData(),
											frame.getSize(), decodeBuffer);
									track.write(decodeBuffer, 0,
											decodeBuffer.length);
								} else if (audioEncodeType == 141) { // speex
									DecSpeex.Decode(frame.getFrameData(),
											frame.getSize(), decodeAmpBuffer);
									// 160 samples at 8000 Hz is 20 ms of audio per frame.
									track.write(decodeAmpBuffer, 0, 160);
								} else if (audioEncodeType == 142) { // mp3

								} else if (audioEncodeType == 143) { // g726
									// Allows four output samples per input byte, so a 40-byte
									// frame gets 160 shorts; only a positive decoded length is
									// written.
									short[] ampBuffer = new short[frame.getSize() * 4];
									int len = endecode.g726Decode(
											ampBuffer,
											frame.getFrameData(),
											frame.getSize(),
											ampBuffer.length);
									if (len > 0)
										track.write(ampBuffer, 0, len);
								} else if (audioEncodeType == 0) {

								} else {
									ByteBuffer byteBuffer = ByteBuffer
											.wrap(frame.getFrameData());

									// Reallocates when destoryDecoder has nulled the shared
									// buffer. DecodeOneFrame returns the PCM byte count, or -1 on
									// failure.
									ByteBuffer pcmBuffer = mPCMBuffer;
									if (pcmBuffer == null) {
										pcmBuffer = ByteBuffer.allocate(PCMBufferSize);
										mPCMBuffer = pcmBuffer;
									}
									int iResult = g711adec.DecodeOneFrame(
											byteBuffer, pcmBuffer);

									if (-1 != iResult) {
										byte[] byArrray = pcmBuffer.array();
										track.write(byArrray, 0, iResult);
									}
								}
							}

						} else {
							// With no track yet, creates an 8 kHz mono 16-bit streaming track at
							// the minimum buffer size and retries the loop.
							int m = AudioTrack.getMinBufferSize(8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT);
							at = new AudioTrack(AudioManager.STREAM_MUSIC,
									8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT, m,
									AudioTrack.MODE_STREAM);
							at.play();
						}
					}
				}
			};

			adecthread.start();
		} else {
			// Releases the track so a later setAudio(true) creates a new one; only the speex
			// decoder has an uninit call.
			if (at != null) {
				at.stop();
				at.release();
				at = null;
			}
			if (audioEncodeType == 141) {
				DecSpeex.UninitDecoder();
			} else if (audioEncodeType == 142) {

			} else if (audioEncodeType == 139) {

			} else if (audioEncodeType == 143) {

			}

		}

		return isAudio;
	}

	public boolean getAudio() {
		return isAudio;
	}

	/**
	 * The talk thread ends by itself once isTalk becomes false, so stopping needs only
	 * setTalk(false).
	 */
	public boolean setTalk(boolean talk) {
		isTalk = client.setTalk(talk);
		if (isTalk == true) {
			Thread thread = new Thread(writeTalkData, "talkThread");
			thread.setPriority(Thread.NORM_PRIORITY - 2);
			thread.start();
		}
		return isTalk;
	}

	public boolean getTalk() {
		return isTalk;
	}

	Runnable writeTalkData = new Runnable() {
		// Reads microphone PCM, G.711-encodes it to half its size and sends each encoded chunk to
		// Client with the same serialized header.
		public void run() {
			System.out.println("writeTalkData");
			AudioRecord localAudioRecord = createTalk();

			if (localAudioRecord != null) {

				ByteBuffer localByteBuffer1 = null;
				ByteBuffer localByteBuffer2 = null;
				// 640 bytes is 320 16-bit samples, or 40 ms at 8000 Hz.
				int bufSize = 640;
				byte[] Buff = new byte[bufSize];
				client.startTalkServer();
				int k = 0;
				int j = 0;
				FRAMEINFO_t frameinfo = new FRAMEINFO_t();
				// The header is serialized once and reused for every packet, so its timestamp
				// stays 0.
				frameinfo.codec_id = (short) 144;
				frameinfo.flags = (byte) 2;
				frameinfo.cam_index = 0;
				frameinfo.onlineNum = 0;
				byte[] msgBuffer = null;
				try {
					msgBuffer = frameinfo.serialize();
				} catch (IOException e2) {
					e2.printStackTrace();
					return;
				}
				while (isTalk) {
					try {
						int ret = localAudioRecord.read(Buff, 0, Buff.length);
						// Other negative read results make ByteBuffer.wrap throw
						// IndexOutOfBoundsException, which is caught below and logged.
						if (AudioRecord.ERROR_INVALID_OPERATION == ret) {
							continue;
						}
						localByteBuffer2 = ByteBuffer.wrap(Buff, 0, ret);
						// The encode buffer is reallocated only when a read exceeds every earlier
						// one. It is sized ret / 2, so 640 bytes of PCM gets 320 bytes.
						if (ret > j || localByteBuffer1 == null) {
							j = ret;
							localByteBuffer1 = ByteBuffer.allocate(ret / 2);
							Log.e("", "new localByteBuffer2");
						}

						int length = g711adec.EncodeOneFrame(0,
								localByteBuffer2, localByteBuffer1);
						if (length > 0) {
							k = length;
							// A fresh array per packet, filled from the start of the encode
							// buffer, is handed to Client.
							byte[] TmpEnArr = new byte[k];
							localByteBuffer1.rewind();
							localByteBuffer1.get(TmpEnArr, 0, k);
							client.writeTalkdata(TmpEnArr, msgBuffer);
						}

					} catch (IndexOutOfBoundsException e) {
						Log.e("", "wrong buff");
					} catch (BufferUnderflowException e) {
						Log.e("", "wrong buff");
					} catch (Exception localException) {
						Log.e("", "record wrong");
					}
				}

				// The microphone is released only after isTalk turns false.
				localAudioRecord.stop();
				localAudioRecord.release();
				Runtime.getRuntime().gc();
				Log.e("", "audioRecord release");
			}

		}
	};

	@Override
	public void onClientSucc() {
		for (int i = 0; i < listenerList.size(); i++) {
			NVRCallBack listener = listenerList.get(i);
			listener.onClientSucc();
		}
		clientSucc = true;
		initVideoDecoder();
		while (run) {
			/* 循环取帧数据 */
			mFrameQueue.lock();
			mFrameQueue.dropFrame();
			frame = mFrameQueue.get();
			mFrameQueue.unlock();
			if (frame == null)
				continue;
			boolean statue = decodeFrame_test(frame);
			if (statue== true) {
				// The bitmap is built on this thread before posting, but listeners read the
				// mViewBitmap field when the message is handled.
				createBitmap();
				Message msg = handler.obtainMessage(DECODE_SUCC, frame);
				handler.sendMessage(msg);
			}
		}

		// destoryDecoder removes pending messages, so the ONCLIENT_ERR sent after it is not
		// dropped.
		destoryDecoder();
		if(!exit)
			handler.sendEmptyMessage(ONCLIENT_ERR);
	}

	/**
	 * Constructed without a Looper argument, so messages are handled on the looper of the thread
	 * that creates this NVR.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECODE_SUCC:
				for (int i = 0; i < listenerList.size(); i++) {
					EyeFrameData data = (EyeFrameData) msg.obj;
					NVRCallBack listener = listenerList.get(i);
					listener.onUpdateNVRData(mViewBitmap, data);
				}
				break;
			case ONCLIENT_INTERRUPT:
				for (int i = 0; i < listenerList.size(); i++) {
					NVRCallBack listener = listenerList.get(i);
					listener.onClientInterrupt();
				}
				break;
			case ONCLIENT_ERR:
				for (int i = 0; i < listenerList.size(); i++) {
					NVRCallBack listener = listenerList.get(i);
					listener.onClientErr();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onUpdateNVRData(EyeFrameData frame) {
	}

	@Override
	public void onClientErr() {
		connectAgain = false;
		Log.e("", "nvr onClientErr");
		run = false;
		if (!exit && !clientSucc) {
			handler.sendEmptyMessage(ONCLIENT_ERR);
		}
	}

	@Override
	public void decodeFrame(byte[] data) {

	}

	@Override
	public void onCloseClient() {
		run = false;
		Log.e("", "close client");
	}

	@Override
	public void onClientInterrupt() {
		connectAgain = false;
		run = false;
		if (!exit && !clientSucc) {
			handler.sendEmptyMessage(ONCLIENT_INTERRUPT);
		}
	}

	/**
	 * Returns true only when the decoder consumed bytes and Yuv2Rgb2 produced a positive
	 * DecodeLength. A null or empty frame, a missing decoder or any exception gives false.
	 */
	private boolean decodeFrame_test(EyeFrameData frame) {
		if (frame != null) {
			byte[] videoBuffer = frame.getFrameData();
			if (videoBuffer != null && videoBuffer.length > 0) {
				/* 进行h264解码 */
				if (lysH264Decode == null) {
					Log.v("EyeSourceTransNet", "decodeFrame - decoder not init");
				} else {
					int iLen = -1;
					/* 解码一帧 */
					try {
						iLen = lysH264Decode.DecodeOneFrameEx(videoBuffer,
								videoBuffer.length);
						/* 退出 */
						if (iLen <= 0) {
							return false;
						}
						// Allocated from the picture size and allocated again when a larger
						// picture arrives.
						if (mRGBBuffer == null
								|| mRGBBuffer.capacity() < (lysH264Decode.GetPictureWidth() + 10)
										* lysH264Decode.GetPictureHeight() << 1) {
							// The size is ((width + 10) * height) << 1, since * binds before <<. A
							// 640x480 picture gives 650 * 480 * 2 = 624000 bytes, two bytes per
							// pixel with 10 extra columns.
							int frameWidth = lysH264Decode.GetPictureWidth();
							int frameHeight = lysH264Decode.GetPictureHeight();
							try {
								int picWidth = lysH264Decode.GetPictureWidth();
								int picHeight = lysH264Decode
										.GetPictureHeight();
								mRGBBuffer = ByteBuffer
										.allocate((frameWidth + 10)
												* frameHeight << 1);
							} catch (IllegalArgumentException e) {
								return false;
							}
						}

						/* 将16bit的YUV转换成24bit的RGB并存储到缓冲区 */
						mFrameInfo = lysH264Decode.Yuv2Rgb2(mRGBBuffer);
					} catch (Exception e) {
						Log.e("Eye**Net", "decode ERROR!!");
						return false;
					}
					mRGBBuffer.position(0);// 返回0开始

					if (mFrameInfo == null
							|| mFrameInfo.DecodeLength <= 0) {
						Log.e("", "decode fail");
						return false;
					}
					return true;
				}
			} else {
				Log.v("EyeSourceTransNet", "decodeFrame - wrong frame");
				return false;
			}
		}
		return false;
	}

	/**
	 * Leaves a null bitmap when decode info is missing or its sizes are not positive; otherwise
	 * BMPImage reuses the previous bitmap as RGB565 from mRGBBuffer.
	 */
	private void createBitmap() {
		if (mFrameInfo == null || mRGBBuffer == null) {
			this.mViewBitmap = null;
		} else {
			int videoWidth = mFrameInfo.VideoWidth;
			int videoHeight = mFrameInfo.VideoHeight;

			if (mFrameInfo.DecodeLength <= 0 || videoWidth <= 0
					|| videoHeight <= 0) {
				this.mViewBitmap = null;
			} else {
				this.mViewBitmap = BMPImage.reuseBimtap565(this.mViewBitmap,
						this.mRGBBuffer, videoWidth, videoHeight);
			}
		}
	}

	/**
	 * Reuses an existing decoder object by destroying and re-initializing it. onClientSucc ignores
	 * the returned result.
	 */
	private boolean initVideoDecoder() {
		boolean result = false;
		try {
			// 解码线程启动
			if (lysH264Decode != null) {
				lysH264Decode.destroy();
			} else {
				lysH264Decode = new LysH264Decode();
			}
			lysH264Decode.init();
			Log.e("", "initVideoDecoder end");
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Also removes any pending handler messages so that frames or errors queued before teardown
	 * are not delivered afterwards.
	 */
	private void destoryDecoder() {
		Log.e("", "destoryDecoder begin");

		if (lysH264Decode != null) {
			lysH264Decode.destroy();
			lysH264Decode = null;
		}
		if (mFrameQueue != null) {
			mFrameQueue.clear();
			mFrameQueue = null;
		}
		if (mAudioQueue != null) {
			mAudioQueue.clear();
			mAudioQueue = null;
		}

		if (mRGBBuffer != null) {
			mRGBBuffer.clear();
			mRGBBuffer = null;
		}
		if (mPCMBuffer != null) {
			mPCMBuffer.clear();
			mPCMBuffer = null;
		}
		if (handler != null) {
			handler.removeMessages(DECODE_SUCC);
			handler.removeMessages(ONCLIENT_INTERRUPT);
			handler.removeMessages(ONCLIENT_ERR);
		}

		Log.e("", "destoryDecoder end");
	}

	/*** touch practise **/
	public void remoteControlStart(int commond) {
		// touchControlStop sends command 0 through the same call.
		client.remoteContrl(commond);
	}

	public void touchControlStop() {
		client.remoteContrl(0);
	}

	/*** touch end **/

	/*** start recode **/
	public void startRecord(RecordFile2 recordFile, int[] tutkInfo) {
		// The record file and info are read by StartThread. The flag is not cleared in this class,
		// so every later start takes the recording path.
		this.recordFile = recordFile;
		this.tutkInfo = tutkInfo;
		startRecord = true;
		if (client != null) {
			Thread t = new Thread(new StartThread());
			t.setPriority(Thread.NORM_PRIORITY - 2);
			t.start();
			run = true;
		}
	}

	/*** talk **/
	private AudioRecord createTalk() {
		// Recording at 8 kHz mono 16-bit matches the 640-byte reads and the G.711 encoder in
		// writeTalkData; recording has already started when the recorder is returned.
		int recBufSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.e("recBufSize", recBufSize + "");
		AudioRecord audioRecord = null;

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				recBufSize);
		audioRecord.startRecording();
		return audioRecord;
	}

	/**
	 * Serializes to 16 bytes: codec_id 2, flags 1, cam_index 1, onlineNum 1, reserve1 3, reserve2
	 * 4 and timestamp 4, with multi-byte fields little-endian.
	 */
	class FRAMEINFO_t {
		short codec_id;
		byte flags;
		byte cam_index;
		byte onlineNum;
		byte[] reserve1 = new byte[3]; /* reserved */
		int reserve2; /* reserved */
		int timestamp;

		public int GetStructSize() {
			return 16;
		}

		public byte[] serialize() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(short2bytes(codec_id), 0, 2);
			dos.writeByte(flags);
			dos.writeByte(cam_index);
			dos.writeByte(onlineNum);
			dos.write(reserve1, 0, 3);
			dos.write(int2bytes(reserve2), 0, 4);
			dos.write(int2bytes(timestamp), 0, 4);
			baos.close();
			dos.close();
			return baos.toByteArray();
		}

	}

	/**
	 * Writes the high byte last, so 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
	 */
	private static byte[] int2bytes(int num) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[3 - i] = (byte) (num >>> (24 - i * 8));
		}
		return b;
	}

	/**
	 * 将short转换为byte数组.
	 */
	private static byte[] short2bytes(short data) {
		// Low byte first, so codec id 144 (0x0090) becomes {0x90, 0x00}.
		byte[] bytes = new byte[2];
		bytes[1] = (byte) ((0xff00 & data) >> 8);
		bytes[0] = (byte) ((0xff & data));
		return bytes;

	}

	@Override
	public void onErrPassWord() {
		for (int i = 0; i < listenerList.size(); i++) {
			NVRCallBack listener = listenerList.get(i);
			listener.onErrPassWord();
		}
	}

	@Override
	public void updataChannelCount(int nChannelCount) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		info.setChanTotal((byte) nChannelCount);
		deviceMgr.saveStore(ident.getRecordName());
	}

	@Override
	public void onSetAudioEncodeType(int type) {
		audioEncodeType = type;
	}

	@Override
	public void onCheckFail() {
		for (int i = 0; i < listenerList.size(); i++) {
			NVRCallBack listener = listenerList.get(i);
			listener.onCheckFail();
		}
	}

}

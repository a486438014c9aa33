/*
 * Runs a client session to a camera or recorder through the IOTC and AV APIs, either for live
 * viewing (startClient) or for playback of a recorded file (startRecode). Both entry points may
 * start a background HTTP verification and initialise the libraries. They then either connect by
 * UID, which continues in the onConnect callback, or reuse a session passed in through tutkInfo.
 * Once a stream start request succeeds, a message to mHandler starts VideoThread, and setAudio
 * starts AudioThread; these copy received frames into the shared EyeFrameQueue and
 * EyeAudioDataQueue. The shared run flag ends every loop, close sends the stop controls once, and
 * results go back through ClientCallBack.
 */
package com.tutk.sample.AVAPI;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import cn.obvotia.IOTCPotocal;
import cn.obvotia.IOTCPotocal.RECORD_PLAYCTRL_REQ;

import com.torbenix.p2p.EyeAudioDataQueue;
import com.torbenix.p2p.EyeFrameData;
import com.torbenix.p2p.EyeFrameQueue;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.video.h264.Base64;
import com.video.h264.GlobalUtil;
import com.video.h264.RC4Test;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the IOTC callback so that IOTC_Connect_ByUID can hand the new session id back through
 * onConnect.
 */
public class Client implements IOTCAPIs.IOTCAPIsCallBack {
	/**
	 * Several of these methods are called from background threads (the onConnect worker,
	 * VideoThread, AudioThread, the verification thread), so implementations cannot assume the UI
	 * thread.
	 */
	public interface ClientCallBack {
		public void updataChannelCount(int count);

		public void onClientSucc();

		public void onClientErr();

		public void onClientInterrupt();

		public void onUpdateNVRData(EyeFrameData eyeFrameData);

		public void onErrPassWord();

		public void onCheckFail();

		public void onCloseClient();

		public void decodeFrame(byte[] data);

		// For audio
		public void onSetAudioEncodeType(int codecId);
	}

	/**
	 * I-frame request type; VideoThread sends it after a lost frame so decoding can restart from a
	 * key frame.
	 */
	final int IOTYPE_USER_IPCAM_I_FRAME_REQ = 0x394;

	final int IOTYPE_USER_IPCAM_I_FRAME_RESP = 0x395;

	/**
	 * Message codes handled by mHandler; STARTVIDEO and STARTRECORD both start the same
	 * VideoThread.
	 */
	private static final int STARTVIDEO = 1;// 打开视频
	private static final int STARTAUDIO = 2;// 打开音频
	private static final int STARTRECORD = 3;
	private static final int STOPCLIENT = 4;
	private static final int SENDPTZ = 5;
	private ClientCallBack listener;

	private EyeDeviceInfo device;

	public Client(ClientCallBack m_linstener) {
		listener = m_linstener;
		Log.i("Client", "constructed");
	}

	private Client(String name, int privority) {
	}

	// 保存视频解码的实例
	private EyeFrameQueue mFrameQueue;
	// 保存音频解码的实例
	private EyeAudioDataQueue mAudioQueue;
	/**
	 * Non-null only in playback mode; close, startIpcamStream, VideoThread and onConnect all
	 * branch on it.
	 */
	private RecordFile2 m_recoreFile;
	private String mUID;
	private String mPassWord;
	/**
	 * Set by the start methods and cleared only by stopClient; every setup step and receive loop
	 * checks it.
	 */
	private boolean run = true;
	private boolean recvRun;
	/**
	 * Session id, set either in onConnect or from tutkInfo[1] in startRecode.
	 */
	private int sid;
	/**
	 * AV channel index used for all IO controls; RecvThread replaces it with the index opened on
	 * the device's channel.
	 */
	private int avIndex;
	/**
	 * Channel read from the 795 reply in RecvThread.
	 */
	private int channelID;
	private int mChannel;
	/**
	 * Index the playback start request went out on; close sends the playback stop and avClientStop
	 * on it.
	 */
	private int recordAvIndex;
	private boolean isTalk;

	private boolean isAudio;
	private Thread videoThread;
	private Thread audioThread;
	// byte 1 is the PTZ speed
	private byte[] ptzData = new byte[] { 0, 100, 0, 0, 0, 0, 0, 0 };
	/**
	 * Makes close run its body once per start; both start methods reset it to false.
	 */
	private boolean isClose;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the Client. The
	 * threads it starts read avIndex when the message is handled, so avIndex must be set before
	 * sending.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STARTVIDEO:
				videoThread = new Thread(new VideoThread(avIndex),
						"Video Thread");
				videoThread.setPriority(3);
				videoThread.start();
				break;
			case STARTAUDIO:
				audioThread = new Thread(new AudioThread(avIndex),
						"Audio Thread");
				audioThread.setPriority(3);
				audioThread.start();
				break;

			case STARTRECORD:
				videoThread = new Thread(new VideoThread(avIndex),
						"Video Thread");
				videoThread.setPriority(3);
				videoThread.start();
				break;
			case SENDPTZ:
				// The direction arrives in msg.arg1 and goes into byte 0 of the PTZ payload.
				ptzData[0] = (byte) (msg.arg1);
				// 4097: PTZ command
				AVAPIs.avSendIOCtrl(avIndex, 4097, ptzData, 8);
				break;
			default:

				break;
			}
		}

	};

	/**
	 * The start methods overwrite both queues again, so this only matters for code that runs
	 * before or without them.
	 */
	public void setQueue(EyeFrameQueue mFrameQueue, EyeAudioDataQueue mAudioQueue) {
		this.mFrameQueue = mFrameQueue;
		this.mAudioQueue = mAudioQueue;
	}

	/**
	 * close runs first so the stop controls are sent before the listener reacts. An avIndex of
	 * -20009 is reported through onErrPassWord, any other failure through onClientErr.
	 */
	private void ClientErr() {
		Log.e("", "ClientErr");
		close();
		if (avIndex == -20009) {
			listener.onErrPassWord();
		} else {
			listener.onClientErr();
		}
	}

	/**
	 * Guarded by isClose, so calls from ClientErr, stopClient and stopThread send the stop
	 * controls only once.
	 */
	private void close() {
		if (!isClose) {
			Log.e("", "close");
			isClose = true;
			final int IOTYPE_USER_IPCAM_STOP = 0x02FF; // 流媒体服务停止控制
			final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301;
			// Stream stop goes out on avIndex with a one-byte zero payload.
			AVAPIs.avSendIOCtrl(avIndex, IOTYPE_USER_IPCAM_STOP,
					new byte[1], 1);
			// Audio stop is sent only in live mode, matching startIpcamStream, which sends audio
			// start only when m_recoreFile is null.
			if (m_recoreFile == null) {
				AVAPIs.avSendIOCtrl(avIndex, IOTYPE_USER_IPCAM_AUDIOSTOP,
						new byte[1], 1);
			}
			if (m_recoreFile != null) {
				// Rebuilds the playback time in a Calendar; Calendar months are zero-based, hence
				// month - 1.
				IOTCPotocal.STimeDay time = m_recoreFile.stTimeDay;
				Calendar c = Calendar.getInstance();
				c.set(time.year, time.month - 1, time.day, time.hour,
						time.minute, time.second);
				// The time is moved back eight hours before sending, exactly as in
				// startIpcamRecordStream; for example 05:00 on one day becomes 21:00 on the
				// previous day, since Calendar rolls the date.
				c.add(Calendar.HOUR_OF_DAY, -8);
				IOTCPotocal.STimeDay time2 = new IOTCPotocal.STimeDay(c);
				// 1: stop playback
				RECORD_PLAYCTRL_REQ req = new RECORD_PLAYCTRL_REQ(0,
						1, 0, time2);
				AVAPIs.avSendIOCtrl(recordAvIndex, req.getType(),
						req.serialize(), req.size());
			}
			// Releases the session kept by IOTCAPIs for this UID and channel.
			IOTCAPIs.getInstance().IOTC_Session_Close(mUID, this, mChannel);
			// When the index came in through tutkInfo it is left running; only an index opened by
			// this client is stopped.
			if (m_recoreFile != null && tutkInfo == null) {
				AVAPIs.avClientStop(recordAvIndex);
			}
		}
	}

	private void checkFail() {
		listener.onCheckFail();
	}

	/**
	 * A stored value of 1 means verification already passed, so the start methods skip CheckLt;
	 * device must be set first.
	 */
	public int deviceVeri() {
		return device.getVeri();
	}

	/**
	 * Stores 1 or -1 on the device and persists it by device name, so a pass is remembered across
	 * starts.
	 */
	public void OnUpdataVeri(int veri) {
		device.setVeri(veri);
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.saveStore(device.getName());
	}

	/**
	 * Starts a live session. Verification runs concurrently with the connection and a failure only
	 * calls onCheckFail and stores -1; it does not stop the connection.
	 */
	public void startClient(EyeDeviceInfo info, final String uid, int channel,
			String passWord, EyeFrameQueue videoQueue,
			EyeAudioDataQueue audioQueue) {
		device = info;
		if (deviceVeri() == 1) {
			Log.e("veri", "have succ");
		} else {
			new Thread() {
				public void run() {
					if (!CheckLt(uid)) {
						checkFail();
						OnUpdataVeri(-1);
					} else {
						OnUpdataVeri(1);
					}
				}
			}.start();
		}

		run = true;
		if (run) {
			isClose = false;
			mUID = uid;
			mPassWord = passWord;
			Log.i("Client", "Apply to start client\n");
			run = true;
			mFrameQueue = videoQueue;
			mAudioQueue = audioQueue;
			mChannel = channel;
			System.out.println("StreamClient start...");
			int initRet;
			// A non-zero isInit result means IOTC still needs initialising; a non-zero init result
			// aborts through ClientErr.
			initRet = IOTCAPIs.isInit();
			if (initRet != 0) {
				initRet = IOTCAPIs.init();
			}
			System.out.printf("IOTC_Initialize() ret = %d\n", initRet);
			if (initRet != 0 || !run) {
				System.out.printf("IOTCAPIs_Device exit...!!\n");
				ClientErr();
			} else {
				// A negative AV status means not yet initialised; a negative init result aborts.
				int ret = AVAPIs.isInit();
				if (ret < 0) {
					ret = AVAPIs.init();
				}
				System.out.printf("AVAPIs.avInitialize(3) [%d]\n", ret);
				if (ret < 0 || !run) {
					ClientErr();
				} else {
					IOTCAPIs _iotcapis = IOTCAPIs.getInstance();
					// Connecting is asynchronous; the rest of setup continues in onConnect.
					_iotcapis.IOTC_Connect_ByUID(mUID, this);
				}
			}
		}

	}

	/**
	 * Each query value is RC4-encrypted with KEY and then Base64-encoded. The reply is
	 * Base64-decoded and RC4-decrypted with a second key, then parsed as XML. Only a Result
	 * element whose value attribute is 1 returns true; no response, a parse exception or any other
	 * value returns false.
	 */
	private boolean CheckLt(String uid) {
		// 下面为所需参数
		String KEY = "REQUEST_KEY_PLACEHOLDER";
		String macTxt = "";
		String imiTxt = "123456";
		String ipaddrTxt = "";
		String mport = "";

		String encryText;
		encryText = new String(Base64.encode(RC4Test.RC4(imiTxt.getBytes(), KEY)));
		imiTxt = encryText;

		String txt = GlobalUtil.companyName;
		encryText = new String(Base64.encode(RC4Test.RC4(txt.getBytes(), KEY)));
		String companyName = encryText;

		txt = GlobalUtil.companyId;
		encryText = new String(Base64.encode(RC4Test.RC4(txt.getBytes(), KEY)));
		String companyId = encryText;

		String phoneType = "";

		// 读取型号
		if (GlobalUtil.deviceMode == 1) {
			phoneType = "2";
		} else if (GlobalUtil.deviceMode == 2) {
			phoneType = "4";
		}

		txt = phoneType;
		encryText = new String(Base64.encode(RC4Test.RC4(txt.getBytes(), KEY)));
		String phoneTypeTxt = encryText;

		txt = GlobalUtil.date;
		encryText = new String(Base64.encode(RC4Test.RC4(txt.getBytes(), KEY)));
		String encdate = encryText;

		txt = uid;
		encryText = new String(Base64.encode(RC4Test.RC4(txt.getBytes(), KEY)));
		String euid = encryText;

		// Nine query parameters; the M, P and D fields are built from empty strings.
		String url = String
				.format("http://auth.example/p2p_auth.php?M=%s&I=%s&P=%s&D=%s&N=%s&L=%s&O=%s&V=%s&T=%s",
						macTxt, imiTxt, ipaddrTxt, mport, companyName,
						companyId, phoneTypeTxt, encdate, euid);
		Log.e("", "url:" + url);
		byte[] data = getString(url);
		if (data == null) {
			return false;
		} else {
			// 下面为解析
			KEY = "RESPONSE_KEY_PLACEHOLDER";
			String response = new String(RC4Test.RC4(Base64.decode(data), KEY));
			Log.e("", "response:" + response);
			int value = 0;
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader(response));
				int eventType = parser.getEventType();
				// Walks every parse event to the end, so if several Result tags appear, the last
				// one's value is used.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String nodeName = parser.getName();
					if ((eventType == XmlPullParser.START_TAG)
							&& nodeName.equals("Result")) {
						value = Integer
								.parseInt(parser.getAttributeValue(null, "value"));
					}
					parser.next();
					eventType = parser.getEventType();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e("", "value:" + value);
			if (value == 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the body only on HTTP 200, in a buffer sized from Content-Length; any other status
	 * or an exception gives null.
	 */
	private byte[] getString(String aUrl) {
		try {
			URL url = new URL(aUrl);
			HttpURLConnection http_get = (HttpURLConnection) url
					.openConnection();
			int responseCode = http_get.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				int length = http_get.getContentLength();
				byte[] buf = new byte[length];
				InputStream inputStream = http_get.getInputStream();
				inputStream.read(buf);
				return buf;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * true starts a new AudioThread through the handler and returns true. false clears isAudio,
	 * which ends the running AudioThread loop, and always returns false.
	 */
	public boolean setAudio(boolean audio) {
		boolean isSuccess;
		if (audio) {
			isAudio = true;
			isSuccess = true;
			Message msg = mHandler.obtainMessage(STARTAUDIO);
			mHandler.sendMessage(msg);
		} else if (isAudio) {
			isAudio = false;
			isSuccess = false;
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Static, so shared by all Client instances; -1 means no talk server is running.
	 */
	static int avIndex_Talk = -1;
	/**
	 * Holds {avIndex, sid} supplied for playback; when set, close leaves recordAvIndex running.
	 */
	private int[] tutkInfo;

	/**
	 * Start sends control 848 with channel 31 in byte 0 and sets isTalk only if the send succeeds;
	 * startTalkServer loops only while isTalk is true. Stop returns false at once if not talking;
	 * otherwise it stops the talk server, sends 849 and always returns false.
	 */
	public boolean setTalk(boolean b) {
		boolean isSuccess;
		int nIotcChannel = 31; // Pi 下面才能说话建议设置31
		if (b) { // 开启讲话功能
			// 告诉Pi 要说话 (848: voice send start request)
			int ret = AVAPIs
					.avSendIOCtrl(
							avIndex,
							848,
							new byte[] { (byte) nIotcChannel, 0, 0, 0 }, 4);

			Log.e("start talk", "" + ret);

			if (ret >= 0) {
				isTalk = true;
				isSuccess = true;
			} else {
				isTalk = false;
				isSuccess = false;
			}

		} else {
			if (isTalk) {
				isTalk = false;
			} else {
				return false;
			}

			if (avIndex_Talk >= 0) {
				AVAPIs.avServStop(avIndex_Talk);
			}
			int ret;

			// 849: voice send stop request
			ret = AVAPIs
					.avSendIOCtrl(
							avIndex,
							849,
							int2bytes(nIotcChannel), 4);

			if (sid >= 0) {
				AVAPIs.avServExit(sid, nIotcChannel);
			}

			Log.e("stop talk", "" + ret);
			isSuccess = false;

		}
		return isSuccess;
	}

	/**
	 * Blocks, calling avServStart on sid and channel 31 again and again until it returns a
	 * non-negative index or isTalk is cleared, so it must run off the UI thread after a successful
	 * setTalk(true).
	 */
	public void startTalkServer() {
		int nIotcChannel = 31; // Pi 下面才能说话建议设置31
		Log.e("", "begin takl Server");
		avIndex_Talk = -1;
		while (isTalk) {
			Log.e("", "sendServerReq");
			avIndex_Talk = AVAPIs.avServStart(sid, null, null, 60, 0,
					nIotcChannel);

			Log.e("", "avIndex_Talk:" + avIndex_Talk);
			if (avIndex_Talk >= 0) {
				Log.e("", "talk Server succ");
				break;
			}
		}
	}

	/**
	 * Sends on the static avIndex_Talk, which startTalkServer must have set to a non-negative
	 * value.
	 */
	public void writeTalkdata(byte[] talkData, byte[] pFrmInfo) {
		AVAPIs.avSendAudioData(avIndex_Talk, talkData, talkData.length,
				pFrmInfo, pFrmInfo.length);
	}

	// 开始接收录像信息
	private boolean startIpcamRecordStream(int avIndex) {

		// Sends the playback start on mChannel with the stored file time shifted back eight hours.
		// On failure or after stopClient it calls ClientErr and returns false, so callers only
		// continue on true.
		IOTCPotocal.STimeDay time = m_recoreFile.stTimeDay;
		Calendar c = Calendar.getInstance();
		c.set(time.year, time.month - 1, time.day, time.hour, time.minute,
				time.second);
		c.add(Calendar.HOUR_OF_DAY, -8);
		IOTCPotocal.STimeDay time2 = new IOTCPotocal.STimeDay(c);
		// 16: start playback
		RECORD_PLAYCTRL_REQ req = new RECORD_PLAYCTRL_REQ(mChannel,
				16, 0, time2);
		int ret = AVAPIs.avSendIOCtrl(avIndex, req.getType(),
				req.serialize(), req.size());
		System.out.println("sendRecodeArr:"
				+ Arrays.toString(req.serialize()));
		System.out.println("sendRecodeArrTime:"
				+ Arrays.toString(time2.serialize()));
		if (ret < 0 || !run) {
			System.out.printf("start_ipcam_stream failed[%d]\n", ret);
			ClientErr();
			return false;
		}
		return true;
	}

	/**
	 * Reads the first four bytes little-endian: {1,0,0,0} gives 1 and {0,1,0,0} gives 256.
	 */
	private static int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}

	// 开始接收码流
	public boolean startIpcamStream(int avIndex) {
		// Sends stream start with 8 zero bytes, then audio start in live mode only. It returns
		// false without calling ClientErr; onConnect and RecvThread handle the failure.
		final int IOTYPE_USER_IPCAM_START = 0x01FF;
		final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;

		int ret = AVAPIs.avSendIOCtrl(avIndex, IOTYPE_USER_IPCAM_START,
				new byte[8], 8);
		System.out.println("avSendIOCtrl("+avIndex+","+IOTYPE_USER_IPCAM_START+")");
		if (ret < 0 || !run) {
			System.out.printf("start_ipcam_stream failed[%d]\n", ret);
			return false;
		}
		if (m_recoreFile == null) {

			ret = AVAPIs.avSendIOCtrl(avIndex, IOTYPE_USER_IPCAM_AUDIOSTART,
					new byte[8], 8);
			System.out.println("avSendIOCtrl(" + avIndex + ","
					+ IOTYPE_USER_IPCAM_AUDIOSTART + ")");
		}
		// In playback mode ret still holds the result of the stream start request.
		if (ret < 0 || !run) {
			System.out.printf("start_ipcam_stream failed[%d]\n", ret);
			return false;
		}
		return true;
	}

	/**
	 * Serialises to 8 bytes: the channel big-endian through int2bytes, then four reserved zero
	 * bytes.
	 */
	static class SMsgAVIoctrlIFrameReq {
		int channel;
		byte[] reserved = new byte[4];

		public static int GetStructSize() {
			return 8;
		}

		public byte[] serialize() throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.write(int2bytes(channel), 0, 4);
			dos.write(reserved, 0, 4);
			baos.close();
			dos.close();
			return baos.toByteArray();
		}
	};
	/**
	 * Reads result little-endian from offset iReadBefore, then four reserved bytes.
	 */
	static class SMsgAVIoctrlIFrameResp {
		int result;
		byte[] reserved = new byte[4];

		public static int GetStructSize() {
			return 8;
		}

		public static SMsgAVIoctrlIFrameResp deserialize(byte[] data,
				int iReadBefore) throws IOException {
			ByteArrayInputStream bais = new ByteArrayInputStream(data,
					iReadBefore, data.length - iReadBefore);
			DataInputStream dis = new DataInputStream(bais);
			SMsgAVIoctrlIFrameResp daHead = new SMsgAVIoctrlIFrameResp();
			byte[] testbyte = new byte[4];
			dis.read(testbyte, 0, 4);
			daHead.result = bytes2int(testbyte);
			dis.read(daHead.reserved, 0, 4);
			bais.close();
			dis.close();
			return daHead;
		}
	};
	/**
	 * With channel 0 the result is eight zero bytes; null if serialisation throws.
	 */
	private static byte[] iFrameRequest() {
		SMsgAVIoctrlIFrameReq request = new SMsgAVIoctrlIFrameReq();
		request.channel = 0;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		byte[] bytes = null;
		try {
			dos.write(request.serialize());
			bas.close();
			dos.close();
		} catch (IOException e) {
			return bytes;
		}
		bytes = bas.toByteArray();

		return bytes;
	}

	/**
	 * Little-endian 16-bit read: bytes {0x10, 0x02} at paramInt give 0x0210, which is 528.
	 */
	public static final short byteArrayToShort_Little(byte[] paramArrayOfByte,
			int paramInt) {
		return (short) (0xFF & paramArrayOfByte[paramInt] | (0xFF & paramArrayOfByte[(paramInt + 1)]) << 8);
	}

	/**
	 * Copies avIndex at construction, so a later change to the outer field does not affect a
	 * running thread.
	 */
	public class VideoThread implements Runnable {
		static final int VIDEO_BUF_SIZE = 2764800;// 800*600*4*1.2
		static final int FRAME_INFO_SIZE = 24;

		/**
		 * Built once per thread and reused for every I-frame request.
		 */
		final byte[] iFrameRequest = iFrameRequest();

		private int avIndex;

		public VideoThread(int avIndex) {
			this.avIndex = avIndex;
		}

		public int bytes2int(byte[] b) {
			int mask = 0xff;
			int temp = 0;
			int res = 0;
			for (int i = 0; i < 4; i++) {
				res <<= 8;
				temp = b[3 - i] & mask;
				res |= temp;
			}
			return res;
		}

		@Override
		public void run() {
			System.out.printf("[%s] Start\n", Thread.currentThread().getName());
			boolean lostIFrame = true;
			byte[] frameInfo = new byte[FRAME_INFO_SIZE];
			byte[] videoBuffer = new byte[VIDEO_BUF_SIZE];
			int[] frameNumber = new int[1];
			// Live mode only: asks for the channel count with control 0x328 and waits up to 10000
			// ms. Only a 0x329 reply is used, with the count read little-endian from its first
			// four bytes, and only a positive count is reported.
			if (m_recoreFile == null) {
				int result = AVAPIs.avSendIOCtrl(avIndex, 0x328,
						int2bytes(1), 4);

				if (result < 0) {
					Log.e("", "get channel count err");
				} else {
					int[] retType = new int[1];
					byte[] buffer = new byte[1024];
					int ret = AVAPIs.avRecvIOCtrl(avIndex, retType, buffer,
							buffer.length, 10000);
					if (ret < 0) {
						Log.e("", "get channel count err");
					} else {
						if (retType[0] == 0x0329) {
							int channelCount = bytes2int(buffer);
							Log.e("", "updata channelCount:" + channelCount);
							if (channelCount > 0) {
								listener.updataChannelCount(channelCount);
							}
						}
					}
				}
			}
			int[] outBufSize = new int[1];
			int[] outFrmSize = new int[1];
			int[] outFrmInfoBufSize = new int[1];
			while (run) {
				int ret = AVAPIs.avRecvFrameData2(avIndex, videoBuffer,
						VIDEO_BUF_SIZE, outBufSize, outFrmSize, frameInfo,
						FRAME_INFO_SIZE, outFrmInfoBufSize, frameNumber);
				// No data yet: wait 30 ms and poll again; an interrupt ends the loop.
				if (ret == -20012) { // AV_ER_DATA_NOREADY
					try {
						Thread.sleep(30);
						continue;
					} catch (InterruptedException e) {
						System.out.println(e.getMessage());
					}
					break;
				} else if (ret == -20014) { // AV_ER_LOSED_THIS_FRAME
					System.out.printf("[%s] Lost video frame number[%d]\n", Thread
							.currentThread().getName(), frameNumber[0]);
					lostIFrame = true;
					AVAPIs.avSendIOCtrl(avIndex,
							IOTYPE_USER_IPCAM_I_FRAME_REQ, iFrameRequest, 8);
					continue;
				} else if (ret == -20013) { // AV_ER_INCOMPLETE_FRAME
					continue;
				} else if (ret == -20015) {
					System.out.printf("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n",
							Thread.currentThread().getName());
					break;
				} else if (ret == -20016) {
					System.out.printf(
							"[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", Thread
									.currentThread().getName());
					break;
				} else if (ret == -20010) { // AV_ER_INVALID_SID
					System.out.printf("[%s] Session cant be used anymore\n",
							Thread.currentThread().getName());
					break;
				} else if (ret < 0) {
					continue;
				}
				// Byte 2 of the frame info holds the frame type.
				byte frameType = frameInfo[2];
				// Copies exactly ret bytes because videoBuffer is reused for the next frame.
				byte[] data = new byte[ret];
				System.arraycopy(videoBuffer, 0, data, 0, ret);
				// The queue is locked around each put, so its reader sees each frame as one step.
				mFrameQueue.lock();
				if (frameType == 1) { // I frame
					lostIFrame = false;
					mFrameQueue.put(EyeFrameData.FrameType.FrameI, data);
				} else {
					if (!lostIFrame) {
						mFrameQueue.put(EyeFrameData.FrameType.FrameP, data);
					}
				}
				mFrameQueue.unlock();
			}
			// Ending while run is still true means the stream failed rather than being stopped.
			if (run) {
				ClientErr();
			}
			System.out.printf("[%s] Exit\n", Thread.currentThread().getName());
		}
	}

	public class AudioThread implements Runnable {
		static final int AUDIO_BUF_SIZE = 1024;
		static final int FRAME_INFO_SIZE = 16;
		/**
		 * Ensures onSetAudioEncodeType is called once per thread, on the first frame with a
		 * positive codec id.
		 */
		private boolean sendEncodeType;

		private int avIndex;

		public AudioThread(int avIndex) {
			this.avIndex = avIndex;
		}

		@Override
		public void run() {
			System.out.printf("[%s] Start\n", Thread.currentThread().getName());
			byte[] frameInfo = new byte[FRAME_INFO_SIZE];
			byte[] audioBuffer = new byte[AUDIO_BUF_SIZE];
			int[] frameNumber = new int[1];
			// Runs until stopClient clears run or setAudio(false) clears isAudio.
			while (run && isAudio) {
				int ret = AVAPIs.avCheckAudioBuf(avIndex);
				if (ret < 0) {
					System.out.printf("[%s] avCheckAudioBuf() failed: %d\n",
							Thread.currentThread().getName(), ret);
					break;
				} else if (ret < 3) { 
					try {
						Thread.sleep(120);
						continue;
					} catch (InterruptedException e) {
						System.out.println(e.getMessage());
					}
					break;
				}
				ret = AVAPIs.avRecvAudioData(avIndex, audioBuffer,
						AUDIO_BUF_SIZE, frameInfo, FRAME_INFO_SIZE,
						frameNumber);
				if (!sendEncodeType) {
					// The codec id is the little-endian short at the start of the frame info.
					int codec_id = byteArrayToShort_Little(frameInfo, 0);
					Log.e("", "audio codec:" + codec_id);
					if (codec_id > 0)// 得到音频后才打开
					{
						sendEncodeType = true;
						listener.onSetAudioEncodeType(codec_id); // 针对IPC来说这里返回的才是编码类型
																	// 关键
					}
				}

				if (ret == -20015) {
					System.out.printf("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n",
							Thread.currentThread().getName());
					break;
				} else if (ret == -20016) {
					System.out.printf(
							"[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", Thread
									.currentThread().getName());
					break;
				} else if (ret == -20010) { // AV_ER_INVALID_SID
					System.out.printf("[%s] Session cant be used anymore\n",
							Thread.currentThread().getName());
					break;
				} else if (ret == -20014) { // AV_ER_LOSED_THIS_FRAME
					System.out.printf("[%s] Audio frame losed\n", Thread
							.currentThread().getName());
					continue;
				} else if (ret < 0) {
					continue;
				}
				// Copies only the received length because audioBuffer is reused.
				byte[] data = new byte[ret];
				System.arraycopy(audioBuffer, 0, data, 0, ret);
				mAudioQueue.put(data);
			}
		}
	}

	/**
	 * Big-endian: 1 gives {0,0,0,1}; 0x01020304 gives {1,2,3,4}.
	 */
	public static byte[] int2bytes(int num) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (num >>> (24 - i * 8));
		}
		return b;
	}

	/**
	 * 回放录像
	 */
	public void startRecode(EyeDeviceInfo info, final String uid, int channel,
			String passWord, RecordFile2 recordFile, int[] tutkInfo,
			EyeFrameQueue videoQueue, EyeAudioDataQueue audioQueue) {
		// Same verification as startClient. IOTC init also accepts -3 as ready. If tutkInfo holds
		// a non-negative avIndex and sid, no connection is made: playback starts and RecvThread
		// runs on the calling thread, which may block for 30 s per wait.
		device = info;
		if (deviceVeri() == 1) {
			Log.e("veri", "have succ");
		} else {
			new Thread() {
				public void run() {
					if (!CheckLt(uid)) {
						checkFail();
						OnUpdataVeri(-1);
					} else {
						OnUpdataVeri(1);
					}
				}
			}.start();
		}

		run = true;
		Log.e("", "startRecode");
		if (run) {
			isClose = false;
			mUID = uid;
			mPassWord = passWord;
			m_recoreFile = recordFile;
			this.tutkInfo = tutkInfo;
			run = true;
			mFrameQueue = videoQueue;
			mAudioQueue = audioQueue;
			mChannel = channel;
			System.out.println("StreamClient start...");
			int initRet;
			initRet = IOTCAPIs.isInit();
			if (initRet != 0 && initRet != -3) {
				initRet = IOTCAPIs.init();
			}
			System.out.printf("IOTC_Initialize() ret = %d\n", initRet);
			if ((initRet != 0 && initRet != -3) || !run) {
				System.out.printf("IOTCAPIs_Device exit...!!\n");
				ClientErr();
			} else {
				int ret = AVAPIs.isInit();
				if (ret < 0) {
					ret = AVAPIs.init();
				}
				if (ret < 0 || !run) {
					ClientErr();

				} else if (tutkInfo != null && tutkInfo[0] >= 0
						&& tutkInfo[1] >= 0) {
					// The supplied index serves both for IO controls and as recordAvIndex.
					avIndex = tutkInfo[0];
					sid = tutkInfo[1];
					recordAvIndex = avIndex;
					if (startIpcamRecordStream(avIndex)) {
						RecvThread(mPassWord);
					}
				} else {
					IOTCAPIs _iotcapis = IOTCAPIs.getInstance();
					_iotcapis.IOTC_Connect_ByUID(uid, this);
				}
			}
		}
	}

	/**
	 * Runs on the caller's thread, not a new one. It waits up to 30 s per reply and allows three
	 * failures. A 795 reply gives the channel from bytes 4 to 7, which is used to open a new AV
	 * client and start the stream. Any other reply type ends the loop, so the first reply decides
	 * the outcome.
	 */
	private void RecvThread(String passWord) {
		boolean isSuccess = false;
		recvRun = true;
		Log.e("", "recvThread start");
		byte[] buffer = new byte[1024];
		int[] retType = new int[1];
		int MaxConnRetry = 3;
		while (recvRun) {
			if (MaxConnRetry <= 0 || !run) {
				break;
			}
			int ret = AVAPIs.avRecvIOCtrl(avIndex, retType, buffer,
					buffer.length, 30 * 1000);
			if (ret < 0) {
				Log.e("RecvThread", MaxConnRetry + "失败, ret:" + ret);

				MaxConnRetry--;
				// The retry count starts at 3, so three failed waits in a row end the session.
				if (MaxConnRetry <= 0 || !run) {
					recvRun = false;
					ClientErr();
					break;
				}
				continue;
			}

			int type = retType[0];
			Log.e("RecvThread", "成功, type:" + String.format("%1$#x", type));
			// 795: device info response
			if (type == 795) {
				byte[] chanByte = new byte[4];
				System.arraycopy(buffer, 4, chanByte, 0, 4);
				channelID = bytes2int(chanByte);
				System.out.println("channel ID" + channelID);

				long[] srvType = new long[] { -1L };
				// Opens a second AV client on the device-reported channel; its index replaces
				// avIndex for streaming, while recordAvIndex keeps the playback index.
				avIndex = AVAPIs.avClientStart(sid, "admin", passWord, 30,
						srvType, channelID);
				System.out.println("sid:" + sid);
				System.out.println("new avIndex" + avIndex);
				if (avIndex < 0) {

					ClientErr();

					// Returning here skips the ClientErr after the loop, which has already run.
					return;
				} else {
					// Caches the new index in IOTCAPIs under this UID and channel for later reuse.
					IOTCAPIs.getInstance().setAvIndex(mUID, mChannel, avIndex);
					if (startIpcamStream(avIndex)) {
						System.out.println("startIpcamStream:" + true);
						Message msg = mHandler.obtainMessage(STARTRECORD);
						mHandler.sendMessage(msg);
						listener.onClientSucc();
						recvRun = false;
						isSuccess = true;
						Log.e("", "send start record message");
						break;
					}

				}
			}
			// Reached on any reply other than a successful 795, ending the loop with isSuccess
			// false.
			recvRun = false;
		}
		if (!isSuccess) {
			ClientErr();
		}
	}

	@Override
	public void onConnect(final int sid) {
		Log.e("", "sid:" + sid);
		new Thread() {
			public void run() {
				Client.this.sid = sid;
				System.out.printf("Step 2: call IOTC_Connect_ByUID(%s).......\n",
						mUID);
				if (sid < 0 || !run) {
					ClientErr();
					return;
				}
				// Reuses an index already cached for this UID and channel; a new one is cached
				// only in live mode.
				avIndex = IOTCAPIs.getInstance().getAvIndex(mUID, mChannel);
				if (avIndex < 0) {
					long[] srvType = new long[] { -1L };
					avIndex = AVAPIs.avClientStart(sid, "admin", mPassWord, 30,
							srvType, mChannel);
					if (m_recoreFile == null) {
						IOTCAPIs.getInstance().setAvIndex(mUID, mChannel,
								avIndex);
					}
				}
				System.out.printf("Step 3: call avClientStart(%d).......\n",
						avIndex);
				if (avIndex < 0 || !run) {
					System.out.printf("avClientStart failed[%d]\n", avIndex);
					ClientErr();
					return;
				}
				// Live mode starts the stream and VideoThread; playback mode sends the playback
				// start and waits in RecvThread.
				if (m_recoreFile == null) {
					if (startIpcamStream(avIndex)) {
						Message msg = mHandler.obtainMessage(STARTVIDEO);
						mHandler.sendMessage(msg);
						listener.onClientSucc();
					} else {
						ClientErr();
					}
				} else {
					recordAvIndex = avIndex;
					if (startIpcamRecordStream(avIndex)) {
						RecvThread(mPassWord);
					}
				}
			}
		}.start();

	}

	/**
	 * Lets only one PTZ thread drain ptzlist at a time.
	 */
	boolean isPTZ;
	private LinkedList<Integer> ptzlist = new LinkedList<Integer>();
	Thread ptzThread;

	/**
	 * Clearing run and recvRun ends every loop; close then sends the stop controls.
	 */
	public void stopClient() {
		run = false;
		recvRun = false;
		Log.i("Client", "Apply to stop Client\n");
		close();
	}

	/**
	 * Directions are queued and sent in order by one thread. When the list is empty, removeFirst
	 * throws, the catch clears isPTZ and the thread ends, so the next call starts a new one.
	 */
	public void remoteContrl(int direction) {
		ptzlist.add(direction);
		if (!isPTZ) {
			isPTZ = true;
			ptzThread = new Thread() {
				public void run() {
					try {
						while (run) {
							int direction = ptzlist.removeFirst();
							ptzData[0] = (byte) (direction);
							// 4097: PTZ command
							AVAPIs.avSendIOCtrl(avIndex,
									4097,
									ptzData, 8);
						}
					} catch (Exception e) {
						isPTZ = false;
					}
				}

			};
			ptzThread.setPriority(3);
			ptzThread.start();
		}
	}

	/**
	 * Closes the session, notifies the listener, and removes pending handler messages so no thread
	 * starts after the stop. It then clears the queues and releases them.
	 */
	public class stopThread implements Runnable {

		@Override
		public void run() {
			Log.e("", "stop Thread");
			close();
			listener.onCloseClient();
			if (mHandler != null) {
				mHandler.removeMessages(STARTVIDEO);
				mHandler.removeMessages(STARTAUDIO);
				mHandler.removeMessages(STARTRECORD);
				mHandler.removeMessages(SENDPTZ);
			}
			if (mFrameQueue != null) {
				mFrameQueue.clear();
				mFrameQueue = null;
			}
			if (mAudioQueue != null) {
				mAudioQueue.clear();
				mAudioQueue = null;
			}
		}
	}

}

/*
 * Runs a background HandlerThread that serializes requests to the shared agent object func and
 * routes the agent's responses back to TseeSocket listeners. Callers queue INIT, AddWatch,
 * StopWatch and SendPTZ messages, and handleMessage runs them on the thread, logging in again
 * first when the agent state is nonzero. The static callback receives response codes, decodes
 * watch and talk replies, and finds the target socket by device id in listenerList. func,
 * listenerList and mHandler are static and shared by the thread, the callback and callers; start
 * must run before anything is queued, and INIT or a login must run before func is used.
 */
package lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.torbenix.p2p.EyeRemoteCommand;
import com.video.h264.GlobalUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;

public class TseeStream extends HandlerThread implements Handler.Callback {

	public boolean isRun;
	private static FunclibAgent func;
	/**
	 * Sockets that asked to watch: appended by AddWatch, removed by StopWatch, and walked by the
	 * callback to find recipients.
	 */
	private static LinkedList<TseeSocket> listenerList = new LinkedList<TseeSocket>();
	private static TseeStream mInstance = null;
	/**
	 * Created once in start on this thread's looper; while it is null, every queueing method
	 * silently does nothing.
	 */
	private static Handler mHandler = null;
	/**
	 * The add fields are written both by addWatch and again on the handler thread from the
	 * message, while the stop fields are the only carrier of stopWatch's arguments.
	 */
	TseeSocket addlistener;
	TseeSocket stoplistener;
	String addpDevId;
	String stoppDevId;
	int addnStreamNo;

	public interface TseeStreamCallBack {
		public void TseeLoginFail();

		public void TseeLoginSucc(byte[] loginData);

		public void TseeWatchFail();

		public void TseeWatchSucc(FunclibAgent.TPS_AddWachRsp p);

		public void TseeStartTalk(FunclibAgent.TPS_TALKRsp p);

		public void TseeStopTalk();

	};

	public Handler handler() {
		return mHandler;
	}

	public static TseeStream getInstance() {
		if (mInstance != null) {
			return mInstance;
		}

		try {
			// Starting the thread here makes mHandler exist before the instance is returned; if
			// this throws, null is returned and the next call retries.
			mInstance = new TseeStream("TseeStream", 3);
			mInstance.start();
		} catch (Exception e) {

		}

		return mInstance;
	}

	/**
	 * Message codes dispatched by handleMessage.
	 */
	public class LibType {
		public static final int INIT = 9;
		public static final int AddWatch = 16;
		public static final int StopWatch = 17;
		public static final int AddTalk = 18;
		public static final int StopTalk = 19;
		public static final int SendPTZ = 20;
	}

	public TseeStream(String name, int priority) {

		super(name, priority);

	}

	public void init() {
		Log.e("TseeStream", "init");
		// An INIT that is already waiting is not queued twice.
		if (mHandler != null) {
			boolean inHand = mHandler.hasMessages(LibType.INIT);
			if (inHand == false) {
				Message msg2 = mHandler.obtainMessage(LibType.INIT);

				mHandler.sendMessage(msg2);
			}
		}
	}

	static final FunclibAgent.MsgRspCallBack callback = new FunclibAgent.MsgRspCallBack() {

		@Override
		public int msgRspCallBack(int nMsgType, byte[] pData, int nDataLen) {
			Log.e("TseeStream", "msgRspCallBack:" + nMsgType);
			switch (nMsgType) {
			// This failure code is sent to every socket in listenerList, not only to one matching
			// device.
			case 8194:
				for (int i = 0; i < listenerList.size(); i++) {
					TseeSocket p = listenerList.get(i);
					p.TseeWatchFail();
				}
				break;
			case 8195:
				// Setting the state to 0 makes later AddWatch messages skip the login branch in
				// handleMessage; each socket gets the raw payload.
				func.setStat(0);
				for (int i = 0; i < listenerList.size(); i++) {
					TseeSocket p = listenerList.get(i);
					p.TseeLoginSucc(pData);
				}
				break;
			case 8196:
				// Payloads shorter than the struct are dropped, so deserialize never reads past
				// the data.
				if (nDataLen >= FunclibAgent.TPS_AddWachRsp.GetStructSize()) {
					TseeWatchSucc(pData);
				}
				break;
			case 8199:
				Log.e("TseeStream", "talk");
				if (nDataLen >= FunclibAgent.TPS_TALKRsp.GetStructSize()) {
					TseeStartTalk(pData);
				}
				break;
			case 8200:
				// Stop-talk replies are only logged.
				Log.e("TseeStream", "stop talk");

				break;
			}
			// Returns 0 for every code, including unhandled ones.
			return 0;
		}
	};

	public static void TseeWatchSucc(byte[] txtmsg) {
		FunclibAgent.TPS_AddWachRsp addWatchRsp;
		try {
			addWatchRsp = FunclibAgent.TPS_AddWachRsp.deserialize(txtmsg, 0);
			byte[] szDevId = addWatchRsp.szDevId;
			// Decoded with the platform default charset and matched with equals against each
			// socket's DeviceID().
			String pDevId = new String(szDevId);
			TseeSocket p = null;
			if (listenerList == null || listenerList.size() == 0) {
				return;
			}
			// The loop stops at the first socket with the same device id. With no match, no socket
			// is notified.
			for (int i = 0; i < listenerList.size(); i++) {
				p = listenerList.get(i);
				boolean same = p.DeviceID().equals(pDevId);
				{
					if (same)
						break;
				}
				p = null;
			}
			if (p == null)
				return;
			// A result of 0 goes to TseeWatchSucc; any other value goes to TseeWatchFail.
			if (addWatchRsp.nResult == 0) {
				p.TseeWatchSucc(addWatchRsp);
			} else
				p.TseeWatchFail();
		} catch (IOException e) {
			// On a decode error the reply is dropped and no socket is notified.
			e.printStackTrace();
		}

	}

	public static void TseeStartTalk(byte[] txtmsg) {
		FunclibAgent.TPS_TALKRsp addTalkRsp;
		try {
			addTalkRsp = FunclibAgent.TPS_TALKRsp.deserialize(txtmsg, 0);
			byte[] szDevId = addTalkRsp.szDevId;
			String pDevId = new String(szDevId);
			TseeSocket p = null;
			if (listenerList == null || listenerList.size() == 0) {
				return;
			}
			// Same first-match lookup as for watch replies; with no match the talk reply is
			// dropped.
			for (int i = 0; i < listenerList.size(); i++) {
				p = listenerList.get(i);
				boolean same = p.DeviceID().equals(pDevId);
				if (same)
					break;
				p = null;
			}
			if (p == null)
				return;

			p.TseeStartTalk(addTalkRsp);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void TseeWatchFail(TseeStreamCallBack listener) {
		listener.TseeWatchFail();
	}

	/**
	 * The arguments travel in the message and are copied into fields on the handler thread. Every
	 * call is queued.
	 */
	public void addWatch(String pDevId, int nStreamNo, TseeSocket listener) {
		if (mHandler != null) {
			addpDevId = pDevId;
			addnStreamNo = nStreamNo;
			addlistener = listener;
			Message msg2 = mHandler.obtainMessage(LibType.AddWatch,
					new Object[] { pDevId, nStreamNo, listener });
			mHandler.sendMessage(msg2);
		}
	}

	/**
	 * Runs on the caller's thread and acts only when the state is 0; otherwise it does nothing. It
	 * does not add the socket to listenerList, and on the rights check it reports failure through
	 * the addlistener field, then still requests the watch.
	 */
	public void addWatchByLogin(String pDevId, int nStreamNo, TseeSocket listener) {

		int stat = func.getStat();
		if (stat == 0) {
			FunclibAgent.UserRight TSEERight = func.getRight();
			if (TSEERight != null) {
				int suvRight = TSEERight.videoSuvRight;
				if (suvRight != 1) {
					TseeWatchFail(addlistener);
				}
			}
			func.addWatch(pDevId, nStreamNo);
		}
	}

	public void stopWatch(String pDevId, TseeSocket listener) {
		if (mHandler != null) {
			// Only one StopWatch can be pending; a call made while one waits is dropped with its
			// device id.
			boolean inHand = mHandler.hasMessages(LibType.StopWatch);
			if (inHand == false) {
				stoppDevId = pDevId;
				stoplistener = listener;
				Message msg2 = mHandler.obtainMessage(LibType.StopWatch);
				mHandler.sendMessage(msg2);
			}
		}
	}

	public void sendPTZ(String pDevId, EyeRemoteCommand cmd) {
		String pPtzCmd = null;
		// Direction moves pass GlobalUtil.PTZstep as both numeric arguments; an unmapped command
		// leaves pPtzCmd null and is still queued.
		if (cmd == EyeRemoteCommand.DirectUp) {
			pPtzCmd = FunclibAgent.PTZ1.ptzString("up", GlobalUtil.PTZstep, GlobalUtil.PTZstep);
		} else if (cmd == EyeRemoteCommand.DirectDown) {
			pPtzCmd = FunclibAgent.PTZ1.ptzString("down", GlobalUtil.PTZstep, GlobalUtil.PTZstep);
		} else if (cmd == EyeRemoteCommand.DirectLeft) {
			pPtzCmd = FunclibAgent.PTZ1.ptzString("left", GlobalUtil.PTZstep, GlobalUtil.PTZstep);
		} else if (cmd == EyeRemoteCommand.DirectRight) {
			pPtzCmd = FunclibAgent.PTZ1.ptzString("right", GlobalUtil.PTZstep, GlobalUtil.PTZstep);
		} else if (cmd == EyeRemoteCommand.ZoomIn) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("zoomtele");
		} else if (cmd == EyeRemoteCommand.ZoomOut) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("zoomwide");
		} else if (cmd == EyeRemoteCommand.FocusInc) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("FocusFarAutoOff");
		} else if (cmd == EyeRemoteCommand.FocusDec) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("FocusNearAutoOff");
		} else if (cmd == EyeRemoteCommand.ApertureInc) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("IrisOpenAutoOff");
		} else if (cmd == EyeRemoteCommand.ApertureDec) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("IrisCloseAutoOff");
		} else if (cmd == EyeRemoteCommand.Stop) {
			pPtzCmd = FunclibAgent.PTZ2.ptzString("stop");
		}
		String[] ptzString = { pDevId, pPtzCmd };

		if (mHandler != null) {
			boolean inHand = mHandler.hasMessages(LibType.SendPTZ);
			// Further PTZ commands are dropped while one is pending, except Stop, which is always
			// queued so it cannot be lost behind a move.
			if (inHand == false || cmd == EyeRemoteCommand.Stop) {
				Message msg2 = mHandler.obtainMessage(LibType.SendPTZ,
						ptzString);
				mHandler.sendMessage(msg2);
			}
		}
	}

	/**
	 * Calls the agent directly on the caller's thread, not through the handler; the result is only
	 * logged.
	 */
	public void setTalk(boolean talk, String pDevid) {
		if (talk == true) {
			int result = func.startTalk(pDevid);
			Log.e("", "startTalk result:" + result);
		} else {
			int result = func.stopTalk(pDevid);
			Log.e("", "stopTalk result:" + result);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		int mediaType = msg.what;
		switch (mediaType) {
		case LibType.INIT:
			// Every other case uses func, so an INIT must be handled first; the callback is
			// registered here only when the state is already 0.
			func = GlobalUtil.TSeeAgent;
			int stat = func.getStat();

			if (stat == 0) {
				func.addCallback(callback);
			}
			break;
		case LibType.AddWatch:
			Object[] watch = (Object[]) msg.obj;
			addpDevId = (String) watch[0];
			addnStreamNo = (Integer) watch[1];
			addlistener = (TseeSocket) watch[2];
			// The socket is listed before login or watch, so a later login-success broadcast from
			// the callback reaches it.
			listenerList.add(addlistener);
			int stat2 = func.getStat();
			if (stat2 != 0) {
				// 需要重连
				int js = func.init();
				if (js == 0) {
					try {
						func.addCallback(callback);
						InetAddress address = InetAddress
								.getByName(GlobalUtil.ServerString);
						// The resolved address replaces the host name, so later logins use the
						// literal IP.
						GlobalUtil.ServerString = address.getHostAddress();
						Log.e("", "host:" + GlobalUtil.ServerString);
						func.login(GlobalUtil.userNameString,
								GlobalUtil.passWordString,
								FunclibAgent.MyUtil.ip2Int(GlobalUtil.ServerString),
								FunclibAgent.MyUtil.HTONL((short) Integer
										.parseInt(GlobalUtil.portString)));
					} catch (Exception e) {
						// Any failure in resolving, parsing or login is reported to this socket
						// alone.
						addlistener.TseeLoginFail();
					}
				}
			} else {
				FunclibAgent.UserRight TSEERight = func.getRight();
				if (TSEERight != null) {
					int suvRight = TSEERight.videoSuvRight;
					if (suvRight != 1) {
						TseeWatchFail(addlistener);
					}
				}
				// The watch is requested even after a rights failure was reported.
				func.addWatch(addpDevId, addnStreamNo);
			}
			break;
		case LibType.StopWatch:
			// Drops the socket from routing first, so replies that arrive after the stop no longer
			// reach it.
			listenerList.remove(stoplistener);
			func.stopWatch(stoppDevId);
			break;
		case LibType.SendPTZ:
			String ptzString[] = (String[]) msg.obj;
			func.ptzAction(ptzString[0], ptzString[1]);
			break;
		}

		// Returning false lets the Handler run its own handleMessage, which does nothing here
		// since the Handler is not subclassed.
		return false;
	}

	@Override
	public void start() {

		// getLooper waits until the started thread has prepared its looper, so the handler can be
		// bound right after.
		super.start();

		if (mHandler == null) {
			mHandler = new Handler(getLooper(), this);
		}
		Log.e("TseeStream", "start");
	}

}

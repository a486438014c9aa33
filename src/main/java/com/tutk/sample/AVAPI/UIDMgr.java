package com.tutk.sample.AVAPI;

import android.util.Log;

import com.torbenix.p2p.EyeRemoteCommand;
import com.torbenix.p2p.SourceIdent;

import java.util.HashMap;
import java.util.Vector;

/**
 * Keeps one shared NVR per source ident, as lib.TseeMgr does for TSEE sockets, so several viewers
 * of the same P2P source reuse one connection and are tracked as its listeners. A live view and a
 * playback are different streams: each stream mode has its own UIDMgr (getInstance(streamMode)).
 */
public class UIDMgr {

	// ================================================
	// 单实例引用
	// ================================================
	private static UIDMgr mInstance = null;
	/**
	 * There is one UIDMgr per stream mode, created on first request and kept in this static map
	 * for the life of the process.
	 */
	private static final HashMap<Integer, UIDMgr> mModeInstances = new HashMap<Integer, UIDMgr>();

	// ================================================
	// 连接列表
	// ================================================
	private Vector<NVR> mNVRSet = null;

	// PTZ codes of the device (0 is stop), by EyeRemoteCommand ordinal: Unknown, Stop, DirectLeft,
	// DirectRight, DirectUp, DirectDown, ApertureInc, ApertureDec, FocusInc, FocusDec, ZoomIn, ZoomOut
	private static final int[] PTZ = { 0, 0, 3, 6, 1, 2, 21, 22, 26, 25, 23, 24 };

	/**
	 * This instance is not tied to any stream mode and is separate from every instance returned by
	 * getInstance(streamMode).
	 */
	public static UIDMgr getInstance() {
		if (mInstance != null) {
			return mInstance;
		}
		mInstance = new UIDMgr();
		return mInstance;
	}

	public static UIDMgr getInstance(int streamMode) {
		if (!mModeInstances.containsKey(streamMode)) {
			mModeInstances.put(streamMode, new UIDMgr());
		}
		return mModeInstances.get(streamMode);
	}

	private UIDMgr() {
		mNVRSet = new Vector<NVR>();
	}

	/**
	 * A linear scan using isSameIdent that returns the first match, or null if none.
	 */
	private NVR searchNVR(SourceIdent ident) {
		for (int i = 0; i < mNVRSet.size(); i++) {
			NVR nvr = mNVRSet.get(i);
			if (nvr.getIdent().isSameIdent(ident)) {
				return nvr;
			}
		}
		return null;
	}

	// ================================================
	// 开启视频
	// ================================================
	public void startVideo(SourceIdent ident, NVR.NVRCallBack listener, String uid, int streamMode,
			RecordFile2 recordFile, int[] tutkInfo) {
		NVR nvr = searchNVR(ident);
		// An existing connection is reused: the listener joins it, and this call's uid,
		// streamMode, recordFile and tutkInfo are ignored.
		if (nvr != null) {
			nvr.addListener(listener);
			Log.e("UIDMgr", "start video find same");
		} else {
			nvr = new NVR(uid, listener, ident);
			// When a recordFile is given, playback of that recording starts; without one, the live
			// stream starts.
			if (recordFile != null) {
				nvr.startRecord(recordFile, tutkInfo);
			} else {
				nvr.startUID();
			}
			mNVRSet.add(nvr);
		}
	}

	// ================================================
	// 关闭视频
	// ================================================
	public void stopVideo(SourceIdent ident, NVR.NVRCallBack listener) {
		NVR nvr = searchNVR(ident);
		if (nvr != null) {
			nvr.removeListener(listener);
			// The connection is stopped and dropped only when its last listener leaves.
			if (nvr.getListenerList().size() == 0) {
				nvr.stopUID();
				mNVRSet.remove(nvr);
			}
		}
	}

	public void setExit(SourceIdent ident) {
		NVR nvr = searchNVR(ident);
		if (nvr != null) {
			nvr.setExit();
		}
	}

	public boolean getExit(SourceIdent ident) {
		NVR nvr = searchNVR(ident);
		// An ident with no connection counts as exited.
		return nvr == null || nvr.getExit();
	}

	public boolean setAudio(SourceIdent ident, boolean audio) {
		NVR nvr = searchNVR(ident);
		return nvr != null && nvr.setAudio(audio);
	}

	public boolean setTalk(SourceIdent ident, boolean talk) {
		NVR nvr = searchNVR(ident);
		return nvr != null && nvr.setTalk(talk);
	}

	// ================================================
	// 发送操作数据
	// ================================================
	public void sendPTZ(SourceIdent ident, EyeRemoteCommand cmd) {
		NVR nvr = searchNVR(ident);
		if (nvr != null) {
			// Stop is handled before the table lookup, and ordinals past the end of the table send
			// nothing. For example, DirectLeft (ordinal 2) sends code 3.
			if (cmd == EyeRemoteCommand.Stop) {
				nvr.touchControlStop();
			} else if (cmd.ordinal() < PTZ.length) {
				nvr.remoteControlStart(PTZ[cmd.ordinal()]);
			}
		}
	}

	public void startUIDAgain(SourceIdent ident) {
		NVR nvr = searchNVR(ident);
		if (nvr != null) {
			nvr.startUIDAgain();
		}
	}
}

/*
 * Keeps one shared registry of TseeSocket connections, so that several listeners watching the same
 * SourceIdent share one socket. startVideo either attaches a listener to an existing socket or
 * creates, starts and stores a new one. stopVideo detaches the listener, and once none are left it
 * stops the socket and drops it. The PTZ, audio and talk calls look up the socket by ident and
 * forward to it; when no socket is open they do nothing or return false.
 */
package lib;

import android.util.Log;

import com.torbenix.p2p.EyeRemoteCommand;
import com.torbenix.p2p.SourceIdent;

import java.util.Vector;

public class TseeMgr {

	// ================================================
	// 单实例引用
	// ================================================
	private static TseeMgr mInstance = null;

	// ================================================
	// 传输连接列表
	// ================================================
	private Vector<TseeSocket> mTransSet = null;

	// ================================================
	// 获取实例
	// ================================================
	public static TseeMgr getInstance() {
		// The first successful call creates the instance, and every later call returns that same
		// object.
		if (mInstance != null) {
			return mInstance;
		}

		// If construction throws, the exception is swallowed and null is returned, so the next
		// call tries again.
		try {
			mInstance = new TseeMgr();
		} catch (Exception e) {

		}

		return mInstance;
	}

	// ================================================
	// 私有化构造函数
	// ================================================
	private TseeMgr() {
		mTransSet = new Vector<TseeSocket>();
	}

	// ================================================
	// 查找相同的ID的socket
	// ================================================
	private TseeSocket searchSocket(SourceIdent ident) {
		TseeSocket socket = null;
		int count = mTransSet.size();
		TseeSocket findsocket = null;
		// The whole list is scanned, but only the first matching socket is kept, so with duplicate
		// idents the earliest added wins; an empty list or no match gives null.
		for (int i = 0; i < count; i++) {

			socket = mTransSet.get(i);
			SourceIdent wrapIdent = socket.getIdent();
			boolean same = wrapIdent.isSameIdent(ident);
			if (same == true) {
				if (findsocket == null) {
					findsocket = socket;
				}
			}
		}

		return findsocket;
	}

	// ================================================
	// 开启视频
	// ================================================
	public void startVideo(SourceIdent ident, TseeSocket.TseeSocketCallBack listener) {
		TseeSocket socket = searchSocket(ident);
		// A second viewer of a source that is already open reuses its socket: only the listener is
		// added and no new stream starts.
		if (socket != null) {
			socket.addListener(listener);
			Log.e("TseeMgr", "start video find same");
		} else {
			// The socket is listed only after startVideo has been called on it.
			socket = new TseeSocket(ident, 0);
			socket.startVideo(listener);
			mTransSet.add(socket);
		}
	}

	// ================================================
	// 关闭视频
	// ================================================
	public void stopVideo(SourceIdent ident, TseeSocket.TseeSocketCallBack listener) {
		TseeSocket socket = searchSocket(ident);
		// A stop for an ident with no open socket is ignored.
		if (socket != null) {
			socket.removeListener(listener);
			int size = socket.getListenerList().size();
			if (size == 0) {
				// 都没有人观看就关闭
				socket.stopVideo();
				// Once the socket is removed, a later startVideo for the same ident builds a fresh
				// socket.
				mTransSet.remove(socket);
			}
		}
	}

	// ================================================
	// 发送操作数据
	// ================================================
	public void sendPTZ(SourceIdent ident, EyeRemoteCommand cmd) {
		TseeSocket socket = searchSocket(ident);
		if (socket != null) {
			socket.sendPTZ(cmd);
		}
	}

	// ================================================
	// 设置是否打开音频
	// ================================================
	public boolean setAudio(SourceIdent ident, boolean audio) {
		TseeSocket socket = searchSocket(ident);
		// Without an open socket the audio and talk setters and getters report false instead of
		// failing.
		if (socket == null) {
			return false;
		}
		return socket.setAudio(audio);
	}

	// ================================================
	// 获取是否打开音频
	// ================================================
	public boolean getAudio(SourceIdent ident) {
		TseeSocket socket = searchSocket(ident);
		if (socket == null) {
			return false;
		}
		return socket.isAudio();
	}

	// ================================================
	// 设置是否对讲
	// ================================================
	public boolean setTalk(SourceIdent ident, boolean talk) {
		TseeSocket socket = searchSocket(ident);
		if (socket == null) {
			return false;
		}
		return socket.setTalk(talk);
	}

	// ================================================
	// 获取是否对讲
	// ================================================
	public boolean getTalk(SourceIdent ident) {
		TseeSocket socket = searchSocket(ident);
		if (socket == null) {
			return false;
		}
		return socket.isTalk();
	}
}

package com.torbenix.p2p;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.video.h264.GlobalUtil;

/**
 * Default uncaught-exception handler: on a crash it tells its callback, then restarts the live view
 * with comefrom = GlobalUtil.fromError, which replays the saved views, and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public interface ERRORCallBack {
		void error();
	}

	private static CrashHandler instance;
	private Context mContext;
	private ERRORCallBack mCallBack;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context, ERRORCallBack callBack) {
		mContext = context;
		mCallBack = callBack;
		// This replaces the process-wide handler. The previous handler is not kept, so it is never
		// called.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashHandler", "uncaught exception", ex);
		if (mCallBack != null) {
			mCallBack.error();
		}
		// mContext comes from init, which must run before any crash.
		Intent intent = new Intent(mContext, padUiActivity.class);
		intent.putExtra("comefrom", GlobalUtil.fromError);
		// NEW_TASK is needed because mContext need not be an Activity. CLEAR_TASK drops the
		// crashed task's stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);
		// The callback must finish synchronously; the process dies right here.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

package com.torbenix.p2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.GlobalUtil;

/**
 * Full-screen audio settings screen that only inflates the audioset layout and hides the soft
 * keyboard.
 */
public class AudioSetPage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.audioset);
	}

	/**
	 * While GlobalUtil.OVSIAlarmConfig is set, it registers in the shared ActivityList here and
	 * leaves it in onDestroy, so the list tracks the screens that are still alive.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList task = new ActivityList();
			task.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList task = new ActivityList();
			task.remove(this);
		}
	}
}

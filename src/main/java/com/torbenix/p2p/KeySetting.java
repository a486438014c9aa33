/*
 * Full-screen screen that shows the key layout with the soft keyboard hidden; while
 * OVSIAlarmConfig is set, it joins ActivityList on resume and leaves it on destroy.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.GlobalUtil;

public class KeySetting extends Activity  {
	/**
	 * ClassName: <code>KeySetting</code>
	 * ToDo： 初始化activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature must come before setContentView, so the layout is set last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.key);
	}

	protected void onResume() {
		super.onResume();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList list = new ActivityList();
			list.put(this, 0);
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList list = new ActivityList();
			list.remove(this);
		}
	}
}

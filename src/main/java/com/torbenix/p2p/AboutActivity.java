/*
 * Full-screen static screen that shows the about layout with no title bar. While
 * GlobalUtil.OVSIAlarmConfig is set, it adds itself to the shared ActivityList on every resume and
 * removes itself on destroy.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.GlobalUtil;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        setContentView(R.layout.about_layout);  
	}
	@Override
	protected void onResume() {
		super.onResume();		
		// put skips the add when an activity of the same component is already listed, so repeated
		// resumes add it once.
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

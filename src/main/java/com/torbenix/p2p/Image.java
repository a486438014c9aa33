/*
 * Full-screen screen that shows the bundled about.html page in a WebView, with JavaScript enabled
 * and this activity exposed to page scripts under the name "javatojs". While OVSIAlarmConfig is
 * set, it adds itself to ActivityList on resume and removes itself on destroy.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.video.h264.GlobalUtil;

public class Image extends Activity {
	 WebView webview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features are requested before setContentView, which they must precede.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.image);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this, "javatojs");
		webview.loadUrl("file:///android_asset/about.html");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList list = new ActivityList();
			list.put(this, 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList list = new ActivityList();
			list.remove(this);
		}
	}
}

/*
 * Full-screen menu for a device's remote settings. It takes an EyeDeviceInfo under "deviceInfo"
 * and a "current" string from the launch intent. It passes both on unchanged to the settings page
 * behind the first row and to the network page behind the second; the third row's click does
 * nothing. While GlobalUtil.OVSIAlarmConfig is set, the activity is put into an ActivityList on
 * each resume and removed on destroy.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;

public class RemoteConfigP extends Activity {

	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private RelativeLayout relativeLayout3;
	private Button home_back_picture; // 返回图片
	private String current = null; // 当前位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Intent intent = getIntent();
		EyeDeviceInfo info = (EyeDeviceInfo) intent.getSerializableExtra("deviceInfo");

		setContentView(R.layout.remoteconfigs);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		current = getIntent().getStringExtra("current");
		relativeLayout1 = (RelativeLayout) this.findViewById(R.id.relativeLayout1);

		// One Bundle holding deviceInfo is built here and reused by both row listeners. They read
		// it and current when clicked, not when created.
		Bundle bundle = new Bundle();
		bundle.putSerializable("deviceInfo", info);

		relativeLayout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent(RemoteConfigP.this,
						SysRemonteSetP.class);
				intent1.putExtra("current", current);
				intent1.putExtras(bundle);
				RemoteConfigP.this.startActivity(intent1);
			}
		});
		relativeLayout2 = (RelativeLayout) this.findViewById(R.id.relativeLayout2);

		relativeLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RemoteConfigP.this, NetWorkPage.class);
				intent.putExtra("current", current);
				intent.putExtras(bundle);
				RemoteConfigP.this.startActivity(intent);
			}
		});

		relativeLayout3 = (RelativeLayout) this.findViewById(R.id.relativeLayout3);

		relativeLayout3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration runs on every resume, not only the first, so one instance can be put
		// several times over its life; how repeats are treated is up to ActivityList.
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}

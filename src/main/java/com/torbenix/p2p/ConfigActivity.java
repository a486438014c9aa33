/*
 * Shows the configuration screen and, when its colour row is tapped, opens ColorConfigP with the
 * same RecordName and ChanIndex extras this activity received. While GlobalUtil.OVSIAlarmConfig is
 * true, it adds itself to an ActivityList on each resume and removes itself when destroyed.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.video.h264.GlobalUtil;

public class ConfigActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 消除标题栏 
		requestWindowFeature(Window.FEATURE_NO_TITLE);       
		// 消除标题栏
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
		// The no-title feature and window flags are applied before setContentView below, since
		// Android rejects requestWindowFeature once content has been set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
		
		setContentView(R.layout.config);
		final String RecordName = getIntent().getStringExtra("RecordName");
		// A missing ChanIndex becomes 0 and a missing RecordName becomes null; both are final so
		// the click listener can capture them.
		final int ChanIndex	= getIntent().getIntExtra("ChanIndex", 0);
		

		RelativeLayout Keysout;
		Keysout		= (RelativeLayout) findViewById(R.id.colorrelativeLayout1);
		Keysout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(ConfigActivity.this, ColorConfigP.class);
				intent.putExtra("RecordName", RecordName);
				intent.putExtra("ChanIndex", ChanIndex);
				
				startActivity(intent);
		
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		// OVSI
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList OVSIFunction = new ActivityList();
			OVSIFunction.put(ConfigActivity.this, 0); 
		}
	}
	protected void onDestroy() {
		super.onDestroy();
		// OVSI
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList OVSIFunction = new ActivityList();
			OVSIFunction.remove(ConfigActivity.this);
		}
	}
}

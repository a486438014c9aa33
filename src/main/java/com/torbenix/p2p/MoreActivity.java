/*
 * Shows a full-screen, title-less page with a scrolling notice text, and asks for confirmation
 * before the back key ends the whole process. When GlobalUtil.OVSIAlarmConfig is set, the activity
 * adds itself to ActivityList on resume and removes itself on destroy.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.video.h264.GlobalUtil;
import com.video.h264.TextCor;

public class MoreActivity extends Activity {
	private TextCor autoScrollTextView=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		// The no-title feature and full-screen flags are set before setContentView, because window
		// features must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
  
	    setContentView(R.layout.more);
        
    	autoScrollTextView=(TextCor)findViewById(R.id.TextViewNotice);
		// init needs the window manager and must run before startScroll.
		autoScrollTextView.init(getWindowManager());//init 有控件的对象才能调用 ，text 必须
		autoScrollTextView.startScroll();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按下KEYCODE_BACK，确认后退出进程
        	new AlertDialog.Builder(this).setTitle(R.string.IDS_Out)
				.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming kills the app's own process outright instead of finishing
						// activities one by one.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
			
			// Returning true stops the default back handling, so the activity stays open while the
			// dialog is shown.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Registers this activity under index 0 only when the alarm configuration flag is on.
		if(GlobalUtil.OVSIAlarmConfig)//是自己需要判断是否添加
		{
			ActivityList activityList = new ActivityList();
			activityList.put(this,0);
		}
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}

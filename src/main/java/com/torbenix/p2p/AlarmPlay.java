/*
 * Full-screen player for one recorded channel. onCreate reads the "recordName" and "channel"
 * extras, shows the record name, and loads that device record into a new EyeSetting. If a
 * SourceIdent exists for the channel, it asks the video view for the main video stream. Every
 * EyeSourceCallBack method is left empty, so stream state and frames are handled only inside
 * EyeVideoView.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.video.h264.EyeProtocolParser;
import com.video.h264.EyeVideoView;

import java.util.TimerTask;

public class AlarmPlay extends Activity implements EyeSourceMgr.EyeSourceCallBack{
	
	EyeSetting mSetting;
	TextView fileNameText;
	private EyeVideoView mFocusVideoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);     
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        setContentView(R.layout.recordplay);
        mFocusVideoView = (EyeVideoView) findViewById(R.id.luxiangPlay);
        fileNameText = (TextView) findViewById(R.id.recorename);
        
		Intent intent = this.getIntent();
		String record = intent.getStringExtra("recordName");
		// The channel is a string extra; a missing or non-numeric value throws
		// NumberFormatException.
		int channel = Integer.valueOf(intent.getStringExtra("channel"));
		
		fileNameText.setText(record);
		mSetting = new EyeSetting(this);
	    // Must run before getSettingIdent, which looks the channel up in the record just loaded.
	    mSetting.setDeviceInfo(record);
	    SourceIdent Ident =getSettingIdent((byte) channel);
        if (null != Ident) {
            mFocusVideoView.requestSource(Ident, OWSP_StreamType.OWSP_STREAM_MAIN,
                OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null, 1, false, null);
        }
	}
	@Override
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {
	}
	    public SourceIdent getSettingIdent(byte chanIndex) {
			SourceIdent ident = mSetting.getSettingIdent(chanIndex);
	        return ident;
	    } 
	@Override
	public void onUpdateData(EyeFrameData frameData) {
	}

	@Override
	public void onUpdateState(EyeSourceTrans.TransState enState, int errInfo) {
		
	}

	@Override
	public void onTalkRespone(boolean isSuccess) {
		
	}
	

	@Override
	public void getFirstIFrame(EyeFrameData frameData) {
		 
		
	}
	
	@Override
	protected void onDestroy() {
		// Stops the stream before the base teardown; after a back press this runs a second time on
		// the already stopped view.
		mFocusVideoView.stopSource();
		super.onDestroy();
		
	}
	

	/**
	 * Finishes the activity when run.
	 */
	class ExitTask extends TimerTask {
		@Override
		public void run() {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the stream and finishes, returning false instead of passing the key to the
		// base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			mFocusVideoView.stopSource();
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}

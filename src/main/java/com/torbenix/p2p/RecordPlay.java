/*
 * Full-screen activity that plays back one recording from a device. onCreate reads the launch
 * intent, resolves a SourceIdent through EyeSetting, titles the screen and has the EyeVideoView
 * request a VOD video stream, with this activity as its callback. When isUID is true (the
 * default), the source is a RecordFile2 carrying its own channel and timestamp; otherwise a named
 * RecordFile is played on channel 0. Back stops the stream off the UI thread and closes the screen
 * a second later.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import cn.obvotia.IOTCPotocal;

import com.tutk.sample.AVAPI.RecordFile2;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import java.util.TimerTask;

public class RecordPlay extends Activity implements EyeVideoView.EyeVideoCallBack {

	private EyeVideoView mFocusVideoView = null;

	TextView fileNameText; // 文件名称

	SourceIdent ident;
	String UID;
	RecordFile2 recordFile2;

	EyeSetting mSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.recordplay);
		mFocusVideoView = (EyeVideoView) this.findViewById(R.id.luxiangPlay);
		fileNameText = (TextView) findViewById(R.id.recorename);

		Intent intent = this.getIntent();
		boolean isUID = intent.getBooleanExtra("isUID", true);
		String recordName = intent.getStringExtra("recordName");

		// EyeSetting is given recordName before either branch runs, because both branches look up
		// their ident through it.
		mSetting = new EyeSetting(this);
		mSetting.setDeviceInfo(recordName);

		if (isUID) {
			recordFile2 = (RecordFile2) intent.getSerializableExtra("recordFile");
			ident = getSettingIdent((byte) (recordFile2.channel));
			// A missing ident leaves the screen open with no stream requested.
			if (ident == null)
				return;
			IOTCPotocal.STimeDay tn = recordFile2.stTimeDay;
			// The timestamp fields are joined without zero padding, so a minute of 5 shows as 5,
			// not 05.
			fileNameText.setText(tn.year + "." + tn.month + "."
					+ tn.day + " "
					+ tn.hour + ":" + tn.minute + ":" + tn.second);
			UID = intent.getStringExtra("UID");
			intent.getIntArrayExtra("tutkinfo");
			mFocusVideoView.setRecordFile(recordFile2, null);

			mFocusVideoView.requestSource(ident,
					OWSP_StreamType.OWSP_STREAM_VOD,
					OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null, 1, false,
					this);
		} else {
			ident = getSettingIdent((byte) 0);
			// As above, a missing ident for channel 0 leaves the screen without a stream.
			if (ident == null)
				return;
			String fileName = intent.getStringExtra("fileName");
			fileNameText.setText(fileName);
			RecordFile recordFile = (RecordFile) intent
					.getSerializableExtra("recordFile");
			GlobalUtil.recorFile = recordFile;
			mFocusVideoView.requestSource(ident,
					OWSP_StreamType.OWSP_STREAM_VOD,
					OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null, 1, false,
					this);
		}
	}

	public SourceIdent getSettingIdent(byte index) {
		SourceIdent ident = mSetting.getSettingIdent(index);
		return ident;
	}

	class ExitTask extends TimerTask {
		public void run() {
			RecordPlay.this.finish();
		}
	}

	@Override
	public void reAllPlay() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!mFocusVideoView.isRunning()) {
				finish();
			} else {
				// The view's stop calls run on a worker thread. ExitTask is posted through a
				// main-thread Handler and finishes the activity after 1000 ms, whether or not
				// those calls are done.
				new Thread() {
					public void run() {
						mFocusVideoView.setExit();
						mFocusVideoView.stopSource();
					}
				}.start();

				Handler secondHandler = new Handler();
				TimerTask exitTask = new ExitTask();
				secondHandler.removeCallbacks(exitTask);
				secondHandler.postDelayed(exitTask, 1000);
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}

/*
 * Settings screen for the PTZ step. A SeekBar shows the value saved under "ptzstep" in "sharefile"
 * (default 4), each change updates a label through a Handler message, and the value is committed
 * when the screen pauses. With the alarm configuration flag set, it registers in ActivityList on
 * resume and leaves it on destroy.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

public class LocalConfigP extends Activity {
	/**
	 * Latest SeekBar value, written by the listener and read by the handler and by onPause.
	 */
	int progress = 0;
	SharedPreferences.Editor editor;
	SharedPreferences mPrefs;
	public static String PTZSTEP = "ptzstep";
	private TextView TextView2;
	private TextView TextView1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.localconfig);

		editor = getSharedPreferences("sharefile", Context.MODE_PRIVATE).edit();
		mPrefs = getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		progress = mPrefs.getInt(PTZSTEP, 4);

		TextView2 = (TextView) this.findViewById(R.id.TextView2);

		SeekBar sb = (SeekBar) this.findViewById(R.id.SeekBar01);
		sb.setProgress(progress);

		TextView2.setText(progress + "");

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				System.out.println("stop--->" + seekBar.getProgress());

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				System.out.println("start--->" + seekBar.getProgress());

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				System.out.println(progress);
				// Stores the value on the activity before posting message 0, so the handler reads
				// the new number when it redraws the label.
				LocalConfigP.this.progress = progress;

				LocalConfigP.this.handler.sendEmptyMessage(0);

			}
		});
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				TextView2.setText(progress + "");
				break;
			}

		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// Saving in onPause writes the last value whenever the screen goes to the background or
		// closes.
		editor.putInt(PTZSTEP, progress);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

/*
 * Full-screen alarm viewer that hosts an AlarmPadView and plays the record and channel named in
 * its launch intent. The pad view calls back through EyePadViewCallback for idents, the database
 * helper and button clicks. Every play path first loads the device record into the shared
 * EyeSetting with updateRecord, asks it for a SourceIdent by channel index, and hands that to the
 * pad view. Four pad slots can be written to and read back from the "sharefile" preferences, and
 * onDestroy stops all sources before closing the database helper.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class AlarmActivity extends Activity implements
		AlarmPadView.EyePadViewCallback {

	/**
	 * Static, so once set by the add button it stays true for every later instance until other
	 * code clears it.
	 */
	public static boolean add = false;

	private EyeSetting mSetting = null;
	private SqlHelper mSqlHelper = null;
	private AlarmPadView mPadView = null;
	/**
	 * Nine entries per array, but playView and saveInfo only read or write indexes 0 to 3.
	 */
	private String recordName[] = new String[9];
	private int channelId[] = new int[9];

	private boolean exit = false;
	private int comefrom;
	private ProgressBar waitBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// EyeSetting must exist before the pad view is initialised and onChanPlay runs, because
		// updateRecord and getSettingIdent go through it.
		mSetting = new EyeSetting(this);
		mPadView = (AlarmPadView) View.inflate(this, R.layout.alarmui, null);
		setContentView(mPadView);
		mPadView.init(this);
		TextView ipText = (TextView) findViewById(R.id.ip_text);
		ipText.setText(R.string.alarm);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = this.getIntent();
		String record = intent.getStringExtra("recordName");
		// The channel arrives as a string extra; a missing or non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		int channel = Integer.valueOf(intent.getStringExtra("channel"));
		this.onChanPlay(record, channel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("PadUi", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("padUi", "onResume");
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList task = new ActivityList();
			task.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("padUi", "onDestroy");
		// Sources are stopped before the helper is closed; mSqlHelper is non-null only if the pad
		// view called getSqlHelper.
		if (mPadView != null) {
			mPadView.stopSourceAll();
		}
		if (mSqlHelper != null) {
			mSqlHelper.close();
		}
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList task = new ActivityList();
			task.remove(this);
		}
	}
	
	/**
	 * Restores four pad slots from the keys saveInfo writes. A slot is replayed only when its
	 * record name is non-empty, its running flag is true, the record loads, and an ident exists
	 * for the stored channel. The channel is cast to byte, so stored values above 127 wrap to
	 * negative indexes. Each replayed slot also sets the window title, so the last one replayed
	 * wins.
	 */
	public void playView() {
		SharedPreferences mPrefs = this.getSharedPreferences(
				"sharefile", MODE_PRIVATE);
		recordName[0] = mPrefs.getString(EditorKey.RECORDNAME1, "");
		channelId[0] = mPrefs.getInt(EditorKey.CHANNELID1, 0);
		boolean isRun = mPrefs.getBoolean(EditorKey.ISRUNING1, false);

		if (!recordName[0].equals("") && isRun) {
			if (updateRecord(recordName[0])) {
				SourceIdent tmpIdent = this
						.getSettingIdent((byte) channelId[0]);
				if (tmpIdent != null) {
					String title = tmpIdent.getTitle();
					setTitle(title);
					mPadView.requestSourceFocus(tmpIdent, 0, isRun);
				}
			}
		}

		recordName[1] = mPrefs.getString(EditorKey.RECORDNAME2, "");
		channelId[1] = mPrefs.getInt(EditorKey.CHANNELID2, 0);
		isRun = mPrefs.getBoolean(EditorKey.ISRUNING2, false);

		if (!recordName[1].equals("") && isRun) {
			if (updateRecord(recordName[1])) {
				SourceIdent tmpIdent = this
						.getSettingIdent((byte) channelId[1]);
				if (tmpIdent != null) {
					String title = tmpIdent.getTitle();
					setTitle(title);
					mPadView.requestSourceFocus(tmpIdent, 1, isRun);
				}
			}
		}

		recordName[2] = mPrefs.getString(EditorKey.RECORDNAME3, "");
		channelId[2] = mPrefs.getInt(EditorKey.CHANNELID3, 0);
		isRun = mPrefs.getBoolean(EditorKey.ISRUNING3, false);

		if (!recordName[2].equals("") && isRun) {
			if (updateRecord(recordName[2])) {
				SourceIdent tmpIdent = this
						.getSettingIdent((byte) channelId[2]);
				if (tmpIdent != null) {
					String title = tmpIdent.getTitle();
					setTitle(title);
					mPadView.requestSourceFocus(tmpIdent, 2, isRun);
				}
			}
		}

		recordName[3] = mPrefs.getString(EditorKey.RECORDNAME4, "");
		channelId[3] = mPrefs.getInt(EditorKey.CHANNELID4, 0);
		isRun = mPrefs.getBoolean(EditorKey.ISRUNING4, false);
		if (!recordName[3].equals("") && isRun) {
			if (updateRecord(recordName[3])) {
				SourceIdent tmpIdent = this
						.getSettingIdent((byte) channelId[3]);
				if (tmpIdent != null) {
					String title = tmpIdent.getTitle();
					setTitle(title);
					mPadView.requestSourceFocus(tmpIdent, 3, isRun);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mPadView != null) {
			mPadView.onConfigurationChanged(newConfig);
		}
	}

	private String getCurTime(SimpleDateFormat dateFormate) {
		Date date = new Date(System.currentTimeMillis());
		return dateFormate.format(date);
	}

	/**
	 * Returns whole days from begin to end, truncated by integer division. For example a
	 * 169,200,000 ms gap gives 47 hours and 1 day. A parse failure returns 0, as does end before
	 * begin by under a day.
	 */
	private long compareTime(String begin, String end,
			SimpleDateFormat dateFormate) {
		long day = 0;
		try {
			Date d1 = dateFormate.parse(begin);
			Date d2 = dateFormate.parse(end);
			long diff = d2.getTime() - d1.getTime();
			long hours = diff / (1000 * 60 * 60);
			day = hours / 24;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return day;
	}

	/**
	 * On first run (stored time shorter than 10 characters) or when the stored app_name2 text
	 * differs, it stores the current time and text. Otherwise it finishes the screen once more
	 * than 360 whole days have passed since the stored time.
	 */
	private void CheckTime() {
		if (mSetting != null) {
			SimpleDateFormat mtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String oldTime = mSetting.getTime();
			String oldBanben = mSetting.getBanben();

			String newTime = getCurTime(mtime);
			if (oldTime.length() < 10
					|| !oldBanben.equals(getResources().getText(
							R.string.app_name2).toString())) {
				String newBanben = getResources().getText(R.string.app_name2)
						.toString();
				mSetting.setTimeAndBanben(newTime, newBanben);
			} else {
				if (compareTime(oldTime, newTime, mtime) > (30 + 330)) {
					this.finish();
				}
			}
		}
	}

	@Override
	public void onPadViewButtonClick(int id) {
		switch (id) {
		case 1: {
			Intent intent = new Intent(AlarmActivity.this,
					AboutActivity.class);
			startActivity(intent);
			break;
		}

		case 2: {
			add = true;
			Intent intent = new Intent(AlarmActivity.this,
					LoadActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public SqlHelper getSqlHelper() {
		if (mSqlHelper == null) {
			mSqlHelper = new SqlHelper();
		}
		return mSqlHelper;
	}

	public boolean updateRecord(String record) {
		return mSetting.setDeviceInfo(record);
	}

	@Override
	public SourceIdent getSettingIdent(byte chanIndex) {
		SourceIdent ident = mSetting.getSettingIdent(chanIndex);
		return ident;
	}

	@Override
	public void onChanPlay(String record, int channel) {
		if (updateRecord(record)) {
			SourceIdent tmpSource = getSettingIdent((byte) channel);
			if (tmpSource != null) {
				String title = tmpSource.getTitle();
				setTitle(title);
				mPadView.requestSourceFocus(tmpSource);
			}
		}
	}

	@Override
	public void onChanPlayAll(String record) {
		// Uses the channel 0 ident as the starting point for requesting every channel of the
		// record.
		if (updateRecord(record)) {
			SourceIdent tmpSource = getSettingIdent((byte) 0);
			if (tmpSource != null) {
				mPadView.requestSourceAll(tmpSource);
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Dispatches on resultCode, not requestCode. Result 1 resets the record dialog and plays
		// the returned record and channel. Result 2 plays all channels of the returned record.
		// Result 9 finishes and then kills the whole process.
		switch (resultCode) {
        case 0: {
			break;
		}
		case 1: {
			mPadView.newRecordDialog();
			String record = data.getStringExtra("current");
			int channel = data.getIntExtra("channel", 0);
			if (record != null) {
				onChanPlay(record, channel);
			}
			break;
		}
		case 2: {
			String record = data.getStringExtra("current");
			onChanPlayAll(record);
			break;
		}	
		case 9:
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default:
			break;
		}

	}

	/**
	 * Copies record name and channel of each non-null pad ident into the slot arrays, but only
	 * while the pad reports running; otherwise earlier values stay.
	 */
	public void getRecordInfo() {
		SourceIdent ident[] = mPadView.getIndent();
		for (int i = 0; i < ident.length; i++) {
			if (ident[i] != null) {
				if (mPadView.isRunning()) {
					recordName[i] = ident[i].getRecordName();
					channelId[i] = ((SourceIdentNet) ident[i]).getChanIndex();
				}
			}
		}
	}

	/**
	 * Writes the four slots plus their running flags under the same keys playView reads,
	 * committing synchronously.
	 */
	public void saveInfo() {
		getRecordInfo();
		SharedPreferences.Editor editor = this.getSharedPreferences(
				"sharefile", MODE_PRIVATE).edit();
		editor.putString(EditorKey.RECORDNAME1, recordName[0]);
		editor.putInt(EditorKey.CHANNELID1, channelId[0]);
		editor.putString(EditorKey.RECORDNAME2, recordName[1]);
		editor.putInt(EditorKey.CHANNELID2, channelId[1]);
		editor.putString(EditorKey.RECORDNAME3, recordName[2]);
		editor.putInt(EditorKey.CHANNELID3, channelId[2]);
		editor.putString(EditorKey.RECORDNAME4, recordName[3]);
		editor.putInt(EditorKey.CHANNELID4, channelId[3]);
		boolean[] isRun = mPadView.allViewRun();
		editor.putBoolean(EditorKey.ISRUNING1, isRun[0]);
		editor.putBoolean(EditorKey.ISRUNING2, isRun[1]);
		editor.putBoolean(EditorKey.ISRUNING3, isRun[2]);
		editor.putBoolean(EditorKey.ISRUNING4, isRun[3]);
		editor.commit();
	}

	/**
	 * With autoConnect, it shows the wait bar, saves slots, stops sources, sets exit and finishes
	 * 500 ms later on the main looper. Without it, it stops sources and finishes at once.
	 */
	private void Exit() {		
		if (GlobalUtil.autoConnect) {
			if(waitBar != null) waitBar.setVisibility(View.VISIBLE);
			if (mPadView != null) {
				saveInfo();
				mPadView.stopSourceAll();
			}			
			exit = true;
			Handler H = new Handler();
		    TimerTask task = new MyTimerTask(); 
            H.removeCallbacks(task);
		    H.postDelayed(task, 500);
		} else {
			mPadView.stopSourceAll();
			finish();
		}
	}
	
	/**
	 * Run through a Handler rather than a Timer, so run executes on the main thread. When exit is
	 * set it finishes. Otherwise it replays saved slots, or plays the "recordName" and "channelId"
	 * intent extras, depending on comefrom. It hides the wait bar in both cases.
	 */
	class MyTimerTask extends TimerTask{
	    
	    @Override
	    public void run() {	      			    	
	    	if(exit){
	    		finish();
			} else {			  
				if(comefrom == GlobalUtil.fromLoad || comefrom == GlobalUtil.fromError) {
					playView();
				} else if(comefrom == GlobalUtil.fromPushServer){					
					String recordName = getIntent().getStringExtra("recordName");  
		            int channelId = Integer.parseInt(getIntent().getStringExtra("channelId"));
					AlarmActivity.this.onChanPlay(recordName, channelId);
				}	              
			}			
	    	if(waitBar != null) waitBar.setVisibility(View.GONE);
	    }
	}
}

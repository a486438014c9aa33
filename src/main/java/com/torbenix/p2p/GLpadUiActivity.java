/*
 * Hosts a multi-slot video wall. onCreate inflates a GLEyePadView, then does one of three things:
 * it restores the saved slots, plays a channel handed over by another screen, or waits for user
 * choices that arrive through EyePadViewCallback and onActivityResult. Device selection goes
 * through EyeSetting: updateRecord picks a device record, and getSettingIdent turns a channel
 * index into a SourceIdent that the pad view starts playing. Delayed work runs in a MyTimerTask
 * posted on a Handler 500 ms later, and the shared exit flag decides whether that task plays video
 * or closes the screen. saveInfo writes each slot's record name, channel and running flag to the
 * "sharefile" preferences, and playView reads them back.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.video.h264.EyeVideoGLView;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class GLpadUiActivity extends Activity implements GLEyePadView.EyePadViewCallback {
	/**
	 * Public static flag set to true just before the add button opens LoadActivity; nothing in
	 * this class sets it back to false.
	 */
	public static boolean add = false;
	private EyeSetting mSetting = null; // 设备信息的数据库封装
	private SqlHelper mSqlHelper = null; // 设备信息数据库操作封装
	private GLEyePadView mPadView = null; // 自定义view,用于显示视频和生成按钮

	/**
	 * Nine entries are allocated, but saveInfo and playView persist and restore only indices 0 to
	 * 3; index i pairs with channelId[i] and with pad slot i.
	 */
	private String[] recordName = new String[9]; // 设备名的唯一标识,用于记录运行中的4块视频所用到的设备信息
	private int[] channelId = new int[9]; // 设备名中的channelId,用于记录运行中的4块视频所用到的设备信息

	/**
	 * Read by MyTimerTask: once Exit sets it, the next timer run finishes the activity instead of
	 * starting video.
	 */
	private boolean exit = false;
	private ProgressBar waitBar = null;

	private int comefrom;
	private int FoceId = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the window is set up before
		// the layout is inflated and set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mSetting = new EyeSetting(this); // 设备信息的数据库封装
		mPadView = (GLEyePadView) View.inflate(this, R.layout.glpadui, null); // 自定义view，用于显示视频和生成按钮
		setContentView(mPadView);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The pad view receives this activity, which implements EyePadViewCallback, before any
		// source is requested from it.
		mPadView.init(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// 保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 如果是第一次使用，fromLoad为空，默认fromLoad
		comefrom = getIntent().getIntExtra("comefrom", GlobalUtil.fromLoad);

		// 从错误界面返回或自动连接时，启动一个500ms的计时器，再进行相应操作
		if ((comefrom == GlobalUtil.fromError)) {
			// With comefrom equal to fromError, the task runs playView after 500 ms, whether or
			// not autoConnect is set.
			Handler H = new Handler();
			TimerTask task = new MyTimerTask();
			H.removeCallbacks(task);
			H.postDelayed(task, 500);

			// 自动连接时显示等待条
		} else if (GlobalUtil.autoConnect) {
			// In the auto-connect case the wait bar stays visible until MyTimerTask hides it. The
			// task plays the saved slots if comefrom is fromLoad, or one pushed channel if it is
			// fromPushServer, and starts nothing for other values.
			if (waitBar == null)
				waitBar = (ProgressBar) findViewById(R.id.progressBar1);
			waitBar.setVisibility(View.VISIBLE);
			Handler H = new Handler();
			TimerTask task = new MyTimerTask();
			H.removeCallbacks(task);
			H.postDelayed(task, 500);
		}

		// 从ddnsProgress返回时，播放选中的视频
		Intent intent = getIntent();
		// This check runs regardless of the branches above, so a ddnsProgress hand-off plays its
		// channel at once, before any delayed task fires.
		String from = intent.getStringExtra("from");
		if (from != null && from.equals("ddnsProgress")){
		    mPadView.newRecordDialog();
		    String record = intent.getStringExtra("current");
		    int channel = intent.getIntExtra("channel", 0);
		    if (record != null) {
		        onChanPlay(record, channel);
		    }
		}

	}

	/**
	 * @ClassName: MyTimerTask
	 * @Description:计时器类，当时间到时，执行下面的操作
	 */
	class MyTimerTask extends TimerTask {

		/**
		 * TimerTask is a Runnable, so the Handler runs this on the thread it was created on; the
		 * Handlers in onCreate and Exit are created on the main thread, so the task may touch
		 * views.
		 */
		@Override
		public void run() {

			// 退出时，关闭界面
			if (exit) {
				finish();
			} else {
				// 启动视频的代码
				if ((comefrom == GlobalUtil.fromLoad)
						|| (comefrom == GlobalUtil.fromError)) {
					playView();
					// 从推送服务器返回
				} else if (comefrom == GlobalUtil.fromPushServer) {
					String recordname = getIntent()
							.getStringExtra("recordName");
					// channelId arrives as a string extra, e.g. "3" gives channel 3;
					// Integer.parseInt throws NumberFormatException if the extra is missing or not
					// numeric.
					int channelids = Integer.parseInt(getIntent()
							.getStringExtra("channelId"));
					onChanPlay(recordname, channelids);

				}
			}

			// 取消等待，恢复界面操作
			if (waitBar != null) {
				// The wait bar is hidden after both the exit path and the play path.
				waitBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Title: onKeyDown
	 * @Description:重写返回键方法，关闭视频（进行相应提示）并退出应用
	 * @param keyCode
	 * @param event
	 * @return
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Stays true for the back key, so that event is always consumed; any other key returns
		// what Activity.onKeyDown decides.
		boolean isKill = true;
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 判断是否有视频运行，如无，直接返回，否则进行相应操作
			boolean isStop = false;
			// With no pad view, isStop stays false and the confirmation dialog is still shown.
			if (mPadView != null) {
				isStop = !mPadView.isRunning();

			}
			if (isStop) {
				finish();
			} else {

				// OK runs Exit, which stops all sources; the negative button only closes the
				// dialog and leaves the video running.
				new AlertDialog.Builder(GLpadUiActivity.this)
						.setTitle(R.string.exit_video)
						.setPositiveButton(R.string.IDS_Btn_OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// 停止所有正在运行的源
										Exit();

									}
								})
						.setNegativeButton(R.string.IDS_Btn_Quit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).show();
			}
		} else {
			isKill = super.onKeyDown(keyCode, event);
		}
		return isKill;
	}

	protected void onPause() {
		super.onPause();
		Log.e("PadUi", "onPause");

	}

	/**
	 * activity从暂停恢复，对视频view进行相应操作
	 */
	protected void onResume() {
		super.onResume();
		Log.i("padUi", "onResume");

		// When OVSIAlarmConfig is on, each screen puts itself into ActivityList on resume and
		// removes itself in onDestroy.
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList list = new ActivityList();
			list.put(this, 0);
		}
		// Every GL video view of the pad is resumed here; onPause does not pause them.
		EyeVideoGLView[] videoView = mPadView.getVideoView();
		for (int i = 0; i < videoView.length; i++) {
			videoView[i].onResume();
		}

	}

	/**
	 * activity销毁前，相应配置
	 */
	protected void onDestroy() {
		super.onDestroy();
		Log.e("padUi", "onDestroy");
		// 关闭数据库
		if (mSqlHelper != null) {
			mSqlHelper.close();
		}

		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList list = new ActivityList();
			list.remove(this);
		}
	}

	/**
	 * @Description: 读取保存的信息，恢复四画面视频
	 */
	public void playView() {
		// Slot k (0 to 3) is restored only if three conditions hold: its saved name is non-empty,
		// its saved running flag is true, and updateRecord accepts the name. The channel's
		// SourceIdent is then played in slot k, and the window title ends up as that of the last
		// restored slot.
		SharedPreferences mPrefs = getSharedPreferences("sharefile",
				Context.MODE_PRIVATE);
		// 用于保存加载视频的设备名的channelnumber
		recordName[0] = mPrefs.getString(EditorKey.RECORDNAME1, "");
		channelId[0] = mPrefs.getInt(EditorKey.CHANNELID1, 0);

		boolean isRun = mPrefs.getBoolean(EditorKey.ISRUNING1, false);
		if (!recordName[0].equals("")) {
			if (isRun) {
				if (updateRecord(recordName[0])) {
					// The stored int channel is narrowed to a byte, so values above 127 wrap, e.g.
					// 200 becomes -56.
					SourceIdent mSourceIdent = getSettingIdent((byte) channelId[0]);
					if (mSourceIdent != null) {
						String mTitle = mSourceIdent.getTitle();
						setTitle(mTitle);
						mPadView.requestSourceFocus(mSourceIdent, 0, isRun);
					}
				}
			}
		}

		recordName[1] = mPrefs.getString(EditorKey.RECORDNAME2, "");
		channelId[1] = mPrefs.getInt(EditorKey.CHANNELID2, 0);

		isRun = mPrefs.getBoolean(EditorKey.ISRUNING2, false);
		if (!recordName[1].equals("")) {
			if (isRun) {
				if (updateRecord(recordName[1])) {
					SourceIdent mSourceIdent = getSettingIdent((byte) channelId[1]);
					if (mSourceIdent != null) {
						String mTitle = mSourceIdent.getTitle();
						setTitle(mTitle);
						mPadView.requestSourceFocus(mSourceIdent, 1, isRun);
					}
				}
			}
		}

		recordName[2] = mPrefs.getString(EditorKey.RECORDNAME3, "");
		channelId[2] = mPrefs.getInt(EditorKey.CHANNELID3, 0);

		isRun = mPrefs.getBoolean(EditorKey.ISRUNING3, false);
		if (!recordName[2].equals("")) {
			if (isRun) {
				if (updateRecord(recordName[2])) {
					SourceIdent mSourceIdent = getSettingIdent((byte) channelId[2]);
					if (mSourceIdent != null) {
						String mTitle = mSourceIdent.getTitle();
						setTitle(mTitle);
						mPadView.requestSourceFocus(mSourceIdent, 2, isRun);
					}
				}
			}
		}

		recordName[3] = mPrefs.getString(EditorKey.RECORDNAME4, "");
		channelId[3] = mPrefs.getInt(EditorKey.CHANNELID4, 0);

		isRun = mPrefs.getBoolean(EditorKey.ISRUNING4, false);
		if (!recordName[3].equals("")) {
			if (isRun) {
				if (updateRecord(recordName[3])) {
					SourceIdent mSourceIdent = getSettingIdent((byte) channelId[3]);
					if (mSourceIdent != null) {
						String mTitle = mSourceIdent.getTitle();
						setTitle(mTitle);
						mPadView.requestSourceFocus(mSourceIdent, 3, isRun);
					}
				}
			}
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mPadView != null) {
			// Handled configuration changes are passed on to the pad view as well.
			mPadView.onConfigurationChanged(newConfig);
		}

	}

	/**
	 * @Title: getCurTime
	 * @Description: 获取当前时间字符串
	 * @return String
	 * @throws
	 */
	private String getCurTime(SimpleDateFormat dateFormate) {
		Date date = new Date(System.currentTimeMillis());
		return dateFormate.format(date);
	}

	/**
	 * @Title: compareTime
	 * @Description: 只精确到天
	 * @param s1
	 * @param s2
	 * @return long 相差的天数
	 * @throws
	 */
	private long compareTime(String s1, String s2, SimpleDateFormat dateFormate) {

		long days = 0;
		try {
			Date begin = dateFormate.parse(s1);
			Date end = dateFormate.parse(s2);
			// Integer division truncates to whole days: a 90,000,000 ms gap is 25 hours, and 25 /
			// 24 gives 1. A parse failure leaves days at 0, and a negative gap gives a negative
			// count.
			days = (end.getTime() - begin.getTime()) / (1000 * 60 * 60) / 24;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return days;
	}

	/**
	 * @Title: CheckTime
	 * @Description: 检测时间
	 * @param
	 * @return void
	 * @throws
	 */
	private void CheckTime() {
		if (mSetting != null) {
			SimpleDateFormat mtime = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String oldTime = mSetting.getTime();
			String banben = mSetting.getBanben();
			String ss = getCurTime(mtime);
			// A first start is either a stored time shorter than 10 characters or a stored version
			// text that differs from app_name2; then the current time and version are written.
			// Otherwise the activity finishes once more than 360 whole days have passed since the
			// stored time.
			if ((oldTime.length() < 10)
					|| (!banben.equals(getResources().getText(R.string.app_name2)
							.toString()))) {
				String banben2 = getResources().getText(R.string.app_name2)
						.toString();
				mSetting.setTimeAndBanben(ss, banben2); // 记录第一次启动时的时间和版本
			} else {
				long c = compareTime(oldTime, ss, mtime);
				if (c > 360) {
					finish();// 非法使用
				}
			}
		}
	}

	// 界面view上有按钮被点击
	public void onPadViewButtonClick(int id) {
		// Id 1 opens AboutActivity, and id 2 sets add and opens LoadActivity; any other id does
		// nothing.
		switch (id) {
		case 1:
			Intent intent = new Intent(GLpadUiActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		case 2:
			add=true;
			Intent intent1 = new Intent(GLpadUiActivity.this, LoadActivity.class);
			startActivity(intent1);
			break;
		}
	}

	public SqlHelper getSqlHelper() {
		if (mSqlHelper == null) {
			mSqlHelper = new SqlHelper();
		}
		return mSqlHelper;
	}

	public boolean updateRecord(String record) {
		// Selects the device record in mSetting. Every caller in this class asks getSettingIdent
		// for a channel only after this returns true.
		boolean ret_update_record = mSetting.setDeviceInfo(record);
		return ret_update_record;
	}

	// 获取某一视频的源,用于运行视频

	public SourceIdent getSettingIdent(byte chanIndex) {
		SourceIdent mSourceIdent = mSetting.getSettingIdent(chanIndex);
		return mSourceIdent;
	}

	// 选中一个设备，开始运行
	public void onChanPlay(String record, int channel) {
		boolean ret_update_record = updateRecord(record);
		if (ret_update_record) {
			SourceIdent mSourceIdent = getSettingIdent((byte) channel);
			if (mSourceIdent != null) {
				String mTitle = mSourceIdent.getTitle();
				setTitle(mTitle);
				// Unlike playView, this passes no slot index, so the pad view chooses the slot.
				mPadView.requestSourceFocus(mSourceIdent);
			}
		}
	}

	// 选中一个设备，运行所有设备视频
	public void onChanPlayAll(String record) {
		boolean ret_update_record = updateRecord(record);
		if (ret_update_record) {
			// Channel 0 of the selected record seeds requestSourceAll, and the window title is not
			// changed here.
			SourceIdent mSourceIdent = getSettingIdent((byte) 0);
			if (mSourceIdent != null) {
				mPadView.requestSourceAll(mSourceIdent);
			}
		}
	}

	/**
	 * @Title: onActivityResult @Description:
	 * 其它界面结束后返回，播放选中的视频 @param requestCode @param
	 * resultCode @param data @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode 0 returns early, 1 plays one channel, 2 plays all channels of the record, and
		// 9 finishes and kills the process; other codes are ignored. For codes 1 and 2, data must
		// be non-null, since it is read without a check.
		if (resultCode == 0) {
			return;
		}
		// 播放选中的摄像头
		else if (resultCode == 1) {

		    mPadView.newRecordDialog();
			String record = data.getStringExtra("current");
			int channel = data.getIntExtra("channel", 0);
			if (record != null) {
				onChanPlay(record, channel);
			}
		} else if (resultCode == 2) {
			// 运行所有选中摄像头
			String record = data.getStringExtra("current");
			onChanPlayAll(record);
		}
		// 非正常退出
		else if (resultCode == 9) {
			finish();
			// killProcess ends the app process right after finish is requested, so the normal
			// teardown of this activity may not complete.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	/**
	 * @Title: getRecordInfo
	 * @Description: 获取运行中视频的设备信息
	 * @param
	 * @return void
	 * @throws
	 */
	public void getRecordInfo() {
		SourceIdent[] mIdent = mPadView.getIndent();
		for (int i = 0; i < mIdent.length; i++) {
			// isRunning is asked of the whole pad view, not of slot i, so while anything runs
			// every non-null slot is copied; other slots keep the values playView loaded. Each
			// non-null ident must be a SourceIdentNet, and the pad must hold at most 9 idents.
			if (mIdent[i] != null && mPadView.isRunning()) {
				recordName[i] = mIdent[i].getRecordName();
				channelId[i] = ((SourceIdentNet) mIdent[i]).getChanIndex();
			}
		}
	}

	public void saveInfo() {
		getRecordInfo();
		SharedPreferences mPrefs = getSharedPreferences("sharefile",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(EditorKey.RECORDNAME1, recordName[0]);
		editor.putInt(EditorKey.CHANNELID1, channelId[0]);
		editor.putString(EditorKey.RECORDNAME2, recordName[1]);
		editor.putInt(EditorKey.CHANNELID2, channelId[1]);
		editor.putString(EditorKey.RECORDNAME3, recordName[2]);
		editor.putInt(EditorKey.CHANNELID3, channelId[2]);
		editor.putString(EditorKey.RECORDNAME4, recordName[3]);
		editor.putInt(EditorKey.CHANNELID4, channelId[3]);

		// Only four running flags are stored, so allViewRun must return at least four entries.
		boolean[] isRun = mPadView.allViewRun();
		editor.putBoolean(EditorKey.ISRUNING1, isRun[0]);
		editor.putBoolean(EditorKey.ISRUNING2, isRun[1]);
		editor.putBoolean(EditorKey.ISRUNING3, isRun[2]);
		editor.putBoolean(EditorKey.ISRUNING4, isRun[3]);
		// commit writes synchronously, so the slot data is stored before Exit goes on to stop the
		// sources.
		editor.commit();
	}

	/**
	 * @Title: Exit
	 * @Description: 退出视频
	 * @param
	 * @return void
	 * @throws
	 */
	private void Exit() {
		// With autoConnect, the slots are saved first, while saveInfo can still read the running
		// state, and then stopped; the activity closes when the posted task sees exit 500 ms
		// later. Without autoConnect, the sources stop and the activity finishes at once with
		// nothing saved.
		if (GlobalUtil.autoConnect) {

			if (waitBar != null)
				waitBar.setVisibility(View.VISIBLE);

			// 停止所有正在运行的源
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
			// 停止所有正在运行的源
			mPadView.stopSourceAll();
			finish();
		}
	}

	@Override
	public void setSoftInputGone() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Log.e("", "setSoftInputGone");
	}

}

/*
 * Splash screen that, two seconds after creation, runs the startup steps on the main thread and
 * then hands over to LoadActivity. Those steps run in order: Time() does the optional expiry check
 * and records the first-run date, initInfo() loads every stored device through EyeDeviceManager,
 * and getLocalSetting() copies saved preferences into GlobalUtil and creates and saves a device
 * id. With the alarm configuration flag set, it also starts the push service when enabled and
 * queries the push server on a background thread. That reply is decoded and mapped to a code
 * posted to AlarmHandler. pass() and Nopass() form a dialog loop that asks for an unlock code
 * before entering.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.video.h264.Base64;
import com.video.h264.GlobalUtil;
import com.video.h264.RC4Test;

import syririo.device.EyeDeviceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LoadingActivity extends Activity {

	SharedPreferences settings;
	/**
	 * Today's date as yyyyMMdd, set by Time(). getLocalSetting() reads it, so Time() must run
	 * first.
	 */
	private String time;
	/**
	 * MyTimerTask is a Runnable, so posting it here runs it on the main thread rather than on a
	 * Timer thread.
	 */
	public Handler H = new Handler();
	public TimerTask task = null;
	private final String TAG = "LoadingActivity";
	String BANBEN = "";
	String shareFile = "sharefile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.loading);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		settings = getSharedPreferences(shareFile, Context.MODE_PRIVATE);
		task = new MyTimerTask();
		// Removes any earlier posting of the task before scheduling it once, 2000 ms from now.
		H.removeCallbacks(task);
		H.postDelayed(task, 2 * 1000);

	}

	/**
	 * Filled by getLocalSetting() before the push query thread starts, because that thread builds
	 * its request from it.
	 */
	String phoneId = "";
	String pushType = "3";
	String languageType = "1";
	String rc4Key = "RC4_KEY_PLACEHOLDER";

	/**
	 * Receives the push query result code (-1, 1, 2 or 3) and only passes it to the base handler.
	 */
	Handler AlarmHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

	// 获取手机关联信息
	public boolean phoneInfoRes() {
		// 拼接请求参数
		String params = String.format("%s|%s|%s", GlobalUtil.push_IDPrefix + "/" + phoneId, pushType, languageType);
		// The pipe-joined request built above is RC4-encrypted with rc4Key, Base64-encoded and
		// sent as the c query parameter of a POST whose form body is empty.
		String encoded = new String(Base64.encode(RC4Test.RC4(params.getBytes(), rc4Key)));
		String uri = String.format("http://push.example/pi.php?c=%s", encoded);

		// Blocking network I/O; MyTimerTask calls this from its own thread, not from the main
		// thread.
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(uri);
		List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params2, HTTP.UTF_8);
			mPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response1 = mHttpClient.execute(mPost);
			int resCode1 = response1.getStatusLine().getStatusCode();
			System.out.println("res1-----resCode1:" + resCode1);

			// Only a 200 response with a body counts as success. Any other status, a missing body
			// or an I/O error returns false, and the caller then posts code 3.
			if (resCode1 == 200) {
				HttpEntity resEntity = response1.getEntity();
				if (resEntity != null) {
					String content = EntityUtils.toString(resEntity);// 返回数据
					Log.e("返回关联信息-----------", content);
					String ttt = new String(content.getBytes());
					// The reply is decoded in reverse order: Base64 first, then RC4 with the same
					// key.
					String ttt1 = new String(RC4Test.RC4(Base64.decode(ttt.getBytes()), rc4Key));
					Log.e("关联信息-----------", ttt1);
					// The "-1" test has to come first because "-1" also contains "1". For example,
					// a reply of "-1" posts -1, while "12" posts 1. A reply with none of these
					// digits posts 3.
					if (ttt1.indexOf("-1") != -1) {
						AlarmHandler.sendEmptyMessage(-1);

					} else if (ttt1.indexOf("1") != -1) {
						AlarmHandler.sendEmptyMessage(1);
					} else if (ttt1.indexOf("2") != -1) {
						AlarmHandler.sendEmptyMessage(2);
					} else if (ttt1.indexOf("3") != -1) {
						AlarmHandler.sendEmptyMessage(3);
					} else {
						AlarmHandler.sendEmptyMessage(3);
					}
					return true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Time() may kill the process on expiry. initInfo() and getLocalSetting() follow, and
			// the push thread is started only after getLocalSetting() has set phoneId.
			LoadingActivity.this.Time();
			LoadingActivity.this.initInfo();
			LoadingActivity.this.getLocalSetting();
			if (GlobalUtil.OVSIAlarmConfig) {
				Thread tr = new Thread() {
					@Override
					public void run() {
						if (!phoneInfoRes()) {
							AlarmHandler.sendEmptyMessage(3);
						}
					}
				};
				tr.start();

			}
			// Runs without waiting for the push thread to finish.
			LoadingActivity.this.intent();

		}
	}

	boolean pass = false;
	String value = "";

	// 输入密码
	public void pass() {
		// The dialog cannot be cancelled, so the user must enter a code or choose exit, which
		// kills the process. Input is lowercased and only its ending is compared, so any text
		// ending with the code, typed in any letter case, is accepted. On success the app name is
		// stored under the key held in BANBEN before entering LoadActivity.
		final EditText input = new EditText(this);
		input.setHint(R.string.code);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(R.string.inputpassword)
				.setTitle(R.string.tishi).setView(input)
				.setPositiveButton(R.string.IDS_Sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						value = input.getText().toString();
						value = value.toLowerCase();
						if (value.endsWith("unlock_code_placeholder")) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(BANBEN, getResources().getText(R.string.app_name2).toString());
							editor.commit();
							intent();
						} else {
							Nopass();
						}
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setCancelable(false);
		dialog.show();
	}

	// 密码不对
	public void Nopass() {
		// A wrong code shows this non-cancelable notice. OK reopens pass(), so the two dialogs
		// alternate until a match or an exit.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setMessage(R.string.codeerr).setTitle(R.string.tishi)
				.setPositiveButton(R.string.IDS_Sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pass();
					}
				})
				.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setCancelable(false);
		dialog.show();
	}

	// 进入LoadActivity
	public void intent() {
		// Sets deviceMode to 1 before starting LoadActivity, and finish() removes this splash from
		// the back stack.
		GlobalUtil.deviceMode = 1;

		Intent loginDialogIntent = new Intent(LoadingActivity.this, LoadActivity.class);
		startActivity(loginDialogIntent);
		finish();

	}

	public String getImei() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonymanager.getDeviceId();
		return imei;
	}

	public void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = 0;
		int screenHeight = 0;
		float density = dm.density;
		screenWidth = (int) (dm.widthPixels * density);
		screenHeight = (int) (dm.heightPixels * density + 1);
		Log.e("LoadingActivity", "screenWidth is:" + screenWidth + "screenHeight" + screenHeight);
	}

	private void Time() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		String m_month;
		String s;

		// When TIMELIMIT is set, the activity finishes and the process is killed once the current
		// date passes a fixed cutoff, checked by year, then month, then day.
		if (GlobalUtil.TIMELIMIT) {
			if (year > 2013) {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			} else {
				if (year == 2013 && month + 1 > 3) {
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					return;
				} else {
					if (year == 2013 && month + 1 == 3 && day > 31) {
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						return;
					}
				}
			}
		}

		// Calendar.MONTH is zero-based, so the increment gives 1 to 12. Month and day are then
		// zero-padded: month index 2 becomes "03" and day 5 becomes "05".
		if (++month < 10) {
			m_month = "0" + month;
		} else {
			m_month = month + "";
		}

		if (day < 10) {
			s = "0" + day;
		} else {
			s = day + "";
		}

		time = year + m_month + s;

		// A separate "shareFile" preference file, spelled with a different case from "sharefile",
		// stores the first-run date under "time". It is written only while still empty, so it
		// keeps the first recorded day; getLocalSetting() later replaces GlobalUtil.date from
		// APPINSTATIME.
		SharedPreferences timesettings = this.getSharedPreferences("shareFile", Context.MODE_APPEND);
		SharedPreferences.Editor editor = timesettings.edit();
		GlobalUtil.date = timesettings.getString("time", "");
		if (GlobalUtil.date.equals("")) {
			editor.putString("time", time);
			GlobalUtil.date = time;
			editor.commit();
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// On OK, the activity only finishes when the alarm configuration is set and "isStarted" is
		// true; otherwise the whole process is killed. The other button just closes the dialog,
		// and other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(R.string.IDS_Out)
					.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences spfs = getSharedPreferences("sharefile", Activity.MODE_PRIVATE);
							boolean startpush = spfs.getBoolean("isStarted", false);
							if (GlobalUtil.OVSIAlarmConfig && startpush) {
								finish();
							} else {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}
					}).setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.show();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void getLocalSetting() {
		// One editor collects the install date and device id and commits both once below; the
		// defaults match LoadActivity's.
		SharedPreferences.Editor editor = settings.edit();
		GlobalUtil.PTZstep = settings.getInt(EditorKey.CONFIPTZ, 4);
		GlobalUtil.viewNumber = settings.getInt(EditorKey.CONFIVIEWNAMBER, 4);
		GlobalUtil.videoSize = settings.getInt(EditorKey.CONFIVIDEOSIZE, 100);
		GlobalUtil.videoTime = settings.getInt(EditorKey.CONFIVIDEOTIME, 3);
		GlobalUtil.autoConnect = settings.getBoolean(EditorKey.AUTOCONNECT, false);
		GlobalUtil.videoMode = settings.getInt(EditorKey.VIDEOMODE, 1);
		// Server address, port and credentials are loaded only when TSEESERVER is set.
		if (GlobalUtil.TSEESERVER) {
			GlobalUtil.ServerString = settings.getString(EditorKey.TSEESERVERIP, "");
			GlobalUtil.portString = settings.getString(EditorKey.TSEESERVERPORT, "");
			GlobalUtil.userNameString = settings.getString(EditorKey.TSEEUSERNAME, "");
			GlobalUtil.passWordString = settings.getString(EditorKey.TSEEPASSWORD, "");
		}
		GlobalUtil.date = settings.getString(EditorKey.APPINSTATIME, "");
		// On first run the install date is taken from time, which is why Time() must already have
		// run.
		if (GlobalUtil.date.equals("")) {
			editor.putString(EditorKey.APPINSTATIME, time);
			GlobalUtil.date = time;

		}

		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, "");
		// The device id is the platform ANDROID_ID, read once and then kept in preferences so
		// later runs reuse the stored value.
		if (phoneId.equals("")) {
			phoneId = android.provider.Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			editor.putString(EditorKey.PREF_DEVICE_ID, phoneId);
		}

		editor.commit();

		if (GlobalUtil.OVSIAlarmConfig) {

			// Restarts the push service only when the "isStarted" preference was saved as true.
			boolean pushstarted = settings.getBoolean("isStarted", false);
			if (pushstarted) {
				// 服务开启
				PushService.actionStart(this.getApplicationContext());
			}
		}

	}

	private void initInfo() {
		// Loads all stored devices from the singleton manager; the assert line has effect only
		// when Java assertions are enabled.
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert deviceMgr.isLoaded() == true;
		deviceMgr.loadStoreAll();
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}

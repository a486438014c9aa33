/*
 * Main menu screen shown after startup. It reloads saved display and connection settings from the
 * "sharefile" preferences into GlobalUtil's static fields, then wires each menu button to start
 * another screen. Which buttons and panels appear depends on static flags in GlobalUtil and
 * padUiActivity. Server login results arrive through a library callback that only posts message
 * codes to a main-thread Handler, and that Handler shows the toasts. On destroy it logs out and
 * frees the TSee agent when that video mode is active, and it joins or leaves ActivityList when
 * the alarm configuration flag is set.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.video.h264.GlobalUtil;

import lib.FunclibAgent;

public class LoadActivity extends Activity implements CrashHandler.ERRORCallBack {
	/**
	 * Message codes shared by the library callback and the handler; only LOGINSUCC and LOGINFAIL
	 * produce a toast.
	 */
	protected static final int LOGINSUCC = 0;
	protected static final int LOGINFAIL = 1;
	protected static final int LOGINCANCEL = 2;
	protected static final int FINISH_UPDATE_DEV_DATA = 3;

	RelativeLayout listLayout;
	RelativeLayout serverSetLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.load);
		String shareFile = "sharefile";
		// Mode 0 is MODE_PRIVATE. The defaults below (PTZ step 4, 4 views, size 100, time 3, video
		// mode 1) apply until a settings screen saves a value.
		SharedPreferences settings = getSharedPreferences(shareFile, 0);
		GlobalUtil.PTZstep = settings.getInt(EditorKey.CONFIPTZ, 4);
		GlobalUtil.viewNumber = settings.getInt(EditorKey.CONFIVIEWNAMBER, 4);
		GlobalUtil.videoSize = settings.getInt(EditorKey.CONFIVIDEOSIZE, 100);
		GlobalUtil.videoTime = settings.getInt(EditorKey.CONFIVIDEOTIME, 3);
		GlobalUtil.autoConnect = settings.getBoolean(EditorKey.AUTOCONNECT, false);

		GlobalUtil.videoMode = settings.getInt(EditorKey.VIDEOMODE, 1);
		Button playButton = (Button) this.findViewById(R.id.button1);

		playButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// GLTEST picks the OpenGL play screen instead of padUiActivity. Both receive
				// fromLoad as "comefrom" so the target can tell it was opened from this menu.
				if (!GlobalUtil.GLTEST) {
					Intent intent = new Intent(LoadActivity.this, padUiActivity.class);
					intent.putExtra("comefrom", GlobalUtil.fromLoad);
					LoadActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(LoadActivity.this, GLpadUiActivity.class);
					intent.putExtra("comefrom", GlobalUtil.fromLoad);
					LoadActivity.this.startActivity(intent);
				}
			}
		});

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layout1);

		// When padUiActivity.add is set, the layout1 panel is removed from the layout and
		// onKeyDown falls back to default key handling.
		if (padUiActivity.add) {
			layout1.setVisibility(View.GONE);

		}

		Button addButton = (Button) this.findViewById(R.id.button2);
		addButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				intoList();

			}
		});

		Button aboutButton = (Button) this.findViewById(R.id.button4);
		aboutButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoadActivity.this, AboutActivity.class);
				intent.putExtra("mode", "about");
				LoadActivity.this.startActivity(intent);
			}
		});

		Button helpButton = (Button) this.findViewById(R.id.button_help);
		helpButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoadActivity.this, Image.class);
				intent.putExtra("mode", "help");
				LoadActivity.this.startActivity(intent);
			}
		});

		Button SyssettingButton = (Button) findViewById(R.id.sys_btn);
		SyssettingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadActivity.this, SysLocalSettingPage.class);
				LoadActivity.this.startActivity(intent);

			}
		});

		Button ddnsButton = (Button) this.findViewById(R.id.Button01);
		ddnsButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoadActivity.this, newddnsSetting.class);
				LoadActivity.this.startActivityForResult(intent, 1);
			}
		});

		Button serverSetButton = (Button) this.findViewById(R.id.server_set_button);
		serverSetButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				intoServerSetting();
			}
		});

		// RelativeLayout01 and the server-setting panel are always hidden here; layout4 stays
		// visible only when TSEE is set.
		RelativeLayout relativelayout = (RelativeLayout) this.findViewById(R.id.RelativeLayout01);
		relativelayout.setVisibility(View.GONE);

		if (!GlobalUtil.TSEE) {
			RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.layout4);
			layout.setVisibility(View.GONE);
		}

		serverSetLayout = (RelativeLayout) findViewById(R.id.layout_server_setting);
		serverSetLayout.setVisibility(View.GONE);

		// Registers this activity as the crash handler's error callback, and error() below is that
		// hook.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext(), this);
	}

	private void intoServerSetting() {
		Intent intent = new Intent(this, ServerSetting.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Under the alarm configuration the activity is put into ActivityList on each resume and
		// removed again in onDestroy.
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The TSee agent is torn down only in video mode 2 and only when getStat() returns 0. The
		// calls then run as logout, free, then cleanDevice.
		if (GlobalUtil.videoMode == 2 && GlobalUtil.TSeeAgent.getStat() == 0) {
			GlobalUtil.TSeeAgent.logout();
			GlobalUtil.TSeeAgent.free();
			GlobalUtil.TSeeAgent.cleanDevice();
		}

		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}

		Log.e("LoadActivity", "onDestroy");
	}

	private void intoList() {
		Intent intent = new Intent(LoadActivity.this, ListActivity.class);
		intent.putExtra("isNull", 0);
		intent.putExtra("comefrom", GlobalUtil.fromLoad);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts as true, so while padUiActivity.add is false every key other than Back is also
		// reported as consumed without reaching the default handler.
		boolean handled = true;
		if (!padUiActivity.add) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back asks for confirmation: OK finishes this activity, and the other button just
				// closes the dialog.
				new AlertDialog.Builder(this).setTitle(R.string.IDS_Out)
						.setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();

				return true;
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void error() {
	}

	final FunclibAgent.MsgRspCallBack callback = new FunclibAgent.MsgRspCallBack() {

		// Called by the library with a message type and payload, of which only the length is
		// logged. The work is handed to handler so the toasts run on the main thread. Types
		// 0x2001, 0x2002 and 0x2003 map to LOGINSUCC, LOGINFAIL and FINISH_UPDATE_DEV_DATA, any
		// other type is ignored, and the method always returns 0.
		public int msgRspCallBack(int nMsgType, byte[] pData, int nDataLen) {

			switch (nMsgType) {

			case 0x2001: {
				LoadActivity.this.handler.sendEmptyMessage(LOGINSUCC);
				Log.e("Lgoin_Ok", "" + nDataLen);

			}
				break;
			case 0x2002: {
				Log.e("Lgoin_Failed", "" + nDataLen);
				LoadActivity.this.handler.sendEmptyMessage(LOGINFAIL);

			}
				break;

			case 0x2003: {
				LoadActivity.this.handler.sendEmptyMessage(FINISH_UPDATE_DEV_DATA);
				Log.e("DEV_DATA", "" + nDataLen);
			}
				break;
			}

			return 0;
		}

	};
	/**
	 * Created with the activity on the main thread, so its messages are handled on the main
	 * looper. FINISH_UPDATE_DEV_DATA and any other code pass through without action.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case LOGINSUCC:
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(LoadActivity.this, R.string.IDS_LoginSerSuccess, 0).show();
				break;

			case LOGINFAIL: {
				Toast.makeText(LoadActivity.this, R.string.login_server_fail, 0).show();
				break;
			}
			}
		}
	};

}

/*
 * Screen where the user enters a server IPv4 address, port, user name and password, then logs in
 * through the shared FunclibAgent held in GlobalUtil.TSeeAgent. The login button checks the input,
 * saves it to preferences, shows a progress dialog, starts the login on a worker thread and arms a
 * 30 s timeout. Agent replies arrive through callback and the timeout through a Timer thread; both
 * only post codes to handler. loginOver lets the timeout stand down once a reply has come.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.video.h264.GlobalUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import lib.FunclibAgent;

public class ServerSetting extends Activity {

	EditText serverIpEdit, portEdit, userNameEdit, passWordEdit;
	Button loginButton;
	SharedPreferences settings;
	CheckBox rememberCheck;
	boolean rememberInfo = true;
	String ServerString, portString, userNameString, passWordString;
	Timer timer;
	boolean loginOver;
	ProgressDialog zoomProgressDialog;

	protected static final int LOGINSUCC = 0x000;
	protected static final int LOGINFAIL = 0x001;
	protected static final int LOGINCANCEL = 0x002;
	protected static final int FINISH_UPDATE_DEV_DATA = 0x003;

	/**
	 * Created along with the activity on the main thread, so messages posted from the callback and
	 * timer threads are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGINSUCC:
				if (zoomProgressDialog != null) {
					zoomProgressDialog.dismiss();
				}

				Toast.makeText(ServerSetting.this, R.string.IDS_LoginSerSuccess, Toast.LENGTH_SHORT).show();
				break;
			case LOGINFAIL:
				if (zoomProgressDialog != null) {
					zoomProgressDialog.dismiss();
				}

				Toast.makeText(ServerSetting.this, R.string.login_server_fail, Toast.LENGTH_SHORT).show();

				break;
			case LOGINCANCEL:
				if (zoomProgressDialog != null) {
					zoomProgressDialog.show();
				}
				break;
			case FINISH_UPDATE_DEV_DATA:
				ServerSetting.this.finish();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 取消title
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.serversetting);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Saved values load into the fields when the saved remember flag is set.
		settings = getSharedPreferences("sharefile", 0);
		// The "sharefile" file is opened in mode 0, private to the app. Missing keys give true for
		// the flag and empty strings for the values.
		rememberInfo = settings.getBoolean(EditorKey.TSEEREMEMBER, true);
		ServerString = settings.getString(EditorKey.TSEESERVERIP, "");
		portString = settings.getString(EditorKey.TSEESERVERPORT, "");
		userNameString = settings.getString(EditorKey.TSEEUSERNAME, "");
		passWordString = settings.getString(EditorKey.TSEEPASSWORD, "");
		Log.e("", "userNameString:" + userNameString);
		serverIpEdit = (EditText) findViewById(R.id.set_server);
		portEdit = (EditText) findViewById(R.id.set_port);
		userNameEdit = (EditText) findViewById(R.id.set_username);
		passWordEdit = (EditText) findViewById(R.id.set_passworld);
		serverIpEdit.setSingleLine();
		portEdit.setSingleLine();
		userNameEdit.setSingleLine();
		passWordEdit.setSingleLine();
		passWordEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		loginButton = (Button) findViewById(R.id.save_dele);
		rememberCheck = (CheckBox) findViewById(R.id.remember_checkBox);

		rememberCheck.setChecked(rememberInfo);
		if (rememberInfo) {
			serverIpEdit.setText(ServerString);
			portEdit.setText(portString);
			userNameEdit.setText(userNameString);
			passWordEdit.setText(passWordString);
		}
		rememberCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						rememberInfo = isChecked;
					}
				});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServerString = serverIpEdit.getText().toString();
				portString = portEdit.getText().toString();
				userNameString = userNameEdit.getText().toString();
				passWordString = passWordEdit.getText().toString();
				if (ServerString.length() == 0) {
					Toast.makeText(ServerSetting.this, R.string.server_ip_err,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Only the part count is checked, so "1.2.3" is rejected while "a.b.c.d" passes
				// and is left to DNS resolution in loginServer.
				String[] server = ServerString.split("\\.");
				if (server.length != 4) {
					Toast.makeText(ServerSetting.this, R.string.server_ip_err,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (portString.length() == 0) {
					Toast.makeText(ServerSetting.this, R.string.server_port_err,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (portString.length() > 0) {
					// Non-numeric input and values outside 0..65535 are rejected here.
					int port;
					try {
						port = Integer.parseInt(portString);
					} catch (NumberFormatException e) {
						port = -1;
					}
					if (port < 0 || port > 65535) {
						Toast.makeText(ServerSetting.this,
								R.string.server_port_err, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				// The dialog is built once and reused on later presses. It cannot be cancelled, so
				// it stays until a reply, the timeout or onStop dismisses it.
				if (zoomProgressDialog == null) {
					zoomProgressDialog = new ProgressDialog(
							ServerSetting.this);
					zoomProgressDialog.setTitle(getText(R.string.wait));
					zoomProgressDialog.setMessage(getResources().getString(
							R.string.IDS_LoginServer));
					zoomProgressDialog.setIndeterminate(false);
					zoomProgressDialog.setCancelable(false);
				}
				zoomProgressDialog.show();

				// The remember flag is always saved, but the four values are written only when it
				// is set. Unchecking therefore keeps the values saved earlier in the file.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(EditorKey.TSEEREMEMBER, rememberInfo);
				if (rememberInfo) {
					editor.putString(EditorKey.TSEESERVERIP, ServerString);
					editor.putString(EditorKey.TSEESERVERPORT, portString);
					editor.putString(EditorKey.TSEEUSERNAME, userNameString);
					editor.putString(EditorKey.TSEEPASSWORD, passWordString);
					Log.e("", "commit userNameString:" + userNameString);
				}
				editor.commit();
				loginOver = false;

				new Thread() {
					public void run() {
						loginServer(ServerString,
								Integer.parseInt(portString), userNameString,
								passWordString);
					}
				}.start();
				// A timer left from an earlier press is cancelled, so only the latest attempt can
				// time out.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						Log.e("", "login timeOut");
						// If no reply has set loginOver within 30000 ms, the callback is detached
						// from the agent and LOGINFAIL is posted. A host that fails to resolve in
						// loginServer sends no reply, so that case also ends here.
						if (!loginOver) {
							loginOver = true;
							GlobalUtil.TSeeAgent.removeCallback(callback);
							handler.sendEmptyMessage(LOGINFAIL);
						}
					}
				}, 30000);
			}
		});
	}

	private void loginServer(String host, int port, String userName,
			String passWord) {
		// The host is resolved first. On UnknownHostException the method returns before any agent
		// is touched, so the earlier agent stays in place.
		InetAddress address;
		String hostAddress;
		try {
			address = InetAddress.getByName(host);
			hostAddress = address.getHostAddress();
			Log.e("", "host:" + hostAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return;
		}
		// Each login frees any existing global agent and replaces it with a fresh one. init and
		// addCallback run before login so that its replies reach callback.
		FunclibAgent agent = GlobalUtil.TSeeAgent;
		if (agent != null) {
			agent.free();
		}
		agent = new FunclibAgent();
		GlobalUtil.TSeeAgent = agent;
		agent.init();
		agent.addCallback(callback);
		int ip = FunclibAgent.MyUtil.ip2Int(hostAddress);
		// ip2Int turns the resolved dotted address into an int. The port is narrowed to short
		// before HTONL, so values above 32767 wrap; for example, 40000 becomes -25536.
		agent.login(userName, passWord, ip, FunclibAgent.MyUtil.HTONL((short) port));
	}

	/**
	 * Called by the agent; it only sets loginOver and posts to handler. Types 8193, 8194 and 8195
	 * map to LOGINSUCC, LOGINFAIL and FINISH_UPDATE_DEV_DATA, other types are ignored, and 0 is
	 * returned in every case.
	 */
	final FunclibAgent.MsgRspCallBack callback = new FunclibAgent.MsgRspCallBack() {

		@Override
		public int msgRspCallBack(int msgType, byte[] pData, int len) {
			switch (msgType) {
			case 8193:
				loginOver = true;
				handler.sendEmptyMessage(LOGINSUCC);
				Log.e("Lgoin_Ok", "" + len);
				break;
			case 8194:
				Log.e("Lgoin_Failed", "" + len);
				loginOver = true;
				handler.sendEmptyMessage(LOGINFAIL);
				break;
			case 8195:
				loginOver = true;
				handler.sendEmptyMessage(FINISH_UPDATE_DEV_DATA);
				Log.e("DEV_DATA", "" + len);
				break;
			}

			return 0;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets the shared agent's cancel flag, then the key still goes on to default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalUtil.TSeeAgent.setCancel(true);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// Leaving the screen dismisses the dialog and detaches callback, so later replies from the
		// agent no longer post to this activity.
		if (zoomProgressDialog != null) {
			zoomProgressDialog.dismiss();
		}
		GlobalUtil.TSeeAgent.removeCallback(callback);
		super.onStop();
	}

}

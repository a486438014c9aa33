/*
 * Shows one stored device's details (host, port, user, masked password, channel count, UID) and
 * lets the user edit it, delete it, or switch its push alarm on or off. A radio click starts a
 * one-second watchdog timer and a worker thread. If the device identity string is missing, the
 * worker opens a socket to the device, logs in, and parses framed TLV replies until a device-info
 * record fills deviceInfo. It then posts an RC4-encrypted, Base64-encoded request to an HTTP alarm
 * endpoint. Outcomes return through AlarmHandler, which updates the stored record via
 * EyeDeviceManager and resets the radio buttons. Fields such as deviceInfo, deviceId, alarmOpen,
 * result, DEVICEMODE and the buffer indexes are written on worker threads and read on the main
 * thread.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.Base64;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;
import com.video.h264.RC4Test;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InfoActivity extends Activity {
	/**
	 * Name of the SharedPreferences file that onCreate reads the phone id from.
	 */
	public static String shareFile = "sharefile";

	/**
	 * Back-key mode: 0 passes keys to the default handling; onActivityResult sets 1 after an edit,
	 * so Back then finishes with result 1.
	 */
	private int id = 0;
	private TextView chancountText;
	private TextView text;
	private TextView ipText;
	private TextView userText;
	private TextView portText;
	private TextView passText;
	private TextView uidText;
	private Button xiugaiButton;
	private Button deleButton;
	/**
	 * Record name received in the "current" extra; it is the key used for deleting, for editing,
	 * and for the media-folder renames in handler.
	 */
	String current1;
	RadioButton rgOpen;
	RadioButton rgClose;
	RadioGroup rg;
	SqlHelper sqlHelper;
	EyeDeviceInfo device;
	/**
	 * One progress dialog shared by both radio clicks and AlarmHandler; every creator checks for
	 * null first, so at most one is shown, and messages 3 and 4 cancel it and null it.
	 */
	private ProgressDialog zoomProgressDialog1 = null;
	/**
	 * 0 means off and 1 means on; loaded from the stored record, changed only after a server
	 * result, and mirrored onto the radio buttons.
	 */
	int alarmOpen = 0;
	private int alarmCount = 0;
	public SharedPreferences settings;
	/**
	 * Same key encrypts the outgoing request and decrypts the reply in alarmSetting.
	 */
	String rc4Key = "RC4_KEY_PLACEHOLDER";
	/**
	 * Holds "companyId|deviceId|deviceName"; null or empty means the identity must first be
	 * fetched from the device over the socket.
	 */
	String deviceInfo = "";
	String companyId = "";
	String deviceId = "";
	String deviceName = "";
	String phoneId = "0001";
	String pushType = "3";
	String languageType = "0";
	/**
	 * 1 when getEVideoConn.setVideoInfo accepts the host text, so deviceId comes from the host
	 * name; 2 when identity must come from the device socket.
	 */
	private int DEVICEMODE = 2;// 运行模式判断
	/**
	 * Runs on the main thread: what 1 requests alarm off, 2 requests alarm on, 3 reports success,
	 * 4 reports failure or triggers a single reconnect.
	 */
	Handler AlarmHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (zoomProgressDialog1 == null) {
					zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
					zoomProgressDialog1.setTitle(R.string.alarmclosing);
					zoomProgressDialog1.setCancelable(false);
					zoomProgressDialog1.show();
				}
				// The HTTP call runs off the main thread; alarmOpen is changed before message 3 is
				// posted, so the handler sets the matching radio button.
				new Thread() {
					public void run() {
						if (alarmSetting(1) == true) {
							alarmOpen = 0;
							AlarmHandler.sendEmptyMessage(3);
						} else
							AlarmHandler.sendEmptyMessage(4);
					}
				}.start();
			} else if (msg.what == 2) {
				if (zoomProgressDialog1 == null) {
					zoomProgressDialog1 = new ProgressDialog(InfoActivity.this);
					zoomProgressDialog1.setTitle(R.string.alarmopening);
					zoomProgressDialog1.setCancelable(false);
					zoomProgressDialog1.show();
				}
				new Thread() {
					public void run() {
						if (alarmSetting(2) == true) {
							alarmOpen = 1;
							AlarmHandler.sendEmptyMessage(3);
						} else
							AlarmHandler.sendEmptyMessage(4);
					}
				}.start();
			} else if (msg.what == 3) {
				// Clearing isSocket ends connect's receive loop if it is still running.
				isSocket = false;
				int id;
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.cancel();
				}
				zoomProgressDialog1 = null;
				updateDeviceAlarm(inforText);
				// Code 2 is the open-success reply and 4 the close-success reply, so any result
				// other than 2 shows the disabled text; a reply decoding to "2" gives result 2 and
				// enalasucc.
				id = result != 2 ? R.string.offalasucc : R.string.enalasucc;
				Toast.makeText(InfoActivity.this, id, Toast.LENGTH_SHORT).show();
				if (alarmOpen == 0)
					rgClose.setChecked(true);
				else
					rgOpen.setChecked(true);
			} else if (msg.what == 4) {
				// One retry: onReceive sets reGetChannel and switches Version to oldVersion on a
				// too-old device, so this reconnect sends the old login format. The flag is
				// cleared first, so a second failure shows the toast.
				if (DEVICEMODE == 2 && reGetChannel == true
						&& (deviceInfo == null || deviceInfo.equals("")))// 未取得设备信息时重新连接一次
				{
					reGetChannel = false;
					new Thread() {
						public void run() {
							connect(device.getHost2(), device.getPort(), device.getUser(), device.getPassword());
						}
					}.start();
				} else {
					int id;
					isSocket = false;
					if (zoomProgressDialog1 != null) {
						zoomProgressDialog1.cancel();
					}
					zoomProgressDialog1 = null;
					// Maps the last server code to a message; code 1 is shown as "already added"
					// and also marks the alarm as on and saves that state.
					if (result == -1)
						id = R.string.abnoerr;
					else if (result == 1) {
						id = R.string.hasadd;
						alarmOpen = 1;
						updateDeviceAlarm(inforText);
					} else if (result == 3)// 启用失败
						id = R.string.enalafail;
					else if (result == 5)// 停用失败
						id = R.string.offalafail;
					else
						id = R.string.abnoerr;
					Toast.makeText(InfoActivity.this, id, Toast.LENGTH_SHORT)
							.show();
					// The click already moved the check mark, so the buttons are reset to match
					// the actual alarmOpen.
					if (alarmOpen == 0)
						rgClose.setChecked(true);
					else
						rgOpen.setChecked(true);
				}

			}
		}

	};
	/**
	 * Last code parsed from a server reply; -1 is the default and error value. It keeps its value
	 * between calls when a request fails before parsing.
	 */
	int result = -1;

	String inforText;

	/**
	 * Builds a pipe-separated payload, encrypts it with RC4, encodes it with Base64, and sends it
	 * as query parameter c in a POST with an empty form body. Returns true only when the decoded
	 * reply contains "2" or "4". Other codes are left in result, and false is returned.
	 */
	private boolean alarmSetting(int id) {
		String url = "";
		int resCode;
		boolean isPost = false;
		if (id == 1) {
			// Close payload: company|device|prefix/phoneId|0.
			String string = String.format("%s|%s|%s|%s", GlobalUtil.companyId,
					deviceId, GlobalUtil.push_IDPrefix + "/" + phoneId, 0);
			Log.e("close alarm string", string);
			String string1 = new String(Base64.encode(RC4Test.RC4(
					string.getBytes(), rc4Key)));
			url = String.format("http://alarm-server.example/pd.php?c=%s", string1);
			Log.e("InfoActivity", "close alarm url" + url);
		} else if (id == 2) {

			// Open payload: company|device|name|prefix/phoneId|pushType|languageType|1.
			String string = String.format("%s|%s|%s|%s|%s|%s|%s",
					GlobalUtil.companyId, deviceId, deviceName,
					GlobalUtil.push_IDPrefix + "/" + phoneId, pushType,
					languageType, 1);
			Log.e("open alarm string", string);
			String string1 = new String(Base64.encode(RC4Test.RC4(
					string.getBytes(), rc4Key)));
			url = String.format("http://alarm-server.example/pd.php?c=%s", string1);

			Log.e("InfoActivity", "open alarm url" + url);
		}

		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		HttpPost mPost = new HttpPost(url);
		// The list stays empty; all data travels in the URL.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 把提交的数据都放进这个数组

		try {

			mPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Returns false without touching result.
			return isPost;
		}

		try {
			HttpResponse response = mHttpClient.execute(mPost);
			resCode = response.getStatusLine().getStatusCode();
			System.out.println("res1-----resCode1:" + resCode);
			if (resCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					int res = -1;
					String info = EntityUtils.toString(entity);
					String ttt = new String(info.getBytes());
					String ttt1 = new String(RC4Test.RC4(Base64.decode(ttt
							.getBytes()), rc4Key));
					// Substring checks run in this order: "-1" is tested before "1" because "-1"
					// also contains "1". A reply "12" therefore yields 1, not 2.
					if (ttt1.indexOf("-1") != -1)
						res = -1;
					else if (ttt1.indexOf("1") != -1)
						res = 1;
					else if (ttt1.indexOf("2") != -1) {
						res = 2;
						result = res;
						return true;
					}

					else if (ttt1.indexOf("3") != -1)
						res = 3;
					else if (ttt1.indexOf("4") != -1) {
						res = 4;
						result = res;
						return true;
					}

					else if (ttt1.indexOf("5") != -1)
						res = 5;
					else
						res = -1;
					result = res;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// False is returned for a non-200 status, a null entity, a caught exception, or any code
		// other than 2 or 4.
		return isPost;
	}

	/**
	 * Set from the "modify" extra returned by Settings.
	 */
	boolean hasModify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.newinfo);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sqlHelper = new SqlHelper();
		settings = getSharedPreferences(shareFile, MODE_APPEND);
		// Default is null when no device id has been stored.
		phoneId = settings.getString(EditorKey.PREF_DEVICE_ID, null);
		text = (TextView) findViewById(R.id.blog_myinfo_tvAddress_content);
		ipText = (TextView) findViewById(R.id.blog_myinfo_tvAccount_info_content);
		userText = (TextView) findViewById(R.id.blog_myinfo_tvAttention_count);
		portText = (TextView) findViewById(R.id.blog_myinfo_tvFans_count);
		passText = (TextView) findViewById(R.id.blog_myinfo_tvWeibo_count);
		chancountText = (TextView) findViewById(R.id.channelcount);
		// userText and passText are looked up again; these later ids are the views that
		// SetDefaultValue fills.
		userText = (TextView) findViewById(R.id.usenamelts);
		passText = (TextView) findViewById(R.id.sescratts);
		uidText = (TextView) findViewById(R.id.blog_myinfo_tvAccount_info_uid);
		xiugaiButton = (Button) findViewById(R.id.blog_myinfo_btnEdit);
		xiugaiButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Editing is refused while the alarm is on and OVSIAlarmConfig is set.
				if (alarmOpen == 1 && GlobalUtil.OVSIAlarmConfig == true)
					Toast.makeText(InfoActivity.this, R.string.alarm_modiffail,
							Toast.LENGTH_SHORT).show();
				else {
					Intent intent = new Intent(InfoActivity.this,
							Settings.class);
					intent.putExtra("current", current1);
					intent.putExtra("comefrom", 4);
					// Request code 1; onActivityResult reads "modify" and "current" when the
					// result is 1.
					startActivityForResult(intent, 1);
				}
			}
		});
		deleButton = (Button) findViewById(R.id.blog_myinfo_btndel);
		deleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (alarmOpen == 1 && GlobalUtil.OVSIAlarmConfig == true)
					Toast.makeText(InfoActivity.this,
							R.string.alarm_deletefail, Toast.LENGTH_SHORT)
							.show();
				else {
					new AlertDialog.Builder(InfoActivity.this)
							.setTitle(R.string.IDS_DELETE)
							.setPositiveButton(R.string.IDS_Sure,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Removes the record named current1; result 1 tells
											// the starting activity that its list changed.
											EyeDeviceManager deviceMgr = EyeDeviceManager
													.getInstance();
											assert (deviceMgr.isLoaded());
											deviceMgr
													.removeDeviceInfo(current1);
											Toast.makeText(
													InfoActivity.this,
													getResources().getText(
															R.string.deletesuccess),
													Toast.LENGTH_SHORT).show();
											Intent intent = new Intent(
													InfoActivity.this,
													ListActivity.class);
											setResult(1, intent);
											InfoActivity.this.finish();

										}
									})
							.setNegativeButton(R.string.IDS_Dispos,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}

			}
		});
		Intent intent = getIntent();
		current1 = intent.getStringExtra("current");
		rg = (RadioGroup) findViewById(R.id.RG);
		rgClose = (RadioButton) findViewById(R.id.alarmClose);
		rgOpen = (RadioButton) findViewById(R.id.alarmOpen);
		// Acts only when the alarm is currently on; otherwise the click changes nothing but the
		// check mark.
		rgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (alarmOpen != 0) {
					// Watchdog ticks once per second. It cancels itself once deviceInfo is
					// non-empty. After 30 ticks (about 30 s) it posts failure 4 in mode 2 and
					// stops, so the progress dialog cannot stay up forever.
					getChannelTime = 0;
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (deviceInfo != null && !deviceInfo.equals("")) {
								timer.cancel();
							}
							getChannelTime++;
							if (getChannelTime == 30) {
								if (DEVICEMODE != 1)
									AlarmHandler.sendEmptyMessage(4);
								timer.cancel();
							}
						}
					}, 0, 1000);
					if (zoomProgressDialog1 == null) {
						zoomProgressDialog1 = new ProgressDialog(
								InfoActivity.this);
						zoomProgressDialog1
								.setTitle(R.string.alarmclosing);
						zoomProgressDialog1.setCancelable(false);
						zoomProgressDialog1.show();
					}
					new Thread() {
						public void run() {
							// Attaches a Looper to this worker thread; loop() is never called on
							// it.
							Looper.prepare();
							boolean isEVideo = false;
							// The host shown in ipText decides between the two modes.
							isEVideo = getEVideoConn.setVideoInfo(ipText
									.getText().toString());
							if (isEVideo == true) {
								// The host text before the first dot becomes deviceId, for example
								// "abc123.example.net" gives "abc123"; text with no dot is used
								// whole.
								int pos = ipText.getText().toString()
										.indexOf(".");
								String hostHead;
								if (pos != -1) {
									hostHead = ipText
											.getText()
											.toString()
											.substring(
													0,
													ipText.getText().toString()
															.indexOf("."));
								} else {
									hostHead = ipText.getText().toString();
								}
								deviceId = hostHead;

								DEVICEMODE = 1;
							} else {
								// Mode 2 clears deviceInfo here, so the check below always fails
								// and JudChannel runs; the identity is fetched from the device on
								// every click.
								deviceInfo = null;
								DEVICEMODE = 2;
							}
							if (DEVICEMODE == 1) {
								AlarmHandler.sendEmptyMessage(1);
							} else {
								if (deviceInfo != null && !deviceInfo.equals(""))
									AlarmHandler.sendEmptyMessage(1);
								else {
									// Blocks this thread in connect's receive loop. When device
									// info arrives, OnDVSInforRequest posts message 1 or 2, which
									// continues the toggle.
									JudChannel(device.getHost2(),
											device.getPort(),
											device.getUser(),
											device.getPassword());
								}
							}
						}
					}.start();
				}
			}
		});
		// Mirror of the close handler: acts only when the alarm is off, and ends by posting
		// message 2.
		rgOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alarmOpen != 1) {
					getChannelTime = 0;
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (deviceInfo != null && !deviceInfo.equals("")) {
								timer.cancel();
							}
							getChannelTime++;
							if (getChannelTime == 30) {
								if (DEVICEMODE != 1)
									AlarmHandler.sendEmptyMessage(4);
								timer.cancel();
							}
						}
					}, 0, 1000);
					if (zoomProgressDialog1 == null) {
						zoomProgressDialog1 = new ProgressDialog(
								InfoActivity.this);
						zoomProgressDialog1
								.setTitle(R.string.alarmopening);
						zoomProgressDialog1.setCancelable(false);
						zoomProgressDialog1.show();
					}
					new Thread() {
						public void run() {
							// Same mode detection as the close handler: a dotted host prefix gives
							// deviceId in mode 1, and anything else clears deviceInfo for a socket
							// fetch.
							Looper.prepare();
							boolean isEVideo = false;
							isEVideo = getEVideoConn.setVideoInfo(ipText
									.getText().toString());
							if (isEVideo == true) {
								int pos = ipText.getText().toString()
										.indexOf(".");
								String hostHead;
								if (pos != -1) {
									hostHead = ipText
											.getText()
											.toString()
											.substring(
													0,
													ipText.getText().toString()
															.indexOf("."));
								} else {
									hostHead = ipText.getText().toString();
								}
								deviceId = hostHead;

								DEVICEMODE = 1;
							} else {
								deviceInfo = null;
								DEVICEMODE = 2;
							}
							if (DEVICEMODE == 1) {
								AlarmHandler.sendEmptyMessage(2);
							} else {
								if (deviceInfo != null && !deviceInfo.equals(""))
									AlarmHandler.sendEmptyMessage(2);
								else
									JudChannel(device.getHost2(),
											device.getPort(),
											device.getUser(),
											device.getPassword());
							}
						}
					}.start();
				}
			}
		});
		// Must run after all views are found, because SetDefaultValue writes to them and to the
		// radio buttons.
		UpdateRecord(current1);
		// With the alarm feature off, the alarm row is hidden and the channel-count row takes its
		// background.
		if (GlobalUtil.OVSIAlarmConfig == false) {
			RelativeLayout alarmLayout = (RelativeLayout) findViewById(R.id.blog_myinfo_alarmlist);
			alarmLayout.setVisibility(View.GONE);
			RelativeLayout channelcountLayout = (RelativeLayout) findViewById(R.id.chancoutnlayout);
			channelcountLayout.setBackgroundDrawable(alarmLayout
					.getBackground());
		}
		if (GlobalUtil.videoMode == 2
				&& GlobalUtil.DDNSconfig == true) {
			xiugaiButton.setVisibility(View.GONE);
			deleButton.setVisibility(View.GONE);
		}
		// SetDefaultValue has just set DEVICEMODE to 2, so on create the else branch runs.
		if (DEVICEMODE == 1) {
			RelativeLayout Layout = (RelativeLayout) findViewById(R.id.blog_myinfo_btnEdit3);
			Layout.setVisibility(View.GONE);
			RelativeLayout Layout1 = (RelativeLayout) findViewById(R.id.blog_myinfo_btnEdit4);
			Layout1.setVisibility(View.GONE);
			RelativeLayout Layout3 = (RelativeLayout) findViewById(R.id.usenamel);
			Layout3.setVisibility(View.GONE);
			RelativeLayout Layout2 = (RelativeLayout) findViewById(R.id.blog_myinfo_btnEdituid);
			Layout2.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout Layout = (RelativeLayout) findViewById(R.id.blog_myinfo_btnEdit3);
			Layout.setVisibility(View.VISIBLE);
			RelativeLayout Layout1 = (RelativeLayout) findViewById(R.id.blog_myinfo_btnEdit4);
			Layout1.setVisibility(View.VISIBLE);
			RelativeLayout Layout3 = (RelativeLayout) findViewById(R.id.usenamel);
			Layout3.setVisibility(View.VISIBLE);
			RelativeLayout Layout4 = (RelativeLayout) findViewById(R.id.passwordlayout);
			Layout4.setVisibility(View.VISIBLE);
			RelativeLayout Layout2 = (RelativeLayout) findViewById(R.id.blog_myinfo_btnEdituid);
			Layout2.setVisibility(View.GONE);
		}
	}

	/**
	 * Prefers the record "ThisIsaAuto"+name when sqlHelper.query reports it. It reloads every
	 * record from storage before reading, and takes the login-format Version from the device.
	 */
	private void UpdateRecord(String current) {
		inforText = current;
		String s;
		s = sqlHelper.query("ThisIsaAuto" + current) ? ("ThisIsaAuto" + current)
				: current;
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		device = deviceMgr.getDeviceInfo(s);
		Version = device.getVersion();
		SetDefaultValue(device);
	}

	private void SetDefaultValue(EyeDeviceInfo info) {
		// An empty name leaves the layout's default text.
		if (inforText.length() != 0) {
			text.setText(inforText);
		}
		if (info.getHost().length() != 0) {
			ipText.setText(info.getHost());
		}
		if (info.getPort() != 0) {
			portText.setText(info.getPort() + "");
		}
		if (info.getUser().length() != 0) {
			userText.setText(info.getUser());
		} else
			userText.setText("");
		if (info.getPassword().length() != 0) {
			// One '*' per password character; a 6-character password shows "******".
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < info.getPassword().length(); i++)
				buffer.append("*");
			passText.setText(buffer);
		} else {
			passText.setText("");
		}
		if (info.getChanTotal() != 0) {
			// A total of 4 is shown as "4CHs"; zero leaves the layout text.
			chancountText.setText(info.getChanTotal() + "CHs");
		}
		alarmOpen = info.getAlarmOpen();
		if (alarmOpen == 0)
			rgClose.setChecked(true);
		else
			rgOpen.setChecked(true);
		deviceInfo = info.getDeviceInfo();
		if (deviceInfo != null && !deviceInfo.equals("")) {
			// The split is literal, not a regex; fields 0 and 1 are the company id and device id.
			String[] Info = split(deviceInfo, "|");
			if (Info[0] != null) {
				companyId = Info[0];
			}
			if (Info[1] != null) {
				deviceId = Info[1];
			}
			Log.e("公司编号:", companyId);
			Log.e("设备标识:", deviceId);
		}
		// A non-empty UID overrides the stored identity: deviceId becomes the UID and companyId
		// the global one.
		String uid = info.getUID();
		if (!uid.equals("")) {
			uidText.setText(uid);
			companyId = GlobalUtil.companyId;
			deviceId = uid;
		}
		deviceName = inforText;
		// Every load resets to socket mode; the radio handlers decide the mode again on each
		// click.
		DEVICEMODE = 2;
		Log.e("设备名称:", deviceName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sqlHelper != null)
			sqlHelper.close();
		// Pairs with the registration made in onResume.
		if (GlobalUtil.OVSIAlarmConfig == true) {
			ActivityList mActivityList = new ActivityList();
			mActivityList.remove(InfoActivity.this);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 1 from Settings is handled; 0 (cancelled) is ignored.
		if (resultCode != 0) {
			if (resultCode == 1) {
				hasModify = data.getBooleanExtra("modify", false);
				// An edit made while the alarm is on posts a close request.
				if (hasModify && alarmOpen == 1)
					AlarmHandler.sendEmptyMessage(1);
				// From now on, Back returns result 1, and the view is reloaded under the possibly
				// new name.
				id = 1;
				current1 = data.getStringExtra("current");
				UpdateRecord(current1);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl = false;
		switch (id) {
		case 0:

			bl = super.onKeyDown(keyCode, event);
			break;
		case 1:

			// In mode 1 every key is consumed, because true is returned; only Back acts, finishing
			// with result 1.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i("back", "from info");
				Intent intent = new Intent(InfoActivity.this,
						ListActivity.class);
				setResult(1, intent);
				InfoActivity.this.finish();
			}
			bl = true;
			break;
		}
		return bl;
	}

	/**
	 * Little-endian encoding: 0x40 becomes {0x40, 0, 0, 0}.
	 */
	private byte[] toLH(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Reads b[0..3] as little-endian, with b[3] most significant: {0x24, 0, 0, 0} gives 36.
	 */
	public int bytes2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Little-endian 16-bit read: {0xB8, 0x22} gives 0x22B8 = 8888. A high byte of 0x80 or more
	 * gives a negative short.
	 */
	public short bytes2short(byte[] b) {
		short mask = 0xff;
		short temp = 0;
		short res = 0;
		for (int i = 0; i < 2; i++) {
			res <<= 8;
			temp = (short) (b[1 - i] & mask);
			res |= temp;
		}
		return res;
	}

	/**
	 * Request fields sent at offsets 44, 48 and 50; getauto replaces ip with the address from the
	 * reply.
	 */
	byte[] ip = new byte[4];
	byte[] mobilePort = new byte[2];
	byte[] Reserve = new byte[6];
	int DVRSVRPORT = 8888;
	String DVRSVRURL1 = "ddns1.example";// 8888
	String DVRSVRURL2 = "ddns2.example";// 8888
	String DVRSVRURL3 = "203.0.113.10";
	InputStream m_Input = null;
	OutputStream m_Output = null;
	/**
	 * Receives the 56-byte relay reply that getauto parses.
	 */
	byte[] recv = new byte[56];

	/**
	 * With asc true, the last byte is most significant: {1, 2, 3, 4} gives 0x04030201. With asc
	 * false it gives 0x01020304. A null array or more than 8 bytes throws.
	 */
	public static final long getLong(byte[] buf, boolean asc) {
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buf.length > 8) {
			throw new IllegalArgumentException("byte array size > 8 !");
		}
		long r = 0;
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				r <<= 8;
				r |= (buf[i] & 0x00000000000000ff);
			}
		} else {
			for (int i = 0; i < buf.length; i++) {
				r <<= 8;
				r |= (buf[i] & 0x00000000000000ff);
			}
		}

		return r;
	}

	long getIp;
	BigInteger getIpp;
	int getport;
	String autoIp;
	String autoUser;
	String autoPass;
	String autoString;

	public boolean change() {
		long ip4 = (getIp >> 24);
		long ip3 = (getIp >> 16 & 0xff);
		long ip2 = (getIp >> 8 & 0xff);
		long ip1 = (getIp & 0xff);
		autoIp = String.format("%d.%d.%d.%d", ip1, ip2, ip3, ip4);
		return true;
	}

	/**
	 * Accepts a reply only when its first little-endian int is 36. The IPv4 bytes are then read
	 * from offsets 44–47 and the port from 48–49.
	 */
	private boolean getauto() {
		boolean bl = false;
		byte[] abyte = new byte[4];
		System.arraycopy(recv, 0, abyte, 0, 4);
		iMessage = bytes2int(abyte);
		if (iMessage == 36 && recv.length == 56) {
			abyte = new byte[4];
			System.arraycopy(recv, 44, abyte, 0, 4);
			ip = abyte;
			getIp = getLong(abyte, true);
			abyte = new byte[2];
			System.arraycopy(recv, 48, abyte, 0, 2);
			getport = bytes2short(abyte);
			bl = change();
		}
		return bl;
	}

	int iMessage = 0;
	byte[] userID;

	/**
	 * Tries three relay servers in order, each with a 10 s connect and a 30 s read timeout; an
	 * IOException at any step moves on to the next. The request is the little-endian type 0x40
	 * followed by the user id at offset 4. The id must be at most 40 bytes, or the copy runs into
	 * offset 44 and throws.
	 */
	public boolean autoSocket(String userid) {
		boolean isPost = false;
		iMessage = 0x40;
		userID = userid.getBytes();
		try {
			{
				Socket sSocket;
				sSocket = new Socket();
				sSocket.connect(new InetSocketAddress(DVRSVRURL1, DVRSVRPORT),
						10000);
				sSocket.setKeepAlive(true);
				sSocket.setSoTimeout(30000);
				m_Input = sSocket.getInputStream();
				m_Output = sSocket.getOutputStream();
				byte[] b = new byte[56];
				byte[] temp = null;
				temp = toLH(iMessage);
				System.arraycopy(temp, 0, b, 0, temp.length);
				temp = userID;
				System.arraycopy(temp, 0, b, 4, temp.length);
				temp = ip;
				System.arraycopy(temp, 0, b, 44, temp.length);
				temp = mobilePort;
				System.arraycopy(temp, 0, b, 48, temp.length);
				temp = Reserve;
				System.arraycopy(temp, 0, b, 50, temp.length);
				m_Output.write(b);
				m_Input.read(recv, 0, 56);
				isPost = getauto();
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				Socket sSocket;
				sSocket = new Socket();
				sSocket.connect(new InetSocketAddress(DVRSVRURL2, DVRSVRPORT),
						10000);
				sSocket.setKeepAlive(true);
				sSocket.setSoTimeout(30000);
				m_Input = sSocket.getInputStream();
				m_Output = sSocket.getOutputStream();
				byte[] b = new byte[56];
				byte[] temp = null;
				temp = toLH(iMessage);
				System.arraycopy(temp, 0, b, 0, temp.length);
				temp = userID;
				System.arraycopy(temp, 0, b, 4, temp.length);
				temp = ip;
				System.arraycopy(temp, 0, b, 44, temp.length);
				temp = mobilePort;
				System.arraycopy(temp, 0, b, 48, temp.length);
				temp = Reserve;
				System.arraycopy(temp, 0, b, 50, temp.length);
				m_Output.write(b);
				m_Input.read(recv, 0, 56);
				isPost = getauto();
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					Socket sSocket;
					sSocket = new Socket();
					sSocket.connect(
							new InetSocketAddress(DVRSVRURL3, DVRSVRPORT),
							10000);
					sSocket.setKeepAlive(true);
					sSocket.setSoTimeout(30000);
					m_Input = sSocket.getInputStream();
					m_Output = sSocket.getOutputStream();
					byte[] b = new byte[56];
					byte[] temp = null;
					temp = toLH(iMessage);
					System.arraycopy(temp, 0, b, 0, temp.length);
					temp = userID;
					System.arraycopy(temp, 0, b, 4, temp.length);
					temp = ip;
					System.arraycopy(temp, 0, b, 44, temp.length);
					temp = mobilePort;
					System.arraycopy(temp, 0, b, 48, temp.length);
					temp = Reserve;
					System.arraycopy(temp, 0, b, 50, temp.length);
					m_Output.write(b);
					m_Input.read(recv, 0, 56);
					isPost = getauto();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return isPost;
	}

	/**
	 * Splits on a literal separator and keeps empty fields: "a||b" gives ["a", "", "b"]. A null
	 * argument returns null.
	 */
	public static String[] split(String str, String splitsign) {
		int index;
		if (str == null || splitsign == null)
			return null;
		ArrayList al = new ArrayList();
		while ((index = str.indexOf(splitsign)) != -1) {
			al.add(str.substring(0, index));
			str = str.substring(index + splitsign.length());
		}
		al.add(str);
		return (String[]) al.toArray(new String[0]);
	}

	/**
	 * Clearing newSend makes the first login use the single-packet form.
	 */
	private void JudChannel(String host, int port, String userName,
			String passWord) {
		newSend = false;
		connect(host, port, userName, passWord);
	}

	/**
	 * Buffer of 30 × 11024 = 330720 bytes; the read index marks the start of unparsed data and the
	 * write index its end.
	 */
	private final int MAXSIZE = 11024;
	private byte[] data_Buf = new byte[MAXSIZE * 30];
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	Socket socket = null;
	private boolean isSocket = false;
	/**
	 * Sizes of the outer packet header (8 bytes) and of each TLV header (4 bytes).
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	int getChannelTime = 0;

	/**
	 * Blocks the calling thread. It closes any earlier socket, checks that the host resolves
	 * (failure posts 4), connects with a 20 s timeout, and sends the login. It then reads up to
	 * 1448 bytes at a time into the parser until isSocket is cleared or the stream ends.
	 */
	public void connect(String host, int port, String userName, String passWord) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			AlarmHandler.sendEmptyMessage(4);
			return;
		}
		isSocket = true;
		try {

			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 20000);
			socket.setKeepAlive(true);
			// A read idle for 10 s throws SocketTimeoutException, which is handled by the
			// IOException branch below.
			socket.setSoTimeout(10000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			SendUserPass(userName, passWord);

			byte[] tempBuf = new byte[1448];
			int isGetData = 0;
			while (isSocket) {
				isGetData = m_Input.read(tempBuf, 0, tempBuf.length);
				if (isGetData == -1) {
					isSocket = false;
					Log.e("", "data = -1");
					AlarmHandler.sendEmptyMessage(4);
					break;
				}

				OnReceiveDataPackage(tempBuf, isGetData);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			if (e.getMessage() != null
					&& e.getMessage().toString()
							.endsWith("Connection reset by peer")) {
				// newSend toggles on each reset: false becomes true and triggers one reconnect
				// with the multi-packet login. A second reset flips it back to false and posts
				// failure 4.
				newSend = newSend ? false : true;
				if (newSend)
					connect(host, port, userName, passWord);
			}

			AlarmHandler.sendEmptyMessage(4);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("", "io ex:" + e.getMessage());
			isSocket = false;
			if (e.getMessage() != null
					&& e.getMessage().endsWith("Connection reset by peer")) {
				newSend = newSend ? false : true;
			} else
				newSend = false;
			if (newSend)
				connect(host, port, userName, passWord);
			else
				AlarmHandler.sendEmptyMessage(4);
		} catch (Exception e) {
			isSocket = false;
			AlarmHandler.sendEmptyMessage(4);
		}

		// Runs after every exit from the loop, including after a nested connect has returned.
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (m_Input != null && m_Output != null) {
				m_Input.close();
				m_Output.close();

			}
		} catch (IOException e) {
			AlarmHandler.sendEmptyMessage(4);
			e.printStackTrace();
		}
	}

	private void OnReceiveDataPackage(byte[] data, int iLength) {

		// Compacts before overflow by moving the unread bytes to the start. With read 330000,
		// write 330500 and a 1448-byte chunk, 500 bytes move, read becomes 0 and write becomes
		// 500.
		if (m_DataBufWriteIndex + iLength > MAXSIZE * 30) {
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		// Parses every complete packet now buffered; stops at a partial packet or once isSocket is
		// cleared.
		while (onReceive() && isSocket)
			;
	}

	/**
	 * Consumes one complete packet and returns true; otherwise nothing is consumed. A packet spans
	 * 8 + packet_length - 4 bytes, so packet_length 20 needs 24 buffered bytes, of which 16 are
	 * TLVs.
	 */
	private boolean onReceive() {
		if (m_DataBufReadIndex == m_DataBufWriteIndex)
			return false;
		if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE)
			return false;

		try {
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,
					m_DataBufReadIndex);
			if (m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE
					+ m_head.packet_length - 4) {
				TLV_HEADER header;
				int iLeft = m_head.packet_length - 4;
				// Each TLV header sits at the read index + 8, because the read index advances past
				// each TLV and the 8-byte packet header is added only after the loop.
				while (iLeft > TVLHEADERSIZE) {
					try {
						header = TLV_HEADER.deserialize(data_Buf,
								m_DataBufReadIndex + OWSPACKETSIZE);
					} catch (IOException e) {
						return false;
					}

					switch (header.tlv_type) {
					case 39:
					case 40:
						Log.e("VERSION", "Response");
						if (OnVersionInfoResponse(OWSPACKETSIZE + TVLHEADERSIZE
								+ m_DataBufReadIndex) == -1) {
							// A device too old for the new format gets reGetChannel set and
							// Version switched to oldVersion; returning false stops parsing, and
							// the retry happens when message 4 arrives.
							reGetChannel = true;
							Version = oldVersion;
							return false;
						}
						break;
					case 70:
					case 71:
						OnDVSInforRequest(OWSPACKETSIZE + TVLHEADERSIZE
								+ m_DataBufReadIndex);
						System.out.println("返回通道");
						break;
					case 42:
						OnLoginResponse(OWSPACKETSIZE + TVLHEADERSIZE
								+ m_DataBufReadIndex);
						break;
					}
					// e.g. iLeft 16 with a TLV of length 6 leaves 6, then another 4-byte header
					// with length 2 leaves 0.
					iLeft = iLeft - TVLHEADERSIZE - header.tlv_len;
					m_DataBufReadIndex += TVLHEADERSIZE + header.tlv_len;
				}
				m_DataBufReadIndex += OWSPACKETSIZE;
				return true;
			}
		} catch (IOException e) {
		}

		return false;
	}

	/**
	 * Result 1 means login accepted; any other value posts failure 4.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (loginRespond.result == 1)
			Log.e("", "Login success");
		else {
			Log.e("", "Login Fail");
			AlarmHandler.sendEmptyMessage(4);
		}
	}

	boolean isLoginErr = false;
	private int m_sequence = 1;

	/**
	 * Each fixed-size field is decoded with the default charset and cut at the first NUL
	 * ("ABC\0\0" gives "ABC"). The three fields are stored as company|device|name and saved, and
	 * the socket loop is stopped. The opposite of the current state is then posted: off posts 2
	 * (open), on posts 1 (close).
	 */
	private void OnDVSInforRequest(int iReadBeforeIndex) {

		TLV_V_DVSInfoRequest dvsinfo;

		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		companyId = new String(dvsinfo.companyIdentity);
		deviceId = new String(dvsinfo.equipmentIdentity);
		// This local deviceName shadows the field, so the field keeps the record name.
		String deviceName = new String(dvsinfo.equipmentName);
		int index = 0;
		if (companyId != null)
			System.out.println("companyId" + companyId);
		if (deviceId != null)
			System.out.println("deviceId" + deviceId);
		if (deviceName != null)
			System.out.println("deviceName" + deviceName);
		index = companyId.indexOf(0);
		if (index != -1)
			companyId = companyId.substring(0, index);
		index = deviceId.indexOf(0);
		if (index != -1)
			deviceId = deviceId.substring(0, index);
		index = deviceName.indexOf(0);
		if (index != -1)
			deviceName = deviceName.substring(0, index);

		deviceInfo = companyId + "|" + deviceId + "|" + deviceName;

		updateDeviceInfo(inforText);
		isSocket = false;
		if (alarmOpen == 0)
			AlarmHandler.sendEmptyMessage(2);
		else
			AlarmHandler.sendEmptyMessage(1);
	}

	/**
	 * Chooses the login format: 1 (equal to newVersion) or 0 selects the new format; any other
	 * value, such as oldVersion 2, selects the old one.
	 */
	private int Version = 1;// 版本
	private int newVersion = 1;
	boolean reGetChannel;
	private int oldVersion = 2;// 版本
	boolean newSend;

	/**
	 * Four login forms: new or old format, each single-packet or multi-packet (newSend). The
	 * multi-packet forms write their four arrays in order before one flush.
	 */
	private void SendUserPass(String userName, String passWord)
			throws IOException {
		if (Version == newVersion || Version == 0)// 新包
		{
			if (newSend) {
				byte data[][] = EyeProtocolPacker.createUserPassPacketNewSend(
						userName, passWord, new byte[] { 1 },
						OWSP_StreamType.OWSP_STREAM_MAIN,
						OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				m_Output.write(data[0], 0, data[0].length);
				m_Output.write(data[1], 0, data[1].length);
				m_Output.write(data[2], 0, data[2].length);
				m_Output.write(data[3], 0, data[3].length);
				m_Output.flush();
			} else {
				byte data[] = EyeProtocolPacker.createUserPassPacket(
						device.getDeviceInfo(), userName, passWord,
						new byte[] { 1 }, OWSP_StreamType.OWSP_STREAM_MAIN,
						OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
				m_Output.write(data, 0, data.length);
				m_Output.flush();
			}
		} else if (newSend) {// 旧包
			byte data[][] = EyeProtocolPacker.createUserPassPacketNewSendOld(
					userName, passWord, (byte) 0,
					OWSP_StreamType.OWSP_STREAM_MAIN,
					OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
			m_Output.write(data[0], 0, data[0].length);
			m_Output.write(data[1], 0, data[1].length);
			m_Output.write(data[2], 0, data[2].length);
			m_Output.write(data[3], 0, data[3].length);
			m_Output.flush();
		} else {
			byte data[] = EyeProtocolPacker.createUserPassPacketOld(
					device.getDeviceInfo(), userName, passWord, (byte) 0,
					m_sequence);
			m_Output.write(data, 0, data.length);// 发包
			m_Output.flush();
		}
	}

	/**
	 * Stores alarmOpen under the plain name in record and saves it; when the alarm is on, it also
	 * calls isSameAlarm with the identity string. The record is looked up by inforText, not by any
	 * "ThisIsaAuto" key UpdateRecord chose.
	 */
	private void updateDeviceAlarm(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		info.setAlarmOpen(alarmOpen);
		deviceMgr.saveStore(record);
		if (alarmOpen == 1)
			deviceMgr.isSameAlarm(record, deviceInfo);
	}

	private void updateDeviceInfo(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		info.setDeviceInfo(deviceInfo);
		deviceMgr.saveStore(record);
	}

	/**
	 * Creates or overwrites the record "ThisIsaAuto"+autoString with the relay-found host and
	 * port; channel default and total start at 0.
	 */
	private void updateAutoRecord() {
		String record = "ThisIsaAuto" + autoString;
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert (deviceMgr.isLoaded());
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		if (info == null)
			info = deviceMgr.createDeviceInfo(record);
		if (info != null) {
			info.setUser(autoUser);
			info.setPassword(autoPass);
			info.setHost(autoIp);
			info.setPort(getport);
			info.setChanDefault((byte) 0);
			info.setChanTotal((byte) 0);
			info.setAlarmOpen(alarmOpen);
			info.setAlarmCount(alarmCount);
			info.setDeviceInfo(deviceInfo);
			deviceMgr.saveStore(record);
		}
	}

	/**
	 * what 1 saves the auto record and renames the image and video folders from current1 to
	 * autoString. It then returns result 2 with the new name. what 2 only reports failure.
	 */
	android.os.Handler handler = new android.os.Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				updateAutoRecord();
				File ImageFile = new File("/sdcard/ImageSave/" + current1 + "/");
				File VideoFile = new File("/sdcard/VideoSave/" + current1 + "/");
				if (ImageFile.exists()) {
					File newImageFile = new File("/sdcard/ImageSave/"
							+ autoString + "/");
					ImageFile.renameTo(newImageFile);
				}
				if (VideoFile.exists()) {
					File newVideoFile = new File("/sdcard/VideoSave/"
							+ autoString + "/");
					VideoFile.renameTo(newVideoFile);
				}

				if (zoomProgressDialog1 != null)
					zoomProgressDialog1.dismiss();

				Intent intent = new Intent(InfoActivity.this, ListActivity.class);
				intent.putExtra("current", autoString);
				setResult(2, intent);
				InfoActivity.this.finish();
			} else if (msg.what == 2) {
				if (zoomProgressDialog1 != null)
					zoomProgressDialog1.dismiss();
				Toast.makeText(InfoActivity.this, R.string.autoFail,
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Version value is major*10+minor: 4.8 gives 48 and returns -1 while the new format is in use;
	 * 5.0 gives 50 and returns 0. Once Version is old, 0 is always returned.
	 */
	public int OnVersionInfoResponse(int iReadBeforeIndex) {
		TLV_V_VersionInfoReponse channel_res = null;
		try {
			channel_res = TLV_V_VersionInfoReponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("versionMajor:", channel_res.versionMajor + "");
		Log.e("versionMinor:", channel_res.versionMinor + "");
		if (channel_res.versionMajor * 10 + channel_res.versionMinor < 50
				&& Version == newVersion)
			return -1;
		else
			return 0;
	}

	/**
	 * Registers with ActivityList while the alarm feature is on; onDestroy removes the entry.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (GlobalUtil.OVSIAlarmConfig == true) {
			ActivityList mActivityList = new ActivityList();
			mActivityList.put(InfoActivity.this, 0);
		}

	}

	/**
	 * Reloads every stored record before calling isSameAlarm with the current identity string.
	 */
	public void resetAlarm(String record) {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		deviceMgr.isSameAlarm(record, deviceInfo);
	}
}

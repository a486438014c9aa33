/*
 * Runs the screen for adding or editing one device record: a name plus either host, port, user,
 * password and channel count, or a UID and password. Saving validates the form and writes the
 * record through EyeDeviceManager, then finishes with a result for the calling screen. When the
 * channel count is left on automatic (totle is 0 or less), JudChannel first probes the device on a
 * background thread, either over a TCP login exchange parsed from a receive queue or over an
 * IOTC/AV session opened by UID. The probe reports to the handler with message 3 on success or 4
 * on failure, and the handler then finishes the save. The fields totle, getChannel, getchanMode,
 * newSend and the queue indexes are shared between that thread, a one-second timer and the main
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
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Settings extends Activity implements View.OnTouchListener,
		IOTCAPIs.IOTCAPIsCallBack{
	
	/**
	 * Name of the preference file and the keys this screen uses; the keys hold the values of the
	 * record being edited, so later edits can be compared against them in onKeyDown and hasModify.
	 */
	public static String shareFile = "sharefile";
	public static String SET_USERNAME = "username";
	public static String SET_PASSWORLD = "passworld";
	public static String SET_SERVER = "server";
	public static String SET_PORT = "port";
	public static String SET_DEFALTCHANNEL = "default_channel";
	public static String SET_RECORDNAME = "recordname";
	public static String SET_TOTALCOUNT = "totalcount";
	public static String SET_RECORDID = "record_id";
	public static String SET_UID = "uid";
	
	/**
	 * Opened in onCreate; read by SetDefaultValue to fill the form and by onKeyDown and hasModify
	 * to detect unsaved changes.
	 */
	public SharedPreferences settings; 
	
	private EditText usernameEdit;
	private EditText passworldEdit;
	private EditText serverEdit;
	private EditText portEdit;
	private EditText recordEdit;
	private EditText uidEdit;
	private Button playButton;
	private Button check;
	private Spinner channelSpinner;
	private Button enterTypeButton;

	/**
	 * Name of the record passed in the "current" extra, or null when the extra is absent; saveInfo
	 * and the handler compare it with the typed name to tell an in-place edit from a rename.
	 */
	String current1 = null;
	/**
	 * Tells which screen opened this one; it picks the title, the Intent returned by Back, and
	 * whether a save edits current1 or adds a new record.
	 */
	int comefrom = 0;
	/**
	 * True unless the caller passes "gengxin" as false; when true the form is filled from
	 * preferences, and the back key compares the fields against them instead of just checking for
	 * any input.
	 */
	public boolean gengxin = true;
	/**
	 * Channel count of the record; 0 means detect automatically, and saving with 0 or less starts
	 * JudChannel instead of writing the record.
	 */
	private int totle = 0;
	/**
	 * Created on first use in JudChannel and shown again on later probes; the handler dismisses it
	 * on success or failure.
	 */
	private ProgressDialog zoomProgressDialog1 = null;
	/**
	 * True while a channel probe runs; the TCP read loop and the timer stop once it is false, and
	 * the handler acts on messages 3 and 4 only while it is still true.
	 */
	private boolean getChannel = false;
	/**
	 * Seconds counted by JudChannel's timer; reaching 30 reports failure.
	 */
	private int getChannelTime = 0;
	
	/**
	 * AV channel handle from avClientStart; closeTUTK stops it.
	 */
	private int avIndex;
	
	/**
	 * IOTC session id from IOTC_Connect_ByUID; closeTUTK closes it.
	 */
	private int sid;
	/**
	 * Reply array from getEVideoConn.getVideoInfo; JudChannel reads index 0 as a status word,
	 * index 1 as an address, index 5 as a support flag and index 6 as a UID.
	 */
	private String []eVideoInfo;
	/**
	 * Text built as "company|equipment id|equipment name" from the device's info reply and stored
	 * with the record by setValuesToDeviceInfo.
	 */
	private String deviceInfo = "";
	/**
	 * Login packet format in use: equal to newVersion (1) or 0 selects the new packets in
	 * SendUserPass, anything else the old ones; it becomes oldVersion (2) when
	 * GlobalUtil.OLDVERSION is set or a device reports a low version.
	 */
	private int Version = 1;
	private int newVersion = 1;
	private int oldVersion = 2;
	
	public static final String DEVICEID = "deviceid";
	/**
	 * Form mode: 2 shows the host, port, user and channel rows, 1 shows only the UID and password
	 * rows; enterTypeButton switches between them.
	 */
	private int ADDMODE=2;
	public static final String VERSION = "version";
	public static final String VERIFICATION = "verification";
	public static String ALARM_OPEN = "alarm_open";
	public static String ALARM_COUNT = "alarm_count";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the title and status bar before setContentView, since window features must be
		// requested before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.settings);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Preference store used as the scratch copy of the record being edited.
		settings = getSharedPreferences(shareFile, MODE_APPEND);
		//用来处理添加/编辑界面从哪个界面产生
		comefrom = getIntent().getIntExtra("comefrom", 0);
		TextView titleText = (TextView)findViewById(R.id.textView1);
		// Editing an existing record (fromInfo) gets the edit title; every other caller gets the
		// add title.
		if (comefrom == GlobalUtil.fromInfo) {
			titleText.setText(R.string.bianji);
		}else{
			titleText.setText(R.string.add);
		}
		// Must run before the mode block below, because it finds the views and fills them from the
		// chosen record.
		InitViews();
		if (GlobalUtil.OLDVERSION) {
			Version = oldVersion;
		}
		// Applies the starting mode; this also resets totle to 0 for host mode or 1 for UID mode,
		// replacing the count SetDefaultValue loaded from preferences.
		if (ADDMODE==2) {
			findViewById(R.id.ip_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.port_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.user_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.pass_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.channels_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.uid_layout).setVisibility(View.GONE);
			totle = 0;
		}else if (ADDMODE==1) {
			findViewById(R.id.ip_layout).setVisibility(View.GONE);
			findViewById(R.id.port_layout).setVisibility(View.GONE);
			findViewById(R.id.user_layout).setVisibility(View.GONE);
			findViewById(R.id.channels_layout).setVisibility(View.GONE);
			findViewById(R.id.uid_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.pass_layout).setBackgroundResource(R.drawable.blog_bg_list_below);
			totle = 1;
		}
	}
	/**
	 * Ends the screen without saving and returns a result matching the caller: result 1 with a
	 * ListActivity Intent for the list callers and code 3, result 1 with the record name from
	 * preferences for the info screen, and no result otherwise. Every path returns true, so
	 * onKeyDown treats the key as handled.
	 */
	private boolean Back() {
		if (comefrom == GlobalUtil.fromLoad || comefrom == GlobalUtil.frompad) {
			Intent mIntent = new Intent(Settings.this, ListActivity.class);
			Settings.this.setResult(1, mIntent);
			Settings.this.finish();
		}else if(comefrom == 3){
			Intent mIntent = new Intent(Settings.this, ListActivity.class);
			Settings.this.setResult(1, mIntent);
			Settings.this.finish();
		}else {
			if (comefrom == GlobalUtil.fromInfo) {
				Intent mIntent = new Intent(Settings.this, MainTab2.class);
				String record = settings.getString(SET_RECORDNAME, "");
				mIntent.putExtra("current", record);
				Settings.this.setResult(1, mIntent);
				Settings.this.finish();
			}else {
				Settings.this.finish();
			}
		}
		return true;
	}
	/**
	 * Copies the form into preferences, then returns result 2 with the typed name in "current".
	 */
	private void Saveing() {
		RestoreValue();
		String record = recordEdit.getText().toString();
		Intent mIntent = new Intent(Settings.this, ListActivity.class);
		mIntent.putExtra("current", record);
		Settings.this.setResult(2, mIntent);
		Settings.this.finish();
	}
	String autoString;
	/**
	 * Returns result 2 carrying autoString as the current record name instead of the form's name.
	 */
	private void Saveingauto() {
		Intent mIntent = new Intent(Settings.this, ListActivity.class);
		mIntent.putExtra("current", autoString);
		Settings.this.setResult(2, mIntent);
		Settings.this.finish();
	}
	/**
	 * Fills the form from preferences when gengxin is true, mapping the stored channel count to a
	 * spinner index: 1→1, 4→2, 8→3, 16→4, 24→5, 32→6, any other value→0 (automatic). For example,
	 * a stored count of 16 selects index 4 ("16CHs").
	 */
	private void SetDefaultValue(int m_iCurChannelIndex) {
		gengxin = getIntent().getBooleanExtra("gengxin", true);
		if (gengxin) {
			usernameEdit.setText(settings.getString(SET_USERNAME, ""));
			
			passworldEdit.setText(settings.getString(SET_PASSWORLD, ""));
			
			serverEdit.setText(settings.getString(SET_SERVER, ""));
			int myport = settings.getInt(SET_PORT, 0);
			portEdit.setText(Integer.toString(myport));
			totle = settings.getInt(SET_TOTALCOUNT, 0);
			if (totle == 1) {
				channelSpinner.setSelection(1);
			}else if (totle == 4) {
				channelSpinner.setSelection(2);
			}else if (totle == 8) {
				channelSpinner.setSelection(3);
			}else if (totle == 16) {
				channelSpinner.setSelection(4);
			}else if (totle == 24) {
				channelSpinner.setSelection(5);
			}else if (totle == 32) {
				channelSpinner.setSelection(6);
			}else {
				channelSpinner.setSelection(0);
			}
			// Once the form is filled from a record, the mode button is hidden so the mode cannot
			// change under the loaded values.
			enterTypeButton.setVisibility(View.GONE);
		}
		// A "UID" extra is split on "|" as name-and-host, port, user, password; "cam|80|admin"
		// sets the name and host to "cam", the port to "80" and the user to "admin", and leaves
		// the password as it was.
		String uid = getIntent().getStringExtra("UID");
		if (uid != null && !uid.equals("")) {
			String[] infoArray = split(uid, "|");
			if (infoArray != null) {
				if (infoArray.length > 0) {
					recordEdit.setText(infoArray[0]);
					serverEdit.setText(infoArray[0]);
				}
				if (infoArray.length > 1) {
					portEdit.setText(infoArray[1]);
				}
				if (infoArray.length > 2) {
					usernameEdit.setText(infoArray[2]);
				}
				if (infoArray.length > 3) {
					passworldEdit.setText(infoArray[3]);
				}
			}
			enterTypeButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 分割String
	 * @param source 字符串
	 * @param splitsign 分割标记
	 */
    public static String[] split(String source, String splitsign)
    {
        // Splits on every occurrence of splitsign and keeps empty pieces, so "a||b" gives ["a",
        // "", "b"] and "a|" gives ["a", ""]; a source without the separator gives a one-element
        // array, and a null argument gives null.
        if (source == null || splitsign == null)
            return null;

        ArrayList<String> result = new ArrayList<String>();
        for (; ; )
        {
            int index = source.indexOf(splitsign);
            if (index == -1)
            {
                result.add(source);
                break;
            }

            result.add(source.substring(0, index));
            source = source.substring(index + splitsign.length());
        }

        return result.toArray(new String[result.size()]);
    }
	private void InitViews() {
		// Original record name; UpdateRecord at the end of this method loads that record into the
		// form.
		current1 = getIntent().getStringExtra("current");
		usernameEdit = (EditText)findViewById(R.id.set_username);
		passworldEdit = (EditText)findViewById(R.id.set_passworld);
		serverEdit = (EditText)findViewById(R.id.set_server);
		portEdit = (EditText)findViewById(R.id.set_port);
		channelSpinner = (Spinner)findViewById(R.id.set_chanCount);
		uidEdit = (EditText)findViewById(R.id.uidedit);
		// The seven spinner entries: index 0 is the automatic label and indexes 1 to 6 are the
		// fixed counts that ChannelItemSelectedListener turns into totle.
		String[] channelList = new String[7];
		for (int i = 0; i < 7; i++) {
			if (i == 0) {
				channelList[i] = getResources().getText(R.string.zidong).toString();
			}else if (i == 1) {
				channelList[i] = "1CHs";
			}else if (i == 2) {
				channelList[i] = "4CHs";
			}else if (i == 3) {
				channelList[i] = "8CHs";
			}else if (i == 4) {
				channelList[i] = "16CHs";
			}else if (i == 5) {
				channelList[i] = "24CHs";
			}else if (i == 6) {
				channelList[i] = "32CHs";
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(Settings.this, android.R.layout.simple_spinner_item, channelList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(adapter);
		channelSpinner.setSelection(0);
		// With the TSEE flag the spinner starts on one channel instead of automatic.
		if (GlobalUtil.TSEE) {
			channelSpinner.setSelection(1);
		}
		channelSpinner.setOnItemSelectedListener(new ChannelItemSelectedListener());
		recordEdit = (EditText)findViewById(R.id.record_name);
		usernameEdit.setSingleLine();
		passworldEdit.setSingleLine();
		serverEdit.setSingleLine();
		portEdit.setSingleLine();
		recordEdit.setSingleLine();
		uidEdit.setSingleLine();
		// Masks the password as it is typed.
		passworldEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		playButton = (Button)findViewById(R.id.play_dele);
		
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rejects names containing any character of recordBuf; since the set is written
				// with spaces between the characters, a space in the name is rejected too, and so
				// is any period.
				String record = recordEdit.getText().toString();
				String recordBuf = "\" \\ / : * ? < > | .";
				for (int i = 0; i < record.length(); i++) {
					if (recordBuf.indexOf(record.charAt(i))>= 0) {
						Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (record.length() == 0) {
					Toast.makeText(Settings.this, R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show();
				}else if (serverEdit.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
				}else if (portEdit.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				}else if (!portEdit.getText().toString().matches("\\d{1,5}") || Integer.parseInt(portEdit.getText().toString())>65535) {
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				}else {
					EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
					assert(deviceMgr.isLoaded());
					// Updates the record if the name already exists, otherwise creates it; in both
					// cases the form values are copied in and the store is saved under that name
					// before Saveing closes the screen.
					EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
					if (info != null) {
						setValuesToDeviceInfo(info);
						deviceMgr.saveStore(record);
					} else {
						int myport = 100;
						if (portEdit.getText().toString().length() == 0) {
						} else {
							try {
								myport = Integer.parseInt(portEdit.getText().toString());
							} catch (Exception e) {
							}
						}
						info = deviceMgr.createDeviceInfo(record);
						setValuesToDeviceInfo(info);
						info.setPort(myport);
						deviceMgr.saveStore(record);
					}
					Saveing();
				}
			}
		});
		//先影藏play按钮
		playButton.setVisibility(View.GONE);
		// The save button runs saveInfo, which validates the form and either writes the record or
		// starts channel detection.
		check = (Button)findViewById(R.id.save_dele);
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInfo();
			}
		});
		enterTypeButton=(Button)findViewById(R.id.addtype_button);
		enterTypeButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Switches between host mode (2) and UID mode (1), swaps the visible rows, sets
				// totle to 0 or 1 to match, and clears every field so no values carry across
				// modes.
				if (ADDMODE==2) {
					ADDMODE=1;
				}else if (ADDMODE==1) {
					ADDMODE=2;
				}
				if (ADDMODE==2) { 
					findViewById(R.id.ip_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.port_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.user_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.pass_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.channels_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.uid_layout).setVisibility(View.GONE);
					totle = 0;
					enterTypeButton.setText(R.string.enter_type_tutk);
				}else if (ADDMODE==1) {
					findViewById(R.id.ip_layout).setVisibility(View.GONE);
					findViewById(R.id.port_layout).setVisibility(View.GONE);
					findViewById(R.id.user_layout).setVisibility(View.GONE);
					findViewById(R.id.channels_layout).setVisibility(View.GONE);
					findViewById(R.id.uid_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.pass_layout).setBackgroundResource(R.drawable.blog_bg_list_below);
					totle = 1;
					enterTypeButton.setText(R.string.enter_type_p2p);
				}
				usernameEdit.setText("");
				passworldEdit.setText("");
				serverEdit.setText("");
				portEdit.setText("");
				recordEdit.setText("");
				uidEdit.setText("");				
			}
		});
		// Loads current1 into the form; this runs last because it needs every view found above.
		UpdateRecord(current1);
	}
	
	/**
	 * Validates the form, then either saves the record and finishes or, when the channel count is
	 * automatic, hands over to JudChannel and returns; in that case the handler's message 3
	 * completes the same save.
	 */
	private void saveInfo(){
		String record = recordEdit.getText().toString();
		// Unlike the play button's set this one leaves out the period; a period is only rejected
		// as the first or last character below, so "a.b" is accepted and ".ab" is not.
		String recordAb = "\" \\ / : * ? < > | ";
		for (int i = 0; i < record.length(); i++) {
			if (recordAb.indexOf(record.charAt(i))>= 0) {
				Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (record.length() == 0) {
			Toast.makeText(Settings.this, R.string.IDS_Error_RecordNameNull, Toast.LENGTH_SHORT).show();
		} else {
			// Reached only with a non-empty name, so indexing the first and last characters is
			// within range.
			String st1 = record.toCharArray()[0]+"";
			String st2 = record.toCharArray()[record.toCharArray().length-1]+"";
			if (st1.equals(".") || st2.equals(".")) {
				Toast.makeText(Settings.this, R.string.jiluerror, Toast.LENGTH_SHORT).show();
				return;
			}
			if (ADDMODE==2) {
				if (serverEdit.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
					return;
				}else if (portEdit.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
					return;
				}else if (!portEdit.getText().toString().matches("\\d{1,5}") || Integer.parseInt(portEdit.getText().toString()) > 65535) {
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
					return;
				}
			}else if (ADDMODE==1) {
				String UID = uidEdit.getText().toString();
				if (UID == null || UID.length() <= 0) {
					Toast.makeText(Settings.this, R.string.uid_null, Toast.LENGTH_SHORT).show();
					return ;
				}
				// A UID shorter than 20 characters is refused before any duplicate check.
				if (UID.length() < 20) {
					Toast.makeText(Settings.this, R.string.uid_err, Toast.LENGTH_SHORT).show();
					return ;
				}
				String passWord = passworldEdit.getText().toString();
				if (passWord == null || passWord.length() <= 0) {
					Toast.makeText(Settings.this, R.string.password_null, Toast.LENGTH_SHORT).show();
					return ;
				}
			}
			// Editing path: for a UID record, sameDevice is given current1 so the record being
			// edited is not counted as its own duplicate.
			if (comefrom == GlobalUtil.fromInfo) {
				EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
				assert(deviceMgr.isLoaded());
				if (ADDMODE==1) {
					boolean isSameDevice = deviceMgr.sameDevice(record,uidEdit.getText().toString(), current1);
					if (isSameDevice) {
						Toast.makeText(Settings.this, R.string.same_uid, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Same name: with an automatic count the probe runs first and the handler saves
				// later; otherwise the stored record is updated in place.
				if (record.equals(current1)) {
					if (totle <= 0) {
						JudChannel();
						return;
					}
					updateDeviceInfo(record);
				} else {
					// Renamed: the new name must not exist yet; the old record is then removed and
					// a new one created under the new name.
					EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
					if (info != null) {
						Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show();
						return;
					} else {
						if (totle <= 0) {
							JudChannel();
							return;
						}
						deviceMgr.removeDeviceInfo(current1);
						info = deviceMgr.createDeviceInfo(record);
						setValuesToDeviceInfo(info);
						deviceMgr.saveStore(record);
					}
				}
				// After a rename, the image and video folders kept under the old name on external
				// storage are renamed to follow the record.
				if (!record.equals(current1)) {
					File ImageFile;
					File VideoFile;
					ImageFile = new File("/sdcard/ImageSave/"+current1+"/");
					VideoFile = new File("/sdcard/VideoSave/"+current1+"/");
					if (ImageFile.exists()) {
						File newImageFile = new File("/sdcard/ImageSave/"+record+"/");
						ImageFile.renameTo(newImageFile);
					}
					if (VideoFile.exists()) {
						File newVideoFile = new File("/sdcard/VideoSave/"+record+"/");
						VideoFile.renameTo(newVideoFile);
					}
				}
				Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD, Toast.LENGTH_SHORT).show();
				Intent mIntent = new Intent(Settings.this, MainTab2.class);
				// The new name is kept in GlobalUtil.infoRecode and returned to MainTab2 as
				// "current" with result 1.
				GlobalUtil.infoRecode = record;
				mIntent.putExtra("current", record);
				Settings.this.setResult(1, mIntent);
				Settings.this.finish();
			} else {
				// Adding path: refuses a name that already exists and, in UID mode, a UID already
				// used by another record; an empty exclusion name makes sameDevice check against
				// all records.
				EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
				assert(deviceMgr.isLoaded());
				EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
				if (info != null) {
					Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (ADDMODE==1 && deviceMgr.sameDevice(record, uidEdit.getText().toString(), "")) {
						Toast.makeText(Settings.this, R.string.same_uid, Toast.LENGTH_SHORT).show();
						return;
					}
					if (totle <= 0) {
						JudChannel();
						return;
					}
					if (totle > 0) {
						Log.e("", "set record list");
						// Port defaults to 100 when the field is empty or not a number; host mode
						// has already validated it, so that default matters only in UID mode,
						// where the field is blank.
						int myport = 100;
						if (portEdit.getText().toString().length() == 0) {
						} else {
							try {
								myport = Integer
										.parseInt(portEdit.getText().toString());
							} catch (Exception e) {
							}
						}
						info = deviceMgr.createDeviceInfo(record);
						setValuesToDeviceInfo(info);
						info.setPort(myport);
						deviceMgr.saveStore(record);
						// Remembers the new record's name in preferences before returning result 1
						// to the list.
						SharedPreferences.Editor PE = settings.edit();
						PE.putString(SET_RECORDNAME, record);
						PE.commit();
						int newpos = deviceMgr.size() - 1;
						SetRecordList(newpos);
						Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD,Toast.LENGTH_SHORT).show();
						Intent mIntent = new Intent(Settings.this, ListActivity.class);
						Settings.this.setResult(1, mIntent);
						Settings.this.finish();
					}
				}
			}
		}
	}
	/**
	 * Asks for confirmation before overwriting a record of the same name; OK writes the form over
	 * the stored record, Cancel does nothing.
	 */
	private void ShowDialog(final String record) {
		AlertDialog mAlert = new AlertDialog.Builder(Settings.this)
		.setMessage(R.string.IDS_DupRecord)
		.setPositiveButton(R.string.IDS_Btn_OK,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				updateDeviceInfo(record);
				Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD,
						Toast.LENGTH_SHORT).show();
			}
		}).setNegativeButton(R.string.IDS_Dispos, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
			}
		}).show();
	}
	/**
	 * Starts channel detection: shows the progress dialog, runs the probe on a worker thread, and
	 * starts a one-second timer that reports failure after 30 ticks. Results reach the handler as
	 * message 3 (count found) or 4 (failure).
	 */
	private void JudChannel() {
		getChannel = true;//自动获取的时候为true
		if (zoomProgressDialog1 == null) {
			zoomProgressDialog1 = ProgressDialog.show(Settings.this,getText(R.string.wait) ,
					getText(R.string.get_channel), true);
		} else {
			zoomProgressDialog1.show();
		}
		new Thread() {
			public void run() {
				// Looks up the typed host through getEVideoConn; "domainnotexist" falls back to a
				// direct TCP probe of the typed host, "offline" or "limiteddevice" fails at once,
				// a supported entry with a UID uses the UID session, and any other entry probes
				// the returned address with the typed port.
				boolean isEVideo = getEVideoConn.setVideoInfo(serverEdit.getText().toString());
				if (isEVideo){
					eVideoInfo = getEVideoConn.getVideoInfo();
					if (eVideoInfo[0].equals("domainnotexist")){
						newSend = false;
						getchanMode = 2;
						getChannelrun(serverEdit.getText().toString(),portEdit.getText().toString());
					}else if (eVideoInfo[0].equals("offline") || eVideoInfo[0].equals("limiteddevice")){
						handler.sendEmptyMessage(4);
					} else if (eVideoInfo[5].equals("support")&& eVideoInfo[6].length()>0){//用UID去连接
						getchanMode = 1;
						getChanelrunByUID(eVideoInfo[6], passworldEdit.getText().toString());
					}else{
						newSend = false;
						getchanMode = 2;
						getChannelrun(eVideoInfo[1],portEdit.getText().toString());
					}
				} else{
					// The lookup did not succeed, so the typed host and port are probed directly
					// over TCP.
					newSend = false;
					getchanMode = 2;
					getChannelrun(serverEdit.getText().toString(),portEdit.getText().toString());
				}
			}
		}.start();
		// The first tick runs at once and then every second, so the 30th tick fires after about 29
		// seconds; a probe that ends without sending a message is still closed out by this failure
		// report.
		Timer timer = new Timer();
		getChannelTime = 0;
		timer.schedule(new TimerTask() {
			public void run() {
				// Once the probe has finished and cleared getChannel, the timer cancels itself.
				if (!getChannel) {
					timer.cancel();
				}
				getChannelTime++;
				if (getChannelTime == 30) {
					handler.sendEmptyMessage(4);
					timer.cancel();
				}
			}
		}, 0, 1000L);
	}
	@SuppressWarnings("unused")
	private void ClearAll() {
		usernameEdit.setText("");
		passworldEdit.setText("");
		serverEdit.setText("");
		portEdit.setText("");
		recordEdit.setText("");
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert(deviceMgr.isLoaded());
		int count = deviceMgr.size();
		if (count <= 0) {
			String[] channelList = new String[0];
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(Settings.this, android.R.layout.simple_spinner_item, channelList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}else {
			SetRecordList(-1);
		}
	}

	private void SetRecordList(int position) {
	}
	private void RestoreValue() {
		UpdateSharePreference();
	}
	/**
	 * Writes the form into preferences; the port becomes 100 when the field is empty or not a
	 * number, so "" and "abc" both store 100, and the default channel is always stored as 0.
	 */
	private void  UpdateSharePreference() {
		SharedPreferences.Editor mEditor = settings.edit();
		mEditor.putString(SET_USERNAME, usernameEdit.getText().toString());
		mEditor.putString(SET_PASSWORLD, passworldEdit.getText().toString());
		mEditor.putString(SET_SERVER, serverEdit.getText().toString());
		int myport = 100;
		String server_port = portEdit.getText().toString();
		if (server_port.length() == 0) {
		}else {
			try {
				myport = Integer.parseInt(portEdit.getText().toString()) ;
			} catch (Exception e) {
			}
		}
		mEditor.putInt(SET_PORT, myport);
		mEditor.putInt(SET_DEFALTCHANNEL, 0);
		mEditor.putInt(SET_TOTALCOUNT, totle);
		mEditor.putInt(SET_DEFALTCHANNEL, 0);
		//以下保存的是基本信息
		mEditor.commit();
	}
	/**
	 * Shows the record name and passes the preference store and name to
	 * EyeDeviceManager.setToSettings before SetDefaultValue reads those preference keys back into
	 * the fields.
	 */
	private void UpdateRecord(String current) {
		recordEdit.setText(current);
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert(deviceMgr.isLoaded());
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(current);
		EyeDeviceManager.setToSettings(settings,current);
		int m_iCurChannelIndex = 0;
		if (info != null) {
			m_iCurChannelIndex = info.getChanDefault();
		}
		SetDefaultValue(m_iCurChannelIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item 1 leaves without saving; item 0 checks that host and port are filled and the
		// port is at most 65535, then saves through Saveing.
		switch (item.getItemId()) {
		case 1:{
			Back();
			break;
		}
		case 0:{
			if (serverEdit.getText().toString().length() == 0) {
				Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
				return false;
			}else if (portEdit.getText().toString().length() == 0) {
				Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				return false;
			}else if (portEdit.getText().toString().length() > 0 && Integer.parseInt(portEdit.getText().toString()) > 65535) {
				Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				return false;
			}
			Saveing();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key: if the form differs from what was loaded (editing) or holds any input
		// (adding), asks whether to save; OK runs saveInfo and Quit runs Back. Returning false
		// after showing the dialog leaves the screen open until the user chooses.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(ADDMODE == 2){
				if (gengxin && (
						(!recordEdit.getText().toString().equals(settings.getString(SET_RECORDNAME, ""))) ||
						(!usernameEdit.getText().toString().equals(settings.getString(SET_USERNAME, ""))) ||
						(!passworldEdit.getText().toString().equals(settings.getString(SET_PASSWORLD, ""))) ||
						!serverEdit.getText().toString().equals(settings.getString(SET_SERVER, "")) ||
						!portEdit.getText().toString().equals(Integer.toString(settings.getInt(SET_PORT, 0))) ||
						totle != settings.getInt(SET_TOTALCOUNT, 0))
					
						|| (
							!gengxin && (recordEdit.getText().toString().length() > 0 ||
										usernameEdit.getText().toString().length() > 0 ||
										passworldEdit.getText().toString().length() > 0 ||
										serverEdit.getText().toString().length() > 0 ||
										portEdit.getText().toString().length() > 0  ||
										totle != 0))) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this)
													.setTitle(R.string.save_info_tips)
													.setPositiveButton(R.string.IDS_Btn_OK,
																		new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,
																	int which) {
																saveInfo();
															}
														}).setNegativeButton(R.string.IDS_Btn_Quit,
																			new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,
																	int which) {
																Back();
															}
														});
					dialog.show();
					return false;
				} else {
					return Back();
				}
			}else if(ADDMODE == 1){
				// In UID mode the grouping of the conditions means a non-empty password alone
				// brings up the prompt, whatever gengxin is.
				if (gengxin && ((!recordEdit.getText().toString()
						.equals(settings.getString(SET_RECORDNAME, ""))) ||
						(!uidEdit.getText().toString().equals(settings.getString(SET_UID, ""))) ||
						(!passworldEdit.getText().toString().equals(settings.getString(SET_PASSWORLD, "")))) || (!gengxin && (recordEdit.getText().toString().length() > 0 ||
										uidEdit.getText().toString().length() > 0)) || (passworldEdit.getText().toString().length() > 0)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(Settings.this).setTitle(R.string.save_info_tips)
							.setPositiveButton(R.string.IDS_Btn_OK,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
													saveInfo();
											}
											}).setNegativeButton(R.string.IDS_Btn_Quit,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																int which) {
															Back();
														}
													});
					dialog.show();
					return false;
				} else {
					return Back();
				}
			}else{
				return Back();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * State for the relay lookup in autoSocket: the decoded address and port, the last message
	 * code, and the 56-byte request and reply layouts.
	 */
	String autoIp;
	String autoPass;
	String autoUser;
	long getIp;
	BigInteger getIpp;
	int getport;
	int iMessage;
	byte[] userID;
	InputStream mReceInput;
	/**
	 * Request sections copied into bytes 44 to 55 of every request; getauto replaces ip with the
	 * address bytes from a successful reply.
	 */
	byte[] ip = new byte[4];
	byte[] mobilePort = new byte[2];
	byte[] Reserve = new byte[6];
	/**
	 * Port used for all three relay servers, which autoSocket tries in the order listed.
	 */
	int DVRSVRPORT = 8888;
	String DVRSVRURL1 = "www.relay1.example";
	String DVRSVRURL2 = "www.relay2.example";
	String DVRSVRURL3 = "203.0.113.10";
	/**
	 * Receives one 56-byte reply; getauto reads it.
	 */
	byte[] recv = new byte[56];

	/**
	 * Encodes n least significant byte first: 64 gives {0x40, 0, 0, 0} and 0x01020304 gives {4, 3,
	 * 2, 1}.
	 */
	private byte[] toLH(int n) {
		byte[] b = {(byte)(n & 0xff), (byte)(n >> 8 & 0xff), (byte)(n >> 16 & 0xff), (byte)(n >> 24 & 0xff)};
		return b;
	}

	/**
	 * Reads the first four bytes least significant first, the inverse of toLH: {0x40, 0, 0, 0}
	 * gives 64. The AV reply's channel count is read this way, so a buffer starting {4, 0, 0, 0}
	 * gives 4.
	 */
	public int bytes2int(byte[] b) {
		int mask = 0xff;
		int res = 0;
		for (int i = 0; i < 4; i++) {
			res <<= 8;
			int temp = b[3 - i] & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Reads two bytes least significant first into a signed short: {0x90, 0x1F} gives 8080, while
	 * values above 32767 come out negative, so {0xFF, 0xFF} gives -1.
	 */
	public short bytes2short(byte[] b) {
		short mask = 0xff;
		short res = 0;
		for (int i = 0; i < 2; i++) {
			res <<= 8;
			short temp = (short)(b[1 - i] & mask);
			res |= temp;
		}
		return res;
	}

	/**
	 * Builds a long from up to eight bytes; with asc true the last byte is most significant,
	 * otherwise the first is. {1, 2} gives 513 with asc and 258 without, and an empty array gives
	 * 0.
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
				r |= (buf[i] & 0xff);
			}
		} else {
			for (int i = 0; i < buf.length; i++) {
				r <<= 8;
				r |= (buf[i] & 0xff);
			}
		}
		return r;
	}

	public boolean change() {
		long ip4 = getIp >> 24;
		long ip3 = getIp >> 16 & 0xffL;
		long ip2 = getIp >> 8 & 0xffL;
		long ip1 = getIp & 0xffL;
		autoIp = String.format("%d.%d.%d.%d", ip1, ip2, ip3, ip4);
		return true;
	}

	//解析服务器返回的IP和端口
	private boolean getauto() {
		// Only a reply whose first four bytes decode to message code 36 is parsed: bytes 44 to 47
		// become the address and bytes 48 to 49 the port; any other code returns false.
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
			return change();
		}
		return false;
	}

	//依次尝试三个服务器
	public boolean autoSocket(String userid) {
		// Sends one 56-byte request to each relay in turn until one exchange completes without an
		// IOException: bytes 0 to 3 carry code 64, bytes 4 onward the user id, then the ip, port
		// and reserve sections. A user id over 40 bytes runs into the address bytes, and one over
		// 52 makes arraycopy throw an exception these handlers do not catch. The result is true
		// only when a reply parses.
		boolean result = false;
		iMessage = 64;
		userID = userid.getBytes();
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(DVRSVRURL1, DVRSVRPORT), 10000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(30000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			byte[] b = new byte[56];
			byte[] temp = toLH(iMessage);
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
			result = getauto();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(DVRSVRURL2, DVRSVRPORT), 10000);
				socket.setKeepAlive(true);
				socket.setSoTimeout(30000);
				m_Input = socket.getInputStream();
				m_Output = socket.getOutputStream();
				byte[] b = new byte[56];
				byte[] temp = toLH(iMessage);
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
				result = getauto();
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(DVRSVRURL3, DVRSVRPORT), 10000);
					socket.setKeepAlive(true);
					socket.setSoTimeout(30000);
					m_Input = socket.getInputStream();
					m_Output = socket.getOutputStream();
					byte[] b = new byte[56];
					byte[] temp = toLH(iMessage);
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
					result = getauto();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public String getHost2(String mHost){
		// Only with the ESHIJIE flag: the part of the host before the first dot (all of it if
		// there is none) is sent as a name to two HTTP lookup services in turn; the first 200
		// reply whose body is not exactly one character is returned, otherwise the host comes back
		// unchanged. "cam.example.net" is looked up as "cam".
		if (GlobalUtil.ESHIJIE) {
			Log.e("usingGetHost2", "mHost="+mHost);
			int pos = mHost.indexOf(".");
			String hostHead = mHost;
			if(pos != -1){
				hostHead = mHost.substring(0, pos);
			}
			HttpGet getMethod_1 = new HttpGet("http://www.lookup1.example/getip.php?name="+hostHead);
			HttpGet getMethod = new HttpGet("http://www.lookup2.example/getip.php?name="+hostHead);
			try {
				HttpClient httpClient_1 = new DefaultHttpClient();
				HttpResponse response_1 = httpClient_1.execute(getMethod_1);
				int resCode_1 = response_1.getStatusLine().getStatusCode();
				Log.i("ANVTest", "resCode = "+resCode_1);
				if(resCode_1 == 200){
					String dns_1 = EntityUtils.toString(response_1.getEntity());
					if (dns_1.length() != 1) {
						Log.e("usingGetHost2", "return "+dns_1);
						return dns_1;
					}
				}
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(getMethod);
				Log.i("ANVTest", "resCode = "+response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode() == 200){
					String dns = EntityUtils.toString(response.getEntity());
					if (dns.length() != 1) {
						Log.e("usingGetHost2", "return "+dns);
						return dns;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.e("usingGetHost2", "return "+mHost);
			return mHost;
		} else {
			return mHost;
		}
	}
	
	/**
	 * Reset at the start of each TCP probe.
	 */
	boolean isLoginErr = false;
	private void getChanelrunByUID(String uid,String passWord){
		// UID probe: initializes IOTC if isInit is not 0 and AV if isInit is negative, connects by
		// UID, starts an AV client as "admin" with a 20-second timeout, sends IO control 808 with
		// the big-endian value 1, and waits up to 10 seconds for a reply. A positive count in a
		// type 809 reply becomes totle and triggers message 3.
		int ret = IOTCAPIs.isInit();
		if (ret != 0){
			ret = IOTCAPIs.init();
		}
		System.out.printf("IOTC_Initialize() ret = %d\n", ret);
		if (ret != 0)
        {
            System.out.printf("IOTCAPIs_Device exit...!!\n");
            ClientErr();
        }else{
        	int n = AVAPIs.isInit();
    		if (n < 0){
    			n = AVAPIs.init();
    		}
        	System.out.printf("AVAPIs.avInitialize(3) [%d]\n", n);
        	if(n<0){
        		ClientErr();
        	}else{
        		 sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
                 System.out.printf("Step 2: call IOTC_Connect_ByUID(%s).......\n", uid);
                                   
                 if (sid < 0){
                     ClientErr();
                 }else{
                 	 long[] srvType = new long[1];
                     avIndex = AVAPIs.avClientStart(sid, "admin", passWord, 20*1000, srvType, 0);
                     System.out.printf("Step 3: call avClientStart(%d).......\n", avIndex);
                     if (avIndex < 0)
                     {
                         System.out.printf("avClientStart failed[%d]\n", avIndex);
                         ClientErr();
                     }else{
                     	 // If sending fails, or the reply has another type, no message is sent and
                     	 // JudChannel's timer reports the failure.
                     	 int result = AVAPIs.avSendIOCtrl(avIndex, 808,
								int2bytes(1), 4);
						 if (result < 0) {
							Log.e("", "get channel count err");
						 }else{
							 int[] retType = new int[1];
							 byte[] buffer = new byte[1024];
							 n = AVAPIs.avRecvIOCtrl(avIndex, retType, buffer, buffer.length,
									10000);
							 if (n < 0) {
								Log.e("", "get channel count err");
								ClientErr();
							 }else{
								 if (retType[0] == 809) {
									    int channelCount = bytes2int(buffer);
										Log.e("", "updata channelCount:" + channelCount);
										if(channelCount> 0){
											totle = channelCount;
											closeTUTK();
											getChannel = true;
											handler.sendEmptyMessage(3);
										}else{
											ClientErr();
										}
								 }
							 }
						 }
                     }
                 }
        	}
        }
	}
	
	/**
	 * P2P 获取通道数
	 */
	@Override
	public void onConnect(final int sid) {
		// Callback from IOTCAPIs with a session id; runs the same AV steps as getChanelrunByUID on
		// a new thread, since those calls block, using the password in the form at that moment.
		new Thread() {
			public void run() {
				System.out.printf("Step 2: call IOTC_Connect_ByUID(%s).......\n", sid);
				if (sid < 0){
					ClientErr();
				}else{
					long[] srvType = new long[1];
					avIndex = AVAPIs.avClientStart(sid, "admin", passworldEdit.getText().toString(), 
													20*1000, srvType, 0);
					System.out.printf("Step 3: call avClientStart(%d).......\n", avIndex);
					if (avIndex < 0)
					{
						System.out.printf("avClientStart failed[%d]\n", avIndex);
						ClientErr();
					}else{
						int result = AVAPIs.avSendIOCtrl(avIndex, 
															808,
															int2bytes(1), 4);
						if (result < 0) {
							Log.e("", "get channel count err");
						}else{
							int[] retType = new int[1];
							byte[] buffer = new byte[1024];
							int n = AVAPIs.avRecvIOCtrl(avIndex, retType, buffer,
																buffer.length,10000);
							if (n < 0) {
								Log.e("", "get channel count err");
								ClientErr();
							}else{
								if (retType[0] == 809) {
									int channelCount = bytes2int(buffer);
									Log.e("", "updata channelCount:" + channelCount);
									if(channelCount> 0){
										totle = channelCount;
										closeTUTK();
										getChannel = true;
										handler.sendEmptyMessage(3);
									}else{
										ClientErr();
									}
								}
							}
						}
					}
				}
			}
		}.start();
	}
	/**
	 * 将一个int型的数按高位在前转换成byte数组
	 */
	public static byte[] int2bytes(int num){
		// Encodes num most significant byte first, the opposite order to toLH: 1 gives {0, 0, 0,
		// 1} and 0x01020304 gives {1, 2, 3, 4}.
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) (num >>> offset);
		}
		return byteNum;
	}
	
	/**
	 * Closes the UID session, then reports failure to the handler.
	 */
	private void ClientErr(){
		closeTUTK();
		handler.sendEmptyMessage(4);
	}
	
	/**
	 * Stops the AV client and closes the IOTC session using the handles stored in avIndex and sid.
	 */
	private void closeTUTK(){//close session connect
		Log.e("", "ClientErr");
		AVAPIs.avClientStop(avIndex);
		System.out.printf("avClientStop OK\n");

		IOTCAPIs.IOTC_Session_Close(sid);
		System.out.printf("IOTC_Session_Close OK\n");
	}
	
	/**
	 * TCP probe: resolves the host first so an unknown name fails at once, connects with a
	 * 20-second timeout and a 10-second read timeout, sends the login, then feeds each read of up
	 * to 1448 bytes to the receive queue until getChannel is cleared or the stream ends.
	 */
	public void getChannelrun(String host, String port) {
		getchanMode = 1;
		getChannel = true;
		//没有判断host是否为IP格式的
		try {
			InetAddress inet = InetAddress.getByName(host);
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
			handler.sendEmptyMessage(4);
			return;
		}
		boolean errHappen = false;
		isLoginErr = false;
		try {
			// Empties the receive queue so bytes from an earlier probe are not parsed again.
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex = 0;
			socket = new Socket();
			socket.connect(new InetSocketAddress(host,Integer.parseInt(port)),20000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			SendUserPass();
			tempBuf = new byte[1448];
			while (getChannel) {
				int iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:"+iGetLength);
				if (iGetLength == -1 ) {
					Log.e("", "data = -1");
					handler.sendEmptyMessage(4);
					break;
				}else {
					OnReceiveDataPackage(tempBuf,iGetLength);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			errHappen =true;
			handler.sendEmptyMessage(4);
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e("", "io ex:"+e1.getMessage());
			errHappen =true;
			// On "Connection reset by peer" newSend flips; when it turns true the probe is
			// repeated once with the four-part login. Starting from false, the first reset retries
			// and a second reset flips it back and stops.
			if (e1.getMessage() != null && e1.getMessage().toString().endsWith("Connection reset by peer")) {
				newSend = !newSend;
				if (newSend) {
					getChannelrun(host,port);
				}
			}
			handler.sendEmptyMessage(4);
		} catch (Exception e2) {
			errHappen =true;
			handler.sendEmptyMessage(4);
		}
		// Several failure messages can be sent for one error; the handler acts only on the first,
		// because it clears getChannel.
		if (errHappen) {
			handler.sendEmptyMessage(4);
			Log.e("", "errHappen");
		}
	}

	public byte[] tempBuf;
	/**
	 * Shuts down both directions and closes the socket, ignoring each failure, then sets it to
	 * null; the handler's message 4 reads a null socket as already closed.
	 */
	public void closeSocket() {
		if (socket != null) {
	        try {
	            socket.shutdownInput();
	        } catch (Exception e) {
	        }
	        try {
	            socket.shutdownOutput();
	        } catch (Exception e) {
	        }
	        try {
	            socket.close();
	        } catch (Exception e) {
	        }
	        socket = null;
	    }
	}

	OutputStream mSendOutput;

	/**
	 * Clears getChannelSucc, then writes the login in the format picked by Version and newSend:
	 * four separate parts in part order when newSend is true, otherwise one packet; the stream is
	 * flushed once the packets are written.
	 */
	private void SendUserPass() throws IOException {
		getChannelSucc = false;
		if (Version == newVersion || Version == 0) {//当确定不为旧版本时用新的方法
			if (newSend) {
				byte[][] data=EyeProtocolPacker.
					createUserPassPacketNewSend(usernameEdit.getText().toString(),passworldEdit.getText().toString(),new byte[]{1},OWSP_StreamType.OWSP_STREAM_MAIN,OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence);
				m_Output.write(data[0],0,data[0].length);
				m_Output.write(data[1],0,data[1].length);
				m_Output.write(data[2],0,data[2].length);
				m_Output.write(data[3],0,data[3].length);
				m_Output.flush();
			}else {
				byte[] data = EyeProtocolPacker.
				createUserPassPacket("", usernameEdit.getText().toString(),passworldEdit.getText().toString(),new byte[]{1},OWSP_StreamType.OWSP_STREAM_MAIN,OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence);
				m_Output.write(data,0,data.length);
				m_Output.flush();
			}
		}else {
			if (newSend) {
				byte[][] data = EyeProtocolPacker.
						createUserPassPacketNewSendOld(usernameEdit.getText().toString(),passworldEdit.getText().toString(),(byte)0,OWSP_StreamType.OWSP_STREAM_MAIN,OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence);
				m_Output.write(data[0],0,data[0].length);
				m_Output.write(data[1],0,data[1].length);
				m_Output.write(data[2],0,data[2].length);
				m_Output.write(data[3],0,data[3].length);
				m_Output.flush();
			}else {
				byte[] data = EyeProtocolPacker.
						createUserPassPacketOld("", usernameEdit.getText().toString(),passworldEdit.getText().toString(),(byte)0,m_sequence);
				m_Output.write(data,0,data.length);
				m_Output.flush();
			}
		}
	}
	
	/**
	 * Size in bytes of the packet header before each payload, and of each TLV header inside it.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	private int m_sequence = 1;
	private final int MAXSIZE = 10240;
	/**
	 * Receive queue of 30 × 10240 = 307200 bytes; unread bytes lie between m_DataBufReadIndex and
	 * m_DataBufWriteIndex.
	 */
	private byte[] data_Buf = new byte[30*MAXSIZE];// 数据队列
	OutputStream m_Output = null;
	InputStream m_Input = null;
	Socket socket = null;
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	/**
	 * Appends a read to the queue, first moving the unread bytes to the front when the append
	 * would pass the end, then parses packets while onReceive returns true and isSocket is set.
	 * Example: read 300000, write 307000 and 1448 new bytes makes 308448 > 307200, so 7000 unread
	 * bytes move to 0 and the write index ends at 8448.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength) {
		if (m_DataBufWriteIndex+iLength > 30*MAXSIZE) {// 队列满则从0开始
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;// 包括长度的尾巴的长度
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);// 拷贝进接收缓冲区
		m_DataBufWriteIndex += iLength;
		while (onReceive()) {
			if(!isSocket){
				break;
			}
		}
	}
	/**
	 * Decodes the login reply at the given queue offset and only logs whether result is 1; the
	 * channel count comes from the info reply instead.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) {
		TLV_V_LoginResponse loginRespond= null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
		if (loginRespond.result == 1) {
			Log.e("", "Login success");
		} else {
			Log.e("", "Login Fail");
		}
	}

	/**
	 * Takes the channel count from the device info reply and cuts the three text fields at their
	 * first NUL character, so "CAM" followed by zero bytes becomes "CAM". A positive count reports
	 * success, zero or less reports failure.
	 */
	public void OnDVSInforRequest(int iReadBeforeIndex) {
		TLV_V_DVSInfoRequest dvsinfo = null;
		try {
			dvsinfo = TLV_V_DVSInfoRequest.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4);
		}
		totle = dvsinfo.channleNumber;
		String companyId = new String(dvsinfo.companyIdentity);
		String deviceId = new String(dvsinfo.equipmentIdentity);
		String deviceName = new String(dvsinfo.equipmentName);
		
		if (companyId != null)
			System.out.println("companyId" + companyId);
		if (deviceId != null)
			System.out.println("deviceId" + deviceId);
		if (deviceName != null)
			System.out.println("deviceName" + deviceName);
		
		int index = companyId.indexOf(0);
		if (index != -1)
			companyId = companyId.substring(0, index);
		index = deviceId.indexOf(0);
		if (index != -1)
			deviceId = deviceId.substring(0, index);
		index = deviceName.indexOf(0);
		if (index != -1)
			deviceName = deviceName.substring(0, index);
		
		deviceInfo = companyId + "|" + deviceId + "|" + deviceName;
		if (totle > 0) {
			handler.sendEmptyMessage(3);
		}else {
			handler.sendEmptyMessage(4);
		}	
		Log.e("", "m_iTotalCount:" + totle);
	}
	
	public void onChangeAutoStart(){
	}
	/**
	 * Runs on the thread that created the activity: 0 opens the options menu, 2 stops parsing and
	 * reports that the automatic step failed, 3 finishes a successful probe and saves, 4 ends a
	 * failed probe, and any other code resets totle and checks the host and port fields.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				
				Log.e("", "openOptionsMenu");
				openOptionsMenu();
			}else if (msg.what == 2) {
				if (zoomProgressDialog1 != null) {
					zoomProgressDialog1.dismiss();
				}
				isSocket = false;
				Toast.makeText(Settings.this, R.string.autoFail, Toast.LENGTH_SHORT).show();
			}else if(msg.what == 3){
				// With getchanMode 2, only the first success is used: getChannelSucc is set and
				// the socket closed so later replies are dropped.
				if (getchanMode == 2){
					if (getChannelSucc) {
						return;
					}
					getChannelSucc = true;
					closeSocket();
				}
				// Clearing getChannel here also cancels the timer and ends the read loop.
				if (getChannel) {
					if (zoomProgressDialog1 != null) {
						zoomProgressDialog1.dismiss();
					}
					getChannel = false;
					// In Arabic the count is placed before the text.
					String Language = Locale.getDefault().getLanguage();
					if(Language.equals("ar")){
						String text = "" + totle +":"+ getResources().getText(R.string.zidongchenggong);
						Toast.makeText(Settings.this, text,Toast.LENGTH_SHORT).show();
					}else{
						String text = getResources().getText(R.string.zidongchenggong)+":" + totle;
						Toast.makeText(Settings.this, text,Toast.LENGTH_SHORT).show();
					}
					// Shows the detected count; counts not in the list select index 6 ("32CHs"),
					// while the record itself is saved with the detected totle.
					if (totle == 1) {
						channelSpinner.setSelection(1);
					}else if (totle == 4) {
						channelSpinner.setSelection(2);
					}else if (totle == 8) {
						channelSpinner.setSelection(3);
					}else if (totle == 16) {
						channelSpinner.setSelection(4);
					}else if (totle == 24) {
						channelSpinner.setSelection(5);
					}else if (totle == 32) {
						channelSpinner.setSelection(6);
					}else{
						channelSpinner.setSelection(6);
					}
					// Repeats saveInfo's save now that totle holds the detected count: an edit
					// updates or renames the record and moves its folders, and an add creates the
					// record and returns to the list.
					String record = recordEdit.getText().toString();
					if (comefrom == GlobalUtil.fromInfo) {
						if (record.equals(current1)) {
							updateDeviceInfo(record);
						} else {
							EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
							assert(deviceMgr.isLoaded());
							EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
							if (info != null) {
								Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT)
										.show();
								return ;
							} else {
								deviceMgr.removeDeviceInfo(current1);
								info = deviceMgr.createDeviceInfo(record);
								setValuesToDeviceInfo(info);
								deviceMgr.saveStore(record);
							}
						}
						if (!record.equals(current1)) {
							File ImageFile;
							File VideoFile;
							ImageFile = new File("/sdcard/ImageSave/"+current1+"/");
							VideoFile = new File("/sdcard/VideoSave/"+current1+"/");
							if (ImageFile.exists()) {
								File newImageFile = new File("/sdcard/ImageSave/"+record+"/");
								ImageFile.renameTo(newImageFile);
							}
							if (VideoFile.exists()) {
								File newVideoFile = new File("/sdcard/VideoSave/"+record+"/");
								VideoFile.renameTo(newVideoFile);
							}
						}
						Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD,Toast.LENGTH_SHORT).show();
						Intent mIntent = new Intent(Settings.this, MainTab2.class);
						GlobalUtil.infoRecode = record;
						mIntent.putExtra("current", record);
						Settings.this.setResult(1, mIntent);
						Settings.this.finish();
						return;
					}else {
						//add new record
						EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
						assert(deviceMgr.isLoaded());
						EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
						if (info != null) {
							Toast.makeText(Settings.this, R.string.jilucfu, Toast.LENGTH_SHORT)
									.show();
						}else {
							Log.e("", "set record list");
							int myport = 100;
							if (portEdit.getText().toString().length() == 0) {
							} else {
								try {
									myport = Integer
											.parseInt(portEdit.getText()
													.toString());
								} catch (Exception e) {
								}
							}
							info = deviceMgr.createDeviceInfo(record);
							setValuesToDeviceInfo(info);
							deviceMgr.saveStore(record);
							SharedPreferences.Editor PE = settings.edit();
							PE.putString(SET_RECORDNAME, record);
							PE.commit();
							int newpos = deviceMgr.size() - 1;
							SetRecordList(newpos);
							Toast.makeText(Settings.this, R.string.IDS_SAVE_RECORD,
									Toast.LENGTH_SHORT).show();
							Intent mIntent = new Intent(Settings.this,ListActivity.class);
							Settings.this.setResult(1, mIntent);
							Settings.this.finish();
						}
					}
				}
				closeSocket();
			}else if (msg.what == 4) {
				// With getchanMode 2, a failure arriving after success, or after the socket was
				// closed, only dismisses the dialog; if the device reported an old version,
				// detection is restarted once with the old login format.
				if (getchanMode == 2){
					if (getChannelSucc || socket == null) {//socket == null ，表示已经执行了closeSocket
						if (zoomProgressDialog1 != null) {
							zoomProgressDialog1.dismiss();
						}
						return;
					}
					if (reGetChannel) {
						reGetChannel = false;
						JudChannel();
						return;
					}
				}
				// Only the first failure of a running probe shows the toast and closes the socket.
				if (getChannel) {
					if (zoomProgressDialog1 != null) {
						zoomProgressDialog1.dismiss();
					}
					getChannel = false;
					Toast.makeText(Settings.this,R.string.zidongshibai,Toast.LENGTH_SHORT).show();
					closeSocket();
				}
			}else {
				if (msg.what == 1) {
					onChangeAutoStart();
				}
				isSocket = true;
				totle = 0;
				if (serverEdit.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.servernull, Toast.LENGTH_SHORT).show();
				}else if (portEdit.getText().toString().length() == 0) {
					Toast.makeText(Settings.this, R.string.portnull, Toast.LENGTH_SHORT).show();
				}else if (portEdit.getText().toString().length() > 0 && Integer.parseInt(portEdit.getText().toString()) > 65535) {
					Toast.makeText(Settings.this, R.string.portError, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Parses one complete packet from the front of the queue and returns true so the caller tries
	 * the next; it returns false when fewer than 8 bytes or less than a full packet are buffered,
	 * on a bad length, or after an info reply.
	 */
	private boolean onReceive() {
		try {
			if (m_DataBufReadIndex == m_DataBufWriteIndex) {
				return false;
			}
			if (m_DataBufWriteIndex-m_DataBufReadIndex < OWSPACKETSIZE) {// 长度不够
				return false;
			}
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,
					m_DataBufReadIndex);
			// packet_length counts 4 bytes beyond the payload, so the payload is packet_length - 4
			// and a full packet needs packet_length - 4 + 8 buffered bytes; packet_length 20 means
			// 16 payload bytes and 24 bytes in all. Lengths below 4 or larger than the queue are
			// refused.
			if (m_head.packet_length < 4
					|| m_head.packet_length - 4 + OWSPACKETSIZE > data_Buf.length) {
				return false;
			}
			if (m_DataBufWriteIndex-m_DataBufReadIndex >= m_head.packet_length - 4
					+ OWSPACKETSIZE) {
				int iLeft = m_head.packet_length - 4;
				TLV_HEADER header;
				// Walks the TLVs in the payload; each is a 4-byte header plus tlv_len bytes. The
				// read index is moved past each TLV before the packet header is skipped, which is
				// why every TLV header is read at the read index plus 8.
				while (iLeft > TVLHEADERSIZE) {
					try {
						header = TLV_HEADER.deserialize(data_Buf,
								m_DataBufReadIndex + OWSPACKETSIZE);
					} catch (IOException e) {
						return false;
					}
					if (header.tlv_len < 0 || TVLHEADERSIZE + header.tlv_len > iLeft) {
						return false;
					}
					switch (header.tlv_type) {
					case 42: {
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;
					}
					// An info reply ends parsing by returning false, since the channel count has
					// been handled.
					case 70:
					case 71: {
						OnDVSInforRequest(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						System.out.println("返回通道");
						return false;
					}
					case 39:
					case 40: {
						Log.e("VERSION","Response");
						// A device below the required version makes the handler restart detection
						// with the old login format when the failure arrives.
						if (OnVersionInfoResponse(m_DataBufReadIndex+OWSPACKETSIZE+TVLHEADERSIZE) == -1) {
							reGetChannel = true;
							Version = oldVersion;
						}
						break;
					}
					default:
						break;
					}
					iLeft -= TVLHEADERSIZE + header.tlv_len;
					m_DataBufReadIndex += TVLHEADERSIZE + header.tlv_len;
				}
				// Finally steps over the 8-byte packet header so the read index lands on the next
				// packet.
				m_DataBufReadIndex += OWSPACKETSIZE;
				return true;
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}
	/**
	 * Cleared by handler message 2 to stop the parse loop in OnReceiveDataPackage; set again by
	 * the handler's fallback branch.
	 */
	boolean isSocket = true;
	/**
	 * Combines the reply's version as major × 10 + minor, so 4.8 gives 48 and 5.0 gives 50.
	 * Returns -1 only when the value is below 50 and the new login format is in use, otherwise 0.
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
		int getHostversion = channel_res.versionMajor*10+channel_res.versionMinor;
		if ((getHostversion < 50)&&(Version == newVersion)) {
			return -1;
		}
		return 0;
	}

	/**
	 * Maps a spinner index to totle: 0 → 0 (automatic), then 1, 4, 8, 16, 24 and 32 for indexes 1
	 * to 6, the inverse of SetDefaultValue's mapping.
	 */
	class ChannelItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (position == 0) {
				totle = 0;
			}else if (position == 1) {
				totle = 1;
			}else if (position == 2) {
				totle = 4;
			}else if (position == 3) {
				totle = 8;
			}else if (position == 4) {
				totle = 16;
			}else if (position == 5) {
				totle = 24;
			}else if (position == 6) {
				totle = 32;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	/**
	 * Copies the form into the record only when info exists and hasModify reports a change. The
	 * port falls back to 0 if not numeric, the count is stored as a byte so values above 127 wrap,
	 * the alarm fields and verification are written as 0, and the version, device text and UID are
	 * written as held.
	 */
	private void setValuesToDeviceInfo(EyeDeviceInfo info){
		if (info != null && hasModify()) {
			String user = usernameEdit.getText().toString();
			String pass = passworldEdit.getText().toString();
			String host = serverEdit.getText().toString();
			int port = 0;
			try {
				port = Integer.parseInt(portEdit.getText().toString());
			} catch (NumberFormatException e) {} 
			byte alarmOpen = 0, alarmCount = 0;
			byte chanTotal = (byte)totle;
			String uid = uidEdit.getText().toString();
			info.setUser(user);
			info.setPassword(pass);
			info.setHost(host);
			info.setPort(port);
			info.setChanTotal(chanTotal);
			info.setVeri(0);
			info.setVersion(Version);
			info.setAlarmOpen(alarmOpen);
			info.setAlarmCount(alarmCount);
			info.setDeviceInfo(deviceInfo);
			info.setUID(uid);
		}
	}
	
	/**
	 * Copies a stored record back into the preference keys this screen compares against.
	 */
	private void getValuesFromDeviceInfo(String record, EyeDeviceInfo info){
		if (info != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(SET_RECORDNAME, record);
			editor.putString(SET_USERNAME, info.getUser());
			editor.putString(SET_PASSWORLD, info.getPassword());
			editor.putString(SET_SERVER, info.getHost());
			editor.putInt(SET_PORT, info.getPort());
			editor.putInt(SET_DEFALTCHANNEL, info.getChanDefault());
			editor.putInt(SET_TOTALCOUNT, info.getChanTotal());
			editor.commit();
		}
	}
	
	/**
	 * Reloads every record from storage, applies the form to the named record, and saves it; if
	 * the name is not found, nothing is applied but the store is still saved under that name.
	 */
	private void updateDeviceInfo(String record){
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(record);
		setValuesToDeviceInfo(info);
		deviceMgr.saveStore(record);
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		// With the OVSIAlarmConfig flag the activity is registered in ActivityList while shown and
		// removed when destroyed.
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
		// Closing the socket also ends a TCP probe still blocked in a read.
		closeSocket();
	}

	private boolean hasModify(){
		// Since && binds before ||, this is true for any caller other than the info screen, or
		// when editing and current1 differs from the typed name, or when any field differs from
		// preferences. Integer.parseInt runs only if the earlier terms are false, and throws
		// NumberFormatException when the port field is not a number.
		return comefrom != GlobalUtil.fromInfo || current1 != null &&
				!current1.equals(recordEdit.getText().toString()) ||
				!settings.getString(SET_USERNAME, "").equals(usernameEdit.getText().toString()) ||
				!settings.getString(SET_PASSWORLD, "").equals(passworldEdit.getText().toString()) ||
				!settings.getString(SET_SERVER, "").equals(serverEdit.getText().toString()) ||
				settings.getInt(SET_PORT, 0) != Integer.parseInt(portEdit.getText().toString()) ||
				settings.getInt(SET_TOTALCOUNT, 0) != totle ||
				!settings.getString(SET_UID, "").equals(uidEdit.getText().toString());
	}
	
	/**
	 * 1 for the UID or direct path and 2 for the TCP path; the handler applies its
	 * duplicate-success and retry checks only in mode 2.
	 */
	int getchanMode = 1;
	/**
	 * newSend selects the four-part login, reGetChannel asks the handler to restart detection
	 * after an old-version reply, and getChannelSucc marks that a success was already handled.
	 */
	boolean newSend = false, reGetChannel = false, getChannelSucc = false;
}

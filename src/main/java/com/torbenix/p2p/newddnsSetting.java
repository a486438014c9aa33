/*
 * Shows a form for a DDNS server, port, user name and password, fills it from the "sharefile"
 * preferences on start and writes it back on every pause. The save_dele button builds a
 * requestdevice URL from the fields and starts ddnsProgress for a result. When
 * GlobalUtil.autoLogin and GlobalUtil.LoginState are both true, that request fires on its own
 * right after the fields load. The result code coming back decides whether this screen finishes
 * with an intent for ListActivity, finishes with one for padUiActivity, or stays open showing a
 * failure reason.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import com.video.h264.Base64;
import com.video.h264.GlobalUtil;
import com.video.h264.RC4Test;

public class newddnsSetting extends Activity {

	private EditText  username,  passworld, server, port;
	/**
	 * These strings are the preference key names used by both UpdateRecord and onPause, so
	 * changing one orphans values already saved under the old name.
	 */
	public static final String KEY_DDNS_SERVER = "ddns_server", KEY_DDNS_PORT = "ddns_port", KEY_DDNS_USER_ID = "ddbs_userid", KEY_DDNS_PASSWROLD = "password";
	private CheckBox checkBox;
	/**
	 * Request overwrites ip_address and Port on each call; UserName and PassWorld are not assigned
	 * in this class.
	 */
	String ip_address="",Port="0",UserName="",PassWorld="";
	
	private Button requestButton;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.ddnssetting);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		InitViews();
		// The cancel flag is cleared on each create and set again only by the back key in
		// onKeyDown.
		deviceItem.setCancel(false);
	}

     private void InitViews() {
		
		username = (EditText)findViewById(R.id.set_username);
		passworld =(EditText) findViewById(R.id.set_passworld);
		server = (EditText) findViewById(R.id.set_server);
		port = (EditText)findViewById(R.id.set_port);
		username.setSingleLine();
		passworld.setSingleLine();
		server.setSingleLine();
		port.setSingleLine();
		passworld.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
         requestButton = (Button)findViewById(R.id.save_dele);
         requestButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Request();
			}
		}); 
		checkBox = (CheckBox) findViewById(R.id.checkBox1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				GlobalUtil.autoLogin = arg1;
			}
		});
		// The listener is attached first, so a change to checked here also writes
		// GlobalUtil.autoLogin. If autoLogin is true but LoginState is false, the box stays
		// unchecked and autoLogin keeps its value.
		checkBox.setChecked(GlobalUtil.autoLogin&&GlobalUtil.LoginState);
		
		// This must run after requestButton is assigned, because it may click that button.
		UpdateRecord();
	}

    private void UpdateRecord() {
		SharedPreferences settings = getSharedPreferences("sharefile", MODE_PRIVATE);
		server.setText(settings.getString(KEY_DDNS_SERVER, ""));
		port.setText(settings.getString(KEY_DDNS_PORT, ""));
		username.setText(settings.getString(KEY_DDNS_USER_ID, ""));
		passworld.setText(settings.getString(KEY_DDNS_PASSWROLD, ""));
    	if(GlobalUtil.autoLogin&&GlobalUtil.LoginState){
    		// performClick calls Request at once, so the saved fields set just above are what gets
    		// sent.
    		requestButton.performClick();
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("ddnsSettings", "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("ddnsSettings", "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences settings = getSharedPreferences("sharefile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_DDNS_SERVER, server.getText().toString());
		editor.putString(KEY_DDNS_PORT, port.getText().toString());
		editor.putString(KEY_DDNS_USER_ID, username.getText().toString());
		editor.putString(KEY_DDNS_PASSWROLD,passworld.getText().toString());
		// commit writes synchronously, so the values are stored before the activity goes further
		// in its lifecycle.
		editor.commit();

		Log.e("ddnsSettings", "onPause");
	}

	private void Request() {
		String KEY = "YOUR_RC4_KEY";
		Log.e("", "un:" + username.getText().toString());
		String aun = username.getText().toString();
		String aup = passworld.getText().toString();
		// Each value goes through RC4 with KEY and then Base64, and the result is placed into the
		// URL as is.
		String un = new String(Base64.encode(RC4Test.RC4(aun.getBytes(), KEY)));
		String up = new String(Base64.encode(RC4Test.RC4(aup.getBytes(), KEY)));
		
		// With ANWEIDDNS set, the typed user name and password are sent unencoded instead.
		if (GlobalUtil.ANWEIDDNS) 
		{
			un = aun;
			up = aup;
		}	
		
		ip_address = server.getText().toString();
		Port = port.getText().toString();
		System.out.println("Port---"+Port);
		String requestUrl;
		if (Port.equals("80")) {
			requestUrl = String.format("http://%s/requestdevice?un=%s&up=%s",ip_address,un,up);
		} else{
			requestUrl = String.format("http://%s:%s/requestdevice?un=%s&up=%s",ip_address, Port, un,up);
		}
		Log.e("", "request server:" + ip_address + ":" + Port);

		Intent intent = new Intent(this, ddnsProgress.class);
		intent.putExtra("request_url", requestUrl);
		// The request code 1 is not checked in onActivityResult; any returned result goes through
		// the same branches.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("data---------------"+data);
		// A null data intent makes this screen simply finish, with no result set.
		if (data != null) 
		{
			if (resultCode == 0){			
				Intent intent = new Intent(this, ListActivity.class);
				setResult(1, intent);
		     
				finish();
				
			}else if (resultCode == 1) {
				System.out.println("resultCode====1"+resultCode);
        	 Intent intent = new Intent(this, padUiActivity.class);
        	 System.out.println("resultCode====1"+resultCode);
             String current = data.getStringExtra("current");
             System.out.println("current====1"+current);
             System.out.println("resultCode====1"+resultCode);
             int channelss = data.getIntExtra("channel", 0);
             System.out.println("channelss====1"+channelss);
             // When current is missing, channel is left off too, even though it was read.
             if(current!=null){
            	 intent.putExtra("current", current);
            	 intent.putExtra("channel", channelss);
             }
             setResult(1, intent);
             finish();
			}else{
				// Any code other than 0 or 1 keeps this screen open; a dialog appears only if a
				// reason string came back.
				String reason = data.getStringExtra("reason");
				System.out.println("reason-------------"+reason);
				if (reason != null) {
					new AlertDialog.Builder(this).setTitle(R.string.ddns_getlist_fail)
					.setMessage(reason)
					.setNegativeButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					}).show();
				}	
			}	
		}else{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if(keyCode == KeyEvent.KEYCODE_BACK){
			deviceItem.setCancel(true);
		}
		// True is returned for every key, after the superclass has seen it.
		return true;
	}
	
	
}

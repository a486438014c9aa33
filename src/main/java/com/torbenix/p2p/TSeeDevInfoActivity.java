/*
 * Shows the details of one device passed in the "device" intent extra. It displays the device
 * name, its channel count, and the saved user name and password from the "sharefile" preferences,
 * with the password masked as asterisks. The back button finishes the screen, and so does a
 * missing extra.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lib.FunclibAgent;

public class TSeeDevInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Window features must be requested before setContentView below, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        this.setContentView(R.layout.tsee_dev_info);

    	// Go back
    	Button btn = (Button) findViewById(R.id.home_back);
    	btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
    	});        
        
		initLayout();
	}
	
	private void initLayout() {
		TextView text = (TextView) findViewById(R.id.blog_myinfo_tvAddress_content);
		TextView chancountText = (TextView) findViewById(R.id.channelcount);
		TextView userText = ( TextView ) findViewById(R.id.usenamelts);
		
		TextView passText = ( TextView) findViewById(R.id.sescratts);
		
		Intent intent = getIntent();
		FunclibAgent.TSEEdeviceItem item = (FunclibAgent.TSEEdeviceItem)intent.getSerializableExtra("device");
		SharedPreferences settings = getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		if (item != null) {
			text.setText(item.DevName);
			// The channel label is the DoubleStream value followed by "CHs", so a value of 4 shows
			// as "4CHs".
			chancountText.setText(item.DoubleStream + "CHs");
			userText.setText(settings.getString(EditorKey.TSEEUSERNAME, ""));
			// The buffer's capacity equals the stored password length, and it stays fixed because
			// the loop appends exactly that many characters. A 5-character password therefore
			// shows as "*****", and an empty one shows as blank.
			StringBuffer sb = new StringBuffer(settings.getString(EditorKey.TSEEPASSWORD, "").length());
			for (int i = 0; i < sb.capacity(); i++) {
				sb.append('*');
			}
			passText.setText(sb.toString());
		} else {
			finish();
		}
		
	}
}

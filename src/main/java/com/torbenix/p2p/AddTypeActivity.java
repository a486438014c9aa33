/*
 * Screen for choosing how to add a device. It offers three buttons: a code scanner, manual entry
 * by UID, and a WLAN search. The WLAN button is hidden at start, though it still gets the click
 * listener. All three buttons route through one onClick that tells them apart by view identity.
 * Like the other screens, it registers itself in the shared ActivityList while
 * GlobalUtil.OVSIAlarmConfig is set.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.test.myzxing.CaptureActivityPortrait;
import com.video.h264.GlobalUtil;

public class AddTypeActivity extends Activity implements OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
		setContentView(R.layout.addtype);
		final Button captureButton = (Button) findViewById(R.id.capture_button);
		final Button uidButton = (Button) findViewById(R.id.uid_add_button);
		final Button wlanButton = (Button) findViewById(R.id.wlan_add_button);
		// GONE removes the button from layout and clicks, but it still gets the listener, so
		// making it visible again is enough to enable its branch.
		wlanButton.setVisibility(View.GONE);
		captureButton.setOnClickListener(this);
		uidButton.setOnClickListener(this);
		wlanButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();	
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList task = new ActivityList();
			task.put(this, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (GlobalUtil.OVSIAlarmConfig) {
			ActivityList task = new ActivityList();
			task.remove(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Compares the clicked view against the inflated instances by reference; any view not
		// matching one of the three buttons is ignored.
		if (v == findViewById(R.id.capture_button)) {
			Intent intent = new Intent(AddTypeActivity.this, CaptureActivityPortrait.class);
			startActivity(intent);
		} else if (v == findViewById(R.id.uid_add_button)) {
			// Opens Settings for a new entry: an empty UID and gengxin false, as opposed to
			// editing an existing device.
			Intent intent = new Intent(AddTypeActivity.this, Settings.class);
			intent.putExtra("UID", "");
			intent.putExtra("gengxin", false);
			startActivity(intent);
		} else if (v == findViewById(R.id.wlan_add_button)) {
			Intent intent = new Intent(AddTypeActivity.this, WlanSearchActivity.class);
			startActivity(intent);
		}
	}
}

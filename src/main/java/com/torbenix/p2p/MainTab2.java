package com.torbenix.p2p;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.io.Serializable;

import lib.FunclibAgent;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/**
 * Tabs for one device: details, remote settings and recordings of a stored record ("current"), or
 * of a DDNS device ("device"), stored under its name as ddnsProgress stores a played one; a TSEE
 * platform device ("device") shows its details only.
 */
public class MainTab2 extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manitab2);
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		Serializable device = getIntent().getSerializableExtra("device");
		// A TSEE platform device gets the details tab only and skips the stored-record lookup.
		if (device instanceof FunclibAgent.TSEEdeviceItem) {
			addTab(tabHost, "info", R.string.devlicedetails, R.drawable.deviceinfo,
					new Intent(this, TSeeDevInfoActivity.class).putExtra("device", device));
			return;
		}
		String current = getIntent().getStringExtra("current");
		EyeDeviceInfo info;
		if (device instanceof deviceItem) {
			// The DDNS device is stored first, so the tabs find it by name; current becomes that
			// stored name.
			info = ((deviceItem) device).store();
			current = info.getName();
		} else {
			// info is null when no stored record has this name, and it is passed on as is.
			info = EyeDeviceManager.getInstance().getDeviceInfo(current);
		}
		addTab(tabHost, "info", R.string.devlicedetails, R.drawable.deviceinfo,
				new Intent(this, InfoActivity.class).putExtra("current", current));
		addTab(tabHost, "remote", R.string.remoteconfig, R.drawable.syssetting,
				new Intent(this, RemoteConfigP.class).putExtra("current", current).putExtra("deviceInfo", info));
		addTab(tabHost, "search", R.string.searchvideo, R.drawable.download,
				new Intent(this, SearchPage.class).putExtra("deviceInfo", info));
	}

	private void addTab(TabHost tabHost, String tag, int label, int icon, Intent content) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(label), getResources().getDrawable(icon)).setContent(content));
	}
}

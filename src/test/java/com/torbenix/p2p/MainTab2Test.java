package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import lib.FunclibAgent;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class MainTab2Test {
	@Test
	public void tabsOfAStoredDdnsAndTseeDevice() throws Exception {
		TestEnv.reset();
		EyeDeviceManager.getInstance().createDeviceInfo("cam1").setHost("127.0.0.1");
		EyeDeviceManager.getInstance().saveStore("cam1");
		deviceItem ddns = new deviceItem();
		ddns.Name = "cam1";
		Intent stored = new Intent().putExtra("item", 0).putExtra("current", "cam1").putExtra("comefrom", 5);
		for (Intent intent : new Intent[] { stored, new Intent().putExtra("device", ddns) }) {
			ShadowTabHost tabs = tabs(intent);
			Intent info = tab(tabs, "info");
			Intent remote = tab(tabs, "remote");
			Intent search = tab(tabs, "search");
			assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
			assertEquals("cam1", info.getStringExtra("current"));
			assertEquals(RemoteConfigP.class.getName(), remote.getComponent().getClassName());
			assertEquals("cam1", remote.getStringExtra("current"));
			assertEquals("127.0.0.1", ((EyeDeviceInfo) remote.getSerializableExtra("deviceInfo")).getHost());
			assertEquals(SearchPage.class.getName(), search.getComponent().getClassName());
			assertEquals("127.0.0.1", ((EyeDeviceInfo) search.getSerializableExtra("deviceInfo")).getHost());
		}
		ShadowTabHost tsee = tabs(new Intent().putExtra("device", new FunclibAgent.TSEEdeviceItem()));
		assertEquals(TSeeDevInfoActivity.class.getName(),
				tab(tsee, "info").getComponent().getClassName());
		assertNull(tsee.getSpecByTag("remote"));
	}

	private static Intent tab(ShadowTabHost tabs, String tag) {
		return shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
	}

	private static ShadowTabHost tabs(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), MainTab2.class);
		MainTab2 tab = Robolectric.buildActivity(MainTab2.class, intent).setup().get();
		return shadowOf((TabHost) tab.findViewById(android.R.id.tabhost));
	}
}

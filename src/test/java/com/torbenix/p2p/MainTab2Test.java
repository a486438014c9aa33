/*
 * Opens MainTab2 under Robolectric with a device extra and checks, through the TabHost shadow,
 * which activity and extras each tab's content intent carries. tabs() builds the activity and
 * returns the shadow of its android.R.id.tabhost, and tab() reads one tag's intent back out. A
 * DDNS deviceItem is expected to give info, remote and search tabs, with host and port taken from
 * its string fields. A TSEE item is expected to give an info tab and no remote tab.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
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

/** MainTab2 for a "device" extra (a stored device's tabs: DevicesTest, from the list's group click). */
@RunWith(RobolectricTestRunner.class)
public class MainTab2Test {
	@Test
	public void tabsOfADdnsAndATseeDevice() throws Exception {
		TestEnv.reset();
		deviceItem ddns = new deviceItem(); // as the DDNS server's list holds it, not stored on the phone
		ddns.Name = "cam1";
		ddns.IP = "127.0.0.1";
		ddns.PORT = "34567";
		ddns.UserName = "admin";
		ddns.UserPassword = "pw";
		ddns.ChannelNum = "2";
		ddns.DeviceID = "7";
		ShadowTabHost tabs = tabs(new Intent().putExtra("device", ddns));
		assertEquals(InfoActivity.class.getName(), tab(tabs, "info").getComponent().getClassName());
		assertEquals("cam1", tab(tabs, "info").getStringExtra("current"));
		InfoActivity details = Robolectric.buildActivity(InfoActivity.class, tab(tabs, "info")).setup().get();
		assertEquals("127.0.0.1", ((TextView) details.findViewById(R.id.blog_myinfo_tvAccount_info_content)).getText().toString());
		// Setting up InfoActivity is expected to leave a manager record named cam1 whose port is
		// the parsed PORT string, so "34567" gives 34567.
		assertEquals(34567, EyeDeviceManager.getInstance().getDeviceInfo("cam1").getPort());
		Intent remote = tab(tabs, "remote");
		assertEquals(RemoteConfigP.class.getName(), remote.getComponent().getClassName());
		assertEquals("cam1", remote.getStringExtra("current"));
		assertEquals("127.0.0.1", ((EyeDeviceInfo) remote.getSerializableExtra("deviceInfo")).getHost());
		assertEquals(SearchPage.class.getName(), tab(tabs, "search").getComponent().getClassName());
		assertEquals("127.0.0.1", ((EyeDeviceInfo) tab(tabs, "search").getSerializableExtra("deviceInfo")).getHost());

		ShadowTabHost tsee = tabs(new Intent().putExtra("device", new FunclibAgent.TSEEdeviceItem()));
		assertEquals(TSeeDevInfoActivity.class.getName(), tab(tsee, "info").getComponent().getClassName());
		// A TSEE item gets no remote tab, so the lookup by tag gives null.
		assertNull(tsee.getSpecByTag("remote"));
	}

	static Intent tab(ShadowTabHost tabs, String tag) {
		// Reads back the Intent that the tab was given as its content.
		return shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent();
	}

	static ShadowTabHost tabs(Intent intent) {
		// setClass adds the component here, so callers only need to put the extra on the intent.
		intent.setClass(RuntimeEnvironment.getApplication(), MainTab2.class);
		MainTab2 tab = Robolectric.buildActivity(MainTab2.class, intent).setup().get();
		return shadowOf((TabHost) tab.findViewById(android.R.id.tabhost));
	}
}

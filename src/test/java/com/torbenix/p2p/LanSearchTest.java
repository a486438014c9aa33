package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.LanBroadcast;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
	@After
	public void stop() throws Exception {
		// Stopping the broadcaster after each test frees it for the next one.
		LanBroadcast.stop();
	}

	@Test
	public void searchStoresTheBroadcastDevice() throws Exception {
		TestEnv.reset();
		// a search screen of an earlier test may still listen for its 12 s
		TestEnv.waitFor("UDP 8001 free", 20000, () -> {
			try {
				new java.net.DatagramSocket(8001).close();
				return true;
			} catch (java.net.SocketException e) {
				return false;
			}
		});
		LanBroadcast.start("127.0.0.1", 34567, 4, "V2.1", "admin", "secret", "ABCDEFGHIJKLMNOPQRST");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("comefrom", 5);
		final ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		list.findViewById(R.id.searchIp).performClick();
		// The search can take up to 40 s before its finish toast appears.
		TestEnv.waitFor("search end", 40000, () -> list.getString(R.string.Seachfinish).equals(ShadowToast.getTextOfLatestToast()));
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.lvDynamic);
		// A group's label is the device name followed by its host in brackets.
		assertEquals("127.0.0.1[127.0.0.1]", groups.getExpandableListAdapter().getGroup(0));
		// A fresh manager loaded from storage proves the device was saved, not just held in
		// memory.
		EyeDeviceManager stored = new EyeDeviceManager();
		stored.loadStoreAll();
		EyeDeviceInfo found = stored.getDeviceInfo("127.0.0.1");
		assertEquals("admin", found.getUser());
		assertEquals("secret", found.getPassword());
		assertEquals(34567, found.getPort());
	}
}

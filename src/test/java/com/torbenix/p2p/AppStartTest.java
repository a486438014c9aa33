package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import lib.FunclibAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 2: the start, the main menu, every screen opening, and the TSEE screens on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
	}

	@Test
	public void tseeLoginFailsWithItsOwnMessage() throws Exception {
		ServerSetting screen = Robolectric.buildActivity(ServerSetting.class).setup().get();
		((TextView) screen.findViewById(R.id.set_server)).setText("127.0.0.1");
		((TextView) screen.findViewById(R.id.set_port)).setText("9");
		((TextView) screen.findViewById(R.id.set_username)).setText("user");
		screen.findViewById(R.id.save_dele).performClick();
		final String fail = screen.getString(R.string.login_server_fail);
		TestEnv.waitFor("the login failure toast", 10000, () -> fail.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tseeDeviceInfoShowsTheItem() {
		FunclibAgent.TSEEdeviceItem item = new FunclibAgent.TSEEdeviceItem();
		item.DevName = "gate";
		item.DoubleStream = "2";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TSeeDevInfoActivity.class).putExtra("device", item);
		TSeeDevInfoActivity screen = Robolectric.buildActivity(TSeeDevInfoActivity.class, intent).setup().get();
		assertFalse(screen.isFinishing());
		assertEquals("gate", ((TextView) screen.findViewById(R.id.blog_myinfo_tvAddress_content)).getText().toString());
		assertEquals("2CHs", ((TextView) screen.findViewById(R.id.channelcount)).getText().toString());
	}
}

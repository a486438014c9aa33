package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Push on/off from the local settings, against mosquitto on push.example:1883. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	@Test
	public void pushShowsAndQueuesAlarmsUntilTurnedOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("sharefile", 0);
		String phone = "t" + System.nanoTime();
		prefs.edit().putString(EditorKey.PREF_DEVICE_ID, phone).commit();
		String topic = GlobalUtil.push_IDPrefix + "/" + phone;
		MqttClient server = new MqttClient("tcp://push.example:1883", "server" + phone, new MemoryPersistence());
		server.connect();
		// Retained, so the broker hands it on as soon as the service has subscribed.
		server.publish(topic, "door open|cam1|1|20240101".getBytes(), 1, true);

		SysLocalSettingPage page = Robolectric.setupActivity(SysLocalSettingPage.class);
		page.findViewById(R.id.openalarm).performClick();
		page.findViewById(R.id.saveconfiButton).performClick();
		ServiceController<PushService> service = Robolectric
				.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(prefs.getBoolean("isStarted", false));
		TestEnv.waitFor("alarm popup", 20000, () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), popup.getComponent().getClassName());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		MessageActivity shown = Robolectric.buildActivity(MessageActivity.class, popup).setup().get();
		TextView text = (TextView) shown.findViewById(R.id.JBInfo2);
		assertEquals("door open", text.getText().toString());

		server.publish(topic, "motion|cam1|2|20240102".getBytes(), 1, false);
		Field queue = MessageActivity.class.getDeclaredField("alarList");
		queue.setAccessible(true);
		TestEnv.waitFor("queued alarm", 20000, () -> ((List<?>) queue.get(null)).size() == 2);
		assertNull(shadowOf(app).getNextStartedActivity());
		shown.findViewById(R.id.caneJB).performClick();
		assertEquals("motion", text.getText().toString());

		page = Robolectric.setupActivity(SysLocalSettingPage.class);
		page.findViewById(R.id.closealarm).performClick();
		page.findViewById(R.id.saveconfiButton).performClick();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertFalse(prefs.getBoolean("isStarted", true));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		server.disconnect();
	}
}

/*
 * Covers the local settings page opened from LoadActivity's menu, alarm push through an MQTT
 * broker into PushService and the MessageActivity popup, and the popup's jump to the alarmed
 * channel in padUiActivity. Saved settings are checked twice, in the "sharefile" preferences and
 * in GlobalUtil's statics, which outlive a test, so tearDown puts those statics back. The push
 * test needs a broker on local port 1883 and starts mosquitto if nothing answers there.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;

/** Local settings from the main menu, alarm push over mosquitto (push.example:1883) and the alarm popup. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("sharefile", 0);
	/**
	 * Held in a field so tearDown destroys the popup even when an assertion fails partway.
	 */
	private ActivityController<MessageActivity> popup;

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
	}

	@After
	public void tearDown() {
		if (popup != null) {
			popup.destroy();
		}
		// The settings test changes all of these statics, so each is restored for the tests that
		// run after it.
		GlobalUtil.PTZstep = GlobalUtil.viewNumber = 4;
		GlobalUtil.videoSize = 100;
		GlobalUtil.videoTime = 3;
		GlobalUtil.autoConnect = false;
		GlobalUtil.videoMode = 1;
	}

	/** Opens the local settings from the main menu's sys_btn, as a user does. */
	private SysLocalSettingPage settings() {
		LoadActivity menu = Robolectric.setupActivity(LoadActivity.class);
		menu.findViewById(R.id.sys_btn).performClick();
		// The intent LoadActivity started is the one that builds the page, so it gets the same
		// extras a user's tap would.
		return Robolectric.buildActivity(SysLocalSettingPage.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	private static boolean brokerUp() {
		// A successful connection is enough to show a broker is listening.
		try (Socket s = new Socket("127.0.0.1", 1883)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void savingLocalSettingsStoresEachValueAndSetsGlobalUtil() throws Exception {
		SysLocalSettingPage page = settings();
		assertEquals("4", ((TextView) page.findViewById(R.id.ptztext)).getText().toString());
		((SeekBar) page.findViewById(R.id.ptzseekbar)).setProgress(6);
		((Spinner) page.findViewById(R.id.video_size)).setSelection(3);
		((Spinner) page.findViewById(R.id.video_times)).setSelection(2);
		for (int id : new int[] { R.id.oneview, R.id.openAuto, R.id.pla_radioButton }) {
			page.findViewById(id).performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // layout reports the spinners' choices
		page.findViewById(R.id.saveconfiButton).performClick();
		assertEquals(page.getString(R.string.syslocalsavesucc), ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
		// Each choice maps to a stored value: seek progress 6 becomes step 7, oneview gives 1
		// view, size position 3 gives 500, time position 2 gives 10, openAuto gives true and
		// pla_radioButton gives mode 2.
		assertEquals("7 1 500 10 true 2", prefs.getInt(EditorKey.CONFIPTZ, 0) + " " + prefs.getInt(EditorKey.CONFIVIEWNAMBER, 0)
				+ " " + prefs.getInt(EditorKey.CONFIVIDEOSIZE, 0) + " " + prefs.getInt(EditorKey.CONFIVIDEOTIME, 0) + " "
				+ prefs.getBoolean(EditorKey.AUTOCONNECT, false) + " " + prefs.getInt(EditorKey.VIDEOMODE, 0));
		// Saving also sets the live statics, not only the preferences.
		assertEquals("7 1 500 10 true 2", GlobalUtil.PTZstep + " " + GlobalUtil.viewNumber + " " + GlobalUtil.videoSize + " "
				+ GlobalUtil.videoTime + " " + GlobalUtil.autoConnect + " " + GlobalUtil.videoMode);
		assertNull(shadowOf(app).getNextStartedService()); // push left off

		page = settings(); // shows what is stored
		assertEquals("7", ((TextView) page.findViewById(R.id.ptztext)).getText().toString());
		assertEquals(3, ((Spinner) page.findViewById(R.id.video_size)).getSelectedItemPosition());
		assertTrue(((RadioButton) page.findViewById(R.id.pla_radioButton)).isChecked());
	}

	@Test
	public void pushOnShowsAndQueuesAlarmsUntilTurnedOff() throws Exception {
		if (!brokerUp()) { // CI starts it before the tests
			new ProcessBuilder("mosquitto", "-d", "-p", "1883").inheritIO().start().waitFor();
			TestEnv.waitFor("mosquitto", 10000, PushServiceTest::brokerUp);
		}
		// A fresh device id gives a fresh topic, so retained messages from earlier runs are not
		// delivered here.
		String phone = "t" + System.nanoTime();
		prefs.edit().putString(EditorKey.PREF_DEVICE_ID, phone).commit();
		String topic = GlobalUtil.push_IDPrefix + "/" + phone;
		// The publisher's client id is made unique the same way, so it does not clash with other
		// clients on the broker.
		MqttClient server = new MqttClient("tcp://push.example:1883", "server" + phone, new MemoryPersistence());
		server.connect();
		// Retained, so the broker hands it on as soon as the service has subscribed.
		server.publish(topic, "door open|cam1|1|20240101".getBytes(), 1, true);

		SysLocalSettingPage page = settings();
		page.findViewById(R.id.openalarm).performClick();
		page.findViewById(R.id.saveconfiButton).performClick();
		// The intent that saving started is built into a service controller and given its first
		// start command.
		ServiceController<PushService> service = Robolectric
				.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(prefs.getBoolean("isStarted", false));
		// The alarm comes in on the MQTT client's thread, so the popup's start is polled for.
		TestEnv.waitFor("alarm popup", 20000, () -> shadowOf(app).peekNextStartedActivity() != null);
		popup = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		MessageActivity shown = popup.get();
		TextView text = (TextView) shown.findViewById(R.id.JBInfo2);
		assertEquals("door open", text.getText().toString());
		assertTrue(shown.alarmAudio.isPlaying() && shown.alarmAudio.isLooping());

		// A second alarm while the popup is open is queued rather than opening another popup.
		server.publish(topic, "motion|cam1|2|20240102".getBytes(), 1, false);
		// The static queue is read by reflection; its size of 2 counts the alarm on screen as well
		// as the new one.
		Field queue = MessageActivity.class.getDeclaredField("alarList");
		queue.setAccessible(true);
		TestEnv.waitFor("queued alarm", 20000, () -> ((List<?>) queue.get(null)).size() == 2);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Dismissing shows the next queued alarm; dismissing the last one finishes the popup.
		shown.findViewById(R.id.caneJB).performClick();
		assertEquals("motion", text.getText().toString());
		shown.findViewById(R.id.caneJB).performClick();
		assertTrue(shown.isFinishing());
		shown.findViewById(R.id.caneJB).performClick(); // a second tap before it closes

		page = settings();
		page.findViewById(R.id.closealarm).performClick();
		page.findViewById(R.id.saveconfiButton).performClick();
		// Saving with alarms off sends the service another start command, which clears the flag
		// and stops the service.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertFalse(prefs.getBoolean("isStarted", true));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		server.disconnect();
	}

	@Test
	public void seeOpensTheAlarmedRecordAndChannel() throws Exception {
		// The password "admin" is the one stored with the record below.
		Camera camera = Camera.at(Camera.start(0, "admin", "admin", 4, false));
		String record = "alarm" + camera.port;
		TestEnv.storeDevice(record, "127.0.0.1", camera.port, "admin", 0);
		Intent alarm = new Intent(app, MessageActivity.class)
				.putExtra("alarmMessage", new AlarmMessage("door open", record, "2", "20240101"));
		popup = Robolectric.buildActivity(MessageActivity.class, alarm).setup();
		popup.get().findViewById(R.id.seeJB).performClick();
		assertTrue(popup.get().isFinishing());
		Intent see = shadowOf(app).getNextStartedActivity();
		assertEquals(padUiActivity.class.getName(), see.getComponent().getClassName());
		// The popup passes the alarm's record, its channel as the string "2", and "alarm" as the
		// origin.
		assertEquals(record + " 2 alarm", see.getStringExtra("recordName") + " " + see.getStringExtra("channelId") + " "
				+ see.getStringExtra("from"));

		Activity pad = Robolectric.buildActivity(padUiActivity.class, see).setup().get();
		EyeVideoView view = (EyeVideoView) pad.findViewById(R.id.p2p_suf1);
		TestEnv.waitFor("the alarmed channel's picture", 20000, () -> view.getBitmap() != null);
		SourceIdentNet ident = (SourceIdentNet) view.getIndet();
		// The channel string from the alarm becomes the cell's channel index 2.
		assertEquals(record + " 2", ident.getRecordName() + " " + ident.getChanIndex());
		((EyePadView) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0)).stopSourceAll();
		TestEnv.detach(pad);
		camera.stop();
	}
}

/*
 * Tests the DDNS platform mode end to end. setUp stores mode 2, starts two standin.Camera
 * instances and a standin.DdnsServer whose user alice owns two devices, and builds ListActivity,
 * which starts the login form for a result. login() walks that chain by hand: the form,
 * ddnsProgress started for a result, its result handed to the form, and the form's result handed
 * to the list. Robolectric does not pass results between activities built apart. Tests then read
 * rows of the device list, click arm icons and wait for toasts, or play a channel in padUiActivity
 * and check the decoded picture.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.DdnsServer;
import standin.VideoSource;

/** The DDNS platform mode (videoMode 2): form, device list, arming and playing, against standin.DdnsServer. */
@RunWith(RobolectricTestRunner.class)
public class DdnsTest {
	/**
	 * Built fresh in each setUp and stopped in tearDown, so every test gets its own server port.
	 */
	private DdnsServer ddns;
	private Camera camera, second;
	/**
	 * The list under test; login() and logout() read the activities it starts from its shadow.
	 */
	private ActivityController<ListActivity> list;

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
		// as SysLocalSettingPage saves the "platform" mode
		RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0).edit().putInt(EditorKey.VIDEOMODE, 2)
				.commit();
		// Mode 2 goes both into the preference and into the global; tearDown puts the global back
		// to 1 for the tests of other classes.
		GlobalUtil.videoMode = 2;
		// Camera.at gives the object for a port that Camera.start opened; both cameras accept
		// admin/secret and have 2 channels.
		camera = Camera.at(Camera.start(0, "admin", "secret", 2, false));
		second = Camera.at(Camera.start(0, "admin", "secret", 2, false));
		// Port 0 lets the server take a free port, read later through ddns.port().
		ddns = new DdnsServer(0);
		String hall = "hall" + camera.port; // one record name per test, apart from the connections that earlier tests left
		// hall has two channel names and the camera's right password; yard is on the same camera
		// with a wrong password and one channel. The list shows 2 and 1 channels from these names.
		ddns.user("alice", "a-pass", // sent as v+5ADkME: the server must read the query raw
				new DdnsServer.Device(hall, "127.0.0.1", camera.port, "admin", "secret", "front", "back"),
				new DdnsServer.Device("yard", "127.0.0.1", camera.port, "admin", "wrong", "gate"));
		// setup() makes the list start newddnsSetting for a result; the first login() takes that
		// intent off the queue.
		list = Robolectric.buildActivity(ListActivity.class).setup();
	}

	@After
	public void tearDown() {
		// deviceItem.clean() and the three GlobalUtil flags reset the shared state a login left,
		// before the sockets close.
		deviceItem.clean();
		GlobalUtil.videoMode = 1;
		GlobalUtil.LoginState = false;
		GlobalUtil.autoLogin = false;
		ddns.stop();
		camera.stop();
		second.stop();
	}

	/** Fills the form that the list opened, logs in, and hands the results back as Android would. */
	private newddnsSetting login(String user, String password) throws Exception {
		return login(user, password, false);
	}

	/**
	 * On success the form finishes and its result reaches the list; on failure the form stays open
	 * and is returned so the test can read its dialog.
	 */
	private newddnsSetting login(String user, String password, boolean autoLogin) throws Exception {
		// Removes the form intent from the list's queue, so each login needs a fresh start of the
		// form by setUp or by a Logout.
		ShadowActivity.IntentForResult opened = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals(newddnsSetting.class.getName(), opened.intent.getComponent().getClassName());
		ActivityController<newddnsSetting> controller = Robolectric.buildActivity(newddnsSetting.class, opened.intent).setup();
		newddnsSetting form = controller.get();
		type(form, R.id.set_server, "127.0.0.1");
		type(form, R.id.set_port, "" + ddns.port());
		type(form, R.id.set_username, user);
		type(form, R.id.set_passworld, password);
		((CheckBox) form.findViewById(R.id.checkBox1)).setChecked(autoLogin);
		// Save starts ddnsProgress for a result with the request; its intent is taken from the
		// form's queue.
		form.findViewById(R.id.save_dele).performClick();
		ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
		Activity progress = Robolectric.buildActivity(ddnsProgress.class, request.intent).setup().get();
		// ddnsProgress finishes itself after the server replies; the wait allows 30 s.
		TestEnv.waitFor("the server's reply", 30000, () -> progress.isFinishing());
		// The progress result goes to the form just as onActivityResult would deliver it.
		shadowOf(form).receiveResult(request.intent, shadowOf(progress).getResultCode(), shadowOf(progress).getResultIntent());
		if (form.isFinishing()) {
			controller.pause().stop().destroy();
			// The list is paused, given the form's result, then resumed, the order Android uses
			// when a result comes back, so onResume redraws with the new devices.
			list.pause();
			shadowOf(list.get()).receiveResult(opened.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
			list.resume();
		}
		return form;
	}

	/**
	 * Sets an EditText's text by id; a wrong id or view type throws.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Each call returns the list after the main looper has run once more; call it again after any
	 * change, since rows are rebuilt.
	 */
	private ExpandableListView shownList() throws Exception {
		TestEnv.waitFor("the list laid out", 5000, () -> true); // one idle lays the list out
		return (ExpandableListView) list.get().findViewById(R.id.lvDynamic);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void goodLoginListsTheDevicesWithChannelsAndLogoutOpensTheForm() throws Exception {
		login("alice", "a-pass");
		ExpandableListView shown = shownList();
		assertEquals(2, shown.getExpandableListAdapter().getGroupCount());
		// getChildAt counts visible rows: with all groups closed, row 0 is hall and row 1 is yard.
		View hall = shown.getChildAt(0), yard = shown.getChildAt(1);
		assertEquals("hall" + camera.port, text(hall, R.id.content_001_ddns));
		assertEquals("2", text(hall, R.id.channelText_ddns));
		assertEquals("yard", text(yard, R.id.content_001_ddns));
		assertEquals("1", text(yard, R.id.channelText_ddns));
		shown.expandGroup(0);
		shown = shownList();
		// After expanding hall, rows are 0 hall, 1 front, 2 back, 3 yard, which is why yard's info
		// icon is on row 3 below.
		assertEquals("front", text(shown.getChildAt(1), R.id.child_text));
		assertEquals("back", text(shown.getChildAt(2), R.id.child_text));

		shown.getChildAt(3).findViewById(R.id.info_button).performClick(); // yard's info icon
		Intent info = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(MainTab2.class.getName(), info.getComponent().getClassName());
		// The info click puts the deviceItem itself as the "device" extra; its Name tells which
		// group was clicked.
		assertEquals("yard", ((deviceItem) info.getSerializableExtra("device")).Name);

		Activity again = logout();
		// Logout clears the device vector, so getVector returns null rather than an empty one.
		assertNull(deviceItem.getVector());
		// the form keeps what was typed
		assertEquals("" + ddns.port(), ((EditText) again.findViewById(R.id.set_port)).getText().toString());
		assertEquals("alice", ((EditText) again.findViewById(R.id.set_username)).getText().toString());
	}

	/** Clicks the list's Logout and opens the form it starts. */
	private Activity logout() throws Exception {
		// In this mode the list's add button is labelled Logout.
		TextView logout = (TextView) list.get().findViewById(R.id.addButton);
		assertEquals(list.get().getString(R.string.Logout), logout.getText().toString());
		logout.performClick();
		// peek leaves the intent on the queue; the next line takes it off.
		TestEnv.waitFor("the form", 5000, () -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
		Intent form = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		assertEquals(newddnsSetting.class.getName(), form.getComponent().getClassName());
		return Robolectric.buildActivity(newddnsSetting.class, form).setup().get();
	}

	@Test
	public void logoutWithAutoLoginTickedStaysLoggedOut() throws Exception {
		login("alice", "a-pass", true);
		Activity form = logout();
		// With auto login ticked before, the reopened form must not start ddnsProgress by itself,
		// and its box is unticked.
		assertNull(shadowOf(form).getNextStartedActivityForResult()); // no new login started by itself
		assertFalse(((CheckBox) form.findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void wrongPasswordShowsTheServersReasonAndNoList() throws Exception {
		// Refused login: the form stays, its alert shows the server's reason word for word, no
		// login is recorded and the list has no rows.
		newddnsSetting form = login("alice", "nope");
		assertFalse(form.isFinishing());
		assertEquals("wrong user name or password",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(deviceItem.ddnsLogin());
		assertNull(deviceItem.getVector());
		assertEquals(0, shownList().getChildCount());
	}

	@Test
	public void armThenDisarmSetsTheCamerasAlarm() throws Exception {
		login("alice", "a-pass");
		arm(0, R.string.alarm_setsucc);
		assertEquals(1, camera.alarm);
		arm(1, R.string.alarm_setfail); // yard's account is refused by the camera
		assertEquals(1, camera.alarm);
		camera.alarmResult = 0; // the camera refuses the command: the icon still disarms next
		arm(0, R.string.alarm_setfail);
		camera.alarmResult = 1;
		arm(0, R.string.alarm_setsucc);
		assertEquals(0, camera.alarm);
	}

	@Test
	public void armingWithASearchTextArmsTheDeviceShown() throws Exception {
		// alice's devices are replaced before login: yard on the first camera and kiosk on the
		// second.
		ddns.user("alice", "a-pass", new DdnsServer.Device("yard", "127.0.0.1", camera.port, "admin", "wrong", "gate"),
				new DdnsServer.Device("kiosk", "127.0.0.1", second.port, "admin", "secret", "door"));
		login("alice", "a-pass");
		// With the filter "kiosk" one group is left, so row 0 is kiosk and its icon reaches the
		// second camera only.
		type(list.get(), R.id.ret_edittext, "kiosk");
		assertEquals(1, shownList().getExpandableListAdapter().getGroupCount());
		arm(0, R.string.alarm_setsucc);
		assertEquals(1, second.alarm);
		assertEquals(0, camera.alarm);
		arm(0, R.string.alarm_setsucc); // the icon now disarms
		assertEquals(0, second.alarm);
	}

	@Test
	public void aSearchByAChannelNameShowsTheArmedDeviceArmedAndDisarmsIt() throws Exception {
		// mill is reported armed (mode 1) and its camera's alarm is 1; the filter "wheel" matches
		// only one of its channel names, not a device name.
		DdnsServer.Device mill = new DdnsServer.Device("mill", "127.0.0.1", second.port, "admin", "secret", "gate", "wheel");
		mill.mode = 1;
		second.alarm = 1;
		ddns.user("alice", "a-pass", mill, new DdnsServer.Device("harbor north", "127.0.0.1", camera.port, "admin", "secret", "quay"),
				new DdnsServer.Device("harbor south", "127.0.0.1", camera.port, "admin", "secret", "pier"));
		login("alice", "a-pass");
		type(list.get(), R.id.ret_edittext, "wheel");
		assertEquals(1, shownList().getExpandableListAdapter().getGroupCount());
		View icon = shownList().getChildAt(0).findViewById(R.id.fortitext_ddns);
		// The armed icon is isremeber2; drawables are compared by ConstantState because
		// getDrawable returns a new instance each call.
		assertEquals(list.get().getDrawable(R.drawable.isremeber2).getConstantState(), icon.getBackground().getConstantState());
		arm(0, R.string.alarm_setsucc); // the icon disarms
		assertEquals(0, second.alarm);
	}

	/** Clicks a device's arm/disarm icon and waits for the toast. */
	private void arm(int device, int toast) throws Exception {
		// The toast count starts at zero so the wait sees only this click's toast.
		ShadowToast.reset();
		shownList().getChildAt(device).findViewById(R.id.fortitext_ddns).performClick();
		// Arming goes over the network to the camera; the wait allows 20 s.
		TestEnv.waitFor("the toast", 20000, () -> ShadowToast.shownToastCount() > 0);
		assertEquals(list.get().getString(toast), ShadowToast.getTextOfLatestToast());
	}

	/** Opens padUiActivity, taps its stopped first cell and picks the first device's second channel in the record dialog. */
	private void play() throws Exception {
		padUiActivity pad = Robolectric.buildActivity(padUiActivity.class).setup().get();
		EyeVideoView view = (EyeVideoView) pad.findViewById(R.id.p2p_suf1);
		// Pressing the stopped first cell opens the record dialog holding the DDNS device list.
		TestEnv.press(view);
		ExpandableListView records = (ExpandableListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvDynamic);
		assertEquals(deviceItem.getVector().elementAt(0).Name, records.getItemAtPosition(0));
		records.expandGroup(0);
		// Waits until the expanded group shows its channels: more than 2 rows means hall plus at
		// least front and back.
		TestEnv.waitFor("the channels", 5000, () -> records.getCount() > 2);
		// Row 2 is the second channel, so the view's source must report channel index 1.
		records.performItemClick(null, 2, 0);
		TestEnv.waitFor("the picture", 30000, () -> view.getBitmap() != null);
		Bitmap shown = view.getBitmap();
		assertEquals(Camera.WIDTH + "x" + Camera.HEIGHT, shown.getWidth() + "x" + shown.getHeight());
		// Only the low byte of pixel (0,0), its blue, is taken; n runs from 0 to 999 until
		// VideoSource.gray(n) lies within 8 of it.
		int grey = shown.getPixel(0, 0) & 0xff, n = 0;
		while (n < 1000 && Math.abs(VideoSource.gray(n) - grey) > 8) {
			n++;
		}
		// If no grey of the first 1000 lies within 8, the picture did not come from the camera.
		assertTrue("the camera's grey, not " + grey, n < 1000);
		assertEquals(1, ((SourceIdentNet) view.mIdent).getChanIndex());
		// Back asks for confirmation; its positive button closes the pad, and the wait allows 5 s
		// for it to finish.
		pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("the view closed", 5000, () -> pad.isFinishing());
		TestEnv.detach(pad);
	}

	@Test
	public void playingADdnsDeviceShowsItsPicture() throws Exception {
		login("alice", "a-pass");
		play();
	}

	@Test
	public void aMovedDeviceIsPlayedAtItsNewAddress() throws Exception {
		// The first play() stores hall at the first camera's port; then that camera stops and the
		// server moves hall to the second camera's port.
		login("alice", "a-pass");
		play(); // stores hall's record with the camera's address
		camera.stop();
		ddns.user("alice", "a-pass",
				new DdnsServer.Device("hall" + camera.port, "127.0.0.1", second.port, "admin", "secret", "front", "back"));
		// Logout makes the list start the form again, which the next login() takes off the queue.
		list.get().findViewById(R.id.addButton).performClick(); // Logout: the list opens the form again
		TestEnv.waitFor("the form", 5000, () -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
		login("alice", "a-pass");
		play();
		// One login on the second camera means the second play() used the address the server gave
		// after the move.
		assertEquals(1, second.logins.size());
	}
}

/*
 * Tests the device list in mode 1 and every screen that changes it. Adding a device with the
 * channel count left on auto probes a standin.Camera before storing the record. The list labels
 * and filters groups, and a group click opens MainTab2, whose tab intents are read through
 * MainTab2Test's helpers. InfoActivity turns alarms on and off through standin.AlarmRegistration,
 * edits a record or deletes it. next() takes each started intent off the queue and checks its
 * class before the test builds that screen. stored() reads back through a new EyeDeviceManager
 * after loadStoreAll, not the shared instance.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import standin.AlarmRegistration;
import standin.Camera;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/** The device list (videoMode 1) and what changes it: add with auto channels, details, alarm, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	@Test
	public void addWithAutoChannelsShowsInListAndOpensTabs() throws Exception {
		// Each test calls TestEnv.reset() itself; the class has no @Before.
		TestEnv.reset();
		// The camera has 3 channels, which the auto probe below must find.
		int port = Camera.start(0, "admin", "pw", 3, false);
		ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, fromLoad()).setup();
		ListActivity list = controller.get();
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		// An empty list opens a dialog titled shebeikong; its positive button starts
		// AddTypeActivity.
		assertEquals(list.getString(R.string.shebeikong), shadowOf(empty).getTitle().toString());
		empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs what the dialog click posted before the started intent is read.
		shadowOf(getMainLooper()).idle();
		AddTypeActivity addType = Robolectric.buildActivity(AddTypeActivity.class, next(list, AddTypeActivity.class)).setup().get();
		addType.findViewById(R.id.uid_add_button).performClick();
		final Settings settings = Robolectric.buildActivity(Settings.class, next(addType, Settings.class)).setup().get();
		text(settings, R.id.record_name, "Gate");
		text(settings, R.id.set_server, "127.0.0.1");
		// 99999999999 does not fit an int nor a port, so save shows portError and the screen stays
		// open.
		text(settings, R.id.set_port, "99999999999");
		settings.findViewById(R.id.save_dele).performClick();
		assertTrue(ShadowToast.showedToast(settings.getString(R.string.portError)));
		text(settings, R.id.set_port, "" + port);
		text(settings, R.id.set_username, "admin");
		text(settings, R.id.set_passworld, "pw"); // channels stay "auto"
		settings.findViewById(R.id.save_dele).performClick();
		// Save probes the camera for its channel count first; the wait allows 30 s for the screen
		// to finish.
		TestEnv.waitFor("saved", 30000, settings::isFinishing);
		// The toast joins zidongchenggong, a colon and the probed count: ":3" from the camera's 3
		// channels.
		assertTrue(ShadowToast.showedToast(settings.getString(R.string.zidongchenggong) + ":3"));
		EyeDeviceInfo stored = stored("Gate");
		assertEquals(3, stored.getChanTotal());
		// For port 41234 the stored device info reads standin|cam41234|Camera.
		assertEquals("standin|cam" + port + "|Camera", stored.getDeviceInfo());

		// pause and resume bring the list back in front so it reloads the stored records.
		controller.pause().resume(); // back on the list
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.lvDynamic);
		ExpandableListAdapter shown = groups.getExpandableListAdapter();
		// A group label is the record name with its host in brackets.
		assertEquals("Gate[127.0.0.1]", shown.getGroup(0));
		assertEquals("3", ((TextView) shown.getGroupView(0, false, null, groups).findViewById(R.id.channelText)).getText());
		EditText search = (EditText) list.findViewById(R.id.ret_edittext);
		// The filter applies as the text changes: "x" matches nothing and "gA" matches Gate
		// regardless of case.
		search.setText("x");
		assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
		search.setText("gA");
		assertEquals("Gate[127.0.0.1]", groups.getExpandableListAdapter().getGroup(0));

		// Position 0 is the Gate group; its click starts MainTab2.
		groups.performItemClick(null, 0, 0); // the group opens its tabs
		ShadowTabHost tabs = MainTab2Test.tabs(next(list, MainTab2.class));
		assertEquals(InfoActivity.class.getName(), MainTab2Test.tab(tabs, "info").getComponent().getClassName());
		assertEquals("Gate", MainTab2Test.tab(tabs, "info").getStringExtra("current"));
		Intent remote = MainTab2Test.tab(tabs, "remote");
		assertEquals(RemoteConfigP.class.getName(), remote.getComponent().getClassName());
		assertEquals("Gate", remote.getStringExtra("current"));
		// The remote and search tabs carry the whole EyeDeviceInfo, whose port is the camera's.
		assertEquals(port, ((EyeDeviceInfo) remote.getSerializableExtra("deviceInfo")).getPort());
		Intent recordings = MainTab2Test.tab(tabs, "search");
		assertEquals(SearchPage.class.getName(), recordings.getComponent().getClassName());
		assertEquals(port, ((EyeDeviceInfo) recordings.getSerializableExtra("deviceInfo")).getPort());
		Camera.at(port).stop();
	}

	@Test
	public void aSearchShowsAUidDeviceByItsUidAsTheListDoes() throws Exception {
		TestEnv.reset();
		// The UID is set on the record after storing, so saveStore is needed to write it.
		TestEnv.storeDevice("Garden", "", 0, "pw", 0).setUID("GARDENUID00000000001");
		EyeDeviceManager.getInstance().saveStore("Garden");
		ListActivity list = Robolectric.buildActivity(ListActivity.class, fromLoad()).setup().get();
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.lvDynamic);
		// With a UID the bracket holds the UID rather than the host; the filter "gar" still
		// matches the name.
		assertEquals("Garden[GARDENUID00000000001]", groups.getExpandableListAdapter().getGroup(0));
		((EditText) list.findViewById(R.id.ret_edittext)).setText("gar");
		assertEquals("Garden[GARDENUID00000000001]", groups.getExpandableListAdapter().getGroup(0));
	}

	@Test
	public void alarmOnRegistersAndOffUnregisters() throws Exception {
		TestEnv.reset();
		// The device id preference phone5 is part of both the registration key and its value.
		AlarmRegistration.install();
		RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0).edit()
				.putString(EditorKey.PREF_DEVICE_ID, "phone5").commit();
		int port = Camera.start(0, "admin", "pw", 4, false);
		InfoActivity info = details(store("Porch", port));
		// For port 41234 the key reads companyId|cam41234|push_IDPrefix/phone5 with the two
		// GlobalUtil values filled in.
		String key = GlobalUtil.companyId + "|cam" + port + "|" + GlobalUtil.push_IDPrefix + "/phone5";
		info.findViewById(R.id.alarmOpen).performClick();
		// Waits up to 30 s for the enalasucc toast after the camera is reached.
		TestEnv.waitFor("alarm on", 30000, () -> info.getString(R.string.enalasucc).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(GlobalUtil.companyId + "|cam" + port + "|Porch|p2p/phone5|3|0|1", AlarmRegistration.registrations.get(key));
		// The stored record's alarm flag is 1 after on and 0 after off, read back through
		// stored().
		assertEquals(1, stored("Porch").getAlarmOpen());
		assertEquals("standin|cam" + port + "|Camera", stored("Porch").getDeviceInfo());
		info.findViewById(R.id.alarmClose).performClick();
		TestEnv.waitFor("alarm off", 30000, () -> info.getString(R.string.offalasucc).equals(ShadowToast.getTextOfLatestToast()));
		// Turning off removes the registration under the same key.
		assertNull(AlarmRegistration.registrations.get(key));
		assertEquals(0, stored("Porch").getAlarmOpen());
		Camera.at(port).stop();
	}

	@Test
	public void editRenamesAndDeleteRemoves() throws Exception {
		TestEnv.reset();
		// Nothing listens on port 34567; the details come from the stored record only.
		InfoActivity info = details(store("Shed", 34567));
		assertEquals("Shed", ((TextView) info.findViewById(R.id.blog_myinfo_tvAddress_content)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) info.findViewById(R.id.blog_myinfo_tvAccount_info_content)).getText().toString());
		assertEquals("34567", ((TextView) info.findViewById(R.id.blog_myinfo_tvFans_count)).getText().toString());
		assertEquals("admin", ((TextView) info.findViewById(R.id.usenamelts)).getText().toString());
		// The two-character password is shown as "**".
		assertEquals("**", ((TextView) info.findViewById(R.id.sescratts)).getText().toString());
		assertEquals("4CHs", ((TextView) info.findViewById(R.id.channelcount)).getText().toString());
		info.findViewById(R.id.blog_myinfo_btnEdit).performClick();
		Intent edit = next(info, Settings.class);
		Settings settings = Robolectric.buildActivity(Settings.class, edit).setup().get();
		assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.set_server)).getText().toString());
		text(settings, R.id.record_name, "Barn");
		settings.findViewById(R.id.save_dele).performClick();
		assertTrue(settings.isFinishing());
		// The edit result is handed back to InfoActivity, which then shows the new name.
		shadowOf(info).receiveResult(edit, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("Barn", ((TextView) info.findViewById(R.id.blog_myinfo_tvAddress_content)).getText().toString());
		// Renaming replaces the record: Shed is gone and Barn keeps the port.
		assertNull(stored("Shed"));
		assertEquals(34567, stored("Barn").getPort());

		info.findViewById(R.id.blog_myinfo_btndel).performClick();
		// Delete asks for confirmation; idle runs the work the positive button posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(info.isFinishing());
		assertNull(stored("Barn"));
		// With the last record gone, SqlHelper's list is null, not empty.
		assertNull(new com.video.h264.SqlHelper().getList());
	}

	/**
	 * Returns the name so a test can pass it straight to details().
	 */
	private static String store(String name, int port) {
		TestEnv.storeDevice(name, "127.0.0.1", port, "pw", 0);
		return name;
	}

	/** Details as a user reaches them: the list's group click, then MainTab2's first tab. */
	private static InfoActivity details(String name) {
		// Builds a new list on the stored records; group 0 is the only record.
		ListActivity list = Robolectric.buildActivity(ListActivity.class, fromLoad()).setup().get();
		((ExpandableListView) list.findViewById(R.id.lvDynamic)).performItemClick(null, 0, 0);
		Intent info = MainTab2Test.tab(MainTab2Test.tabs(next(list, MainTab2.class)), "info");
		// The info tab must name the record that was clicked.
		assertEquals(name, info.getStringExtra("current"));
		return Robolectric.buildActivity(InfoActivity.class, info).setup().get();
	}

	private static Intent fromLoad() {
		return new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("isNull", 0)
				.putExtra("comefrom", GlobalUtil.fromLoad);
	}

	/**
	 * Takes the next started intent off the activity's queue and checks its target class; a
	 * missing start throws.
	 */
	private static Intent next(android.app.Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void text(android.app.Activity screen, int id, String value) {
		((EditText) screen.findViewById(id)).setText(value);
	}

	/** The record as the SQLite store holds it. */
	private static EyeDeviceInfo stored(String name) {
		// A new manager loads every stored record, so a removed one comes back null.
		EyeDeviceManager store = new EyeDeviceManager();
		store.loadStoreAll();
		return store.getDeviceInfo(name);
	}
}

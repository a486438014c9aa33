/*
 * Robolectric tests that start the app's screens. They cover the launcher's timed exit, the main
 * menu's buttons, and every activity built with the extras its callers put. They also check what a
 * few screens draw, show and save. Each test first calls TestEnv.reset(). Screens that talk to
 * standin.Camera or a server are detached and taken through the rest of their lifecycle before the
 * next one is built.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.sample.AVAPI.RecordFile2;
import com.video.h264.GlobalUtil;

import cn.obvotia.IOTCPotocal;
import lib.FunclibAgent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import syririo.device.EyeDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The start, the main menu, every screen opening, and the TSEE screens on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
	}

	@Test
	public void launcherEndsTheAppAtTheExpiryCheck() {
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// idleFor runs the delayed messages the splash posted within three seconds of main-looper
		// time, so the expiry check must be scheduled inside that window or isFinishing stays
		// false.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		// ShadowProcess records killProcess calls; a killed own pid shows the launcher ends the
		// process instead of going on to the menu.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void eachMenuButtonOpensItsScreen() {
		LoadActivity menu = Robolectric.buildActivity(LoadActivity.class).setup().get();
		// buttons and screens are parallel arrays: the click on buttons[i] must start screens[i],
		// so both must keep the same length and order.
		int[] buttons = { R.id.button1, R.id.button2, R.id.button4, R.id.button_help, R.id.sys_btn };
		Class<?>[] screens = { padUiActivity.class, ListActivity.class, AboutActivity.class, Image.class, SysLocalSettingPage.class };
		for (int i = 0; i < buttons.length; i++) {
			assertTrue(menu.findViewById(buttons[i]).performClick());
			// getNextStartedActivity removes the intent it returns, so each click's intent is read
			// once and in click order; a button that starts nothing gives null here and the test
			// fails.
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void everyScreenOpensWithTheExtrasItsCallersPass() throws Exception {
		// standin.Camera.start takes port 0 and returns the port it got, with 4 channels; the
		// record is named "cam" because the extras below refer to it by that name.
		EyeDeviceInfo cam = TestEnv.storeDevice("cam", "127.0.0.1", standin.Camera.start(0, "admin", "admin", 4, false), "admin", 0);
		// RecordPlay reads a RecordFile2 from the "recordFile" extra, so the event needs a time;
		// the current moment is enough for the screen to open.
		RecordFile2 event = new RecordFile2();
		event.stTimeDay = new IOTCPotocal.STimeDay(java.util.Calendar.getInstance());
		List<Intent> starts = new ArrayList<Intent>();
		// These screens are opened without extras.
		for (Class<?> cls : new Class<?>[] { LoadActivity.class, AboutActivity.class, Image.class, ServerSetting.class,
				newddnsSetting.class, SysLocalSettingPage.class, WlanSearchActivity.class, MoreActivity.class,
				KeySetting.class, GridViewUsage.class, AudioSetPage.class, LocalConfigP.class, GLpadUiActivity.class,
				com.test.myzxing.CaptureActivityPortrait.class }) {
			starts.add(intent(cls));
		}
		// From here each intent carries the keys and value types that the screens which start it
		// put, e.g. ListActivity with isNull 0 and comefrom fromLoad as the menu does.
		starts.add(intent(ListActivity.class).putExtra("isNull", 0).putExtra("comefrom", GlobalUtil.fromLoad));
		starts.add(intent(padUiActivity.class).putExtra("comefrom", GlobalUtil.fromLoad));
		starts.add(intent(AddTypeActivity.class).putExtra("comefrom", GlobalUtil.fromLoad).putExtra("gengxin", false));
		starts.add(intent(Settings.class).putExtra("UID", "").putExtra("gengxin", false));
		starts.add(intent(Settings.class).putExtra("current", "cam").putExtra("comefrom", GlobalUtil.fromInfo));
		starts.add(intent(MainTab2.class).putExtra("item", 0).putExtra("current", "cam").putExtra("comefrom", GlobalUtil.fromLoad));
		starts.add(intent(InfoActivity.class).putExtra("current", "cam"));
		// These four get both the record name and the EyeDeviceInfo itself, as MainTab2's remote
		// and search tabs pass them.
		for (Class<?> cls : new Class<?>[] { RemoteConfigP.class, SysRemonteSetP.class, NetWorkPage.class, SearchPage.class }) {
			starts.add(intent(cls).putExtra("current", "cam").putExtra("deviceInfo", cam));
		}
		for (Class<?> cls : new Class<?>[] { ConfigActivity.class, ColorConfigP.class }) {
			starts.add(intent(cls).putExtra("RecordName", "cam").putExtra("ChanIndex", 0));
		}
		starts.add(intent(AlarmActivity.class).putExtra("recordName", "cam").putExtra("channel", "0"));
		starts.add(intent(AlarmPlay.class).putExtra("recordName", "cam").putExtra("channel", "0"));
		// The UID is twenty characters and the time is a fourteen-digit year-to-second string, the
		// same form UIDAlarmPlay is given in P2PScreenTest.
		starts.add(intent(UIDAlarmPlay.class).putExtra("UID", "ABCDEFGHIJKLMNOPQRST").putExtra("channel", "0").putExtra("time", "20261214080000"));
		starts.add(intent(RecordPlay.class).putExtra("isUID", true).putExtra("recordName", "cam").putExtra("recordFile", event).putExtra("UID", "ABCDEFGHIJKLMNOPQRST"));
		starts.add(intent(MessageActivity.class).putExtra("alarmMessage", new AlarmMessage("motion", "cam", "0", "20261214080000")));
		starts.add(intent(ddnsProgress.class).putExtra("request_url", "http://127.0.0.1:9/requestdevice?un=a&up=b"));
		starts.add(intent(LuxiangPlay.class).putExtra("fileName", "/sdcard/none").putExtra("deveName", "cam"));
		// One loop builds every screen so that a screen which throws in create, start or resume
		// fails the test with its own class name.
		for (Intent start : starts) {
			// The activity class comes from the intent's component, which intent() set, so every
			// entry of starts must name an Activity subclass or asSubclass throws.
			Class<? extends Activity> cls = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, start).setup();
			ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
			assertNotNull(cls.getName(), content);
			// A screen whose content frame has no child failed to inflate its layout even though
			// its lifecycle calls returned.
			assertTrue(cls.getName() + " shows nothing", content.getChildCount() > 0);
			// detach runs while the activity is still resumed; only then is it paused, stopped and
			// destroyed, before the next screen is built.
			TestEnv.detach(screen.get());
			screen.pause().stop().destroy();
		}
	}

	/**
	 * Explicit intent on the application context; its component class name is what the loop above
	 * turns back into a class.
	 */
	private static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	@Test
	public void moreScreenShowsItsNotice() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		View root = more.getWindow().getDecorView();
		// The decor view was measured by setup(), so its size is the Robolectric display's; a zero
		// width or height would make createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		int lit = 0;
		for (int y = 0; y < screen.getHeight(); y++) {
			for (int x = 0; x < screen.getWidth(); x++) {
				// Only the red channel is tested: a pixel counts when its red exceeds 128, and the
				// notice passes with more than 20 such pixels.
				lit += Color.red(screen.getPixel(x, y)) > 128 ? 1 : 0;
			}
		}
		assertTrue("the notice has no visible pixels", lit > 20);
	}

	@Test
	public void localConfigSliderShowsAndSavesTheStep() {
		ActivityController<LocalConfigP> controller = Robolectric.buildActivity(LocalConfigP.class).setup();
		SeekBar slider = (SeekBar) controller.get().findViewById(R.id.SeekBar01);
		TextView step = (TextView) controller.get().findViewById(R.id.TextView2);
		assertTrue(slider.isShown() && step.isShown());
		// setProgress calls the slider's change listener; idle then runs anything it posted, so
		// the label reads "7".
		slider.setProgress(7);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("7", step.getText().toString());
		// The step is written to "sharefile" under LocalConfigP.PTZSTEP during pause; the default
		// 0 makes a missing write fail the check.
		controller.pause();
		assertEquals(7, controller.get().getSharedPreferences("sharefile", 0).getInt(LocalConfigP.PTZSTEP, 0));
	}

	@Test
	public void settingsShowsOnlyItsOwnPtzSlider() {
		SysLocalSettingPage screen = Robolectric.buildActivity(SysLocalSettingPage.class).setup().get();
		assertTrue(screen.findViewById(R.id.ptzseekbar).isShown() && screen.findViewById(R.id.ptztext).isShown());
		// findViewById finds SeekBar01 and TextView2 here, so the settings layout contains them,
		// but they must not be shown next to its own ptz slider.
		assertFalse(screen.findViewById(R.id.SeekBar01).isShown() || screen.findViewById(R.id.TextView2).isShown());
	}

	@Test
	public void tseeLoginFailsWithItsOwnMessage() throws Exception {
		// The password field is left empty and nothing listens on port 9, so the login cannot
		// succeed and must end in login_server_fail.
		ServerSetting screen = Robolectric.buildActivity(ServerSetting.class).setup().get();
		((TextView) screen.findViewById(R.id.set_server)).setText("127.0.0.1");
		((TextView) screen.findViewById(R.id.set_port)).setText("9");
		((TextView) screen.findViewById(R.id.set_username)).setText("user");
		screen.findViewById(R.id.save_dele).performClick();
		final String fail = screen.getString(R.string.login_server_fail);
		// Polls for up to 10 s until the latest toast is exactly that string.
		TestEnv.waitFor("the login failure toast", 10000, () -> fail.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tseeDeviceInfoShowsTheItem() {
		// The item is handed over as a serializable "device" extra; DevName fills the name field
		// and DoubleStream, "2", is shown with "CHs" after it as "2CHs".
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

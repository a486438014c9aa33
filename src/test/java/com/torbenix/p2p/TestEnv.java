package com.torbenix.p2p;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.video.h264.EyeVideoView;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/** Shared test set-up: the app's fixed folders, a fresh device store, and waiting on the main looper. */
public class TestEnv {
	/**
	 * The absolute path the app's device store is written to.
	 */
	public static final String DB = "/data/data/com.torbenix.p2p/mbileeyep2p20130311.db";

	/** Creates the folders the code writes to, mounts storage, empties the device store and the alarm queue. */
	public static void reset() throws Exception {
		// The code writes to these absolute folders, which need not exist on the machine running
		// the tests.
		new File("/data/data/com.torbenix.p2p").mkdirs();
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting the file gives each test an empty device store.
		new File(DB).delete();
		Field instance = EyeDeviceManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Dropping the singleton makes the next getInstance() build a fresh manager against the
		// empty store.
		instance.set(null, null);
		// alarList is static, so without clearing, alarms queued by one test would be counted in
		// the next.
		Field alarms = MessageActivity.class.getDeclaredField("alarList");
		alarms.setAccessible(true);
		((java.util.List<?>) alarms.get(null)).clear();
		// The alarm sound is res/raw/alarm.wav; Robolectric's MediaPlayer needs to be told its length to play it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Stores a 4-channel device record (user admin) as the add screens do. */
	public static EyeDeviceInfo storeDevice(String name, String host, int port, String password, int version) {
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		devices.loadStoreAll();
		EyeDeviceInfo info = devices.createDeviceInfo(name);
		info.setHost(host);
		info.setPort(port);
		info.setUser("admin");
		info.setPassword(password);
		// Every stored device has 4 channels.
		info.setChanTotal((byte) 4);
		info.setVersion(version);
		devices.saveStore(name);
		return info;
	}

	/** A touch of a view at (x, y), as the pad's buttons and cells take them. */
	public static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to MotionEvent's pool after dispatch.
		e.recycle();
	}

	/** A tap on a pad button: touch down and up (they act on both). */
	public static void press(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
	}

	/** Idles the main looper until the condition holds; fails after the deadline. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass runs all due main-looper tasks before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so even a zero timeout checks it
			// once.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The pause lets network and decoder threads make progress between passes.
			Thread.sleep(20);
		}
	}

	/** EyeVideoView.finalize stops the view again; detached from its pad it then posts nothing to a later test's looper. */
	public static void detach(Activity screen) {
		detach(screen.getWindow().getDecorView());
	}

	private static void detach(View v) {
		if (v instanceof EyeVideoView) {
			((EyeVideoView) v).activity = null;
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				detach(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

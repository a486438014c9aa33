/*
 * Runs one activity of the app under Robolectric for a set stretch of real time, then reports what
 * it did and what it shows. The class comes from the start property and the run length from
 * run.seconds. After the run it prints whether the activity finished, ended the process or started
 * another. It then prints each visible non-empty text in the window's view tree and draws the
 * decor view into a PNG under target/screens.
 */
package com.torbenix.p2p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn test -Dtest=Start -Dstart=LoadActivity
 * starts the named activity (LoadingActivity by default), lets it run for -Drun.seconds (3),
 * prints the texts on its screen and writes target/screens/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TestEnv.reset();
		String name = System.getProperty("start", "LoadingActivity");
		// A name with no dot is taken as a class in com.torbenix.p2p, so LoadActivity becomes
		// com.torbenix.p2p.LoadActivity.
		Class<?> cls = Class.forName(name.contains(".") ? name : "com.torbenix.p2p." + name);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
		Activity activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 3);
		while (System.currentTimeMillis() < end) {
			// Each pass advances the looper's clock by 100 ms and then sleeps 100 ms of real time,
			// so delayed messages fall due and work on other threads gets time to post to the main
			// looper.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		Activity shown = activity;
		// Only the next started activity is reported, and a process kill is reported in its place
		// when both happened.
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + name + (activity.isFinishing() ? " (finished)" : ""));
		if (org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())) {
			System.out.println("it ended the process");
		} else if (next != null) {
			System.out.println("it opened: " + next.getComponent().getClassName());
		}
		View root = shown.getWindow().getDecorView();
		print(root);
		// A view that was never laid out reports 0, so a 480 by 800 bitmap is used instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, cls.getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getPath());
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}

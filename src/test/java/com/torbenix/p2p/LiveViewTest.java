package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.dalravik.G711;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Camera;
import standin.DevInfo;
import standin.HttpServices;
import standin.VideoSource;
import syririo.device.EyeDeviceManager;

/** Live view over the camera protocol, driven from padUiActivity (and the alarm screens) against standin.Camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private Camera camera;
	private String record; // one per test: Robolectric drops EyeNetMgr's pending close at the end of a test
	private ActivityController<?> screen;
	private padUiActivity pad;
	private EyeVideoView cell;

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
		HttpServices.start(80);
		DevInfo.install();
	}

	@After
	public void tearDown() {
		if (screen != null) {
			// The screen is detached and taken down first. The cell is stopped separately because
			// the alarm test reassigns it. The camera stops last.
			TestEnv.detach(screen.get());
			screen.pause().stop().destroy();
		}
		if (cell != null) {
			cell.stopSource();
		}
		camera.stop();
	}

	/** Starts a camera and stores it as a device whose host the device-info lookup resolves (or, if ddns is false, a name it does not know). */
	private void camera(boolean old, String password, int version, boolean ddns) throws Exception {
		// The camera is started with port 0 and the real port is returned. The record name then
		// takes that port, so each test has its own record.
		int port = Camera.start(0, "admin", "secret", 4, old);
		camera = Camera.at(port);
		record = "c" + port;
		// With ddns off, the host is "localhost", which the lookup has no entry for.
		TestEnv.storeDevice(record, ddns ? record + ".dvripc.cn" : "localhost", port, password, version);
		DevInfo.put(record, "online", "127.0.0.1", port, "no", "none");
	}

	private static void press(View v) {
		// Fails on a hidden view instead of clicking it anyway.
		assertTrue(v.isShown());
		TestEnv.press(v);
	}

	/** Opens padUiActivity, taps the stopped first cell and picks the device's first channel in the record dialog. */
	private void play() throws Exception {
		screen = Robolectric.buildActivity(padUiActivity.class).setup();
		pad = (padUiActivity) screen.get();
		cell = (EyeVideoView) pad.findViewById(R.id.p2p_suf1);
		press(cell);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ExpandableListView list = (ExpandableListView) dialog.findViewById(R.id.lvDynamic);
		list.expandGroup(0);
		// An expanded single group with four children makes 5 rows.
		TestEnv.waitFor("the channels", 5000, () -> list.getCount() == 5);
		assertEquals(record + "[" + EyeDeviceManager.getInstance().getDeviceInfo(record).getHost() + "]",
				list.getItemAtPosition(0));
		// Position 1 is the first child (CH1), because position 0 is the group row.
		list.performItemClick(null, 1, 0);
	}

	private void waitPicture(String title) throws Exception {
		// Both conditions are needed, so a bitmap left from before a switch cannot pass with the
		// new title.
		TestEnv.waitFor(title, 20000, () -> cell.getBitmap() != null && cell.getTextString().equals(title));
	}

	@Test
	public void liveViewShowsTheCamerasPicture() throws Exception {
		camera(false, "secret", 0, true); // version 0, as InfoActivity and ddnsProgress store it
		play();
		waitPicture(record + "-CH1");
		Bitmap bitmap = cell.getBitmap();
		// The bitmap has the camera's frame size, with no scaling.
		assertEquals(Camera.WIDTH + "x" + Camera.HEIGHT, bitmap.getWidth() + "x" + bitmap.getHeight());
		// A one-element array lets the lambda store the frame it found.
		final int[] shown = { -1 };
		TestEnv.waitFor("the camera's picture", 10000, () -> (shown[0] = frameShown(cell.getBitmap())) >= 0);
		// A different frame index proves that decoding continues.
		TestEnv.waitFor("the picture moving", 10000, () -> {
			int n = frameShown(cell.getBitmap());
			return n >= 0 && n != shown[0];
		});
	}

	@Test
	public void wrongPasswordShowsCheckFailAndDoesNotRetry() throws Exception {
		camera(false, "wrong", 1, true);
		play();
		String fail = pad.getString(R.string.IDS_CHECK_FAIL);
		TestEnv.waitFor("check fail", 20000, () -> cell.getTextString().equals(fail));
		// The failed login leaves the cell stopped with no bitmap, and MaxConnRetry stays 3.
		assertFalse(cell.isRunning());
		assertEquals(3, cell.MaxConnRetry);
		assertNull(cell.getBitmap());
	}

	@Test
	public void oldDeviceReconnectsWithVersion2() throws Exception {
		camera(true, "secret", 1, true);
		play();
		waitPicture(record + "-CH1");
		// An old camera stored with version 1 ends up connected with version 2.
		assertEquals(2, cell.getVersion());
	}

	/** The channel panel's 2 on the cell showing CH1; returns when CH2's picture (another slot's bitmap) shows. */
	private Bitmap toChannel2() throws Exception {
		Bitmap first = cell.getBitmap();
		press(pad.findViewById(R.id.ConnectButtonfour));
		press(pad.findViewById(R.id.btn_number_2));
		waitPicture(record + "-CH2");
		// The bitmaps are compared by reference: CH2 decodes into a different Bitmap object.
		TestEnv.waitFor("channel 2's picture", 20000, () -> cell.getBitmap() != first);
		return first;
	}

	@Test
	public void reconnectAfterAChannelChangeShowsTheNewChannel() throws Exception {
		camera(false, "secret", 1, true);
		play();
		waitPicture(record + "-CH1");
		toChannel2();
		camera.drop();
		TestEnv.waitFor("the new login", 20000, () -> camera.logins.size() == 2);
		// The camera records each login, and the reconnect's login must carry 0x2.
		assertEquals(0x2, (int) camera.logins.get(1));
		waitPicture(record + "-CH2");
	}

	@Test
	public void switchingBackToAChannelShowsNoCorruptPicture() throws Exception {
		camera(false, "secret", 1, true);
		play();
		waitPicture(record + "-CH1");
		Bitmap first = toChannel2();
		press(pad.findViewById(R.id.btn_number_1));
		final long end = System.currentTimeMillis() + 1500; // past CH1's next I-frame
		TestEnv.waitFor("1.5 s of channel 1", 10000, () -> {
			// Two copies taken back to back. If they are equal, no decode came between them, so
			// the bitmap must match some VideoSource frame. An assert failure inside the lambda
			// ends the test at once.
			Bitmap a = first.copy(Bitmap.Config.RGB_565, false), b = first.copy(Bitmap.Config.RGB_565, false);
			assertTrue("a corrupt picture", !a.sameAs(b) || frameShown(a) >= 0); // a and b differ if a decode came between
			return System.currentTimeMillis() > end;
		});
		assertEquals(record + "-CH1", cell.getTextString());
	}

	@Test
	public void ptzButtonReachesTheCamera() throws Exception {
		camera(false, "secret", 1, true);
		play();
		waitPicture(record + "-CH1");
		press(pad.findViewById(R.id.btn_control_left));
		// One press sends two commands: the move, then a stop.
		TestEnv.waitFor("PTZ at the camera", 20000, () -> camera.ptz.size() == 2);
		// The step comes from GlobalUtil.PTZstep, so this check follows any change to its default.
		assertEquals("[0, " + OWSP_ACTIONCode.OWSP_PTZ_MV_LEFT + ", " + GlobalUtil.PTZstep + "]",
				Arrays.toString(camera.ptz.get(0)));
		assertEquals(OWSP_ACTIONCode.OWSP_PTZ_MV_STOP, camera.ptz.get(1)[1]);
	}

	@Test
	public void listenPlaysTheCamerasAudio() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte written to any AudioTrack, which is why finally removes it again.
		ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(sink);
		try {
			camera(false, "secret", 1, true);
			play();
			waitPicture(record + "-CH1");
			press(pad.findViewById(R.id.ConnectButton0ne)); // the audio panel
			press(pad.findViewById(R.id.live_voise));
			// 3200 bytes are 1600 16-bit samples.
			TestEnv.waitFor("audio played", 20000, () -> played.size() >= 3200);
			assertTrue(cell.getAudio());
			byte[] pcm = played.toByteArray();
			int peak = 0;
			for (int i = 0; i < 1600; i += 2) {
				// Reads the first 800 little-endian samples: the low byte is masked and the high
				// byte is sign-extended by the shift, so bytes 0x40 0x1F give 8000.
				peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
			}
			// the camera's 500 Hz tone has a peak of 8000
			assertTrue("peak " + peak, peak > 7500 && peak < 8500);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(sink);
		}
	}

	@Test
	public void talkSendsTheMicrophonesAudio() throws Exception {
		ShadowAudioRecord.setSourceProvider(mic -> new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				try {
					// At 8 kHz, size samples take size / 8 ms to arrive.
					Thread.sleep(size / 8); // as fast as a microphone at 8 kHz
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++, t++) {
					// An 8-sample period with amplitude 10000; t carries over between reads, so
					// the wave stays continuous.
					buf[offset + i] = (short) (10000 * Math.sin(2 * Math.PI * t / 8));
				}
				return size;
			}
		});
		camera(false, "secret", 1, true);
		play();
		waitPicture(record + "-CH1");
		press(pad.findViewById(R.id.ConnectButton0ne));
		View talk = pad.findViewById(R.id.two_way_intercom);
		press(talk);
		// At one μ-law byte per sample, 1600 bytes are 1600 samples.
		TestEnv.waitFor("talk audio at the camera", 20000, () -> camera.talk.size() >= 1600);
		press(talk);
		assertFalse(cell.getTalk());
		short[] heard = G711.ulaw2linear(camera.talk.toByteArray(), 1600);
		for (int i = 0; i < heard.length; i++) {
			double sent = 10000 * Math.sin(2 * Math.PI * i / 8);
			// The comparison assumes the camera's first byte is sample 0. The 400 margin allows
			// for μ-law quantisation near ±10000.
			assertTrue(i + ": " + heard[i], Math.abs(heard[i] - sent) < 400);
		}
	}

	/** AlarmActivity and AlarmPlay play the channel of their extras; the lookup does not know "localhost", so the stored address is used. */
	@Test
	public void alarmScreensShowTheirChannel() throws Exception {
		camera(false, "secret", 1, false);
		screen = Robolectric.buildActivity(AlarmActivity.class,
				new Intent().putExtra("recordName", record).putExtra("channel", "1")).setup();
		cell = (EyeVideoView) screen.get().findViewById(R.id.p2p_suf1);
		waitPicture(record + "-CH2");
		TestEnv.detach(screen.get());
		screen.pause().stop().destroy();
		// Destroying the screen must also stop its cell.
		assertFalse(cell.isRunning());
		screen = Robolectric.buildActivity(AlarmPlay.class,
				new Intent().putExtra("recordName", record).putExtra("channel", "2")).setup();
		cell = (EyeVideoView) screen.get().findViewById(R.id.luxiangPlay);
		waitPicture(record + "-CH3");
		// On AlarmPlay, the back key alone stops the cell; tearDown still destroys the screen.
		screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(cell.isRunning());
	}

	/** The frame n whose VideoSource picture (grey gray(n), white square at x = 8n) the bitmap shows best, or -1. */
	private static int frameShown(Bitmap bitmap) {
		// The square's side is a quarter of the shorter dimension, but no more than 32.
		int w = bitmap.getWidth(), h = bitmap.getHeight(), side = Math.min(32, Math.min(w, h) / 4);
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The cap starts at 0.1% of the pixels, so a 640 × 480 bitmap allows at most 307 wrong
		// pixels.
		int best = -1, fewest = pixels.length / 1000; // at most 0.1% of the pixels off by more than 8
		for (int n = 0; n < 180; n++) {
			// The square moves 8 pixels per frame and wraps within w − side. For example, with w =
			// 640 and side = 32, frame 100 puts it at 800 % 608 = 192, centred vertically.
			int x0 = 8 * n % (w - side), y0 = (h - side) / 2, wrong = 0;
			// A scan stops once wrong reaches the current best, so each later match must be
			// strictly better.
			for (int i = 0; i < pixels.length && wrong < fewest; i++) {
				int x = i % w, y = i / w;
				boolean square = x >= x0 && x < x0 + side && y >= y0 && y < y0 + side;
				int expected = square ? 255 : VideoSource.gray(n), c = pixels[i];
				// A pixel is wrong when any of its red, green or blue values differs from the
				// expected grey or white by more than 8.
				if (Math.abs(((c >> 16) & 0xff) - expected) > 8 || Math.abs(((c >> 8) & 0xff) - expected) > 8
						|| Math.abs((c & 0xff) - expected) > 8) {
					wrong++;
				}
			}
			if (wrong < fewest) {
				best = n;
				fewest = wrong;
			}
		}
		return best;
	}
}

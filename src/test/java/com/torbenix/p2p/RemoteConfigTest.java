/*
 * Each test starts an in-process camera on a free loopback port, stores a device record that
 * points at it, and drives the app's screens through Robolectric. The settings tests follow the
 * same order: preload a body in camera.settings, open the page, wait for its "got" toast, check
 * the widgets, change some of them, save, wait for the "set" toast, then check the bytes the
 * camera kept. The search test loads camera.recordings, picks a time window in the dialogs, checks
 * the listed files and plays one until its end text shows. setUp rebuilds camera, record and info
 * for every test, and tearDown stops the camera.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.video.h264.EyeVideoView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import syririo.device.EyeDeviceInfo;

/** The camera's own settings, record search and playback, from MainTab2's tabs and the live view's config button. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
	/**
	 * Looked up by the port that start returns. Tests change its settings and recordings directly,
	 * and the camera's session threads read those same objects.
	 */
	private Camera camera;
	private String record;
	private EyeDeviceInfo info;

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
		// Port 0 lets the server take any free port. The password given to storeDevice below is
		// the same "secret", so the app's login matches what the camera checks.
		camera = Camera.at(Camera.start(0, "admin", "secret", 4, false));
		record = "cam" + camera.port; // one per test: Robolectric drops EyeNetMgr's pending close at the end of a test
		// info travels to the pages in the "deviceInfo" extra, and record in "current" or
		// "RecordName".
		info = TestEnv.storeDevice(record, "127.0.0.1", camera.port, "secret", 1);
	}

	@After
	public void tearDown() {
		// Closes the server socket and every session socket, so streaming threads end and the next
		// test gets a fresh camera.
		camera.stop();
	}

	/** Opens a row of RemoteConfigP, which shows its word, as MainTab2's "remote" tab starts it. */
	private <T extends Activity> T remote(int row, int word, Class<T> page) {
		// The extras are the ones the remote tab passes: the record name under "current" and the
		// device info under "deviceInfo".
		Intent tab = new Intent().putExtra("current", record).putExtra("deviceInfo", info);
		RemoteConfigP menu = Robolectric.buildActivity(RemoteConfigP.class, tab).setup().get();
		// Checks the row's label before clicking, so a layout that moves rows fails here rather
		// than opening the wrong page.
		assertEquals(menu.getString(word), word(menu, row));
		// Under Robolectric the click only records the start intent; start below builds the page
		// from it.
		menu.findViewById(row).performClick();
		return start(menu, page);
	}

	/**
	 * Takes the row's first child as its label; this throws ClassCastException if the row is not a
	 * ViewGroup or that child is not a TextView.
	 */
	private static String word(Activity screen, int row) {
		return ((TextView) ((ViewGroup) screen.findViewById(row)).getChildAt(0)).getText().toString();
	}

	private static <T extends Activity> T start(Activity from, Class<T> page) {
		// Takes the next intent the screen started, in order, so each call consumes one start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(page.getName(), next.getComponent().getClassName());
		// Builds the page with the same intent so its extras arrive, and setup runs it through
		// create, start and resume.
		return Robolectric.buildActivity(page, next).setup().get();
	}

	private static void waitToast(Activity page, int text) throws Exception {
		String expected = page.getString(text);
		// Only the latest toast is compared, for up to 30 s; the page shows this text once its
		// exchange with the camera is done.
		TestEnv.waitFor(expected, 30000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static ByteBuffer le(byte[] body) {
		// Wraps without copying, so the puts write into body itself, little-endian as the camera
		// stores settings.
		return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void systemSettingsAreReadAndSaved() throws Exception {
		// Byte 4 is the first byte of the name field, and bytes 36 to 40 hold the five fields
		// counted from 1: {2, 3, 1, 2, 1}.
		camera.settings.put(311, le(new byte[44]).put(4, (byte) 'n').put(36, new byte[] { 2, 3, 1, 2, 1 }).array());
		SysRemonteSetP page = remote(R.id.relativeLayout1, R.string.hostsetting, SysRemonteSetP.class);
		waitToast(page, R.string.getsyss);
		int[] form = { R.id.hdOverwrite_sp, R.id.videoFormat_sp, R.id.language_sp, R.id.DateFormat_sp, R.id.TimeFormat_sp };
		int[] shown = new int[5];
		for (int i = 0; i < 5; i++) {
			shown[i] = ((Spinner) page.findViewById(form[i])).getSelectedItemPosition();
		}
		// Each spinner shows its field minus one: 2, 3, 1, 2, 1 become 1, 2, 0, 1, 0.
		assertEquals("[1, 2, 0, 1, 0]", Arrays.toString(shown));
		((Spinner) page.findViewById(R.id.videoFormat_sp)).setSelection(1);
		((Spinner) page.findViewById(R.id.TimeFormat_sp)).setSelection(1);
		// After the two selections the positions are 1, 1, 0, 1, 1, so the saved fields become 2,
		// 2, 1, 2, 2.
		page.findViewById(R.id.remoteconfisave).performClick();
		waitToast(page, R.string.setsyss);
		// A successful save closes the page.
		assertTrue(page.isFinishing());
		byte[] saved = camera.settings.get(311);
		assertEquals("[2, 2, 1, 2, 2]", Arrays.toString(Arrays.copyOfRange(saved, 36, 41)));
		assertEquals('n', saved[4]); // the name read before is sent back
	}

	@Test
	public void networkSettingsAreReadAndSaved() throws Exception {
		NetWorkPage page = remote(R.id.relativeLayout2, R.string.networksetting, NetWorkPage.class);
		waitToast(page, R.string.getnetworks);
		// These come from the camera's default 309 body: the name at byte 8, the address, the
		// mask, the port shorts at 56 and 58, 80 at byte 60 and the MAC at byte 64.
		assertEquals("camera|127.0.0.1|255.0.0.0|" + camera.port + "|80|00-11-22-33-44-55", text(page, R.id.DeviceID_ed)
				+ "|" + text(page, R.id.hostIP_ed) + "|" + text(page, R.id.subnetMask_ed) + "|"
				+ text(page, R.id.tcpPort_ed) + "|" + text(page, R.id.httpPort_ed) + "|" + text(page, R.id.mac_ed));
		assertEquals(1, ((Spinner) page.findViewById(R.id.bitrate_sp)).getSelectedItemPosition()); // 64
		((EditText) page.findViewById(R.id.DeviceID_ed)).setText("garage");
		((EditText) page.findViewById(R.id.hostIP_ed)).setText("192.168.1.2o");
		page.findViewById(R.id.saveButton_network).performClick();
		// The letter o in the address must make the save stop with the hostiperror toast.
		waitToast(page, R.string.hostiperror);
		((EditText) page.findViewById(R.id.hostIP_ed)).setText("192.168.1.20");
		((EditText) page.findViewById(R.id.httpPort_ed)).setText("8081");
		((Spinner) page.findViewById(R.id.bitrate_sp)).setSelection(3);
		((Spinner) page.findViewById(R.id.IPMode_sp)).setSelection(2);
		page.findViewById(R.id.saveButton_network).performClick();
		waitToast(page, R.string.setnetworks);
		ByteBuffer saved = le(camera.settings.get(309));
		// Bytes 8 to 13 are the start of the 32-byte name field that follows the 4-byte address.
		assertEquals("garage", new String(saved.array(), 8, 6));
		// Bytes are signed, so 192 and 168 read as -64 and -88.
		assertEquals("[-64, -88, 1, 20]", Arrays.toString(Arrays.copyOfRange(saved.array(), 4, 8)));
		assertEquals(8081, saved.getShort(60));
		// Byte 70 is read unsigned because 128 is out of byte range: bitrate position 3 must go
		// out as 128 and IP mode position 2 as 2.
		assertEquals("128 2", (saved.get(70) & 0xff) + " " + saved.get(71));
	}

	private static String text(Activity page, int id) {
		return ((EditText) page.findViewById(id)).getText().toString();
	}

	@Test
	public void channelColourIsReadAndSaved() throws Exception {
		// The camera returns all 12 bytes and only overwrites byte 4 with the requested channel,
		// so bytes 5 to 9 carry 10, 20, 30, 40, 50.
		camera.settings.put(301, new byte[] { 0, 0, 0, 0, 0, 10, 20, 30, 40, 50, 0, 0 });
		// These extras are what ConfigActivity reads when it is opened from the live view for
		// channel index 1.
		Intent fromPad = new Intent().putExtra("RecordName", record).putExtra("ChanIndex", 1);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, fromPad).setup().get();
		assertEquals(config.getString(R.string.colorconfig), word(config, R.id.colorrelativeLayout1));
		config.findViewById(R.id.colorrelativeLayout1).performClick();
		ColorConfigP page = start(config, ColorConfigP.class);
		waitToast(page, R.string.getcolors);
		int[] bars = { R.id.seekbar1, R.id.seekbar2, R.id.seekbar3, R.id.seekbar5 };
		int[] shown = new int[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = ((SeekBar) page.findViewById(bars[i])).getProgress();
		}
		// Byte 9 (50) has no slider checked here.
		assertEquals("[10, 20, 30, 40]", Arrays.toString(shown)); // contrast, brightness, hue, saturation
		((SeekBar) page.findViewById(R.id.seekbar2)).setProgress(75);
		page.findViewById(R.id.conficolor).performClick();
		waitToast(page, R.string.setcolors);
		// channel 2 (index 1); sharpness goes out as 0
		assertEquals("[1, 10, 75, 30, 40, 0]", Arrays.toString(Arrays.copyOfRange(camera.settings.get(301), 4, 10)));
	}

	@Test
	public void searchListsTheSpansFilesAndPlaysOne() throws Exception {
		// Months are 1-based in these arrays, so Calendar's 0-based month gets one added; now then
		// moves back a day for the recording dated yesterday.
		Calendar now = Calendar.getInstance();
		int[] today = { now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH) };
		now.add(Calendar.DAY_OF_MONTH, -1);
		// Clears the camera's default recordings, which start at 08:00 today and would fall in the
		// window.
		camera.recordings.clear();
		camera.recordings.add(new Camera.Recording("a.264", 0, at(today, 8, 0), 3));
		camera.recordings.add(new Camera.Recording("b.264", 1, at(today, 8, 30), 3));
		// 12:00 lies after the 09:00 end and must not be listed.
		camera.recordings.add(new Camera.Recording("late.264", 0, at(today, 12, 0), 3));
		// Same hour as a.264 but the day before, so only the date keeps it out.
		camera.recordings.add(new Camera.Recording("yesterday.264", 2, new int[] { now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), 8, 0, 0 }, 3));
		SearchPage page = Robolectric.buildActivity(SearchPage.class, new Intent().putExtra("deviceInfo", info))
				.setup().get();
		// today 07:00 to 09:00, all channels
		page.findViewById(R.id.starttimelayout).performClick();
		TestEnv.waitFor("date picker", 5000, () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickTime(7);
		page.findViewById(R.id.endtimelayout).performClick();
		pickTime(9);
		page.findViewById(R.id.searchFlies2).performClick();
		// The search button disappears once the page has replaced its content with the result
		// list.
		TestEnv.waitFor("the list", 30000, () -> page.findViewById(R.id.searchFlies2) == null);
		ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		List<Object> files = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			files.add(list.getItemAtPosition(i));
		}
		// The camera sends the matches in list order; a.264 (08:00) and b.264 (08:30) overlap
		// 07:00 to 09:00.
		assertEquals("[a.264, b.264]", files.toString());
		// Position 1 is b.264, the channel 1 file.
		list.performItemClick(list.getChildAt(1), 1, 1);
		RecordPlay play = start(page, RecordPlay.class);
		EyeVideoView view = (EyeVideoView) play.findViewById(R.id.luxiangPlay);
		TestEnv.waitFor("its frames", 30000, () -> view.getBitmap() != null);
		Bitmap frame = view.getBitmap();
		// Each decoded frame has the camera's 320x240 size.
		assertEquals(Camera.WIDTH + "x" + Camera.HEIGHT, frame.getWidth() + "x" + frame.getHeight());
		String end = play.getString(R.string.record_play_end);
		// b.264 lasts 3 seconds, so the camera sends 3 × 15 = 45 frames and then closes the
		// connection; the view must then show the end text.
		TestEnv.waitFor(end, 30000, () -> end.equals(view.getTextString()));
		assertEquals("b.264", ((TextView) play.findViewById(R.id.recorename)).getText().toString());
	}

	private static int[] at(int[] day, int hour, int minute) {
		// Seconds are always 0 here.
		return new int[] { day[0], day[1], day[2], hour, minute, 0 };
	}

	private static void pickTime(int hour) throws Exception {
		// Waits for a time dialog that is both the latest and showing, so the end pick does not
		// reuse the dismissed start dialog.
		TestEnv.waitFor("time picker", 5000, () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are set to 0, giving whole hours such as 07:00 and 09:00.
		picker.updateTime(hour, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}

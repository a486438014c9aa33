/*
 * Exercises padUiActivity's live-view tools (recording, snapshot, split, drag, close, channel
 * buttons, back with auto-connect and crash restart), plus GLpadUiActivity and LuxiangPlay, in
 * Robolectric against a Camera on a free local port. Each test starts a camera with admin/secret
 * and 4 channels and stores a record named after its port. open() writes saved cells into the
 * "sharefile" preferences and starts the pad as after an error, so the pad replays those cells.
 * Each pad started goes into pads, so tearDown can stop its sources. Checks poll cell state and
 * titles, then read the files written under /sdcard and the camera's request log.
 */
package com.torbenix.p2p;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.h264.EyeVideoGLView;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.VideoSource;

/** The live view's tools on padUiActivity against the stand-in camera, and LuxiangPlay. */
@RunWith(RobolectricTestRunner.class)
public class PadToolsTest {
	/**
	 * The current test's camera; tearDown stops it.
	 */
	private Camera camera;
	private String record; // one per test, apart from the socket wraps that earlier tests left in EyeNetMgr
	/**
	 * The pad started most recently; cell(), press() and back() all act on it.
	 */
	private padUiActivity pad;
	/**
	 * Every pad this test started, so tearDown reaches all of them, including those replaced by a
	 * restart.
	 */
	private final java.util.List<padUiActivity> pads = new java.util.ArrayList<padUiActivity>();

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
		// Camera.start returns the port it took, and Camera.at gives the handle for that port.
		camera = Camera.at(Camera.start(0, "admin", "secret", 4, false));
		// Naming the record after the port gives each test its own name and its own save folders.
		record = "pad" + camera.port;
		TestEnv.storeDevice(record, "127.0.0.1", camera.port, "secret", 0);
	}

	@After
	public void tearDown() {
		for (padUiActivity p : pads) {
			((EyePadView) p.findViewById(R.id.video).getParent()).stopSourceAll();
			for (int id : ALL_CELLS) // a collected cell's finalize() would post to this pad's handler in a later test
				((EyeVideoView) p.findViewById(id)).setContext(null);
		}
		// autoConnect is reset because one test sets it to true.
		camera.stop();
		GlobalUtil.autoConnect = false;
	}

	/** Opens the pad the way CrashHandler restarts it: it replays the cells saved with these channels. */
	private void open(int... channels) throws Exception {
		// At most two cells: keys has only two rows, so a third channel would index past it.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("sharefile", 0).edit();
		String[][] keys = { { EditorKey.RECORDNAME1, EditorKey.CHANNELID1, EditorKey.ISRUNING1 },
				{ EditorKey.RECORDNAME2, EditorKey.CHANNELID2, EditorKey.ISRUNING2 } };
		for (int i = 0; i < channels.length; i++)
			e.putString(keys[i][0], record).putInt(keys[i][1], channels[i]).putBoolean(keys[i][2], true);
		// commit() writes synchronously, before the pad reads the preferences.
		e.commit();
		// fromError starts the pad the way CrashHandler's restart does.
		start(GlobalUtil.fromError);
		for (int i = 0; i < channels.length; i++)
			waitTitle(i, "-CH" + (channels[i] + 1));
	}

	private void start(int comefrom) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), padUiActivity.class).putExtra("comefrom", comefrom);
		started(intent);
	}

	private void started(Intent intent) {
		// setup() runs the activity through resume; pad is updated, so later cell() calls read the
		// new screen.
		pads.add(pad = Robolectric.buildActivity(padUiActivity.class, intent).setup().get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // MyTimerTask replays the saved cells
	}

	/**
	 * The four cells of the four-view layout; CELLS[i] sits in BODIES[i].
	 */
	private static final int[] CELLS = { R.id.p2p_suf1, R.id.p2p_suf2, R.id.p2p_suf3, R.id.p2p_suf4 };
	/**
	 * All nine cells, so tearDown can clear each one's context.
	 */
	private static final int[] ALL_CELLS = { R.id.p2p_suf1, R.id.p2p_suf2, R.id.p2p_suf3, R.id.p2p_suf4, R.id.p2p_suf5,
			R.id.p2p_suf6, R.id.p2p_suf7, R.id.p2p_suf8, R.id.p2p_suf9 };
	private static final int[] BODIES = { R.id.blog_myinfo_llAttention1, R.id.blog_myinfo_llAttention2,
			R.id.blog_myinfo_llAttention3, R.id.blog_myinfo_llAttention4 };

	private EyeVideoView cell(int i) {
		return (EyeVideoView) pad.findViewById(CELLS[i]);
	}

	private String title(int i) {
		return cell(i).getTextString();
	}

	/** Waits until cell i runs, shows a picture and has the title record + suffix. */
	private void waitTitle(final int i, final String suffix) throws Exception {
		// All three must hold together: running, a picture, and exactly record plus suffix.
		TestEnv.waitFor("cell " + i + " titled " + suffix, 30000, () -> cell(i).isRunning() && cell(i).getBitmap() != null
				&& title(i).equals(record + suffix));
	}

	/** Waits until new frames reach cell i (the view keeps getting pictures). */
	private void waitFrames(final int i) throws Exception {
		// Clearing mBitmap means only a frame decoded after this call can end the 10 s wait.
		cell(i).mBitmap = null;
		TestEnv.waitFor("frames in cell " + i, 10000, () -> cell(i).isRunning() && cell(i).getBitmap() != null);
	}

	/** A tap on a button of the pad (down and up). */
	private void press(int id) {
		TestEnv.press(pad.findViewById(id));
	}

	/** Back, then the confirmation's button. */
	private void back(int button) {
		// A back key-down alone must bring up the dialog titled exit_video.
		pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getString(R.string.exit_video), shadowOf(dialog).getTitle().toString());
		// After the click, the looper is idled so the dialog's action has run when back() returns.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordingGivesAnMp4OfEveryFrameFromAKeyFrame() throws Exception {
		open(0);
		// The first press starts recording: the title gains "-Recording" and the recording icon
		// shows.
		press(R.id.record_button);
		assertTrue(cell(0).isSavingVideo());
		assertEquals(record + "-CH1-Recording", title(0));
		assertEquals(View.VISIBLE, cell(0).getLuxiangImage().getVisibility());
		// About 2.5 s of recording; the file is later required to hold at least 2*Camera.FPS
		// frames.
		final long end = System.currentTimeMillis() + 2500; // the user records for a few seconds
		TestEnv.waitFor("the recording", 5000, () -> System.currentTimeMillis() > end);
		// The second press stops it: the title turns to luxiangend and the icon hides.
		press(R.id.record_button);
		assertFalse(cell(0).isSavingVideo());
		assertEquals(pad.getString(R.string.luxiangend), title(0));
		assertEquals(View.GONE, cell(0).getLuxiangImage().getVisibility());

		// Exactly one mp4 lands in /sdcard/VideoSave/<record>.
		File[] videos = new File("/sdcard/VideoSave/" + record).listFiles();
		assertEquals(1, videos.length);
		String name = videos[0].getName();
		// "CH1-" followed by four digits and five two-digit fields.
		assertTrue(name, name.matches("CH1-\\d{4}(-\\d\\d){5}\\.mp4"));
		// The side file sits in /sdcard/VideoInfo under the same name with .lrtIn.
		File info = new File("/sdcard/VideoInfo/" + name.replace(".mp4", ".lrtIn"));
		String side = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
		assertTrue(side, side.matches("[1-9]\\d*\\|0\\|0\\|0\\|0\\|91200")); // the fps EyeSourceTransNet measured, then the chunk size

		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(videos[0]));
		assertEquals(1, demuxer.getVideoTracks().size());
		DemuxerTrack track = demuxer.getVideoTrack();
		DemuxerTrackMeta meta = track.getMeta();
		assertEquals(Camera.WIDTH, meta.getVideoCodecMeta().getSize().getWidth());
		assertEquals(Camera.HEIGHT, meta.getVideoCodecMeta().getSize().getHeight());
		int frames = meta.getTotalFrames();
		assertTrue("frames: " + frames, frames >= 2 * Camera.FPS);
		// The duration is frames times 1000/FPS ms, with integer division first: at 25 fps that is
		// 40 ms a frame, so 60 frames make 2.4 s.
		assertEquals(frames * (1000 / Camera.FPS) / 1000.0, meta.getTotalDuration(), 1e-6);
		// each sample is the next picture the camera sent, from an I-frame on: none lost, none twice
		H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(meta.getCodecPrivate());
		// One YUV420J buffer of the camera's size is reused for every decode.
		byte[][] buffer = Picture.create(Camera.WIDTH, Camera.HEIGHT, ColorSpace.YUV420J).getData();
		int first = -1;
		for (int k = 0; k < frames; k++) {
			Packet p = track.nextFrame();
			// jcodec keeps plane samples as signed bytes offset by -128, so adding 128 gives the
			// 0–255 grey of the first luma sample.
			int gray = decoder.decodeFrame(p.getData(), buffer).getPlaneData(0)[0] + 128;
			if (k == 0) {
				assertTrue(p.isKeyFrame());
				// Only key-frame positions 0, FPS, 2*FPS and so on below 180 are tried; the last
				// one whose grey lies within 3 is taken as the first frame number.
				for (int n = 0; n < 180; n += Camera.FPS)
					if (Math.abs(VideoSource.gray(n) - gray) <= 3)
						first = n;
				assertTrue("first picture " + gray, first >= 0);
			}
			// Sample k must show frame first+k, within 3 grey levels.
			assertEquals("sample " + k, VideoSource.gray(first + k), gray, 3);
			// Key frames fall exactly on multiples of FPS.
			assertEquals(((first + k) % Camera.FPS) == 0, p.isKeyFrame());
		}
		// No sample follows the counted frames.
		assertNull(track.nextFrame());
	}

	@Test
	public void snapshotWritesAJpegOfThePictureOrAsksForStorage() throws Exception {
		// Channel index 1, so the snapshot's name begins with "CH2".
		open(1);
		// A snapshot sets the title to IDS_FILE and writes one file under
		// /sdcard/ImageSave/<record>.
		press(R.id.btn_linear_capture2);
		assertEquals(pad.getString(R.string.IDS_FILE), title(0));
		File[] images = new File("/sdcard/ImageSave/" + record).listFiles();
		assertEquals(1, images.length);
		assertTrue(images[0].getName(), images[0].getName().matches("CH2-\\d{4}(-\\d\\d){5}\\.bmp"));
		byte[] jpeg = Files.readAllBytes(images[0].toPath());
		assertEquals(0xffd8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff)); // a JPEG, whatever the name says
		Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The snapshot keeps the camera's full resolution.
		assertEquals(Camera.WIDTH + "x" + Camera.HEIGHT, image.getWidth() + "x" + image.getHeight());

		// With storage unmounted, the press shows the nosdcard toast and writes no second file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		press(R.id.btn_linear_capture2);
		assertEquals(pad.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File("/sdcard/ImageSave/" + record).listFiles().length);
	}

	@Test
	public void glPadShowsTheTitleAndSnapshotsThePicture() throws Exception {
		// Opened as after "ddnsProgress", with current set to the record and channel 0.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GLpadUiActivity.class).putExtra("from", "ddnsProgress")
				.putExtra("current", record).putExtra("channel", 0);
		GLpadUiActivity gl = Robolectric.buildActivity(GLpadUiActivity.class, intent).setup().get();
		final EyeVideoGLView view = (EyeVideoGLView) gl.findViewById(R.id.p2p_suf1);
		try {
			TestEnv.waitFor("the title", 30000, () -> view.getTextString().equals(record + "-CH1"));
			TestEnv.press(gl.findViewById(R.id.btn_linear_capture2));
			assertEquals(1, new File("/sdcard/ImageSave/" + record).listFiles().length);
		} finally {
			// Stopped in finally, since this GL pad is not in pads.
			view.stopSource();
		}
	}

	@Test
	public void splitToOneAndBackKeepsTheRunningView() throws Exception {
		open(0);
		press(R.id.ConnectButtonfour); // the panel with the view and channel buttons
		// Switching to a single view hides bodies 1–3 while body 0 stays visible with frames still
		// arriving.
		press(R.id.Picture_switching);
		for (int i = 1; i < 4; i++)
			assertEquals(View.GONE, pad.findViewById(BODIES[i]).getVisibility());
		assertEquals(View.VISIBLE, pad.findViewById(BODIES[0]).getVisibility());
		waitFrames(0);
		// a double tap on the single view goes back to four
		for (int k = 0; k < 2; k++) {
			// Two down/up pairs at (20,20) make the double tap.
			TestEnv.touch(cell(0), MotionEvent.ACTION_DOWN, 20, 20);
			TestEnv.touch(cell(0), MotionEvent.ACTION_UP, 20, 20);
		}
		for (int i = 0; i < 4; i++)
			assertEquals(View.VISIBLE, pad.findViewById(BODIES[i]).getVisibility());
		// After the return to four views, frames keep coming and the title stays CH1.
		waitFrames(0);
		assertEquals(record + "-CH1", title(0));
	}

	@Test
	public void tappingFocusesACellAndDraggingSwapsTwoRunningViews() throws Exception {
		open(0, 1);
		// A single tap focuses cell 1: its body takes fourview_1 and body 0 falls back to
		// fourview_0.
		TestEnv.touch(cell(1), MotionEvent.ACTION_DOWN, 10, 10);
		TestEnv.touch(cell(1), MotionEvent.ACTION_UP, 10, 10);
		assertEquals(R.drawable.fourview_1, shadowOf(pad.findViewById(BODIES[1]).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.fourview_0, shadowOf(pad.findViewById(BODIES[0]).getBackground()).getCreatedFromResId());
		// drag the focused cell 1 onto the middle of cell 0
		View target = pad.findViewById(BODIES[0]);
		int[] at = new int[2];
		target.getLocationOnScreen(at);
		// The centre of body 0 in screen coordinates, the drop point.
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		// Down in cell 1, a move to the target's centre, then up there.
		TestEnv.touch(cell(1), MotionEvent.ACTION_DOWN, 10, 10);
		TestEnv.touch(cell(1), MotionEvent.ACTION_MOVE, x, y);
		TestEnv.touch(cell(1), MotionEvent.ACTION_UP, x, y);
		// The channel indices have swapped, the titles follow them, and the focus background moves
		// to the target.
		assertEquals(1, ((SourceIdentNet) cell(0).getIndet()).getChanIndex());
		assertEquals(0, ((SourceIdentNet) cell(1).getIndet()).getChanIndex());
		assertEquals(record + "-CH2", title(0));
		assertEquals(record + "-CH1", title(1));
		assertEquals(R.drawable.fourview_1, shadowOf(target.getBackground()).getCreatedFromResId());
		waitFrames(0); // each stream goes on in its new cell
		waitFrames(1);
	}

	@Test
	public void closeStopsTheFocusedViewAndPressingAgainReplaysIt() throws Exception {
		open(0);
		// With cell 0 focused, the close button stops it, clears its picture and leaves an empty
		// title.
		press(R.id.closevideo);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cell(0).isRunning());
		assertNull(cell(0).getBitmap());
		assertEquals("", title(0));
		// Pressing close on the stopped cell starts the same channel again.
		press(R.id.closevideo);
		waitTitle(0, "-CH1");
	}

	@Test
	public void channelButtonsSwitchTheFocusedView() throws Exception {
		open(0);
		press(R.id.ConnectButtonfour);
		// Button 3 picks CH3, and Switching_channel moves on to CH4.
		press(R.id.btn_number_3);
		waitTitle(0, "-CH3");
		press(R.id.Switching_channel);
		waitTitle(0, "-CH4");
		press(R.id.btn_number_1);
		waitTitle(0, "-CH1");
		int switches = 0;
		// Counts the camera's type-64 requests from a snapshot of its request log.
		for (int type : camera.requests.toArray(new Integer[0]))
			switches += type == 64 ? 1 : 0;
		assertEquals(3, switches); // all on the one connection
		waitFrames(0);
	}

	@Test
	public void backAsksThenStopsEveryViewAndAutoConnectReplaysTheSavedCells() throws Exception {
		// With autoConnect on, a start from the load screen replays the cells that were saved.
		GlobalUtil.autoConnect = true;
		open(0, 1);
		press(R.id.closevideo); // cell 0 is focused: stop it
		assertFalse(cell(0).isRunning());
		// Cancelling keeps cell 1 running; confirming stops all four cells.
		back(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cell(1).isRunning());
		back(AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 4; i++)
			assertFalse(cell(i).isRunning());
		// Lets the posted work run, after which the pad is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(pad.isFinishing());

		// opened again from the load screen: only the cell that ran comes back
		start(GlobalUtil.fromLoad);
		// Cell 1 comes back on CH2, and cell 0, closed before the exit, stays off.
		waitTitle(1, "-CH2");
		assertFalse(cell(0).isRunning());

		// a crash restarts the pad through CrashHandler, which replays the same cells without autoConnect
		GlobalUtil.autoConnect = false;
		((EyePadView) pad.findViewById(R.id.video).getParent()).stopSourceAll(); // the process dies
		// The default handler is saved and restored in finally, so later tests keep it.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// CrashHandler is initialised with the application context.
			CrashHandler.getInstance().init(RuntimeEnvironment.getApplication(), null);
			// A crash is thrown on the current thread; the handler is expected to start
			// padUiActivity.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// The restart intent is read from the application's started activities.
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(padUiActivity.class.getName(), restart.getComponent().getClassName());
		// started() adds the restarted pad to pads, so tearDown stops it too.
		started(restart);
		waitTitle(1, "-CH2");
		assertFalse(cell(0).isRunning());
	}

	/** LuxiangPlay's picture: the colour in the middle of its VideoView. */
	private static int shown(View video) {
		// Draws the view into a bitmap of its own size and returns the centre pixel.
		Bitmap b = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
		video.draw(new Canvas(b));
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static boolean near(int a, int b) {
		// Two colours are near when their red, green and blue differences sum to less than 20.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b)) < 20;
	}

	@Test
	public void luxiangPlayShowsThePicturesOfAChunkedFile() throws Exception {
		// ten 91200-byte chunks, each one JPEG picture of its own colour
		new File("/sdcard/VideoSave/" + record).mkdirs();
		new File("/sdcard/VideoInfo").mkdirs();
		final int[] colors = new int[10];
		// Arrays.copyOf pads each JPEG with zeros to 91200 bytes, so chunk k starts at k*91200.
		try (FileOutputStream out = new FileOutputStream("/sdcard/VideoSave/" + record + "/CH1-x.lrt")) {
			for (int k = 0; k < 10; k++) {
				// Colour k runs from (0,200,100) at k=0 to (180,20,100) at k=9, so neighbouring
				// pictures differ by more than near() allows.
				colors[k] = Color.rgb(20 * k, 200 - 20 * k, 100);
				Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
				b.eraseColor(colors[k]);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				out.write(java.util.Arrays.copyOf(jpeg.toByteArray(), 91200));
			}
		}
		// The same layout the recorder writes: 15 fps, then the chunk size.
		Files.write(new File("/sdcard/VideoInfo/CH1-x.lrtIn").toPath(), "15|0|0|0|0|91200".getBytes());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LuxiangPlay.class).putExtra("fileName", "CH1-x.lrt")
				.putExtra("deveName", record);
		LuxiangPlay play = Robolectric.buildActivity(LuxiangPlay.class, intent).setup().get();
		// The playback view, progress bar, time, total and speed labels read by the checks below.
		final View video = play.findViewById(R.id.luxiangPlay);
		final ProgressBar bar = (ProgressBar) play.findViewById(R.id.progressBar1);
		final TextView time = (TextView) play.findViewById(R.id.showTime), speed = (TextView) play.findViewById(R.id.lxJT);
		TestEnv.waitFor("the first picture", 10000, () -> near(shown(video), colors[0]));
		assertEquals("00:01", ((TextView) play.findViewById(R.id.timeTotle)).getText().toString()); // 10 x 200 ms
		// pause holds the picture and the progress; play goes on
		TestEnv.waitFor("the second picture", 10000, () -> near(shown(video), colors[1]));
		// csplay pauses; a second click on it resumes.
		play.findViewById(R.id.csplay).performClick();
		// Waits 300 ms for the pause to take effect, records progress and picture, then holds for
		// 1 s more.
		final long settle = System.currentTimeMillis() + 300, hold = settle + 1000;
		TestEnv.waitFor("the pause", 5000, () -> System.currentTimeMillis() > settle);
		int progress = bar.getProgress(), picture = shown(video);
		TestEnv.waitFor("a second of pause", 5000, () -> System.currentTimeMillis() > hold);
		// Neither the progress nor the picture may move during the pause.
		assertEquals(progress, bar.getProgress());
		assertEquals(picture, shown(video));
		play.findViewById(R.id.csplay).performClick();
		// x2 plays the rest without waiting, up to the last picture; the end resets the controls
		View forward = play.findViewById(R.id.cs_right);
		// A down/up touch on cs_right sets double speed, shown as "x2".
		TestEnv.touch(forward, MotionEvent.ACTION_DOWN, 1, 1);
		TestEnv.touch(forward, MotionEvent.ACTION_UP, 1, 1);
		assertEquals("x2", speed.getText().toString());
		// At the end the last picture stays, progress drops to 0, the time shows 00:01 and the
		// speed label empties.
		TestEnv.waitFor("the end", 10000, () -> near(shown(video), colors[9]) && bar.getProgress() == 0
				&& time.getText().toString().equals("00:01") && speed.getText().toString().isEmpty());
		// play again from the start, then stop
		play.findViewById(R.id.csplay).performClick();
		TestEnv.waitFor("playing again", 10000, () -> bar.getProgress() > 0 && !near(shown(video), colors[9]));
		// Stop resets the progress to 0 and the time to 00:00 at once.
		play.findViewById(R.id.cs_stop).performClick();
		assertEquals(0, bar.getProgress());
		assertEquals("00:00", time.getText().toString());
	}
}

/*
 * Runs the P2P (UID) screens in Robolectric against an in-process P2PDevice, reached through the
 * device-info lookup, HTTP and auth helpers that setUp installs. The device lives in a static
 * field, so it is started by the first test only and shared by all later ones; each test clears
 * its IO log and events and resets its channel count to 4. A test stores a record, opens a screen
 * with an intent shaped like the app's own, then polls with TestEnv.waitFor until a bitmap or note
 * text appears. It then checks which IO types reached the device through received(type). tearDown
 * stops the views that the test collected, so no stream runs on into the next test.
 */
package com.torbenix.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.video.h264.EyeVideoView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.DevInfo;
import standin.HttpServices;
import standin.P2PAuth;
import standin.P2PDevice;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/** A P2P (UID) device driven from padUiActivity, SearchPage, RecordPlay, UIDAlarmPlay and Settings. */
@RunWith(RobolectricTestRunner.class)
public class P2PScreenTest {
	/**
	 * The one UID that every record resolves to through DevInfo.put; it also names the system
	 * property that routes the UID to the device's local port.
	 */
	static final String UID = "P2PSCREENUID00000001";
	/**
	 * Static, so it outlives each test: setUp starts it only while it is still null.
	 */
	static P2PDevice device;
	/**
	 * Views made during the current test; tearDown stops them and empties the list.
	 */
	static final List<EyeVideoView> views = new ArrayList<EyeVideoView>();
	/** Every view made: EyeVideoView.finalize stops its source, which would post to a pad of an ended test. */
	static final List<EyeVideoView> kept = new ArrayList<EyeVideoView>();
	/**
	 * A Vector, because its synchronized methods let waitFor's contains run while the TextWatcher
	 * is adding texts.
	 */
	static final List<String> texts = new Vector<String>();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, including the first, which goes on to start the device.
		TestEnv.reset();
		if (device == null) {
			// Port 0 lets the device take any free port; its actual port is read back on the next
			// line.
			device = P2PDevice.start(0, UID, "pw");
			System.setProperty("standin.p2p." + UID, "127.0.0.1:" + device.port);
			// The HTTP service, device-info lookup and auth check are set up once, together with
			// the device.
			HttpServices.start(80);
			DevInfo.install();
			P2PAuth.install();
		}
		// Clearing here means received(type) counts only this test's IO, and the device's events
		// hold only what this test adds with event().
		device.received.clear();
		device.events.clear();
		// The default channel count; a test that needs another value sets it before it opens a
		// view.
		device.channels = 4;
	}

	/** A stored device whose device-info lookup names the P2P device's UID (one record per test, apart from the connections that earlier tests left). */
	private static EyeDeviceInfo record(String name, String password, int veri) {
		// Stored records are reloaded before this one is created and then saved under name.
		EyeDeviceManager m = EyeDeviceManager.getInstance();
		m.loadStoreAll();
		EyeDeviceInfo info = m.createDeviceInfo(name);
		info.setHost(name + ".dvripc.cn");
		info.setUser("admin");
		info.setPassword(password);
		// One channel is stored; the live test checks that the device's count replaces it.
		info.setChanTotal((byte) 1);
		info.setVersion(1);
		// Tests pass 1 for a record that has passed the licence check and 0 to force the check;
		// the tests expect a refusal to leave -1 here.
		info.setVeri(veri);
		m.saveStore(name);
		// The lookup entry for name: online, local host, port 0, "support" and the UID. A test can
		// override it with another DevInfo.put.
		DevInfo.put(name, "online", "127.0.0.1", 0, "support", UID);
		return info;
	}

	/** padUiActivity as MessageActivity opens it for one channel of a record; its first view, whose texts go to texts. */
	private static EyeVideoView pad(String name) {
		// The extras mimic an alarm opening channel "0" (a string) of recordName.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), padUiActivity.class)
				.putExtra("from", "alarm").putExtra("recordName", name).putExtra("channelId", "0");
		// Only create() runs here: the watcher must sit on the note view before start and resume
		// begin the connection, or the first texts would be missed.
		ActivityController<padUiActivity> screen = Robolectric.buildActivity(padUiActivity.class, intent).create();
		EyeVideoView v = view(screen.get(), R.id.p2p_suf1);
		// Cleared so that texts holds only this pad's messages.
		texts.clear();
		v.mNoteTextView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable text) {
				texts.add(text.toString());
			}
		});
		// start, resume and visible come only after the watcher is in place.
		screen.start().resume().visible();
		return v;
	}

	private static EyeVideoView view(Activity screen, int id) {
		// Each view found here goes into views, to be stopped at tearDown, and into kept, so it
		// stays referenced.
		EyeVideoView v = (EyeVideoView) screen.findViewById(id);
		views.add(v);
		kept.add(v);
		return v;
	}

	/** Stops what a test left playing: the P2P connections of a UID are shared across screens. */
	@After
	public void tearDown() {
		for (EyeVideoView v : views) {
			// setExit is called before stopSource on each view of the test.
			v.setExit();
			v.stopSource();
		}
		views.clear();
		// Runs whatever the stopped views posted to the main looper, so none of it lands in the
		// next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EyeVideoView live(String name) throws Exception {
		// Uses the device's own password "pw" and a record that needs no licence check, then waits
		// up to 30 s for the first decoded picture.
		record(name, "pw", 1);
		final EyeVideoView v = pad(name);
		TestEnv.waitFor("a picture", 30000, () -> v.getBitmap() != null);
		return v;
	}

	private static List<P2PDevice.Io> received(int type) {
		List<P2PDevice.Io> list = new ArrayList<P2PDevice.Io>();
		// Iterates a toArray snapshot, so the device thread can keep adding to received meanwhile;
		// if no IO of that type arrived, the list is empty.
		for (P2PDevice.Io io : device.received.toArray(new P2PDevice.Io[0])) {
			if (io.type == type) {
				list.add(io);
			}
		}
		return list;
	}

	@Test
	public void liveViewShowsThePictureStoresTheChannelCountAndReconnects() throws Exception {
		// The device reports 9 channels while the record stores 1; the assertion on getChanTotal
		// checks that 9 was saved.
		device.channels = 9;
		final EyeVideoView v = live("p2plive");
		assertEquals(320, v.getBitmap().getWidth());
		int pixel = v.getBitmap().getPixel(4, 4);
		// The pixel at (4,4) must be greenish grey: green above 30, with red and blue within 16 of
		// each other.
		assertTrue(Color.green(pixel) > 30 && Math.abs(Color.red(pixel) - Color.blue(pixel)) < 16);
		TestEnv.waitFor("the title", 30000, () -> v.getTextString().startsWith("p2plive"));
		assertEquals(9, EyeDeviceManager.getInstance().getDeviceInfo("p2plive").getChanTotal());
		// The 0x1FF count before the drop; the wait after it needs a larger count, meaning the
		// view asked for video again by itself.
		int starts = received(0x1FF).size();
		device.drop();
		TestEnv.waitFor("the view to start the device's video again", 30000, () -> received(0x1FF).size() > starts);
		// the decoder draws into one bitmap: wait for its picture to change
		final Bitmap before = v.getBitmap().copy(Bitmap.Config.RGB_565, false);
		TestEnv.waitFor("pictures again", 30000, () -> !v.getBitmap().sameAs(before));
	}

	@Test
	public void refusalsShowTheirTexts() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// "nope" differs from the device's "pw", so the note must show password_err.
		record("p2pwrong", "nope", 1);
		pad("p2pwrong");
		TestEnv.waitFor("the password error", 30000, () -> texts.contains(res.getString(R.string.password_err)));

		record("p2poffline", "pw", 1);
		// Overrides the lookup entry that record() wrote, so the same UID now reads as offline.
		DevInfo.put("p2poffline", "offline", "127.0.0.1", 0, "support", UID);
		pad("p2poffline");
		TestEnv.waitFor("the offline text", 30000, () -> texts.contains(res.getString(R.string.IDS_ConSerFail)));

		// veri 0 sends this record through P2PAuth; the wait needs both the refusal text and veri
		// set to -1.
		final EyeDeviceInfo unverified = record("p2punverified", "pw", 0);
		pad("p2punverified");
		TestEnv.waitFor("the licence refusal", 30000,
				() -> texts.contains(res.getString(R.string.IDS_CHECK_FAIL)) && unverified.getVeri() == -1);
		// The refusal must come from an actual auth request for this UID.
		assertTrue(P2PAuth.asked.contains(UID));
	}

	@Test
	public void anIpDeviceFallsBackToTheCameraProtocol() throws Exception {
		// A Camera on a free port with admin/pw and 4 channels; its port feeds both the record and
		// the lookup.
		int port = standin.Camera.start(0, "admin", "pw", 4, false);
		EyeDeviceInfo info = record("p2pip", "pw", 1);
		info.setPort(port);
		EyeDeviceManager.getInstance().saveStore("p2pip");
		// With "no" and UID "none" in the lookup, the view must take the camera protocol, so isUID
		// stays false once a picture arrives.
		DevInfo.put("p2pip", "online", "127.0.0.1", port, "no", "none");
		final EyeVideoView v = pad("p2pip");
		TestEnv.waitFor("a picture", 30000, () -> v.getBitmap() != null);
		assertFalse(v.isUID);
	}

	@Test
	public void listenPlaysTheDevicesToneInEachCodec() throws Exception {
		// Gathers every PCM buffer the shadow AudioTrack is given; it is synchronized because the
		// listener's writes run alongside the test thread's reset and read.
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(sink);
		try {
			// Each pair holds the codec name the device is given and the decoder name expected in
			// the " begin init" log line.
			String[][] codecs = { { "alaw", "g711" }, { "adpcm", "adpcm" }, { "speex", "speex" } };
			for (String[] names : codecs) {
				// the device takes its codec as a connection's audio starts: a new view, a new connection
				String codec = names[0];
				device.audio = codec;
				EyeVideoView v = live("p2plisten" + codec);
				View audio = ((Activity) v.getContext()).findViewById(R.id.live_voise);
				// Reset after the view is live, so only sound after the press is measured.
				synchronized (pcm) {
					pcm.reset();
				}
				TestEnv.press(audio);
				assertTrue(v.getAudio());
				// 16000 bytes of 16-bit PCM is 8000 samples, one second at 8 kHz.
				TestEnv.waitFor(codec + " audio", 30000, () -> pcm.size() > 16000);
				TestEnv.press(audio);
				v.stopSource();
				String reported = null; // the codec NVR reports: the decoder it set up for the stream
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
					// The last log line ending in " begin init" wins, so for each codec this reads
					// the decoder set up most recently.
					reported = item.msg.endsWith(" begin init") ? item.msg : reported;
				}
				assertEquals(names[1] + " begin init", reported);
				byte[] b;
				synchronized (pcm) {
					b = pcm.toByteArray();
				}
				double power = 0;
				// The first 3200 bytes (1600 samples, 0.2 s) are skipped; with 20000 bytes
				// captured, n = (20000 - 3200) / 2 = 8400 samples.
				int crossings = 0, n = (b.length - 3200) / 2;
				for (int i = 0, last = 0; i < n; i++) {
					// A little-endian signed 16-bit sample: the low byte is masked and the high
					// byte keeps its sign.
					int s = (short) ((b[3200 + 2 * i] & 0xff) | b[3201 + 2 * i] << 8);
					power += (double) s * s;
					// Counts each sign change between neighbouring samples; a 1 kHz tone at 8 kHz
					// gives one every 4 samples, a rate of 0.25.
					crossings += (s >= 0) != (last >= 0) ? 1 : 0;
					last = s;
				}
				// a 1 kHz tone of amplitude 8000 at 8 kHz: RMS 5657, a zero crossing each 4 samples
				assertEquals(codec, 5657, Math.sqrt(power / n), 1200);
				assertEquals(codec, 0.25, (double) crossings / n, 0.03);
			}
		} finally {
			// Removed in finally, so a failing codec doesn't leave this listener writing into pcm
			// in later tests.
			ShadowAudioTrack.removeAudioDataListener(sink);
		}
	}

	@Test
	public void talkSendsTheMicrophoneAsALaw() throws Exception {
		final ByteArrayOutputStream mic = new ByteArrayOutputStream();
		// The microphone yields 3000*sin(n/3) plus (n % 7)*100 and writes each sample's A-law byte
		// to mic, the bytes the device should receive.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			public int readInByteArray(byte[] b, int offset, int len, boolean blocking) {
				// Each read fills len/2 samples; n carries over between reads, so the wave runs on
				// without a jump.
				for (int i = 0; i < len / 2; i++, n++) {
					short s = (short) (3000 * Math.sin(n / 3.0) + n % 7 * 100);
					b[offset + 2 * i] = (byte) s;
					b[offset + 2 * i + 1] = (byte) (s >> 8);
					mic.write(P2PDevice.alaw(s));
				}
				try {
					// len/16 ms matches len/2 samples at 8 kHz: a 320-byte read sleeps 20 ms.
					Thread.sleep(len / 16); // as fast as a microphone at 8 kHz
				} catch (InterruptedException e) {
					// An interrupted sleep reports 0 bytes read.
					return 0;
				}
				return len;
			}
		});
		EyeVideoView v = live("p2ptalk");
		TestEnv.press(((Activity) v.getContext()).findViewById(R.id.two_way_intercom));
		assertTrue(v.getTalk());
		// A-law is one byte per sample, so 1600 bytes are 0.2 s of talk.
		TestEnv.waitFor("talk audio", 30000, () -> device.talk.size() >= 1600);
		byte[] got = device.talk.toByteArray();
		// Only the prefix the device has received is compared: the bytes must arrive in order,
		// none lost or altered.
		assertArrayEquals(Arrays.copyOf(mic.toByteArray(), got.length), got);
		assertEquals(31, received(848).get(0).body[0]);
	}

	@Test
	public void ptzReachesTheDeviceAsIo4097() throws Exception {
		EyeVideoView v = live("p2pptz");
		TestEnv.press(((Activity) v.getContext()).findViewById(R.id.btn_control_up));
		// One press gives exactly two 4097 requests, which the wait text names up and stop.
		TestEnv.waitFor("up and stop", 30000, () -> received(4097).size() == 2);
		// The first request's body is 1 and 100 followed by six zero bytes; the second's body
		// starts with 0.
		assertArrayEquals(new byte[] { 1, 100, 0, 0, 0, 0, 0, 0 }, received(4097).get(0).body);
		assertEquals(0, received(4097).get(1).body[0]);
	}

	@Test
	public void recordSearchListsTheEventsAndPlaybackBesideTheLiveChannelShowsTheRecording() throws Exception {
		// The event is stored before the live view connects.
		Calendar shown = event();
		EyeVideoView live = live("p2psearch"); // CH1 live in the pad
		// Cleared so that playsTheMoment's received(0x31A) and received(0x1FF) see only the
		// playback's requests, not the live view's.
		device.received.clear();
		Intent play = searchAndPick("p2psearch", shown);
		EyeVideoView played = playsTheMoment(Robolectric.buildActivity(RecordPlay.class, play).setup().get(), shown);
		// Playback must have its own bitmap while CH1 is still live in the pad.
		assertNotSame(live.getBitmap(), played.getBitmap());
	}

	@Test
	public void aRefusedPlaybackLeavesNoStreamForTheNextView() throws Exception {
		// veri 0 makes both playbacks go through the licence check, which refuses them.
		final EyeDeviceInfo info = record("p2prefused", "pw", 0);
		Intent play = searchAndPick("p2prefused", event());
		final String refused = RuntimeEnvironment.getApplication().getString(R.string.IDS_CHECK_FAIL);
		RecordPlay first = Robolectric.buildActivity(RecordPlay.class, play).setup().get();
		final EyeVideoView v1 = view(first, R.id.luxiangPlay);
		TestEnv.waitFor("the refusal", 30000, () -> refused.equals(v1.mNoteTextView.getText().toString()) && info.getVeri() == -1);
		// The back key must finish the refused RecordPlay.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(first.isFinishing());
		// The second RecordPlay has to ask P2PAuth again and be refused again, with no picture, so
		// nothing of the first session carries over.
		final int asks = P2PAuth.asked.size();
		final EyeVideoView v2 = view(Robolectric.buildActivity(RecordPlay.class, play).setup().get(), R.id.luxiangPlay);
		TestEnv.waitFor("a second licence check and its refusal", 30000,
				() -> P2PAuth.asked.size() > asks && refused.equals(v2.mNoteTextView.getText().toString()));
		assertEquals(null, v2.getBitmap());
	}

	/** An event of CH1 at 12:34:56 today as the app shows it; the device keeps its clock 8 h behind. */
	private static Calendar event() {
		// Today at 12:34:56.000 local time, as the list row shows it.
		Calendar shown = Calendar.getInstance();
		shown.set(Calendar.HOUR_OF_DAY, 12);
		shown.set(Calendar.MINUTE, 34);
		shown.set(Calendar.SECOND, 56);
		shown.set(Calendar.MILLISECOND, 0);
		// The device stores the event 8 h earlier, with 1 after the time for CH1.
		device.events.add(new long[] { shown.getTimeInMillis() - 8 * 3600000L, 1 });
		return shown;
	}

	/** SearchPage as a record's "search" tab opens it. */
	private static SearchPage searchPage(EyeDeviceInfo info) {
		// The record travels as the "deviceInfo" extra; setup() runs the activity through resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchPage.class).putExtra("deviceInfo", info);
		return Robolectric.buildActivity(SearchPage.class, intent).setup().get();
	}

	/** SearchPage lists the record's one event at its time; a tap on it starts RecordPlay with this intent. */
	private static Intent searchAndPick(String name, Calendar shown) throws Exception {
		EyeDeviceInfo info = EyeDeviceManager.getInstance().getDeviceInfo(name);
		final SearchPage search = searchPage(info);
		// Starts the search for the record's events.
		search.findViewById(R.id.searchFlies2).performClick();
		// The toast "<searchss>:1" means exactly one event was found.
		final String found = search.getString(R.string.searchss) + ":1";
		TestEnv.waitFor("the event list", 30000, () -> found.equals(ShadowToast.getTextOfLatestToast()));
		// The result list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		View row = list.getAdapter().getView(0, null, list);
		// Month and day are not zero-padded: 5 March reads "2024.3.5 12:34:56".
		assertEquals(shown.get(Calendar.YEAR) + "." + (shown.get(Calendar.MONTH) + 1) + "." + shown.get(Calendar.DAY_OF_MONTH)
				+ " 12:34:56", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		// Tapping row 0 starts RecordPlay; its intent is read back from the shadow.
		list.performItemClick(row, 0, 0);
		Intent play = shadowOf(search).getNextStartedActivity();
		assertEquals(RecordPlay.class.getName(), play.getComponent().getClassName());
		return play;
	}

	@Test
	public void aUidRecordThatTheLookupSendsToTheCameraProtocolPlaysTheTappedFile() throws Exception {
		int port = standin.Camera.start(0, "admin", "pw", 4, false);
		EyeDeviceInfo info = record("p2pfiles", "pw", 1);
		info.setPort(port);
		// The record carries the UID, yet the lookup below answers "no" and "none" with the
		// camera's port, so the search must use the camera protocol.
		info.setUID(UID);
		EyeDeviceManager.getInstance().saveStore("p2pfiles");
		DevInfo.put("p2pfiles", "online", "127.0.0.1", port, "no", "none");
		final SearchPage search = searchPage(info);
		search.findViewById(R.id.searchFlies2).performClick();
		// The search button is gone once the file list has replaced the form.
		TestEnv.waitFor("the file list", 30000, () -> search.findViewById(R.id.searchFlies2) == null);
		ListView list = (ListView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(search).getNextStartedActivity();
		// The default true means an intent without isUID fails this check too.
		assertFalse(play.getBooleanExtra("isUID", true));
		// The fileName extra must be the first listed item.
		assertEquals(list.getItemAtPosition(0), play.getStringExtra("fileName"));
	}

	/** Searching again from the form asks the chosen channel, and a search that no event list answers fails. */
	@Test
	public void searchesAgainAskTheChosenChannelAndShowOnlyTheirOwnEvents() throws Exception {
		EyeDeviceInfo info = record("p2pagain", "pw", 1);
		info.setChanTotal((byte) 4);
		final SearchPage search = searchPage(info);
		// Opens the channel chooser and picks item 2; the assertion text reads that as IOTC
		// channel 1.
		search.findViewById(R.id.channellayout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		final String none = search.getString(R.string.searchnul), found = search.getString(R.string.searchss) + ":1";
		search.findViewById(R.id.searchFlies2).performClick();
		// Before event() runs the device has no events, so the search toast is searchnul.
		TestEnv.waitFor("no events", 30000, () -> none.equals(ShadowToast.getTextOfLatestToast()));
		event();
		search.findViewById(R.id.searchFlies2).performClick();
		TestEnv.waitFor("the event list", 30000, () -> found.equals(ShadowToast.getTextOfLatestToast()));
		// Every 0x318 request from these searches must carry 1 as its first body byte.
		for (P2PDevice.Io io : received(0x318)) {
			assertEquals("channel:2 is IOTC channel 1", 1, io.body[0]);
		}
		// Back leaves the list for the form, so searchFlies2 can be clicked again.
		search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// From here the device no longer answers event lists.
		device.listsEvents = false;
		try {
			// Cleared so that showedToast sees only this search's toasts.
			ShadowToast.reset();
			search.findViewById(R.id.searchFlies2).performClick();
			final String failed = search.getString(R.string.searchf);
			// 90 s leaves room for the search's own 60 s limit; finding "found" instead fails the
			// next assertion.
			TestEnv.waitFor("the search's end after 60 s", 90000,
					() -> ShadowToast.showedToast(failed) || ShadowToast.showedToast(found));
			assertFalse(ShadowToast.showedToast(found));
		} finally {
			// Restored in finally, so later tests get event lists again.
			device.listsEvents = true;
			device.drop(); // the unanswered search leaves its P2P session open
		}
	}

	@Test
	public void uidAlarmPlayPlaysTheMoment() throws Exception {
		// Here the record is named after the UID itself, the name UIDAlarmPlay looks it up by.
		record(UID, "pw", 1);
		Calendar shown = Calendar.getInstance();
		// clear() zeroes the milliseconds, so the instant matches the "time" extra 20240305070409
		// exactly; MARCH is month index 2.
		shown.clear();
		shown.set(2024, Calendar.MARCH, 5, 7, 4, 9);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIDAlarmPlay.class).putExtra("UID", UID)
				.putExtra("channel", "0").putExtra("time", "20240305070409");
		playsTheMoment(Robolectric.buildActivity(UIDAlarmPlay.class, intent).setup().get(), shown);
	}

	/** The playback screen asks the device for that moment (8 h back) and shows its frames. */
	private static EyeVideoView playsTheMoment(Activity screen, Calendar shown) throws Exception {
		// Taken through view(), so tearDown stops it.
		final EyeVideoView v = view(screen, R.id.luxiangPlay);
		TestEnv.waitFor("played frames", 30000, () -> v.getBitmap() != null);
		// The first 0x31A body must have 16 at byte 4 and the asked time in the bytes read on the
		// next lines.
		byte[] start = received(0x31A).get(0).body;
		assertEquals(16, start[4]);
		Calendar asked = Calendar.getInstance();
		asked.clear();
		// The year is little-endian in bytes 12 and 13 (2024 is 0xE8 and 0x07), the month is
		// 1-based in byte 14, the day is byte 15, and bytes 17 to 19 hold hours, minutes and
		// seconds.
		asked.set(start[12] & 0xff | start[13] << 8, start[14] - 1, start[15], start[17], start[18], start[19]);
		// The time asked must be the shown time minus 8 h, to the millisecond.
		assertEquals(shown.getTimeInMillis() - 8 * 3600000L, asked.getTimeInMillis());
		// The video start for playback uses a channel of 16 or more.
		assertTrue(received(0x1FF).get(0).channel >= 16);
		return v;
	}

	@Test
	public void settingsAutoChannelCountByUidStoresTheDevicesCount() throws Exception {
		// The form sets no channel count, so the 8 stored must come from the device.
		device.channels = 8;
		DevInfo.put("p2pnew", "online", "127.0.0.1", 0, "support", UID);
		final Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
		((TextView) screen.findViewById(R.id.record_name)).setText("p2pnew");
		((TextView) screen.findViewById(R.id.set_server)).setText("p2pnew.dvripc.cn");
		((TextView) screen.findViewById(R.id.set_port)).setText("80");
		((TextView) screen.findViewById(R.id.set_username)).setText("admin");
		((TextView) screen.findViewById(R.id.set_passworld)).setText("pw");
		screen.findViewById(R.id.save_dele).performClick();
		// The save finishes the screen only once the count has been fetched, hence the wait.
		TestEnv.waitFor("the saved record", 30000, () -> screen.isFinishing());
		// Reloaded from storage, so the check reads what was saved rather than what is in memory.
		EyeDeviceManager.getInstance().loadStoreAll();
		assertEquals(8, EyeDeviceManager.getInstance().getDeviceInfo("p2pnew").getChanTotal());
		// Exactly one 808 request, with no repeats.
		assertEquals(1, received(808).size());
	}

	@Test
	public void aDeviceSavedByItsUidAloneShowsItsPictureAndItsEvents() throws Exception {
		// The event is stored before the record exists, so the search at the end finds it.
		Calendar shown = event();
		Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
		screen.findViewById(R.id.addtype_button).performClick(); // P2P mode: a UID and a password
		((TextView) screen.findViewById(R.id.record_name)).setText("p2pbyuid");
		((TextView) screen.findViewById(R.id.uidedit)).setText(UID);
		((TextView) screen.findViewById(R.id.set_passworld)).setText("pw");
		screen.findViewById(R.id.save_dele).performClick();
		// In P2P mode the save finishes the screen at once, with no wait.
		assertTrue(screen.isFinishing());
		EyeDeviceInfo saved = EyeDeviceManager.getInstance().getDeviceInfo("p2pbyuid");
		assertEquals(UID, saved.getUID());
		saved.setVeri(1); // the test begins behind the licence check, which the stand-in refuses
		EyeDeviceManager.getInstance().saveStore("p2pbyuid");
		// The record saved by UID alone must give a live picture before the search is tried.
		final EyeVideoView v = pad("p2pbyuid");
		TestEnv.waitFor("a picture", 30000, () -> v.getBitmap() != null);
		// The search checks the event row and the RecordPlay intent.
		searchAndPick("p2pbyuid", shown);
	}
}

package com.tutk.sample.AVAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.obvotia.IOTCPotocal;

import com.torbenix.p2p.EyeFrameData;
import com.torbenix.p2p.EyeRemoteCommand;
import com.torbenix.p2p.SourceIdent;
import com.torbenix.p2p.TestEnv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.HttpServices;
import standin.P2PAuth;
import standin.P2PDevice;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/** The P2P path (UIDMgr, NVR, Client, IOTCPotocal) against the P2P SDK stand-in and P2PDevice. */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {
	static final String UID = "P2PTESTUID0000000001";
	static P2PDevice device;
	final UIDMgr mgr = UIDMgr.getInstance();
	final Seen seen = new Seen();
	SourceIdent ident;

	static class Seen implements NVR.NVRCallBack {
		volatile Bitmap bitmap;
		volatile int frames;
		volatile String what = "";

		public void onUpdateNVRData(Bitmap bm, EyeFrameData frame) {
			bitmap = bm;
			frames++;
		}

		public void onClientSucc() {
			what += "succ ";
		}

		public void onErrPassWord() {
			what += "password ";
		}

		public void onClientErr() {
			what += "err ";
		}

		public void onClientInterrupt() {
			what += "interrupt ";
		}

		public void onCheckFail() {
			what += "checkfail ";
		}
	}

	@Before
	public void setUp() throws Exception {
		TestEnv.reset();
		if (device == null) {
			device = P2PDevice.start(0, UID, "pw");
			System.setProperty("standin.p2p." + UID, "127.0.0.1:" + device.port);
			HttpServices.start(80);
			P2PAuth.install();
		}
		device.received.clear();
	}

	@After
	public void tearDown() {
		if (ident != null) {
			mgr.setAudio(ident, false);
			mgr.setTalk(ident, false);
			mgr.stopVideo(ident, seen);
		}
	}

	/** A device record (verified or not) and its view's source on channel 0. */
	private EyeDeviceInfo record(String name, String password, int veri) {
		EyeDeviceManager m = EyeDeviceManager.getInstance();
		m.loadStoreAll();
		EyeDeviceInfo info = m.createDeviceInfo(name);
		info.setPassword(password);
		info.setVeri(veri);
		info.setUID(UID);
		m.saveStore(name);
		ident = SourceIdent.createSourceIdent(name, (byte) 0);
		// SourceIdentNet(record, index) leaves unset the record name that NVR looks the device up by
		ident.setRecordName(name);
		return info;
	}

	private void live(String name, String password, int veri) {
		record(name, password, veri);
		mgr.startVideo(ident, seen, UID, 0, null, null);
	}

	private List<P2PDevice.Io> received(int type) {
		List<P2PDevice.Io> list = new ArrayList<P2PDevice.Io>();
		for (P2PDevice.Io io : device.received.toArray(new P2PDevice.Io[0])) {
			if (io.type == type) {
				list.add(io);
			}
		}
		return list;
	}

	@Test
	public void liveViewShowsPicturesStoresChannelCountAndReconnects() throws Exception {
		device.channels = 9;
		live("live", "pw", 1);
		TestEnv.waitFor("a picture", 30000, () -> seen.bitmap != null);
		assertEquals(320, seen.bitmap.getWidth());
		int pixel = seen.bitmap.getPixel(4, 4);
		assertTrue(Color.green(pixel) > 30 && Math.abs(Color.red(pixel) - Color.blue(pixel)) < 16);
		assertEquals(9, EyeDeviceManager.getInstance().getDeviceInfo("live").getChanTotal());
		device.drop();
		TestEnv.waitFor("the error", 30000, () -> seen.what.contains("err"));
		mgr.startUIDAgain(ident);
		int before = seen.frames;
		TestEnv.waitFor("pictures again", 30000, () -> seen.frames > before + 3);
	}

	@Test
	public void unverifiedDeviceFailsTheLicenceCheck() throws Exception {
		EyeDeviceInfo info = record("unverified", "pw", 0);
		mgr.startVideo(ident, seen, UID, 0, null, null);
		TestEnv.waitFor("check fail", 30000, () -> seen.what.contains("checkfail") && info.getVeri() == -1);
		assertTrue(P2PAuth.asked.contains(UID));
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		live("wrong", "nope", 1);
		TestEnv.waitFor("password error", 30000, () -> seen.what.contains("password"));
	}

	@Test
	public void listenPlaysTheToneInEachCodec() throws Exception {
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
			synchronized (pcm) {
				pcm.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(sink);
		try {
			for (String codec : new String[] { "alaw", "adpcm", "speex" }) {
				device.audio = codec;
				seen.what = "";
				live("listen-" + codec, "pw", 1);
				TestEnv.waitFor("connected", 30000, () -> seen.what.contains("succ"));
				pcm.reset();
				assertTrue(mgr.setAudio(ident, true));
				TestEnv.waitFor(codec + " audio", 30000, () -> pcm.size() > 16000);
				tearDown();
				byte[] b;
				synchronized (pcm) {
					b = pcm.toByteArray();
				}
				double power = 0;
				int crossings = 0, n = (b.length - 3200) / 2;
				for (int i = 0, last = 0; i < n; i++) {
					int s = (short) ((b[3200 + 2 * i] & 0xff) | b[3201 + 2 * i] << 8);
					power += (double) s * s;
					crossings += (s >= 0) != (last >= 0) ? 1 : 0;
					last = s;
				}
				// a 1 kHz tone of amplitude 8000 at 8 kHz: RMS 5657, a zero crossing each 4 samples
				assertEquals(codec, 5657, Math.sqrt(power / n), 1200);
				assertEquals(codec, 0.25, (double) crossings / n, 0.03);
			}
		} finally {
			ShadowAudioTrack.removeAudioDataListener(sink);
		}
	}

	@Test
	public void talkSendsTheMicrophoneAsALaw() throws Exception {
		final ByteArrayOutputStream mic = new ByteArrayOutputStream();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int n;

			public int readInByteArray(byte[] b, int offset, int len, boolean blocking) {
				for (int i = 0; i < len / 2; i++, n++) {
					short s = (short) (3000 * Math.sin(n / 3.0) + n % 7 * 100);
					b[offset + 2 * i] = (byte) s;
					b[offset + 2 * i + 1] = (byte) (s >> 8);
					mic.write(P2PDevice.alaw(s));
				}
				try {
					Thread.sleep(len / 16);
				} catch (InterruptedException e) {
					// go on
				}
				return len;
			}
		});
		live("talk", "pw", 1);
		TestEnv.waitFor("connected", 30000, () -> seen.what.contains("succ"));
		assertTrue(mgr.setTalk(ident, true));
		TestEnv.waitFor("talk audio", 30000, () -> device.talk.size() >= 1600);
		byte[] got = device.talk.toByteArray();
		assertArrayEquals(Arrays.copyOf(mic.toByteArray(), got.length), got);
		assertEquals(31, received(848).get(0).body[0]);
	}

	@Test
	public void ptzReachesTheDeviceAsIo4097() throws Exception {
		live("ptz", "pw", 1);
		TestEnv.waitFor("connected", 30000, () -> seen.what.contains("succ"));
		mgr.sendPTZ(ident, EyeRemoteCommand.DirectUp);
		mgr.sendPTZ(ident, EyeRemoteCommand.Stop);
		TestEnv.waitFor("two PTZ commands", 30000, () -> received(4097).size() == 2);
		assertEquals(1, received(4097).get(0).body[0]);
		assertEquals(0, received(4097).get(1).body[0]);
		assertEquals(100, received(4097).get(0).body[1]);
	}

	@Test
	public void recordSearchListsEventsAndPlaybackShowsFrames() throws Exception {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, -1);
		at.set(Calendar.MILLISECOND, 0);
		device.events.add(new long[] { at.getTimeInMillis(), 3 });
		final IOTCPotocal.LISTEVENT_RESP[] found = new IOTCPotocal.LISTEVENT_RESP[1];
		IOTCPotocal iotc = new IOTCPotocal(UID, 0, "admin", "pw", new IOTCPotocal.OnResponseListener() {
			public void onSetRecord(String uid, IOTCPotocal.SETRECORD_RESP rsp) {
			}

			public void onGetRecord(String uid, IOTCPotocal.GETRECORD_RESP rsp) {
			}

			public void onListEvent(String uid, IOTCPotocal.LISTEVENT_RESP rsp) {
				found[0] = rsp;
			}

			public void onRecordPlayCtrl(String uid, IOTCPotocal.RECORD_PLAYCTRL_RESP rsp) {
			}
		});
		assertTrue(iotc.init());
		Calendar from = (Calendar) at.clone(), to = (Calendar) at.clone();
		from.add(Calendar.MINUTE, -10);
		to.add(Calendar.MINUTE, 10);
		iotc.listEvents(0, new IOTCPotocal.STimeDay(from), new IOTCPotocal.STimeDay(to), IOTCPotocal.Event.EVENT_ALL,
				IOTCPotocal.Event.STATUS_UNREAD);
		TestEnv.waitFor("the event list", 30000, () -> found[0] != null);
		iotc.close();
		assertEquals(1, found[0].events.length);
		IOTCPotocal.STimeDay time = found[0].events[0].time;
		assertEquals(at.get(Calendar.MINUTE), time.minute);
		// played as SearchPage hands it on: the event's time + 8 h, which Client takes off again
		RecordFile2 file = new RecordFile2();
		Calendar c = (Calendar) at.clone();
		c.add(Calendar.HOUR_OF_DAY, 8);
		file.stTimeDay = new IOTCPotocal.STimeDay(c);
		record("playback", "pw", 1);
		mgr.startVideo(ident, seen, UID, 0, file, null);
		TestEnv.waitFor("played frames", 30000, () -> seen.frames > 3);
		byte[] start = received(0x31A).get(0).body;
		assertEquals(16, start[4]);
		assertArrayEquals(time.serialize(), Arrays.copyOfRange(start, 12, 20));
		assertTrue(received(0x1FF).get(0).channel >= 16);
	}
}

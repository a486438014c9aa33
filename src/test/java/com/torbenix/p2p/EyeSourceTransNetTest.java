package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalravik.G711;
import com.video.h264.EyeProtocolParser;
import com.video.h264.GlobalUtil;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.Camera;
import standin.VideoSource;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/** EyeSourceTransNet against the stand-in camera, opened through EyeSourceMgr as EyeVideoView does. */
@RunWith(RobolectricTestRunner.class)
public class EyeSourceTransNetTest {
	static class Listener implements EyeSourceMgr.EyeSourceCallBack {
		final List<String> states = new Vector<String>();
		EyeProtocolParser.StreamDataFormat format;
		int frames;
		boolean talk;

		public void onUpdateData(EyeFrameData data) {
			frames++;
		}

		public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
			states.add(state + ":" + errCode);
		}

		public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat f) {
			format = f;
		}

		public void onTalkRespone(boolean result) {
			talk = result;
		}

		public void getFirstIFrame(EyeFrameData frame) {
		}
	}

	private final EyeSourceMgr mgr = EyeSourceMgr.getInstance();
	private final Listener listener = new Listener();
	private SourceIdentNet ident;
	private Camera camera;
	private String record; // one per test: Robolectric drops EyeNetMgr's pending close at the end of a test

	/** Starts a camera, stores it as a device and requests channel 0 as the views do. */
	private void open(boolean old, String password, int version, int streamMode) throws Exception {
		camera(old, password, version);
		request(version, streamMode);
	}

	private void camera(boolean old, String password, int version) throws Exception {
		TestEnv.reset();
		int port = Camera.start(0, "admin", "secret", 4, old);
		camera = Camera.at(port);
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		devices.loadStoreAll();
		record = "cam" + port;
		EyeDeviceInfo info = devices.createDeviceInfo(record);
		info.setHost("127.0.0.1");
		info.setPort(port);
		info.setUser("admin");
		info.setPassword(password);
		info.setChanTotal((byte) 4);
		info.setVersion(version);
		devices.saveStore(record);
	}

	private void request(int version, int streamMode) {
		ident = (SourceIdentNet) SourceIdent.createSourceIdent(record, (byte) 0);
		ident.setRecordName(record);
		ident.setVersion(version);
		ident.setChannelGroupIndex(new byte[] { 1 });
		assertTrue(mgr.requestSource(ident, listener, streamMode, OWSP_StreamDataType.OWSP_MIXED_DATA, version,
				new byte[] { 1 }));
	}

	private EyeSourceTrans trans() {
		return mgr.searchSource(ident, listener);
	}

	private void waitPicture() throws Exception {
		TestEnv.waitFor("a picture", 20000, () -> trans().getBitmap() != null && listener.frames > 2);
	}

	@After
	public void tearDown() {
		mgr.removeSource(ident, listener);
		camera.stop();
	}

	@Test
	public void liveViewShowsTheCamerasPicture() throws Exception {
		open(false, "secret", 0, OWSP_StreamType.OWSP_STREAM_SUB); // version 0, as InfoActivity and ddnsProgress store it
		waitPicture();
		assertTrue(listener.states.contains("TransStateRun:0"));
		Bitmap bitmap = trans().getBitmap();
		assertEquals(Camera.WIDTH + "x" + Camera.HEIGHT, bitmap.getWidth() + "x" + bitmap.getHeight());
		assertEquals(listener.format.width + "x" + listener.format.height, bitmap.getWidth() + "x" + bitmap.getHeight());
		final int[] shown = { -1 };
		TestEnv.waitFor("the camera's picture", 10000, () -> (shown[0] = frameShown(trans().getBitmap())) >= 0);
		TestEnv.waitFor("the picture moving", 10000, () -> {
			int n = frameShown(trans().getBitmap());
			return n >= 0 && n != shown[0];
		});
		// a second cell opening the same channel joins this connection
		SourceIdentNet same = (SourceIdentNet) SourceIdent.createSourceIdent(record, (byte) 0);
		same.setRecordName(record);
		same.setVersion(0);
		Listener second = new Listener();
		mgr.requestSource(same, second, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, 0, null);
		assertTrue(mgr.searchSource(same, second) == trans());
		mgr.removeSource(same, second);
	}

	/** The frame n whose VideoSource picture (grey gray(n), white square at x = 8n) the bitmap shows best, or -1. */
	private static int frameShown(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight(), side = Math.min(32, Math.min(w, h) / 4);
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int best = -1, fewest = pixels.length / 1000; // at most 0.1% of the pixels off by more than 8
		for (int n = 0; n < 180; n++) {
			int x0 = 8 * n % (w - side), y0 = (h - side) / 2, wrong = 0;
			for (int i = 0; i < pixels.length && wrong < fewest; i++) {
				int x = i % w, y = i / w;
				boolean square = x >= x0 && x < x0 + side && y >= y0 && y < y0 + side;
				int expected = square ? 255 : VideoSource.gray(n), c = pixels[i];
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

	@Test
	public void closingOneSourceLeavesTheOtherReading() throws Exception {
		open(false, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		SourceIdentNet other = SourceIdent.createSourceIdent(ident, (byte) 1);
		other.setVersion(1);
		Listener second = new Listener();
		mgr.requestSource(other, second, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, 1,
				new byte[] { 2 });
		TestEnv.waitFor("both pictures", 20000, () -> listener.frames > 2 && second.frames > 2);
		mgr.removeSource(other, second);
		int frames = listener.frames;
		TestEnv.waitFor("more frames", 20000, () -> listener.frames > frames + 45);
		assertEquals("[TransStateUnconn:0, TransStateRun:0]", listener.states.toString());
	}

	@Test
	public void wrongPasswordReportsCheckFail() throws Exception {
		open(false, "wrong", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		TestEnv.waitFor("error 20", 20000, () -> listener.states.contains("TransStateErr:20"));
		assertEquals(0, listener.frames);
	}

	@Test
	public void oldDeviceAsksForVersion2ThenShowsAPicture() throws Exception {
		open(true, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		TestEnv.waitFor("version error", 20000, () -> listener.states.contains("ErrVersion:23"));
		mgr.removeSource(ident, listener);
		request(2, OWSP_StreamType.OWSP_STREAM_SUB);
		waitPicture();
	}

	@Test
	public void channelSwitchShowsTheNewChannel() throws Exception {
		open(false, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		waitPicture();
		mgr.requestChanSwitch(ident, listener, (byte) 1);
		TestEnv.waitFor("switched", 20000, () -> listener.states.contains("ChangeChanenlSucc:0"));
		assertEquals(1, ident.getChanIndex());
		TestEnv.waitFor("channel 2's picture", 20000, () -> trans().getBitmap() != null);
	}

	@Test
	public void ptzReachesTheCamera() throws Exception {
		open(false, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		TestEnv.waitFor("login", 20000, () -> listener.states.contains("TransStateRun:0"));
		mgr.remoteControl(ident, listener, EyeRemoteCommand.DirectLeft);
		mgr.remoteControl(ident, listener, EyeRemoteCommand.Stop);
		TestEnv.waitFor("PTZ at the camera", 20000, () -> camera.ptz.size() == 2);
		assertEquals("[0, 11, " + GlobalUtil.PTZstep + "]", java.util.Arrays.toString(camera.ptz.get(0)));
		assertEquals(0, camera.ptz.get(1)[1]);
	}

	@Test
	public void listenPlaysTheCamerasAudio() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(sink);
		try {
			open(false, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
			TestEnv.waitFor("stream format", 20000, () -> listener.format != null);
			assertTrue(mgr.setAudio(ident, listener, true));
			TestEnv.waitFor("audio played", 20000, () -> played.size() >= 3200);
			byte[] pcm = played.toByteArray();
			int peak = 0;
			for (int i = 0; i < 1600; i += 2) {
				peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
			}
			// the camera's 500 Hz tone has a peak of 8000
			assertTrue("peak " + peak, peak > 7500 && peak < 8500);
			assertTrue(mgr.getAudio(ident, listener));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(sink);
		}
	}

	@Test
	public void talkSendsTheMicrophonesAudio() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 8); // as fast as a microphone at 8 kHz
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++, t++) {
					buf[offset + i] = (short) (10000 * Math.sin(2 * Math.PI * t / 8));
				}
				return size;
			}
		});
		open(false, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		TestEnv.waitFor("login", 20000, () -> listener.states.contains("TransStateRun:0"));
		assertTrue(mgr.setTalk(ident, listener, true));
		TestEnv.waitFor("talk audio at the camera", 20000, () -> listener.talk && camera.talk.size() >= 1600);
		mgr.setTalk(ident, listener, false);
		short[] heard = G711.ulaw2linear(camera.talk.toByteArray(), 1600);
		for (int i = 0; i < heard.length; i++) {
			double sent = 10000 * Math.sin(2 * Math.PI * i / 8);
			assertTrue(i + ": " + heard[i], Math.abs(heard[i] - sent) < 400);
		}
	}
}

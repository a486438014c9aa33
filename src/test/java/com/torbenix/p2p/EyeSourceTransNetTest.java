package com.torbenix.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.video.h264.EyeProtocolParser;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;

/** EyeSourceMgr's rules for several sources of one camera (the screens' jobs are in LiveViewTest). */
@RunWith(RobolectricTestRunner.class)
public class EyeSourceTransNetTest {
	/**
	 * Each state change is kept as "state:errCode", and frames are counted; the other callbacks
	 * are ignored.
	 */
	static class Listener implements EyeSourceMgr.EyeSourceCallBack {
		final List<String> states = new Vector<String>();
		int frames;

		public void onUpdateData(EyeFrameData data) {
			frames++;
		}

		public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
			states.add(state + ":" + errCode);
		}

		public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat f) {
		}

		public void onTalkRespone(boolean result) {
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
		record = "cam" + port;
		TestEnv.storeDevice(record, "127.0.0.1", port, password, version);
	}

	private void request(int version, int streamMode) {
		ident = (SourceIdentNet) SourceIdent.createSourceIdent(record, (byte) 0);
		ident.setRecordName(record);
		ident.setVersion(version);
		// Channel 0 goes with group byte 1 here, as channel 1 goes with byte 2 below.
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
		// This runs after every test, so each test must call open or camera first, or ident and
		// camera are null.
		mgr.removeSource(ident, listener);
		camera.stop();
	}

	/** Cells of one device: a second cell on the same channel joins its connection, and closing another channel's leaves it reading. */
	@Test
	public void sourcesOfOneDeviceShareOrCloseApart() throws Exception {
		open(false, "secret", 0, OWSP_StreamType.OWSP_STREAM_SUB); // version 0, as InfoActivity and ddnsProgress store it
		SourceIdentNet same = (SourceIdentNet) SourceIdent.createSourceIdent(record, (byte) 0);
		same.setRecordName(record);
		same.setVersion(0);
		Listener joined = new Listener();
		// The join passes no group bytes and still gets the same transfer, so sharing follows the
		// ident.
		mgr.requestSource(same, joined, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, 0, null);
		assertTrue(mgr.searchSource(same, joined) == trans());
		mgr.removeSource(same, joined);
		SourceIdentNet other = SourceIdent.createSourceIdent(ident, (byte) 1);
		other.setVersion(0);
		Listener second = new Listener();
		mgr.requestSource(other, second, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, 0,
				new byte[] { 2 });
		assertTrue(mgr.searchSource(other, second) != trans());
		TestEnv.waitFor("both pictures", 20000, () -> listener.frames > 2 && second.frames > 2);
		mgr.removeSource(other, second);
		int frames = listener.frames;
		// 45 more frames after the other channel closed show this one is still reading.
		TestEnv.waitFor("more frames", 20000, () -> listener.frames > frames + 45);
		// Only Unconn then Run, both with code 0: joining, leaving and closing another channel
		// added no state.
		assertEquals("[TransStateUnconn:0, TransStateRun:0]", listener.states.toString());
	}

	/** A camera that goes away reaches every cell of its source, also when a cell stops itself on the error, as the view does. */
	@Test
	public void anErrorReachesEveryCellEvenWhenOneStops() throws Exception {
		open(false, "secret", 1, OWSP_StreamType.OWSP_STREAM_SUB);
		Listener stopping = new Listener() {
			@Override
			public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
				super.onUpdateState(state, errCode);
				if (state == EyeSourceTrans.TransState.TransStateErr) {
					// The listener removes itself while the error is being delivered, and the
					// check that follows shows the later listener still receives it.
					mgr.removeSource(ident, this);
				}
			}
		};
		mgr.requestSource(ident, stopping, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, 1, null);
		Listener last = new Listener();
		mgr.requestSource(ident, last, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, 1, null);
		TestEnv.waitFor("pictures", 20000, () -> last.frames > 2);
		camera.stop();
		TestEnv.waitFor("the error in every cell", 60000, () -> last.states.toString().contains("TransStateErr"));
		assertTrue(stopping.states.toString().contains("TransStateErr"));
	}
}

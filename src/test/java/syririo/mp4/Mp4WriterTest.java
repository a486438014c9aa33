package syririo.mp4;

import static org.junit.Assert.*;

import java.io.File;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.VideoSource;

/** Mp4Writer's own rules; a recording through the pad is in com.torbenix.p2p.PadToolsTest. */
public class Mp4WriterTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final VideoSource source = new VideoSource(320, 240, 10);

	/** Hands one frame over as EyeVideoView.saveVideoData does: split at start codes, last piece ends the frame. */
	private static void write(Mp4Writer w, VideoSource.Frame f) {
		byte[] b = f.data;
		int ptr = 0;
		// Starting at 4 skips the frame's own leading start code, and stopping 8 short keeps b[i +
		// 3] in range. Each piece begins with its start code.
		for (int i = 4; i < b.length - 8; i++) {
			boolean s3 = b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1;
			boolean s4 = b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1;
			if (s3 || s4) {
				w.WriteVideoSample(b, ptr, i - ptr, 0, f.key, false, 1000);
				ptr = i;
				i += s3 ? 3 : 4;
			}
		}
		// Only this last piece is flagged as ending the frame.
		w.WriteVideoSample(b, ptr, b.length - ptr, 0, f.key, true, 1000);
	}

	/** saveVideoBegin's calls: Create, then AddVideoTrack and BeginWrite when Create returns 0. */
	private static int begin(Mp4Writer w, String path, int fps, int width, int height) {
		int suc = w.Create(path);
		if (suc == 0) {
			w.AddVideoTrack(1000, 1000 / fps, (short) width, (short) height, (byte) 0);
			w.BeginWrite();
		}
		return suc;
	}

	private static DemuxerTrack track(File f) throws Exception {
		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(f));
		assertEquals(1, demuxer.getVideoTracks().size());
		return demuxer.getVideoTrack();
	}

	@Test
	public void framesBeforeAKeyFrameAreDroppedAndTheSizeComesFromTheSps() throws Exception {
		Mp4Writer w = new Mp4Writer();
		// createVideoFile gives null when the folders cannot be made; the view still writes its buffer
		assertEquals(-1, begin(w, null, 10, 320, 240));
		assertFalse(w.IsOpen());
		write(w, source.next());
		w.FinishWrite();
		w.Close();

		// the same writer again, stopped before any key frame came (frames 1..3 are P-frames)
		assertEquals(0, begin(w, new File(dir.getRoot(), "CH2.mp4").getPath(), 10, 320, 240));
		for (int i = 1; i < 4; i++)
			write(w, source.next());
		w.FinishWrite();
		w.Close();

		// and again mid-stream, with no stream size reported
		File file = new File(dir.getRoot(), "CH3.mp4");
		// A size of 0 here makes the writer take the size from the SPS, as the assertions below
		// check.
		assertEquals(0, begin(w, file.getPath(), 10, 0, 0));
		for (int i = 4; i < 15; i++)
			write(w, source.next());
		w.FinishWrite();
		w.Close();

		DemuxerTrack track = track(file);
		DemuxerTrackMeta meta = track.getMeta();
		// Of frames 4..14, only those from the first key frame on are kept. Five kept means that
		// key frame is frame 10.
		assertEquals(5, meta.getTotalFrames());
		assertEquals(320, meta.getVideoCodecMeta().getSize().getWidth());
		assertEquals(240, meta.getVideoCodecMeta().getSize().getHeight());
		assertTrue(track.nextFrame().isKeyFrame());
	}
}

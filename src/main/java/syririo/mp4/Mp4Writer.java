package syririo.mp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * Writes one H.264 video track to an .mp4 file through jcodec's MP4 muxer.
 * Order of calls: Create, AddVideoTrack, BeginWrite, WriteVideoSample..., FinishWrite, Close.
 * A frame is handed over as Annex-B pieces (each with its start code); the piece that ends the
 * frame has frameEnd set, and the whole frame then becomes one sample of the track. Frames before
 * the first IDR frame with SPS and PPS are dropped, so the file starts at a key frame.
 */
public class Mp4Writer {
	private SeekableByteChannel mChannel = null;
	private MP4Muxer mMuxer = null;
	private MuxerTrack mTrack = null;
	private boolean mWriting = false;
	private final H264HeaderParser mParser = new H264HeaderParser();
	private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
	/**
	 * Defaults if AddVideoTrack is never called: 66 of 1000 units per frame, about 15 frames per
	 * second.
	 */
	private int mTimeScale = 1000;
	private int mSampleDuration = 66;
	private int mWidth = 0;
	private int mHeight = 0;
	private long mFrameNo = 0;

	/** Opens the file for writing; returns 0 on success, -1 if it cannot be opened. */
	public synchronized int Create(String path) {
		// A previous file is closed without FinishWrite, so it gets no index.
		Close();
		try {
			mChannel = NIOUtils.writableChannel(new File(path));
			mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
		} catch (Exception e) {
			e.printStackTrace();
			Close();
			return -1;
		}
		return 0;
	}

	public synchronized boolean IsOpen() {
		return mMuxer != null;
	}

	/**
	 * timeScale: units per second; sampleDuration: length of one frame in those units. A width or
	 * height of 0 (stream size not reported) is taken from the SPS of the first key frame. The
	 * profile is the SPS's too.
	 */
	public synchronized void AddVideoTrack(int timeScale, int sampleDuration, short width, short height, byte profile) {
		mTimeScale = timeScale;
		mSampleDuration = sampleDuration;
		mWidth = width;
		mHeight = height;
	}

	public synchronized void BeginWrite() {
		// Stays false when Create failed, so every sample is then ignored.
		mWriting = mMuxer != null;
	}

	/**
	 * Appends length bytes of data at offset to the current frame. timeStamp and timeScale are not
	 * used: samples follow one another at the track's sample duration. Key frames are the frames
	 * holding an IDR slice, whatever isSync says.
	 */
	public synchronized void WriteVideoSample(byte[] data, int offset, int length, long timeStamp,
			boolean isSync, boolean frameEnd, int timeScale) {
		if (!mWriting)
			return;
		mFrame.write(data, offset, length);
		if (!frameEnd)
			return;
		// Copied before reset, so the next frame's pieces start in an empty buffer.
		ByteBuffer frame = ByteBuffer.wrap(mFrame.toByteArray());
		mFrame.reset();
		boolean key = mParser.Parse(frame);
		if (mTrack == null) {
			// Dropped frames do not advance mFrameNo, so the first written frame gets time 0.
			if (!key || !mParser.HasHeaders())
				return;
			// The given size is used only when both sides are positive; one zero side takes both
			// from the SPS.
			Size size = (mWidth > 0 && mHeight > 0) ? new Size(mWidth, mHeight) : mParser.GetSize();
			mTrack = mMuxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420));
		}
		try {
			// Time is mFrameNo × mSampleDuration: at 1000 and 66, frame 15 starts at 990, i.e.
			// 0.99 s.
			mTrack.addFrame(Packet.createPacket(frame, mFrameNo * mSampleDuration, mTimeScale, mSampleDuration,
					mFrameNo, key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
			mFrameNo++;
		} catch (IOException e) {
			e.printStackTrace();
			// After a write failure the file is closed without an index and mWriting is false, so
			// later samples are ignored.
			Close();
		}
	}

	/** Writes the index (moov) after the samples. */
	public synchronized void FinishWrite() {
		mWriting = false;
		if (mTrack == null) // no key frame came: there is nothing to index
			return;
		try {
			mMuxer.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Closes the file; the object can Create the next one. */
	public synchronized void Close() {
		NIOUtils.closeQuietly(mChannel);
		mChannel = null;
		mMuxer = null;
		mTrack = null;
		mWriting = false;
		mParser.Clear();
		mFrame.reset();
		mFrameNo = 0;
	}
}

package syririo.mp4;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;

/**
 * Reads the NAL unit headers of H.264 access units in Annex-B form (start codes 00 00 01 or
 * 00 00 00 01): it keeps the last SPS and PPS seen and tells whether a unit holds an IDR slice.
 */
public class H264HeaderParser {
	private ByteBuffer mSps = null;
	private ByteBuffer mPps = null;

	/** Forgets the SPS and PPS, so the next stream starts again from its first key frame. */
	public void Clear() {
		mSps = null;
		mPps = null;
	}

	/** Reads every NAL unit of one access unit; returns true when one of them is an IDR slice (type 5). */
	boolean Parse(ByteBuffer frame) {
		boolean idr = false;
		// duplicate() leaves the caller's position and limit untouched, so the frame can still be
		// written.
		ByteBuffer buf = frame.duplicate();
		ByteBuffer nal;
		while ((nal = H264Utils.nextNALUnit(buf)) != null) {
			if (!nal.hasRemaining())
				continue;
			// nal_unit_type is the low five bits; get() consumes the header byte, so SPS and PPS
			// are kept without it.
			int type = nal.get() & 0x1f;
			// A later SPS or PPS replaces the one kept before.
			if (type == 7)
				mSps = ByteBuffer.wrap(NIOUtils.toArray(nal));
			else if (type == 8)
				mPps = ByteBuffer.wrap(NIOUtils.toArray(nal));
			else if (type == 5)
				idr = true;
		}
		return idr;
	}

	/** True once both an SPS and a PPS have been seen: a key frame after them can be decoded. */
	boolean HasHeaders() {
		return mSps != null && mPps != null;
	}

	/** The picture size the SPS gives (cropping applied). */
	Size GetSize() {
		// Only valid once HasHeaders() is true; mSps is null before.
		return H264Utils.getPicSize(H264Utils.readSPS(mSps));
	}
}

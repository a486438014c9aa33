package com.video.h264;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Stands in for the vendor's native H.264 decoder (LysH264Decode, with VideoFrameInfor and
 * BMPImage): each Annex-B access unit goes to org.jcodec's pure-Java H264Decoder, and the last
 * picture is converted to RGB565 (BT.601, full range) in native byte order, as
 * Bitmap.copyPixelsFromBuffer reads it.
 */
public class LysH264Decode {
	private H264Decoder mDecoder;
	private byte[][] mPlanes;
	private Picture mPicture;

	public int init() {
		mDecoder = new H264Decoder();
		mPicture = null;
		return 1;
	}

	public void destroy() {
		mDecoder = null;
		mPicture = null;
		mPlanes = null;
	}

	/** Returns len when a picture came out, 0 when none did, -1 on a broken frame. */
	public int DecodeOneFrameEx(byte[] frame, int len) {
		if (mDecoder == null) {
			return -1;
		}
		if (mPlanes == null) {
			mPlanes = Picture.create(1920, 1088, ColorSpace.YUV420).getData();
		}
		try {
			Picture picture = mDecoder.decodeFrame(ByteBuffer.wrap(frame, 0, len), mPlanes);
			if (picture == null) {
				return 0;
			}
			mPicture = picture;
			return len;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public int GetPictureWidth() {
		return mPicture == null ? 0 : mPicture.getCroppedWidth();
	}

	public int GetPictureHeight() {
		return mPicture == null ? 0 : mPicture.getCroppedHeight();
	}

	/** Writes the last picture as RGB565 from index 0 of out (row stride width * 2). */
	public VideoFrameInfor Yuv2Rgb2(ByteBuffer out) {
		VideoFrameInfor info = new VideoFrameInfor();
		Picture p = mPicture;
		if (p == null) {
			return info;
		}
		int w = p.getCroppedWidth(), h = p.getCroppedHeight();
		int sx = p.getStartX(), sy = p.getStartY();
		int ys = p.getPlaneWidth(0), cs = p.getPlaneWidth(1);
		byte[] py = p.getPlaneData(0), pu = p.getPlaneData(1), pv = p.getPlaneData(2);
		byte[] rgb = out.array();
		int pos = out.arrayOffset();
		int lo = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? 0 : 1;
		for (int y = sy; y < sy + h; y++) {
			for (int x = sx; x < sx + w; x++) {
				// samples are stored minus 128
				int l = py[y * ys + x] + 128;
				int c = (y >> 1) * cs + (x >> 1);
				int u = pu[c], v = pv[c];
				int r = clip(l + ((359 * v) >> 8));
				int g = clip(l - ((88 * u + 183 * v) >> 8));
				int b = clip(l + ((454 * u) >> 8));
				int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				rgb[pos + lo] = (byte) pixel;
				rgb[pos + 1 - lo] = (byte) (pixel >> 8);
				pos += 2;
			}
		}
		info.DecodeLength = w * h * 2;
		info.VideoWidth = w;
		info.VideoHeight = h;
		return info;
	}

	private static int clip(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}

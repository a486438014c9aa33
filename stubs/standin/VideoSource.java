package standin;

import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * The stand-in cameras' video: a picture that changes every frame (a grey level that steps with
 * the frame number and a white square that moves), encoded by jcodec to H.264 Annex-B with an
 * I-frame (SPS+PPS+IDR) each second.
 */
public class VideoSource {
	public static class Frame {
		public final byte[] data;
		public final boolean key;
		public final int index;

		Frame(byte[] data, boolean key, int index) {
			this.data = data;
			this.key = key;
			this.index = index;
		}
	}

	public final int width;
	public final int height;
	public final int fps;
	private final H264Encoder encoder;
	private final Picture picture;
	private final ByteBuffer out;
	private int index = 0;

	public VideoSource(int width, int height, int fps) {
		this.width = width;
		this.height = height;
		this.fps = fps;
		encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(fps);
		picture = Picture.create(width, height, ColorSpace.YUV420J);
		out = ByteBuffer.allocate(width * height * 3);
	}

	/** The grey level (luma, 0..255) of frame n outside the square. */
	public static int gray(int n) {
		return 40 + (n * 7) % 180;
	}

	public synchronized Frame next() {
		int n = index++;
		byte[] y = picture.getPlaneData(0);
		java.util.Arrays.fill(y, (byte) (gray(n) - 128));
		java.util.Arrays.fill(picture.getPlaneData(1), (byte) 0);
		java.util.Arrays.fill(picture.getPlaneData(2), (byte) 0);
		int side = Math.min(32, Math.min(width, height) / 4);
		int x0 = (n * 8) % (width - side);
		for (int row = 0; row < side; row++) {
			for (int col = 0; col < side; col++) {
				y[(row + (height - side) / 2) * width + x0 + col] = (byte) 127;
			}
		}
		out.clear();
		EncodedFrame frame = encoder.encodeFrame(picture, out);
		ByteBuffer data = frame.getData();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return new Frame(bytes, frame.isKeyFrame(), n);
	}
}

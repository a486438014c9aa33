package com.decoder.util;

/**
 * Stand-in for the vendor's native IMA ADPCM decoder: headerless IMA/DVI ADPCM, 4 bits a sample,
 * low nibble first, to 16-bit little-endian PCM; the decoder state runs on from frame to frame
 * until init().
 */
public class DecADPCM {
	/** The IMA step-index changes and step sizes (also used by the stand-in device's encoder). */
	public static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8 };
	public static final int[] STEP = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
			45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
			408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
			2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static int predicted, index;

	public static void init() {
		predicted = 0;
		index = 0;
	}

	/** Decodes inLen bytes (two samples each) into out; returns the PCM bytes written. */
	public static int Decode(byte[] in, int inLen, byte[] out) {
		int n = Math.min(inLen * 2, out.length / 2);
		for (int i = 0; i < n; i++) {
			int code = in[i / 2] >> ((i & 1) * 4) & 15, step = STEP[index];
			int diff = step >> 3;
			if ((code & 4) != 0) {
				diff += step;
			}
			if ((code & 2) != 0) {
				diff += step >> 1;
			}
			if ((code & 1) != 0) {
				diff += step >> 2;
			}
			predicted = Math.max(-32768, Math.min(32767, predicted + ((code & 8) != 0 ? -diff : diff)));
			index = Math.max(0, Math.min(88, index + INDEX[code & 7]));
			out[2 * i] = (byte) predicted;
			out[2 * i + 1] = (byte) (predicted >> 8);
		}
		return n * 2;
	}
}

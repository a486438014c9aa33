/*
 * Converts G.711 u-law bytes to 16-bit PCM and back, one sample per byte; ulaw2linear allocates
 * its result, while linear2ulaw fills the caller's array.
 */
package com.dalravik;

/**
 * ITU-T G.711 u-law: 16-bit linear PCM to and from 8-bit u-law.
 */
public class G711 {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	public static short[] ulaw2linear(byte[] ulaw, int len) {
		short[] pcm = new short[len];
		for (int i = 0; i < len; i++) {
			int u = ~ulaw[i] & 0xff;
			int t = ((u & 0x0f) << 3) + BIAS;
			t <<= (u & 0x70) >> 4;
			pcm[i] = (short) ((u & 0x80) != 0 ? BIAS - t : t - BIAS);
		}
		return pcm;
	}

	public static void linear2ulaw(short[] pcm, int offset, byte[] ulaw, int len) {
		for (int i = 0; i < len; i++) {
			int sample = pcm[offset + i];
			int sign = (sample >> 8) & 0x80;
			if (sign != 0) {
				sample = -sample;
			}
			if (sample > CLIP) {
				sample = CLIP;
			}
			sample += BIAS;
			int exponent = 7;
			// Example: 1000 + 132 = 1132 has its top bit at bit 10, giving exponent 3 and mantissa
			// (1132 >> 6) & 15 = 1.
			for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
				exponent--;
			}
			int mantissa = (sample >> (exponent + 3)) & 0x0f;
			ulaw[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
	}
}

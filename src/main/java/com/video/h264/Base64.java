package com.video.h264;

/**
 * Standard Base64 (with '=' padding): encode writes no line breaks, as the text goes into URLs;
 * decode skips line breaks and other characters outside the alphabet, as it reads HTTP bodies.
 */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		// DEFAULT decoding. Input with bad padding throws IllegalArgumentException.
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}

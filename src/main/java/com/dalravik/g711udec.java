/*
 * Loads the G711uDec native library on class initialization and exposes only its static decoder,
 * through decode.
 */
package com.dalravik;

public class g711udec {

	static {
		System.loadLibrary("G711uDec");
	}

	private static native short[] Decode(byte[] src, int srcBytes);
	private native int Encode(short[] in, int nsamp, byte[] out);
	
	public static short[] decode(byte[] src, int srcBytes){
		return Decode(src, srcBytes);
	}
}

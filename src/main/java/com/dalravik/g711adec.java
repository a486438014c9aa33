/*
 * Loads the G711aDec native library when the class initializes; the public two-argument methods
 * call the native frame coders with a handle of 0, and Cleanup does nothing.
 */
package com.dalravik;

import java.nio.ByteBuffer;

public class g711adec {

	static {
		System.loadLibrary("G711aDec");
	}

	private static native int DecodeOneFrame(long lDecoder, ByteBuffer inBuf, ByteBuffer outBuf);
	public static native int EncodeOneFrame(long lDecoder, ByteBuffer inBuf, ByteBuffer outBuf);
	
	public static int DecodeOneFrame(ByteBuffer inBuf, ByteBuffer outBuf) {
		return DecodeOneFrame(0L, inBuf, outBuf);
	}
	
	public static int EncodeOneFrame(ByteBuffer inBuf, ByteBuffer outBuf) {	
		return EncodeOneFrame(0L, inBuf, outBuf);
	}

	public void Cleanup() {
	}
}

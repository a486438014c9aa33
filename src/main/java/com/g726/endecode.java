/*
 * Exposes a native G.726 codec, loaded at class initialization, through static wrappers; g726Init
 * passes the bit rate to native init and widens its int result to long, and the other two forward
 * their arguments unchanged.
 */
package com.g726;

public class endecode{
	static {
		System.loadLibrary("g726Code_sample");
	}

	private native static int init(int mode);
	private native static int decode(short amp[], byte g726Data[], int g726Bytes, int ampBytes);
	private native static int encode(byte g726Data[], short amp[], int g726Len, int ampLen);
	
	public static long g726Init(int bit_rate){
		return init(bit_rate);
	}
	
	public static int g726Encode(byte g726_data[], short amp[], int g726Len, int ampLen){
		return encode(g726_data, amp, g726Len, ampLen);
	}
	
	public static int g726Decode(short amp[], byte g726_data[], int g726_bytes, int amp_bytes){
		return decode(amp, g726_data,g726_bytes,amp_bytes);
	}
}

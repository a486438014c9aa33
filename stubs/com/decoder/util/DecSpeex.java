package com.decoder.util;

import java.io.StreamCorruptedException;

import org.xiph.speex.SpeexDecoder;

/**
 * Stand-in for the vendor's native Speex decoder: one narrowband Speex frame at a time to 16-bit
 * PCM, handing on to javasound-speex (org.xiph.speex).
 */
public class DecSpeex {
	private static SpeexDecoder decoder;

	public static int InitDecoder(int sampleRate) {
		decoder = new SpeexDecoder();
		return decoder.init(0, sampleRate, 1, false) ? 0 : -1;
	}

	/** Returns the samples written to out (160 a frame at 8 kHz), or -1. */
	public static int Decode(byte[] in, int inLen, short[] out) {
		try {
			decoder.processData(in, 0, inLen);
		} catch (StreamCorruptedException e) {
			return -1;
		}
		return decoder.getProcessedData(out, 0);
	}

	public static void UninitDecoder() {
		decoder = null;
	}
}

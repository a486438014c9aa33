package com.torbenix.p2p;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack shadow with writes of short[] too (Speex, G.726 in NVR), handed to its
 * audio data listeners as 16-bit little-endian PCM. Named in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		// Two bytes per sample, low byte first: 0x1234 becomes 0x34, 0x12.
		byte[] bytes = new byte[size * 2];
		for (int i = 0; i < size; i++) {
			bytes[2 * i] = (byte) data[offset + i];
			bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
		}
		// The count written comes back in bytes, so it is halved to give samples.
		return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
	}
}

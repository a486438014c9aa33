package com.video.h264;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stands in for the vendor decoder's bitmap helper (see LysH264Decode): fills an RGB_565 bitmap
 * of the given size from the decoder's buffer, reusing the old bitmap when its size matches.
 */
public class BMPImage {
	public static Bitmap reuseBimtap565(Bitmap old, ByteBuffer rgb565, int w, int h) {
		Bitmap bitmap = old;
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
		bitmap.copyPixelsFromBuffer(rgb565);
		rgb565.position(0);
		return bitmap;
	}
}

/*
 * Draws the last bitmap passed to setBitmap, stretched to fill the whole view with no regard for
 * aspect ratio.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last bitmap it was given, scaled to the whole view.
 */
public class VideoView extends View {
	private Bitmap mBitmap;
	/**
	 * Reused on every draw, so onDraw allocates nothing.
	 */
	private final Rect mDst = new Rect();

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		// postInvalidate lets setBitmap be called from a thread other than the UI thread.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A null or recycled bitmap draws nothing, leaving only the view's background.
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		mDst.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(mBitmap, null, mDst, null);
	}
}

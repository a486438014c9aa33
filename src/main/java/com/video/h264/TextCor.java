package com.video.h264;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A notice line that scrolls from right to left across the screen, then comes in again from the right.
 */
public class TextCor extends TextView {
	private float mScreenWidth;
	private float mTextWidth;
	private float mStep;
	private boolean mScrolling = false;

	public TextCor(Context context) {
		super(context);
	}

	public TextCor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call after the text is set: its width is measured here once, so later text or size changes
	 * keep the old wrap point.
	 */
	public void init(WindowManager windowManager) {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mTextWidth = getPaint().measureText(getText().toString());
		mStep = mScreenWidth; // the notice starts at the left edge, in view
	}

	public void startScroll() {
		mScrolling = true;
		invalidate();
	}

	public void stopScroll() {
		mScrolling = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// x = screen width - mStep; e.g. screen 1080, text 200: x runs from 1080 down to -200,
		// wrapping once mStep passes 1280.
		float x = mScreenWidth - mStep;
		getPaint().setColor(getCurrentTextColor());
		canvas.drawText(getText().toString(), x, getTextSize() + getPaddingTop(), getPaint());
		if (!mScrolling) {
			return;
		}
		mStep += 1.0f;
		if (mStep > mScreenWidth + mTextWidth) {
			mStep = 0;
		}
		invalidate();
	}
}

/*
 * Wraps a native H.264 decoder whose context handle comes from Initlization in the constructor.
 * sq_tool_decode decodes one frame and copies its pixels into an RGB565 Bitmap that is reused
 * while the picture size stays the same, then hands it to the listener. set_h264_interface has to
 * be called before the first successful decode, and sq_tool_cleanup frees the native context.
 */
package com.welrevio.tools;

import android.graphics.Bitmap;
import android.util.Log;

public class sqh264tools {
    final String TAG = "sqh264tools";
    private long nativeHandle;
    private int mCurWidth;
    private int mCurHeight;
    private Bitmap mBitmap;
    private int[] mPixels;

    static {
        // Runs once at class load, before the constructor's first native call.
        System.loadLibrary("Sqeyes+");
    }

    public native long Initlization();

    public sqh264tools() {
        nativeHandle = Initlization();
    }

    private native boolean DecodeH264Frame(long context, byte[] data, int offset, int length);

    private native int GetWidth(long context);

    private native int GetHeight(long context);

    private native void GetPixels(long context, int[] pixels);

    private native void Destory(long context);

    private sq_tool_h264_interface listener;

    public void set_h264_interface(sq_tool_h264_interface listerner) {
        this.listener = listerner;
    }

    public void sq_tool_decode(byte[] bytes, int offset, int length) {
        boolean ret = DecodeH264Frame(nativeHandle, bytes, offset, length);
        if (ret == true) {//decode success
            // A size change reallocates both the bitmap and the pixel array; 1280x720 needs 921600
            // ints.
            if (mCurWidth != GetWidth(nativeHandle) || mCurHeight != GetHeight(nativeHandle)) {
                mCurWidth = GetWidth(nativeHandle);
                mCurHeight = GetHeight(nativeHandle);
                mBitmap = Bitmap.createBitmap(mCurWidth, mCurHeight, Bitmap.Config.RGB_565);
                mPixels = new int[mCurWidth * mCurHeight];
            }
            GetPixels(nativeHandle, mPixels);
            // A stride of mCurWidth writes each row straight after the previous one.
            mBitmap.setPixels(mPixels, 0, mCurWidth, 0, 0, mCurWidth, mCurHeight);
            /**callback*/
            listener.DecodeSuccess(mBitmap);
        } else {
            Log.e(TAG, "Decode Fail");
        }
    }

    public void sq_tool_cleanup() {
        Destory(nativeHandle);
    }

    public interface sq_tool_h264_interface {
        public void DecodeSuccess(Bitmap bitmap);
    }

}

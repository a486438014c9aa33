/*
 * Base source transaction that holds a source identity, a connection state, an error code and one
 * callback. Through that callback it reports frames, state changes, stream info, talk results and
 * the first I-frame, each tagged with its identity. Here the data accessors return null or 0, and
 * request and close do nothing. The createSourceTrans factory only ever builds the network
 * subclass.
 */
package com.torbenix.p2p;

import android.graphics.Bitmap;

import com.video.h264.EyeProtocolParser;

import java.nio.ByteBuffer;

/**
 * 画面事务处理基类。
 *
 */
public class EyeSourceTrans {

    private String TAG = "EyeSourceTrans";

    public enum TransState {
        TransStateErr,
        TransStateWait,
        TransStateUnconn,
        TransStateRun,
        ChangeChanenlSucc,
        ErrVersion,
        ConnectAgain;
    }

    private SourceIdent mIdent = null;
    private TransState mState = null;
    private int mErrCode = 0;
    /**
     * Per-channel bitmaps indexed 0 to 3. setBitmap and getBitmap throw
     * ArrayIndexOutOfBoundsException for any other channel, including negative byte values.
     */
    private Bitmap bitmapArr[] = new Bitmap[4];
    private EyeSourceTransCallBack mListener = null;

    protected EyeSourceTrans(SourceIdent ident, EyeSourceTransCallBack listener) {
        mIdent = ident;
        mListener = listener;
        // A new transaction starts in TransStateWait with error code 0 until something calls
        // setState.
        mState = TransState.TransStateWait;
        mErrCode = 0;
    }

    public boolean isNet() {
        // True for EyeSourceTransNet and its subclasses. The manager's control methods check this
        // before casting.
        boolean result = this instanceof EyeSourceTransNet;
        return result;
    }

    public void setBitmap(byte channel, Bitmap bitmap) {
        bitmapArr[channel] = bitmap;
    }

    public Bitmap getBitmap(byte channel) {
        return bitmapArr[channel];

    }

    public SourceIdent getIdent() {
        return mIdent;
    }

    /**
     * This base version returns null; a transaction yields a bitmap only through an overriding
     * subclass.
     */
    public Bitmap getBitmap() {
        return null;
    }

    public ByteBuffer getYUVData() {
        return null;
    }

    public RGBBitmap getRGBBitmap() {
        return null;
    }

    public int getBitmapId() {
        return 0;
    }

    /**
     * This base version does nothing, so a base transaction never connects or reports events on
     * its own.
     */
    public void request() {
        return;
    }

    public void close() {
        return;
    }

    public TransState getState() {
        return mState;
    }

    public void setState(TransState state) {
        mState = state;
    }

    public int getErrCode() {
        return mErrCode;
    }

    public void setErrCode(int errCode) {
        mErrCode = errCode;
    }

    protected EyeSourceTransCallBack getListener() {
        return mListener;
    }

    // 通知监听器，更新画面
    protected void notifyUpdateData(EyeFrameData data) {
        // When no callback is set, each notify method here drops the event without notice.
        if (mListener != null) {
            SourceIdent ident = getIdent();
            mListener.onUpdateData(ident, data);
        }
    }

    // 通知监听器，更新状态
    protected void notifyUpdateState() {
        // Sends the state and error code stored at this moment, so setState and setErrCode must
        // run first for the new values to be delivered.
        if (mListener != null) {
            int errCode = getErrCode();
            SourceIdent ident = getIdent();
            mListener.onUpdateState(ident, mState, errCode);
        }
    }

    // 通知获取流信息
    protected void notifyGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {
        if (mListener != null) {
            SourceIdent ident = getIdent();
            mListener.onGetStreamInfo(ident, streamInfo);
        }

    }

    protected void getFirstIFrame(EyeFrameData frame) {
        if (mListener != null) {
            SourceIdent ident = getIdent();
            mListener.getFirstIFrame(ident, frame);
        }
    }

    // 通知语音是否开启
    protected void onTalkRespone(boolean result) {
        if (mListener != null) {
            SourceIdent ident = getIdent();
            mListener.onTalkRespone(ident, result);
        }
    }

    // 工厂方法，创建流类型派生类
    public static EyeSourceTrans createSourceTrans(SourceIdent ident, EyeSourceTransCallBack listener, int streamMode, int dataType, int Version, byte[] channelGroup) {
        // Returns null when ident is not a SourceIdentNet or when the network constructor throws;
        // the exception is discarded.
        EyeSourceTrans target = null;
        try {
            if (ident instanceof SourceIdentNet) {
                target = new EyeSourceTransNet((SourceIdentNet) ident, listener, streamMode, dataType, Version, channelGroup);
            }
        } catch (Exception e) {
        }
        return target;
    }

    // interface: 更新监听回调接口
    public interface EyeSourceTransCallBack {
        public void onUpdateData(SourceIdent ident, EyeFrameData data);

        public void onUpdateState(SourceIdent ident, TransState state, int errCode);

        public void onGetStreamInfo(SourceIdent ident, EyeProtocolParser.StreamDataFormat stream_format);

        public void onTalkRespone(SourceIdent ident, boolean result);

        public void getFirstIFrame(SourceIdent ident, EyeFrameData frame);

    }
}

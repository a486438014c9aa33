/*
 * Holds one audio frame's bytes with an optional channel id, which defaults to 0.
 */
package com.torbenix.p2p;

public class AudioData {
    private byte[] mFrameData = null;
    private byte mChannelId = 0;

    public AudioData(byte[] frameData) {
        mFrameData = frameData;
    }

    public AudioData(byte[] frameData, byte channelId) {
        mFrameData = frameData;
        mChannelId = channelId;
    }

    public byte[] getFrameData() {
        return mFrameData;
    }

    public byte getChannelId() {
        return mChannelId;
    }

    /**
     * Null-safe length: 0 when no frame array was given.
     */
    public int getSize() {
        return mFrameData == null ? 0 : mFrameData.length;
    }
}

package com.video.h264;

/**
 * Stands in for the vendor decoder's result record (see LysH264Decode): bytes of RGB565 written
 * (0 when no picture) and the picture size.
 */
public class VideoFrameInfor {
	public int DecodeLength;
	public int VideoWidth;
	public int VideoHeight;
}

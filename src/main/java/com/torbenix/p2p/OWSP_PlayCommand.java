/*
 * Integer codes 1 to 4 for starting, pausing, resuming and stopping playback.
 */
package com.torbenix.p2p;

class OWSP_PlayCommand
{
	static final int  PlayCommandStart	=1;
	static final int  PlayCommandPause	=2;
	static final int  PlayCommandResume	=3;
	static final int  PlayCommandStop	=4;
}

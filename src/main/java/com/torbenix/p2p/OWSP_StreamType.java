package com.torbenix.p2p;

class OWSP_StreamType
{
	/**
	 * Not final; modes share one 0-based sequence.
	 */
	static int OWSP_STREAM_MAIN= 0;
	static int OWSP_STREAM_SUB=  1;
	static int OWSP_STREAM_VOD=  2;
	static int OWSP_MODE_SETTING =3;
}

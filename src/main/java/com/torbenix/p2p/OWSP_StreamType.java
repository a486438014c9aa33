/*
 * Stream selectors: main 0, sub 1, VOD 2, setting mode 3; the fields are not final.
 */
package com.torbenix.p2p;

public class OWSP_StreamType
{
	public static int OWSP_STREAM_MAIN= 0;
	public static int OWSP_STREAM_SUB=  1;
	public static int OWSP_STREAM_VOD=  2;
	public static int OWSP_MODE_SETTING =3;
}

/*
 * Holds build-time feature flags, numeric codes for where a screen was opened from, and mutable
 * process-wide settings and connection data in static fields. Any class reads and writes these
 * fields directly, with no accessors or locking. The four-element arrays accept only indexes 0 to
 * 3.
 */
package com.video.h264;

import java.util.LinkedList;

import android.app.Activity;

import com.torbenix.p2p.RecordFile;

import lib.FunclibAgent;

/**
 * Process-wide build flags, settings and state shared by the screens.
 */
public class GlobalUtil {
	// build flags
	public static final boolean TIMELIMIT = true;
	/**
	 * These static final booleans are compile-time constants, so reading classes copy their values
	 * in at build time and all of them must be recompiled after one changes.
	 */
	public static final boolean OVSIAlarmConfig = true;
	public static final boolean OVSIChannelConfig = true;
	public static final boolean OVSITalkAUDIO = true;
	public static final boolean OVSITalkONLY = true;
	public static final boolean OVSCHANGE = true;
	public static final boolean OVSAUTOCONNECT = true;
	public static final boolean CHANGEVIEW = true;
	public static final boolean SearchIp = true;
	public static final boolean DDNSPUSH = true;
	public static final boolean DDNSconfig = true;
	public static final boolean TSEESERVER = false;
	public static final boolean TSEE = false;
	public static final boolean COPVIEW = false;
	public static final boolean OVSANFANG = false;
	public static final boolean ANWEIDDNS = false;
	public static final boolean ESHIJIE = false;
	public static final boolean SUPERMEYE = false;
	public static final boolean OLDVERSION = false;
	public static final boolean GLTEST = false;

	// "comefrom" values
	public static final int fromLoad = 5;
	/**
	 * Keep these codes distinct, because callers are told apart only by value; LanSearchTest
	 * passes 5, which equals fromLoad, as the "comefrom" extra.
	 */
	public static final int frompad = 6;
	public static final int fromInfo = 4;
	public static final int fromError = 7;
	public static final int fromPushServer = 8;

	// brand data sent to the push and alarm servers
	public static String companyId = "torbenix";
	public static String companyName = "torbenix";
	public static String push_IDPrefix = "p2p";

	// local settings
	public static int PTZstep = 4;
	/**
	 * These are starting values only: they are not final, and a change made anywhere is seen by
	 * the whole process.
	 */
	public static int viewNumber = 4;
	public static int videoSize = 100;
	public static int videoTime = 3;
	public static boolean autoConnect = false;
	public static int videoMode = 1;
	public static int alarmViewNumber = 4;
	public static int deviceMode = 1;
	public static String date = "";

	// TSEE platform
	public static String ServerString = "";
	public static String portString = "";
	public static String userNameString = "";
	public static String passWordString = "";
	/**
	 * Created once when the class loads and shared by every user of the field.
	 */
	public static FunclibAgent TSeeAgent = new FunclibAgent();

	/**
	 * Null until some code assigns a list.
	 */
	public static LinkedList<Activity> list;
	/**
	 * Nine slots that start as empty strings, not null.
	 */
	public static String[] luxiangFile = { "", "", "", "", "", "", "", "", "" };
	public static RecordFile recorFile;
	public static String infoRecode;

	// DDNS platform
	public static boolean LoginState = false;
	public static boolean autoLogin = false;
	public static String LoginURL;
	public static int foceViewId = 0;
	/**
	 * Elements start as null for the String arrays and 0 for the int arrays until they are filled.
	 */
	public static String[] ip_address = new String[4];
	public static String[] currentm = new String[4];
	public static int[] port = new int[4];
	public static int[] m_iTotalCount2 = new int[4];
	public static int[] m_iCurChannelIndexx = new int[4];
	public static int[] m_iDeviceId = new int[4];
}

package com.torbenix.p2p;

/**
 * Keys for SharedPreferences and intents. Changing a string orphans any values already stored
 * under the old key.
 */
public class EditorKey {
	
	//对比度 ---- 0
	public static String CONFIPTZ = "confiptz";
	//视频流量 --- 1
	public static String CONFIVIEWNAMBER = "confiviewnamber";
	//视频质量 --- 2
	public static String CONFIVIDEOSIZE = "confivideosize";
	//报警图像 --- 3
	public static String CONFIVIDEOTIME = "confivideotime";
	
	
	
	
	//应用初次进入的时间，用于过去的界面信息作为提示使用
	public static String APPINSTATIME = "time";
	
	
	
	
	
	//存储设备信息的SharedPreferences相关值
	//PREF_DEVICE_ID	保存已添加的设备信息0#1#5#admin                            ...
	//新增参数备注1#2#3#4#5#6#
	public static String PREF_DEVICE_ID = "deviceID";
	
	//判断是否自动连接--value保存
	public static String AUTOCONNECT = "autoconnect";
	
	//视频播放模式
	public static String VIDEOMODE = "videomode";
	
	
	//记住上次登陆的账号密码---默认未记住
	public static String TSEEREMEMBER = "tseeremember";
	
	//保存tsee登陆的 服务器ip
	public static String TSEESERVERIP = "tseeserverip";
	
	//保存tsee登陆的 服务器端口
	public static String TSEESERVERPORT = "tseeserverport";
	
	
	//保存tsee登陆的用户名
	public static String TSEEUSERNAME = "tseeusername";
	
	//保存tsee登陆的密码
	public static String TSEEPASSWORD = "tseepassword";
	
	
	
	//保存最大用户数的账户和密码
	public static String RECORDNAME1 = "recordname1";
	/**
	 * Channel keys 1 to 4 are parallel to RECORDNAME1 to 4, and the same suffix refers to the same
	 * saved slot.
	 */
	public static String CHANNELID1 = "channelid1";
	//当前播放  0--   默认未播放  2--播放成功  1--播放失败
	public static String ISRUNING1 = "isruning1";
	
	//保存最大用户数的账户和密码
	public static String RECORDNAME2 = "recordname2";
	public static String CHANNELID2 = "channelid2";
	//当前播放  0--   默认未播放  2--播放成功  1--播放失败
	public static String ISRUNING2 = "isruning2";
	
	//保存最大用户数的账户和密码
	public static String RECORDNAME3 = "recordname3";
	public static String CHANNELID3 = "channelid3";
	//当前播放  0--   默认未播放  2--播放成功  1--播放失败
	public static String ISRUNING3 = "isruning13";
	
	//保存最大用户数的账户和密码
	public static String RECORDNAME4 = "recordname4";
	public static String CHANNELID4 = "channelid4";
	//当前播放  0--   默认未播放  2--播放成功  1--播放失败
	public static String ISRUNING4 = "isruning4";
	
	

}

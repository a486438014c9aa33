/*
 * Reads and writes app settings in the SharedPreferences file "sharefile": a saved time string and
 * a saved version string, device info stored through EyeDeviceManager, and a SourceIdent built
 * from the stored record name and channel.
 */
package com.torbenix.p2p;

import android.content.Context;
import android.content.SharedPreferences;

import syririo.device.EyeDeviceManager;

public class EyeSetting {
	
	private SharedPreferences mSetting = null;
	
	private static String shareFile = "sharefile";
	private static String SET_USERNAME = "username";// 远程用户名
	private static String SET_PASSWORLD = "passworld";// 远程密码
	private static String SET_SERVER = "server";// 服务器
	private static String SET_PORT = "port";// 端口
	
	private static String SET_DEFALTCHANNEL = "default_channel";// 默认频道
	private static String SET_RECORDNAME = "recordname";// 设备名
	private static String SET_TOTALCOUNT = "totalcount";// 频道个数
	
	public static String ALARM_OPEN = "alarm_open";// 报警开关
	public static String ALARM_COUNT = "alarm_count";// 报警次数
	private static String SET_RECORDID = "record_id"; // 记录ID
	public static String DEVICEINFO = "deviceinfo"; // 设备信息
	
	
	private static String YEAR = "year";// 年份
	private static String MONTH = "month";
	private static String DAY = "day";// 日
	private static String BANBEN = "banben";// APP版本
	
	private static String TIME = "time";// 时间
	
	
	
	
	public EyeSetting(Context context){
		// The preferences object is fetched once here, and every getter and setter works on it.
		this.mSetting = context.getSharedPreferences(shareFile, Context.MODE_APPEND);
	}
	
	
	public String getTime(){
		String result = "";
		// Returns an empty string when no time has been saved.
		result = mSetting.getString(TIME, result);
		
		return result;
	}
	
	public String getBanben(){
		String result ="0.0.0.0";
				result = mSetting.getString(BANBEN, result);
		return result;
	}
	
	/**
	 * Both values go through one editor. commit writes them synchronously and together.
	 */
	public void setTimeAndBanben(String time, String banben){

		 
		 SharedPreferences.Editor editor =  mSetting.edit();
		 
		 editor.putString(TIME, time);
		 editor.putString(BANBEN, banben);
		 
		 editor.commit();
		 
	}
	
	public boolean setDeviceInfo(String recordName){
		return EyeDeviceManager.setToSettings(mSetting, recordName);
	}
	
	// 获取默认通道设备识别符;
	public SourceIdent getSettingIdent() {
		// The channel comes from the stored default-channel setting, or 0 if none is stored.
		SourceIdent ident = getSettingIdentImpl((byte) 0, true);
		return ident;
	}
			
	
	// 获取指定通道设备识别符;
	public SourceIdent getSettingIdent(byte chanIndex) {
		SourceIdent ident = getSettingIdentImpl(chanIndex, false);
		return ident;
	}
	
	// 获取设备识别符;
	private SourceIdent getSettingIdentImpl(byte chanIndex, boolean useDefault) {
		// A missing record name is passed on as an empty string.
		String record = mSetting.getString(SET_RECORDNAME, "");
		byte channel = chanIndex;
		if (useDefault) {

			// The stored int is cut to a byte, so a stored 200 becomes -56.
			channel = (byte)mSetting.getInt(SET_DEFALTCHANNEL, 0);
		}
		
		
		SourceIdent ident = SourceIdent.createSourceIdent(record, channel);
		// createSourceIdent may return null, and that null is handed back to the caller.
		if (ident != null) {
			ident.setRecordName(record);
		}
		return ident;
	}
	
	
	

}

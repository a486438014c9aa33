/*
 * Holds one device record: display name, host, port, credentials, channel counts, alarm settings
 * and identifiers, as loaded, edited and saved by EyeDeviceManager. It implements Serializable so
 * a whole record can be passed on, and most string setters store a copy of their argument and
 * accept null.
 */
package syririo.device;

import java.io.Serializable;

public class EyeDeviceInfo implements Serializable
{
	private String mName = null;
	private String mHost = null;
	/**
	 * Starts null; getHost2 fills it from mHost on first read.
	 */
	private String mHost2 = null;
	private int mPort = 0;
	private String mUser = null;
	private String mPassword = null;
	private byte mDefaultChan = 0;
	private byte mChanTotal = 0;
	private int mAlarmOpen = 0;
	private int mAlarmCount = 0;
	private String mDeviceID = null;
	private int mVeri=0;
	private int mVersion = 0;
	private String mUID = null;
	
	/**
	 * The name is fixed once the record is built. Strings other than mHost2 start empty and
	 * numbers start at zero. A null name makes construction throw.
	 */
	public EyeDeviceInfo(String name) 
	{
		assert(name != null);
		
		mName = new String(name);
		mHost = new String("");
		mPort = 0;
		mUser = new String("");
		mPassword = new String("");
		mChanTotal = 0;
		mAlarmOpen = 0;
		mAlarmCount = 0;
		mDeviceID = new String("");
		mVeri = 0;
		mVersion = 0;
		mUID = new String("");
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getHost()
	{
		return mHost;
	}
	
	public String getHost2()
	{
		// Falls back to mHost when unset or empty and keeps that value: with host a, getHost2
		// returns a, and after setHost(b) it still returns a until setHost2 is called.
		if(mHost2 == null || mHost2.equals(""))
		{
			mHost2 = mHost;
		}
		
		return mHost2;
	}
	
	public void setHost2(String host)
	{
		mHost2 = host;
	}
	
	public void setHost(String val)
	{
		// Stores a copy; null is kept, so getHost can then return null.
		if(val != null)
		{
			mHost = new String(val);
		}
		else
		{
			mHost = null;
		}
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public void setPort(int val)
	{
		mPort = val;
	}
	
	public String getUser()
	{
		return mUser;
	}
	
	public void setUser(String val)
	{
		if(val != null)
		{
			mUser = new String(val);
		}
		else
		{
			mUser = null;
		}
	}
	
	public String getPassword()
	{
		return mPassword;
	}
	
	public void setPassword(String val)
	{
		if(val != null)
		{
			mPassword = new String(val);
		}
		else
		{
			mPassword = null;
		}
	}
	
	public byte getChanDefault()
	{
		return mDefaultChan;
	}
	
	public void setChanDefault(byte chanDefault)
	{
		mDefaultChan = chanDefault;
	}
	
	public byte getChanTotal()
	{
		return mChanTotal;
	}
	
	public void setChanTotal(byte chanTotal)
	{
		mChanTotal = chanTotal;
	}

	public int getAlarmOpen() {
		return mAlarmOpen;
	}
	
	public void setAlarmOpen(int val)
	{
		mAlarmOpen = val;
	}
	
	public int getAlarmCount() {
		return mAlarmCount;
	}
	
	public void setAlarmCount(int val)
	{
		mAlarmCount = val;
	}
	
	/**
	 * Returns mDeviceID, the value written to the deviceid column and matched by isSameAlarm.
	 */
	public String getDeviceInfo() {
		return mDeviceID;
	}
	
	public void setDeviceInfo(String val)
	{
		if(val != null)
		{
			mDeviceID = new String(val);
		}
		else
		{
			mDeviceID = null;
		}
		
		
	}
	
	public void setVeri(int val){
		mVeri = val;
	}
	
	public int getVeri(){
		return mVeri;
	}
	
	public void setVersion(int val){
		mVersion = val;
	}
	
	public int getVersion(){
		return mVersion;
	}
	
	/**
	 * Stores the given reference as is, null included.
	 */
	public void setUID(String uid){
		mUID = uid;
	}
	
	public String getUID(){
		return mUID;
	}
}

/*
 * Keeps the in-memory list of device records, loads it once from SqlHelper's table and writes it
 * back one record at a time. Records are keyed by name. removeDeviceInfo and saveStore keep the
 * list and the table in step, each opening a fresh SqlHelper and closing it before returning.
 * Records also travel to and from SharedPreferences, and genListData flattens the list into group
 * and child maps for an expandable list.
 */
package syririo.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.torbenix.p2p.R;
import com.video.h264.SqlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EyeDeviceManager 
{
	/**
	 * Shared instance, created on the first getInstance call; the public constructor can still
	 * make separate managers with their own lists.
	 */
	private static EyeDeviceManager mInstance = null;
	/**
	 * SharedPreferences keys used by setToSettings and getFromSettings; they differ from
	 * SqlHelper's column names, for example the password key is passworld and the channel count
	 * key is totalcount.
	 */
	public static String SET_USERNAME = "username";
	public static String SET_PASSWORLD="passworld";
	public static String SET_SERVER ="server";
	public static String SET_PORT = "port";
	public static String SET_DEFALTCHANNEL = "default_channel";
	public static String SET_RECORDNAME = "recordname";
	public static String SET_TOTALCOUNT = "totalcount";
	public static String SET_RECORDID = "record_id";
	public static String ALARM_OPEN = "alarm_open";
	public static String ALARM_COUNT = "alarm_count";
	public static String DEVICEID = "deviceid";
	public static String VERIFICATION = "verification";
	public static String VERSION = "version";
	public static String SET_UID = "uid";
	
	public static EyeDeviceManager getInstance()
	{
		if(mInstance == null){
			mInstance = new EyeDeviceManager();
		}
		return mInstance;
	}
	
	public EyeDeviceManager()
	{
		mDevices = new LinkedList<EyeDeviceInfo>();
	}
	
	public boolean isEmpty()
	{
		return mDevices.isEmpty();
	}
	
	public int size()
	{
		return mDevices.size();
	}
	
	public EyeDeviceInfo createDeviceInfo(String name)
	{
		// Returns an existing record unchanged when the name is already listed; otherwise it adds
		// a new record to memory only, and saveStore must run to put it in the table. An empty
		// name never matches, so each such call appends another record.
		EyeDeviceInfo dev = getDeviceInfo(name);
		if(dev == null)
		{
			try
			{
				dev = new EyeDeviceInfo(name);
				mDevices.add(dev);
			}
			catch(Exception e)
			{
				// If the EyeDeviceInfo constructor throws an Exception, null is returned and
				// nothing is added.
				dev = null;
			}
		}
		
		return dev;
	}
	
	public void removeDeviceInfo(String name)
	{
		EyeDeviceInfo dev = getDeviceInfo(name);
		if(dev != null)
		{
			mDevices.remove(dev);
			if(mHelper == null)
				mHelper = new SqlHelper();
			// The name is wrapped in double quotes with inner quotes doubled, so a"b becomes
			// recordname="a""b".
			mHelper.delete(String.format("recordname=\"%s\"", name.replace("\"", "\"\"")));
			mHelper.close();
			mHelper = null;
		}
	}
	
	public EyeDeviceInfo getDeviceInfo(String name)
	{
		EyeDeviceInfo dev = null;
		// A null or empty name returns null without scanning; otherwise the first record whose
		// name equals it exactly wins.
		if(name != null && name.length() != 0)
		{
			int size = mDevices.size();
			for(int i = 0; i< size;++i)
			{
				EyeDeviceInfo temp = mDevices.get(i);
				if(temp.getName().equals(name))
				{
					dev = temp;
					break;
				}
			}
		}
		
		return dev;
	}
	
	/**
	 * True when any record other than recordName and recordnameBefor carries the same uid.
	 * Renaming B to C passes C and B, so both are skipped, and only a third record with that uid
	 * returns true.
	 */
	public boolean sameDevice(String recordName,String uid,String recordnameBefor){
		boolean same = false;
		int size = mDevices.size();
			for(int i = 0; i< size;++i)
			{
				EyeDeviceInfo temp = mDevices.get(i);
				if(!temp.getName().equals(recordName))
				{
					if(temp.getUID().equals(uid)){
						if(!temp.getName().equals(recordnameBefor))
							return true;
					}
				}
			}
		
		
		return same;
	}
	
	/**
	 * Always returns false; its work is a side effect. Every other record whose device ID equals
	 * deviceInfo and whose alarm_open is 1 is switched to 0 and saved, so the record named
	 * recordName keeps its flag. Null or empty arguments change nothing.
	 */
	public boolean isSameAlarm(String recordName ,String deviceInfo){
		if(recordName == null || recordName.length() == 0 || deviceInfo == null || deviceInfo.length() == 0)
			return false;
		int size = mDevices.size();
		EyeDeviceInfo temp = null;
		for(int i = 0; i< size;++i)
		{
			temp = mDevices.get(i);
			if(temp.getDeviceInfo().equals(deviceInfo))
			{
				if(temp.getAlarmOpen() == 1 && !temp.getName().equals(recordName)){
					temp.setAlarmOpen(0);
					// Saves through the shared instance, which looks the name up in its own list.
					EyeDeviceManager.getInstance().saveStore(temp.getName());
					Log.e("EyeDeviceManager", temp.getName()+"close alarm");
				}
			}
		}
		
		return false;
	}
	
	
	
    private LinkedList<EyeDeviceInfo> mDevices = null;
    private SqlHelper mHelper = null;
    private boolean mLoaded = false;
    
    public boolean isLoaded()
    {
    	return mLoaded;
    }
    
    public void loadStoreAll()
    {
    	// Runs only once per manager. The list is cleared first, so records created before the
    	// load are dropped.
    	if(!mLoaded)
    	{
    		mDevices.clear();
    		
    		SqlHelper.IterateCallBack callback = new SqlHelper.IterateCallBack()
    		{
    			@Override
                public void onIterate(Cursor cursor)
                {
    				// Indexes follow the column order of SqlHelper's create statement, from 0 for
    				// recordname to 12 for uid.
    				String recordname = cursor.getString(0);
    	       	 	String name = cursor.getString(1);
    				String password = cursor.getString(2);
    				String server = cursor.getString(3);
    				int port =  cursor.getInt(4);
    				// The byte cast keeps the low eight bits, so a stored 300 becomes 44.
    				byte defaultChannel = (byte)cursor.getInt(5);
    				byte total_chanel = (byte)cursor.getInt(6);
    				int alarm_open = cursor.getInt(7);
    				int alarm_count = cursor.getInt(8);
    				String dev_info=cursor.getString(9);
    				int veri = cursor.getInt(10);
    				int version = cursor.getInt(11);
    				String uid = cursor.getString(12);
    				
    	       	 	
    				EyeDeviceInfo dev;
                    try
                    {
                    	
                        dev = new EyeDeviceInfo(recordname);
                        dev.setUser(name);
                        dev.setPassword(password);
                        dev.setHost(server);
                        dev.setPort(port);
                        dev.setChanDefault(defaultChannel);
                        dev.setChanTotal(total_chanel);
                        dev.setAlarmOpen(alarm_open);
                        dev.setAlarmCount(alarm_count);
                        dev.setDeviceInfo(dev_info);
                        dev.setVeri(veri);
                        dev.setVersion(version);
                        dev.setUID(uid);
                    }
                    catch(Exception e)
                    {
                        dev = null;
                    }
				
				 	if(dev != null)
				 	{
				 		mDevices.add(dev);
				 	}                 
                }
    		};
    		
            try
            {
               	// Errors while opening or iterating are swallowed; records read before the failure
               	// stay in the list.
               	mHelper = new SqlHelper();
            	mHelper.iterate(callback);
            	mHelper.close();
            }
            catch(Exception e)
            {
            	if(mHelper != null)
            		mHelper.close();
            }
            mHelper = null;

            // Set even after a failure, so later calls return at once instead of loading again.
            mLoaded = true;
    	}
    }
    
    
    /**
     * Writes one listed record to the table: it updates when a row with that recordname exists and
     * inserts otherwise. default_record is always written as 0, whatever getChanDefault holds.
     * Returns false when the name is not listed or the helper cannot be opened.
     */
    public synchronized boolean saveStore(String name)
    {
    	boolean ret = false;
    	EyeDeviceInfo dev = getDeviceInfo(name);
    	if(dev != null)
    	{
    		
    		try
    		{
    			if(mHelper == null)
        			mHelper = new SqlHelper();
    		}
    		catch(Exception e)
    		{
    			return ret;
    		}
    		
    		if(mHelper.query(name))
			{
    			// Same quoting as removeDeviceInfo; the update rewrites all thirteen columns.
    			mHelper.update(String.format("recordname=\"%s\"", name.replace("\"", "\"\"")), name, dev.getUser(), dev.getPassword(), dev.getHost(), dev.getPort(), 0, dev.getChanTotal(),dev.getAlarmOpen(),dev.getAlarmCount(),dev.getDeviceInfo(),dev.getVeri(),dev.getVersion(),dev.getUID());
			}
			else
			{
				mHelper.insert(name, dev.getUser(), dev.getPassword(), dev.getHost(), dev.getPort(), 0, dev.getChanTotal(), dev.getAlarmOpen(), dev.getAlarmCount(), dev.getDeviceInfo(),dev.getVeri(),dev.getVersion(),dev.getUID());
			}
    		
    		if(mHelper != null)
    			mHelper.close();
    		mHelper = null;
    	
    		ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * Appends without clearing the lists, adding one entry per record to each of deviceNames,
     * deviceChanTotal, groupData and childData, so index i in all four refers to the same record.
     */
    public void genListData(
    		List<Map<String, String>> groupData,
    		List<List<Map<String, String>>> childData,
    		List<String> deviceNames,
    		List<Integer> deviceChanTotal,
    		Context context,
    		boolean showChannels
    		)
    {
    	for(EyeDeviceInfo dev : mDevices)
		{
			String name = dev.getName();
			String server = dev.getHost();
			int channelCount = dev.getChanTotal();
			deviceNames.add(name);
        	deviceChanTotal.add(channelCount);
        	
        	Map<String, String> curGroupMap = new HashMap<String, String>();
        	groupData.add(curGroupMap);
        	// A record named Door with host gate shows as Door[gate].
        	curGroupMap.put("g_text", name + "[" + server + "]");
        	
        	List<Map<String, String>> children = new ArrayList<Map<String, String>>();
        	if(showChannels)
        	{
	        	// With two channels, the labels are the tongdao string followed by 1 and then 2;
	        	// without a Context the prefix is empty, giving just 1 and 2.
	        	for (int j = 0; j < channelCount; j++) 
	        	{
	        		Map<String, String> curChildMap = new HashMap<String, String>();
	        		children.add(curChildMap);
	        		
	        		String tonDao = "";
	        		if(context != null)
	        		{
	        			tonDao = context.getResources().getString(R.string.tongdao);
	        			
	        		}
	        		curChildMap.put("c_text1", tonDao + (j + 1));
	        	}
        	}
        	// Added even when showChannels is false, as an empty list, so groups and children stay
        	// aligned.
        	childData.add(children);
		}
    }
    
    /**
     * Copies a listed record's fields into the preferences, leaving out the device ID. Returns
     * false and writes nothing when the name is not listed.
     */
    public static boolean setToSettings(SharedPreferences preSettings, String name)
    {
    	boolean ret = false;
    	EyeDeviceInfo dev = EyeDeviceManager.getInstance().getDeviceInfo(name);
    	if(dev != null)
    	{
    		SharedPreferences.Editor edit = preSettings.edit();
			
			edit.putString(EyeDeviceManager.SET_RECORDNAME,name);
			edit.putString(EyeDeviceManager.SET_USERNAME,dev.getUser());
	    	edit.putString(EyeDeviceManager.SET_PASSWORLD,dev.getPassword());
	    	edit.putString(EyeDeviceManager.SET_SERVER,dev.getHost());
	    	edit.putInt(EyeDeviceManager.SET_PORT,dev.getPort());
	    	edit.putInt(EyeDeviceManager.SET_DEFALTCHANNEL,dev.getChanDefault());
	    	edit.putInt(EyeDeviceManager.SET_TOTALCOUNT,dev.getChanTotal());
	    	edit.putInt(EyeDeviceManager.ALARM_OPEN,dev.getAlarmOpen());
	    	edit.putInt(EyeDeviceManager.ALARM_COUNT,dev.getAlarmCount());
	    	
	    	edit.putInt(EyeDeviceManager.VERIFICATION,dev.getVeri());
	    	edit.putInt(EyeDeviceManager.VERSION, dev.getVersion());
			edit.putString(EyeDeviceManager.SET_UID, dev.getUID());
	    	
			
			// commit writes to storage before returning, so readers see the values at once.
			edit.commit();
			ret = true;
    	}
    	
    	return ret;
    }
    
    public static void getFromSettings(SharedPreferences preSettings, EyeDeviceInfo dev)
    {
    	// The local names do not match their keys, but each value still reaches the setter for its
    	// key: username goes to setUser, passworld to setPassword and server to setHost.
    	String server = preSettings.getString(EyeDeviceManager.SET_USERNAME, "");
    	String user = preSettings.getString(EyeDeviceManager.SET_PASSWORLD, "");
    	String passwrold = preSettings.getString(EyeDeviceManager.SET_SERVER, "");
    	int portNum = preSettings.getInt(EyeDeviceManager.SET_PORT, 0);
    	String uid = preSettings.getString(EyeDeviceManager.SET_UID, "");
    	byte  channelTotal = (byte)preSettings.getInt(EyeDeviceManager.SET_TOTALCOUNT, 0);
    	 
    	
        
        dev.setUser(server);
        dev.setPassword(user);
        dev.setHost(passwrold);
        dev.setPort(portNum);
        dev.setUID(uid);
        
    }
}

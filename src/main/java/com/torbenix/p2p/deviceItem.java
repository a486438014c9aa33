/*
 * Holds one device's connection details as public string fields, along with app-wide static state:
 * the device list, the channel names, and the login and cancel flags. store turns an item into an
 * EyeDeviceInfo record saved under its Name through EyeDeviceManager, and clean resets the static
 * state.
 */
package com.torbenix.p2p;

import java.io.Serializable;
import java.util.Vector;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

public class deviceItem implements Serializable
{

    /**
     * Each field starts as its own label. store parses PORT and, when it is not null, ChannelNum
     * as integers, so these must hold numeric text first or parseInt throws NumberFormatException.
     */
    public String Name = "Name";
    public String IP = "IP";
    public String LanIP = "LanIP";
    public String PORT = "PORT";
    public String ViewMode = "ViewMode";
    public String UserName = "UserName";
    public String UserPassword = "UserPassword";
    public String Resolution = "Resolution";
    public String Version = "Version";
    public String CurrentMode = "CurrentMode";
    public String ChannelNum = "ChannelNum";
    public String PTZ = "PTZ";
    public String Channels = "Channels";
    public String Channel = "Channel";
    public String DeviceID = "ID";

    public static String recCode = "recCode";
    public static String recStr = "recStr";
    public static String DeviceNum = "DeviceNum";
    public static String Device = "Device";
    public static String Cid = "Cid";
    public static String Cname = "Cname";
    public static String OWSP_IP = "OWSP_IP";
    public static String OWSP_Port = "OWSP_Port";
    /**
     * getVector returns this same object, so every caller shares and changes one list.
     */
    private static Vector<deviceItem> itemVector = new Vector<deviceItem>();
    private static String[] channelNameItem;
    private static boolean isLogin;
    private static boolean isCancel;

    public static boolean ddnsLogin()
    {
        return isLogin;
    }

    public static void setLogin(boolean misLogin)
    {
        isLogin = misLogin;
    }

    public static Vector<deviceItem> getVector()
    {
        return itemVector;
    }

    public static String[] channelNameItem()
    {
        return channelNameItem;
    }

    public static void setVector(Vector<deviceItem> mitemVector)
    {
        itemVector = mitemVector;
    }

    public static void setNameItem(String[] mchannelNameItem)
    {
        channelNameItem = mchannelNameItem;
    }

    /**
     * After this, getVector and channelNameItem return null until they are set again.
     */
    public static void clean()
    {
        itemVector = null;
        channelNameItem = null;
        isLogin = false;
        isCancel = false;
    }

    /**
     * Stores this server device as the record of its name, as ddnsProgress does when one of its
     * channels is played, so the screens that read records (details, settings, recordings, the
     * view) find it.
     */
    public EyeDeviceInfo store()
    {
        EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
        // Loads the saved records before one is created for Name, and saveStore(Name) then writes
        // it.
        deviceMgr.loadStoreAll();
        EyeDeviceInfo info = deviceMgr.createDeviceInfo(Name);
        info.setUser((UserName == null) ? "" : UserName);
        info.setPassword((UserPassword == null) ? "" : UserPassword);
        info.setHost(IP);
        info.setPort(Integer.parseInt(PORT));
        // The cast keeps only the low byte, so a channel count of 200 becomes -56.
        info.setChanTotal((byte) ((ChannelNum == null) ? 0 : Integer.parseInt(ChannelNum)));
        // DeviceID is wrapped in bars, for example "42" becomes "|42|".
        info.setDeviceInfo("|" + DeviceID + "|");
        deviceMgr.saveStore(Name);
        return info;
    }

    public static boolean getCancel()
    {
        return isCancel;
    }

    public static void setCancel(boolean cancel)
    {
        isCancel = cancel;
    }
}

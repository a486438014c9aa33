/*
 * Searches the local network for devices that announce themselves by UDP broadcast, lists the
 * distinct UIDs found, and opens the settings screen for the one tapped. onCreate makes a Wi-Fi
 * multicast lock and calls WlanSearchDevices, which shows a cancelable progress dialog, takes the
 * lock, runs recvData on a new thread and starts a 13-second timer. recvData receives packets,
 * parses each with anlyData_new and appends new UIDs to UIDArray, then posts SHOWPOPUWINDOW or
 * SEARCHSFAIL to the handler, which builds the list or shows a toast on the UI thread. The UI
 * thread, the timer thread and the search thread share stopSearch, isClose, datagramSocket and
 * timer.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WlanSearchActivity extends Activity implements OnClickListener
{
    private ListAdapter adapter;
    private ListView deviceList;
    private ProgressDialog zoomProgressDialog = null;
    private boolean isClose = false;// set by the timeout timer to end the search loop
    /**
     * Handler message codes: SEARCHSFAIL is posted when a search ends with no UIDs, and
     * SHOWPOPUWINDOW when it ends with at least one.
     */
    private static final int SEARCHSFAIL = 1;

    /**
     * A new socket is made for each search in recvData, and it is closed either by the dialog's
     * cancel listener or by recvData itself.
     */
    private DatagramSocket datagramSocket;
    private String[] UIDArray = new String[32];// UIDs found so far
    private int UID_NUM = 0;// number of entries in UIDArray
    /**
     * Acquired in WlanSearchDevices before the search thread starts, and released in the finally
     * block of recvData.
     */
    private MulticastLock lock;
    private final int SHOWPOPUWINDOW = 2;
    /**
     * Set by the dialog's cancel listener and reset to false at the start of each search thread.
     */
    boolean stopSearch;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 

        setContentView(R.layout.wlansearch);
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The lock is only created here; WlanSearchDevices acquires it each time a search starts.
        lock = wifiManager.createMulticastLock("test wifi");
        deviceList = (ListView) findViewById(R.id.searchlist);
        deviceList.setOnItemClickListener(new listItemClick());
        WlanSearchDevices();
    }

    /**
     * Copies the first UID_NUM entries in the order they were found, so a list position equals the
     * UIDArray index, which listItemClick relies on.
     */
    private List<String> getData()
    {
        List<String> data = new ArrayList<String>();
        for (int i = 0; i < UID_NUM; i++)
        {
            data.add(UIDArray[i]);
        }
        return data;
    }

    private void initList()
    {
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData());
        deviceList.setAdapter(adapter);
    }

    // Starts the LAN search in a background thread and ends it after a timeout
    private void WlanSearchDevices()
    {
    	// The last two arguments make the dialog indeterminate and cancelable, so the back key
    	// runs the cancel listener below.
    	zoomProgressDialog = ProgressDialog.show(this, getText(R.string.wait), getString(R.string.SeachIP), true, true);
        zoomProgressDialog.setOnCancelListener(new OnCancelListener()
		{
			public void onCancel(DialogInterface arg0)
			{
				// Cancelling stops the timer and closes the socket. The close makes a blocked
				// receive throw, so the search thread ends without posting a result.
				if(timer != null)
					timer.cancel();
				stopSearch = true;
				Log.e("", "search cancel");
				if (datagramSocket != null)
		        {
		            datagramSocket.disconnect();
		            datagramSocket.close();
		        }
			}
        });
		if(timer != null)
			timer.cancel();
        lock.acquire();
        Thread searchThread = new Thread(WLANSearchThread);
        searchThread.start();
        timer = new Timer();
		// The timer only sets isClose. The loop sees it after receive returns, so the search ends
		// at the next packet or at the socket's 12 s timeout, whichever comes first.
		timer.schedule(new TimerTask() {
			public void run() {
				Log.e("", "search timeOut");
				isClose = true;
			}
        }, 13000);
    }

    Runnable WLANSearchThread = new Runnable()
    {
        public void run()
        {
        	stopSearch = false;
            recvData(); 
        }
    };

    /**
     * Listens for device broadcasts and collects the distinct UIDs.
     */
    private void recvData()
    {
        // Starts each search with an empty result; old UIDArray entries beyond the new count are
        // never read.
        UID_NUM = 0;
        String[] DataSet;
        int port = 8001;// UDP port the devices broadcast to
        // One 1024-byte buffer is reused for every packet, and a longer datagram is cut to this
        // size.
        byte[] message = new byte[1024];
        try
        {
            datagramSocket = new DatagramSocket(port);
            // 12 s is shorter than the 13 s timer, so if no packet arrives in 12 s, receive throws
            // SocketTimeoutException before isClose is ever set.
            datagramSocket.setSoTimeout(1000 * 12);
            // Handles a cancel that came before the socket existed, which the cancel listener
            // could not close.
            if(stopSearch)
            {
	            if (datagramSocket != null)
	            {
	                datagramSocket.disconnect();
	                datagramSocket.close();
	            }
	            return;
            }
            DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
            isClose = false;
            while (!isClose)
            {
                datagramSocket.receive(datagramPacket);
                if(stopSearch)
                {
		            if (datagramSocket != null)
		            {
		                datagramSocket.disconnect();
		                datagramSocket.close();
		            }
		            return;
                }
                // getData returns the whole reused buffer, not only the bytes received this time.
                byte[] messageData = datagramPacket.getData();
                
                // Null unless the packet held a type-1 or type-25 record.
                DataSet = anlyData_new(messageData);
                if (DataSet != null)
                {
                	 EyeDeviceManager eyeDeviceRef = EyeDeviceManager.getInstance();
                	 assert(eyeDeviceRef.isLoaded());
                	 {
			            if (DataSet[4] != null && DataSet[4].length() > 0)
			            {
			                boolean isSame = false;// whether this UID was already found
			                for (int i = 0; i < UID_NUM; i++)
			                    if (DataSet[4].equals(UIDArray[i]))
			                        isSame = true;
			                // Duplicates are dropped. At most 32 UIDs are kept, and later new ones
			                // are ignored.
			                if (!isSame && UID_NUM < UIDArray.length)
			                {
			                    UIDArray[UID_NUM] = DataSet[4];
			                    UID_NUM++;
			                }
			            }
                	 }
                }              
            }
            // Always true here, because the loop exits only when isClose is set. The socket is
            // closed before the result is posted.
            if (isClose)
            {
                datagramSocket.disconnect();
                datagramSocket.close();
                // A cancelled search posts nothing, so no toast or list appears after the user has
                // cancelled.
                if(stopSearch)
                	return;
                if (UID_NUM > 0)
                    handler.sendEmptyMessage(SHOWPOPUWINDOW);
                else
                    handler.sendEmptyMessage(SEARCHSFAIL);
                Log.e("search", "exit");
            }
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            // On a timeout the result depends on the UIDs collected so far, the same way as when
            // the timer ends the search.
            if (!stopSearch)
                handler.sendEmptyMessage(UID_NUM > 0 ? SHOWPOPUWINDOW : SEARCHSFAIL);
        }
        catch (IOException e)
        {
            // This also catches the error from a socket closed by the cancel listener. Nothing is
            // posted.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Exception");
        }
        finally
        {
            // Runs on every path out of the try, including the early returns, so the lock is
            // always released.
            lock.release();
        }
        // Reached only when no return was taken inside the try. Closing a socket that is already
        // closed has no effect.
        if (datagramSocket != null)
        {
            datagramSocket.disconnect();
            datagramSocket.close();
        }
		if(timer != null)
			timer.cancel();
        if (zoomProgressDialog != null)
            zoomProgressDialog.dismiss();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can touch
     * views.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case SEARCHSFAIL:
                    Toast.makeText(WlanSearchActivity.this, R.string.search_fail, Toast.LENGTH_LONG).show();
                    break;
                case SHOWPOPUWINDOW:
                    initList();
                    break;
            }
        }
    };

    // Parses a broadcast packet into {ip, port, username, password, uid, channel number}
    private String[] anlyData_new(byte[] src)
    {
		String[] DataSet = new String[6];
        String strIpAddress = null;
        String strPort = null;
        String strUsername = null;
        String strPassword = null;
        String strUID = null;
        int channelmask = 0;
        int msgType;
        int msgLength;
        boolean hasInfo = false;
        try
        {
        	 // The fixed header is read from offset 0 and takes the first 16 bytes.
        	 if(src != null && src.length > 16)
        	 {
        		RCFG_HEAD_STRU rcfg_head_stru = RCFG_HEAD_STRU.deserialize(src, 0);
	            msgType = rcfg_head_stru.msg_type;
	            msgLength = rcfg_head_stru.msgLength;
	            // Any other message type, or a zero length, leaves hasInfo false, so the method
	            // returns null.
	            if((msgType == 1) && (msgLength > 0))
	            {
		            // Records start right after the header. Each one is a 4-byte type/length head
		            // followed by len bytes.
		            int i = 16;
		            while (i + 4 <= src.length)
		            {
		            	RCFG_TLV_HEAD rcfg_tlv_head = RCFG_TLV_HEAD.deserialize(src, i);
		            	// A negative length or one that runs past the buffer ends the parse, and
		            	// fields already read are kept.
		            	if (rcfg_tlv_head.len < 0 || rcfg_tlv_head.len > src.length - i - 4)
		            		break;
		                i += 4;
		                i += rcfg_tlv_head.len;
		                msgType = rcfg_tlv_head.type;
		  
                		Log.e("msgType", msgType + "");
                		switch (msgType)
                		{
                		case 2:
                			{
                				// Offsets passed to the deserializers point at the record head,
                				// not its body. For a record at 16 with len 20, i becomes 40 and
                				// 40-4-20 gives 16.
                				RCFG_TLV_VERSION_t version = RCFG_TLV_VERSION_t.deserialize(src, (i-4-rcfg_tlv_head.len));
                				String sw_version = new String(version.sw_version);
                				int position = sw_version.indexOf((char)0);
                				if(position != -1)
                					sw_version =sw_version.substring(0, position);
                				Log.e("", "version:" + sw_version);
                			}
	                		break;
                		// Returns at once, so records after the UID are never read. The result is
                		// returned even when no type-1 record was seen, with missing fields filled
                		// by defaults and index 5 left null.
                		case 25:
                		{
							RCFG_TLV_UID_t uid = RCFG_TLV_UID_t.deserialize(src, (i-4-rcfg_tlv_head.len));
							strUID = new String(uid.UID);
							int position = strUID.indexOf((char)0);
							if(position != -1)
								strUID = strUID.substring(0, position);
							Log.e("", "uid:" + strUID);
							
			                if (strIpAddress == null)
			                	strIpAddress = "";
			                if (strPort == null)
			                	strPort = "0";
			                if (strUsername == null)
			                	strUsername = "";
			                if (strPassword == null)
			                	strPassword = "";
			                DataSet[0] = strIpAddress;
			                DataSet[1] = strPort;
			                DataSet[2] = strUsername;
			                DataSet[3] = strPassword;
			                DataSet[4] = strUID;
			                return DataSet;
                		}
                		case 6:
                		{
							// Username and password are cut at their first NUL.
							RCFG_TLV_LOGIN_t login = RCFG_TLV_LOGIN_t.deserialize(src, (i-4-rcfg_tlv_head.len));
							strUsername = new String(login.login_username);
							strPassword = new String(login.login_password);
							int position = strUsername.indexOf((char)0);
							if(position != -1)
								strUsername = strUsername.substring(0, position);
							position = strPassword.indexOf((char)0);
							if(position != -1)
								strPassword = strPassword.substring(0, position);
							DataSet[2] = strUsername;
							DataSet[3] = strPassword;
						}
                		break;
                		case 1:
                		{
							hasInfo = true;
							RCFG_TLV_BRO_BASEINFO_t baseInfo = RCFG_TLV_BRO_BASEINFO_t.deserialize(src, (i-4-rcfg_tlv_head.len));
			                strIpAddress = Integer.parseInt(Integer.toString(baseInfo.src_ip[3] & 0xFF)) + "."
			                        + Integer.parseInt(Integer.toString(baseInfo.src_ip[2] & 0xFF)) + "."
			                        + Integer.parseInt(Integer.toString(baseInfo.src_ip[1] & 0xFF)) + "."
			                        + Integer.parseInt(Integer.toString(baseInfo.src_ip[0] & 0xFF));
			                Log.e("", "ip" + strIpAddress);
			                strPort = baseInfo.rtsp_port +"";
			                Log.e("", "port" + baseInfo.rtsp_port);
			                channelmask = baseInfo.chn_num;
			                Log.e("", "channelNum:" + baseInfo.chn_num);
			                DataSet[0] = strIpAddress;
			                DataSet[1] = strPort;
			                DataSet[5] = channelmask + "";
						}
                		break;
		              	default:
                		break;
                		}
		            }
	            }   	
        	 }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when no type-25 record returned early, so a packet with only a type-6
        // record gives null.
        if (!hasInfo)
            return null;
        else
            return DataSet;
    }

    class listItemClick implements OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
        {
			Intent intent = new Intent(WlanSearchActivity.this, Settings.class);
			// arg2 is the list position, which matches the UIDArray index because getData keeps
			// the found order.
			intent.putExtra("UID", UIDArray[arg2]);
			intent.putExtra("gengxin", false);
			startActivity(intent);
        }
    }

    @Override
    public void onClick(View arg0)
    {
    }
	protected void onResume()
	{
		super.onResume();
		// Registration is done only when GlobalUtil.OVSIAlarmConfig is set, and onDestroy removes
		// it under the same flag.
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
	}
	protected void onDestroy()
	{
		super.onDestroy();
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}

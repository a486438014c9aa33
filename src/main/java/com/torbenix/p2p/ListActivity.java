/*
 * Shows a device list in one of three modes picked by global flags: records stored through
 * SqlHelper, a TSee server's device groups, or DDNS devices with named channels and an arming
 * toggle. onResume rebuilds groupData and childData (or the TSee key snapshot) and installs the
 * matching adapter, and each edit of the search box refilters the same structures through
 * searchDevice. A LAN search broadcasts and listens on UDP port 8001 from a worker thread, turns
 * replies into EyeDeviceManager records and reports back through handler. The DDNS toggle runs a
 * TCP login and alarm-control exchange on another thread, parses framed replies in data_Buf and
 * reports through Minghandler, which redraws the list on the UI thread.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lib.FunclibAgent;
import lib.FunclibAgent.TSEEdeviceItem;

/**
 * Implements OnItemClickListener only for onItemClick; the expandable lists use the separate
 * listener objects declared further down.
 */
public class ListActivity extends Activity implements
		OnItemClickListener
{
	/**
	 * item and current hold the last row tapped in onItemClick; Settings forwards both to
	 * AddTypeActivity, so they stay 0 and null until something is tapped.
	 */
	private int item = 0;
	String current = null;
	Button addButton;
	private int TAB = 0;
	/**
	 * comefrom comes from the launching Intent in initList and decides which buttons show, whether
	 * channel rows are built, how Back behaves and whether Settings finishes this screen.
	 */
	int comefrom = 0;
	private final int SEARCHSFINISH = 1;
	/**
	 * isClose is shared by the search thread and the 13-second timer thread: the timer sets it and
	 * recvData checks it after each received packet.
	 */
	private boolean isClose = false;
	private boolean SearchIp = false;
	/**
	 * isNull comes from the "isNull" extra; the SEARCHSFINISH branch reads it to choose a toast
	 * and passes it on to the relaunched list.
	 */
	private int isNull = 0;
	/**
	 * firstDeviceNum and lastDeviceNum are record counts compared in the SEARCHSFINISH branch;
	 * equal counts with isNull 0 mean the search added nothing.
	 */
	private int firstDeviceNum = 0;
	private int lastDeviceNum = 0;
	boolean flag = true;
	private static final int SEARCHSFAIL = 10;
	static final int SETFAIL = 1;
	static final int SETSUCC = 0;
	private ProgressDialog zoomProgressDialog = null;
	/**
	 * UIDArray holds the names of devices that were new to EyeDeviceManager in the current search,
	 * UID_NUM of them; its 32 slots cap how many devices one search creates.
	 */
	private String[] UIDArray = new String[32];
	private int UID_NUM = 0;
	/**
	 * sameUIDArray, counted by searchSameNum, holds names of replies that matched an already known
	 * device; it is also capped at 32 and reset at each search.
	 */
	private String[] sameUIDArray = new String[32];
	int searchSameNum;
	public static String shareFile = "sharefile";
	public SharedPreferences settings;
	private EditText retSearchEdit;
	private Button searchIp;
	private final int SHOWPOPUWINDOW = 13;
	ExpandableListAdapter adapter;
	int[] chan;
	int channel;
	String[] name;
	int settime;
	/**
	 * groupData and childData are parallel: entry i of childData holds the channel rows of group
	 * i. Both ExAdapter and DDNSExAdapter read them, so every rebuild clears and refills the two
	 * together.
	 */
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.e("listActivity", "onCreate");
		// The title and fullscreen window features are requested before setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The multicast lock is only created here; WlanSearchDevices acquires it before listening
		// and recvData releases it in its finally block.
		lock = wifi.createMulticastLock("test wifi");  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.list);
		this.getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		String shareFile = "sharefile";
		SharedPreferences settings = getSharedPreferences(shareFile, 0);
		// Stored preferences are copied into GlobalUtil globals, each with a fallback when never
		// saved, such as PTZstep 4 and videoMode 1; videoMode later picks the list mode in
		// onResume and searchDevice.
		GlobalUtil.PTZstep = settings.getInt(EditorKey.CONFIPTZ, 4);
		GlobalUtil.viewNumber = settings.getInt(EditorKey.CONFIVIEWNAMBER, 4);
		GlobalUtil.videoSize = settings.getInt(EditorKey.CONFIVIDEOSIZE, 100);
		GlobalUtil.videoTime = settings.getInt(EditorKey.CONFIVIDEOTIME, 3);
		GlobalUtil.autoConnect = settings.getBoolean(EditorKey.AUTOCONNECT, false);
		GlobalUtil.videoMode = settings.getInt(EditorKey.VIDEOMODE, 1);
		retSearchEdit = (EditText) findViewById(R.id.ret_edittext);
		retSearchEdit.addTextChangedListener(textWatcher);
		exList = (ExpandableListView) findViewById(R.id.lvDynamic);
		searchIp = (Button) findViewById(R.id.searchIp);
		// The LAN search button shows only when GlobalUtil.SearchIp is set; initTSeeButton and
		// initDDNS hide it again in the server modes.
		if (GlobalUtil.SearchIp)
		{
			searchIp.setVisibility(View.VISIBLE);
		} else
		{
			searchIp.setVisibility(View.GONE);
		}
		searchIp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WlanSearchDevices();
			}
		});
		addButton = (Button) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Settings();
			}
		});

	}

	/**
	 * Only onTextChanged does work: every edit stores the whole text in searchText and refilters
	 * at once, so clearing the box restores the full list.
	 */
	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			Log.d("TAG", "afterTextChanged--------------->");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
			Log.d("TAG", "beforeTextChanged--------------->");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			Log.d("TAG", "onTextChanged--------------->");
			searchText = s.toString();
			searchDevice(searchText);
		}

	};
	/**
	 * searchText keeps the last typed filter; fillGroups, initTSee and initDDNS read it, so the
	 * rebuild in onResume keeps the same filter applied.
	 */
	private String searchText;

	/**
	 * Refilters the current mode's data case-insensitively. With videoMode 2 it uses the TSee tree
	 * or the DDNS devices; otherwise it rebuilds from SqlHelper records via fillGroups, which
	 * reads the field of the same name that onTextChanged has just set.
	 */
	private void searchDevice(String searchText)
	{
		if (GlobalUtil.videoMode == 2)
		{
			if (GlobalUtil.TSEESERVER)
			{
				// An empty search, or no key snapshot yet from initTSee, brings back the grouped
				// tree and hides the flat result list.
				if (searchText == null || searchText.length() <= 0 || groupKeys == null)
				{
					exList.setAdapter(tSeeAdapter);
					exList.setOnChildClickListener(onTSeeChlidClick);
					exList.setOnGroupClickListener(onTSeeGroupClick);
					exList.setChildDivider( getResources().getDrawable(R.drawable.directlist_divider));
					exList.setDividerHeight(1);
					if(tseeSearchList != null)
					{
						tseeSearchList.setVisibility(View.GONE);
					}
					exList.setVisibility(View.VISIBLE);
				} else
				{
					// Matching devices from every group are gathered into one flat Vector, shown
					// by tSeeSearchAdapter in the separate ListView while the tree is hidden.
					searchItem = new Vector<FunclibAgent.TSEEdeviceItem>();
					for (int i = 0; i < groupKeys.length; i++)
					{
						Vector<TSEEdeviceItem> deviceList = (Vector<TSEEdeviceItem>) GlobalUtil.TSeeAgent.getDevices().get(groupKeys[i]);
						int listSize = deviceList.size();
						for (int j = 0; j < listSize; j ++)
						{
							TSEEdeviceItem item = deviceList.elementAt(j);
							if (item.DevName.toUpperCase().indexOf(searchText.toUpperCase()) != -1)
							{
								searchItem.add(item);
							}
						}
					}
					if(exList != null)
					{
						exList.setVisibility(View.GONE);
					}
					if(tseeSearchList == null)
					{
						tseeSearchList = (ListView) findViewById(R.id.tseesearchlist);
					}
					tseeSearchList.setOnItemClickListener(tseeItemClick);
					tseeSearchList.setAdapter(tSeeSearchAdapter);
					tseeSearchList.setVisibility(View.VISIBLE);
				}
			}else if (GlobalUtil.DDNSconfig)
			{
				 // channelNameItem is reloaded from deviceItem first because an earlier search may
				 // have left a filtered copy in it; without this, each new search would narrow the
				 // previous result instead of the full list.
				 channelNameItem = deviceItem.channelNameItem();
                 groupData.clear();
                 childData.clear();
                 if (deviceVector == null || deviceVector.size() <= 0)
                     return;
                 int size = deviceVector.size();
                 String[] recordList = new String[size];
                 for (int i = 0; i < size; i++)
                 {
                     recordList[i] = deviceVector.elementAt(i).Name;
                 }
                 // fortiString is sized for all devices here and shrinks to the match count only
                 // when DDNSPUSH is set, so with DDNSPUSH off it stays a zero-filled array of the
                 // full size.
                 fortiString = new int[size];
                 if (recordList != null)
                 {
                     if (searchText != null && searchText.length() > 0)
                     {
                         int oldLen = recordList.length;
                         int searchNum = 0;
                         String[] searchList = new String[oldLen];
                         String[] searchChanNam = new String[oldLen];
                         int[] searchforti = new int[oldLen];
                         for (int i = 0; i < oldLen; i++)
                         {
                             // A device whose name misses the text is still kept when some channel
                             // names match, with only those channels rejoined with a trailing "|".
                             // Example: text "cam" and device "Home" with "Cam1|Door|" keeps
                             // "Home" with "Cam1|"; a device whose own name matches keeps all
                             // channels.
                             if (recordList[i].toUpperCase().indexOf(searchText.toUpperCase()) == -1)
                             {
                                 String[] channelName = split(channelNameItem[i], "|");
                                 String nameList = "";
                                 // Channel strings end in "|", so split yields one empty trailing
                                 // piece that the length - 1 bound skips: "a|b|" gives
                                 // ["a","b",""] and only "a" and "b" are read.
                                 for (int j = 0; j < channelName.length - 1; j++)
                                 {
                                     if (channelName[j].toUpperCase().indexOf(searchText.toUpperCase()) != -1)
                                         nameList+=(channelName[j]+"|");
                                 }
                                 if (!nameList.equals("")){
                                	 searchList[searchNum] = recordList[i];
                                     searchChanNam[searchNum] = nameList;
                                     if (GlobalUtil.DDNSPUSH)
                                         searchforti[searchNum] = Integer.valueOf(deviceVector.elementAt(i).CurrentMode);
                                     searchNum++;
                                 }
                             } else
                             {
                                 searchList[searchNum] = recordList[i];
                                 searchChanNam[searchNum] = channelNameItem[i];
                                 if (GlobalUtil.DDNSPUSH)
                                     searchforti[searchNum] = Integer.valueOf(deviceVector.elementAt(i).CurrentMode);
                                 searchNum++;
                             }
                         }
                         // Matches are copied into arrays of the exact count so recordList,
                         // channelNameItem and fortiString stay index-aligned with the groups
                         // built below.
                         recordList = new String[searchNum];
                         channelNameItem = new String[searchNum];
                         if (GlobalUtil.DDNSPUSH)
                             fortiString = new int[searchNum];
                         for (int i = 0; i < searchNum; i++)
                         {
                             recordList[i] = searchList[i];
                             channelNameItem[i] = searchChanNam[i];
                             if (GlobalUtil.DDNSPUSH)
                                 fortiString[i] = searchforti[i];
                         }
                     } else
                     {
                         if (GlobalUtil.DDNSPUSH)
                         {
                             for (int i = 0; i < size; i++)
                             {
                                 fortiString[i] = Integer.valueOf(deviceVector.elementAt(i).CurrentMode);
                             }
                         }
                     }
                     for (int i = 0; i < recordList.length; i++)
                     {
                         Map<String, String> curGroupMap = new HashMap<String, String>();
                         groupData.add(curGroupMap);
                         curGroupMap.put(G_TEXT, recordList[i]);
                         List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                         String[] channelName = split(channelNameItem[i], "|");
                         for (int j = 0; j < channelName.length - 1; j++)
                         {
                             Map<String, String> curChildMap = new HashMap<String, String>();
                             // A blank channel name gets the tongdao string plus j + 1, so the
                             // third unnamed channel ends in 3.
                             if (channelName[j] == null || channelName[j].equals(""))
                                 channelName[j] = getResources().getString(R.string.tongdao) + (j + 1);
                             curChildMap.put(C_TEXT1, channelName[j]);
                             children.add(curChildMap);
                         }
                         childData.add(children);
                     }
                 }
                 ddnsAdapter = new DDNSExAdapter(this);
                 exList.setAdapter(ddnsAdapter);
			}
		} else
		{
			groupData.clear();
			childData.clear();
			// sqlHelper is dropped in onPause, so it is created again here before the records are
			// read.
			if (sqlHelper == null)
				sqlHelper = new SqlHelper();
			String[] recordList = sqlHelper.getList();
			if (recordList != null)
			{
				fillGroups(recordList);
			}
			adapter = new ExAdapter(this);
			exList.setAdapter(adapter);
		}

	}

	/**
	 * Fills the groups and their channel children from the stored records whose names hold
	 * the search text, for the list and for its search.
	 */
	private void fillGroups(String[] recordList)
	{
		// The filter is a case-insensitive substring test on the record name; "abc" matches
		// "xABCy". Matches are then copied into an array of exactly their count.
		if (searchText != null && searchText.length() > 0)
		{
			int oldLen = recordList.length;
			int searchNum = 0;
			String[] searchList = new String[oldLen];
			for (int i = 0; i < oldLen; i++)
			{
				if (recordList[i].toUpperCase().indexOf(
						searchText.toUpperCase()) != -1)
				{
					searchList[searchNum] = recordList[i];
					searchNum++;
				}
			}
			recordList = new String[searchNum];
			for (int i = 0; i < searchNum; i++)
			{
				recordList[i] = searchList[i];
			}
		}
		// name and chan are indexed like groupData: OKListener and groupListener map a group
		// position to its record through name, and ExAdapter reads channel counts from chan, so
		// both are rebuilt on every refill.
		name = new String[recordList.length];
		this.name = recordList;
		chan = new int[recordList.length];
		for (int i = 0; i < recordList.length; i++)
		{
			String ip = null;
			String uid = null;
			int channelCount = 0;
			// Each record's row is looked up by name; column 6 gives the channel count, 3 the host
			// and 12 the UID. Without a row the count stays 0 and both ip and uid stay null.
			Cursor cursor = sqlHelper.getCurosr(String.format(
					"recordname=\"%s\"", recordList[i]));
			if (cursor.moveToFirst())
			{
				channelCount = cursor.getInt(6);
				chan[i] = channelCount;
				ip = cursor.getString(3);
				uid = cursor.getString(12);
				cursor.close();
			}
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			// The label is the record name with the host in brackets, or with the UID when the
			// host is empty.
			if (ip == null || ip.length() == 0)
				curGroupMap.put(G_TEXT, recordList[i] + "[" + uid + "]");
			else
				curGroupMap.put(G_TEXT, recordList[i] + "[" + ip + "]");
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			// For the fromLoad caller groups get no channel rows, so they only act as entries that
			// open details through groupListener.
			if (comefrom != GlobalUtil.fromLoad)
			{
				for (int j = 0; j < channelCount; j++)
				{
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					curChildMap
							.put(C_TEXT1, getResources().getString(R.string.tongdao) + (j + 1));
				}
			}
			// An empty child list is still added so childData keeps exactly one entry per group.
			childData.add(children);
		}
	}

	/**
	 * Rebuilds the local-record list from the launching Intent and SqlHelper and installs
	 * ExAdapter with its listeners; onResume calls it in videoMode 1, as does the SHOWPOPUWINDOW
	 * message after a LAN search.
	 */
	private void initList()
	{
		comefrom = getIntent().getIntExtra("comefrom", 0);
		isNull = getIntent().getIntExtra("isNull", 0);
		groupData.clear();
		childData.clear();
		// Callers with comefrom 3, or the pad screen while padUiActivity.add is false, only pick a
		// device, so the add button is hidden and an empty store shows no prompt.
		if (comefrom == 3
				|| (comefrom == GlobalUtil.frompad && padUiActivity.add == false))
		{
			addButton.setVisibility(View.GONE);
		}
		if (sqlHelper == null)
			sqlHelper = new SqlHelper();
		String[] recordList = sqlHelper.getList();
		if (recordList != null)
		{
			fillGroups(recordList);
		} else
		{
			if (comefrom == 3
					|| (comefrom == GlobalUtil.frompad && padUiActivity.add == false))
			{
				return;
			}
			// With no records the user must choose to add a device or leave, since the dialog is
			// not cancelable; leaving finishes the screen only when SearchIp is off, which keeps
			// the LAN search reachable.
			new AlertDialog.Builder(this)
					.setTitle(getResources().getText(R.string.shebeikong))
					.setPositiveButton(getResources().getText(R.string.tianjia),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									Settings();
								}
							})
					.setNegativeButton(getResources().getText(R.string.tuichu),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									if (GlobalUtil.SearchIp == false)
										finish();
								}
							}).show().setCancelable(false);
		}

		// The adapter is installed even with an empty store, giving an empty list behind the
		// dialog.
		adapter = new ExAdapter(this);
		exList = (ExpandableListView) findViewById(R.id.lvDynamic);
		exList.setAdapter(adapter);
		exList.setGroupIndicator(null);
		exList.setDivider(null);
		exList.setOnChildClickListener(new OKListener());
		exList.setOnGroupClickListener(new groupListener());
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int itemId, long arg3)
	{
		// Remembers the tapped row for Settings; for comefrom 0, 1 or 3 it then opens the options
		// menu built in onCreateOptionsMenu.
		item = itemId;
		ArrayAdapter<String> array = (ArrayAdapter<String>) arg0.getAdapter();
		current = array.getItem(itemId);
		if (comefrom == 0)
		{
			openOptionsMenu();
		} else if (comefrom == 1)
		{
			openOptionsMenu();
		} else if (comefrom == 3)
		{
			openOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Three fixed entries with ids 0 to 2 are added; no selection handler for them appears in
		// this class.
		menu.addSubMenu(0, 0, 0, "通道选择");
		menu.addSubMenu(0, 1, 0, "编辑/新增");
		menu.addSubMenu(0, 2, 0, "设备详情");
		return super.onCreateOptionsMenu(menu);
	}

	private void Settings()
	{
		// Opens AddTypeActivity with request code 1; unless the caller is fromLoad, frompad or 3
		// this screen finishes at once, so only those callers come back through onActivityResult.
		Intent intent = new Intent(ListActivity.this, AddTypeActivity.class);
		intent.putExtra("item", item);
		intent.putExtra("current", current);
		intent.putExtra("comefrom", comefrom);
		intent.putExtra("gengxin", false);
		startActivityForResult(intent, 1);
		if (comefrom != GlobalUtil.fromLoad && comefrom != GlobalUtil.frompad
				&& comefrom != 3)
		{
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (sqlHelper != null)
			sqlHelper.close();
		// With OVSIAlarmConfig on, the screen is removed from ActivityList here, balancing the put
		// in onResume.
		if (GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (GlobalUtil.videoMode == 2)
		{
			return super.onKeyDown(keyCode, event);
		} else if (comefrom == 3 || comefrom == 1 || comefrom == GlobalUtil.fromLoad
				|| comefrom == GlobalUtil.frompad)
		{
			// Key code 4 is KEYCODE_BACK: the screen returns result 10 with an Intent naming
			// padUiActivity and closes. Every other key is consumed as well, because this branch
			// returns true.
			if (keyCode == 4)
			{
				Intent intent = new Intent(this, padUiActivity.class);
				setResult(10, intent);
				finish();
			}
			return true;
		} else
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// At the top level Back asks for confirmation; confirming finishes the screen and
				// ends the process.
				new AlertDialog.Builder(this).setTitle(R.string.IDS_Out)
						.setPositiveButton(R.string.IDS_Sure,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										ListActivity.this.finish();
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
										System.exit(0);
										ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
										am.restartPackage(getPackageName());
									}
								})
						.setNegativeButton(R.string.IDS_Dispos,
								new DialogInterface.OnClickListener()
								{
									public void onClick(
											DialogInterface dialog, int which)
									{
									}
								}).show();
				return true;
			} else
			{
				return super.onKeyDown(keyCode, event);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2 from a started screen closes this one too; result 3 carries an updated SearchIp
		// flag stored in the field.
		if (resultCode == 2)
			finish();
		else if (resultCode == 3)
		{
			SearchIp = data.getBooleanExtra("SearchIp", SearchIp);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("List", "onResume");
		// Each resume rebuilds the list for the active mode, so changes made on other screens
		// appear on return; TSEESERVER is checked before DDNSconfig.
		if (GlobalUtil.videoMode == 1)
		{
			initList();
		} else if (GlobalUtil.TSEESERVER)
		{
			initTSee();
		} else if (GlobalUtil.DDNSconfig)
		{
			initDDNS();
		}
		if (GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
		
	}

	/**
	 * Runs on the UI thread; the search thread posts here because dialogs, toasts and the list may
	 * only be touched from the main thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{

			// MSG_LOGIN opens the login screen of whichever server mode is active; it is posted
			// when no session exists and after tSeeClick ends one.
			case MSG_LOGIN:
				{
					if (GlobalUtil.TSEESERVER)
					{
						Intent intent = new Intent(ListActivity.this, ServerSetting.class);
						startActivity(intent);
					}
					else if (GlobalUtil.DDNSconfig)
					{
						Intent intent = new Intent(ListActivity.this, newddnsSetting.class);
						startActivity(intent);
					}
				}
				break;
			// Counts stored records again, closes the progress dialog, picks a toast by comparing
			// with firstDeviceNum and isNull, then relaunches this screen as fromLoad and finishes
			// the current instance.
			case SEARCHSFINISH:
				isClose = true;
				SqlHelper sqlHelperNew = new SqlHelper();
				try
				{
					if (sqlHelperNew.getList() == null)
					{
						lastDeviceNum = 0;
					} else
					{
						lastDeviceNum = sqlHelperNew.getList().length;
						sqlHelperNew.close();
					}
				} catch (Exception e)
				{
					System.out.println("Exception1");
					sqlHelperNew.close();
				}
				if (zoomProgressDialog != null)
					zoomProgressDialog.cancel();
				System.out.println("有" + isNull + "个设备");
				if (lastDeviceNum == firstDeviceNum && isNull == 0)
					Toast.makeText(
							ListActivity.this,
							getString(R.string.Seachfinishnull),
							Toast.LENGTH_SHORT).show();
				else
				{
					Toast.makeText(ListActivity.this,
							getString(R.string.Seachfinish),
							Toast.LENGTH_SHORT).show();
					isNull = 0;
				}
				Intent intent = new Intent(ListActivity.this, ListActivity.class);
				intent.putExtra("comefrom", GlobalUtil.fromLoad);
				intent.putExtra("isNull", isNull);
				startActivity(intent);
				finish();
				break;
			// SEARCHSFAIL only reports that nothing new was found; the list stays as it was.
			case SEARCHSFAIL:
				Toast.makeText(ListActivity.this,
						getString(R.string.Seachfinishnull), Toast.LENGTH_SHORT)
						.show();
				break;
			// SHOWPOPUWINDOW reloads the local-record list after a search that created at least
			// one device.
			case SHOWPOPUWINDOW:
				initList();
				Toast.makeText(ListActivity.this,
						getString(R.string.Seachfinish), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}

	};
	ExpandableListView exList;
	/**
	 * G_TEXT and C_TEXT1 are the map keys for group labels and child labels in groupData and
	 * childData.
	 */
	private static final String G_TEXT = "g_text";
	private static final String C_TEXT1 = "c_text1";
	/**
	 * MSG_LOGIN only needs to differ from the other codes handler switches on: 1, 10 and 13.
	 */
	private static final int MSG_LOGIN = 65281;
	/**
	 * timer ends a LAN search after 13 seconds, stopSearch is set when its progress dialog is
	 * cancelled, and datagramSocket is the listening socket of the running search.
	 */
	Timer timer;
	private WifiManager.MulticastLock lock;
	boolean stopSearch;
	private DatagramSocket datagramSocket;
	DDNSExAdapter ddnsAdapter;
	/**
	 * fortiString holds each shown DDNS group's arming state, 0 or 1, aligned with groupData;
	 * selectGroup and selectId are the group and deviceVector index of the pending alarmSet, and
	 * MODE the state it requests.
	 */
	int[] fortiString = null;
	int selectId;
	int selectGroup;
	int MODE = 0;
	/**
	 * channelNameItem holds, per device, channel names joined by "|" with a trailing "|";
	 * groupKeys is the snapshot of TSee group keys taken in initTSee.
	 */
	String[] channelNameItem = null;
	Object[] groupKeys;

	/**
	 * Returns a new array with the first iLen bytes of b reversed; b needs at least iLen bytes.
	 * Example: {1,2,3} with iLen 3 gives {3,2,1}.
	 */
	public byte[] ChangeByteOrder(byte[] b, int iLen)
	{
		byte[] bTest = new byte[iLen];
		for (int i = 0; i < iLen; i++)
		{
			bTest[i] = b[iLen - i - 1];
		}
		return bTest;
	}

	/**
	 * Reads b as 64 bit flags, lowest first: entry i equal to 1 sets bit i, any other value leaves
	 * it clear. b needs at least 64 entries; entries 0 and 3 set to 1 give 9.
	 */
	public long byteFuckLong(byte[] b)
	{
		long lReturn = 0;
		long lmask = 1;
		int i;
		for (i = 0; i < 8 * 8; i++)
		{
			if (b[i] == 1)
				lReturn += (lmask << i);
		}
		return lReturn;
	}

	/**
	 * The loop shifts and ORs the same masked byte four times, so it fills all four bytes of the
	 * result: 0x12 gives 0x12121212, and 0x80 gives 0x80808080, which is negative.
	 */
	public static int bytes2int(byte b)
	{
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++)
		{
			res <<= 8;
			temp = b & mask;
			res |= temp;
		}
		return res;
	}

	/**
	 * Splits the short big-endian: 0x1234 gives {0x12, 0x34}.
	 */
	public byte[] short2bytes(short data)
	{
		byte[] bytes = new byte[]
		{ (byte) ((data & 0xff00) >> 8), (byte) (data & 0xff) };
		return bytes;
	}

	/**
	 * Writes two uppercase hex digits per byte, padding one-digit values with 0; {0x0A,
	 * (byte)0xFF} gives "0AFF" and an empty array gives "".
	 */
	protected String byteToHexString(byte[] bArray)
	{
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++)
		{
			sTemp = java.lang.Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
			{
				sb.append(0);
			}
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Sends one UDP datagram to the limited broadcast address on port 8001, the port recvData
	 * listens on; a null message is replaced by a fixed text, and failures are only printed.
	 */
	public static void sendData(String message)
	{
		if (message == null)
		{
			message = "Hello IdeasAndroid!";
		}

		int server_port = 8001;
		DatagramSocket s = null;
		try
		{
			s = new DatagramSocket();
		} catch (SocketException e)
		{
			e.printStackTrace();
		}
		InetAddress local = null;
		try
		{
			local = InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		int msg_length = message.length();
		byte[] messageByte = message.getBytes();
		DatagramPacket p = new DatagramPacket(messageByte, msg_length, local,
				server_port);
		try
		{
			s.send(p);
			Log.e("EyeSocket", "sendData succ");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts a LAN search: a cancelable progress dialog, the multicast lock, recvData on a new
	 * thread, and a 13-second timer. The lock is taken before the thread starts because recvData
	 * releases it when it ends.
	 */
	public void WlanSearchDevices()
	{
		zoomProgressDialog = ProgressDialog.show(this,
				getText(R.string.wait), getString(R.string.SeachIP), true,
				true);
		// Cancelling stops the timer and sets stopSearch; recvData sees the flag only after its
		// blocking receive returns, by a packet or by its 12-second timeout.
		zoomProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				if (timer != null)
					timer.cancel();
				stopSearch = true;
				Log.e("", "search cancel");
			}
		});
		// A timer left from an earlier search is cancelled so it cannot set isClose during this
		// one.
		if (timer != null)
			timer.cancel();
		lock.acquire();
		Thread searchThread = new Thread(WLANSearchThread);
		searchThread.start();
		timer = new Timer();
		// After 13 seconds isClose is set. With the 12-second socket timeout a quiet network ends
		// by timeout first, while steady replies end the loop at the first packet after the 13
		// seconds.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Log.e("", "search timeOut");
				isClose = true;
			}
		}, 13000);
	}

	Runnable WLANSearchThread = new Runnable()
	{
		@Override
		public void run()
		{
			// stopSearch is cleared at thread start so a cancel of an earlier search does not end
			// this one at once.
			stopSearch = false;
			recvData();
		}
	};

	/**
	 * Listens for replies until isClose, stopSearch or the receive timeout ends it, turning each
	 * new device name into an EyeDeviceManager record. It then posts SHOWPOPUWINDOW when at least
	 * one device was created or SEARCHSFAIL otherwise, except after a cancel.
	 */
	public void recvData()
	{
		searchSameNum = 0;
		UID_NUM = 0;
		int port = 8001;
		byte[] message = new byte[1024];
		try
		{
			// Create a socket to listen on the port.
			datagramSocket = new DatagramSocket(port);
			// A receive with no packet for 12 seconds throws SocketTimeoutException, handled
			// below.
			datagramSocket.setSoTimeout(12000);
			if (stopSearch)
			{
				if (datagramSocket != null)
				{
					datagramSocket.disconnect();
					datagramSocket.close();
				}
				return;
			}
			// One 1024-byte packet object is reused for every receive, and getData returns that
			// whole buffer.
			DatagramPacket datagramPacket = new DatagramPacket(message,
					message.length);

			isClose = false;
			while (!isClose)
			{
				datagramSocket.receive(datagramPacket);
				if (stopSearch)
				{
					if (datagramSocket != null)
					{
						datagramSocket.disconnect();
						datagramSocket.close();
					}
					return;
				}
				byte[] data = datagramPacket.getData();
				String[] DataSet = anlyData_new(data);
				if (DataSet != null)
				{
					EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
					assert(deviceMgr.isLoaded());
					// The record name is DataSet[0], the host string built from the reply; replies
					// without one are skipped.
					String recordName = DataSet[0];
					if (recordName == null || recordName.length() <= 0)
						continue;
					EyeDeviceInfo info = deviceMgr.getDeviceInfo(recordName);
					// An unknown name is created once per search: repeats are caught by the
					// UIDArray scan, and once 32 devices are recorded further new names are
					// dropped.
					if (info == null)
					{
						boolean sameDevice = false;
						for (int i = 0; i < UID_NUM; i++)
						{
							if (recordName.equals(UIDArray[i]))
							{
								sameDevice = true;
							}
						}
						if (!sameDevice && UID_NUM < UIDArray.length)
						{
							UIDArray[UID_NUM] = recordName;
							UID_NUM++;
							// New records get user and password from the reply or "", the port
							// parsed from DataSet[1] ("0" when the reply had none), one channel,
							// default channel 0 and alarms off, then saveStore is called with the
							// name.
							info = deviceMgr.createDeviceInfo(recordName);
							info.setUser(DataSet[2] != null ? DataSet[2] : "");
							info.setPassword(DataSet[3] != null ? DataSet[3] : "");
							info.setHost(DataSet[0]);
							info.setPort(Integer.parseInt(DataSet[1]));
							info.setChanTotal((byte)1);
							info.setAlarmOpen(0);
							info.setAlarmCount(0);
							info.setChanDefault((byte)0);
							info.setVeri(0);
							info.setVersion(1);
							deviceMgr.saveStore(recordName);
						}
					} else
					{
						// A known name is only counted once in sameUIDArray; its stored record is
						// not touched.
						boolean sameDevice = false;
						for (int i = 0; i < searchSameNum; i++)
						{
							if (recordName.equals(sameUIDArray[i]))
							{
								sameDevice = true;
							}
						}
						if (!sameDevice && searchSameNum < sameUIDArray.length)
						{
							sameUIDArray[searchSameNum] = recordName;
							searchSameNum++;
						}
					}
				}
			}
			// Reached when the timer ended the loop; the socket is closed before the result is
			// posted.
			if (isClose)
			{
				datagramSocket.disconnect();
				datagramSocket.close();
				if (stopSearch)
				{
					return;
				}
				if (UID_NUM > 0)
				{
					handler.sendEmptyMessage(SHOWPOPUWINDOW);
				} else
				{
					handler.sendEmptyMessage(SEARCHSFAIL);
				}
				Log.e("search", "exit");
			}
		} catch (SocketTimeoutException e)
		{
			e.printStackTrace();
			// A timeout reports the same way as the timer path unless the search was cancelled.
			if (!stopSearch)
				handler.sendEmptyMessage(UID_NUM > 0 ? SHOWPOPUWINDOW : SEARCHSFAIL);
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Exception");
		} finally
		{
			// The multicast lock is released on every exit, including the early returns after a
			// cancel, matching the acquire in WlanSearchDevices.
			lock.release();
		}
		// Closing here covers the exception paths; the timer and the progress dialog are ended for
		// every outcome.
		if (datagramSocket != null)
		{
			datagramSocket.disconnect();
			datagramSocket.close();
		}
		if (timer != null)
			timer.cancel();
		if (zoomProgressDialog != null)
			zoomProgressDialog.dismiss();
	}

	// Parses a device's broadcast reply; returns null when nothing usable was found.
	private String[] anlyData_new(byte[] data)
	{

		int pos = 0;
		int msgType = 0;
		boolean getInfo = false;
		// DataSet slots: 0 host, 1 RTSP port, 2 user, 3 password, 4 UID, 5 channel count, all as
		// text.
		String[] DataSet = new String[6];
		try
		{
			// The data must exceed the 16-byte header, and only message type 1 with a positive
			// length is parsed.
			if (data != null && data.length > 16)
			{
				RCFG_HEAD_STRU rcfgHead = RCFG_HEAD_STRU.deserialize(data, pos);
				if (rcfgHead.msg_type == 1 && rcfgHead.msgLength > 0)
				{
					pos += 16;
					// The body is a chain of TLVs, each a 4-byte header and len value bytes. The
					// len check stops on a negative length or one running past the buffer, so
					// every read stays inside data.
					while (pos + 4 <= data.length)
					{
						RCFG_TLV_HEAD rcfgTlv = RCFG_TLV_HEAD
								.deserialize(data, pos);
						if (rcfgTlv.len < 0 || rcfgTlv.len > data.length - pos - 4)
						{
							break;
						}
						// pos moves past the whole TLV before the switch, so pos - 4 - len is the
						// offset where this TLV's header starts, and each structure is
						// deserialized from there.
						pos += 4;
						pos += rcfgTlv.len;
						msgType = rcfgTlv.type;
						Log.e("msgType", msgType + "");
						switch (msgType)
						{
							case 1:
								{
									RCFG_TLV_BRO_BASEINFO_t BASEINFO = RCFG_TLV_BRO_BASEINFO_t
											.deserialize(data, pos - 4 - rcfgTlv.len);
									// src_ip is read from its last byte to its first, so bytes {d,
									// c, b, a} give "a.b.c.d"; masking with 0xFF prints values
									// above 127 as 128 to 255 instead of negatives.
									String ip = Integer
											.parseInt(Integer
													.toString(BASEINFO.src_ip[3] & 0xFF))
											+ "."
											+ Integer
													.parseInt(Integer
															.toString(BASEINFO.src_ip[2] & 0xFF))
											+ "."
											+ Integer
													.parseInt(Integer
															.toString(BASEINFO.src_ip[1] & 0xFF))
											+ "."
											+ Integer
													.parseInt(Integer
															.toString(BASEINFO.src_ip[0] & 0xFF));
									Log.e("", "ip" + ip);
									Log.e("", "port" + BASEINFO.rtsp_port);
									Log.e("", "channelNum:" + BASEINFO.chn_num);
									DataSet[0] = ip;
									DataSet[1] = BASEINFO.rtsp_port + "";
									DataSet[5] = BASEINFO.chn_num + "";
									getInfo = true;
								}
								break;
							case 2:
								{
									RCFG_TLV_VERSION_t VER_t = RCFG_TLV_VERSION_t
											.deserialize(data, pos - 4
													- rcfgTlv.len);
									// Fixed-size text fields are cut at their first NUL; the
									// version is only logged.
									String version = new String(VER_t.sw_version);
									int index3 = version.indexOf(0);
									if (index3 != -1)
									{
										version = version.substring(0, index3);
									}
									Log.e("", "version:" + version);
								}
								break;
							case 6:
								{
									RCFG_TLV_LOGIN_t LOGIN = RCFG_TLV_LOGIN_t
											.deserialize(data, pos - 4
													- rcfgTlv.len);
									String userName = new String(
											LOGIN.login_username);
									String passWord = new String(
											LOGIN.login_password);
									// Username and password are each cut at their first NUL.
									int index = userName.indexOf(0);
									if (index != -1)
									{
										userName = userName.substring(0, index);
									}
									index = passWord.indexOf(0);
									if (index != -1)
									{
										passWord = passWord.substring(0, index);
									}
									DataSet[2] = userName;
									DataSet[3] = passWord;
								}
								break;
							case 25:
								{
									RCFG_TLV_UID_t UID_t = RCFG_TLV_UID_t
											.deserialize(data, pos - 4
													- rcfgTlv.len);
									String uid = new String(UID_t.UID);
									int index2 = uid.indexOf(0);
									if (index2 != -1)
									{
										uid = uid.substring(0, index2);
									}
									Log.e("", "uid:"+uid);
									DataSet[4] = uid;
									// A UID TLV ends parsing at once, even with no base info
									// before it; missing fields become "", "0", "" and "", so the
									// port parse in recvData succeeds and an empty host is skipped
									// there.
									if (DataSet[0] == null)
										DataSet[0] = "";
									if (DataSet[1] == null)
										DataSet[1] = "0";
									if (DataSet[2] == null)
										DataSet[2] = "";
									if (DataSet[3] == null)
										DataSet[3] = "";
									return DataSet;
								}
						}
					}
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// Without a UID TLV the result is returned only if a base-info TLV was seen.
		if (getInfo)
			return DataSet;
		return null;
	}

	/**
	 * Splits on a literal separator rather than a regex, so "|" is not alternation, and keeps
	 * empty pieces including the last: "a|b|" gives ["a","b",""], "abc" gives ["abc"], "" gives
	 * [""]. Either argument null gives null.
	 */
	public static String[] split(String str, String splitsign)
	{
		int index;
		if (str == null || splitsign == null)
			return null;
		ArrayList<String> al = new ArrayList<String>();
		while (true)
		{
			index = str.indexOf(splitsign);
			if (index == -1)
			{
				al.add(str);
				break;
			}
			al.add(str.substring(0, index));
			str = str.substring(index + splitsign.length());
		}
		return (String[]) al.toArray(new String[0]);
	}

	/**
	 * Presents groupData and childData in DDNS mode with a channel count, an optional arming
	 * toggle and an info button per group; a group position indexes groupData and fortiString and
	 * reaches deviceVector through the group name.
	 */
	class DDNSExAdapter extends BaseExpandableListAdapter
	{
		ListActivity exlistview;

		public DDNSExAdapter(ListActivity elv)
		{
			exlistview = elv;
		}

		// 重写ExpandableListAdapter中的各个方法
		public Object getChild(final int groupPosition, final int childPosition)
		{
			return childData.get(groupPosition).get(childPosition).get(C_TEXT1)
					.toString();
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.member_childitem, null);
			}
			TextView title = (TextView) view.findViewById(R.id.child_text);
			title.setText(childData.get(groupPosition).get(childPosition)
					.get(C_TEXT1).toString());
			ImageView iamge = (ImageView) view.findViewById(R.id.imageCh);
			iamge.setBackgroundResource(R.drawable.chat_viode);

			return view;
		}

		public int getChildrenCount(int groupPosition)
		{
			return childData.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition)
		{
			return groupData.get(groupPosition).get(G_TEXT).toString();
		}

		public int getGroupCount()
		{
			return groupData.size();
		}

		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.member_ddns_listview, null);
			}
			TextView title = (TextView) view.findViewById(R.id.content_001_ddns);
			title.setText(getGroup(groupPosition).toString());
			TextView chanText = (TextView) view.findViewById(R.id.channelText_ddns);
			// The count is the number of child rows, so after a channel-name search it counts only
			// matching channels; a group without rows shows "?".
			if (getChildrenCount(groupPosition) > 0)
			{
				chanText.setText(getChildrenCount(groupPosition) + "");
			} else
			{
				chanText.setText("?");
			}
			ImageView iamge = (ImageView) view.findViewById(R.id.image_ddns);
			iamge.setBackgroundResource(R.drawable.chat_viode);
			if (GlobalUtil.DDNSPUSH)
			{
				// The listener is set on every bind because the row may be recycled for another
				// group; groupPosition is captured for it.
				ImageView FortificationButton = (ImageView) view.findViewById(R.id.fortitext_ddns);
				FortificationButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// A tap switches the icon at once and asks alarmSet for the opposite
						// state, 1 to 0 or 0 to 1. fortiString changes only when Minghandler
						// reports success, and the rebuild after a failure redraws the old icon.
						if (fortiString[groupPosition] == 1)
						{
							v.setBackgroundResource(R.drawable.isremeber1);
							alarmSet(groupPosition, 0);
						}else if (fortiString[groupPosition] == 0)
						{		
							v.setBackgroundResource(R.drawable.isremeber2);
							alarmSet(groupPosition, 1);
						}
					}
				});

				// The icon follows fortiString on each bind; any value other than 0 or 1 leaves
				// the recycled background as it was.
				if (fortiString[groupPosition] == 0)
				{
					FortificationButton.setBackgroundResource(R.drawable.isremeber1);
				} else if (fortiString[groupPosition] == 1)
				{
					FortificationButton.setBackgroundResource(R.drawable.isremeber2);
				}
			}

			ImageView infoImage = (ImageView) view.findViewById(R.id.info_button);
			infoImage.setBackgroundResource(R.drawable.info);
			infoImage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(ListActivity.this, MainTab2.class);
					String seletName = getGroup(groupPosition).toString();
					deviceItem device = null;
					// The device is found by matching the group label to deviceVector names; with
					// duplicates the last match wins, and with none a null extra reaches MainTab2.
					for (int i = 0; i < deviceVector.size(); i++)
					{
						if (seletName.equals(deviceVector.elementAt(i).Name))
							device = deviceVector.elementAt(i);
					}
					intent.putExtra("device", device);
					intent.putExtra("comefrom", comefrom);
					startActivity(intent);
				}
			});
			return view;
		}

		public boolean hasStableIds()
		{
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}

	/**
	 * Presents the local-record lists built by fillGroups; group rows take the label from
	 * groupData and the channel count from chan.
	 */
	class ExAdapter extends BaseExpandableListAdapter
	{
		ListActivity exlistview;

		public ExAdapter(ListActivity elv)
		{
			exlistview = elv;
		}

		// 重写ExpandableListAdapter中的各个方法
		public Object getChild(final int groupPosition, final int childPosition)
		{
			return childData.get(groupPosition).get(childPosition).get(C_TEXT1)
					.toString();
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.member_childitem, null);
			}
			TextView title = (TextView) view.findViewById(R.id.child_text);
			title.setText(childData.get(groupPosition).get(childPosition)
					.get(C_TEXT1).toString());
			ImageView iamge = (ImageView) view.findViewById(R.id.imageCh);
			iamge.setBackgroundResource(R.drawable.chat_viode);

			return view;
		}

		public int getChildrenCount(int groupPosition)
		{
			return childData.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition)
		{
			return groupData.get(groupPosition).get(G_TEXT).toString();
		}

		public int getGroupCount()
		{
			return groupData.size();
		}

		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.member_listview, null);
			}
			TextView title = (TextView) view.findViewById(R.id.content_001);
			title.setText(getGroup(groupPosition).toString());
			ImageView button = (ImageView) view.findViewById(R.id.fuckallButton);
			button.setBackgroundResource(R.drawable.info);
			// The info icon shows only for the fromLoad caller.
			if (comefrom != GlobalUtil.fromLoad)
				button.setVisibility(View.GONE);
			ImageView iamge = (ImageView) view.findViewById(R.id.image);
			iamge.setBackgroundResource(R.drawable.chat_viode);
			TextView title2 = (TextView) view.findViewById(R.id.channelText);
			// chan holds the stored count, so fromLoad rows, which have no children, still show
			// the real number; a count of 0 shows "?".
			if (chan[groupPosition] > 0)
			{
				String channel = Integer.toString(chan[groupPosition]);
				title2.setText(channel);
			} else
			{
				title2.setText("?");
			}

			return view;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}

	SqlHelper sqlHelper;

	@Override
	protected void onPause()
	{
		// The database helper is closed and dropped on every pause; initList and searchDevice
		// create it again when needed.
		super.onPause();
		if (sqlHelper != null)
			sqlHelper.close();
		sqlHelper = null;
	}

	/**
	 * Copies a record row into a new EyeDeviceInfo named by column 0 and calls saveStore; an
	 * existing device with that name is left as it is, and columns 10 and 11 are not read.
	 */
	private void saveInfo(Cursor cursor)
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(cursor.getString(0));
		if (info == null)
		{
			info = deviceMgr.createDeviceInfo(cursor.getString(0));
			info.setUser(cursor.getString(1));
			info.setPassword(cursor.getString(2));
			info.setHost(cursor.getString(3));
			info.setPort(cursor.getInt(4));
			info.setChanDefault((byte)cursor.getInt(5));
			info.setChanTotal((byte)cursor.getInt(6));
			info.setAlarmOpen(cursor.getInt(7));
			info.setAlarmCount(cursor.getInt(8));
			info.setDeviceInfo(cursor.getString(9));
			info.setUID(cursor.getString(12));
			deviceMgr.saveStore(cursor.getString(0));
		}
	}

	/**
	 * A channel tap returns the group's record name and the child position as the channel to the
	 * caller with result 1, then closes; arg2 is the group position and arg3 the child position.
	 */
	private class OKListener implements OnChildClickListener{
		@Override
		public boolean onChildClick(ExpandableListView arg0, View arg1,
				int arg2, int arg3, long arg4)
		{
			Intent intent = new Intent(ListActivity.this, padUiActivity.class);
			int channel = (int) arg3;
			String current = name[arg2];
			intent.putExtra("current", current);
			intent.putExtra("channel", channel);
			setResult(1, intent);
			finish();
			return true;
		}

	}

	/**
	 * Opens MainTab2 for the group's record and stores its name in GlobalUtil.infoRecode;
	 * returning false still lets the list expand or collapse the group.
	 */
	private class groupListener implements OnGroupClickListener{
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id)
		{
			Intent intent = new Intent(ListActivity.this, MainTab2.class);
			intent.putExtra("item", groupPosition);
			intent.putExtra("current", name[groupPosition]);
			intent.putExtra("comefrom", comefrom);
			GlobalUtil.infoRecode = name[groupPosition];
			startActivityForResult(intent, 1);
			TAB++;
			return false;
		}

	}

	/**
	 * Shows the TSee tree when the agent's stat is 0 or it holds a device map; otherwise it closes
	 * after a cancelled login, clearing that flag, or posts MSG_LOGIN to open the login screen.
	 */
	private void initTSee()
	{
		if ((GlobalUtil.TSeeAgent.getStat() == 0) || (GlobalUtil.TSeeAgent.getDevices() != null))
		{
			// groupKeys is a new array of the map's keys; tSeeAdapter reads group positions
			// through it, so it has to be taken again whenever the map may have changed.
			groupKeys = GlobalUtil.TSeeAgent.getDevices().keySet().toArray();
			if (searchText == null || searchText.length() <= 0)
			{
				if (exList == null)
				{
					exList = (ExpandableListView) findViewById(R.id.lvDynamic);
				}
				exList.setGroupIndicator(null);
				exList.setOnChildClickListener(onTSeeChlidClick);
				exList.setOnGroupClickListener(onTSeeGroupClick);
				exList.setChildDivider( getResources().getDrawable(R.drawable.directlist_divider));
				exList.setDividerHeight(1);
				exList.setAdapter(tSeeAdapter);
				if(tseeSearchList != null)
				{
					tseeSearchList.setVisibility(View.GONE);
				}
				exList.setVisibility(View.VISIBLE);
				initTSeeButton();
				return;
			} else
			{
				// With a filter kept from before, the flat result list is built exactly as in
				// searchDevice, and initTSeeButton is not run on this path.
				searchItem = new Vector<FunclibAgent.TSEEdeviceItem>();
				for (int i = 0; i < groupKeys.length; i++)
				{
					Vector<TSEEdeviceItem> deviceList = (Vector<TSEEdeviceItem>) GlobalUtil.TSeeAgent.getDevices().get(groupKeys[i]);
					int listSize = deviceList.size();
					for (int j = 0; j < listSize; j ++)
					{
						TSEEdeviceItem item = deviceList.elementAt(j);
						if (item.DevName.toUpperCase().indexOf(searchText.toUpperCase()) != -1)
						{
							searchItem.add(item);
						}
					}
				}
				if(exList != null)
				{
					exList.setVisibility(View.GONE);
				}
				if(tseeSearchList == null)
				{
					tseeSearchList = (ListView) findViewById(R.id.tseesearchlist);
				}
				tseeSearchList.setOnItemClickListener(tseeItemClick);
				tseeSearchList.setAdapter(tSeeSearchAdapter);
				tseeSearchList.setVisibility(View.VISIBLE);
				return;
			}
		}else if (GlobalUtil.TSeeAgent.getCancel())
		{
			finish();
			GlobalUtil.TSeeAgent.setCancel(false);
		} else
		{
			handler.sendEmptyMessage(MSG_LOGIN);
		}
	}

	private void initTSeeButton()
	{
		if (searchIp != null)
		{
			searchIp.setVisibility(View.GONE);
		}
		FunclibAgent agent = GlobalUtil.TSeeAgent;
		// The add button becomes login or logout and is handled by tSeeClick; it reads login only
		// when stat is not 0 and no devices are held.
		if (agent.getStat() != 0 && agent.getDevices().size() <= 0)
		{
			addButton.setText(getString(R.string.server_login));
		} else
		{
			addButton.setText(getString(R.string.Logout));
		}
		addButton.setOnClickListener(tSeeClick);
	}

	/**
	 * When deviceItem.ddnsLogin() is true, builds the DDNS tree from deviceItem's devices and
	 * channel strings, applies searchText as searchDevice does and installs a new DDNSExAdapter;
	 * otherwise a cancelled login closes the screen or newddnsSetting is opened for a result.
	 */
	private void initDDNS()
	{
		if (deviceItem.ddnsLogin())
		{
			if (searchIp != null)
			{
				searchIp.setVisibility(View.GONE);
			}
			if (deviceItem.ddnsLogin())
			{
				addButton.setText(getString(R.string.Logout));
			} else
			{
				addButton.setText(getString(R.string.server_login));
			}
			addButton.setOnClickListener(tSeeClick);
			deviceVector = deviceItem.getVector();
			channelNameItem = deviceItem.channelNameItem();
			// With no devices it returns before clearing, so the previous groups stay shown.
			if (deviceVector == null || deviceVector.size() <= 0)
				return;
			int size = deviceVector.size();
			if (size > 0)
			{
				groupData.clear();
				childData.clear();
				fortiString = new int[size];
				String[] recordList = new String[size];
				for (int i = 0; i < size; i++)
				{
					recordList[i] = deviceVector.elementAt(i).Name;
				}
				if (searchText == null || searchText.length() <= 0)
				{
					// fortiString takes each device's CurrentMode parsed as an integer; with
					// DDNSPUSH off it stays all zeros.
					if (GlobalUtil.DDNSPUSH)
					{
						for (int i = 0; i < size; i++)
						{
							fortiString[i] = Integer.valueOf(deviceVector.elementAt(i).CurrentMode);
						}
					}
				} else
				{
					int oldLen = recordList.length;
					int searchNum = 0;
					String[] searchList = new String[oldLen];
					String[] searchChanNam = new String[oldLen];
					int[] searchforti = new int[oldLen];
					for (int i = 0; i < oldLen; i++)
					{
						if (recordList[i].toUpperCase().indexOf(
								searchText.toUpperCase()) == -1)
						{
							String[] channelName = split(channelNameItem[i], "|");
							String nameList = "";
							for (int j = 0; j < channelName.length - 1; j++)
							{
								if (channelName[j].toUpperCase().indexOf(
										searchText.toUpperCase()) != -1)
									nameList+=(channelName[j]+"|");
							}
							if (!nameList.equals("")){
								searchList[searchNum] = recordList[i];
								searchChanNam[searchNum] = nameList;
								if (GlobalUtil.DDNSPUSH)
									searchforti[searchNum] = Integer.valueOf(deviceVector.elementAt(i).CurrentMode);
								searchNum++;
							}
						} else
						{
							searchList[searchNum] = recordList[i];
							searchChanNam[searchNum] = channelNameItem[i];
							if (GlobalUtil.DDNSPUSH)
								searchforti[searchNum] = Integer.valueOf(deviceVector.elementAt(i).CurrentMode);
							searchNum++;
						}
					}
					recordList = new String[searchNum];
					channelNameItem = new String[searchNum];
					if (GlobalUtil.DDNSPUSH)
						fortiString = new int[searchNum];
					for (int i = 0; i < searchNum; i++)
					{
						recordList[i] = searchList[i];
						channelNameItem[i] = searchChanNam[i];
						if (GlobalUtil.DDNSPUSH)
							fortiString[i] = searchforti[i];
					}
				}
				for (int i = 0; i < recordList.length; i++)
				{
					Map<String, String> curGroupMap = new HashMap<String, String>();
					groupData.add(curGroupMap);
					curGroupMap.put(G_TEXT, recordList[i]);
					List<Map<String, String>> children = new ArrayList<Map<String, String>>();
					String[] channelName = split(channelNameItem[i], "|");
					for (int j = 0; j < channelName.length - 1; j++)
					{
						Map<String, String> curChildMap = new HashMap<String, String>();
						if (channelName[j] == null || channelName[j].equals(""))
							channelName[j] = getResources().getString(R.string.tongdao) + (j + 1);
						curChildMap.put(C_TEXT1, channelName[j]);
						children.add(curChildMap);
					}
					childData.add(children);
				}
				if (exList == null)
				{
					exList = (ExpandableListView) findViewById(R.id.lvDynamic);
				}
				exList.setGroupIndicator(null);
				exList.setChildDivider( getResources().getDrawable(R.drawable.directlist_divider));
				exList.setDividerHeight(1);
				ddnsAdapter = new DDNSExAdapter(this);
				exList.setAdapter(ddnsAdapter);
			}
		} else if (deviceItem.getCancel())
		{
			deviceItem.setCancel(false);
			finish();
		} else
		{
			Intent intent = new Intent(this, newddnsSetting.class);
			startActivityForResult(intent, 1);
		}

	}

	/**
	 * Ends the current session, by TSee logout when stat is 0 or by clearing deviceItem and
	 * GlobalUtil.LoginState for DDNS, then posts MSG_LOGIN so the login screen opens.
	 */
	private final View.OnClickListener tSeeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{

			if (GlobalUtil.TSEESERVER)
			{
				if (GlobalUtil.TSeeAgent.getStat() == 0)
				{
					GlobalUtil.TSeeAgent.logout();
				}
			} else if (GlobalUtil.DDNSconfig)
			{
				deviceItem.clean();
				GlobalUtil.LoginState = false;
			}
			handler.sendEmptyMessage(MSG_LOGIN);
		}
	};

	/**
	 * Reads straight from the agent's device map: group i is groupKeys[i] and its children are the
	 * Vector stored under that key. hasStableIds is false because the map may change between
	 * snapshots.
	 */
	private final ExpandableListAdapter tSeeAdapter = new BaseExpandableListAdapter()
	{

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return ((Vector) GlobalUtil.TSeeAgent.getDevices().get(getGroup(groupPosition))).elementAt(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.tsee_child_item, null);
			}
			FunclibAgent.TSEEdeviceItem item = (FunclibAgent.TSEEdeviceItem) getChild(groupPosition, childPosition);
			TextView title = (TextView) view.findViewById(R.id.child_text);
			title.setText(item.DevName);
			ImageView iamge = (ImageView) view.findViewById(R.id.imageCh);
			// OnLine equal to "2" picks the online icon; any other value shows offline.
			if (item.OnLine.equals("2"))
			{
				iamge.setBackgroundResource(R.drawable.online);
			} else
			{
				iamge.setBackgroundResource(R.drawable.offline);
			}

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return ((Vector) GlobalUtil.TSeeAgent.getDevices().get(getGroup(groupPosition))).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return groupKeys != null ? groupKeys[groupPosition] : null;
		}

		@Override
		public int getGroupCount()
		{
			return groupKeys != null ? groupKeys.length : 0;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.tsee_group_item, null);
			}
			TextView title = (TextView) view.findViewById(R.id.content_001);
			title.setText(getGroup(groupPosition).toString());
			ImageView iamge = (ImageView) view.findViewById(R.id.fuckallButton);
			iamge.setBackgroundResource(R.drawable.info);
			if (comefrom != GlobalUtil.fromLoad)
			{
				iamge.setVisibility(View.GONE);
			}
			iamge = (ImageView) view.findViewById(R.id.image);
			iamge.setBackgroundResource(R.drawable.chat_viode);
			TextView title2 = (TextView) view.findViewById(R.id.channelText);
			// The group row shows how many devices the group holds.
			title2.setText(getChildrenCount(groupPosition) + "");
			return view;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1)
		{
			return true;
		}

	};
	/**
	 * Returning false lets a group tap only expand or collapse it.
	 */
	private final OnGroupClickListener onTSeeGroupClick = new OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id)
		{
			return false;
		}
	};

	/**
	 * A device tap opens MainTab2 with that device item; returning false leaves the click
	 * unconsumed.
	 */
	private final OnChildClickListener onTSeeChlidClick = new OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView arg0, View arg1, int groupPosition, int childPosition,
				long id)
		{
			Intent intent = new Intent(ListActivity.this, MainTab2.class);
			TSEEdeviceItem device = (TSEEdeviceItem) ((Vector) GlobalUtil.TSeeAgent.getDevices().get(groupKeys[groupPosition])).elementAt(childPosition);
			intent.putExtra("device", device);
			startActivity(intent);
			return false;
		}
	};
	/**
	 * searchItem holds the flat TSee matches; tSeeSearchAdapter and tseeItemClick index it by list
	 * position, and each search builds a new Vector.
	 */
	Vector<FunclibAgent.TSEEdeviceItem> searchItem = new Vector<FunclibAgent.TSEEdeviceItem>();
	private final BaseAdapter tSeeSearchAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return searchItem.size();
		}

		@Override
		public Object getItem(int position)
		{
			return searchItem.elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
			{
				LayoutInflater factory = (LayoutInflater) ListActivity.this
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = factory.inflate(R.layout.tsee_child_item, null);
			}
			FunclibAgent.TSEEdeviceItem item = searchItem.elementAt(position);
			TextView title = (TextView) view.findViewById(R.id.child_text);
			title.setText(item.DevName);
			ImageView iamge = (ImageView) view.findViewById(R.id.imageCh);
			if (item.OnLine.equals("2"))
			{
				iamge.setBackgroundResource(R.drawable.online);
			} else
			{
				iamge.setBackgroundResource(R.drawable.offline);
			}

			return view;
		}

	};
	/**
	 * deviceVector is the DDNS device list set in initDDNS; searches filter copies of its names,
	 * so its indices stay valid for alarmSet and the info button.
	 */
	Vector<deviceItem> deviceVector = null;
	/**
	 * Opens MainTab2 with the search match at the tapped position.
	 */
	OnItemClickListener tseeItemClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3)
		{
			Intent intent = new Intent(ListActivity.this, MainTab2.class);
			TSEEdeviceItem device = searchItem.elementAt(arg2);
			intent.putExtra("device", device);
			startActivity(intent);
		}

	};
	ListView tseeSearchList;
	/**
	 * State of alarmSet's TCP exchange: isSocket keeps the read loop running and gates
	 * Minghandler, m_Input and m_Output are the socket streams, and data_Buf holds unparsed bytes
	 * between m_DataBufReadIndex and m_DataBufWriteIndex.
	 */
	public byte[] tempBuf;
	boolean isSocket = false;
	Socket socket = null;
	InputStream m_Input = null;
	OutputStream m_Output = null;
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	/**
	 * MAXSIZE * 30 is 307200, the same as data_Buf's 1024 * 300, and is the limit
	 * OnReceiveDataPackage compacts against.
	 */
	final private int MAXSIZE = 1024 * 10;
	private byte[] data_Buf = new byte[1024 * 300];
	boolean isLoginErr = false;
	int getChannelTime = 0;
	/**
	 * m_sequence numbers outgoing packets; SendUserPass resets it to 1, and each packet takes the
	 * current value and increments it.
	 */
	private int m_sequence = 1;
	/**
	 * Each packet starts with an 8-byte header, and each TLV inside it with a 4-byte header.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;

	/**
	 * Starts an arming change for visible group i: records the group, its device index and the
	 * requested state num, shows a progress dialog, then runs connectSocket on a new thread under
	 * a watchdog timer.
	 */
	private void alarmSet(final int i, final int num)
	{
		// 得到选集的位置; the device by the group's name, as a search text lists only some of them
		selectGroup = i;
		for (int k = 0; k < deviceVector.size(); k++)
		{
			if (groupData.get(i).get(G_TEXT).equals(deviceVector.elementAt(k).Name))
				selectId = k;
		}
		MODE = num;
		// The dialog is made only when none is held; Minghandler sets the field back to null when
		// a change ends.
		if (zoomProgressDialog == null)
			zoomProgressDialog = ProgressDialog
					.show(ListActivity.this, getText(R.string.wait),
							getString(R.string.alarm_set), true);
		new Thread()
		{
			public void run()
			{
				// isSocket is set on the worker thread just before connecting and stays true until
				// Minghandler handles the first outcome.
				isSocket = true;
				connectSocket();
			};
		}.start();
		Timer timer = new Timer();
		getChannelTime = 0;
		// The watchdog ticks at 0, 10, 20, 30, 40 and 50 seconds; the sixth tick posts a failure,
		// so an unanswered change gives up after about 50 seconds, and it stops early once
		// isSocket is false.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (!isSocket)
					timer.cancel();
				getChannelTime++;
				if (getChannelTime == 6)
				{
					Minghandler.sendEmptyMessage(1);
					timer.cancel();
				}
			}
		}, 0, 10000);
	}

	// 打开Socket
	private void connectSocket()
	{
		// The host is resolved first so an unknown name fails at once instead of waiting on the
		// 30-second connect.
		try
		{
			InetAddress.getByName(deviceVector.elementAt(selectId).IP);
		} catch (UnknownHostException e1)
		{
			e1.printStackTrace();
			Minghandler.sendEmptyMessage(1);
			return;
		}
		try
		{
			/* 初始化缓冲区下标 */
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			socket = new Socket();
			// Connect and read each time out after 30 seconds; the port is parsed from the
			// device's PORT text.
			socket.connect(new InetSocketAddress(deviceVector.elementAt(selectId).IP, Integer.valueOf(deviceVector.elementAt(selectId).PORT)), 1000 * 30);
			socket.setKeepAlive(true);// 保持Socket
			socket.setSoTimeout(30000);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			// Only the login packet goes out here; OnLoginResponse sends the alarm request once
			// login succeeds.
			SendUserPass();
			tempBuf = new byte[1448];
			// Reads up to 1448 bytes at a time into OnReceiveDataPackage while isSocket holds.
			// After Minghandler clears the flag the loop leaves at the next read or on its
			// timeout, and the failure it then posts is ignored.
			while (isSocket)
			{
				int iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:" + iGetLength);
				// A read of -1 means the device closed the connection.
				if (iGetLength == -1)
				{
					Log.e("", "data = -1");
					Minghandler.sendEmptyMessage(1);
					break;
				} else
				{
					OnReceiveDataPackage(tempBuf, iGetLength);
				}
			}

		} catch (Exception e)
		{
			Minghandler.sendEmptyMessage(1);
		}
		// Teardown runs on every path; each shutdown and close step swallows its own exception so
		// the later steps still run.
		m_Input = null;
		m_Output = null;
		if (socket != null)
		{
			try
			{
				socket.shutdownInput();
			} catch (Exception e)
			{
			}
			try
			{
				socket.shutdownOutput();
			} catch (Exception e)
			{
			}
			try
			{
				socket.close();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Builds the login packet from the selected device's ID, user name and password in setting
	 * mode, then writes and flushes it.
	 */
	private void SendUserPass() throws IOException
	{
		m_sequence = 1;
		byte[] data = EyeProtocolPacker.createUserPassPacket(
				deviceVector.elementAt(selectId).DeviceID, deviceVector.elementAt(selectId).UserName,
				deviceVector.elementAt(selectId).UserPassword, (new byte[1]),
				OWSP_StreamType.OWSP_MODE_SETTING,
				OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence++);
		m_Output.write(data, 0, data.length);
		m_Output.flush();
	}

	/**
	 * Appends a received chunk to data_Buf and parses as many whole packets as are now buffered.
	 */
	private void OnReceiveDataPackage(byte[] data, int iLength)
	{
		// If the chunk would pass 307200, unread bytes move to the start first. Example: write
		// index 307000, read index 306900 and 1448 new bytes give 308448, so 100 bytes move to
		// offset 0, the chunk lands at 100 and the write index ends at 1548.
		if (m_DataBufWriteIndex + iLength > MAXSIZE * 30)
		{
			// 将缓冲区所有未读数据移到缓冲区开始
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			/* 设置数据写与读的下标 */
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
		/* 把数据写入到数据缓冲区 */
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		// onReceive returns true per whole packet consumed, so the loop stops at a partial packet,
		// which waits for the next chunk, or once isSocket is cleared.
		while (onReceive() && isSocket)
		{
		}
	}

	/**
	 * Reads the login result at the given offset; result 1 sends an alarm-control packet carrying
	 * MODE as the requested state, any other result posts failure.
	 */
	private void OnLoginResponse(int iReadBeforeIndex) throws IOException
	{
		TLV_V_LoginResponse loginRespond = null;
		try
		{
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e)
		{
			e.printStackTrace();
			Minghandler.sendEmptyMessage(1);
		}
		if (loginRespond.result == 1)// 登陆成功
		{
			Log.e("", "Login success");
			// No alarm packet is sent if the session already ended.
			if (isSocket)
			{
				Log.e("", "MODE:" + MODE);
				byte[] data = EyeProtocolPacker.createAlarmControlPack(0, (byte)0, (byte)MODE, (byte)1,(byte)0, m_sequence++);
				m_Output.write(data, 0, data.length);
				System.out.println("data" + data.length);
				m_Output.flush();
			}
		} else
		// Login Fail
		{
			Log.e("", "Login Fail");
			Minghandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Result 1 posts success, 0, to Minghandler; any other result posts failure, 1.
	 */
	private void OnAlarmResponse(int iReadBeforeIndex)
	{
		TLV_V_AlarmControlResponse alarmRespond = null;
		try
		{
			alarmRespond = TLV_V_AlarmControlResponse.deserialize(
					data_Buf, iReadBeforeIndex);
		} catch (IOException e)
		{
			e.printStackTrace();
			Minghandler.sendEmptyMessage(1);
		}
		if (alarmRespond.result == 1)
		{
			Minghandler.sendEmptyMessage(0);
			Log.e("", "set success布防");
		} else
		{
			Log.e("", "set fail");
			Minghandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Parses one whole packet at m_DataBufReadIndex. Its 8-byte header's packet_length counts 4
	 * bytes plus the TLVs, so 8 + packet_length - 4 bytes must be buffered; with fewer, or an
	 * unreadable header, it returns false and consumes nothing.
	 */
	private boolean onReceive()
	{
		System.out.println("onReceive");
		if (m_DataBufReadIndex == m_DataBufWriteIndex)
		{
			return false;
		} else if ((m_DataBufWriteIndex - m_DataBufReadIndex) < (OWSPACKETSIZE))
		{
			return false;
		}
		try
		{
			OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,
					m_DataBufReadIndex);
			if ((m_DataBufWriteIndex - m_DataBufReadIndex) < (OWSPACKETSIZE + (m_head.packet_length - 4)))
			{
				return false;
			}
			TLV_HEADER header = null;
			int iLeft = m_head.packet_length - 4;
			// Each TLV header is read at read index + 8 and its value at + 12, then the read index
			// moves past that TLV so the next lines up at the same offset. Example: packet_length
			// 28 gives iLeft 24; one TLV of length 20 leaves 0 and moves the index 24.
			while (iLeft > TVLHEADERSIZE)
			{
				try
				{
					header = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex + OWSPACKETSIZE);
				} catch (IOException e)
				{
					return false;
				}
				Log.i("header.tlv_type", header.tlv_type + "");
				switch (header.tlv_type)
				{
				case 42: // login response
					OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
					break;
				case 342: // alarm control response
					OnAlarmResponse(m_DataBufReadIndex+OWSPACKETSIZE+TVLHEADERSIZE);
					break;
				default:
					break;
				}
				iLeft = iLeft - TVLHEADERSIZE - header.tlv_len;
				m_DataBufReadIndex += TVLHEADERSIZE + header.tlv_len;
			}
			// The header's 8 bytes are added last, completing the 8 + packet_length - 4 bytes; in
			// the example that is 32.
			m_DataBufReadIndex += OWSPACKETSIZE;
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Ends an arming change on the UI thread, 1 for failure and 0 for success. Each branch clears
	 * isSocket first, so later messages from the watchdog, the read timeout or teardown change
	 * nothing.
	 */
	Handler Minghandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
			{
				if (isSocket)
				{
					isSocket = false;
					// Rebuilding the adapter redraws every toggle from fortiString, undoing the
					// icon switched on tap.
					ddnsAdapter = new DDNSExAdapter(ListActivity.this);
					exList = (ExpandableListView) findViewById(R.id.lvDynamic);
					exList.setAdapter(ddnsAdapter);
					if (zoomProgressDialog != null)
						zoomProgressDialog.dismiss();
					// Nulling the field lets the next alarmSet show a new dialog.
					zoomProgressDialog = null;
					Toast.makeText(ListActivity.this, getString(R.string.alarm_setfail), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case 0:
			{
				if (isSocket)
				{
					isSocket = false;
					{
						// The new state goes into fortiString by visible group and into the
						// device's CurrentMode by deviceVector index, so later searches, which
						// read CurrentMode, show it too.
						fortiString[selectGroup] = MODE;
						deviceVector.elementAt(selectId).CurrentMode = MODE + "";
						ddnsAdapter = new DDNSExAdapter(ListActivity.this);
						exList = (ExpandableListView) findViewById(R.id.lvDynamic);
						exList.setAdapter(ddnsAdapter);
						if (zoomProgressDialog != null)
							zoomProgressDialog.dismiss();
						zoomProgressDialog = null;
						Toast.makeText(ListActivity.this,
								getString(R.string.alarm_setsucc), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			}
		}

	};
}

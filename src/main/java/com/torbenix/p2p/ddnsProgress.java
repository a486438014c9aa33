/*
 * Logs in with the URL passed in the "request_url" extra on a background thread. On success it
 * passes the device list and channel names to deviceItem and closes. On failure it clears login
 * state and closes with the request's result code and a "reason" extra. The expandable list
 * adapter shows groupData and childData; a child click copies the chosen device into GlobalUtil
 * slots indexed by GlobalUtil.foceViewId, stores it through EyeDeviceManager and opens
 * padUiActivity. A group toggle runs alarmSet, which logs in to the device over a socket, sends an
 * alarm control packet and reports through Minghandler. Received bytes collect in data_Buf between
 * read and write indices and are parsed as an 8-byte packet header followed by 4-byte TLV records.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The activity is its own Runnable for the request thread; onItemClick is empty, so list clicks
 * are handled by the child click listener attached in mHandler1.
 */
public class ddnsProgress extends Activity implements Runnable,
		AdapterView.OnItemClickListener {
	private String requestUrl = "";
	private ProgressBar bar = null;// initial ProgressBar
	private TextView text = null;// initial TextView
	private Button Logout = null;// initial Logout
	/**
	 * ExAdapter reads group titles under G_TEXT and child titles under C_TEXT1; the group count
	 * comes from groupData and each child count from childData at the same index, so the two lists
	 * must stay aligned.
	 */
	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	private static final String G_TEXT = "g_text";
	private static final String C_TEXT1 = "c_text1";
	ExpandableListAdapter adapter;
	ExpandableListView exList;
	ddnsRequest request;
	String[] ChannelItem;
	private SqlHelper sqlHelper;
	/**
	 * Per-group alarm state, 0 or 1, indexed by group position; it must cover every group whenever
	 * GlobalUtil.DDNSPUSH is true, and only Minghandler's success case writes it.
	 */
	int[] fortiString = null;
	private boolean start = false;
	/**
	 * True only while getRequest blocks; onKeyDown uses it to swallow the back key.
	 */
	private boolean isLoading = false;
	Vector<deviceItem> deviceVector = null;
	static final int SETFAIL = 1;// def, set fail
	static final int SETSUCC = 0;// def, set success
	/**
	 * Index into deviceVector of the device being armed; alarmSet sets it and connectSocket,
	 * SendUserPass and Minghandler read it.
	 */
	int selectId;// def, the index of list
	/**
	 * Posted to through simpleTip so the list is built on the UI thread: SETSUCC creates a fresh
	 * ExAdapter and attaches OKListener2, SETFAIL hides the progress views.
	 */
	private Handler mHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// create the ExpandableListAdapter and set up the listview,
			// removing the indicator and adding the child listener
			case SETSUCC:
				adapter = new ExAdapter(ddnsProgress.this);

				exList = (ExpandableListView) findViewById(R.id.lvDynamic);
				exList.setAdapter(adapter);
				exList.setGroupIndicator(null);// indicator
				exList.setDivider(null);
				// add listener
				exList.setOnChildClickListener(new OKListener2());
				break;
			case SETFAIL:
				bar.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, which is why these
		// window calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// set full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.parserddns);
		bar = (ProgressBar) findViewById(R.id.progress_bar);
		text = (TextView) findViewById(R.id.progress_text);
		Logout = (Button) findViewById(R.id.Logout);

		// set logout function
		Logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalUtil.LoginState = false;
				GlobalUtil.autoLogin = false;
				GlobalUtil.LoginURL = null;
				GlobalUtil.foceViewId = 0;
				Intent intent = new Intent(ddnsProgress.this,
						newddnsSetting.class);
				ddnsProgress.this.startActivityForResult(intent, 1);
				ddnsProgress.this.finish();

			}
		});
		start = true;
		new Thread(this).start();// new thread
	}

	@Override
	public void run() {
		// Runs on the thread started in onCreate; getRequest blocks here until the request
		// completes.
		requestUrl = getIntent().getStringExtra("request_url");
		System.out.println("requestUrl:" + requestUrl);
		isLoading = true;
		request = new ddnsRequest();
		request.getRequest(requestUrl);
		// setting flag
		isLoading = false;
		Log.e("", "getResult:" + request.getResult());
		// A result of 1 is the only success path; LoginState is set true just before, so the
		// VISIBLE branch below is the one taken.
		if (request.getResult() == 1) {
			GlobalUtil.LoginState = true;
			GlobalUtil.LoginURL = requestUrl;
			if (GlobalUtil.LoginState) {
				Logout.setVisibility(View.VISIBLE);
			} else {
				Logout.setVisibility(View.GONE);
			}
			// get vector
			deviceVector = request.getVector();
			deviceVector.size();
			String[] channelItem = request.channelItem();
			ChannelItem = channelItem;
			String[] channelNameItem = request.channelNameItem();

			// The device list and names go out through deviceItem's static setters; the result
			// intent has no extras and the code is RESULT_CANCELED.
			deviceItem.setLogin(true);
			deviceItem.setVector(deviceVector);
			deviceItem.setNameItem(channelNameItem);
			Intent intent = new Intent();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		} else {
			// On any result other than 1 the shared login state is cleared. The reason is copied
			// into a final local so the UI-thread runnable can send it back with the raw result
			// code.
			deviceItem.clean();
			GlobalUtil.LoginState = false;
			GlobalUtil.autoLogin = false;
			GlobalUtil.LoginURL = null;
			final String reason = request.getReason();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("reason", reason);
					setResult(request.getResult(), intent);
					finish();
				}
			});
		}
	}

	/**
	 * Turns a SETSUCC or SETFAIL code into a message for mHandler1.
	 */
	private void simpleTip(int msgNum) {
		Message msg = new Message();
		msg.what = msgNum;
		mHandler1.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During loading, back sets result -1 and returns true, so the key is consumed and the
		// activity stays open. Afterwards the request's result and reason are copied, and default
		// handling then closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLoading) {
				setResult(-1);
				return true;
			} else {
				Intent intent = new Intent();
				intent.putExtra("reason", request.getReason());
				setResult(request.getResult(), intent);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sqlHelper != null)
			sqlHelper.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 from the started activity is expected to carry a "current" extra, which is
		// only logged.
		if (resultCode == Activity.RESULT_CANCELED) {
		} else if (resultCode == 1) {
			String current = data.getStringExtra("current");
			Log.i("current:", current);
		}
	}

	/**
	 * Copies the clicked device into the GlobalUtil slots, replaces any stored entry with the same
	 * name, and then finishes with result 1 carrying current, the total channel count and
	 * requestUrl.
	 */
	private class OKListener implements
			ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Every GlobalUtil array here is indexed by foceViewId, which the Logout button resets
			// to 0.
			GlobalUtil.ip_address[GlobalUtil.foceViewId] = request.ip();
			GlobalUtil.port[GlobalUtil.foceViewId] = request.port();
			deviceItem item = request.getVector().elementAt(groupPosition);
			GlobalUtil.currentm[GlobalUtil.foceViewId] = new StringBuilder(item.Name.toString()).toString();
			if (item.ChannelNum == null) {
				GlobalUtil.m_iTotalCount2[GlobalUtil.foceViewId] = 0;
			} else {
				GlobalUtil.m_iTotalCount2[GlobalUtil.foceViewId] = Integer
						.parseInt(item.ChannelNum);
			}

			// Example: ChannelItem[g] = "3|5|" splits into "3", "5" and "". Child 0 selects
			// channel 3, while child 2 gets the empty piece and falls back to its own position, 2.
			String[] channel = split(ChannelItem[groupPosition], "|");
			if (channel[childPosition] == null
					|| channel[childPosition].equals("")) {
				GlobalUtil.m_iCurChannelIndexx[GlobalUtil.foceViewId] = childPosition;
			} else {
				GlobalUtil.m_iCurChannelIndexx[GlobalUtil.foceViewId] = Integer
						.parseInt(channel[childPosition]);
			}

			GlobalUtil.m_iDeviceId[GlobalUtil.foceViewId] = Integer
					.parseInt(item.DeviceID);
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			assert (deviceMgr.isLoaded());
			EyeDeviceInfo info = deviceMgr.getDeviceInfo(item.Name);
			if (info != null) {
				System.out.println("重复");
				SqlHelper sqlHelper = new SqlHelper();
				// The old row is removed by recordname before a new entry keyed by UserName is
				// created and saved under item.Name.
				sqlHelper.delete("recordname=\"" + info.getName() + "\"");
				sqlHelper.close();
				info = deviceMgr.createDeviceInfo(item.UserName);
				info.setUser(item.UserName);
				info.setPassword(item.UserPassword);
				info.setHost(item.IP);
				// The short cast wraps ports above 32767; for example, 40000 becomes -25536.
				info.setPort((short) Integer.parseInt(item.PORT));
				info.setChanTotal((byte) 1);
				info.setAlarmOpen(100);
				info.setAlarmCount(101);
				info.setChanDefault((byte) 0);
				deviceMgr.saveStore(item.Name);
			} else {
				info = deviceMgr.createDeviceInfo(item.UserName);
				info.setUser(item.UserName);
				info.setPassword(item.UserPassword);
				info.setHost(item.IP);
				info.setPort((short) Integer.parseInt(item.PORT));
				info.setChanTotal((byte) 1);
				info.setAlarmOpen(100);
				info.setAlarmCount(100);
				info.setChanDefault((byte) 0);
				deviceMgr.saveStore(item.Name);

				
			}
			Intent intent = new Intent(ddnsProgress.this,
					newddnsSetting.class);

			int channelss = Integer.parseInt(item.ChannelNum);
			String current = item.Name;

			intent.putExtra("current", current);
			intent.putExtra("channel", channelss);
			System.out.println("requestUrl---------------------------"
					+ requestUrl);
			System.out.println("requestUrl-------------" + request.getResult());
			intent.putExtra("requestUrl", requestUrl);

			setResult(1, intent);
			finish();

			return true;
		}

	}

	/**
	 * Attached by mHandler1 on SETSUCC. It updates or creates the EyeDeviceManager entry keyed by
	 * item.Name and opens padUiActivity, leaving this activity open.
	 */
	private class OKListener2 implements
			ExpandableListView.OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			GlobalUtil.ip_address[GlobalUtil.foceViewId] = request.ip();
			GlobalUtil.port[GlobalUtil.foceViewId] = request.port();
			deviceItem item = request.getVector().elementAt(groupPosition);
			GlobalUtil.currentm[GlobalUtil.foceViewId] = new StringBuilder(item.Name.toString()).toString();
			if (item.ChannelNum == null) {
				GlobalUtil.m_iTotalCount2[GlobalUtil.foceViewId] = 0;
			} else {
				GlobalUtil.m_iTotalCount2[GlobalUtil.foceViewId] = Integer
						.parseInt(item.ChannelNum);
			}

			String[] channel = split(ChannelItem[groupPosition], "|");
			if (channel[childPosition] == null
					|| channel[childPosition].equals("")) {
				GlobalUtil.m_iCurChannelIndexx[GlobalUtil.foceViewId] = childPosition;
			} else {
				GlobalUtil.m_iCurChannelIndexx[GlobalUtil.foceViewId] = Integer
						.parseInt(channel[childPosition]);
			}
			GlobalUtil.m_iDeviceId[GlobalUtil.foceViewId] = Integer
					.parseInt(item.DeviceID);
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			assert (deviceMgr.isLoaded());
			EyeDeviceInfo info = deviceMgr.getDeviceInfo(item.Name);
			if (info != null) {
				System.out.println("重复");
				// A null user name or password is stored as an empty string; this branch updates
				// the existing entry in place.
				info.setUser((item.UserName == null) ? "" : item.UserName);
				info.setPassword((item.UserPassword == null) ? ""
						: item.UserPassword);
				info.setHost(item.IP);
				info.setPort(Integer.parseInt(item.PORT));
				// The channel total is 0 when ChannelNum is null; the byte cast wraps counts above
				// 127.
				info.setChanTotal((byte) ((item.ChannelNum == null) ? 0
						: Integer.parseInt(item.ChannelNum)));
				// The device id is wrapped in bars; for example, DeviceID "17" gives "|17|".
				String deviceInfo = "|" + item.DeviceID + "|";
				info.setDeviceInfo(deviceInfo);
				deviceMgr.saveStore(item.Name);

			} else {
				info = deviceMgr.createDeviceInfo(item.Name);
				
				info.setUser((item.UserName == null) ? "" : item.UserName);
				info.setPassword((item.UserPassword == null) ? ""
						: item.UserPassword);
				info.setHost(item.IP);
				info.setPort(Integer.parseInt(item.PORT));
				info.setChanTotal((byte) ((item.ChannelNum == null) ? 0
						: Integer.parseInt(item.ChannelNum)));
				String deviceInfo = "|" + item.DeviceID + "|";
				info.setDeviceInfo(deviceInfo);
				deviceMgr.saveStore(item.Name);
				
				System.out.println("插入记录:"+item.Name);
			}
			Intent intent = new Intent(ddnsProgress.this, padUiActivity.class);

			// Unlike OKListener, the channel extra is the clicked child position, not the total
			// count.
			int channelss = childPosition;
			String current = item.Name;

			intent.putExtra("current", current);
			intent.putExtra("channel", channelss);
			intent.putExtra("from", "ddnsProgress");
			System.out.println("requestUrl---------------------------"
					+ requestUrl);
			System.out.println("requestUrl-------------" + request.getResult());
			intent.putExtra("requestUrl", requestUrl);

			startActivity(intent);

			return true;
		}

	}

	/**
	 * Rows are inflated only when convertView is null, and recycled views are refilled on every
	 * call.
	 */
	class ExAdapter extends BaseExpandableListAdapter {
		ddnsProgress exlistview;

		public ExAdapter(ddnsProgress elv) {
			exlistview = elv;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.member_ddns_listview, null);
			}
			TextView title = (TextView) view.findViewById(R.id.content_001_ddns);
			title.setText(getGroup(groupPosition).toString());
			ImageView imageView = (ImageView) view.findViewById(R.id.image_ddns);
			imageView.setBackgroundResource(R.drawable.chat_viode);
			// When DDNSPUSH is on, a tap flips the row state. At state 1 it shows isremeber1 and
			// requests mode 0; at state 0 it shows isremeber2 and requests mode 1. fortiString
			// changes only after the device confirms.
			if (GlobalUtil.DDNSPUSH) {
				ImageView FortificationButton = (ImageView) view
						.findViewById(R.id.fortitext_ddns);
				FortificationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {// set listview def click
													// listener
						// groupPosition is choose which btn select
						if (fortiString[groupPosition] == 1) {
							v.setBackgroundResource(R.drawable.isremeber1);
							alarmSet(groupPosition, 0);
						} else if (fortiString[groupPosition] == 0) {
							v.setBackgroundResource(R.drawable.isremeber2);
							alarmSet(groupPosition, 1);
						}
					}
				});
				// State 0 shows isremeber1 and state 1 shows isremeber2; any other value keeps the
				// recycled view's background.
				if (fortiString[groupPosition] == 0) {
					FortificationButton.setBackgroundResource(R.drawable.isremeber1);// reverse picture in list
				} else if (fortiString[groupPosition] == 1) {
					FortificationButton.setBackgroundResource(R.drawable.isremeber2);
				}
			}
			return view;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Ids are simply positions, and hasStableIds below reports them as stable.
			return groupData.get(groupPosition).get(G_TEXT).toString();
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.member_childitem, null);
			}
			TextView title = (TextView) view.findViewById(R.id.child_text);
			title.setText(childData.get(groupPosition).get(childPosition)
					.get(C_TEXT1).toString());
			ImageView imageView = (ImageView) view.findViewById(R.id.imageCh);
			imageView.setBackgroundResource(R.drawable.chat_viode);
			return view;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childData.get(groupPosition).get(childPosition).get(C_TEXT1)
					.toString();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childData.get(groupPosition).size();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Splits on the literal separator, not a regex, and keeps every empty piece, including a
	 * trailing one. For example, "a||b|" gives "a", "", "b", "". A null argument returns null, and
	 * "" returns one empty piece.
	 */
	public static String[] split(String str, String splitsign) {
		int index;
		if (str == null || splitsign == null)
			return null;
		ArrayList<String> al = new ArrayList<String>();
		while ((index = str.indexOf(splitsign)) != -1) {
			al.add(str.substring(0, index));
			str = str.substring(index + splitsign.length());
		}
		al.add(str);
		return al.toArray(new String[0]);
	}

	/**
	 * Keeps the index and mode in fields for the connect thread, and opens a progress dialog only
	 * if none is showing.
	 */
	private void alarmSet(int m_selectId, int mode) {
		selectId = m_selectId;
		MODE = mode;
		if (zoomProgressDialog == null) {
			zoomProgressDialog = ProgressDialog.show(ddnsProgress.this,
					getText(R.string.wait), getString(R.string.alarm_set), true);
		}
		// connect in a new thread
		new Thread() {
			@Override
			public void run() {
				isSocket = true;
				connectSocket();
			}
		}.start();
		// The task first runs at 0 s and then every 10 s, so its sixth run, about 50 s in, posts
		// failure. It cancels itself once isSocket goes false; getChannelTime is a shared field
		// reset on each call.
		final Timer timer = new Timer();
		// if time out
		getChannelTime = 0;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isSocket == false) {
					timer.cancel();
				}
				getChannelTime++;
				if (getChannelTime == 6) {
					// if time out , set fail
					Minghandler.sendEmptyMessage(1);
					timer.cancel();
				}
			}
		}, 0, 10 * 1000);
	}

	/**
	 * data_Buf holds received bytes from the read index (start of unparsed data) to the write
	 * index (end of data).
	 */
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	Socket socket = null;
	InputStream m_Input = null;
	OutputStream m_Output = null;
	boolean isLoginErr = false;
	/**
	 * True while an alarm exchange is running: the receive loop runs while it holds, and
	 * Minghandler acts only on the first outcome, clearing it so later messages do nothing.
	 */
	boolean isSocket = false;
	private final int MAXSIZE = 0x2800;
	private byte[] data_Buf = new byte[307200];
	public byte[] tempBuf;
	private ProgressDialog zoomProgressDialog = null;
	int getChannelTime = 0;
	private int m_sequence = 1;
	/**
	 * Byte sizes of the packet header and the TLV header used by onReceive.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	int MODE = 0; // alarm mode sent to the device

	private void connectSocket() {
		try {
			// Resolves the host first, so an unknown name reports failure without opening a
			// socket.
			InetAddress.getByName(deviceVector.elementAt(selectId).IP);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Minghandler.sendEmptyMessage(1);
			return;
		}
		try {
			// Resetting the indices drops bytes left over from an earlier exchange.
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			socket = new Socket();

			// Connect and read both time out after 30 s; a read timeout throws, and the catch
			// below reports failure.
			socket.connect(
					new InetSocketAddress(deviceVector.elementAt(selectId).IP,
							Integer.valueOf(
									deviceVector.elementAt(selectId).PORT)
									.intValue()), 1000 * 30);
			socket.setKeepAlive(true);
			socket.setSoTimeout(1000 * 30);
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			SendUserPass();
			int iGetLength;
			// Reads at most 1448 bytes per call.
			tempBuf = new byte[1448];

			while (isSocket) {
				iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:" + iGetLength);
				if (iGetLength == -1) {// -1 means socket disconnect
					Log.e("", "data = -1");
					Minghandler.sendEmptyMessage(1);
					break;
				} else {
					OnReceiveDataPackage(tempBuf, iGetLength);
				}
			}
		} catch (Exception e) {
			Minghandler.sendEmptyMessage(1);
		}
		// Each shutdown step has its own try, so one failing step does not skip close.
		m_Input = null;
		m_Output = null;
		if (null != socket) {
			try {
				socket.shutdownInput();
			} catch (Exception ie) {
			}
			try {
				socket.shutdownOutput();
			} catch (Exception ie) {
			}
			try {
				socket.close();
			} catch (Exception ie) {
			}
		}
	}

	private void SendUserPass() throws IOException {
		// The sequence restarts at 1 for each login, so the alarm packet that follows normally
		// uses 2.
		m_sequence = 1;
		byte[] data = EyeProtocolPacker.createUserPassPacket(
				deviceVector.elementAt(selectId).DeviceID,
				deviceVector.elementAt(selectId).UserName,
				deviceVector.elementAt(selectId).UserPassword, new byte[1],
				OWSP_StreamType.OWSP_MODE_SETTING,
				OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence++);

		m_Output.write(data, 0, data.length);
		m_Output.flush();
	}

	private void OnReceiveDataPackage(byte[] data, int iLength) {
		// Compacts when new data would pass the end. Example: write 307000, read 306900, incoming
		// 1448 gives 308448 > 307200; the 100 unparsed bytes move to the front and the write index
		// becomes 1548 after the copy. Unparsed plus incoming bytes larger than the buffer are all
		// discarded and reported as failure.
		if ((m_DataBufWriteIndex + iLength) > 307200) {
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			if (iTan + iLength > data_Buf.length) {
				m_DataBufWriteIndex = 0;
				m_DataBufReadIndex = 0;
				Minghandler.sendEmptyMessage(1);
				return;
			}
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex += iTan;
		}
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;
		// Parses whole packets until one is incomplete, and stops early once the exchange has
		// ended.
		while (onReceive()) {
			if (!isSocket)
				return;
		}
	}

	private void OnLoginResponse(int iReadBeforeIndex) throws IOException {
		TLV_V_LoginResponse loginRespond = null;
		try {
			loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			Minghandler.sendEmptyMessage(1);
		}
		// Only while the exchange is still active does a successful login send the alarm packet
		// carrying MODE.
		if (loginRespond.result == 1) {
			Log.e("", "Login success");
			if (isSocket) {
				Log.e("", "MODE:" + MODE);
				byte[] data = EyeProtocolPacker.createAlarmControlPack(0,
						(byte) 0, (byte) MODE, (byte) 1, (byte) 0,
						m_sequence++);
				m_Output.write(data, 0, data.length);
				System.out.println("data" + data.length);
				m_Output.flush();
			}
		} else {
			Log.e("", "Login Fail");
			Minghandler.sendEmptyMessage(1);
		}
	}

	private void OnAlarmResponse(int iReadBeforeIndex) {
		TLV_V_AlarmControlResponse alarmRespond = null;
		try {
			alarmRespond = TLV_V_AlarmControlResponse.deserialize(data_Buf,
					iReadBeforeIndex);
		} catch (IOException e) {
			e.printStackTrace();
			Minghandler.sendEmptyMessage(1);
		}
		// Result 1 posts success (message 0); anything else posts failure (message 1).
		if (alarmRespond.result == 1) {
			Minghandler.sendEmptyMessage(0);
			Log.e("", "set success布防");
		} else {
			Log.e("", "set fail");
			Minghandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs on the UI thread. Case 0 records MODE for the selected group; both cases rebuild the
	 * adapter so rows redraw from fortiString, then dismiss the dialog and show a toast.
	 */
	Handler Minghandler = new Handler() {// handler
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (isSocket) {
					isSocket = false;
					fortiString[selectId] = MODE;
					adapter = new ExAdapter(ddnsProgress.this);
					exList = (ExpandableListView) findViewById(R.id.lvDynamic);
					exList.setAdapter(adapter);
					if (zoomProgressDialog != null)
						zoomProgressDialog.dismiss();
					zoomProgressDialog = null;
					Toast.makeText(ddnsProgress.this,
							getString(R.string.alarm_setsucc), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 1:
				// set fail
				if (isSocket) {
					isSocket = false;
					adapter = new ExAdapter(ddnsProgress.this);
					exList = (ExpandableListView) findViewById(R.id.lvDynamic);
					exList.setAdapter(adapter);
					if (zoomProgressDialog != null)
						zoomProgressDialog.dismiss();
					zoomProgressDialog = null;
					Toast.makeText(ddnsProgress.this,
							getString(R.string.alarm_setfail), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	};

	/**
	 * Returns true only after consuming one whole packet, so the caller keeps looping. At least 8
	 * bytes are needed to read a header.
	 */
	private boolean onReceive() {
		System.out.println("onReceive");
		if (m_DataBufReadIndex == m_DataBufWriteIndex) {
			return false;
		}
		if ((m_DataBufWriteIndex - m_DataBufReadIndex) < OWSPACKETSIZE) {
			return false;
		}
		OwspPacketHeader m_head = null;
		try {
			m_head = OwspPacketHeader.deserialize(data_Buf, m_DataBufReadIndex);
		} catch (IOException e) {
			return false;
		}
		// packet_length includes 4 bytes counted inside the 8-byte header. Values below 4 or above
		// 307196 are taken as corrupt, and all buffered bytes are dropped.
		if (m_head.packet_length < 4
				|| m_head.packet_length > data_Buf.length - OWSPACKETSIZE + 4) {
			m_DataBufReadIndex = m_DataBufWriteIndex;
			Minghandler.sendEmptyMessage(1);
			return false;
		}
		// Example: packet_length 20 needs 24 buffered bytes and leaves 16 bytes of TLV data.
		if ((m_DataBufWriteIndex - m_DataBufReadIndex) >= (OWSPACKETSIZE + m_head.packet_length - 4)) {
			int iLeft = m_head.packet_length - 4;

			TLV_HEADER header;
			// Each TLV header is read at the read index plus 8, because the index advances past
			// each record while the packet header is skipped only after the loop.
			while (iLeft > TVLHEADERSIZE) {
				try {
					header = TLV_HEADER.deserialize(data_Buf,
							m_DataBufReadIndex + OWSPACKETSIZE);
				} catch (IOException e) {
					return false;
				}
				// A record length below 0 or beyond the remaining space is taken as corrupt.
				if (header.tlv_len < 0
						|| header.tlv_len > iLeft - TVLHEADERSIZE) {
					m_DataBufReadIndex = m_DataBufWriteIndex;
					Minghandler.sendEmptyMessage(1);
					return false;
				}
				Log.i("header.tlv_type", header.tlv_type + "");
				int type = header.tlv_type;
				switch (type) {
				case 42: // login response
					try {
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
					} catch (IOException e) {
						return false;
					}
					break;
				case 342: // alarm control response
					OnAlarmResponse(m_DataBufReadIndex + OWSPACKETSIZE
							+ TVLHEADERSIZE);
					break;
				}

				// Unknown types are skipped by length. Example: with 16 bytes left, a record of
				// length 12 advances the index by 16 and ends the loop.
				m_DataBufReadIndex += (TVLHEADERSIZE + header.tlv_len);
				iLeft -= (TVLHEADERSIZE + header.tlv_len);
			}

			m_DataBufReadIndex += OWSPACKETSIZE;
			return true;
		} else {
			return false;
		}
	}

}

/*
 * Searches a device for recordings in a chosen time window and lists the results. When search is
 * tapped, the window is checked and a worker thread starts. The thread first checks the host with
 * getEVideoConn, then takes one of two routes. The IOTC route uses the device UID, and its
 * onListEvent callbacks fill recordVector2. The socket route logs in over TCP, sends one search
 * request and parses framed TLV replies into recordVector. Both routes and their watchdog timers
 * report through handler, where the shared isSocket flag keeps the socket loop running and lets
 * only the first outcome of a search reach the screen.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.obvotia.IOTCPotocal;
import cn.obvotia.IOTCPotocal.Event;
import cn.obvotia.IOTCPotocal.GETRECORD_RESP;
import cn.obvotia.IOTCPotocal.LISTEVENT_RESP;
import cn.obvotia.IOTCPotocal.OnResponseListener;
import cn.obvotia.IOTCPotocal.RECORD_PLAYCTRL_RESP;
import cn.obvotia.IOTCPotocal.SETRECORD_RESP;
import cn.obvotia.IOTCPotocal.STimeDay;

import com.tutk.sample.AVAPI.RecordFile2;
import com.video.h264.EyeProtocolPacker;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SearchPage extends Activity 
{
	/**
	 * Message codes for saleHandler: CHANNEL_ID and TYPE_ID refresh the channel and type labels
	 * after a choice in their dialogs.
	 */
	private static final int CHANNEL_ID = 4;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int TYPE_ID = 5;

	/**
	 * saleHandler message codes that DateButtonOnClickListener sends; saleHandler maps them onto
	 * DATE_DIALOG_ID and DATE_DIALOG_ID2.
	 */
	private static final int SHOW_DATAPICK = 0;
	private static final int DATE_DIALOG_ID2 = 3;
	private static final int SHOW_DATAPICK2 = 2;
	
	Animation showAction;//alpha,rotate,scale,transalte
	Animation hideAction;
	RelativeLayout channelLayout;
	RelativeLayout startTimeLayout;
	RelativeLayout endTimeLayout;
	RelativeLayout recordTypeLayout;
	private RelativeLayout searchagainlayout;
	private TextView StartTime=null;
	private TextView EndTime=null;
	private TextView channelMask2=null;
	/**
	 * Labels for the channel dialog, sized chanTotal+1 in onCreate so that index 0 can hold "All"
	 * and index i can hold channel i; mChannelId is therefore both the dialog row and the channel
	 * number.
	 */
	private String[] channels;

	/**
	 * typeId is the checked row of typeStrings; typeString is the bit mask sent in the search
	 * request, derived from typeId in saleHandler, and its default 0xff matches the default row 0.
	 */
	private int typeId = 0;
	private int typeString = 0xff;
	TextView typeText;
	private String[] typeStrings;
	
	/**
	 * Start of the search window. mMonth is 0-based as Calendar and DatePicker give it, so 1 is
	 * added wherever it is shown or sent.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMin;
	/**
	 * End of the window, with the same month convention; mChannelId 0 selects every channel.
	 */
	private int mYear2;
	private int mMonth2;
	private int mDay2;
	private int mHour2;
	private int mMin2;
	private int mChannelId;

	/**
	 * Outcome codes posted to handler by the socket parser, the IOTC callback and the watchdog
	 * timers.
	 */
	private final int SEARCHSUCC = 0;
	private final int SEARCHFAIL = 1;
	private final int SEARCHNULL = 2;

	private MyArrayAdapter adapter;
	
	ListView recordFileList = null;
	private int VIDEOCOUNT;
	/**
	 * Current screen, compared against SEARCHVIEW, LISTVIEW and PLAYVIEW by onKeyDown and
	 * SendUserPass.
	 */
	private int VIEWMODE = 0;
	private int SEARCHVIEW=1;
	private int LISTVIEW=2;
	private int PLAYVIEW=3;
	EyeDeviceInfo deviceInfo;
	/**
	 * Runs on the main thread and turns search outcomes into UI. Each case acts only while
	 * isSocket is true and clears it first. As a result, whichever of the socket loop, the IOTC
	 * callback or a watchdog timer reports first wins, and later reports of the same search are
	 * dropped.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case SEARCHSUCC:
				    if ( isSocket ) {
				    	isSocket = false;
						if(zoomProgressDialog != null) {
							zoomProgressDialog.cancel();
						}
						Toast.makeText(SearchPage.this, getString(R.string.searchss)+":"+RecordCount, Toast.LENGTH_SHORT).show();
				    
					// isUID was set by the worker thread for this search and decides which result
					// vector is listed.
					if (isUID) {
						System.out.println("isUID" + isUID);
						initListView2();
					} else
						initListView();
				} 

				break;
				case SEARCHFAIL:
					if ( isSocket ) {
						isSocket = false;
						if(zoomProgressDialog != null)
							zoomProgressDialog.cancel();
					Toast.makeText(SearchPage.this, getString(R.string.searchf), Toast.LENGTH_SHORT).show();
					}
			break;
				case SEARCHNULL:
					if ( isSocket ) {
						isSocket = false;
						if(zoomProgressDialog != null)
							zoomProgressDialog.cancel();
						Toast.makeText(SearchPage.this, getString(R.string.searchnul), Toast.LENGTH_SHORT).show();
					}
				break;
			}
		}
	};

	/**
	 * Start-time picker, opened by mDateSetListener right after a start date is chosen.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMin = minute;
			updateDisplay();
		}
	};
	/**
	 * End-time picker, opened from onCreateDialog; the end date itself comes from the start date
	 * listener.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener2 = 
		new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour2 = hourOfDay;
			mMin2 = minute;
			updateDisplay();
		}
	};

	/**
	 * Copies the chosen day into both the start and the end date fields, so the window lies within
	 * that day, then chains straight to the start-time picker.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, 
		int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			mYear2 = year;
			mMonth2 = monthOfYear;
			mDay2 = dayOfMonth;
			updateDisplay();
			new TimePickerDialog( SearchPage.this, mTimeSetListener, mHour, mMin, true).show();
		}
	};
	private DatePickerDialog.OnDateSetListener mDateSetListener2 =
		new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, 
		int monthOfYear, int dayOfMonth) {
			mYear2 = year;
			mMonth2 = monthOfYear;
			mDay2 = dayOfMonth;
			updateDisplay();
			new TimePickerDialog( SearchPage.this, mTimeSetListener2, mHour2, mMin2, true).show();
		}
	};

	/**
	 * requestWindowFeature has to run before setContentView, which happens at the end of
	 * initSearchView. deviceInfo must be present in the intent extras, because channels and the
	 * form labels are sized from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
		deviceInfo = (EyeDeviceInfo)getIntent().getSerializableExtra("deviceInfo");
		channels = new String[deviceInfo.getChanTotal()+1];		
		// Row order must match the typeId cases in saleHandler: row 0 is all types, and rows 1 to
		// 4 map to mask bits 1, 2, 4 and 8.
		typeStrings = new String[5];
		typeStrings[0] = new StringBuilder( getString( R.string.videoall) ).toString();
		typeStrings[1] = new StringBuilder( getString( R.string.videoswitch) ).toString();
		typeStrings[2] = new StringBuilder( getString( R.string.videomove) ).toString();
		typeStrings[3] = new StringBuilder( getString( R.string.videocommand) ).toString();
		typeStrings[4] = new StringBuilder( getString( R.string.videohand) ).toString();
		initSearchView(1);
	}

	/**
	 * Any id other than 1, such as 2 from onKeyDown, keeps the window chosen earlier, so returning
	 * from the list restores the form; both paths refresh the labels.
	 */
	private void setDateTime(int id) {
		// 1: first entry, reset the search range to today
		if(id==1){
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mYear2 = c.get(Calendar.YEAR);
			mMonth2 = c.get(Calendar.MONTH);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);
			mDay2 = c.get(Calendar.DAY_OF_MONTH);
			mHour = 0;
			mHour2 = 23;
			mMin = 0;
			mMin2 = 59;
		} 
		updateDisplay();
	}

	/**
	 * Writes both labels as year-month-day-hour-minute-00 with two-digit padding; for example,
	 * mMonth 2 and mDay 5 show as "-03-05-". The labels are for display only, since the search
	 * reads the m* fields directly.
	 */
	private void updateDisplay() {
		StringBuilder StarTimes = new StringBuilder();
		StarTimes.append(mYear+ "-")
				 .append(((mMonth + 1)<10)? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
				 .append((mDay<10)?"0" + mDay : mDay).append("-")
				 .append((mHour<10)?"0" + mHour : mHour).append("-")
				 .append((mMin<10)?"0" + mMin : mMin).append("-")
				 .append("00");
		StartTime.setText(StarTimes);
		/////////////////////////////////
		StringBuilder endTimes = new StringBuilder();
		endTimes.append(mYear+ "-")
				.append(((mMonth + 1)<10)? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
				.append((mDay<10)? "0" + mDay : mDay).append("-")
				.append((mHour2<10)?"0" + mHour2 : mHour2).append("-")
				.append((mMin2<10)?"0" + mMin2 : mMin2).append("-")
				.append("00");
		EndTime.setText(endTimes);		
	}

	/**
	 * The date picker is built once and then cached by Activity, so onPrepareDialog reloads the
	 * current date before each showing. DATE_DIALOG_ID2 instead shows a fresh end-time picker
	 * directly and returns no dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this,
				mDateSetListener,
				mYear, mMonth, mDay);
				break;
			case DATE_DIALOG_ID2:
				new TimePickerDialog(this, mTimeSetListener2, mHour2, mMin2, true).show();
				break;
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DATE_DIALOG_ID:
				((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	/**
	 * Last packet built by SendUserPass.
	 */
	byte[] data;
	/**
	 * Blocks the calling thread until the socket session ends, because connectSocket runs its read
	 * loop inline; it is only called from worker threads.
	 */
	private void searchRec()
	{	
		connectSocket();
	}

	OutputStream m_Output;
	InputStream m_Input;
	Socket socket;
	
	public byte[] tempBuf;
	boolean isLoginErr = false;
	/**
	 * Connects to getHost2 and the device port and sends the login packet. It then reads until
	 * isSocket is cleared, the peer closes or an error occurs. Each chunk goes to
	 * OnReceiveDataPackage, which drives the rest of the exchange from inside this loop: the login
	 * reply, the search request and the results. Any exception, including a read that sees no data
	 * for 10 s, posts SEARCHFAIL, which handler drops if a result was already shown.
	 */
	private  void connectSocket() 
	{
		System.out.println("7connectSocket");
		String host = deviceInfo.getHost2();
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(SEARCHFAIL);
			System.out.println("=======================7");
		}
		System.out.println("8connectSocket");
		try
		{
		    // Resets the reassembly indexes so that bytes left over from an earlier session are
		    // not parsed as part of this one.
		    m_DataBufWriteIndex = 0;
		    m_DataBufReadIndex = 0;
			socket = new Socket();
			// Allows 20 s to connect. Later reads give up after 10 s of silence, which also limits
			// how long a cancel waits before the loop sees isSocket cleared.
			socket.connect(new InetSocketAddress(host, deviceInfo.getPort()), 20000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10000);
			
		    m_Input = socket.getInputStream();
		    m_Output= socket.getOutputStream();			
		    SendUserPass();
		    tempBuf = new byte[1448];
		    System.out.println("9isSocket");
			// isSocket is cleared by the cancelled progress dialog or by handler once a result is
			// shown; it is tested only between reads.
			while(isSocket){
		    	int iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:"+iGetLength);
		    	if(iGetLength == -1){ 				
		    		Log.e("","data = -1");
	    		    handler.sendEmptyMessage(SEARCHFAIL);
					break;
		    	} else {
		    		OnReceiveDataPackage(tempBuf, iGetLength);
					System.out.println("9OnReceiveDataPackage");			
		    	}
		    }
		} 
		catch ( Exception e ) 
		{    	
			handler.sendEmptyMessage(SEARCHFAIL);
		}
		
		// Runs after every exit from the read loop, so the next search always opens a new
		// connection.
		try
		{		
			if ( null != socket ) 
			{
				socket.close();
				socket = null;
			}
			
			if ( null != m_Input &&  null != m_Output ) 
			{
				m_Input.close();
				m_Output.close();	
			}
		} 
		catch ( IOException e ) 
		{
			e.printStackTrace();
			handler.sendEmptyMessage(SEARCHFAIL);
		}
	}
	
	/**
	 * Builds the login packet from the deviceInfo credentials. The stream type is VOD only in
	 * PLAYVIEW; otherwise the mode-setting type is used, as the search form needs. Each packet
	 * takes the next m_sequence number.
	 */
	private void SendUserPass() throws IOException
	{	
    	if ( VIEWMODE ==PLAYVIEW ) 
    	{
    		data = EyeProtocolPacker.createUserPassPacket(deviceInfo.getDeviceInfo(),deviceInfo.getUser(),
  			  	deviceInfo.getPassword(),new byte[]{1}, OWSP_StreamType.OWSP_STREAM_VOD, OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence++);
    		
    	} else {
    		data = EyeProtocolPacker.createUserPassPacket(deviceInfo.getDeviceInfo(),deviceInfo.getUser(),
      			  	deviceInfo.getPassword(),new byte[]{1}, OWSP_StreamType.OWSP_MODE_SETTING, OWSP_StreamDataType.OWSP_VIDEO_DATA,m_sequence++);
    	}
	
    	m_Output.write(data, 0, data.length);
		m_Output.flush();
	}
	
	/**
	 * Reassembly buffer: bytes from m_DataBufReadIndex up to m_DataBufWriteIndex have been
	 * received but not yet parsed.
	 */
	private byte[] data_Buf = new byte[300*1024];
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0 ;
	private final int MAXSIZE = 10*1024;
	
	/**
	 * Appends one received chunk and parses every complete packet in the buffer. If the chunk
	 * would run past the end, the unparsed bytes are moved to the front first. For example, with
	 * read index 306900, write index 307000 and 1448 new bytes on the 307200-byte buffer, the 100
	 * pending bytes move to 0, the chunk lands at 100, and the write index becomes 1548.
	 */
	private void OnReceiveDataPackage(byte[] data,int iLength)
	{
	    //检测并整理缓冲区，以便继续放入数据		
	    if ( m_DataBufWriteIndex + iLength > data_Buf.length ) //缓冲区放不下，必须整理缓冲区空间
	    {
	        int iTan = m_DataBufWriteIndex-m_DataBufReadIndex ;//记录剩余数据的长度，以便下一步整理			
	        System.arraycopy( data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan );//把这部分数据拷贝到缓冲区最前边 
	        //是缓冲区可写入的字节数增加，可以写入接收数据了
	        m_DataBufWriteIndex = 0 ;
	        m_DataBufReadIndex = 0;
	        m_DataBufWriteIndex += iTan ;//扣除剩余数据的长度，模拟数据空的时候的情形
	    }
	    //复制刚才接收的数据到缓冲区
	    System.arraycopy( data, 0, data_Buf, m_DataBufWriteIndex, iLength );		        
	    //更改缓冲区尾部指针
	    m_DataBufWriteIndex += iLength ;
	    //接收缓冲区的数据
	    while(onReceive())
	    {
	    	// Stops parsing once handler has ended the search, even if more packets are buffered.
	    	if(!isSocket)
	    		break;
	    }
	}
	
	/**
	 * iReadBeforeIndex is the offset of the TLV payload. A result of 1 sends the search request
	 * unless one was already sent this session; any other result reports failure.
	 */
	private void OnLoginResponse(final int iReadBeforeIndex) throws IOException 
	{
		TLV_V_LoginResponse loginRespond = null;
        try
        {
        	loginRespond = TLV_V_LoginResponse.deserialize(data_Buf,iReadBeforeIndex);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
    	    handler.sendEmptyMessage(SEARCHFAIL);
        }
		if(loginRespond.result == 1 )
		{
			Log.e("","Login success");
			if ( isSocket && !hasSendRequest) 
				SerachRecordRequest();
		} else {
			Log.e("","Login Fail");
		    handler.sendEmptyMessage(SEARCHFAIL);
		}
		
	}	
	
	private boolean hasSendRequest = false;//防止搜索操作多次执行
	/**
	 * Sequence number stamped on each outgoing packet and incremented after use.
	 */
	private int m_sequence = 1;
	/**
	 * Sizes in bytes of the OWSP packet header and of each TLV header.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	/**
	 * Parses one packet at the read index. It returns true after consuming the packet, so the
	 * caller loops on to the next one. It returns false when fewer bytes than a whole packet are
	 * buffered or a header fails its checks, and leaves the rest for the next chunk. packet_length
	 * counts 4 of the 8 header bytes plus the body, so the body is packet_length-4 bytes and the
	 * whole packet is OWSPACKETSIZE+packet_length-4.
	 */
	private boolean onReceive()
	{
		if ( m_DataBufReadIndex != m_DataBufWriteIndex && m_DataBufWriteIndex - m_DataBufReadIndex >=OWSPACKETSIZE )
		{
			OwspPacketHeader m_head = null;
			try
			{
				m_head = OwspPacketHeader.deserialize(data_Buf,m_DataBufReadIndex);
			} catch (IOException e) {
				return false;
			}
			// Rejects a length that could never fit the buffer, rather than waiting forever for
			// bytes that cannot arrive.
			if ( m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE )
			{
				return false;
			}
			if ( m_DataBufWriteIndex - m_DataBufReadIndex >= OWSPACKETSIZE+m_head.packet_length-4) 
			{
				int iLeft = m_head.packet_length-4;	
				// Walks the TLVs in the body. The TLV header is read at read index + 8 because the
				// read index moves past each TLV as it goes, while the packet header is skipped
				// only at the end. For example, a 36-byte body holding TLVs of 4+20 and 4+8 takes
				// iLeft from 36 to 12 to 0, and the read index moves 24, then 12, then 8: 44 bytes
				// in all.
				while ( iLeft > TVLHEADERSIZE  )
				{
					TLV_HEADER header;
					try
					{
						header = TLV_HEADER.deserialize(data_Buf,m_DataBufReadIndex+OWSPACKETSIZE);
					} catch (IOException e) {
						return false;
					}
					// A TLV longer than the rest of the body stops parsing of this packet.
					if ( header.tlv_len < 0 || header.tlv_len > iLeft - TVLHEADERSIZE )
					{
						return false;
					}
					try
					{
						// 42 is handled as the login reply, and 334 and 335 as the search summary
						// and one file entry. Replies 39 and 40 also trigger the search request if
						// none has been sent yet.
						switch ( header.tlv_type ) 
						{
							case 42:
								// The payload starts after the packet header and this TLV's own
								// header.
								OnLoginResponse( m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE );
							    System.out.println("TLV_T_LOGIN_RSP登陆请求应答42");
								break;
							case 39:
								if ( isSocket && !hasSendRequest) 
									SerachRecordRequest();
								break;
							case 40:
								if ( isSocket && !hasSendRequest) 
									SerachRecordRequest();
								break;
							case 334:
								SerachRecordResponse(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE );
								break;
							case 335:
								GetRecordFileInfo(m_DataBufReadIndex + OWSPACKETSIZE + TVLHEADERSIZE);
								break;
								default:
									break;
						}//switch..
					} catch (IOException e) {
						return false;
					}
					m_DataBufReadIndex += TVLHEADERSIZE+header.tlv_len;
					iLeft -= TVLHEADERSIZE ;
					iLeft -= header.tlv_len;
				}//while...			
				m_DataBufReadIndex += OWSPACKETSIZE ;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets bit n-1 for each channel n: {1, 3} gives 1 + 4 = 5, and channels 1 to 4 give 15. Any
	 * channel below 1 returns -1 at once, which has every bit set.
	 */
	private static long getChannelMask(int[] channel)
	{		
		long sum = 0;
		for ( int i=0; i<channel.length; i++ )
		{
			if ( channel[i] < 1)
			{
				sum = -1L;
				return sum;				
			}
			sum += (long)Math.pow(2, channel[i]-1);
		}	
		System.out.println("转化后" + sum);
		return sum;
	}
	
	/**
	 * Sends the search request for this session. hasSendRequest is set first, so later 39, 40 or
	 * 42 replies cannot send it again. The 0-based months are converted to 1-based, and mChannelId
	 * 0 expands to the full channel list 1..chanTotal while any other value searches just that
	 * channel. The mask is cast to int before packing.
	 */
	public void SerachRecordRequest() throws IOException
    {  
    	hasSendRequest = true;
    	OWSP_DateTime startTime = new OWSP_DateTime();
    	OWSP_DateTime endTime = new OWSP_DateTime();
    	startTime.m_year = mYear;
		startTime.m_month = mMonth+1;
		startTime.m_day = mDay;
		startTime.m_hour =mHour;
		startTime.m_minute=mMin;
		
    	endTime.m_year = mYear2;
		endTime.m_month = mMonth2+1;
		endTime.m_day = mDay2;
		endTime.m_hour =mHour2;
		endTime.m_minute=mMin2;
    	
    	int []channelArr;
    	if(mChannelId==0){
    		channelArr = new int[deviceInfo.getChanTotal()];
    		for(int i=0;i<deviceInfo.getChanTotal();i++){
    			channelArr[i]=i+1;
    		}   		
    	}else{
    		channelArr = new int[]{mChannelId};
    	}
    	byte[] data = EyeProtocolPacker.createSearchRecordReqPack(0,
    			(int)getChannelMask(channelArr),
    			typeString, 
    			0, 10, 
    			startTime,
    			endTime, 
    			m_sequence++);
    	
		m_Output.write(data, 0, data.length);
		m_Output.flush();
    }
	/**
	 * Reads the summary reply. A result of 1 stores the file count in RecordCount, which
	 * GetRecordFileInfo counts toward, and a count of 0 reports an empty search at once. The count
	 * is taken as its low byte, so it ranges from 0 to 255.
	 */
	public void SerachRecordResponse(int iReadBeforeIndex) 
	{
		TLV_V_SearchFileResponse channel_res = null;
		try
		{
			channel_res = TLV_V_SearchFileResponse.deserialize(data_Buf,iReadBeforeIndex);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		byte result = channel_res.result;
		int  count = Integer.parseInt(Integer.toString(channel_res.count & 0x00ff));
		byte reserve = channel_res.reserve;		
		Log.e( "搜索结果", result+"" );
		Log.e( "搜索count", count+"" );
		Log.e( "搜索reserve", reserve+"" );
		
		if ( result == 1 ) 
		{
			Log.e( "搜索录像数", count+"" );
			RecordCount = count;		
			if ( RecordCount <= 0 ) 
			{
				 handler.sendEmptyMessage(SEARCHNULL);
			}
		} else {
		    handler.sendEmptyMessage(SEARCHFAIL);
			Log.e( "搜索录像", "失败" );
		}
	}
	
	/**
	 * Number of results expected, set by the socket summary reply or summed over IOTC event
	 * batches.
	 */
	private int RecordCount=0;
	/**
	 * recordVector holds the socket results and recordVector2 the IOTC results; isUID decides
	 * which one is listed and opened.
	 */
	private Vector<RecordFile> recordVector=new Vector<RecordFile>();
	private Vector<RecordFile2> recordVector2 = new Vector<RecordFile2>();
	RecordFile E_file=new RecordFile();
	/**
	 * Copies one file entry, with its start and end times, into a RecordFile and appends it.
	 * SEARCHSUCC is posted when the list size equals RecordCount, so the list appears as soon as
	 * the announced number of files has arrived.
	 */
	public void GetRecordFileInfo(int iReadBeforeIndex )
	{
		OWSP_DateTime startTime = new OWSP_DateTime();
    	OWSP_DateTime endTime = new OWSP_DateTime();
		TLV_V_FileInfo channel_res = null;	
		try
		{
			channel_res = TLV_V_FileInfo.deserialize(data_Buf, iReadBeforeIndex);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		String   fileName    = new String(channel_res.fileName);
		int      deviceId    = channel_res.deviceId;
		int     length      = channel_res.length;
		int     frames      = channel_res.frames;
		startTime.m_year  = channel_res.Sm_year;
		startTime.m_month  = channel_res.Sm_month;
		startTime.m_day  = channel_res.Sm_day;
		startTime.m_hour  = channel_res.Sm_hour;
		startTime.m_minute  = channel_res.Sm_minute;
		startTime.m_second  = channel_res.Sm_second;
		startTime.m_microsecond  = channel_res.Sm_microsecond;
		
		endTime.m_year  = channel_res.Em_year;
		endTime.m_month  = channel_res.Em_month;
		endTime.m_day  = channel_res.Em_day;
		endTime.m_hour  = channel_res.Em_hour;
		endTime.m_minute  = channel_res.Em_minute;
		endTime.m_second  = channel_res.Em_second;
		endTime.m_microsecond  = channel_res.Em_microsecond;
		byte channel   	= channel_res.channel;
		//去掉字符串留下的\0
		int index = fileName.indexOf(0);
		if (index != -1) {
		fileName   = fileName.substring(0,index);
		}
		
		RecordFile file = new RecordFile();
		file.fileName = fileName;
		file.deviceId = deviceId;
		file.length = length;
		file.frames = frames;
		file.startTime = startTime;
		file.endTime = endTime;
		file.channel = channel;
		recordVector.add(file);
		if(recordVector.size()==RecordCount){
			handler.sendEmptyMessage(SEARCHSUCC);
		}
	}
	
	
	
	boolean move=true;
	private boolean isFirst= true;
	/**
	 * uid true labels rows channel:1 to channel:number. uid false, which the form uses, puts "All"
	 * at index 0 and channel:i at index i to match mChannelId, and fills the existing array, which
	 * must hold number entries.
	 */
	public void getChannels(int number,boolean uid) {
		if (uid) {
			channels = new String[number];
			for (int i = 0; i < number; i++) {
				channels[i] = "channel:" + (i+1);

			}
		} else {
			for (int i = 0; i < number; i++) {
				if (i == 0) {
					channels[i] = "All";
				} else
					channels[i] = "channel:" + i;
			}
		}

	}

	class searchFliesagainOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			searchagainlayout.startAnimation(hideAction);
			searchagainlayout.setVisibility(View.GONE);
			searchagainlayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Rebuilds the form and rebinds every widget, because the list view replaced the content; id
	 * is passed on to setDateTime. The labels show the current mChannelId and typeId, so choices
	 * survive a return from the list.
	 */
	private void initSearchView(int id){
		setContentView(R.layout.searchpage);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		searchagainlayout = (RelativeLayout)findViewById(R.id.searchagainlayout);
		StartTime=(TextView)findViewById(R.id.startTime2);
		EndTime=(TextView)findViewById(R.id.endTime2);
		Button searchFlie=(Button)findViewById(R.id.searchFlies2);
		getChannels(deviceInfo.getChanTotal()+1,false);
		searchFlie.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				System.out.println("1");
				// Compares start and end field by field from year down to minute and refuses a
				// start later than the end. An equal start and end passes.
				if(mYear>mYear2){
					Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
					return;
				}else if(mMonth>mMonth2&&mYear==mYear2){
					Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
					return;
				}else if(mDay>mDay2&&mMonth==mMonth2&&mYear==mYear2){
					Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
					return;
				}else if(mHour>mHour2&&mMonth==mMonth2&&mYear==mYear2&&mDay==mDay2){
					Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
					return;
				}else if(mMin>mMin2&&mHour==mHour2&&mMonth==mMonth2&&mYear==mYear2&&mDay==mDay2){
					Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					System.out.println("2");
					// The dialog can be cancelled; cancelling clears isSocket, which ends the
					// socket loop after its current read and makes handler drop any later outcome.
					zoomProgressDialog = ProgressDialog.show(SearchPage.this, getText(R.string.wait),
							getString(R.string.searching), true, true);
					zoomProgressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
					
					public void onCancel(DialogInterface arg0) 
					{
						isSocket = false;
						if ( iotc != null ) {
				    	    Log.e("", "search cancel");
						}
					}
				});
				// Set before the thread starts so the route checks and the read loop see an active
				// search.
				isSocket = true;
				System.out.println("3");
				new Thread(){
					@Override
					public void run() {
							Looper.prepare();
							System.out.println("4");
							String host = deviceInfo.getHost();
							System.out.println(host.toString());
							// The host is first checked with getEVideoConn. The reply decides the
							// route: an unknown domain or no reply takes IOTC with the record's
							// UID if it holds one, else the direct socket; offline or
							// limited devices fail at once, and devices that report "support" with
							// a UID in field 6 use IOTC. Any other reply takes the relay host in
							// field 1 for the socket.
							boolean isEVideo=getEVideoConn.setVideoInfo(deviceInfo.getHost());
							System.out.println("4:"+isEVideo);
							if(isEVideo){
								String[] eVideoInfo = getEVideoConn.getVideoInfo();
								if (eVideoInfo[0].equals("domainnotexist")) {
									System.out.println("eVideoInfo[0]"+eVideoInfo[0]);
									isUID = deviceInfo.getUID() != null && deviceInfo.getUID().length() > 0;
								} else if (eVideoInfo[0].equals("offline")
										|| eVideoInfo[0].equals("limiteddevice")) {
									System.out.println("eVideoInfo[0]"+eVideoInfo[0]);
									handler.sendEmptyMessage(SEARCHFAIL);
									return;
								} else {
									if (eVideoInfo[5].equals("support")
											&& eVideoInfo[6].length() > 0) {
										deviceInfo.setUID(eVideoInfo[6]);
										System.out.println("eVideoInfo[5]"+eVideoInfo[5]);
										isUID = true;
									} else {
										deviceInfo.setHost2(eVideoInfo[1]);
										isUID = false;
									}
								}
							}else{
								isUID = deviceInfo.getUID() != null && deviceInfo.getUID().length() > 0;
							}
							System.out.println("5:"+isSocket);
							if (isSocket) {
								System.out.println("6:"+isUID);
								if (isUID) {
								 // isFirst makes the first event batch replace RecordCount rather
								 // than add to it.
								 isFirst = true;
								 recordVector2.clear();
									System.out.println("7:"+isUID);
									// One-minute watchdog: if the search is still active by then,
									// it reports success or failure by whether any events arrived.
									final Timer timer = new Timer();
									timer.schedule(new TimerTask() {  
										@Override
										public void run() {
											if (!isSocket) {
												timer.cancel(); 
												System.out.println("isSocket"+isSocket);
											} else {
												System.out.println("8:"+recordVector2.size());
												if (recordVector2.size() <= 0) {
													handler.sendEmptyMessage(SEARCHFAIL);
												} else {
													handler.sendEmptyMessage(SEARCHSUCC);
												}
												timer.cancel();
											}
										}
									}, 1*60*1000);
									isSocket = true;
									// The IOTC channel is 0-based, but mChannelId 0 means "All"
									// here. So "All" and channel 1 both map to channel 0. The
									// form keeps mChannelId as chosen.
									int channel = mChannelId-1;
									System.out.println("mChannelId" + channel);
									if(channel<0){
										channel=0;
									}
									iotc = new IOTCPotocal(deviceInfo.getUID(),
											channel, "admin",
											deviceInfo.getPassword(), new OnResponse());
									// A failed init reports failure and stops the watchdog, so no
									// second outcome follows.
									if (iotc.init() == false) {
										System.out.println("9:"+iotc.init());
										handler.sendEmptyMessage(SEARCHFAIL);
										if (timer != null) {
											timer.cancel();
										}
									} else {
										System.out.println("10:"+isSocket);
										if(isSocket){
									        // The formatter's zone is GMT, whose raw offset is 0,
									        // so time is 0 and both ends of the window move back 8
									        // hours; onListEvent adds the 8 hours back to each
									        // event time.
									        Date nowTime = new Date();
											SimpleDateFormat dateFormat = new SimpleDateFormat(
													"EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);    
													dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); 
													dateFormat.format(nowTime);
													int time=dateFormat.getTimeZone().getRawOffset()/3600000;
													Log.e("", "时差:"+time);
													Calendar c = Calendar.getInstance();
													c.set(mYear, mMonth, mDay, mHour,
															mMin, 0);
													c.add(Calendar.HOUR_OF_DAY, -(8-time));
													STimeDay start = new STimeDay(c);
													Calendar c2 = Calendar.getInstance();
													// Second 59 keeps the whole last chosen minute
													// inside the window.
													c2.set(mYear2, mMonth2, mDay2, mHour2,
															mMin2, 59);
													c2.add(Calendar.HOUR_OF_DAY, -(8-time));
													STimeDay end =new STimeDay(c2);
													// Requests all events in the window; replies arrive
													// in OnResponse.onListEvent.
													iotc.listEvents(channel, start, end,
															Event.EVENT_ALL,
															Event.STATUS_UNREAD);
										}
									}
								} else {
									// Clearing the list and hasSendRequest lets this session send
									// its own request and count only its own files against
									// RecordCount.
									recordVector.clear();
									isSocket = true;
									hasSendRequest = false;
									searchRec();
									System.out.println("searchRec()");
									// searchRec returns only after the socket loop ends, so this
									// timer starts afterwards. It runs at once and then every 10
									// s, and its sixth run, about 50 s later, reports by whether
									// any file arrived.
									final Timer timer = new Timer();
									getChannelTime=0;
									timer.schedule(new TimerTask() {  
										@Override
										public void run() {
											if (!isSocket) {
												timer.cancel(); 
											}
											getChannelTime++;
											if (getChannelTime == 6) {
												if (recordVector.size() <= 0) {
													handler.sendEmptyMessage(SEARCHFAIL);
												} else {
													handler.sendEmptyMessage(SEARCHSUCC);
												}
												timer.cancel();
											}
										}
									}, 0, 10000);
								}
							}
						}
					}.start();
				}
			}
		});
		channelMask2=(TextView)findViewById(R.id.channelMask2);
		
		// Needs channels filled by the getChannels call above, with mChannelId inside its range.
		channelMask2.setText(channels[mChannelId]);
		typeText=(TextView)findViewById(R.id.recordtypetext);
		typeText.setText(typeStrings[typeId]);
		setDateTime(id);

		//new 动画样式
		showAction = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		showAction .setDuration(500);
		hideAction = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		hideAction.setDuration(500);

		channelLayout = (RelativeLayout)findViewById(R.id.channellayout);
		startTimeLayout = (RelativeLayout)findViewById(R.id.starttimelayout);
		endTimeLayout = (RelativeLayout)findViewById(R.id.endtimelayout);
		recordTypeLayout = (RelativeLayout)findViewById(R.id.recodrtype);

		channelLayout.setOnClickListener(new ChannelOnClickListener());
		startTimeLayout.setOnClickListener(new DateButtonOnClickListener());
		endTimeLayout.setOnClickListener(new DateButtonOnClickListener());
		recordTypeLayout.setOnClickListener(new TypeOnClickListener());
		
		// Marks the form screen, so onKeyDown passes the back key to the default behaviour.
		VIEWMODE = SEARCHVIEW;
	}
	/**
	 * The adapter is built over recordVector2 itself, so onListEvent's notifyDataSetChanged shows
	 * batches that arrive after the list is already on screen.
	 */
	protected void initListView2() {
		int size = recordVector2.size();
		recordFileList = new ListView(this);
		ArrayList<String> arrayList =new ArrayList<String>();
		for(int i=0;i<size;i++)
		{
			arrayList.add(new String(recordVector2.get(i).stTimeDay.toString()));
		}
		adapter = new MyArrayAdapter(this, R.layout.recordlistitem, recordVector2);
		recordFileList.setAdapter(adapter);
		recordFileList.setOnItemClickListener(new ReListOnclick());
		setContentView(recordFileList);
		VIEWMODE=	LISTVIEW;
	}
	/**
	 * Rows are listed by file name in recordVector order, so a row position is also the vector
	 * index that ReListOnclick reads.
	 */
	private void initListView() {
		
		int size = recordVector.size();
		recordFileList = new ListView(this);
		ArrayList<String> arrayList =new ArrayList<String>();
		for(int i=0;i<size;i++)
		{
			arrayList.add(new String(recordVector.elementAt(i).fileName));
		}
		recordFileList.setAdapter(new ArrayAdapter<String>(this, R.layout.listtext, arrayList));
		recordFileList.setOnItemClickListener(new ReListOnclick());
		setContentView(recordFileList);
		VIEWMODE=	LISTVIEW;
	}
	private int listItem = 0 ;	
	/**
	 * Opens RecordPlay for the tapped row. The route of the search (isUID) decides whether the row
	 * is read from recordVector2 or from recordVector.
	 */
	class ReListOnclick implements AdapterView.OnItemClickListener {

		/**
		 * For IOTC results it passes the RecordFile2, the UID and the IOTC session info; for
		 * socket results it passes the file name and the RecordFile. The casts require each entry
		 * to be Serializable to fit in the intent.
		 */
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			SearchPage.this.listItem = arg2;
			boolean isUID = false;
			String fileName = null;
			if (SearchPage.this.isUID) {
				isUID = true;
				fileName = recordVector2.elementAt(listItem).stTimeDay
						.toString();
			} else
				fileName = recordVector.elementAt(listItem).fileName;

			Intent intent = new Intent(SearchPage.this, RecordPlay.class);
			intent.putExtra("isUID", isUID);
			intent.putExtra("recordName", deviceInfo.getName());
			if (isUID) {
				intent.putExtra("recordFile", (Serializable) recordVector2.elementAt(listItem));
				intent.putExtra("UID", deviceInfo.getUID());
				intent.putExtra("tutkinfo", iotc.getTutkInfo());
			} else {
				intent.putExtra("fileName", fileName);
				intent.putExtra("recordFile", (Serializable) recordVector.elementAt(listItem));

			}
			startActivity(intent);
		}
	}

	
	////for 播放页面
	private  Button LuxplayButton;
	private  Button LuxstopButton;
	private  Button LuxkuaijinButton;
	private  Button LuxkuaituiButton;
	
	int kuanjinId = 0;
	int kuaituiId = 0;
	
	private int LuxMODE = 0;//0播放 1停止 2暂停 3快进 4快退	
	private final int LuxPLAYING = 0; 
	private final int LuxSTOP = 1;
	private final int LuxPAUSE = 2;	
	private final int LuxKUAIJIN = 3;	
	private final int LuxKUAITUI = 4;
	private boolean LuxplayIng = true;
	
	private luxiangButtonListener Listener = null;
	TextView recordName;
	private EyeVideoView mFocusVideoView=null;
	EyeSetting mSetting;
	
	private void initPlayView(){
		setContentView(R.layout.recordplay);
		VIEWMODE = PLAYVIEW;
		mFocusVideoView=(EyeVideoView)findViewById(R.id.luxiangPlay);
		LuxplayButton = (Button)findViewById(R.id.csplay);
		LuxstopButton = (Button)findViewById(R.id.cs_stop);
		LuxkuaijinButton = (Button) findViewById(R.id.cs_right);
		LuxkuaituiButton = (Button) findViewById(R.id.cs_left);
		Listener = new luxiangButtonListener();	
		LuxplayButton.setOnClickListener(Listener);  
		LuxstopButton.setOnClickListener(Listener);
		LuxkuaijinButton.setOnTouchListener(Listener);
		LuxkuaituiButton.setOnTouchListener(Listener);
		recordName=(TextView)findViewById(R.id.recorename);
		onChanPlay(deviceInfo.getName(),0);
	}
	
	public void onChanPlay(String record,int chan) {
		updateRecord(record);
		SourceIdent ident = getSettingIdent((byte) chan);
		if (ident != null) {
			String title = ident.getTitle();
			setTitle(title);
			requestSourceFocus(ident);
		}
	}
	public void updateRecord(String record) {
		mSetting = new EyeSetting(this);
		mSetting.setDeviceInfo(record);
	}
	//for 播放页面
	public SourceIdent getSettingIdent(byte chanIndex) {
		SourceIdent ident = mSetting.getSettingIdent(chanIndex);
		return ident;
	}
	//for 播放页面
	public void requestSourceFocus(SourceIdent ident) {
		GlobalUtil.recorFile = recordVector.elementAt(listItem);
		mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_VOD,OWSP_StreamDataType.OWSP_VIDEO_DATA,true,null, 1,false,null);
		
	}
	private class ButtonOnClick implements  DialogInterface.OnClickListener
	{
		/**
		 * Only non-negative values are list rows; the dialog buttons report negative values and
		 * are ignored here.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			if(whichButton >= 0)
			{
				// The row is stored as it is, since channels index 0 is "All" and index i is
				// channel i.
				mChannelId = whichButton ;
				Message msg = new Message();
				msg.what = CHANNEL_ID;
				saleHandler.sendMessage(msg);
				dialog.cancel();		
			}
		}
	}

	private class luxiangButtonListener implements View.OnClickListener,View.OnTouchListener
	{
		public void onClick(View v) {
			if(v == LuxplayButton)//播放/暂停
			{
				if(LuxMODE == LuxPLAYING)//播放状态-》暂停状态
				{
					LuxMODE = LuxPAUSE;
					LuxplayButton.setBackgroundResource(R.drawable.csplay);
					System.out.println("mode  == pause");
				}
				else if(LuxMODE == LuxPAUSE)//暂停状态-》播放状态
				{
					LuxMODE = LuxPLAYING;
					LuxplayButton.setBackgroundResource(R.drawable.cspause);
					System.out.println("mode == playing ");
				}
				else if(LuxMODE == LuxSTOP)//停止状态——》播放状态
				{
					LuxplayIng = true;
					LuxMODE = LuxPLAYING;
					LuxplayButton.setBackgroundResource(R.drawable.cspause);
				}
			}
			else if(v == LuxstopButton)//stop(没有发送的代码)
			{
				LuxplayIng = false;
				LuxMODE = LuxSTOP;
				LuxplayButton.setBackgroundResource(R.drawable.csplay);
				LuxkuaijinButton.setBackgroundResource(R.drawable.moveright);
				LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft);
			}
		}

		public boolean onTouch(View v, MotionEvent event) {
			int eventId = event.getAction();
			switch (eventId) {
			case MotionEvent.ACTION_DOWN:
				downAction(v);
				break;
			case MotionEvent.ACTION_UP:
				upAction(v);
				break;
			}
			return false;
		}
	}
	private void downAction(View v) {	
	}

	private void upAction(View v) {
		if(v == LuxkuaijinButton)
		{
			if ( kuanjinId == 0  && move) {
			
			move = false; 
			kuanjinId = 1;
			LuxkuaijinButton.setBackgroundResource(R.drawable.moveright1);		

			}else if (kuanjinId == 1 && !move) {
				move = true;
				kuanjinId = 0;
				LuxkuaijinButton.setBackgroundResource(R.drawable.moveright);		
			}
		}
		else if(v == LuxkuaituiButton)
		{
			if ( kuaituiId == 0  && move) {
				
				move = false; 
				kuaituiId = 1;

				LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft1);
				}else  if (kuaituiId == 1 && !move) {
					move = true;
					kuaituiId = 0;
					LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft);
				}
		}
	}
	private void updataRecordRname()
	{
		if(recordName!=null)
		{
			if(VIEWMODE == PLAYVIEW)
			{
				recordName.setText(recordVector.elementAt(listItem).fileName);//正在播放录像名
			    
				recordName.setVisibility(View.VISIBLE);//录像名显示
			}
			else
			{
				recordName.setVisibility(View.GONE);				
			}
		}
	}
	
	/////////////////////////////////for searchfly
	class SearchFlieOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if(mYear>mYear2){
				Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
				return;
			}else if(mMonth>mMonth2&&mYear==mYear2){
				Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
				return;
			}else if(mDay>mDay2&&mMonth==mMonth2&&mYear==mYear2){
				Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
				return;
			}else if(mHour>mHour2&&mMonth==mMonth2&&mYear==mYear2&&mDay==mDay2){
				Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
				return;
			}else if(mMin>mMin2&&mHour==mHour2&&mMonth==mMonth2&&mYear==mYear2&&mDay==mDay2){
				Toast.makeText(SearchPage.this, getString(R.string.daterror), Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				zoomProgressDialog = ProgressDialog.show(SearchPage.this, getText(R.string.wait),
						getString(R.string.searching), true);

				new Thread(){
					@Override
					public void run() {
						isSocket = true;
						hasSendRequest=false;
						System.out.println("searchRec()1");
						searchRec();
						System.out.println("searchRec()2");
					}
				}.start();
				final Timer timer=new Timer();
				getChannelTime=0;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if(!isSocket){
							timer.cancel();
						}
						getChannelTime++;
						if(getChannelTime==6){
							if(recordVector.size()<=0){
								handler.sendEmptyMessage(SEARCHFAIL);
							}else{
								handler.sendEmptyMessage(SEARCHSUCC);
							}
							timer.cancel();
						}
					}
				}, 0, 10*1000);
			}
		}
	}

	class VideoItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if(position==0)
				VIDEOCOUNT=0;
			else if(position==1)
				VIDEOCOUNT=1;
			else if(position==2)
				VIDEOCOUNT=4;
			else if(position==3)
				VIDEOCOUNT=8;
			else if(position==4)
				VIDEOCOUNT=16;
			else if(position==5)
				VIDEOCOUNT=32;
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	}
	private int getChannelTime = 0;
	
	class ChannelOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// A single-choice list with the current mChannelId checked; the two buttons have empty
			// labels and share the listener class, which ignores them.
			ButtonOnClick choiceListener= new ButtonOnClick();
			new AlertDialog.Builder(SearchPage.this).setTitle(getResources().getText(R.string.channelMask))
			.setSingleChoiceItems(
			channels,
			mChannelId,choiceListener)
			.setPositiveButton("", new ButtonOnClick())
			.setNegativeButton("", new ButtonOnClick()).show();
		}
	}
	

	private class TypeOnClick implements  DialogInterface.OnClickListener
	{
		/**
		 * As in ButtonOnClick, only rows count; the label and the mask are updated through
		 * saleHandler.
		 */
		public void onClick(DialogInterface dialog, int whichButton) {
			if(whichButton >= 0)
			{
				typeId = whichButton ;
				Message msg = new Message();
				msg.what = TYPE_ID;
				saleHandler.sendMessage(msg);
				dialog.cancel();		
			}
		}
	}
	class TypeOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			new AlertDialog.Builder(SearchPage.this)
			.setTitle(getString(R.string.videotype))
			.setSingleChoiceItems(typeStrings, typeId, new TypeOnClick())
			.setPositiveButton("", new TypeOnClick())
			.setNegativeButton("", new TypeOnClick()).show();
		}
	}
	
	////////////////////////////////////////
	class DateButtonOnClickListener implements View.OnClickListener {
		/**
		 * The start layout opens the date picker, which then chains to the start time; the end
		 * layout opens the end-time picker.
		 */
		public void onClick(View v) {
			Message msg = new Message();
			if(v==startTimeLayout) 
				msg.what = SHOW_DATAPICK;			
			else if(v==endTimeLayout)
				msg.what = SHOW_DATAPICK2;
			saleHandler.sendMessage(msg);
		}
	}
	/**
	 * Main-thread handler for form updates. TYPE_ID turns the chosen row into a one-bit mask: rows
	 * 1 to 4 give 1, 2, 4 and 8, and row 0 gives 0xff for all types.
	 */
	Handler saleHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DATAPICK:
					showDialog(DATE_DIALOG_ID);
				break;
				case SHOW_DATAPICK2:
					showDialog(DATE_DIALOG_ID2);
				break;			
				case CHANNEL_ID:
					channelMask2.setText(channels[mChannelId]);
					break;
				case TYPE_ID:
					switch ( typeId ) 
					{
						case 0:
							typeString = 0xff;
							break;
						case 1:
							typeString = 1;
							break;
						case 2:
							typeString = 2;
							break;
						case 3:
							typeString = 4;
							break;
						case 4:
							typeString = 8;
							break;
					}
							typeText.setText(typeStrings[typeId]);
					break;
		    }
		}
	};
	
	private ProgressDialog zoomProgressDialog = null;
	private boolean isSocket = false;
	private IOTCPotocal iotc;
	private boolean isUID;
	/**
	 * Back on the list returns to the form with id 2, so the chosen window is kept; on the form it
	 * falls through to the default behaviour.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(VIEWMODE ==	LISTVIEW)
			{
				initSearchView(2);
				return true;
			}
			else if(VIEWMODE ==	PLAYVIEW)//录像播放界面
			{
				mFocusVideoView.stopSource();
				initListView();
				
				return true;
			}	
			
		}
		
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Listener handed to IOTCPotocal; only onListEvent changes state, and the other callbacks just
	 * log their replies.
	 */
	class OnResponse implements OnResponseListener {

		@Override
		public void onGetRecord(String uid, GETRECORD_RESP resp) {
			Log.i("onGetRecord", resp.toString());
		}

		@Override
		public void onListEvent(String uid, LISTEVENT_RESP resp) {
			// While the search is active, each reply closes the IOTC session and converts every
			// event into a RecordFile2 for recordVector2.
			Log.i("onListEvent", resp.toString());
			if (isSocket) {
			iotc.close();
			if (resp.events.length > 0) {
					if (isFirst) {
						recordVector2.clear();
						RecordCount =resp.events.length;
						isFirst = false;
					} else
						RecordCount = RecordCount + resp.events.length;
				for (int i = 0; i < resp.events.length; i++) {
					RecordFile2 file = new RecordFile2();
					file.channel = resp.channel;
					file.command = 0x10;
					file.even = resp.events[i];
					file.Param = 0;
					STimeDay time = resp.events[i].time;
					Calendar c = Calendar.getInstance();
					c.set(time.year, time.month - 1, time.day, time.hour,
							time.minute, time.second);
					// Adding 8 hours undoes the shift applied to the request window, so listed
					// times match the form.
					c.add(Calendar.HOUR_OF_DAY, 8);
					file.stTimeDay = new STimeDay(c);
					recordVector2.add(file);
				}
				// The adapter refresh is posted to the main thread, since ListView data changes
				// must be signalled there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
					// Only a reply with flag 1 posts SEARCHSUCC; other batches only add rows and
					// leave reporting to a later reply or the watchdog.
					if ( resp.flag  == 1 ) {
						System.out.print("iotc.release();");
						handler.sendEmptyMessage(SEARCHSUCC);
					}
					
				} else {
					// A reply with no events reports an empty search.
					handler.sendEmptyMessage(SEARCHNULL);
				}
			}
		}

		@Override
		public void onRecordPlayCtrl(String uid, RECORD_PLAYCTRL_RESP resp) {
			Log.i("onRecordPlayCtrl", resp.toString());
		}

		@Override
		public void onSetRecord(String uid, SETRECORD_RESP resp) {
			Log.i("onSetRecord", resp.toString());
		}
		
			}

	@Override
	protected void onResume() {
		super.onResume();
		// When GlobalUtil.OVSIAlarmConfig is set, the activity is registered in ActivityList with
		// RESULT_CANCELED here and removed again in onDestroy.
		if(GlobalUtil.OVSIAlarmConfig){
			ActivityList activityList = new ActivityList();
			activityList.put(this, Activity.RESULT_CANCELED);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(GlobalUtil.OVSIAlarmConfig){
			ActivityList activityList = new ActivityList();
			activityList.remove(this);
		}
	}
}

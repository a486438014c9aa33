/*
 * Shows four sliders for one camera channel's colour values. It reads the current values from the
 * device over TCP when the screen opens, and writes the slider values back when the button is
 * pressed. Both directions run connectSocket on a background thread, which connects, logs in and
 * feeds received bytes to onReceive; onReceive splits them into packets and typed elements, and
 * the login answer then triggers a config request (getORset 1) or a colour config packet (getORset
 * 2). Results reach the UI only as Handler messages. The handler clears the shared isSocket flag,
 * which ends the read loop and stops the timer that posts a failure on its third tick.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class ColorConfigP extends Activity
{
	SeekBar seekBar1,seekBar2,seekBar3,seekBar5  ;
	/**
	 * Init stays 1 until onCreate starts the first read. The progress fields hold the values last
	 * read from the device or moved by the user; progress4 receives sharpness but has no slider.
	 */
	int  Init = 1, progress1=0,progress2=0,progress3=0,progress4=0;
	int progress5=0;
	/**
	 * Used only when GlobalUtil.COPVIEW is set. If TSEE is also set, initview applies 255
	 * afterwards, so 255 wins.
	 */
	int max = 100;
	TextView text1 , text2 ,text3 ,text5; 
	EyeDeviceInfo info;
	String devoceInfo = null;
	Button confiColorButton;
	/**
	 * Zero-based channel from the intent. The login packet sends ChanIndex+1, while the config
	 * request and colour packet send ChanIndex unchanged.
	 */
	int ChanIndex = 0;
	SharedPreferences mPrefs;
	SharedPreferences.Editor editor;
	private ProgressDialog zoomProgressDialog = null;
	/**
	 * Handler codes; 1, 2, 3 and 5 are slider-label refreshes, and these four report the outcome
	 * of the read or write.
	 */
	final int GETCOLORCOFISUCC = 11 ,GETCOLORCOFIFAIL = 12,SETCOLORCOFISUCC=21,SETCOLORCOFIFAIL=22;
    public static String CONSTRASTSTEP="contrasstep",BRIGHTSTEP="contrasstep",HUESTEP="contrasstep",SATURATIONSTEP="contrasstep",
    SHARPNESSSTEP = "contrasstep";
    /**
     * 1 while reading and 2 while writing. connectSocket, OnLoginResponse and both timers use it
     * to pick the failure code, and OnLoginResponse uses it to pick the packet sent after login.
     */
    int getORset=1;
    /**
     * Copied from the colour response and echoed in the colour packet. It stays 0 if no read
     * succeeded.
     */
    int deviceId;
    /**
     * Shared by both timers and reset to 0 whenever one is started.
     */
    int getChannelTime = 0;
    int timer = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.colorconfig);
		editor=getSharedPreferences("sharefile", MODE_PRIVATE).edit();
		mPrefs = getSharedPreferences("sharefile", MODE_PRIVATE);
		String RecordName = this.getIntent().getStringExtra("RecordName");
		ChanIndex = this.getIntent().getIntExtra("ChanIndex", 0);
		info = EyeDeviceManager.getInstance().getDeviceInfo(RecordName);
		// Without device info the activity returns before initview, so the sliders and the button
		// are never wired.
		if(info == null)
			return;
		devoceInfo = info.getDeviceInfo();
		initview();
		if(Init == 1)
		{
		 // The handler cancels this dialog on success or on the first reported failure.
		 zoomProgressDialog = ProgressDialog.show(ColorConfigP.this,getText(R.string.wait),getString(R.string.getcoloring), true);
		 readThread = new Thread()
			{
				public void run()
				{
					// Set before connectSocket so its read loop runs; only the handler clears it.
					isSocket = true;
					getORset=1;
					getColorConfi();					
				}
			};
		 readThread.start();
		 // reports a failure after three ticks if no answer arrived
		 final Timer timer = new Timer();
		 getChannelTime = 0;
		 // With delay 0 and period 10 s, ticks fall at 0, 10 and 20 s, so the failure is posted
		 // about 20 s after the read starts. A late failure is harmless because the handler checks
		 // isSocket first.
		 timer.schedule(new TimerTask() {
			
			@Override
			public void run()
			{
				// cancel only stops later ticks; the tick in progress still counts and can still
				// reach 3.
				if(isSocket == false)
				{
					timer.cancel();
				}
				getChannelTime++;
				if(getChannelTime==3)
				{
					int index;
					if(getORset==1)
					{
						index = GETCOLORCOFIFAIL;
					}
					else
					{
						index = SETCOLORCOFIFAIL;
					}
					System.out.println("getcolor timer====");
					handler.sendEmptyMessage(index);
					timer.cancel();
					
				}
				
			}
			
		}, 0, 10*1000);
		 // Clearing Init means the read is started once per activity instance.
		 Init=0;
		}


			
	}
	protected void onPause()
	{
		super.onPause();
		
	};


	
	private void SetColor(int deviceId, byte channel, byte contrast, byte brightness, byte hue, byte saturation,
			byte sharpness, byte[] reserve, int sequence)
	{
		
	}
	private void initview() {
		 seekBar1= (SeekBar) findViewById(R.id.seekbar1);
		 seekBar2= (SeekBar) findViewById(R.id.seekbar2);
		 seekBar3= (SeekBar) findViewById(R.id.seekbar3);
		 seekBar5= (SeekBar) findViewById(R.id.seekbar5);
		 // COPVIEW gives a 0..100 range and TSEE a 0..255 range. Device values above the range are
		 // clamped by the handler.
		 if(GlobalUtil.COPVIEW){
			seekBar1.setMax(max);
			seekBar2.setMax(max);
			seekBar3.setMax(max);
			seekBar5.setMax(max);
		 }
		 if(GlobalUtil.TSEE){
			 seekBar1.setMax(255);
			 seekBar2.setMax(255);
			 seekBar3.setMax(255);
			 seekBar5.setMax(255);
		 }
		 text1 = (TextView)findViewById(R.id.text1);
		 text2 = (TextView)findViewById(R.id.text2);
		 text3 = (TextView)findViewById(R.id.text3);
		 text5 = (TextView)findViewById(R.id.text5);
		 confiColorButton = (Button)findViewById(R.id.conficolor);
		 confiColorButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0)
				{
					System.out.println("111111");
					// Each press shows a new dialog, starts a new write thread and starts its own
					// timer.
					zoomProgressDialog = ProgressDialog.show(ColorConfigP.this,getText(R.string.wait),getString(R.string.setcoloring), true);
					  new Thread()
						{

							public void run()
							{
								
								isSocket = true;
								// getORset is shared, so setting it here while the read thread is
								// still running also changes the failure code and post-login
								// packet that thread uses.
								getORset=2;
								try
								{
									// Waiting for the read thread to leave connectSocket means the
									// read connection is closed before the write connection opens.
									if (readThread != null)
										readThread.join();
								}
								catch (InterruptedException e)
								{
									// If the wait is interrupted, the write proceeds without
									// waiting.
									e.printStackTrace();
								}
								setColorConfi();					
							}
						}.start();
					  final Timer timer2 = new Timer();
					  getChannelTime = 0;
					  // Same 0, 10, 20 s ticks as the read timer. The failure code is chosen from
					  // getORset at the third tick.
					  timer2.schedule(new TimerTask() {
						
						@Override
						public void run()
						{
							if(isSocket == false)
							{
								timer2.cancel();
							}
							getChannelTime++;
							if(getChannelTime==3)
							{
								int index = 0;
								if(getORset==1)
								{
									System.out.println("000000000------"+index);
									index = GETCOLORCOFIFAIL;
								}
								else
								{
									System.out.println("000000000-----!-"+index);
									index = SETCOLORCOFIFAIL;
									System.out.println("000000000-----!==!-"+index);
								}
								System.out.println("Setcolor timer====");
								handler.sendEmptyMessage(index);
								timer2.cancel();
								
							}
							
						}
						
					}, 0, 10*1000);
					
					
				}
			});
		 seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Runs for user drags and also for the handler's setProgress calls, because
				// fromUser is not checked. Message 1 then refreshes text1 on the UI thread.
				progress1 = progress;
				handler.sendEmptyMessage(1);
				System.out.println(progress);
			}
		});
		 seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progress2 = progress;
				handler.sendEmptyMessage(2);
			}
		});
		 seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progress3 = progress;
				handler.sendEmptyMessage(3);
			}
		});
		 seekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progress5 = progress;
				handler.sendEmptyMessage(5);
			}
		});
		
	}
	private void getColorConfi() {
		connectSocket();
	}
	/**
	 * Created on the main thread, so handleMessage runs on the UI thread. The socket and timer
	 * threads touch the views only by posting codes here.
	 */
	Handler handler = new Handler()
	{
		
		public void handleMessage(Message msg) 
		{
			
		super.handleMessage(msg);
		switch(msg.what)
		{
		case 1:
		  text1.setText(new StringBuilder().append(progress1).toString());
		  break;
		case 2:
		 text2.setText(new StringBuilder().append(progress2).toString());
		 break;
		case 3:
		 text3.setText(new StringBuilder().append(progress3).toString());
		 break;	
		case 5:
		 text5.setText(new StringBuilder().append(progress5).toString());
		 break;
		case GETCOLORCOFISUCC:
			// Clearing isSocket stops the read loop. Closing the socket makes the blocked read
			// throw, and the failure message that connectSocket then posts is ignored because
			// isSocket is already false.
			isSocket = false;
			Socket readSocket = socket;
			try
			{
				if (readSocket != null)
					readSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Values above the slider's maximum are shown as that maximum, so a device value of
			// 200 appears as 100 on a 0..100 slider.
			text1.setText(new StringBuilder().append(progress1 > seekBar1.getMax()?seekBar1.getMax():progress1).toString());
			text2.setText(new StringBuilder().append(progress2 > seekBar2.getMax()?seekBar2.getMax():progress2).toString());
			text3.setText(new StringBuilder().append(progress3 > seekBar3.getMax()?seekBar3.getMax():progress3).toString());
			text5.setText(new StringBuilder().append(progress5 > seekBar5.getMax()?seekBar5.getMax():progress5).toString());
			seekBar1.setProgress(progress1 > seekBar1.getMax()?seekBar1.getMax():progress1);
			seekBar2.setProgress(progress2 > seekBar2.getMax()?seekBar2.getMax():progress2);
			seekBar3.setProgress(progress3 > seekBar3.getMax()?seekBar3.getMax():progress3);
			seekBar5.setProgress(progress5 > seekBar5.getMax()?seekBar5.getMax():progress5);
			if (zoomProgressDialog != null) {
				zoomProgressDialog.cancel();
			}
			Toast.makeText(ColorConfigP.this, getString(R.string.getcolors),Toast.LENGTH_SHORT).show();
			break;
			
		case GETCOLORCOFIFAIL:
			// Only the first failure during a read is acted on; anything arriving after success or
			// after a write started is ignored. With no values to edit, the screen closes.
			if(isSocket == true && getORset ==1)
			{
				isSocket = false;
			  if (zoomProgressDialog != null)
			    {
				zoomProgressDialog.cancel();
				
				}
			  Toast.makeText(ColorConfigP.this, getString(R.string.getcolorf),Toast.LENGTH_SHORT).show();
			  System.out.println("================"+getORset);
			  finish();
			}
			break;
		case SETCOLORCOFISUCC:
			// A successful write closes the screen. The isSocket check drops late duplicates.
			if (isSocket == true)
			{
				isSocket = false;
				if (zoomProgressDialog != null)
				{
					zoomProgressDialog.cancel();
					
				}
				Toast.makeText(ColorConfigP.this, getString(R.string.setcolors),Toast.LENGTH_SHORT).show();
				System.out.println("================!!!!!!!!!!!!!!!!!!!!!!"+getORset);
				finish();
			}
			break;
		case SETCOLORCOFIFAIL:
			// A failed write keeps the screen open, so the user can press the button again.
			if (isSocket == true)
			{
				isSocket = false;
				if (zoomProgressDialog != null)
				{
					zoomProgressDialog.cancel();
					
				}
				Toast.makeText(ColorConfigP.this, getString(R.string.setcolorf),Toast.LENGTH_SHORT).show();
			}
			break;
		
		 
		}
		}
		
		
	};
	/**
	 * Same connection path as the read; getORset decides the packet sent after login.
	 */
	private void setColorConfi()
	{
		System.out.println("111111");
		connectSocket();
	}	
	Socket socket=null;
	Thread readThread = null;
	InputStream m_Input = null;
	OutputStream m_Output=null;
	boolean isLoginErr = false;
	boolean isSocket = false;
	/**
	 * Indices into data_Buf: bytes from the read index up to the write index have been received
	 * but not yet parsed.
	 */
	private int m_DataBufReadIndex = 0;
	private int m_DataBufWriteIndex = 0;
	/**
	 * MAXSIZE*30 = 307200, the same as data_Buf's length of 30*1024*10.
	 */
	private final int MAXSIZE = 10240;
	private byte[] data_Buf = new byte[30*1024*10];
	private int m_sequence = 1;
	/**
	 * The packet header is 8 bytes, and packet_length counts 4 of them plus the payload. A whole
	 * packet therefore spans OWSPACKETSIZE + packet_length - 4 bytes; packet_length 20 gives 8 +
	 * 16 = 24 bytes.
	 */
	int OWSPACKETSIZE = 8;
	int TVLHEADERSIZE = 4;
	public byte[] tempBuf;
	private void connectSocket() 
	{
		int index;
		// The failure code is fixed from getORset on entry and reused on every error path below.
		if(getORset==1)
		{
			index = GETCOLORCOFIFAIL;
		}
		else
		{
			index = SETCOLORCOFIFAIL;
		}
		if(getORset == 2)
			System.out.println("Catch iT");
		// When setVideoInfo returns true and entry 0 is not "domainnotexist", the call fails on
		// "offline" or "limiteddevice", or when entry 5 is "support" with a non-empty entry 6.
		// Otherwise entry 1 becomes host2. In every other case host2 is used unchanged.
		boolean isEVideo = getEVideoConn.setVideoInfo(info.getHost());
		if(isEVideo)
		{
			String []eVideoInfo = getEVideoConn.getVideoInfo();
			if(!eVideoInfo[0].equals("domainnotexist"))
			{
				if(eVideoInfo[0].equals("offline") || eVideoInfo[0].equals("limiteddevice"))
				{
					handler.sendEmptyMessage(index);
					return;
				}
				else
				{
					if(eVideoInfo[5].equals("support") && eVideoInfo[6].length()>0){
						handler.sendEmptyMessage(index);
						return;
					}
				}
				info.setHost2(eVideoInfo[1]);
			}
		}
		final String host = info.getHost2();
		try
		{
			// The lookup exists only so an unresolvable host fails fast, with the failure message
			// posted.
			InetAddress.getByName(host);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			if(getORset == 2)
				System.out.println("Catch iT");
			handler.sendEmptyMessage(index);
			return;
		}
		try 
		{
			// Resetting the indices keeps bytes left from an earlier connection from being parsed.
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			socket=new Socket();	
			// The connect timeout is 20 s. The 10 s read timeout makes a silent device throw a
			// timeout into the catch below, which posts the failure code.
			socket.connect(new InetSocketAddress(host, info.getPort()), 20000);
			socket.setKeepAlive(true);
			socket.setSoTimeout(10000);					
			m_Input = socket.getInputStream();
			m_Output = socket.getOutputStream();
			SendUserPass();
			tempBuf = new byte[1448];
			int iGetLength = -1;
			// The loop ends when the handler clears isSocket, at end of stream (-1), or on any
			// exception.
			while(isSocket)
			{
				iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
				System.out.println("iGetLength:"+iGetLength);
				if (iGetLength == -1) 
				{
					Log.e("", "data = -1");
					if(getORset == 2)
						System.out.println("Catch iT");
					handler.sendEmptyMessage(index);
					break;
				}
				OnReceiveDataPackage(tempBuf,iGetLength);
			}				
		} 
		catch (Exception e) 
		{
			if(getORset == 2)
				System.out.println("Catch iT");
			handler.sendEmptyMessage(index);
		}
		try
		{
			// This cleanup runs after every path that gets past the host lookup. The streams are
			// closed only when both were opened.
			if (socket != null) 
			{
				socket.close();
				socket = null;
			}
			if (m_Input != null && m_Output!=null) 
			{				
				m_Input.close();
				m_Output.close();			
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			handler.sendEmptyMessage(index);
		}
	}
	private void SendUserPass() throws IOException
	{
		// m_sequence is passed without incrementing, so the request that follows login carries the
		// same sequence number.
		byte[] data = EyeProtocolPacker.createUserPassPacket(devoceInfo,
				info.getUser(),info.getPassword(),new byte[]{(byte)(ChanIndex+1)}, 
				OWSP_StreamType.OWSP_MODE_SETTING,OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence);
		m_Output.write(data, 0, data.length);
		m_Output.flush();
	}
	private void OnReceiveDataPackage(byte [] data,int iLength) 
	{
		// move the unread bytes to the front when the new data would not fit
		if (m_DataBufWriteIndex + iLength > MAXSIZE*30) 
		{
			// Example: write 307000, read 306990, incoming 1448. Since 308448 > 307200, the 10
			// unread bytes move to index 0, the write index becomes 10, and the new data lands at
			// 10..1458.
			int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
			System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
			m_DataBufWriteIndex = 0;
			m_DataBufReadIndex = 0;
			m_DataBufWriteIndex +=iTan;
		}
		// After appending, onReceive is called until it returns false or isSocket is cleared, so
		// every complete packet from one read is handled.
		System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
		m_DataBufWriteIndex += iLength;	
		while (onReceive()&&isSocket);
	}
	private void OnLoginResponse(int iReadBeforeIndex) throws IOException
	{
		int index;
		if(getORset==1)
		{
			index = GETCOLORCOFIFAIL;
		}
		else
		{
			index = SETCOLORCOFIFAIL;
		}
		TLV_V_LoginResponse loginRespond=null;
		try {
			loginRespond=TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e) 
		{
			e.printStackTrace();
			handler.sendEmptyMessage(index);
		}
		
		// A result of 1 means the device accepted the login; any other value posts the failure
		// code.
		if (loginRespond.result == 1)
		{
			Log.e("", "Login success");	
			// If the handler has already cleared isSocket, nothing further is sent.
			if (isSocket == false)
			 return; 
			if (getORset==1)
		{
			// request the camera colour configuration
			byte[] data = EyeProtocolPacker.createConfigReqPack((byte) ChanIndex, 401, m_sequence ++);
			m_Output.write(data, 0, data.length);
			System.out.println("data"+data.length);
			m_Output.flush();
		}
		else
		{
			System.out.println("ChanIndex"+ChanIndex);
			System.out.println("contrast"+seekBar1.getProgress());
			System.out.println("brightness"+seekBar2.getProgress());
			System.out.println("hue"+seekBar3.getProgress());
			System.out.println("saturation"+seekBar5.getProgress());
			byte[] reserve = {0,0};
			// Progress values are cast to byte, so a 0..255 slider keeps its bits: 200 becomes
			// -56. Sharpness is sent as 0 and the reserve as two zero bytes.
			byte[] data = EyeProtocolPacker.createColorConfigPack(deviceId, (byte) ChanIndex, (byte) seekBar1.getProgress(),
					(byte)seekBar2.getProgress(), (byte)seekBar3.getProgress(),
					(byte)seekBar5.getProgress(), (byte)0, reserve, m_sequence ++);
					m_Output.write(data, 0, data.length);
					m_Output.flush();
					}
			
			
			                                              
		}
		else
		{
			Log.e("", "Login Fail");
			handler.sendEmptyMessage(index);
		}
	}
	
	private boolean onReceive() 
	{		
		System.out.println("onReceive");
		// An empty buffer, or fewer bytes than one packet header, means waiting for the next read.
		if(m_DataBufReadIndex==m_DataBufWriteIndex)
			return false; 
		if(m_DataBufWriteIndex-m_DataBufReadIndex<OWSPACKETSIZE)
			return false;
		OwspPacketHeader m_head=null;
		TLV_HEADER header=null;
		try 
		{
			m_head=OwspPacketHeader.deserialize(data_Buf, m_DataBufReadIndex);
			// A packet_length below 4, or a payload larger than the buffer, cannot be parsed, so
			// everything buffered is discarded.
			if(m_head.packet_length<4 || m_head.packet_length-4>data_Buf.length-OWSPACKETSIZE)
			{
				// the header cannot describe a packet that fits the buffer: drop what is buffered
				m_DataBufReadIndex = m_DataBufWriteIndex;
				return false;
			}
			// The packet is not complete yet; the read index stays put so it is parsed again once
			// more bytes arrive.
			if(m_DataBufWriteIndex-m_DataBufReadIndex<OWSPACKETSIZE+m_head.packet_length-4)
				return false;
			int iLeft = m_head.packet_length-4;
			int packetEnd = m_DataBufReadIndex+OWSPACKETSIZE+iLeft;
			// The read index is kept OWSPACKETSIZE bytes behind the element being parsed. Each
			// element header is at readIndex+8 and its value at readIndex+12, and the +8 after the
			// loop steps past the last element. Example: a packet at 0 with length 20 and one
			// 12-byte element has its header at 8 and value at 12; the index goes to 16, then 24.
			while(iLeft>TVLHEADERSIZE)
			{
				try 
				{
					header = TLV_HEADER.deserialize(data_Buf, m_DataBufReadIndex+OWSPACKETSIZE);
				}
				catch (IOException e)
				{
					return false;
				}
				if(header.tlv_len<0 || header.tlv_len>iLeft-TVLHEADERSIZE)
				{
					// the element does not fit the packet: skip the rest of the packet
					m_DataBufReadIndex = packetEnd-OWSPACKETSIZE;
					break;
				}
				Log.i("header.tlv_type", new StringBuilder().append(header.tlv_type).toString());
				switch (header.tlv_type)
				{	
				case 40:
					System.out.println("TLV_T_VERSION_INFO"+getORset);
					// falls through
				case 39:
					System.out.println("TLV_T_VERSION_INFO_RSP"+getORset);
					break;
				case 42:
					// The value offset is passed, skipping both the packet header and the element
					// header.
					OnLoginResponse(m_DataBufReadIndex+OWSPACKETSIZE+TVLHEADERSIZE);
					break;
				case 312:
					System.out.println("配置请求应答");
					ConfiResponse(m_DataBufReadIndex+OWSPACKETSIZE+TVLHEADERSIZE);
					break;
				case 402:
				case 404:
				case 406:
				case 408:
				case 410:
				case 412:
				case 414:
				case 416:
				case 418:
				case 420:
				case 422:
				case 424:
					// All even codes from 402 to 424 are sent to configGetRsponse. Only 402
					// changes state; the others are decoded and logged, and 424 has no case there.
					configGetRsponse(m_DataBufReadIndex+OWSPACKETSIZE+TVLHEADERSIZE,header.tlv_type);
					Log.w("配置返回", new StringBuilder().append(header.tlv_type).toString());
					break;
				default:
					break;
				}
				// Steps past this element's header and value; iLeft shrinks by the same amount.
				m_DataBufReadIndex = m_DataBufReadIndex+TVLHEADERSIZE+header.tlv_len;
				iLeft =iLeft -TVLHEADERSIZE-header.tlv_len;
			}
			m_DataBufReadIndex = m_DataBufReadIndex+OWSPACKETSIZE;
			}
		catch (IOException e)
		{
			// A failed header decode returns false with the read index unchanged.
			return false;
		}
		// true tells OnReceiveDataPackage to try the next packet.
		return true;
	}
	public void configGetRsponse(int iReadBeforeIndex,int type)
	{
		TLV_V_CameraColorResponse channel_res;
		try
		{
			switch(type)
			{
			// camera colour response
			case 402:
				   channel_res = TLV_V_CameraColorResponse.deserialize(data_Buf, iReadBeforeIndex);
				   System.out.println("deviceId"+channel_res.deviceId+"channel"+channel_res.channel+
						   "contrast"+channel_res.contrast+"brightness"+channel_res.brightness+
						   "hue"+channel_res.hue+"saturation"+channel_res.saturation
						   +"sharpness"+channel_res.sharpness+
						   "reserve"+channel_res.reserve);
				   // deviceId is kept for the write packet.
				   deviceId = channel_res.deviceId;
				   progress1 = channel_res.contrast;
				   progress2 = channel_res.brightness;
				   progress3 = channel_res.hue;  
				   progress4 = channel_res.sharpness;
				   progress5 = channel_res.saturation;   
				   // Colour values are copied into fields here on the socket thread; the handler
				   // clamps them to the slider maximum before they are shown.
				   handler.sendEmptyMessage(GETCOLORCOFISUCC);
					break;
				case 404:
				case 406:
				case 408:
				case 410:
				case 412:
					byte[][] schedule = new byte [7][24];
					TLV_V_RecordResponse channel_res2 = TLV_V_RecordResponse.deserialize(data_Buf, iReadBeforeIndex);
					System.out.println("deviceId2"+channel_res2.deviceId+"fps"+channel_res2.fps+
							"quality"+channel_res2.quality+"audio"+channel_res2.audio+
							"schedule"+channel_res2.schedule+"mode"+channel_res2.mode
							+"resolution"+channel_res2.resolution+
							"bitrate"+channel_res2.bitrate);
					
					for(int j=0;j<7;j++)
					{
						for(int k=0;k<24;k++)
						{
						Log.d(new StringBuilder().append("schedule[").append(j).append("]").append("[").append(k).append("]").toString(),
								new StringBuilder().append(schedule[j][k]).toString());
						}
          
					}
					break;
				case 414:
				    TLV_V_VideoEncodeResponse channel_res3 = TLV_V_VideoEncodeResponse.deserialize(data_Buf, iReadBeforeIndex);
				    System.out.println("deviceId3"+channel_res3.deviceId+"channel3"+channel_res3.channel+
				    		"codec"+channel_res3.codec+"bitrate3"+channel_res3.bitrate+"width"+
							channel_res3.width+"height"+channel_res3.height
							+"framerate"+channel_res3.framerate+
							"colorDepth"+channel_res3.colorDepth
							+"frameInterval"+channel_res3.frameInterval
							+"videoreserve"+channel_res3.videoreserve);
				
					break;
				case 416:
					TLV_V_AudioEncodeResponse channel_res4 = TLV_V_AudioEncodeResponse.deserialize(data_Buf, iReadBeforeIndex);
				    System.out.println("deviceId4"+channel_res4.deviceId+"channel4"+channel_res4.channel+
				    		"samplesPerSecond"+channel_res4.samplesPerSecond+"audiobitrate"+channel_res4.audiobitrate+"waveFormat"+
							channel_res4.waveFormat+"channelNumber"+channel_res4.channelNumber
							+"blockAlign"+channel_res4.blockAlign+
							"bitsPerSample"+channel_res4.bitsPerSample
							+"frameInterval4"+channel_res4.frameInterval
							+"audioreserve"+channel_res4.audioreserve);
					
					break;
				case 418:	
					TLV_V_NetworkResponse channel_res5 = TLV_V_NetworkResponse.deserialize(data_Buf, iReadBeforeIndex);
				    System.out.println("deviceId5"+channel_res5.deviceId+"hostIP"+new String(channel_res5.hostIP)+
				    		"hostName"+new String(channel_res5.hostName)+"gateway"+new String(channel_res5.gateway)+
							"dnsServer"+new String(channel_res5.dnsServer)+"dnsServer2"+new String(channel_res5.dnsServer2)
							+"subnetMask"+new String(channel_res5.subnetMask)+
							"tcpPort"+channel_res5.tcpPort
							+"udpPort"+channel_res5.udpPort+"httpPort"+channel_res5.httpPort+"mobilePort"+channel_res5.mobilePort
							+"mac"+new String(channel_res5.mac)+"bitrate5"+channel_res5.bitrate+"IPMode"+channel_res5.IPMode);
				    
					break;
				case 420:
				case 422:
					TLV_V_SystemResponse channel_res6 = TLV_V_SystemResponse.deserialize(data_Buf, iReadBeforeIndex);
				    System.out.println("deviceId6"+channel_res6.deviceId+"deviceName"+new String(channel_res6.deviceName)+
				    		"hdOverwrite"+channel_res6.hdOverwrite+"hdOverwrite"+channel_res6.hdOverwrite+
							"videoFormat"+channel_res6.videoFormat+"language"+channel_res6.language
							+"dateFormat"+channel_res6.dateFormat+
							"timeFormat"+channel_res6.timeFormat);
					break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void ConfiResponse(int iReadBeforeIndex)
	{
		TLV_V_ConfigResponse channel_res=null;
		try {
			channel_res=TLV_V_ConfigResponse.deserialize(data_Buf, iReadBeforeIndex);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		 short result = channel_res.result;
		 short reserve = channel_res.reserve;
		 // A result of 1 posts write success and any other value posts write failure. The handler
		 // acts only while isSocket is still true.
		 if (result == 1)
		{
			 Log.e("配置应答", "success");
			 
			 handler.sendEmptyMessage(SETCOLORCOFISUCC);			
		}
		else
		{
			Log.e("配置应答", "Fail");
			handler.sendEmptyMessage(SETCOLORCOFIFAIL);
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// When GlobalUtil.OVSIAlarmConfig is set, this activity is put into ActivityList on every
		// resume and removed in onDestroy.
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList activityList = new ActivityList();
			activityList.put(this, 0);
		}
	}
	@Override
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

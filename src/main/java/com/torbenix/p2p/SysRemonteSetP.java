/*
 * Lets the user read and change five settings on a remote device over one TCP connection: date
 * format, time format, hdOverwrite, video format and language. Each read or write runs
 * connectSocket on a background thread, which logs in and keeps appending socket bytes to
 * data_Buf; onReceive then splits those bytes into packets and TLVs. A TLV of type 39 or 40
 * triggers the next request, chosen by getORset: 1 asks for the configuration, 2 sends the spinner
 * values. Results reach the UI only through handler messages. The isSocket flag is shared by the
 * reader thread, the timeout timers and handler, and it stops the read loop once a result is
 * shown.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeProtocolPacker;
import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class SysRemonteSetP extends Activity{

		private Button home_back_local_sys, remoteconfisave ;
		private Spinner DateFormat_sp, TimeFormat_sp, hdOverwrite_sp,
				videoFormat_sp, language_sp;

		private String[] DateFormat = { "YYMMDD", "MMDDYY", "DDMMYY" };
		private String[] videoFormat = { "PAL", "NTSC", "SCEAM" };
		private String[] language = { "简体中文", "English"};
		private String[] TimeFormat;
		private String server;

		private String[] hdOverwrite;

		/**
		 * Read and write positions in data_Buf; unparsed bytes always lie between them, and both
		 * are reset to 0 at the start of each connection.
		 */
		private int m_DataBufReadIndex;
		private int m_DataBufWriteIndex;

		private final int MAXSIZE = 1024 * 10;
		/**
		 * Receive buffer of 30 * 10240 = 307200 bytes, shared by OnReceiveDataPackage and the
		 * parsers, which read TLV payloads from it by offset.
		 */
		private byte[] data_Buf = new byte[MAXSIZE * 30];
		public byte[] tempBuf;

		/**
		 * Current connection; a reader thread whose own socket no longer matches this field stops
		 * reading and posts no messages.
		 */
		Socket socket = null;
		boolean isLoginErr = false;

		InputStream m_Input = null;
		InputStream mReceInput;
		OutputStream m_Output = null;
		OutputStream mSendOutput;

		int getport;
		String inforText;
		EyeDeviceInfo deviceInfo;

		private int m_sequence = 1;
		/**
		 * Byte size of the packet header that starts every received packet; TVLHEADERSIZE is the
		 * size of each TLV header inside it.
		 */
		int OWSPACKETSIZE = 8;
		int TVLHEADERSIZE = 4;
		/**
		 * Stays true while a request is in progress; handler clears it on a result, which ends the
		 * read loop and the parse loop and makes later failure or success messages be ignored.
		 */
		boolean isSocket = true;
		private int totle = 0;
		private boolean getChannel;

		/**
		 * 1 while reading the configuration, 2 while writing it; it picks both the request sent
		 * after a version TLV and which failure code is reported.
		 */
		int getORset = 1;
		final int GETCOLORCOFISUCC = 11;
		final int GETCOLORCOFIFAIL = 12;
		final int SETCOLORCOFISUCC = 21;
		final int SETCOLORCOFIFAIL = 22;

		int getChannelTime = 0; // 超时计数
		String current = null;
		int ChanIndex = 1;
		int deviceId = 0;
		String deviceName = "001";
		int hdOverwrite1 = 1;
		int videoFormat2 = 2;
		int language1 = 1;
		int dateFormat = 1;
		int timeFormat = 2;
		String autoIp , autoString, autoUser, autoPass;

		int dateFormatDatas;
		int timeFormatDatas;
		int hdOverwriteDatas;
		
		int videoFormatDatas;
		int languageDatas;
		int alarmOpen, alarmCount;
		
		int deviceIds;
		/**
		 * Device name bytes from the last configuration reply; a write sends them back unchanged,
		 * so they stay null until a read has succeeded.
		 */
		byte[] deviceNames;
		private ProgressDialog zoomProgressDialog = null;
		private ProgressDialog zoomProgressDialog1 = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 隐藏系统键盘
			// 将标题移除
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			// 设置全屏状态
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// The time-format and hdOverwrite labels come from resources, and initView may replace
			// hdOverwrite and the other arrays, so both steps must come before the adapters below
			// are built from the arrays.
			setContentView(R.layout.syssetting);
			current = this.getIntent().getStringExtra("current");
			System.out.println("current...." + current);
			TimeFormat = new String[] { getString(R.string.hour1),getString(R.string.hour2)};
			hdOverwrite = new String[] { getString(R.string.hdOverwrite1),getString(R.string.hdOverwrite2)};
			initView();
			deviceInfo = (EyeDeviceInfo) getIntent().getSerializableExtra("deviceInfo");
			remoteconfisave = (Button) findViewById(R.id.remoteconfisave);
			remoteconfisave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					zoomProgressDialog = ProgressDialog.show(SysRemonteSetP.this,
							SysRemonteSetP.this.getText(R.string.wait),
							getString(R.string.setsysing), true);
					// The earlier read cleared isSocket, so it is set again here; otherwise
					// handler would ignore this write's result and the new read loop would exit at
					// once.
					isSocket = true;
					Thread t1 = new Thread() {
						public void run() {
							getORset = 2;
							setSysRemoteConfi();
						}
					};
					t1.start();

					final Timer timer = new Timer();
					getChannelTime = 0;
					// The first run happens immediately and the next ones every 10 s, so
					// getChannelTime reaches 3 after about 20 s; if no result has cleared isSocket
					// by then, a failure is posted.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (!isSocket) {
								timer.cancel();
							}
							getChannelTime++;
							if (getChannelTime == 3) { // 第三次计时仍无返回则发送失败消息并取消定时器
								int result = 22;
								if (getORset == 1) {
									result = GETCOLORCOFIFAIL;
								} else {
									result = SETCOLORCOFIFAIL;
								}
								handler.sendEmptyMessage(result);
								timer.cancel();
							}
						}
					}, 0, 10000);
				}
			});
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, DateFormat);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			DateFormat_sp.setAdapter(adapter);
			DateFormat_sp.setSelection(0);
			DateFormat_sp.setOnItemSelectedListener(new VideoItemSelectedListener2());

			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, TimeFormat);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			TimeFormat_sp.setAdapter(adapter2);
			TimeFormat_sp.setSelection(0);
			TimeFormat_sp.setOnItemSelectedListener(new VideoItemSelectedListener1());

			ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, hdOverwrite);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			hdOverwrite_sp.setAdapter(adapter3);
			hdOverwrite_sp.setSelection(0);
			hdOverwrite_sp.setOnItemSelectedListener(new VideoItemSelectedListener3());

			ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, videoFormat);
			adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			videoFormat_sp.setAdapter(adapter4);
			videoFormat_sp.setSelection(0);
			videoFormat_sp.setOnItemSelectedListener(new VideoItemSelectedListener5());

			ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, language);
			adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			language_sp.setAdapter(adapter5);
			language_sp.setSelection(0);
			language_sp.setOnItemSelectedListener(new VideoItemSelectedListener4());

			System.out.println("获取系统配置中");
			zoomProgressDialog = ProgressDialog.show(SysRemonteSetP.this,
					SysRemonteSetP.this.getText(R.string.wait),
					getString(R.string.getsysing), true);
			// The initial read runs off the UI thread because connectSocket blocks on connect and
			// read; the timer below reports a failure if no reply arrives within about 20 s.
			Thread t1 = new Thread() {
				public void run() {
					getORset = 1;
					getSysRemoteConfi();
				}
			};
			t1.start();

			final Timer timer = new Timer();
			getChannelTime = 0;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!isSocket) {
						timer.cancel();
					}
					getChannelTime++;
					if (getChannelTime == 3) { // 第三次计时仍无返回则发送失败消息并取消定时器
						int result = 22;
						if (getORset == 1) {
							result = GETCOLORCOFIFAIL;
						} else {
							result = SETCOLORCOFIFAIL;
						}
						handler.sendEmptyMessage(result);
						timer.cancel();
					}
				}
			}, 0, 10000);
		}

		/**
		 * Besides finding the spinners, replaces the option arrays for each GlobalUtil variant, so
		 * it must run before the adapters are created; under TSEE it also hides the date and time
		 * rows.
		 */
		private void initView() {
			DateFormat_sp = (Spinner) findViewById(R.id.DateFormat_sp);
			TimeFormat_sp = (Spinner) findViewById(R.id.TimeFormat_sp);
			hdOverwrite_sp = (Spinner) findViewById(R.id.hdOverwrite_sp);
			videoFormat_sp = (Spinner) findViewById(R.id.videoFormat_sp);
			language_sp = (Spinner) findViewById(R.id.language_sp);
			
			if(GlobalUtil.OVSANFANG){
				DateFormat = new String[] { "YYMMDD", "MMDDYY" };
				videoFormat = new String[] { "PAL", "NTSC" };
			}
			
			if(GlobalUtil.COPVIEW){// 客户定制
				language = new String[] { "简体中文", "English", "Polska", "繁体中文"};
				DateFormat = new String[] { "DDMMYY" };
			}
			
			if(GlobalUtil.TSEE){
			    DateFormat = new String[] { "yyyy-mm-dd hh:mm:ss", "yyyy/mm/dd hh:mm:ss", "yy-mm-dd hh:mm:ss", "yy/mm/dd hh:mm:ss", "hh:mm:ss dd/mm/yyyy", "hh:mm:ss dd-mm-yyyy", "hh:mm:ss mm/dd/yyyy", "hh:mm:ss mm-dd-yyyy" };
				language = new String[] { "简体中文", "繁体中文", "English", "PYCCKИЙ"};
				hdOverwrite = new String[] { getString(R.string.hdOverwrite1_tsee),getString(R.string.hdOverwrite2_tsee)};
				videoFormat = new String[] { "50HZ", "60HZ"};
				RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.timelayout);
				RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.datalayout);
				RelativeLayout hdovLayout = (RelativeLayout) findViewById(R.id.hdovlayout);
				
				timeLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.GONE);
				hdovLayout.setBackgroundDrawable(timeLayout.getBackground());
				TextView  videoFormat2= (TextView) findViewById(R.id.count1);
				videoFormat2.setText(R.string.hdOverwrite_tsee);
				
			}
			

		}

		/**
		 * Spinner listeners store 0 or 1 for the first two positions and leave the field unchanged
		 * for any other position; setSysRemoteConfi overwrites these fields before anything is
		 * sent.
		 */
		class VideoItemSelectedListener1 implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (position == 0) {
					TimeFormat_sp_COUNT = 0;
				} else if (position == 1) {
					TimeFormat_sp_COUNT = 1;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		}

		class VideoItemSelectedListener2 implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (position == 0) {
					DateFormat_sp_COUNT = 0;
				} else if (position == 1) {
					DateFormat_sp_COUNT = 1;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		}

		class VideoItemSelectedListener3 implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (position == 0) {
					hdOverwrite_sp_COUNT = 0;
				} else if (position == 1) {
					hdOverwrite_sp_COUNT = 1;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		}

		class VideoItemSelectedListener4 implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (position == 0) {
					language_sp_COUNT = 0;
				} else if (position == 1) {
					language_sp_COUNT = 1;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		}

		class VideoItemSelectedListener5 implements AdapterView.OnItemSelectedListener {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (position == 0) {
					videoFormat_sp_COUNT = 0;
				} else if (position == 1) {
					videoFormat_sp_COUNT = 1;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		}

		/**
		 * Values sent in a write request; they are 1-based when sent, so position 0 goes out as 1.
		 */
		private int videoFormat_sp_COUNT, hdOverwrite_sp_COUNT, language_sp_COUNT,
				DateFormat_sp_COUNT, TimeFormat_sp_COUNT;

		private void getSysRemoteConfi() {
			connectSocket();
		}

		/**
		 * For an ArrayAdapter the item id equals the position, so adding 1 gives the 1-based codes
		 * that handler decodes when a read succeeds (for example the second video format, position
		 * 1, is sent as 2).
		 */
		private void setSysRemoteConfi() {
			hdOverwrite_sp_COUNT = (int) hdOverwrite_sp.getSelectedItemId() + 1;
			videoFormat_sp_COUNT = (int) videoFormat_sp.getSelectedItemId() + 1;
			language_sp_COUNT = (int) language_sp.getSelectedItemId() + 1;
			DateFormat_sp_COUNT = (int) DateFormat_sp.getSelectedItemId() + 1;
			TimeFormat_sp_COUNT = (int) TimeFormat_sp.getSelectedItemId() + 1;
			connectSocket();
		}

		/**
		 * Runs one whole request on the calling thread: optional host lookup, DNS check, connect,
		 * login, then a blocking read loop until handler clears isSocket, the peer closes, or an
		 * exception occurs. Each failure posts GETCOLORCOFIFAIL or SETCOLORCOFIFAIL according to
		 * getORset.
		 */
		private void connectSocket() {
			int result = SETCOLORCOFIFAIL;
			if (getORset == 1) {
				result = GETCOLORCOFIFAIL;
			}
			// When the lookup succeeds and reports an existing account, an offline or limited
			// device, or a reply with "support" and a non-empty value in slot 6, ends with
			// failure; otherwise host2 is replaced by slot 1 of the reply.
			boolean isEVideo = getEVideoConn.setVideoInfo(deviceInfo.getHost());
			if (isEVideo) {
				String[] evideo = getEVideoConn.getVideoInfo();
				if (!evideo[0].equals("domainnotexist")) {// 账号是否存在
					if (evideo[0].equals("offline") || evideo[0].equals("limiteddevice"))// 设备是否离线或超出并发数
					{
						handler.sendEmptyMessage(result);
						return;
					} else {
						if (evideo[5].equals("support")
								&& evideo[6].length() > 0)// 设备是否支持Realm，且realm参数不为空
						{
							handler.sendEmptyMessage(result);
							return;
						}
						deviceInfo.setHost2(evideo[1]);
					}
				}
			}
			String host = deviceInfo.getHost2();
			try {
				// Resolving first turns an unknown host into the failure message before any socket
				// is created.
				InetAddress.getByName(host); // 域名解析
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				handler.sendEmptyMessage(result);
				return;
			}

			isSocket = true;
			Socket mySocket = new Socket();
			try {
				m_DataBufWriteIndex = 0;
				m_DataBufReadIndex = 0;
				socket = mySocket;
				// Connect waits up to 20 s; the 10 s read timeout makes a silent device throw from
				// read, which the catch below reports as a failure.
				socket.connect(new InetSocketAddress(host, deviceInfo.getPort()), 20000);
				socket.setKeepAlive(true);
				socket.setSoTimeout(10000);
				m_Input = socket.getInputStream();
				m_Output = socket.getOutputStream();
				SendUserPass();
				tempBuf = new byte[1448];
				// The identity check lets a newer connectSocket call take over: the older loop
				// stops on its next pass without posting anything.
				while (isSocket && socket == mySocket) {
					int iGetLength = 0;
					iGetLength = m_Input.read(tempBuf, 0, tempBuf.length);
					System.out.println("iGetLength:" + iGetLength);
					if (iGetLength == -1) {
						Log.e("", "data = -1");
						if (socket == mySocket) {
							handler.sendEmptyMessage(result);
						}
						break;
					} else if (socket == mySocket) {
						OnReceiveDataPackage(tempBuf, iGetLength);
					}
				}

			} catch (Exception e1) {
				if (socket == mySocket) {
					handler.sendEmptyMessage(result);
				}
			}
			try {

				// The local socket is always closed, but the shared fields are cleared only if no
				// newer connection has replaced them.
				mySocket.close();
				if (socket == mySocket) {
					socket = null;

					if (m_Input != null && m_Output != null) {
						m_Input.close();
						m_Output.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(result);
			}
		}

		/**
		 * Appends one read to data_Buf and parses as many whole packets as it can. When the append
		 * would pass the end, the unread bytes are moved to the front. For example, with write
		 * 307000, read 306000 and 1448 new bytes, 1000 bytes move to index 0 and write becomes
		 * 2448 after the copy.
		 */
		private void OnReceiveDataPackage(byte[] data, int iLength) {
			if (m_DataBufWriteIndex + iLength > MAXSIZE * 30) {
				int iTan = m_DataBufWriteIndex - m_DataBufReadIndex;
				System.arraycopy(data_Buf, m_DataBufReadIndex, data_Buf, 0, iTan);
				m_DataBufWriteIndex = 0;
				m_DataBufReadIndex = 0;
				m_DataBufWriteIndex += iTan;
			}
			// If the data still does not fit, all unread bytes are dropped and the new data is
			// stored from index 0; only a negative length or one larger than the whole buffer is
			// discarded.
			if (iLength < 0 || m_DataBufWriteIndex + iLength > data_Buf.length) {
				m_DataBufWriteIndex = 0;
				m_DataBufReadIndex = 0;
				if (iLength < 0 || iLength > data_Buf.length) {
					return;
				}
			}
			System.arraycopy(data, 0, data_Buf, m_DataBufWriteIndex, iLength);
			m_DataBufWriteIndex += iLength;

			// Keeps parsing until onReceive finds too few bytes for a packet or a result has
			// cleared isSocket.
			while (onReceive()&& isSocket) {
			}

		}

		private void SendUserPass() throws IOException {

			// Each packet sent takes the next m_sequence value, so the login uses 1 on a fresh
			// activity and later requests follow on from it.
			byte[] byPackage = EyeProtocolPacker.createUserPassPacket(
					deviceInfo.getDeviceInfo(), deviceInfo.getUser(),
					deviceInfo.getPassword(), new byte[] { 1 },
					OWSP_StreamType.OWSP_MODE_SETTING,
					OWSP_StreamDataType.OWSP_VIDEO_DATA, m_sequence++);

			m_Output.write(byPackage, 0, byPackage.length);
			m_Output.flush();

		}

		/**
		 * @功能：接收数据并解包
		 * @参数：无
		 * @返回：boolean
		 */
		private boolean onReceive() {
			// Parses at most one packet starting at m_DataBufReadIndex and returns true only when
			// it consumed one; false means wait for more bytes, or that bad lengths made it
			// discard everything buffered.
			boolean bParseSuccess = false;

			if (m_DataBufReadIndex == m_DataBufWriteIndex) {
				return false;
			}

			if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE) {
				return false;
			}

			try {
				OwspPacketHeader m_head = OwspPacketHeader.deserialize(data_Buf,
						m_DataBufReadIndex);
				// packet_length counts 4 bytes more than the TLV data that follows the header, so
				// a packet needs OWSPACKETSIZE + packet_length - 4 buffered bytes; for
				// packet_length 20 that is 24 bytes, 16 of them TLVs.
				if (m_head.packet_length < 4
						|| m_head.packet_length - 4 > data_Buf.length - OWSPACKETSIZE) {
					m_DataBufReadIndex = m_DataBufWriteIndex;
					return false;
				}
				if (m_DataBufWriteIndex - m_DataBufReadIndex < OWSPACKETSIZE
						+ m_head.packet_length - 4) {
					return false;
				}

				int iLeftLength = m_head.packet_length - 4;
				// Each TLV header is read at read index + OWSPACKETSIZE while the read index
				// itself moves forward by each TLV, and the packet header is skipped only after
				// the loop. In the 16-byte example with one 12-byte TLV, the index moves by 16 and
				// then by 8, 24 bytes in all.
				while (iLeftLength > TVLHEADERSIZE) {
					TLV_HEADER tlvHeader;
					try {
						tlvHeader = TLV_HEADER.deserialize(data_Buf,
								m_DataBufReadIndex + OWSPACKETSIZE);

						System.out.println("header.tlv_type" + tlvHeader.tlv_type);
						System.out.println(" header.tlv_type" + tlvHeader.tlv_type);

					} catch (IOException e1) {
						return false;
					}

					// A TLV length that is negative or runs past the packet means the buffer can't
					// be trusted, so all buffered data is discarded.
					if (tlvHeader.tlv_len < 0
							|| tlvHeader.tlv_len > iLeftLength - TVLHEADERSIZE) {
						m_DataBufReadIndex = m_DataBufWriteIndex;
						return false;
					}

					switch (tlvHeader.tlv_type) {

					case 42:
						OnLoginResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;
					case 312:
						System.out.println("配置请求应答");
						ConfiResponse(m_DataBufReadIndex + OWSPACKETSIZE
								+ TVLHEADERSIZE);
						break;
					case 40:
						System.out.println("TLV_T_VERSION_INFO");
						if (getORset == 1) {
							System.out.println("getORset ==1");
							// In read mode, a version TLV is answered with a configuration request
							// for channel ChanIndex.
							byte[] byPackage = EyeProtocolPacker
									.createConfigReqPack2((byte) ChanIndex,
											421,
											m_sequence++);
							m_Output.write(byPackage, 0, byPackage.length);
							String a = null;
							for (int j = 0; j < byPackage.length; j++) {
								a = a
										+ Integer.toHexString(byPackage[j] & 0XFF);
								System.out.println(a);
							}
							m_Output.flush();
						} else {
							System.out.println("getORset!=1");
							System.out.println(DateFormat_sp_COUNT + "======"
									+ TimeFormat_sp_COUNT + "======"
									+ hdOverwrite_sp_COUNT + "======"
									+ videoFormat_sp_COUNT + "======"
									+ language_sp_COUNT);
							// 设置
							byte reserve[] = { 0x00, 0x00, 0x00 };
							// In write mode the device name from the earlier read is sent back,
							// followed by the five 1-based spinner codes and three zero bytes.
							byte byPackage[] = EyeProtocolPacker
									.createSystemConfig(0, 
											deviceNames,
											(byte) hdOverwrite_sp_COUNT,
											(byte) videoFormat_sp_COUNT,
											(byte) language_sp_COUNT,
											(byte) DateFormat_sp_COUNT,
											(byte) TimeFormat_sp_COUNT, reserve,
											m_sequence++);
							m_Output.write(byPackage, 0, byPackage.length);
							m_Output.flush();
						}
						break;
					case 39:
						System.out.println("TLV_T_VERSION_INFO_RSP");
						if (getORset == 1) {
							System.out.println("getORset ==1");
							byte[] byPackage = EyeProtocolPacker
									.createConfigReqPack2((byte) ChanIndex,
											421,
											m_sequence++);
							m_Output.write(byPackage, 0, byPackage.length);
							m_Output.flush();
						} else {
							System.out.println("getORset!=1");
							System.out.println(DateFormat_sp_COUNT + "======"
									+ TimeFormat_sp_COUNT + "======"
									+ hdOverwrite_sp_COUNT + "======"
									+ videoFormat_sp_COUNT + "======"
									+ language_sp_COUNT + "=====" + deviceNames);
							// 设置
							byte reserve[] = { 0x00, 0x00, 0x00 };
							System.out.println("11111111666");
							byte byPackage[] = EyeProtocolPacker
									.createSystemConfig(0, 
											deviceNames,
											(byte) hdOverwrite_sp_COUNT,
											(byte) videoFormat_sp_COUNT,
											(byte) language_sp_COUNT,
											(byte) DateFormat_sp_COUNT,
											(byte) TimeFormat_sp_COUNT, reserve,
											m_sequence++);
							System.out.println("111111112");
							m_Output.write(byPackage, 0, byPackage.length);
							System.out.println("111111113");
							m_Output.flush();
							System.out.println("111111114");
						}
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
						System.out.println("系统配置返回");
						// A configuration reply carries all five values plus the device id and
						// name; they are saved in fields before the message is posted, and handler
						// applies them to the spinners on the UI thread.
						TLV_V_SystemResponse res6 = TLV_V_SystemResponse
								.deserialize(data_Buf, m_DataBufReadIndex
										+ OWSPACKETSIZE + TVLHEADERSIZE);
						deviceIds = res6.deviceId;
						deviceNames = res6.deviceName;
						hdOverwriteDatas = res6.hdOverwrite;
						dateFormatDatas = res6.dateFormat;
						timeFormatDatas = res6.timeFormat;
						videoFormatDatas = res6.videoFormat;
						languageDatas = res6.language;
						System.out.println("deviceId6" + res6.deviceId + "\ndeviceName" + new String(res6.deviceName) + "\nhdOverwrite" + res6.hdOverwrite + "\nhdOverwrite" + res6.hdOverwrite
								+ "\nvideoFormat" + res6.videoFormat + "\nlanguage" + res6.language + "\ndateFormat"
								+ res6.dateFormat + "\ntimeFormat" + res6.timeFormat);
						handler.sendEmptyMessage(GETCOLORCOFISUCC);
						// 继续执行下面的日志输出
					case 424:
						Log.w("配置返回", new StringBuilder().append(tlvHeader.tlv_type)
								.toString());
						break;

					default:
						break;
					}

					m_DataBufReadIndex = m_DataBufReadIndex + TVLHEADERSIZE
							+ tlvHeader.tlv_len;
					iLeftLength = iLeftLength - TVLHEADERSIZE - tlvHeader.tlv_len;
				}
				m_DataBufReadIndex += OWSPACKETSIZE;
				bParseSuccess = true;

			} catch (IOException e) {
				return false;
			}

			return bParseSuccess;
		}

		/**
		 * A result of 1 in the reply to a write means success, and handler then closes the
		 * activity; any other value reports a failed write.
		 */
		public void ConfiResponse(int iReadBeforeIndex) {
			TLV_V_ConfigResponse res = null;
			try {
				res = TLV_V_ConfigResponse.deserialize(data_Buf, iReadBeforeIndex);
			} catch (IOException e) {
				e.printStackTrace();
			}
			short result = res.result;

			short reserve = res.reserve;
			if (result == 1) {
				Log.e("配置应答", "success");
				handler.sendEmptyMessage(SETCOLORCOFISUCC);
			} else {
				Log.e("配置应答", "Fail");
				handler.sendEmptyMessage(SETCOLORCOFIFAIL);
			}
		}

		/**
		 * A login result of 1 is only logged, and the exchange goes on when the device sends its
		 * version TLV; any other value posts the failure code for the current getORset.
		 */
		private void OnLoginResponse(int iReadBeforeIndex) throws IOException {
			int result = SETCOLORCOFIFAIL;
			if (getORset == 1) {
				result = GETCOLORCOFIFAIL;
			}
			TLV_V_LoginResponse log = null;
			try {
				log = TLV_V_LoginResponse.deserialize(data_Buf, iReadBeforeIndex);
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(result);
			}
			if (log.result == 1) {

				Log.e("", "Login success");
			} else {
				Log.e("", "Login Fail");
				handler.sendEmptyMessage(result);
			}
		}
		/**
		 * Runs on the UI thread and is the only place that touches the spinners, dialog and toasts
		 * after a request. Every branch that shows a result clears isSocket first, so a duplicate
		 * or late message (such as the timer's failure) has no effect.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 获取系统配置成功
				case GETCOLORCOFISUCC:
					isSocket = false;
					Log.e("GETCOLORCOFISUCC", "GETCOLORCOFISUCC");

					// Reply values are 1-based, so value n selects position n - 1; values outside
					// the handled range leave the spinner unchanged.
					if (videoFormatDatas == 1) {
						videoFormat_sp.setSelection(0);
					} else if (videoFormatDatas == 2) {
						videoFormat_sp.setSelection(1);
					} else if (videoFormatDatas == 3) {//SCEAM
						videoFormat_sp.setSelection(2);
					}

					if (dateFormatDatas == 1) {
						DateFormat_sp.setSelection(0);
					} else if (dateFormatDatas == 2) {
						DateFormat_sp.setSelection(1);
					}

					if (languageDatas == 1) {
						language_sp.setSelection(0);
					} else if (languageDatas == 2) {
						language_sp.setSelection(1);
					}else if((languageDatas == 3 ||languageDatas==4) && GlobalUtil.COPVIEW){
						
						language_sp.setSelection(languageDatas-1);
						
					}

					if (hdOverwriteDatas == 1) {
						hdOverwrite_sp.setSelection(0);
					} else if (hdOverwriteDatas == 2) {
						hdOverwrite_sp.setSelection(1);
					}

					if (timeFormatDatas == 1) {
						TimeFormat_sp.setSelection(0);
					} else if (timeFormatDatas == 2) {
						TimeFormat_sp.setSelection(1);
					}

					if (zoomProgressDialog != null) {
						zoomProgressDialog.cancel();
					}
					Toast.makeText(SysRemonteSetP.this,
							getString(R.string.getsyss), Toast.LENGTH_SHORT).show();
					break;
				// A successful write closes the activity, while a failed write below leaves it
				// open so the user can press save again.
				case SETCOLORCOFISUCC:
					if (isSocket) {
						isSocket = false;
						if (zoomProgressDialog != null) {
							zoomProgressDialog.cancel();
						}
						Toast.makeText(SysRemonteSetP.this,
								getString(R.string.setsyss), Toast.LENGTH_SHORT).show();
						finish();
					}
					break;
				case GETCOLORCOFIFAIL: // 获取系统配置失败
					if (isSocket) {
						isSocket = false;
						if (zoomProgressDialog != null) {
							zoomProgressDialog.cancel();
						}
						Toast.makeText(SysRemonteSetP.this,
								getString(R.string.getsysf), Toast.LENGTH_SHORT).show();
						finish();
					}
					break;
				case SETCOLORCOFIFAIL: // 设置系统配置失败
					if (isSocket) {
						isSocket = false;
						if (zoomProgressDialog != null) {
							zoomProgressDialog.cancel();
						}
						Toast.makeText(SysRemonteSetP.this,
								getString(R.string.setsysf), Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
				}

			}
		};

		int timer = 0;

		@Override
		protected void onResume() {
			super.onResume();
			// When OVSIAlarmConfig is set, the activity is registered in ActivityList with 0 while
			// visible and removed in onDestroy.
			if (GlobalUtil.OVSIAlarmConfig) {
				ActivityList activityList = new ActivityList();
				activityList.put(this, 0);
			}
		};

		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (GlobalUtil.OVSIAlarmConfig) {
				ActivityList activityList = new ActivityList();
				activityList.remove(this);
			}
		};


	}

/*
 * Wraps native calls for init, login, logout, watching, PTZ, talk and release, and decodes the
 * data that comes back with them. Each public request method calls a private native method and
 * returns its int status, moving state to an error or finished value as it goes. onMsgRspCallBack
 * receives a message type, bytes and length and passes them first to the internal msgRsp handler
 * and then to every registered MsgRspCallBack. msgRsp stores user rights on login success and, on
 * device data, parses GB2312 XML into a static map of devices grouped by group name, which is also
 * the only step that sets STAT_LOGINED. The nested classes read and write fixed-size little-endian
 * records with the MyUtil helpers.
 */
package lib;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Instances keep their own state, rights, cancel flag and listeners, but the device map and the
 * raw device bytes are static, so every instance shares them.
 */
public class FunclibAgent {
	static {
		// Both libraries load when the class is first initialised, Funclib before FunclibAgent; if
		// either cannot be loaded, class initialisation fails with UnsatisfiedLinkError before any
		// method can run.
		System.loadLibrary("Funclib");
		System.loadLibrary("FunclibAgent");	
	}
	
	/**
	 * Listeners added with addCallback receive every message given to onMsgRspCallBack, after
	 * msgRsp has handled it; the int they return is ignored.
	 */
	public interface MsgRspCallBack {
		int msgRspCallBack(int nMsgType, byte[] pData, int nDataLen);
	}
	
	/**
	 * Byte length of the raw codec arrays in TPS_VIDEO_PARAM and TPS_AUDIO_PARAM, and so part of
	 * their fixed 316 and 56 byte sizes.
	 */
	static final int MAX_VIDEO_AUDIO_CODEC_LEN = 32;
	/**
	 * Byte length of the raw device id that opens TPS_AddWachRsp and TPS_TALKRsp.
	 */
	static final int VS_DEV_ID_LEN = 32;
	
	/**
	 * Values for state: within this class init, free, login, logout and msgRsp set them,
	 * STAT_UN_INIT holds until init runs, and STAT_LOGINED comes only from a device data message,
	 * not from a successful login call.
	 */
	public static final int STAT_LOGINED = 0;
	public static final int STAT_ERROR = -1;
	public static final int STAT_LOGOUTED = 2;
	public static final int STAT_INITED = 3;
	public static final int STAT_FREED = 4;
	public static final int STAT_UN_INIT = 5;
	
	
	protected int state = STAT_UN_INIT;
	public String usr;
	public String pass;
	protected UserRight right;
	/**
	 * Static, so shared by all instances: group name to that group's devices, in the order groups
	 * first appear; rebuilt on each device data message and emptied by logout and cleanDevice.
	 */
	protected static LinkedHashMap<String, Vector<TSEEdeviceItem>> items = new LinkedHashMap<String, Vector<TSEEdeviceItem>>();
	
	/**
	 * Raw bytes of the latest device data message, kept for writeDevice; null until such a message
	 * arrives, and shared by all instances.
	 */
	private static byte[] deviceData;
	
	/**
	 * Replaces /sdcard/TseePackage/DeviceRecord with the latest raw device bytes; returns without
	 * writing before any device data arrives or when external storage is not mounted. I/O errors
	 * are only printed, so the caller cannot tell whether the file was written, and mkdir creates
	 * only the last directory level.
	 */
	public static void writeDevice() {
		if (null == deviceData) {
			return;
		}
		if (!detectSDCard()) {
			return;
		}
		File fdir = new File("/sdcard/TseePackage/");
		if (!fdir.exists()) {
			fdir.mkdir();
		}
		File fileDevicer = new File("/sdcard/TseePackage/DeviceRecord");
		if (fileDevicer.exists()) {
			fileDevicer.delete();
		}
		try {
			fileDevicer.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(fileDevicer);
			fileOutputStream.write(deviceData,0,deviceData.length);
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void readDevice() {
		
	}
	
	private static boolean detectSDCard() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives a different state string and so
		// returns false.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}

	}
	

	/**
	 * Null until a login-ok message carries a payload, and set back to null by a successful
	 * logout.
	 */
	public UserRight getRight() {
		return right;
	}
	/**
	 * Returns the live static map rather than a copy, so a later device data message or logout
	 * changes what the caller holds.
	 */
	public LinkedHashMap<String, Vector<TSEEdeviceItem>> getDevices() {
		return items;
	}
	public void cleanDevice() {
		// The map is static, so this empties the device list for every instance.
		items.clear();
	}
	public int getStat() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setStat(int state) {
		this.state = state;
	}
	
	boolean cancel;
	/**
	 * @param cancel the cancel to set
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	
	public boolean getCancel() {
		return cancel;
	}
	
	/**
	 * Starts the native side, then calls FC_SetMsgRspCallBack with null; returns 0 only when both
	 * native calls return 0. If FC_init succeeds but the second call fails, state becomes
	 * STAT_INITED and is then overwritten with STAT_ERROR.
	 */
	public int init() {
		if (FC_init() == 0) {
			setStat(STAT_INITED);
			if (FC_SetMsgRspCallBack(null) == 0) {
				return 0;
			}
		} 
		setStat(STAT_ERROR);
		return -1;
	}
	
	/**
	 * Releases the native side; state becomes STAT_FREED on 0 and STAT_ERROR otherwise, while the
	 * device map and rights are left as they are.
	 */
	public int free() {
		if (FC_Free() == 0) {
			setStat(STAT_FREED);
			return 0;
		} else {
			setStat(STAT_ERROR);
			return -1;
		}
	}
	
	private native int FC_init();
	private native int FC_Free();
	
	/**
	 * The server address is an int and the port a short, so a dotted address must be packed first,
	 * for example with MyUtil.ip2Int.
	 */
	private native int FC_Login(String userName, String pwd, int vmsIp,
			short vmsPort);

	private native int FC_Logout();

	private native int FC_AddWatch(String devId, int streamNo);

	private native int FC_SetMsgRspCallBack(MsgRspCallBack msgRspCallback);

	private native int FC_StopWatch(String pDevid);
	
	private native int FC_PTZAction(String pDevid, String pPtzCmd);
	
	private native int FC_StartTalk(String pDevId);
	private native int FC_StopTalk(String pDevId);
	
	/**
	 * A set, so a listener added twice is held and notified once, and the order in which listeners
	 * are notified is not defined. It must not be changed from inside a callback, since HashSet
	 * iteration then throws ConcurrentModificationException.
	 */
	private HashSet<MsgRspCallBack> callbackList = new HashSet<MsgRspCallBack>();
	
	public void addCallback(MsgRspCallBack mc) {
		if (null != callbackList) {
			callbackList.add(mc);
		}
	}
	public void removeCallback(MsgRspCallBack mc) {
		if (null != callbackList) {
			callbackList.remove(mc);
		}
	}
	
	/**
	 * msgRsp runs first so that listeners calling getRight, getDevices or getStat already see the
	 * values from this message; then each listener gets the same array and length. Returns 0
	 * whenever the list exists.
	 */
	private int onMsgRspCallBack(int msgType, byte[] data, int len) {
		System.out.print("...............");
		msgRsp.msgRspCallBack(msgType, data, len);
		if (callbackList != null) {
			for (MsgRspCallBack callback : callbackList) {
				callback.msgRspCallBack(msgType, data, len);
			}
			return 0;
		}
		return -1;
	}
	
	/**
	 * Message types are offsets from this base, so TPS_MSG_NOTIFY_LOGIN_OK is 0x2001 and
	 * TPS_MSG_RSP_TALK_CLOSE is 0x2008. msgRsp acts only on the first three; the others reach
	 * registered listeners only.
	 */
	public static final int TPS_MSG_BASE = 0x2000;    // 0x2000

	public static final int TPS_MSG_NOTIFY_LOGIN_OK = TPS_MSG_BASE + 1;
	public static final int TPS_MSG_NOTIFY_LOGIN_FAILED = TPS_MSG_BASE + 2;
	public static final int TPS_MSG_NOTIFY_DEV_DATA = TPS_MSG_BASE + 3;
	public static final int TPS_MSG_RSP_ADDWATCH = TPS_MSG_BASE + 4;
	public static final int TPS_MSG_RSP_PTZREQ = TPS_MSG_BASE + 5;
	public static final int TPS_MSG_RSP_PTZACTION = TPS_MSG_BASE + 6;
	public static final int TPS_MSG_RSP_TALK = TPS_MSG_BASE + 7;
	public static final int TPS_MSG_RSP_TALK_CLOSE = TPS_MSG_BASE + 8;
	
	private final MsgRspCallBack msgRsp = new MsgRspCallBack() {
		
		@Override
		public int msgRspCallBack(int nMsgType, byte[] pData, int nDataLen) {
			switch(nMsgType) {
			
			case TPS_MSG_NOTIFY_LOGIN_OK:
			{
				Log.e("FunclibAgent","Lgoin_Ok");
				// Rights are parsed only when a payload is present, so a zero length keeps the
				// rights of an earlier login; an IOException is printed and right keeps its
				// previous value.
				if(nDataLen>0){
					try {
						right = UserRight.deserialize(pData, 0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}	
				break;
			case TPS_MSG_NOTIFY_LOGIN_FAILED:
			{
				Log.e("FunclibAgent","Login_Failed");				
			}
				break;
			case TPS_MSG_NOTIFY_DEV_DATA:
			{
				// The raw bytes are kept for writeDevice before decoding. If GB2312 decoding
				// throws, deviceListData stays null, getDeviceList finds no items, and the map is
				// still cleared below, so the device list becomes empty while state still turns to
				// STAT_LOGINED.
				DeviceList deviceList = new DeviceList();
				try {
					deviceData = pData;
					deviceList.deviceListData = new String(pData,"gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				deviceList.getDeviceList();
				// Clearing first makes each message replace the whole list. Devices go to their
				// group's vector in document order, and a new group is appended to the
				// LinkedHashMap, so groups keep the order of their first device: devices in groups
				// A, B, A give A with the first and third device and B with the second.
				items.clear();
				for (TSEEdeviceItem i : deviceList.itemVector) {
					Vector<TSEEdeviceItem> its = items.get(i.DevGroupName);
					if (null != its) {
						its.add(i);
					} else {						
						its = new Vector<TSEEdeviceItem>();
						its.add(i);
						items.put(i.DevGroupName, its);
					}
				}
				setStat(STAT_LOGINED);
			}
				break;
			default:
				break;
			}
			
			return 0;
		}
	};
	


	/**
	 * Only a nonzero native result changes state here, to STAT_ERROR; on 0 the state stays as it
	 * is until TPS_MSG_NOTIFY_DEV_DATA sets STAT_LOGINED, and TPS_MSG_NOTIFY_LOGIN_FAILED does not
	 * change it.
	 */
	public int login(String userName, String pwd, int vmsIp,
			short vmsPort) {
		int res = FC_Login(userName, pwd, vmsIp, vmsPort);
		if(res != 0){
			setStat(STAT_ERROR);
		}
		return res;
	}
	
	/**
	 * The device map is cleared whether FC_Logout succeeds or not, but rights are dropped only on
	 * success.
	 */
	public int logout() {
		int res = FC_Logout();
		if(res == 0){
			right = null;
			setStat(STAT_LOGOUTED);
		}else{
			setStat(STAT_ERROR);
		}
		items.clear();
		return res;
	}

	/**
	 * This and the following wrappers return the native status unchanged and touch neither state
	 * nor the device map.
	 */
	public int addWatch(String devId,int streamNo) {		
		return FC_AddWatch(devId,streamNo);
	}
	

	public int stopWatch(String pDevid) {
		return FC_StopWatch(pDevid);
	}
	
	public int ptzAction(String pDevid,String pPtzCmd) {
		return FC_PTZAction(pDevid,pPtzCmd);
	}
	
	public int startTalk(String pDevid){
		return FC_StartTalk(pDevid);
	}
	
	public int stopTalk(String pDevid){
		return FC_StopTalk(pDevid);
	}

		
	/**
	 * Holds one XML document in deviceListData and, when getDeviceList runs, appends a
	 * TSEEdeviceItem for each Device element to itemVector; itemVector is never cleared, so a
	 * second call appends the same devices again.
	 */
	public static class DeviceList {
		
		public String deviceListData;
		public Vector<TSEEdeviceItem> itemVector = new Vector<TSEEdeviceItem>();
		
		/**
		 * Device start tags are matched at any depth and handed to makeItem, which consumes the
		 * element up to its end tag, so this loop never sees a device's child tags. Any exception,
		 * including a null deviceListData or malformed XML, silently ends parsing and keeps the
		 * items found so far.
		 */
		public void getDeviceList() {
			XmlPullParser parser;
			try{
				parser = Xml.newPullParser();
				parser.setInput(new StringReader(deviceListData));
				int eventType = parser.getEventType();
				
				do{
					switch(eventType){
						case XmlPullParser.START_TAG:
							if(parser.getName().equals(TSEEdeviceItem.Device)){
								makeItem(parser);				
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							return;
						case XmlPullParser.START_DOCUMENT:
						case XmlPullParser.END_TAG:
						default:
							break;
					}
					eventType = parser.next();
				}while(eventType != XmlPullParser.END_DOCUMENT);
			}catch(Exception e){}
		}
				
		/**
		 * Each field of a new TSEEdeviceItem starts out holding its own tag name, so comparing a
		 * child's name with the field's current value picks the field, and once filled the field
		 * holds element text and normally no longer matches, so the first occurrence of a child
		 * wins. Absent children keep the tag name as their value: a Device without OnLine leaves
		 * OnLine equal to "OnLine".
		 */
		private void makeItem(XmlPullParser parser) {		
			try{								
				TSEEdeviceItem	item = new TSEEdeviceItem();
				int eventType = parser.next();
				String start_tag;
				do{
					switch(eventType){		
						case XmlPullParser.START_TAG:
							start_tag = parser.getName();
							// Steps to the child's content before reading it, so getText gives the
							// element text; the next() at the bottom of the loop then moves on to
							// the child's end tag.
							eventType = parser.next();
							if(start_tag.equals(item.DevId)){
								item.DevId = parser.getText();
							}else if(start_tag.equals(item.DevName)){
								item.DevName = parser.getText();
							}else if(start_tag.equals(item.DevGroupName)){
								item.DevGroupName = parser.getText();
							}else if(start_tag.equals(item.OnLine)){
								item.OnLine = parser.getText();
							}else if(start_tag.equals(item.WithPTZ)){
								item.WithPTZ = parser.getText();
							}else if(start_tag.equals(item.DoubleStream)){
								item.DoubleStream = parser.getText();
							}else if(start_tag.equals(item.RecStatus)){
								item.RecStatus = parser.getText();
							}else if(start_tag.equals(item.VisitStreamOption)){
								item.VisitStreamOption =  parser.getText();
							}
							break;
						case XmlPullParser.END_TAG:
							// Only the Device end tag adds the item and returns; other end tags
							// fall through to the default break. An exception before this point
							// drops the partly filled item.
							if(parser.getName().equals(TSEEdeviceItem.Device)){
								itemVector.add(item);
								return;
							}
						case XmlPullParser.START_DOCUMENT:
						case XmlPullParser.END_DOCUMENT:
						default:
							break;
					}
					eventType = parser.next();
				}while(true);
			}catch(Exception e){}
		}
		
	}
	
	/**
	 * Device is the element name that getDeviceList searches for; the instance fields serve as
	 * child tag names until makeItem overwrites them with text, so a fresh item's values are the
	 * tag names, not data.
	 */
	public static class TSEEdeviceItem implements Serializable {
		public static final String Device = "Device";
		public String DevId = "DevId";
		public String DevName = "DevName";
		public String DevGroupName = "DevGroupName";
		public String OnLine = "OnLine";
		public String WithPTZ = "WithPTZ";
		public String DoubleStream = "DoubleStream";
		public String RecStatus = "RecStatus";
		public String VisitStreamOption = "VisitStreamOption";
		
	}

	/**
	 * Eleven 4-byte flags and a 2-byte priority, 46 bytes in all as GetStructSize reports, read in
	 * declaration order.
	 */
	public static class UserRight {
		public int userManagerRight; 	//用户管理，0-没有，1-管理   
	    public int puManagerRight;		//前端管理，0-没有，1-管理
	    public int videoSuvRight;		//视频监视，0-没有，1-监视
	    public int ptzSetRight;			//云台设置，0-没有，1 云台设置
	    public int alarmManagerRight;	//报警管理，0-没有, 1-报警管理
	    public int videoPalybackRight;	//视频回放，0-没有，1 视频回放
	    public int conManagerRight;		//频道管理，0-没有，1 频道管理 
	    public int conDeleteRight;		//频道删除，0-没有，1 频道删除
	    public int tvwallManagerRight;	//tv墙管理，0-没有，1 tv墙管理
	    public int audioTwoWayRight;	//双向语音，0-没有，1 双向语音
	    public int audioBrardCastRight;	//语音广播，0-没有，1 语音广播
	    public short nUserPriority;		//用户优先级
	    
		public int GetStructSize(){
			return 46;
		}
				

		public static UserRight deserialize(byte[] data, int iReadBefore) throws IOException{

			// iReadBefore bytes are skipped by reading them into data itself; both positions start
			// at index 0 of the same array, so the bytes copy onto themselves and data is
			// unchanged. If data runs short, read copies fewer or no bytes and the reused buffer
			// keeps the previous field's bytes, so no exception is thrown.
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			UserRight daHead = new UserRight();

			dis.read(data, 0, iReadBefore);
			
			byte[] testbyte = new byte[4];
			
			dis.read(testbyte, 0, 4);//用户管理，0-没有，1-管理   
			// Decoded little-endian by bytes2int: bytes 01 00 00 00 give 1.
			daHead.userManagerRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//前端管理，0-没有，1-管理
			daHead.puManagerRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//视频监视，0-没有，1-监视
			daHead.videoSuvRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//云台设置，0-没有，1 云台设置
			daHead.ptzSetRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//报警管理，0-没有, 1-报警管理
			daHead.alarmManagerRight= MyUtil.bytes2int(testbyte);

			dis.read(testbyte, 0, 4);//视频回放，0-没有，1 视频回放
			daHead.videoPalybackRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//频道管理，0-没有，1 频道管理
			daHead.conManagerRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//频道删除，0-没有，1 频道删除
			daHead.conDeleteRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//tv墙管理，0-没有，1 tv墙管理
			daHead.tvwallManagerRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//双向语音，0-没有，1 双向语音
			daHead.audioTwoWayRight = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);//语音广播，0-没有，1 语音广播
			daHead.audioBrardCastRight = MyUtil.bytes2int(testbyte);
			
			// Only the first two buffer bytes are refreshed, and bytes2short reads just those two,
			// low byte first.
			dis.read(testbyte, 0, 2);//用户优先级
			daHead.nUserPriority = MyUtil.bytes2short(testbyte);		

			bais.close();
			dis.close();
			return daHead;
		}
	}
	
	/**
	 * 316 bytes: index 4, codec 32, five ints 20, config 256 and config_len 4, matching the read
	 * order below.
	 */
	public static class TPS_VIDEO_PARAM{
		
		public int stream_index;		//码流index 实时视频才有 主0，辅1
		public byte[] video_encoder = new byte[MAX_VIDEO_AUDIO_CODEC_LEN];	    //编码器描述
		public int width;                  //图像宽度
		public int height;                 //图像高度
		public int framerate;              //帧率  
		public int intraframerate;         //i帧间隔
		public int bitrate;                //码流大小
		public byte[] config = new byte[256];				//设置信息
		public int config_len;				//设置信息长度
		
		
		public static int  GetStructSize(){
			return 316;
		}

		public static TPS_VIDEO_PARAM deserialize(byte[] data, int iReadBefore) throws IOException{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			TPS_VIDEO_PARAM daHead = new TPS_VIDEO_PARAM();

			dis.read(data, 0, iReadBefore);
			
			byte[] testbyte = new byte[4];

			
			dis.read(testbyte, 0, 4);                        	//码流index
			daHead.stream_index = MyUtil.bytes2int(testbyte);
			
			// The codec and config arrays are copied raw into the instance's own buffers, with no
			// text decoding and no trimming to config_len.
			dis.read(daHead.video_encoder, 0, MAX_VIDEO_AUDIO_CODEC_LEN);	//编码器描述			
			
			dis.read(testbyte, 0, 4);                      		//图像宽度
			daHead.width = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		//图像高度
			daHead.height = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		//帧率 
			daHead.framerate = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		//i帧间隔
			daHead.intraframerate = MyUtil.bytes2int(testbyte);

			dis.read(testbyte, 0, 4);                      		//码流大小
			daHead.bitrate = MyUtil.bytes2int(testbyte);
			
			dis.read(daHead.config, 0, 256);
			
			dis.read(testbyte, 0, 4);                      		//配置长度
			daHead.config_len = MyUtil.bytes2int(testbyte);
			
			bais.close();
			dis.close();
			return daHead;
		}
	};
	
	/**
	 * 56 bytes: index 4, codec 32 and five 4-byte fields 20, read in declaration order.
	 */
	public static class TPS_AUDIO_PARAM{
		
		public int stream_index;		//码流index 实时视频才有 主0，辅1
		public byte[] audio_encoder = new byte[MAX_VIDEO_AUDIO_CODEC_LEN];	    //编码器描述		
		public int samplerate;             // 采样频率
		public int samplebitswitdh;
		public int channels;
		public int bitrate;
		public int framerate;
		
		public static int  GetStructSize(){
			return 56;
		}

		public static TPS_AUDIO_PARAM deserialize(byte[] data, int iReadBefore) throws IOException{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			TPS_AUDIO_PARAM daHead = new TPS_AUDIO_PARAM();

			dis.read(data, 0, iReadBefore);
			
			byte[] testbyte = new byte[4];

			
			dis.read(testbyte, 0, 4);                        	//码流index
			daHead.stream_index = MyUtil.bytes2int(testbyte);
			
			dis.read(daHead.audio_encoder, 0, MAX_VIDEO_AUDIO_CODEC_LEN);	//编码器描述
			
			dis.read(testbyte, 0, 4);
			daHead.samplerate = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);
			daHead.samplebitswitdh = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);
			daHead.channels = MyUtil.bytes2int(testbyte);

			dis.read(testbyte, 0, 4);                      		//码流大小
			daHead.bitrate = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		//帧率 
			daHead.framerate = MyUtil.bytes2int(testbyte);
			
			bais.close();
			dis.close();
			return daHead;
		}
	};

	/**
	 * A 72-byte fixed part (32-byte device id plus ten ints) followed by a 316-byte video block
	 * and a 56-byte audio block, 444 bytes in all.
	 */
	public static class TPS_AddWachRsp
	{
		public byte[] szDevId = new byte[VS_DEV_ID_LEN];			// 目前使用
		public int nResult;				// 状态验证, 0,可以，负数保留没用, 正数 预留为长验证码使用, 具体后面需要在详细协商
		public int nTransPro;			// 传输协议，0 RTP/UDP，1 RTP/TCP, 其他保留没用
		public int nFSM;				// FSM

		public int nMulIp;				// 组播地址
		public int nMulPort;			// 组播端口

		public int nMediaType;			// 媒体传输类型, 0, 内网, 1, 外网
		public int nMediaSendPort;			// 视频接收端口
		public int nMediaRecvPort;			// 视频发送端口
		public int nVssSvrIP;			// 实现IP

		public int nSvrInst;			// vs实例号

		public TPS_VIDEO_PARAM videoParam;	// 码流1
		public TPS_AUDIO_PARAM audioParam;
		
		public static int GetStructSize(){
			return 72 + TPS_VIDEO_PARAM.GetStructSize() + TPS_AUDIO_PARAM.GetStructSize(); 
		}
		
		public static TPS_AddWachRsp deserialize(byte[] data, int iReadBefore) throws IOException{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			TPS_AddWachRsp daHead = new TPS_AddWachRsp();

			dis.read(data, 0, iReadBefore);
			
			// Sized to the larger nested block, 316 bytes, so the same buffer also carries each
			// 4-byte int and the 56-byte audio block.
			byte[] testbyte = new byte[316];

			
			dis.read(daHead.szDevId, 0, VS_DEV_ID_LEN);	//pu string
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nResult = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nTransPro = MyUtil.bytes2int(testbyte);
						
			dis.read(testbyte, 0, 4);                      		
			daHead.nFSM = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                  		
			daHead.nMulIp = MyUtil.bytes2int(testbyte);

			dis.read(testbyte, 0, 4);                      		
			daHead.nMulPort = MyUtil.bytes2int(testbyte);

			dis.read(testbyte, 0, 4);                      		
			daHead.nMediaType = MyUtil.bytes2int(testbyte);
						
			dis.read(testbyte, 0, 4);                      		
			daHead.nMediaSendPort = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                  		
			daHead.nMediaRecvPort = MyUtil.bytes2int(testbyte);

			dis.read(testbyte, 0, 4);                      		
			daHead.nVssSvrIP = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nSvrInst = MyUtil.bytes2int(testbyte);
						

			dis.read(testbyte, 0, TPS_VIDEO_PARAM.GetStructSize());
			// Each nested block is copied into the scratch buffer and decoded from offset 0; for
			// audio only the first 56 bytes are refreshed, and TPS_AUDIO_PARAM.deserialize reads
			// no further.
			daHead.videoParam = TPS_VIDEO_PARAM.deserialize(testbyte, 0);
			
			dis.read(testbyte, 0, TPS_AUDIO_PARAM.GetStructSize());
			daHead.audioParam = TPS_AUDIO_PARAM.deserialize(testbyte, 0);			

			bais.close();
			dis.close();
			return daHead;
		}
	};
	
	/**
	 * 56 fixed bytes (32-byte device id and six ints) plus the 56-byte audio block, 112 in all,
	 * decoded the same way as TPS_AddWachRsp.
	 */
	public static class TPS_TALKRsp
	{
		public byte[] szDevId = new byte[VS_DEV_ID_LEN];			// 目前使用
		public int nResult;				// 状态验证, 0,可以，负数保留没用, 正数 预留为长验证码使用, 具体后面需要在详细协商
		public int nTransPro;			// 传输协议，0 RTP/UDP，1 RTP/TCP, 其他保留没用
		public int nVssSvrIP;			// 实现IP	
		public int nMediaSendPort;			// 视频接收端口
		public int nMediaRecvPort;			// 视频发送端口
		public int nSvrInst;			// vs实例号
		public TPS_AUDIO_PARAM audioParam;
		
		public static int GetStructSize(){
			return 56  + TPS_AUDIO_PARAM.GetStructSize(); 
		}
		
		public static TPS_TALKRsp deserialize(byte[] data, int iReadBefore) throws IOException{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			TPS_TALKRsp daHead = new TPS_TALKRsp();
			
			dis.read(data, 0, iReadBefore);
			
			byte[] testbyte = new byte[316];
			
			
			dis.read(daHead.szDevId, 0, VS_DEV_ID_LEN);	//pu string
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nResult = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nTransPro = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nVssSvrIP = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                  		
			daHead.nMediaSendPort = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nMediaRecvPort = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);                      		
			daHead.nSvrInst = MyUtil.bytes2int(testbyte);
			
			
			dis.read(testbyte, 0, TPS_AUDIO_PARAM.GetStructSize());
			daHead.audioParam = TPS_AUDIO_PARAM.deserialize(testbyte, 0);			
			
			bais.close();
			dis.close();
			return daHead;
		}
	};

	/**
	 * 12 bytes: two little-endian ints, two single bytes and a little-endian short; serialize
	 * writes the same layout, so deserialize of serialize's output gives back the same field
	 * values.
	 */
	public static class TPS_VsTcpPacketHeader
	{
		public int 	    magic;
		public int nSvrInst;
		public byte nDataSrc;
		public byte nPacketType;

		public short nDataLength;		
		
		public static int GetStructSize(){
			return 12; 
		}

		public static TPS_VsTcpPacketHeader deserialize(byte[] data, int iReadBefore) throws IOException{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			TPS_VsTcpPacketHeader daHead = new TPS_VsTcpPacketHeader();

			dis.read(data, 0, iReadBefore);
			
			byte[] testbyte = new byte[4];

			
			dis.read(testbyte, 0, 4);	
			daHead.magic = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);	
			daHead.nSvrInst = MyUtil.bytes2int(testbyte);
			
			// readByte, unlike read, throws EOFException when data is too short.
			daHead.nDataSrc = dis.readByte();
			daHead.nPacketType = dis.readByte();
		
			dis.read(testbyte, 0, 2);	
			daHead.nDataLength = MyUtil.bytes2short(testbyte);			
			
			bais.close();
			dis.close();
			return daHead;
		}		
		
		public byte[] serialize() throws IOException{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// int2bytes is big-endian, so reversing yields the little-endian order that bytes2int
			// expects: magic 1 becomes 00 00 00 01 and then 01 00 00 00.
			dos.write(MyUtil.ChangeByteOrder(MyUtil.int2bytes(magic), 4), 0, 4);               
			dos.write(MyUtil.ChangeByteOrder(MyUtil.int2bytes(nSvrInst), 4), 0, 4);    
			dos.writeByte(nDataSrc);			
            dos.writeByte(nPacketType);
			dos.write(MyUtil.ChangeByteOrder(MyUtil.short2bytes(nDataLength), 2), 0, 2);           
			
			baos.close();
			dos.close();
			return baos.toByteArray();
		}		
	};
	
	/**
	 * serialize and ptzString produce the same text, one as bytes in the platform default charset
	 * and one as a String; cmd "a" with speeds 3 and 4 gives
	 * <xml><cmd>a</cmd><panspeed>3</panspeed><tiltspeed>4</tiltspeed></xml>, and a null cmd is
	 * written as the word null.
	 */
	public static class PTZ1{
		public String cmd;
		public int panspeed;
		public int tiltspeed;
		
		public byte[] serialize() throws IOException{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			String PTZ = "<xml><cmd>%s</cmd><panspeed>%d</panspeed><tiltspeed>%d</tiltspeed></xml>";
			String p = String.format(PTZ, cmd,panspeed,tiltspeed);
			byte[] data = p.getBytes();
			dos.write(data, 0, data.length);
			baos.close();
			dos.close();
			return baos.toByteArray();
		}
		
		public static String ptzString(String cmd,int panspeed,int tiltspeed){
			String PTZ = "<xml><cmd>%s</cmd><panspeed>%d</panspeed><tiltspeed>%d</tiltspeed></xml>";
			String p = String.format(PTZ, cmd,panspeed,tiltspeed);
			return p;
		}
		
	}
	
	/**
	 * Same as PTZ1 without speeds: cmd "a" gives <xml><cmd>a</cmd></xml>.
	 */
	public static class PTZ2{
		public String cmd;
		
		
		public byte[] serialize() throws IOException{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			String PTZ = "<xml><cmd>%s</cmd></xml>";
			String p = String.format(PTZ, cmd);
			byte[] data = p.getBytes();
			dos.write(data, 0, data.length);
			baos.close();
			dos.close();
			return baos.toByteArray();
		}
		
		public static String ptzString(String cmd){
			String PTZ = "<xml><cmd>%s</cmd></xml>";
			String p = String.format(PTZ, cmd);
			return p;
		}
		
	}
	
	
	
	/**
	 * 20 bytes: two ints, two shorts, four single bytes and an int, with every multi-byte field
	 * little-endian in both directions.
	 */
	public static class TPS_STREAM_PACKET_HEADER
	{
		public int frame_timestamp;				// 帧的时间戳	
		public int keyframe_timestamp;	
		public short pack_seq;			// 包序号
		
		public short payload_size;		// 包体大小
		
		public byte pack_type;			// 包类型 1-数据； 2-文件头；4-文件尾；6--控制包IP地址；5-回传数据
		
		public byte frame_type;			// 帧的类型
		public byte stream_type;		// 码流类型, 0 实时视频, 1 回放视频, 2-下载视频或者3G视频
		public byte stream_index;		// 码流index 实时视频才有 主0，辅1
		public int frame_index;
		
		public static int GetStructSize(){
			return 20; 
		}

		public static TPS_STREAM_PACKET_HEADER deserialize(byte[] data, int iReadBefore) throws IOException{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			TPS_STREAM_PACKET_HEADER daHead = new TPS_STREAM_PACKET_HEADER();

			dis.read(data, 0, iReadBefore);
			
			byte[] testbyte = new byte[4];
			
			
			dis.read(testbyte, 0, 4);	
			daHead.frame_timestamp = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 4);	
			daHead.keyframe_timestamp = MyUtil.bytes2int(testbyte);
			
			dis.read(testbyte, 0, 2);	
			daHead.pack_seq = MyUtil.bytes2short(testbyte);
			
			dis.read(testbyte, 0, 2);	
			daHead.payload_size = MyUtil.bytes2short(testbyte);
			
			daHead.pack_type = dis.readByte();
			daHead.frame_type = dis.readByte();
			daHead.stream_type = dis.readByte();
			daHead.stream_index = dis.readByte();
			
			dis.read(testbyte, 0, 4);	
			daHead.frame_index = MyUtil.bytes2int(testbyte);
			
			bais.close();
			dis.close();
			return daHead;
		}	
		
		
		public byte[] serialize() throws IOException{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.write(MyUtil.ChangeByteOrder(MyUtil.int2bytes(frame_timestamp), 4), 0, 4);               
			dos.write(MyUtil.ChangeByteOrder(MyUtil.int2bytes(keyframe_timestamp), 4), 0, 4);               
			dos.write(MyUtil.ChangeByteOrder(MyUtil.short2bytes(pack_seq), 2), 0, 2);               
            dos.write(MyUtil.ChangeByteOrder(MyUtil.short2bytes(payload_size), 2), 0, 2);    
            dos.writeByte(pack_type);
            dos.writeByte(frame_type);
            dos.writeByte(stream_type);
            dos.writeByte(stream_index);
            dos.write(MyUtil.ChangeByteOrder(MyUtil.int2bytes(frame_index), 4), 0, 4);               
			
			baos.close();
			dos.close();
			return baos.toByteArray();
		}

	};

	public static class MyUtil
	{

		// byte[]转成int

		public static int bytes2int(byte[] b)

		{

			int mask=0xff;

			int temp=0;

			int res=0;



			// b[3] is taken first and shifted up three times, so b[0] ends in the lowest byte:
			// {0x78,0x56,0x34,0x12} gives 0x12345678. b needs at least four bytes.
			for(int i=0;i<4;i++)

			{

				res<<=8;

				temp = b[3-i]&mask;

				res |= temp;

			}

			return res;

		}
		
		/**
		 * Big-endian, the opposite of bytes2int: 0x12345678 gives {0x12,0x34,0x56,0x78}, which is
		 * why the serializers reverse it with ChangeByteOrder.
		 */
		public static byte[] int2bytes(int num)
	    {
	      byte[] b = new byte[4];

	      for (int i = 0; i < 4; i++)
	      {
	        b[i] =(byte)(num >>> (24 - i * 8));
	      }
	      return b;
	    }
		

		public int ChangeIndex(int num)
		{
			byte b0 = (byte)(num & 0xff);
			byte b1 = (byte)(num & 0xff);
			byte b2 = (byte)(num & 0xff);
			byte b3 = (byte)((num & 0xff000000) >> 24);
			byte[] test = {b0,b1,b2,b3};

			num = MyUtil.bytes2int(test);

			return num;
		}

		

		public int random()
		{
			Random r = new Random();

			return r.nextInt();
		}

		

		public int ntohl(int in) {
			return ((in&0x000000ff) << 24) | ((in&0x0000ff00) << 8) | ((in&0x00ff0000) >> 8) | ((in&0xff000000) >> 24);
		}

		/**
		 * Same big-endian layout as int2bytes.
		 */
		byte[] htonl(int i) {
			byte[] sReturn = new byte[4];
			sReturn[0] = (byte) (i>>24&0xff);
			sReturn[1] = (byte) (i>>16&0xff);
			sReturn[2] = (byte) (i>>8&0xff);
			sReturn[3] = (byte) (i&0xff);
			return sReturn;
		}
		
		
		/**
		 * Builds the big-endian form and then reverses it, so the result is little-endian: 1 gives
		 * {1,0,0,0,0,0,0,0}.
		 */
		public byte[] long2bytes(long num) {
			byte[] b = new byte[8];

			for (int i = 0; i < 8; i++) {
				b[i] = (byte) (num >>> (56 - i * 8));
				
			}
			
			byte[] bReturn = new byte[8];
			bReturn[0] = b[7];
			bReturn[1] = b[6];
			bReturn[2] = b[5];
			bReturn[3] = b[4];
			bReturn[4] = b[3];
			bReturn[5] = b[2];
			bReturn[6] = b[1];
			bReturn[7] = b[0];

			return bReturn;
		}
		
		/**
		 * Returns a new array holding the first iLen bytes of b in reverse order; b must have at
		 * least iLen bytes and is left unmodified.
		 */
		public static byte[] ChangeByteOrder(byte[] b,int iLen)
		{
			byte[] bTest = new byte[iLen];
			
			for (int i=0;i<iLen;i++)
			{
				bTest[i] = b[iLen - i -1];
			}
			return bTest;
		}
		
		
		/**
		 * Little-endian over eight bytes; adding 256 to a negative byte maps it to 0..255 before
		 * shifting, so {0xFF,0,0,0,0,0,0,0} gives 255 rather than -1.
		 */
		public long byte2long(byte[] b) {
			long jj = 0;
			long kk = 0;
			int shift = 0;
			for (int i = 0; i < 8; i++) {
				kk = b[i];
				if (kk < 0)
					kk = 256 + kk;
				kk = kk << shift;
				jj += kk;
				shift += 8;
			}
			return jj;
		}
		
		
        public long byte2longB(byte[] buf, int start, int len)
        {

        	long ret = 0;

            // len is clipped to 4, so at most four bytes from start are combined, byte i shifted
            // left by i*8; ORing its 0x80 and 0x7F parts together yields all eight low bits of
            // each byte.
            if (len > 4) len = 4;

            ret |= buf[start] & 0x80;
            ret |= buf[start] & 0x7F;

            for (int i = 1; i < len; i++)
            {
                ret |= ((buf[start+i] & 0x80) << (i*8));
                ret |= ((buf[start+i] & 0x7F) << (i*8));
            }

            return ret;

           
        }
        
        /**
         * Treats b as 64 flags: an entry equal to 1 at index i sets bit i and any other value
         * leaves it clear, so b needs at least 64 entries; b[0]=1 and b[3]=1 give 9.
         */
        public long byteFuckLong(byte[] b) {
			long lReturn = 0;
			
			long lmask = 0x01;
			for (int i=0; i<64;i++)
			{
				if(b[i]==1){
					lReturn += (lmask << i);				
				}
			}
			
			
			return lReturn;
		}
		
		// byte数组转成short
		public static short bytes2short(byte[] b) {
			// Low byte first, like bytes2int: {0x34,0x12} gives 0x1234.
			short mask = 0xff;
			short temp = 0;
			short res = 0;

			for (int i = 0; i < 2; i++) {
				res <<= 8;
				temp = (short) (b[1 - i] & mask);
				res |= temp;
			}
			return res;
		}

		// short转成byte数组
		public static byte[] short2bytes(short data) {
			// Big-endian: 0x1234 gives {0x12,0x34}.
			byte[] bytes = new byte[2];
			bytes[0] = (byte) ((data & 0xff00) >> 8);
			bytes[1] = (byte) (data & 0xff);
			return bytes;
		}
		public static int ip2Int(String ipaddress) {
			if (ipaddress == null) {
				return 0;
			}
			String[] ips = ipaddress.split("\\.");
			int ip = 0;
			for (int i = ips.length - 1; i >= 0; i--) {
				ip = (ip << 8) + Integer.parseInt(ips[i]);
			}
			return ip;
		}

		public static String int2IP(int ipInt) {
			byte[] f = new byte[4];
			byte[] f1 = new byte[4];
			byte[] f2 = new byte[4];
			byte[] f3 = new byte[4];

			byte[] NetAdrress = int2bytes(ipInt);

			if (NetAdrress.length < 3) {
				System.out.println("NetAdrress ERROR");
			} else {
				f[0] = NetAdrress[0];
				f1[0] = NetAdrress[1];
				f2[0] = NetAdrress[2];
				f3[0] = NetAdrress[3];
			}

			return new StringBuilder(String.valueOf(bytes2int(f3))).append(".")
					.append(bytes2int(f2)).append(".").append(bytes2int(f1))
					.append(".").append(bytes2int(f)).toString();

		}
		
		// 交换short的高低字节
		public static short HTONL(short h) {
            // Swaps the two bytes: 0x1234 gives 0x3412; the masks stop sign extension from leaking
            // into the result.
            return (short) (((h>>8) & 0x00ff) + ((h<<8) & 0xff00));
		}


	}
	
}

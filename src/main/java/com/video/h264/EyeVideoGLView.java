/*
 * Shows one camera stream from the EyeSourceMgr singleton on an OpenGL ES 1.x surface, with a
 * status TextView above it. requestSource saves the stream settings, stops any earlier source and
 * registers this view with the manager. The manager then calls back onUpdateState, onGetStreamInfo
 * and onUpdateData. Frames feed the inner renderer, a buffer of frames starting at the latest
 * I-frame, and the MP4 recorder while recording. State changes drive the status text, reconnect
 * retries and a switch between connection versions 1 and 2. Text updates go through textHandler,
 * whose message code is a string resource id.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torbenix.p2p.EyeFrameData;
import com.torbenix.p2p.OWSP_StreamType;
import com.torbenix.p2p.EyeRemoteCommand;
import com.torbenix.p2p.EyeSourceMgr;
import com.torbenix.p2p.EyeSourceTrans;
import com.torbenix.p2p.GLEyePadView;
import com.torbenix.p2p.R;
import com.torbenix.p2p.SourceIdent;
import com.torbenix.p2p.SourceIdentNet;
import com.torbenix.p2p.ToastUtil;

import syririo.mp4.H264HeaderParser;
import syririo.mp4.Mp4Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every manager call passes this instance as the callback key, so the manager can push state,
 * stream info and frames back into the view.
 */
public class EyeVideoGLView extends GLSurfaceView implements EyeSourceMgr.EyeSourceCallBack,Cloneable{
	/**
	 * Its handler gets message 1 when a source is requested and message 2, with this view as obj,
	 * when a source is stopped.
	 */
	public GLEyePadView activity;
	/**
	 * On a version error with code 23 or 24, true hands reconnection to listener.reAllPlay instead
	 * of re-requesting this view alone.
	 */
	public boolean allPlay;
	 public TextView RecodingText;
	private MyRender06 renderer;
	public int streamMode;
	public int dataType;
	/**
	 * Channel numbers sent to the manager; when requestSource gets null it becomes a one-entry
	 * array holding the channel index plus one, so index 0 is sent as 1.
	 */
	public byte[] channelGroup;
	/**
	 * Last PTZ command sent; remoteControlStart ignores a repeat of the same command, and the stop
	 * methods reset it to Stop.
	 */
	EyeRemoteCommand PTZCommand;

	final int socketSucc = 1;
	final int socketErr = 2;
	final int socketFoce = 3;
	final int CheckModeFail = 4;
	/**
	 * Set to 2 on error code 23 and to 1 on codes 24 or 25; requestAddChannelStream and
	 * requestStopChannelStream act only while it is 1.
	 */
	public int Version = 1;				// 连接版本
	/**
	 * Reconnects left after a TransStateErr; each retry takes one, and onGetStreamInfo resets it
	 * to 3.
	 */
	public int MaxConnRetry = 3;				// 重连次数
	public EyeVideoCallBack listener;  //重连回调
    /**
     * Path of the current or last MP4 recording; while recording it is also held in a
     * GlobalUtil.luxiangFile slot.
     */
    public String RceordfilePath="";
    //快照
	public Bitmap mBitmap = null;
	public int group = 0;
	
	/**
	 * Written and closed inside createVideoFile.
	 */
	public FileOutputStream info_out = null;
	

	public void setContext(GLEyePadView activity) {
		this.activity = activity;
	}
	
	public TextView mNoteTextView;
	
	/**
	 * Posted by setTextForMoment to put the title back after a short message; setText cancels it,
	 * so a newer message is not replaced early.
	 */
	private Runnable mShowTextRunRoutine = new Runnable() {
		@Override
		public void run() {
			setTextRun();
		}
	};
	
	public SourceIdent mIdent = null;			// 设备Id
	public SourceIdent mIdentCopy = null;	// 拷贝
	/**
	 * Cleared first in stopSource; most control methods return at once while it is false.
	 */
	public boolean mRunning = false;
	private boolean isFocus;
	public boolean isTalk;
	/**
	 * True from remoteControlStart until the next stop call, so Stop is sent once per movement.
	 */
	public boolean mRemoteStart = false;
	/**
	 * Created on the first recording and kept for later ones; isSavingVideo reads its open state.
	 */
	public Mp4Writer mMp4Writer = null;
	public H264HeaderParser mH264Parser = null;
	/**
	 * Size and rate come from onGetStreamInfo and set the MP4 track; a nonzero rate on a VOD
	 * stream also marks playback as started, which changes stopSource and error handling.
	 */
	public int mStreamWidth = 0;
	public int mStreamHeight = 0;
	public int mStreamFrameRate = 0;
	/**
	 * Holds the latest I-frame and the frames after it, so a recording started between keyframes
	 * still begins on a keyframe.
	 */
	public LinkedList<EyeFrameData> mMp4Buffer = null;

	/**
	 * Both constructors install the renderer in RENDERMODE_WHEN_DIRTY, so a frame is drawn only
	 * after requestRender.
	 */
	public EyeVideoGLView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		setWillNotDraw(false);
		renderer = new MyRender06(context);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public EyeVideoGLView(Context context) {
		super(context);
		setWillNotDraw(false);
		renderer = new MyRender06(context);
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

	}
	/**
	 * Releases the source if the view is finalized while a source is still held.
	 */
	protected void finalize() {
		stopSource();
	}

	/**
	 * A negative id clears the text and any other value shows that string; while not running the
	 * text is cleared first, and any pending title restore is cancelled.
	 */
	private void setText(int resId) {
		if (mNoteTextView != null) {
			if(!isRunning())
				mNoteTextView.setText("");
			removeCallbacks(mShowTextRunRoutine);
			if ( resId < 0 )
				mNoteTextView.setText("");
			else
				mNoteTextView.setText(resId);
		}
	}
	public void setGroup(int mGroup){
		this.group=mGroup;
	}
	public int getGroup(){
		return group;
	}
	public String getTextString(){
		return mNoteTextView.getText().toString();
	}
	/**
	 * Builds the title from the record name, "-CH" plus the one-based channel and "-Recording"
	 * while saving. When not running it sends -1 to clear the text; it does nothing until a frame
	 * exists, and it sets no text for a source that is not networked.
	 */
	public void setTextRun() {
		if (mNoteTextView == null)
			return;
		if ( !isRunning() ) {
			textHandler.sendEmptyMessage(-1);
			return;
		}
		Bitmap bitmap = getBitmap();
		if ( bitmap == null )
			return;
		boolean isNet = mIdent.isNet();
		if ( isNet ) {
			SourceIdentNet ident = (SourceIdentNet)mIdent;
			String recordName = ident.getRecordName();
			String text = "";
			String recText = "";
			if ( isSavingVideo() ) {
				recText ="-"+"Recording";
			}
				
			// Example: name "Gate", channel index 2, recording gives "Gate-CH3-Recording", and
			// endText is "...-CH3-Recording".
			String ch = "-"+getCH();
			String endText = "..."+ch + recText;
			
			// With a null record name the text stays empty, its width is 0, and the cutting branch
			// below is skipped.
			if ( recordName != null )
				text = recordName + ch + recText;

			TextPaint paint = mNoteTextView.getPaint(); 
			float textLength = paint.measureText(text); 
			float viewLength = getWidth(); 
			float text2Length = paint.measureText(endText); 
			
			
			// If the title is over 20 px wider than the view, the name is rebuilt one char at a
			// time while its width plus 20 is below the room left by endText. Example: view 300,
			// endText 100, so chars are added while width + 20 < 200.
			if ( (textLength-20) > viewLength ) {
				char[] names = recordName.toCharArray();
				String atitle = "";
				int i = 0;
				while (paint.measureText(atitle)+20 < (viewLength-text2Length) ) {
					if ( i >= names.length )
						break;
					atitle = atitle + names[i];
					++i;
				}
				text = atitle + endText;
			}
			 
			mNoteTextView.setText(text);
		}
	}

	/**
	 * Shows a message, then queues the title rebuild after millis; if the post fails, the title is
	 * rebuilt at once.
	 */
	private void setTextForMoment(int resId, long millis) {
		if (mNoteTextView == null)
			return;
		setText(resId);
		boolean result = postDelayed(mShowTextRunRoutine, millis);
		if ( result == false )
			mShowTextRunRoutine.run();
	}

	/**
	 * Returns -1 for commands not listed, and setText then clears the text.
	 */
	private int getRemoteControlText(EyeRemoteCommand aCommand) {
		int resId = -1;
		switch (aCommand) {
		case DirectLeft:
			resId = R.string.IDS_Left;
			break;
		case DirectRight:
			resId = R.string.IDS_Right;
			break;
		case DirectUp:
			resId = R.string.IDS_Up;
			break;
		case DirectDown:
			resId = R.string.IDS_Down;
			break;
		case ApertureInc:
			resId = R.string.IDS_OpticalIn;
			break;
		case ApertureDec:
			resId = R.string.IDS_OpticalOut;
			break;
		case FocusInc:
			resId = R.string.IDS_FocusOut;
			break;
		case FocusDec:
			resId = R.string.IDS_FocusIn;
			break;
		case ZoomIn:
			resId = R.string.IDS_ZoomOut;
			break;
		case ZoomOut:
			resId = R.string.IDS_ZoomIn;
			break;
		default:
			break;
		}
		return resId;
	}

	/**
	 * Only stores the identity; no source is requested.
	 */
	public void setIndet(SourceIdent m_Ident) {
		this.mIdent = m_Ident;
	}
	public SourceIdent getIndet() {
		return mIdent;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void setRunning(boolean val) {
		mRunning = val;
	}

	/**
	 * Reconnects from the identity saved by a version error, using the current Version;
	 * getChannelId reads mIdent and gives 0 when it is null.
	 */
	public void rePlay() {
		SourceIdentNet Ident = SourceIdent.createSourceIdent((SourceIdentNet) mIdentCopy, getChannelId());
		Ident.setVersion(Version);
		requestSource(Ident, streamMode, dataType, true, channelGroup,
				Version,allPlay, listener);
	}
	/**
	 * 请求视频源
	 * @param mident 		设备id
	 * @param mstreamMode	流模式
	 * @param mdataType     数据类型
	 * @param run			是否运行
	 * @param mchannelGroup 播放通道组, 传入null时使用当前单个通道
	 * @param mVersion		连接版本
	 * @param mallPlay 		是否全部播放
	 * @param mlistener 	重连接口
	 */
	public void requestSource(SourceIdent mident,int mstreamMode,
			int mdataType, boolean run,byte[] mchannelGroup, int mVersion,
			boolean mallPlay, EyeVideoCallBack mlistener) {
		
		// A null identity leaves all state untouched.
		if(mident==null){ 
			Log.e("requestSource", "false1");
			return ;
		}
		this.listener = mlistener;
		streamMode=mstreamMode;
		dataType=mdataType;
		
		channelGroup=mchannelGroup;    // 传入的播放通道
		// Single-channel case: the one entry is also stored on the identity.
		if(channelGroup==null){
			channelGroup=new byte[1];   // 单路时
			channelGroup[0]=(byte) (mident.getChanIndex()+1);
			mident.setChannelGroupIndex(channelGroup);
		}
		Version						=mVersion;
		mBitmap 					=null;
		allPlay						=mallPlay;
		// The fields above are already set, but nothing starts unless SqlHelper.query finds the
		// record name.
		SqlHelper 	mHelper 		=new SqlHelper(); 
		if(!mHelper.query(mident.getRecordName())){
			mHelper.close();
			return ;
		}
		mHelper.close();
		
		// Asking for the identity that is already running does nothing, so the stream is not
		// restarted.
		if (isRunning() && mIdent != null) {
			if (mIdent.equals(mident) == true) {
				Log.e("requestSource", "false2");
				return;
			}
		}
		Log.e("requestSource", "true");
		// stopSource must run while mIdent still names the old source so the manager can remove
		// it; it also clears the running flag, so setRunning(run) has to come after it.
		stopSource();			 
		setRunning(run);
		mIdent = mident;
		((SourceIdentNet) mIdent).setVersion(Version);
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();// 获取媒体信息管理器
		mgr.requestSource(mIdent, this, streamMode, dataType, Version,channelGroup);
		if (activity != null)
			activity.handler().sendEmptyMessage(1);
		// Shows the connecting text through the same path the manager uses.
		onUpdateState(EyeSourceTrans.TransState.TransStateUnconn,0);// 连接中
	}

	/**
	 * Sends this identity's callbacks to another listener; it does nothing without an identity.
	 */
	public void SetEyeSourceCallBack(EyeSourceMgr.EyeSourceCallBack listener) {
		if (mIdent == null)
			return;

		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		mgr.SetEyeSourceCallBack(mIdent, listener, this);
	}

	public EyeSourceMgr.EyeSourceCallBack getEyeSourceCallBack() {
		return this;
	}

	/**
	 * Recording, talk and audio are turned off before mIdent is cleared, because the talk and
	 * audio calls pass mIdent to the manager.
	 */
	public void stopSource() {
		setRunning(false);
		if ( isSavingVideo() ) {
			saveVideoEnd();
		}
		if (getTalk())
		{
			setTalk(false);
		}
		if (getAudio())
		{
			setAudio(false);
		}
		if (activity != null) {
			Message message = activity.handler().obtainMessage(2, this);
			message.sendToTarget();
		}
		if (mIdent != null) {
			textHandler.sendEmptyMessage(-1);
			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			mgr.removeSource(mIdent, this);
			mIdent = null;
			// A VOD stream that has reported a frame rate keeps its last frame; otherwise the
			// snapshot and the renderer's bitmap are cleared.
			if (!(streamMode == OWSP_StreamType.OWSP_STREAM_VOD
					&& mStreamFrameRate != 0)) {
				mBitmap = null;
				renderer.setBitmap(null);
				Log.e("eyeVideoView", "stop Socket");
			}
		}
	}

	public void restartSource() {
		restartSourceImpl(getChannelId());
	}

	/**
	 * stopSource clears mIdent, so requestSource's same-identity check cannot skip the restart;
	 * requestSource then writes the Version field over the 2 set here.
	 */
	private void restartSourceImpl(byte chanIndex) {
		if (mIdent == null)
			return;

		SourceIdentNet ident = SourceIdent.createSourceIdent((SourceIdentNet) mIdent,
				chanIndex);
		ident.setVersion(2);
		int streamMode = this.streamMode;
		int dataType = this.dataType;
		stopSource();
		requestSource(ident, streamMode, dataType, true, channelGroup,
				Version,allPlay, listener);
	}

	/**
	 * Does nothing unless running on a networked source, or when the target is the current
	 * channel.
	 */
	public void requestChanSwitch(byte chanIndex, boolean inGroup,
			int streamMode, int dataType) {
		if (isRunning() == false)
			return;

		boolean isNet = mIdent.isNet();
		if (isNet == false)
			return;

		SourceIdentNet ident = (SourceIdentNet) mIdent;
		byte curChanIndex = ident.getChanIndex();
		byte dstChanIndex = chanIndex;
		// Example: current index 6 and chanIndex 1 give base 6 / 4 = 1, times 4 is 4, so the
		// target is 4 + 1 = 5.
		if (inGroup) {
			// 在当前4通道组内切换
			byte base = (byte) (curChanIndex / 4);
			base *= 4;
			dstChanIndex = (byte) (base + (byte) (chanIndex % 4));
		}
		if (dstChanIndex == curChanIndex)
			return;

		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		SourceIdentNet newIdent = SourceIdent.createSourceIdent(ident, dstChanIndex);
		// If another source already plays the target or the manager cannot switch this connection
		// in place, the view stops and requests the new identity; otherwise the manager switches
		// the live connection.
		boolean dstExist = mgr.searchSource(newIdent);
		boolean canSwitch = mgr.canChanSwitch(ident, this);

		setText(R.string.IDS_ChangeChannel);
		if (!dstExist && canSwitch) {
			mgr.requestChanSwitch(ident, this, dstChanIndex);
		} else {
			stopSource();
			requestSource(newIdent, streamMode, dataType, true, channelGroup,
					  Version,allPlay, listener);
		}
	}

	public void requestChanGroupSwitch(byte[] srcchanIndex, byte[] dstchanIndex) {
		if (isRunning() == false)
			return;

		boolean isNet = mIdent.isNet();
		if (isNet == false)
			return;

		SourceIdentNet ident = (SourceIdentNet) mIdent;
		// This compares array references, so two arrays with equal contents still go on to the
		// switch.
		if (srcchanIndex == dstchanIndex)
			return;

		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		setText(R.string.IDS_ChangeChannel);
		mgr.requestChanGroupSwitch(ident, this, srcchanIndex, dstchanIndex);
	}

	/**
	 * Acts only while running, on a networked source, with Version 1.
	 */
	public void requestAddChannelStream(byte[] addChannel, byte dataType) {
		if (isRunning() == false)
			return;

		boolean isNet = mIdent.isNet();
		if (isNet == false)
			return;

		if (Version != 1)
			return;

		SourceIdentNet ident = (SourceIdentNet) mIdent;
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		mgr.requestAddChannelStream(ident, this, addChannel, dataType);
	}

	public void requestStopChannelStream(byte videoChannel, byte audioChannel) {
		if (isRunning() == false)
			return;

		boolean isNet = mIdent.isNet();
		if (isNet == false)
			return;

		if (Version != 1)
			return;

		SourceIdentNet ident = (SourceIdentNet) mIdent;
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		mgr.requestStopChannelStream(ident, this, videoChannel, audioChannel);
	}
	/**
	 * mIdent must be set, since the group is also written to the identity.
	 */
	public void setChannelGroup(byte[] mchannelGroup){
		channelGroup=mchannelGroup;
		mIdent.setChannelGroupIndex(channelGroup);
	}

	public boolean isAudio;
	public boolean getAudio() {
		return isAudio;
	}
	/**
	 * The flag keeps the manager's result, which can differ from what was asked.
	 */
	public boolean setAudio(boolean audio) {
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		isAudio = mgr.setAudio(mIdent, this, audio);
		return isAudio;
	}
	/**
	 * 是否对讲
	 * @return
	 */
	public boolean getTalk() {
		return isTalk;
	}
	public boolean setTalk(boolean talk) {
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		isTalk = mgr.setTalk(mIdent, this, talk);
		return isTalk;
	}
	

	/**
	 * Gives 0 when there is no identity or it is not networked.
	 */
	private byte getChannelId() {
		byte channel = 0;
		if ( mIdent != null ) {
			if ( mIdent.isNet() ) {
				SourceIdentNet ident = (SourceIdentNet) mIdent;
				channel = ident.getChanIndex();
			}
		}
		return channel;
	}
	//视频帧率
	public int getVideoFPS() {
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		return mgr.getVideoFPS(mIdent, this);
	}

	/**
	 * Stop is passed to remoteControlStop; other commands are sent once and their direction label
	 * is shown through textHandler.
	 */
	public void remoteControlStart(EyeRemoteCommand aRemote) {
		if (isRunning() == false)
			return;

		if (aRemote == EyeRemoteCommand.Stop) {
			remoteControlStop();
			return;
		}

		if (PTZCommand == aRemote)
			return;
		PTZCommand = aRemote;
		mRemoteStart = true;
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		mgr.remoteControl(mIdent, this, aRemote);
		int resId = getRemoteControlText(aRemote);
		textHandler.sendEmptyMessage(resId);
	}
	

	/**
	 * Sends Stop only after a start, then rebuilds the title over the direction label.
	 */
	public void remoteControlStop() {
		if (isRunning() == false) {
			return;
		}
		if (mRemoteStart == false)
			return;

		mRemoteStart = false;

		if (PTZCommand != EyeRemoteCommand.Stop) {
			PTZCommand = EyeRemoteCommand.Stop;
			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			mgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
			setTextRun();
		}
	}
	
	/**
	 * Same steps as remoteControlStop.
	 */
	public void touchControlStop() {
		if (isRunning() == false)
			return;
		if ( mRemoteStart==false )
			return;
		
		mRemoteStart = false;

		if (PTZCommand != EyeRemoteCommand.Stop) {
			PTZCommand = EyeRemoteCommand.Stop;
			EyeSourceMgr mgr = EyeSourceMgr.getInstance();
			mgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
			setTextRun();
		}
	}

	
	/**
	 * Needs a running source, mounted external storage and a snapshot; the file is
	 * /sdcard/ImageSave/<record name>/CHn-YYYY-MM-DD-hh-mm-ss.bmp.
	 */
	public boolean saveImage() {
		if (isRunning() == false)
			return false;

		String status = Environment.getExternalStorageState(); // 读存储卡状态
		checkSDCard: {
			boolean sdCardExist = status.equals(Environment.MEDIA_MOUNTED);
			if (!sdCardExist)
				return false;
		}
		if (mBitmap == null) {		 
			return false;
		}
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		String year = t.year + "";
		String month = null;
		// Time.month counts from 0, so 1 is added; each field under 10 gets a leading zero.
		if ((t.month + 1) < 10)
			month = "0" + (t.month + 1);
		else
			month = (t.month + 1) + "";
		String date = null;
		if (t.monthDay < 10)
			date = "0" + t.monthDay;
		else
			date = t.monthDay + "";
		String hour = null;
		if (t.hour < 10)
			hour = "0" + t.hour;
		else
			hour = t.hour + "";
		String minute = null;
		if (t.minute < 10)
			minute = "0" + t.minute;
		else
			minute = t.minute + "";
		String second = null;
		if (t.second < 10)
			second = "0" + t.second;
		else
			second = t.second + "";
		String time = getCH() + "-" + year + "-" + month + "-" + date + "-"
				+ hour + "-" + minute + "-" + second;
		String recordName=mIdent.getRecordName();
		String file_name = "/sdcard/ImageSave/";		//创建文件夹
		File dir = new File(file_name);
		// mkdir makes one level only, so the parent folder is created before the per-record
		// folder.
		if (!dir.exists())
			dir.mkdir();
		
		dir = new File("/sdcard/ImageSave/"+recordName+"/");
		if(!dir.exists())
			dir.mkdir();
		
		File myCaptureFile = new File("/sdcard/ImageSave/"+recordName+"/" + time + ".bmp");
		if (!myCaptureFile.exists()){
			try {
				myCaptureFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(myCaptureFile);
			// The bitmap is written as JPEG at quality 100.
			if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Shows the saved message for 3 seconds, then the title comes back.
		setTextForMoment(R.string.IDS_FILE, 3000);
		if (GlobalUtil.TSEE) {
			ToastUtil.showToast(getContext(), myCaptureFile.getPath());
		}
		return true;
	}

	/**
	 * Gives a one-based label; a source that is not networked is labeled "CH1".
	 */
	private String getCH() {
		int ch = 0;
		boolean isNet = mIdent.isNet();
		if (isNet) {
			SourceIdentNet ident = (SourceIdentNet) mIdent;
			ch = (int) ident.getChanIndex();
		}
		String CH = "CH";
		CH = CH + (ch + 1);
		return CH;
	}

	/**
	 * When the manager has no transfer for this view the snapshot is cleared and the renderer
	 * keeps its old buffer.
	 */
	private void setBitmap() {
		EyeSourceMgr mgr = EyeSourceMgr.getInstance();
		EyeSourceTrans trans = mgr.searchSource(mIdent, this);
		if (trans == null) {
			mBitmap = null;
		} else {
			mBitmap = trans.getBitmap();
			ByteBuffer buffer = trans.getYUVData();
			renderer.setYUVbuffer(buffer);
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean isSavingVideo() {
		return (mMp4Writer == null) ? false : mMp4Writer.IsOpen();
	}
	

	/**
	 * The parser is cleared, the file created and the writer opened; buffered frames from the last
	 * I-frame are written, and the path goes into the first free of nine GlobalUtil slots.
	 */
	public void saveVideoBegin() {
		if(RecodingText!= null)  RecodingText.setVisibility(View.VISIBLE);
		if (mMp4Writer == null)
			mMp4Writer = new Mp4Writer();
		if (mH264Parser == null)
			mH264Parser = new H264HeaderParser();

		mH264Parser.Clear();

		String newPath=createVideoFile();
		// If no file could be made, the indicator is hidden and nothing is opened.
		if(newPath==null){
			if(RecodingText!= null)  RecodingText.setVisibility(View.GONE);
			return;
		}
		RceordfilePath=newPath;
		int suc=mMp4Writer.Create(RceordfilePath);
		// Only a return of 0 adds the track and starts writing. The timescale is 1000, so each
		// frame lasts 1000 / fps ms: 25 fps gives 40, and an unknown rate gives 66.
		if(suc==0){
		int duration = 66;
		if (mStreamFrameRate != 0)
			duration = (1000 / mStreamFrameRate);
		mMp4Writer.AddVideoTrack(1000, duration, (short) mStreamWidth,
				(short) mStreamHeight, (byte) 0);
		mMp4Writer.BeginWrite();
		}
		
		int size = (mMp4Buffer == null) ? 0 : mMp4Buffer.size();
		for (int i = 0; i < size; ++i) {
			EyeFrameData frame = mMp4Buffer.get(i);
			saveVideoData(frame);
		}

		// If all nine slots are taken, the path is not registered.
		for (int i = 0; i < 9; ++i) {
			String path=GlobalUtil.luxiangFile[i];
			if(path.equals("")){
				GlobalUtil.luxiangFile[i]=RceordfilePath;
				break;
			}
		}
		setTextRun();
	}

	/**
	 * Finishes and closes the file, frees the first slot whose path ends with this recording's
	 * path, and shows the end message for 3 seconds.
	 */
	public void saveVideoEnd() {
		if(RecodingText!= null)  RecodingText.setVisibility(View.GONE);
		if (mMp4Writer != null) {
			mMp4Writer.FinishWrite();
			mMp4Writer.Close();
		}
		if (mH264Parser != null)
			mH264Parser.Clear();
		for (int i = 0; i < 9; ++i) {
			String path=GlobalUtil.luxiangFile[i];
			if(path.endsWith(RceordfilePath)){
				GlobalUtil.luxiangFile[i]="";
				break;
			}
		}
		setTextForMoment(R.string.luxiangend, 3000);
		if (GlobalUtil.TSEE) {
			ToastUtil.showToast(getContext(), RceordfilePath);
		}
	}

	/**
	 * Cuts the frame at each 00 00 01 or 00 00 00 01 start code and writes each piece as a sample
	 * with time stamp 0; only the last piece passes true. The scan starts at 4 so a start code at
	 * offset 0 is not cut off, and stops before length - 8 so i + 3 stays in range.
	 */
	private void saveVideoData(EyeFrameData frame) {
		int beginPosition = 0;
		byte[] frameBuf = frame.getFrameData();
		int length = frameBuf.length;
		boolean isIFrame = frame.isFrameI();
		long timeStamp = 0;

		for (int i = 4, endPosition = 0; i < length - 8; ++i) {	//4 ~ length - 8 - 1
			boolean isNalBeginShort = (frameBuf[i] == 0) && (frameBuf[i + 1] == 0) && (frameBuf[i + 2] == 1);
			boolean isNalBegin = (frameBuf[i] == 0) && (frameBuf[i + 1] == 0) && (frameBuf[i + 2] == 0) && (frameBuf[i + 3] == 1);
			// Example: 4-byte code, 10-byte SPS, 4-byte code, 4-byte PPS, code, slice. The hit at
			// 14 writes bytes 0 to 13, the hit at 22 writes 14 to 21, and the rest is written
			// after the loop.
			if (isNalBeginShort || isNalBegin) {
				endPosition = i;
				int frameLen = endPosition - beginPosition;
				mMp4Writer.WriteVideoSample(frameBuf, beginPosition, frameLen,
						timeStamp, isIFrame, false, 1000);
				beginPosition = endPosition;
				
				if ( isNalBeginShort )
					i += 3;
				else
					i += 4;
			}
		}

		if (beginPosition < length) {
			mMp4Writer.WriteVideoSample(frameBuf, beginPosition, length
					- beginPosition, timeStamp, isIFrame, true, 1000);
		}
	}

	/**
	 * Each I-frame clears the list before it is added.
	 */
	private void updateMp4Buffer(EyeFrameData frame) {
		if (mMp4Buffer == null)
			mMp4Buffer = new LinkedList<EyeFrameData>();
		if (frame.isFrameI())
			mMp4Buffer.clear();
		mMp4Buffer.add(frame);
	}

	public TextView getLuxiangImage() {
		return RecodingText;
	}

	public void setLuxiangImage(TextView recodingText) {
		RecodingText = recodingText;
	}
	public void setLuxiangImage(boolean isRecodIng) {
		RecodingText.setVisibility(isRecodIng? View.VISIBLE:View.GONE);
	}

	public TextView getMessageText() {
		return mNoteTextView;
	}
	public void setMessageText(TextView m_TextView) {
		this.mNoteTextView=m_TextView;
	}
	/**
	 * Names the file CHn-YYYY-MM-DD-hh-mm-ss.mp4 under /sdcard/VideoSave/<record name>/ and
	 * creates the parent folders plus /sdcard/VideoInfo/ one level at a time.
	 */
	private String createVideoFile() {
		String recordName=mIdent.getRecordName();
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		String year = t.year + "";
		String month = null;
		if ((t.month + 1) < 10)
			month = "0" + (t.month + 1);
		else
			month = (t.month + 1) + "";
		String date = null;
		if (t.monthDay < 10)
			date = "0" + t.monthDay;
		else
			date = t.monthDay + "";
		String hour = null;
		if (t.hour < 10)
			hour = "0" + t.hour;
		else
			hour = t.hour + "";
		String minute = null;
		if (t.minute < 10)
			minute = "0" + t.minute;
		else
			minute = t.minute + "";
		String second = null;
		if (t.second < 10)
			second = "0" + t.second;
		else
			second = t.second + "";
		String time = getCH() + "-" + year + "-" + month + "-" + date + "-"
				+ hour + "-" + minute + "-" + second;
		String file_name = "/sdcard/VideoSave/";
		String mfile_name = "/sdcard/VideoSave/" + recordName + "/";
		String info_name = "/sdcard/VideoInfo/";
		String path=null;
		try {									// 创建文件夹
			File dir = new File(file_name);
			File mdir = new File(mfile_name);
			File Infodir = new File(info_name);
			if (!dir.exists())
				dir.mkdir();
			if (!mdir.exists())
				mdir.mkdir();
			if (!Infodir.exists())
				Infodir.mkdir();

			File mVideoFile = new File("/sdcard/VideoSave/" + recordName + "/"
					+ time + ".mp4");
			if (!mVideoFile.exists()){
				mVideoFile.createNewFile();
			}
			path=mVideoFile.getPath();
			File InfoFile = new File("/sdcard/VideoInfo/" + time + ".lrtIn");
			if(!InfoFile.exists()){
				InfoFile.createNewFile();
			}
			// Writes a side file of pipe-separated values: the FPS, then fixed values ending in
			// 91200. Any exception makes the method return null, and no recording is then
			// started.
			info_out=new FileOutputStream(InfoFile);		// 文件输出流
			// Asks the manager for the current frame rate of this identity.
			int FPs = getVideoFPS();
			int stratTime=0;
			int Second_5 = 0;
			int Second_6= 0;
			int vBPerSecond = 0;
			int NewlastTime = 91200;
			String infoma = FPs + "|" + stratTime + "|" + Second_5 + "|"
					+ Second_6 + "|" + vBPerSecond + "|" + NewlastTime;
			info_out.write(infoma.getBytes());
			info_out.close();
		} catch (Exception e) {
			e.printStackTrace();
			path=null;
		}
		return path;

	}

	/**
	 * 数据
	 */
	@Override
	public void onUpdateData(EyeFrameData data) {
		// Called by the manager; the snapshot and renderer input are refreshed even when data is
		// null, but only real frames are buffered and recorded.
		setBitmap();
		if (data != null) {
			updateMp4Buffer(data);
			if (isSavingVideo()) {
				saveVideoData(data);
			}
		}
		// The title is rebuilt only over empty, connecting or channel-changing text, so short
		// messages such as file saved are not overwritten by each frame. mNoteTextView must be
		// set.
		if(mNoteTextView.getText().toString().equals("")||
				(mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ConnectServer)))||
				(mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ChangeChannel)))){ 
			setTextRun();
		}
	}

	/**
	 * Does nothing when no text view is attached; the version-error and default branches return
	 * without more handling.
	 */
	@Override
	public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
		Log.i("updata", "state");
		if (mNoteTextView != null) {
			switch (state) {
				case TransStateUnconn: // 开始连接服务器
					Log.e("视频", "开始连接服务器");
					textHandler.sendEmptyMessage(R.string.IDS_ConnectServer);
					break;

				case TransStateWait: // 连接中, 进度等待
					Log.e("视频", "连接中");
					textHandler.sendEmptyMessage(-1);
					break;

				case TransStateRun: // 开始播放数据
					// Until a frame exists the title waits; the cleared or connecting text then
					// lets onUpdateData rebuild it.
					if ( mIdent != null && getBitmap() != null ) {
						setTextRun();
					}
					break;

				case TransStateErr: // 播放连接中断
					Log.e("视频", "中断");
					if ( mIdent == null || mIdent.isNet() == false ) 
						break;

					// No retry for a VOD stream that had started, for codes 19, 20 or 23, or when
					// no retries are left. Any other error reconnects: from 3 the view retries
					// three times, and at 0 it stops.
					if ( (streamMode == OWSP_StreamType.OWSP_STREAM_VOD && mStreamFrameRate != 0) ||
							errCode == 20 || 23 == errCode
							|| errCode == 19 || MaxConnRetry <= 0) {
						// For codes other than 23, stopSource clears mIdent, so it is put back for
						// the version handling, getCH and later calls.
						if(23 !=errCode){
							setRunning(false);
							SourceIdent Ident = mIdent; 
							stopSource();
							mIdent = Ident; 
						}
						switch (errCode) {
							case 17:
							case 18:
								// Codes 17 and 18 reach here only for a started VOD stream, which
								// shows the playback-end text, or when retries are used up, which
								// shows the connect-failed text.
								if (streamMode == OWSP_StreamType.OWSP_STREAM_VOD
										&& mStreamFrameRate != 0) {
									textHandler
											.sendEmptyMessage(R.string.record_play_end);
								} else {
									textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
								}
								break;

							case 19:
								textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
								break;

							case 20:	//校验失败
								textHandler.sendEmptyMessage(R.string.IDS_CHECK_FAIL);
								break;

							case 23:	//旧版本
								Log.i("OldVersion", "new connect:"
										+ getChannelId());
								
								// No reconnect happens in this branch; rePlay can reconnect later
								// from mIdentCopy.
								Version = 2;
								mIdentCopy = SourceIdent.createSourceIdent(
										(SourceIdentNet) mIdent,
										getChannelId());		  
								setRunning(false);
								break;

							default:
								break;
						}
					} else {
						Log.e("视频", "重连"+MaxConnRetry+"");
						// Clearing the flag first stops requestSource's same-identity check from
						// skipping the retry.
						setRunning(false);
						requestSource(mIdent, streamMode, dataType, true,
								 channelGroup, Version,allPlay,listener);
						--MaxConnRetry;
					}
					break;

				case ChangeChanenlSucc: // 切换通道成功
					Log.e("updata", "title msg");
					setTextRun();
					break;

				// Code 23 moves to Version 2 and code 24 to Version 1, then reconnects this view
				// or calls listener.reAllPlay; code 25 only sets Version 1 on the identity.
				case ErrVersion: // 版本不匹配
					switch (errCode) {

						case 23:	//旧版本
							Log.i("OldVersion", "new connect:"
									+ getChannelId());
							Version = 2;
							mIdentCopy = SourceIdent.createSourceIdent(
									(SourceIdentNet) mIdent,
									getChannelId());
							setRunning(false);
							if(!allPlay){	
								SourceIdentNet Ident=SourceIdent.createSourceIdent((SourceIdentNet)mIdentCopy, getChannelId());
								Ident.setVersion(Version);
								requestSource(Ident, streamMode,dataType, true, channelGroup,Version,allPlay, listener);
							}else{
								// listener must be non-null when allPlay is true.
								listener.reAllPlay();
							}
							break;

						case 25:
							Version = 1;
							mIdent.setVersion(Version);
							break;

						case 24:	//新版本
							Log.i("NewVersion", "new connect:"
									+ getChannelId());
							Version = 1;
							mIdentCopy = SourceIdent.createSourceIdent(
									(SourceIdentNet) mIdent,
									getChannelId());
							setRunning(false);
							if(!allPlay){	
								SourceIdentNet Ident=SourceIdent.createSourceIdent((SourceIdentNet)mIdentCopy, getChannelId());
								Ident.setVersion(Version);
								requestSource(Ident, streamMode,dataType, true, channelGroup,Version,allPlay, listener);
							}else{
								listener.reAllPlay();
							}
							break;

						default:
							break;
					}
					return;

				default:
					return;
			}
		}
	}
	
	/**
	 * 获取流数据格式
	 */

	@Override
	public void onGetStreamInfo(
			EyeProtocolParser.StreamDataFormat streamInfo) {
		// Arrival of stream info marks a working connection, so the retry budget goes back to 3
		// below.
		mStreamWidth = streamInfo.width;
		mStreamHeight = streamInfo.height;
		mStreamFrameRate = streamInfo.framerate;
		MaxConnRetry = 3;
		Log.e("mStreamWidth", mStreamWidth+"");
		Log.e("mStreamHeight", mStreamHeight+"");
		Log.e("mStreamFrameRate", mStreamFrameRate+"");
	}

	/**
	 * 连接版本
	 * @return
	 */
	public int getVersion(){
		return Version;
	}
	
	@Override
	public void onTalkRespone(boolean succeed) {
	}
	/**
	 * 提示文字 handler
	 */
	private Handler textHandler = new Handler() {
		// msg.what is a string resource id: 0 rebuilds the title and anything else, -1 included,
		// goes to setText. The handler uses the looper of the thread that built the view, so
		// manager callbacks change text on that thread.
		@Override
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);
			int resId = msg.what;
			switch (resId) {
				case 0:
					setTextRun();
					break;

				default:
					setText(resId);
					break;
			}
		}
	};
	
	/**
	 * Overwrites this view's playback state with the given values and does not contact the
	 * manager; mNoteTextView and RecodingText must already be set, since both are dereferenced.
	 */
	public void setAllInfo(
			int Version,
			int MaxConnRetry,
			byte[] channelGroup, 
			GLEyePadView activity,
			String RceordfilePath, 
			Bitmap mBitmap, 
			boolean allPlay, 
			EyeVideoCallBack listener,
			int group, 
			String textString, 
			FileOutputStream info_out,
			SourceIdent mIdent, 
			SourceIdent mIdentCopy, 
			boolean mRunning,
			boolean mRemoteStart,
			Mp4Writer mMp4Writer, 
			H264HeaderParser mH264Parser, 
			int mStreamWidth,
			int mStreamHeight,
			int mStreamFrameRate,
			LinkedList<EyeFrameData> mMp4Buffer, 
			boolean isRecoding,
			boolean isAudio,
			boolean isTalk) {
		this.Version = Version; 
		this.MaxConnRetry = MaxConnRetry;
		this.channelGroup = channelGroup;
		this.activity = activity;
		this.RceordfilePath = RceordfilePath;
		this.mBitmap = mBitmap;
		this.allPlay = allPlay;
		this.listener = listener;
		this.group = group;
		this.mNoteTextView.setText(textString);
		this.info_out = info_out;
		this.mIdent = mIdent;
		this.mIdentCopy = mIdentCopy;
		this.mRunning = mRunning;
		this.mRemoteStart = mRemoteStart;
		this.mMp4Writer = mMp4Writer;
		this.mH264Parser = mH264Parser;
		this.mStreamWidth = mStreamWidth;
		this.mStreamHeight= mStreamHeight;
		this.mStreamFrameRate = mStreamFrameRate;
		this.mMp4Buffer = mMp4Buffer;
		this.isAudio = isAudio;
		this.isTalk = isTalk;
		setLuxiangImage(isRecoding);
	}
	/**
	 * 设置焦点并重绘
	 * @param focus
	 */
	public void setFocus(boolean focus) {
		// The flag picks the placeholder image in updataImage; requestRender is needed because the
		// surface draws only on request.
		this.isFocus = focus;
		requestRender();
	}
	

	public interface EyeVideoCallBack {
		void reAllPlay();
	}

	@Override
	public void	getFirstIFrame(EyeFrameData frame){

	}
	/**
	 * Draws one textured quad each frame, filling the texture from yuvBuffer before drawing.
	 */
	class MyRender06 implements GLSurfaceView.Renderer {
		GL10 gl;	
		// Game window width and height
		int viewW = getWidth();
		int viewH = getHeight();

		private FloatBuffer vertexBuffer;
		private FloatBuffer textureBuffer;
		private ByteBuffer indexBuffer;
		private ByteBuffer yuvBuffer;

		private Bitmap bitmap;

		float rotateQuad;
		private int[] textures = new int[1];

		/**
		 * A square at z = -1.1, just past the near plane at 1.0; at that depth the frustum shows y
		 * from -1.1 to 1.1, so the quad covers about 91% of the height.
		 */
		private float vertices[] = { 
				-1.0f, -1.0f, -1.1f, 
				1.0f,  -1.0f, -1.1f, 
				-1.0f, 1.0f,  -1.1f,
				1.0f,  1.0f,  -1.1f 
		};
		/**
		 * Bottom vertices get v = 1 and top vertices v = 0, so the image's first row appears at
		 * the top.
		 */
		private float texture[] = { 
				// Mapping coordinates for the vertices
				0.0f,
				1.0f,
				1.0f, 
				1.0f,
				0.0f, 
				0.0f,
				1.0f, 
				0.0f
		};

		/**
		 * Two triangles share the edge from vertex 1 to vertex 2.
		 */
		private byte indices[] = { 
				// Faces definition
				0, 1, 2, // First triangle
				1, 2, 3 // Second triangle
		};

		private Context context;

		public MyRender06(Context context) {
			Log.e("MyRender06", "MyRender06");
			this.context = context;
			// buffer holding the Cube vertices
			Cube();
		}

		/**
		 * GL pointer calls need direct buffers in native byte order; each position is reset to 0
		 * so GL reads from the start.
		 */
		public void Cube() {
			// a float is 4 bytes, therefore we multiply the number if
			// vertices with 4.
			ByteBuffer buf = ByteBuffer.allocateDirect(vertices.length * 4);
			buf.order(ByteOrder.nativeOrder());
			vertexBuffer = buf.asFloatBuffer();
			vertexBuffer.put(vertices);
			vertexBuffer.position(0);

			buf = ByteBuffer.allocateDirect(texture.length * 4);
			buf.order(ByteOrder.nativeOrder());
			textureBuffer = buf.asFloatBuffer();
			textureBuffer.put(texture);
			textureBuffer.position(0);

			indexBuffer = ByteBuffer.allocateDirect(indices.length);
			indexBuffer.put(indices);
			indexBuffer.position(0);
		}
		
		/**
		 * Creates one texture with nearest filtering when shrinking, linear when enlarging, and
		 * repeat wrapping, and leaves it bound.
		 */
		public void loadGLTexture(GL10 gl, Context context) {
			gl.glGenTextures(1, textures, 0); // Generate one texture ID

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]); 
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);		
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
		/**
		 * Runs on the GL thread for each new surface, so the texture is created again there.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			this.gl = gl;
			gl.glEnable(GL10.GL_TEXTURE_2D); // Enable Texture Mapping
			gl.glShadeModel(GL10.GL_SMOOTH); // Enable Smooth Shading
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // Black
			gl.glClearDepthf(1.0f); // Depth buffer setup
			gl.glEnable(GL10.GL_DEPTH_TEST); // Enables depth testing
			gl.glDepthFunc(GL10.GL_LEQUAL); // The type of depth testing to do
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
			Log.e("MyRender06", "onSurfaceCreated");  
			loadGLTexture(gl, context);
		}

		public void cleanGL() {
		}

		/**
		 * requestRender schedules a draw on the GL thread.
		 */
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			requestRender();
		}

		/**
		 * Only the reference is stored; updataYUV reads it on the GL thread at the next draw.
		 */
		public void setYUVbuffer(ByteBuffer buffer) {
			this.yuvBuffer = buffer;
			requestRender();
		}

		/**
		 * A set bitmap fills the viewport; otherwise a placeholder chosen by isFocus is drawn at
		 * its own size, centered.
		 */
		public void updataImage() {
			if (bitmap != null) {
				gl.glViewport(0, 0, viewW, viewH);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			} else {
				int id;
				if (isFocus) {
					id = R.drawable.fourview_1_small;
				} else {
					id = R.drawable.fourview_0_small;
				}

				InputStream is = context.getResources().openRawResource(id);
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// Ignore.
					}
				}
				// Example: view 640x480 and image 200x100 give a viewport starting at (220, 190).
				gl.glViewport((viewW - bitmap.getWidth()) / 2,
						(viewH - bitmap.getHeight()) / 2, bitmap.getWidth(),
						bitmap.getHeight());
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				bitmap.recycle();
				Log.e("", "GL Clean");
			}
		}

		/**
		 * Uploads a 320x240 one-channel luminance texture, so 320 * 240 = 76800 bytes are read
		 * from the buffer's position and the image shows in gray.
		 */
		public void updataYUV() {
			if (yuvBuffer != null) {
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, 320,
						240, 0, GL10.GL_LUMINANCE, GL10.GL_UNSIGNED_BYTE,
						yuvBuffer);
			}
		}

		/**
		 * Uploads a drawable resource, then blocks the calling thread for 500 ms.
		 */
		public void updataImage(Context context, int id) {

			InputStream is = context.getResources().openRawResource(id);
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore.
				}
			}

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The texture is refreshed before clearing, so each draw shows the newest buffer.
		 */
		@Override
		public void onDrawFrame(GL10 gl) {
			updataYUV();
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glLoadIdentity();
			gl.glTranslatef(0.0f, 0.0f, 0.0f);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]); // texturing

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glFrontFace(GL10.GL_CW);
			gl.glRotatef(0.0f, 0.0f, 0.0f, 0.0f);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

			// Now draw the vertices as triangles
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
			// The quad is drawn from the index list, then again as a strip of vertices 0 to 3,
			// which makes the same two triangles.
			gl.glDrawElements(GL10.GL_TRIANGLES, indices.length,
					GL10.GL_UNSIGNED_BYTE, indexBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			// Disable the client state before leaving
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		/**
		 * Example: 1280x720 gives ratio 1.78, so at the near plane x runs from -1.78 to 1.78 and y
		 * from -1 to 1.
		 */
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			this.viewW = width;
			this.viewH = height;
			if (bitmap != null) {
				gl.glViewport(0, 0, viewW, viewH);
			} else {
				gl.glViewport(0, 0, width, height);  // Reset The Current Viewport
			}
			gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
			gl.glLoadIdentity(); // Reset The Projection Matrix
			float ratio = (float) width / height;
			gl.glFrustumf(-ratio, ratio, -1.0f, 1.0f, 1.0f, 10.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW); // Select The Modelview Matrix
			gl.glLoadIdentity(); // Reset The Modelview Matrix
		}
	}
}

/*
 * Shows one camera stream as a scaled bitmap, with a status line along the bottom and a REC label,
 * and drives connecting, PTZ control, audio, talk, snapshots and MP4 recording for that stream.
 * requestSource chooses a transport from GlobalUtil.videoMode and its flags: mode 1 looks up the
 * device on a worker thread and then posts to requestHandler to start either UIDMgr (when isUID)
 * or EyeSourceMgr; mode 2 starts TseeMgr or EyeSourceMgr directly. The transports call back into
 * the view with frames and states. Frames refresh mBitmap for onDraw, fill an I-frame-anchored
 * buffer, and are written out while a recording is open. Failures count MaxConnRetry down through
 * reconnects, and status text is routed through textHandler as string resource ids.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbenix.p2p.EyeFrameData;
import com.torbenix.p2p.OWSP_StreamType;
import com.torbenix.p2p.EyePadView;
import com.torbenix.p2p.EyeRemoteCommand;
import com.torbenix.p2p.EyeSourceMgr;
import com.torbenix.p2p.EyeSourceTrans;
import com.torbenix.p2p.R;
import com.torbenix.p2p.SourceIdent;
import com.torbenix.p2p.SourceIdentNet;
import com.torbenix.p2p.ToastUtil;
import com.torbenix.p2p.getEVideoConn;
import com.tutk.sample.AVAPI.NVR;
import com.tutk.sample.AVAPI.RecordFile2;
import com.tutk.sample.AVAPI.UIDMgr;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;
import syririo.mp4.H264HeaderParser;
import syririo.mp4.Mp4Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import lib.TseeMgr;
import lib.TseeSocket;

public class EyeVideoView extends ViewGroup implements
		EyeSourceMgr.EyeSourceCallBack, Cloneable,
		TseeSocket.TseeSocketCallBack, NVR.NVRCallBack {
	final int socketSucc = 1;
	final int socketErr = 2;
	final int socketFoce = 3;
	final int CheckModeFail = 4;
	/**
	 * Protocol version handed to the transports; onUpdateState sets it to 2 for error code 23 and
	 * back to 1 for codes 24 and 25.
	 */
	public int Version = 1;
	/**
	 * Reconnects left before a failure becomes final. Each retry lowers it, stream info or client
	 * success resets it to 3, and an offline device or a VOD client error sets it to 0 so the next
	 * failure stops the view.
	 */
	public int MaxConnRetry = 3;
	/**
	 * When requestSource receives null, this becomes a single entry holding the ident's channel
	 * index plus one.
	 */
	public byte[] channelGroup;
	public EyePadView activity;
	/**
	 * Path of the MP4 being recorded, taken from createVideoFile in saveVideoBegin and also used
	 * by saveVideoEnd to find its luxiangFile slot.
	 */
	public String RceordfilePath = "";
	EyeRemoteCommand PTZCommand;
	public Bitmap mBitmap = null;
	/**
	 * When true, a protocol version change calls listener.reAllPlay instead of re-requesting only
	 * this view.
	 */
	public boolean allPlay;
	public EyeVideoCallBack listener;
	public int group = 0;
	public TextView mNoteTextView = null;
	/**
	 * Stream for the .lrtIn side file; createVideoFile opens it, writes one line and closes it.
	 */
	public FileOutputStream info_out = null;
	/**
	 * Passed to UIDMgr.startVideo together with rocordFile.
	 */
	int[] tutkInfo;
	/**
	 * UID used on the UID path: read from the stored device info, or replaced by field 6 of the
	 * eVideo lookup when that lookup reports support.
	 */
	public String UID = null;
	UIDMgr uidMgr = UIDMgr.getInstance();
	/**
	 * Called on a protocol version change when allPlay is set, so the owner can restart all its
	 * views together.
	 */
	public interface EyeVideoCallBack {
		void reAllPlay();
	}

	/**
	 * RecodingText is created only by the two-argument constructor. With this one it stays null,
	 * and the null checks in onLayout, saveVideoBegin and saveVideoEnd skip it.
	 * setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw.
	 */
	public EyeVideoView(Context context) {
		super(context);
		mNoteTextView = new TextView(context);
		addView(mNoteTextView);
		setWillNotDraw(false);
	}
	public EyeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mNoteTextView = new TextView(context);
		RecodingText = new TextView(context);
		addView(mNoteTextView);
		addView(RecodingText);
		RecodingText.setVisibility(View.GONE);
		setWillNotDraw(false);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setContext(EyePadView activity) {
		this.activity = activity;
	}

	/**
	 * Runs only when the bounds change. The note line is pinned to the bottom edge: a 300px-high
	 * view with a 20px line height gives top 276 and bottom 300. The REC label covers the view
	 * from y=1.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			if (mNoteTextView != null) {
				int lineH = mNoteTextView.getLineHeight();
				mNoteTextView.layout(0, b - t - lineH - 4, r - l, b - t);
			}
			if (RecodingText != null) {
				RecodingText.setText("REC");
				RecodingText.setTextColor(Color.RED);
				RecodingText.layout(0 , 1, r - l, b - t);
			}
		}
	}

	@Override
	protected void finalize() {
		stopSource();
	}

	/**
	 * Cancels any pending title restore before writing, so a newer message is not replaced by a
	 * restore queued for an older one. A negative id leaves the line empty.
	 */
	private void setText(int resId) {
		if (mNoteTextView != null) {
			if (!isRunning()) {
				mNoteTextView.setText("");
			}

			removeCallbacks(mShowTextRunRoutine);

			if (resId < 0) {
				mNoteTextView.setText("");
			} else {
				mNoteTextView.setText(resId);
			}
		}
	}

	public void setGroup(int mGroup){
		this.group = mGroup;
	}
	public int getGroup(){
		return group;
	}
	public String getTextString(){
		return mNoteTextView.getText().toString();
	}
	/**
	 * Rebuilds the title as record name + channel suffix + "-Recording" (while saving), for
	 * example "Door-CH2-Recording". Outside the running state it only clears the line. Otherwise
	 * it acts only when forced by updata or once a frame exists.
	 */
	public void setTextRun(boolean updata) {
		if (mNoteTextView != null) {
			if (!isRunning()) {
				textHandler.sendEmptyMessage(-1);
			} else {
				if (updata || getBitmap() != null) {
					boolean isNet = mIdent.isNet();
					if (isNet) {
						SourceIdentNet ident = (SourceIdentNet) mIdent;
						String recordName = ident.getRecordName();
						String text = "";
						String recText = "";
						if (isSavingVideo()) {
							recText = "-Recording";
						}
						String ch = "";
						// Mode 1 always shows the channel suffix. In mode 2 the suffix appears
						// only with DDNSconfig; with TSEESERVER, or with neither flag, it is
						// empty.
						if(GlobalUtil.videoMode == 1){
							ch = "-"+getCH();
						}else{
							if(GlobalUtil.TSEESERVER){
								ch = "";
							}else if(GlobalUtil.DDNSconfig){
								ch = "-"+getCH();
							}
						}
						
						String endText = "..." + ch + recText;
						if (recordName != null) {
							text = recordName + ch + recText;
						}
						TextPaint paint = mNoteTextView.getPaint();

						float textLength = paint.measureText(text);
						float viewLength = getWidth();
						float text2Length = paint.measureText(endText);
						// shorten the name so that it fits together with the suffix
						if (textLength - 20 > viewLength) {
							char[] names = recordName.toCharArray();
							int i = 0;
							String atitle = "";
							while (paint.measureText(atitle) + 20 < viewLength - text2Length
									&& i < names.length) {
								atitle = atitle + names[i];
								i++;
							}
							text = atitle + endText;

						}
						mNoteTextView.setText(text);
					}
				}
			}
		}
	}

	/**
	 * Shows resId, then mShowTextRunRoutine restores the title after millis. If postDelayed cannot
	 * queue the runnable it returns false, and the title is restored at once.
	 */
	private void setTextForMoment(int resId, long millis) {
		if (mNoteTextView != null) {
			this.setText(resId);

			boolean result = postDelayed(mShowTextRunRoutine, millis);
			if (!result) {
				mShowTextRunRoutine.run();
			}
		}
	}

	/**
	 * Maps each direction, aperture, focus and zoom command to its label id. Any other command,
	 * Stop included, yields -1, which setText turns into an empty line.
	 */
	private int getRemoteControlText(EyeRemoteCommand cmd) {
		int resId = -1;

		switch (cmd) {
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
	 * Restores the normal title once a temporary message has been shown long enough.
	 */
	private Runnable mShowTextRunRoutine = new Runnable() {
		@Override
		public void run() {
			setTextRun(false);
		}
	};

	public void setIndet(SourceIdent m_Ident) {
		mIdent = m_Ident;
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
	 * mIdentCopy is set only in the version-change branches of onUpdateState. rePlay builds a
	 * fresh ident from it for the current channel, with the current Version, and runs the full
	 * request.
	 */
	public void rePlay(){
		SourceIdentNet Ident = SourceIdent.createSourceIdent(
				(SourceIdentNet) mIdentCopy, getChannelId());
		Ident.setVersion(Version);
		requestSource(Ident, streamMode, dataType, true, channelGroup,
				Version,allPlay,listener);
	}
	public void setRecordFile(RecordFile2 file,int[] tutkInfo) {
		this.rocordFile = file;
		this.tutkInfo = tutkInfo;
	}
	/**
	 * Stores the stream settings, then starts a connection only if this view is stopped, has no
	 * ident, or is showing a different ident; a repeat of the current request is logged and
	 * ignored. The actual start runs on a new thread, so results arrive later through the
	 * callbacks below.
	 */
	public void requestSource(final SourceIdent mident, int mstreamMode,
			int mdataType, boolean run, byte[] mchannelGroup,
			int mVersion,boolean allPlay,EyeVideoView.EyeVideoCallBack mlistener) {
		if(mident == null){
			Log.e("requestSource", "false1");
			return ;
		}
		this.listener = mlistener;
		this.streamMode = mstreamMode;
		this.dataType = mdataType;
		this.channelGroup = mchannelGroup;
		if(this.channelGroup == null){
			this.channelGroup = new byte[]{(byte) (mident.getChanIndex()+1)};
			mident.setChannelGroupIndex(channelGroup);
		}
			
		this.Version = mVersion;
		mBitmap = null;
		this.allPlay = allPlay;
		// In mode 1 the request is dropped when SqlHelper no longer finds the record name.
		if(GlobalUtil.videoMode == 1){
			SqlHelper mHelper = new SqlHelper();
			if(!mHelper.query(mident.getRecordName())){//删除了
				mHelper.close();
				return ;
			}
			mHelper.close();
		}
		// stopSource clears the running flag, so setRunning(run) must come after it for the new
		// request to count as running.
		if (!isRunning() || mIdent == null || !mIdent.equals(mident)) {
			Log.e("requestSource", "true");
			stopSource();
			
			setRunning(run);

			mIdent = mident;
			if (activity != null)
				activity.handler().sendEmptyMessage(1);
			onUpdateState(EyeSourceTrans.TransState.TransStateUnconn, 0);
			new Thread(){
				@Override
				public void run() {
					// Prepares a Looper on the worker so code run on it can construct Handlers.
					Looper.prepare();
					try{
						if(GlobalUtil.videoMode == 1){
							//获得设备mgr
							EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
							deviceMgr.loadStoreAll();
							//查询该uid的设备
							EyeDeviceInfo info = deviceMgr.getDeviceInfo(mident.getRecordName());
							if(info != null){
								//获取设备信息，是否在线
								// A UID stored with the record (as the P2P add mode saves it) is
								// used where the lookup gives none.
								UID = info.getUID();
								// The fields of eVideoInfo read below are: 0 for status, 1 for a
								// host stored on the device, 5 for a support flag and 6 for the
								// UID. A "domainnotexist" status, or a failed lookup, falls back
								// to whether a non-empty UID is already stored.
								boolean isEVideo = getEVideoConn.setVideoInfo(info.getHost());
								if(isEVideo){
									//获取设备在线信息
									String[] eVideoInfo = getEVideoConn.getVideoInfo();
									if(eVideoInfo[0].equals("domainnotexist")){//设备找不到
										isUID = UID != null && UID.length() > 0;
									}else{
										if(eVideoInfo[0].equals("offline")||eVideoInfo[0].equals("limiteddevice")){
											// An offline or limited device is final. Retries are
											// zeroed and the view stops with a failure message
											// while keeping its ident.
											MaxConnRetry = 0;
											SourceIdent  Ident = mIdent;
											// stopSource sets mIdent to null. Saving and restoring
											// it keeps the source known, so restartSource and
											// later requests still have an ident to work from.
											stopSource();
											mIdent = Ident;
											textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
											return;
										}else{
											if(eVideoInfo[5].equals("support")&&eVideoInfo[6].length()>0){//支持UID
												UID = eVideoInfo[6];
												info.setUID(UID);
												isUID = true;
											}else{//不支持UID
												info.setHost2(eVideoInfo[1]);
												isUID = false;
											}
										}
									}
								}else{//获取信息失败
									isUID = UID != null && UID.length() > 0;
								}
								//处理结果
								Message message;
								// The choice is handed to requestHandler, which runs on the thread
								// that constructed the view, so the transport is started there and
								// not on this worker. If the device is not found, no message is
								// posted at all.
								if(isUID){//支持UID开线程
									message = requestHandler.obtainMessage(0);
								}else{//立即走老方式
									message = requestHandler.obtainMessage(1);
								}
					            requestHandler.sendMessage(message);
								
							}
						}else{
							if(GlobalUtil.videoMode == 2){
								if(GlobalUtil.TSEESERVER)
								{
									TseeMgr tseeMgr = TseeMgr.getInstance();
									tseeMgr.startVideo(mIdent, EyeVideoView.this);
								}else if(GlobalUtil.DDNSconfig){
									((SourceIdentNet) mIdent).setVersion(Version);
									EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
									srcMgr.requestSource(mIdent,EyeVideoView.this, streamMode, dataType,Version,channelGroup);
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}.start();
		}else{
			Log.e("requestSource", "false2");
		}
	}
	/**
	 * what 0 starts the UID path through the UIDMgr instance for this streamMode. what 1 starts
	 * EyeSourceMgr with the current Version. Both then show the connecting state.
	 */
	Handler requestHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int id = msg.what;
			if(id == 0){//开线程
				uidMgr = UIDMgr.getInstance(streamMode);
				uidMgr.startVideo(mIdent,EyeVideoView.this,UID,streamMode,rocordFile,tutkInfo);
				if (activity != null)activity.handler().sendEmptyMessage(1);
				onUpdateState(EyeSourceTrans.TransState.TransStateUnconn, 0);
			}else if(id == 1){//立即走老方式
				((SourceIdentNet) mIdent).setVersion(Version);
				EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
				srcMgr.requestSource(mIdent, EyeVideoView.this,
						streamMode, dataType, Version, channelGroup);
				if (activity != null)
					activity.handler().sendEmptyMessage(1);
				onUpdateState(EyeSourceTrans.TransState.TransStateUnconn, 0);
			}
		}
	};

	
	/**
	 * Current source. stopSource sets it to null, and requestSource uses equals on it to detect a
	 * repeated request.
	 */
	public SourceIdent mIdent = null;
	public SourceIdent mIdentCopy = null;
	public boolean mRunning = false;
	/**
	 * True while a PTZ command is in effect; the stop methods send Stop only when it is set.
	 */
	public boolean mRemoteStart = false;
	public int streamMode;
	public int dataType;
	RecordFile2 rocordFile;

	/**
	 * Forwards the listener to EyeSourceMgr only when a source is set; otherwise nothing happens.
	 */
	public void SetEyeSourceCallBack(EyeSourceMgr.EyeSourceCallBack listener) {
		if (mIdent != null) {
			EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
			srcMgr.SetEyeSourceCallBack(mIdent, listener, this);
		}
	}

	public EyeSourceMgr.EyeSourceCallBack getEyeSourceCallBack() {
		return this;
	}
	public void setExit(){
		if(isUID){
			uidMgr.setExit(mIdent);
		}
	}
	/**
	 * Only the UID path tracks an exit state; every other path reports true.
	 */
	public boolean getExit(){
		if(isUID){
			return uidMgr.getExit(mIdent);
		}else{
			return true;
		}
	}
	/**
	 * The order matters. The running flag drops first so onDraw stops drawing. Recording, talk and
	 * audio are shut down while mIdent is still set, because their managers are addressed by it.
	 * Only then is the view detached from the transport chosen by videoMode and isUID, and mIdent
	 * cleared.
	 */
	public void stopSource() {
		setRunning(false);

		if (isSavingVideo()) {
			saveVideoEnd();
		}
		if (getTalk()) {
			setTalk(false);
		}
		if (getAudio()) {
			setAudio(false);
		}
		if (activity != null) {
			Message message = activity.handler()
					.obtainMessage(2, this);
			message.sendToTarget();
		}
		if (mIdent != null) {
			textHandler.sendEmptyMessage(-1);
			if(GlobalUtil.videoMode == 1){
				if(isUID){
					uidMgr.stopVideo(mIdent, this);
				}else{
					EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
					srcMgr.removeSource(mIdent, this);
				}
			}else{
				if(GlobalUtil.videoMode == 2){
					if(GlobalUtil.TSEESERVER)
					{
						TseeMgr tseeMgr = TseeMgr.getInstance();
						tseeMgr.stopVideo(mIdent, this);
					}else if(GlobalUtil.DDNSconfig){
						EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
						srcMgr.removeSource(mIdent, this);
					}
				}
			}
			mIdent = null;
			// For VOD with a known frame rate the last frame stays on screen. Otherwise the bitmap
			// is cleared and a redraw is posted, and postInvalidate allows this from a non-UI
			// thread.
			if(streamMode != OWSP_StreamType.OWSP_STREAM_VOD||mStreamFrameRate==0){
				mBitmap = null;
				postInvalidate();
				Log.e("eyeVideoView", "stop Socket");
			}
		}
	}
	public void restartSource() {
		restartSourceImpl(getChannelId());
	}

	/**
	 * Rebuilds the ident for chanIndex with version 2, stops the current stream and requests the
	 * new ident with the stored stream settings. Nothing happens when no source is set.
	 */
	private void restartSourceImpl(byte chanIndex) {
		if (mIdent != null) {
			SourceIdentNet ident = SourceIdent.createSourceIdent(
					(SourceIdentNet) mIdent, chanIndex);
			ident.setVersion(2);

			int streamMode = this.streamMode;
			int dataType = this.dataType;

			stopSource();

			requestSource(ident, streamMode, dataType, true, channelGroup,Version,allPlay,listener);
		}
	}
	public void requestChanSwitch(byte chanIndex, boolean inGroup,
			int streamMode, int dataType) {

		if (isRunning()) {
			boolean isNet = mIdent.isNet();
			if (isNet) {
				SourceIdentNet ident = (SourceIdentNet) mIdent;

				byte curChanIndex = ident.getChanIndex();

				byte dstChanIndex = chanIndex;

				// Keeps the switch inside the current group of four channels: current index 6 with
				// chanIndex 1 gives (6/4)*4 + 1%4 = 5.
				if (inGroup) {
					dstChanIndex = (byte) (((byte) (curChanIndex / 4)) * 4);
					dstChanIndex = (byte) (((byte) (chanIndex % 4)) + dstChanIndex);
				}

				if (dstChanIndex != curChanIndex) {
					EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
					SourceIdentNet newIdent = SourceIdent.createSourceIdent(
							ident, dstChanIndex);

					boolean dstExist = srcMgr.searchSource(newIdent);
					boolean canSwitch = srcMgr.canChanSwitch(ident, this);

					setText(R.string.IDS_ChangeChannel);

					// The channel is switched on the open connection only when no other view
					// already has the destination open and the manager permits it. Otherwise the
					// stream is torn down and requested again.
					if (!dstExist && canSwitch) {
						srcMgr.requestChanSwitch(ident, this, dstChanIndex);
					} else {
						stopSource();

						requestSource(newIdent, streamMode, dataType, true, channelGroup,Version,allPlay,listener);
					}
				}
			}
		}
	}

	public void requestChanGroupSwitch(byte[] srcchanIndex, byte[] dstchanIndex) {

		if (isRunning()) {
			boolean isNet = mIdent.isNet();
			if (isNet) {
				SourceIdentNet ident = (SourceIdentNet) mIdent;

				// Compares the two array references, not their contents, before asking the manager
				// to switch the group.
				if (srcchanIndex != dstchanIndex) {
					EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();

					setText(R.string.IDS_ChangeChannel);
					srcMgr.requestChanGroupSwitch(ident, this, srcchanIndex,
							dstchanIndex);
				}
			}
		}
	}

	public void requestAddChannelStream(byte[] addChannel, byte dataType) {

		if (isRunning()) {
			boolean isNet = mIdent.isNet();
			if (isNet) {
				// Adding a channel stream is sent only with protocol version 1; with any other
				// version the call does nothing.
				if (Version == 1) {
					SourceIdentNet ident = (SourceIdentNet) mIdent;

					EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
					srcMgr.requestAddChannelStream(ident, this, addChannel,
							dataType);

				}
			}
		}
	}

	public void requestStopChannelStream(byte videoChannel, byte audioChannel) {

		if (isRunning()) {
			boolean isNet = mIdent.isNet();
			if (isNet) {
				if (Version == 1) {
					SourceIdentNet ident = (SourceIdentNet) mIdent;

					EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
					srcMgr.requestStopChannelStream(ident, this, videoChannel,
							audioChannel);

				}
			}
		}
	}
	/**
	 * Also pushes the group into mIdent, so a source must already be set.
	 */
	public void setChannelGroup(byte[] mchannelGroup){
		this.channelGroup = mchannelGroup;
		mIdent.setChannelGroupIndex(channelGroup);
	}

	public boolean isAudio;

	public boolean getAudio() {
		return isAudio;
	}
	/**
	 * Set by the mode-1 worker thread. It chooses UIDMgr or EyeSourceMgr for stop, audio, talk and
	 * PTZ calls.
	 */
	public boolean isUID;

	/**
	 * Keeps the value the manager returns, so the flag reflects what actually took effect. If no
	 * branch applies, the previous value is left unchanged.
	 */
	public boolean setAudio(boolean audio) {
		if(GlobalUtil.videoMode == 1){
			if(isUID){
				isAudio = uidMgr.setAudio(mIdent, audio);
			}else{
				EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
				isAudio = srcMgr.setAudio(mIdent, this, audio);
			}
		}else {
			if(GlobalUtil.videoMode == 2){
				if(GlobalUtil.TSEESERVER){
					TseeMgr tseeMgr = TseeMgr.getInstance();
		 			isAudio = tseeMgr.setAudio(mIdent,audio);
				}else{
					if(GlobalUtil.DDNSconfig){
						EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
						isAudio = srcMgr.setAudio(mIdent, this, audio);
					}
				}
			}
		}
		return isAudio;
	}

	public boolean isTalk;

	public boolean getTalk() {
		return isTalk;
	}

	/**
	 * Like setAudio, except that outside mode 1 it does not test for mode 2 and goes straight to
	 * the TSEESERVER/DDNSconfig choice.
	 */
	public boolean setTalk(boolean talk) {
		if(GlobalUtil.videoMode == 1){
			if(isUID){
				isTalk = uidMgr.setTalk(mIdent, talk);
			}else{
				EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
				isTalk = srcMgr.setTalk(mIdent, this, talk);
			}
		} else {
			if(GlobalUtil.TSEESERVER){
				TseeMgr tseeMgr = TseeMgr.getInstance();
	 			isTalk = tseeMgr.setTalk(mIdent, talk);
			}else{
				if(GlobalUtil.DDNSconfig){
					EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
					isTalk = srcMgr.setTalk(mIdent, this, talk);
				}
			}
		}
		
		return isTalk;
	}

	/**
	 * Zero-based channel index of a network source, or 0 when there is no source or it is not a
	 * network one.
	 */
	private byte getChannelId() {
		byte channel = 0;
		if (mIdent != null && mIdent.isNet()) {
			channel = ((SourceIdentNet) mIdent).getChanIndex();
		}
		return channel;
	}

	/**
	 * Always asks EyeSourceMgr, whatever transport is in use; createVideoFile writes this value
	 * into the info line.
	 */
	public int getVideoFPS() {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		int fps = srcMgr.getVideoFPS(mIdent, this);

		return fps;
	}

	/**
	 * Repeating the command already in effect is ignored, so a held button sends it only once. The
	 * matching label from getRemoteControlText is shown through textHandler.
	 */
	public void remoteControlStart(EyeRemoteCommand cmd) {

		if (isRunning()) {
			if (cmd == EyeRemoteCommand.Stop) {
				remoteControlStop();
			} else {
				if (PTZCommand != cmd) {
					PTZCommand = cmd;

					mRemoteStart = true;

					if(GlobalUtil.videoMode == 1){
						if(isUID){
							uidMgr.sendPTZ(mIdent, cmd);
						}else{
							EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
							srcMgr.remoteControl(mIdent, this, cmd);
						}
					}else {
						if(GlobalUtil.videoMode == 2){
							if(GlobalUtil.TSEESERVER){
								TseeRemoteControl(cmd);
							}else{
								if(GlobalUtil.DDNSconfig){
									EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
									srcMgr.remoteControl(mIdent, this, cmd);
								}
							}
						}
					}

					int resId = getRemoteControlText(cmd);
					textHandler.sendEmptyMessage(resId);
				}
			}
		}
	}

	/**
	 * Sends Stop only once after a started command and then puts the title back.
	 */
	public void remoteControlStop() {
		if (isRunning() && mRemoteStart) {
			mRemoteStart = false;

			if (PTZCommand != EyeRemoteCommand.Stop) {
				PTZCommand = EyeRemoteCommand.Stop;

				if(GlobalUtil.videoMode == 1){
					if(isUID){
						uidMgr.sendPTZ(mIdent, EyeRemoteCommand.Stop);
					}else{
						EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
						srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
					}
				}else {
					if(GlobalUtil.videoMode == 2){
						if(GlobalUtil.TSEESERVER){
							TseeRemoteControl(EyeRemoteCommand.Stop);
						}else{
							if(GlobalUtil.DDNSconfig){
								EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
								srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
							}
						}
					}
				}

				setTextRun(false);
			}
		}
	}
	/**
	 * Same steps as remoteControlStop.
	 */
	public void touchControlStop() {
		if (isRunning() && mRemoteStart) {
			mRemoteStart = false;

			if (PTZCommand != EyeRemoteCommand.Stop) {
				PTZCommand = EyeRemoteCommand.Stop;

				if(GlobalUtil.videoMode == 1){
					if(isUID){
						uidMgr.sendPTZ(mIdent, EyeRemoteCommand.Stop);
					}else{
						EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
						srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
					}
				}else {
					if(GlobalUtil.videoMode == 2){
						if(GlobalUtil.TSEESERVER){
							TseeRemoteControl(EyeRemoteCommand.Stop);
						}else{
							if(GlobalUtil.DDNSconfig){
								EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
								srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
							}
						}
					}
				}

				setTextRun(false);
			}
		}
	}
	
	private void TseeRemoteControl(EyeRemoteCommand cmd) {
		TseeMgr tseeMgr = TseeMgr.getInstance();
		tseeMgr.sendPTZ(mIdent, cmd);
	}

	/**
	 * Needs a running stream, mounted external storage and a current frame; any of these missing
	 * returns false. The frame is written as JPEG at quality 100 under /sdcard/ImageSave/<record
	 * name>/.
	 */
	public boolean saveImage() {
		boolean ret = false;

		if (!isRunning())
			return false;

		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return ret;
		}

		Bitmap bitmap = mBitmap;
		if (bitmap == null) {
			return ret;
		}

		Time t = new Time();
		t.setToNow(); // 取得系统时间。

		String year = new StringBuilder().append(t.year).toString();
		String month;
		// Time months count from 0, so a month field of 2 gives "03"; each part is padded to two
		// digits.
		if (t.month + 1 < 10) {
			month = "0" + (t.month + 1);
		} else {
			month = new StringBuilder().append(t.month + 1).toString();
		}

		String date;
		if (t.monthDay < 10) {
			date = "0" + t.monthDay;
		} else {
			date = new StringBuilder().append(t.monthDay).toString();
		}

		String hour;
		if (t.hour < 10) {
			hour = "0" + t.hour;
		} else {
			hour = new StringBuilder().append(t.hour).toString();
		}

		String minute;
		if (t.minute < 10) {
			minute = "0" + t.minute;
		} else {
			minute = new StringBuilder().append(t.minute).toString();
		}

		String second;
		if (t.second < 10) {
			second = "0" + t.second;
		} else {
			second = new StringBuilder().append(t.second).toString();
		}

		// Gives names such as "CH1-<year>-03-05-09-07-03", with the channel label first.
		String time = new StringBuilder().append(getCH()).append("-").append(year).append("-")
				.append(month).append("-").append(date)
				.append("-").append(hour).append("-").append(minute).append("-")
				.append(second).toString();

		String recordName = mIdent.getRecordName();
		String file_name = "/sdcard/ImageSave/";
		File imageDir = new File(file_name);
		// mkdir makes only one level, so the parent folder is created before the per-record
		// folder.
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
		String mfile_name = "/sdcard/ImageSave/" + recordName + "/" ;
		File file = new File(mfile_name);
		if (!file.exists()) {
			file.mkdir();
		}
		imageDir = new File(mfile_name + time + ".bmp");
		if (!imageDir.exists()) {
			try {
				imageDir.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		try {
			FileOutputStream out = new FileOutputStream(imageDir);
			if (bitmap.compress(
		Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// On success, IDS_FILE is shown for 3 seconds before the title returns.
		setTextForMoment(R.string.IDS_FILE, 3000);
		ret = true;
		if(GlobalUtil.TSEE){
			ToastUtil.showToast(getContext(), imageDir.getPath());
		}
		return ret;
	}

	/**
	 * One-based channel label: index 0 gives "CH1". Needs a non-null mIdent.
	 */
	private String getCH() {
		int channel = 0;
		if (mIdent.isNet()) {
			channel = ((SourceIdentNet) mIdent).getChanIndex();
		}
		String CH = "CH";
		return new StringBuilder().append(CH).append(channel + 1).toString();

	}

	/**
	 * Pulls the current frame from the EyeSourceMgr transport that serves this view. With no
	 * manager or no transport, the frame is cleared.
	 */
	private void setBitmap() {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		if (srcMgr == null)
			mBitmap = null;
		else {
			EyeSourceTrans trans = srcMgr.searchSource(mIdent, this);
			if (trans == null)
				mBitmap = null;
			else {
				mBitmap = trans.getBitmap();
				postInvalidate();
			}
		}
	}

	/**
	 * Used by the NVR path, which pushes decoded bitmaps directly.
	 */
	private void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		postInvalidate();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Created with the constructing thread's Looper, so text changes from worker and transport
	 * threads are applied on that thread.
	 */
	private TextHandler textHandler = new TextHandler();

	/**
	 * A message with what 0 rebuilds the title. Any other value is a string id for setText, where
	 * -1 clears the line.
	 */
	class TextHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				setTextRun(false);
			} else {
				setText(msg.what);
			}

		}
	}

	/**
	 * Scales by the smaller of the width and height ratios so the whole frame fits. A 640x480
	 * frame in an 800x400 view gets scale 0.833, which gives 533x400. Since 800/533 > 400/400, the
	 * frame is centred horizontally with cw = (800-533)/2 ≈ 133.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isRunning() && mIdent != null && mBitmap != null) {
			int viewW = getWidth(), viewH = getHeight();
			if (viewW > 0 && viewH > 0) {
				int w = mBitmap.getWidth();
				int h = mBitmap.getHeight();
				// fit the bitmap inside the view keeping its aspect ratio, centered
				float vh1 = (float) viewW / (float) w;
				float vh2 = (float) viewH / (float) h;
				float scale;
				if (vh1 < vh2) {
					scale = vh1;
				} else {
					scale = vh2;
				}
				float vw = w * scale;
				float vh = h * scale;
				float cw = 0, ch = 0;
				if (viewW / vw > viewH / vh) {
					cw = (viewW - vw) / 2;
				} else {
					ch = (viewH - vh) / 2;
				}

				RectF reF = new RectF(cw, ch, cw + vw, ch + vh);
				canvas.drawBitmap(mBitmap, null, reF, null);
			}
			else
				Log.e("draw Rect ==", "null");

		}
	}

	public Mp4Writer mMp4Writer = null;
	/**
	 * True only while a writer exists and reports itself open.
	 */
	public boolean isSavingVideo() {
		return (mMp4Writer == null) ? false : mMp4Writer.IsOpen();
	}

	public H264HeaderParser mH264Parser = null;

	/**
	 * Filled by onGetStreamInfo or TseeVideoInfo; they are 0 until stream info arrives. They size
	 * the MP4 track and decide the VOD end-of-playback checks.
	 */
	public int mStreamWidth = 0;
	public int mStreamHeight = 0;
	public int mStreamFrameRate = 0;

	/**
	 * Holds the frames since the latest I-frame, so a recording can start on a decodable frame.
	 */
	public LinkedList<EyeFrameData> mMp4Buffer = null;
	public void saveVideoBegin() {
		if(RecodingText != null){
			RecodingText.setVisibility(View.VISIBLE);
		}
		if (mMp4Writer == null) {
			mMp4Writer = new Mp4Writer();
		}
		if (mH264Parser == null) {
			mH264Parser = new H264HeaderParser();
		}
		mH264Parser.Clear();

		RceordfilePath = createVideoFile();
		int suc = mMp4Writer.Create(RceordfilePath);
		if (suc == 0) {
			// Sample duration in milliseconds on a 1000 timescale: 25 fps gives 40, and an unknown
			// rate (0) falls back to 66. The track is added only when Create returns 0.
			int duration = 66;
			if (mStreamFrameRate != 0) {
				duration = 1000 / mStreamFrameRate;
			}
			mMp4Writer.AddVideoTrack(1000, duration, (short) mStreamWidth, (short) mStreamHeight, (byte) 0);
			
			mMp4Writer.BeginWrite();
		}

		// write the frames buffered since the last I-frame
		int size = (mMp4Buffer == null) ? 0 : mMp4Buffer.size();
		for (int i = 0; i < size; ++i) {
			EyeFrameData frame = mMp4Buffer.get(i);
			saveVideoData(frame);
		}
		// Records the path in the first empty slot of the shared nine-slot list. If every slot is
		// taken, or there is no path, the path is not recorded.
		for(int i = 0; i <9;++i){
			if(RceordfilePath != null && GlobalUtil.luxiangFile[i].equals("")){
				GlobalUtil.luxiangFile[i] = RceordfilePath;
				break;
			}
		}
		
		setTextRun(false);
	}

	/**
	 * Finishes, then closes the writer, clears the first luxiangFile slot ending with this path,
	 * and shows luxiangend for 3 seconds.
	 */
	public void saveVideoEnd() {
		if(RecodingText != null){
			RecodingText.setVisibility(View.GONE);
		}
		if (mMp4Writer != null) {
			mMp4Writer.FinishWrite();
			mMp4Writer.Close();
		}
		if (mH264Parser != null) {
			mH264Parser.Clear();
		}
		for(int i = 0; i <9;++i){
			if(GlobalUtil.luxiangFile[i].endsWith(RceordfilePath)){
				GlobalUtil.luxiangFile[i] = "";
				break;
			}
		}
		setTextForMoment(R.string.luxiangend, 3000);

		if(GlobalUtil.TSEE){
			ToastUtil.showToast(getContext(), RceordfilePath);
		}
	}

	// splits the frame at NAL start codes and writes each part as a sample
	private void saveVideoData(EyeFrameData frame) {
		// Scanning starts at 4 so the start code at the front is not split off. The loop bound of
		// length-8 keeps the reads up to i+3 inside the buffer. A frame with start codes at 0 and
		// 20 and length 100 gives samples covering bytes 0-19 and 20-99, and only the last sample
		// is flagged true. A frame of 12 bytes or less is written as a single sample.
		int ptr = 0;
		byte[] frameBuf = frame.getFrameData();
		int length = frameBuf.length;
		boolean isIFrame = frame.isFrameI();
		long timeStamp = 0;
		int i = 4;
		while (i < length - 4 - 4) {
			boolean isNalBeginShort = (frameBuf[i] == 0 && frameBuf[i + 1] == 0
					&& frameBuf[i + 2] == 1);
			boolean isNalBegin = (frameBuf[i] == 0 && frameBuf[i + 1] == 0
					&& frameBuf[i + 2] == 0 && frameBuf[i + 3] == 1);

			if (isNalBeginShort || isNalBegin) {
				int frameLen = (i - ptr);
				mMp4Writer.WriteVideoSample(frameBuf, ptr, frameLen, timeStamp, isIFrame, false,
						1000);
				ptr = i;
				// Jumps past the start code just found; together with the increment below this
				// resumes scanning one byte after it.
				i += (isNalBeginShort ? 3 : 4);
			}
			i += 1;
		}

		if (ptr < length) {
			mMp4Writer.WriteVideoSample(frameBuf, ptr, length - ptr, timeStamp, isIFrame, true,
					1000);
		}
	}

	/**
	 * Clearing on each I-frame keeps the buffer starting at the newest I-frame. Frames that arrive
	 * before the first I-frame simply accumulate.
	 */
	private void updateMp4Buffer(EyeFrameData frame) {
		if (mMp4Buffer == null) {
			mMp4Buffer = new LinkedList<EyeFrameData>();
		}
		if (frame.isFrameI()) {
			mMp4Buffer.clear();
		}
		mMp4Buffer.add(frame);
	}
	public TextView RecodingText ;
	public TextView getLuxiangImage(){
		return RecodingText;
	}
	/**
	 * Needs RecodingText, which only the two-argument constructor creates.
	 */
	public void setLuxiangImage(boolean isRecodIng){
		RecodingText.setVisibility(isRecodIng?View.VISIBLE:View.GONE);
	}
	/**
	 * Returns /sdcard/VideoSave/<record name>/<CHn-time>.mp4 and writes a matching .lrtIn file
	 * under /sdcard/VideoInfo/. Any exception returns null, including one raised while writing the
	 * info file after the .mp4 was already created.
	 */
	private String createVideoFile() {
		String path = null;

		String recordName = mIdent.getRecordName();
		Time t = new Time();
		t.setToNow(); // 取得系统时间。

		String year = new StringBuilder().append(t.year).toString();
		String month;
		if (t.month + 1 < 10) {
			month = "0" + (t.month + 1);
		} else {
			month = new StringBuilder().append(t.month + 1).toString();
		}

		String date;
		if (t.monthDay < 10) {
			date = "0" + t.monthDay;
		} else {
			date = new StringBuilder().append(t.monthDay).toString();
		}

		String hour;
		if (t.hour < 10) {
			hour = "0" + t.hour;
		} else {
			hour = new StringBuilder().append(t.hour).toString();
		}

		String minute;
		if (t.minute < 10) {
			minute = "0" + t.minute;
		} else {
			minute = new StringBuilder().append(t.minute).toString();
		}

		String second;
		if (t.second < 10) {
			second = "0" + t.second;
		} else {
			second = new StringBuilder().append(t.second).toString();
		}
		String time = new StringBuilder().append(getCH()).append("-").append(year).append("-")
				.append(month).append("-").append(date)
				.append("-").append(hour).append("-").append(minute).append("-")
				.append(second).toString();

		String file_name = "/sdcard/VideoSave/";
		String mfile_name = "/sdcard/VideoSave/" + recordName + "/";
		String info_name = "/sdcard/VideoInfo/";

		try {
			File videoFile = new File(file_name);
			File mvideoFile = new File(mfile_name);
			File InfoFile = new File(info_name);

			if (!videoFile.exists()) {
				videoFile.mkdir();
			}
			if (!mvideoFile.exists()) {
				mvideoFile.mkdir();
			}
			if (!InfoFile.exists()) {
				InfoFile.mkdir();
			}

			mvideoFile = new File(mfile_name + time + ".mp4");
			if (!mvideoFile.exists()) {
				mvideoFile.createNewFile();
			}
			path = mvideoFile.getPath();

			InfoFile = new File(info_name + time + ".lrtIn");
			if (!InfoFile.exists()) {
				InfoFile.createNewFile();
			}
			info_out = new FileOutputStream(InfoFile);

			// With 25 fps this line is "25|0|0|0|0|91200".
			String infoma = getVideoFPS() + "|" + 0 + "|" + 0 + "|" + 0 + "|"
					+ 0 + "|" + 91200;
			info_out.write(infoma.getBytes());
			info_out.close();


		} catch (Exception e) {
			path = null;
		}

		return path;
	}

	/**
	 * Assigns the given state field by field and makes no transport calls. The note text is set
	 * from textString, and the REC label follows isRecoding, so RecodingText must exist.
	 */
	public void setAllInfo(int Version,int MaxConnRetry,byte[] channelGroup,EyePadView activity,String RceordfilePath,Bitmap mBitmap,boolean allPlay,EyeVideoCallBack listener,int group,String textString,FileOutputStream info_out,SourceIdent mIdent,SourceIdent mIdentCopy,boolean mRunning,boolean mRemoteStart,Mp4Writer mMp4Writer,H264HeaderParser mH264Parser,int mStreamWidth,int mStreamHeight,int mStreamFrameRate,LinkedList<EyeFrameData> mMp4Buffer,boolean isRecoding,boolean isAudio,boolean isTalk){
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
		this.mStreamHeight = mStreamHeight;
		this.mStreamFrameRate = mStreamFrameRate;
		this.mMp4Buffer = mMp4Buffer;
		this.isAudio = isAudio;
		this.isTalk = isTalk;
		setLuxiangImage(isRecoding);
	}
	
	/**
	 * Same bookkeeping as onGetStreamInfo, plus a forced title refresh.
	 */
	@Override
	public void TseeVideoInfo(int w, int h,int framerate) {
		mStreamWidth = w;
		mStreamHeight = h;
		mStreamFrameRate = framerate;
		MaxConnRetry = 3;
		this.setTextRun(true);
		Log.e("mStreamWidth", new StringBuilder(String.valueOf(mStreamWidth)).toString());
		Log.e("mStreamHeight", new StringBuilder(String.valueOf(mStreamHeight)).toString());
		Log.e("mStreamFrameRate", new StringBuilder(String.valueOf(mStreamFrameRate)).toString());
	}
	/***************
	 * EyeSourceCallback
	 ***************/
	@Override
	public void onUpdateData(EyeFrameData data) {
		setBitmap();
		updateMp4Buffer(data);
		if (isSavingVideo()) {
			saveVideoData(data);
		}
		if(mNoteTextView.getText().toString().equals("")||
				mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ConnectServer))||
				mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ChangeChannel))){
			setTextRun(true);
		}
	}
	@Override
	public void getFirstIFrame(EyeFrameData data) {
		setTextRun(true);
	}
	@Override
	public void onUpdateState(EyeSourceTrans.TransState state, int errCode) {
		Log.i("updata", "state");
		if (mNoteTextView != null) {
			switch (state) {
			case TransStateUnconn:
				Log.e("视频", "开始连接服务器");
				textHandler.sendEmptyMessage(R.string.IDS_ConnectServer);
				break;

			case TransStateWait:
				Log.e("视频", "连接中");
				textHandler.sendEmptyMessage(-1);
				break;

			// The title comes back only once a frame exists, because setTextRun builds nothing
			// before then.
			case TransStateRun:
				if (mIdent != null && getBitmap() != null) {
					setTextRun(false);
				}
				break;
			case TransStateErr:
				Log.e("视频", "中断");
				if (mIdent != null && mIdent.isNet()) {
					// The error is final for ended VOD playback (VOD with a known rate), for codes
					// 19, 20 and 23, or when retries have run out. Otherwise the view reconnects,
					// and starting from 3 it retries three times before giving up on the fourth
					// failure.
					if ((streamMode == OWSP_StreamType.OWSP_STREAM_VOD && mStreamFrameRate != 0)
							|| errCode == 20
							|| 23 == errCode
							|| 19 == errCode
							|| MaxConnRetry <= 0) {
						// 先主动断开
						if (23 != errCode) {
							setRunning(false);
							SourceIdent Ident = mIdent;
							stopSource();
							mIdent = Ident;
						}

						switch (errCode) {
						// Code 17 falls through to 18's handling.
						case 17:

						case 18:
							if((streamMode == OWSP_StreamType.OWSP_STREAM_VOD) && mStreamFrameRate != 0){
								textHandler
										.sendEmptyMessage(R.string.record_play_end);
							}else{
								textHandler
								.sendEmptyMessage(R.string.IDS_ConSerFail);
							}

							break;
						case 20:
							textHandler
									.sendEmptyMessage(R.string.IDS_CHECK_FAIL);
							break;
						case 19:
							textHandler
							.sendEmptyMessage(R.string.IDS_ConSerFail);
							break;
						case 23:
							// old protocol version: switch to version 2
							Log.i("OldVersion",
									"new connect:" + getChannelId());
							Version = 2;
							
							mIdentCopy = SourceIdent.createSourceIdent(
									(SourceIdentNet) mIdent, getChannelId());
							setRunning(false);
							break;

						default:
							break;
						}

					} else {
						Log.e("视频", "重连" + MaxConnRetry);
						// Clearing the running flag first makes requestSource treat the same ident
						// as a new request instead of ignoring it.
						setRunning(false);
						requestSource(mIdent, streamMode, dataType, true,
								channelGroup,Version,allPlay,listener);
						MaxConnRetry--;
						
					}
				}
				break;

			case ChangeChanenlSucc:
				Log.e("updata", "title msg");
				setTextRun(false);
				break;
			// Codes 23 and 24 switch to version 2 or version 1 and restart, either here or through
			// listener.reAllPlay when allPlay is set. Code 25 only sets version 1 on the current
			// ident, without reconnecting.
			case ErrVersion: {
				switch (errCode) {
				case 23:
					Log.i("OldVersion", "new connect:" + getChannelId());
					Version = 2;
					mIdentCopy = SourceIdent.createSourceIdent(
							(SourceIdentNet) mIdent, getChannelId());
					setRunning(false);
					if(!allPlay){
						SourceIdentNet Ident = SourceIdent.createSourceIdent(
								(SourceIdentNet) mIdentCopy, getChannelId());
						Ident.setVersion(Version);
						requestSource(Ident, streamMode, dataType, true,
								channelGroup,Version,allPlay,listener);
					}else{
						listener.reAllPlay();
					}
					
					break;
				case 25:
					Version = 1;
					mIdent.setVersion(Version);
					break;
				case 24:
					Log.i("NewVersion", "new connect:" + getChannelId());
					Version = 1;
					mIdentCopy = SourceIdent.createSourceIdent(
							(SourceIdentNet) mIdent, getChannelId());
					setRunning(false);
					if(!allPlay){
						SourceIdentNet Ident = SourceIdent.createSourceIdent(
								(SourceIdentNet) mIdentCopy, getChannelId());
						Ident.setVersion(Version);
						
						requestSource(Ident, streamMode, dataType, true,
								channelGroup,Version,allPlay,listener);
					}else{
						listener.reAllPlay();
					}
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}
	@Override
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {
		mStreamWidth = streamInfo.width;
		mStreamHeight = streamInfo.height;
		mStreamFrameRate = streamInfo.framerate;
		MaxConnRetry = 3;
		Log.e("mStreamWidth", new StringBuilder(String.valueOf(mStreamWidth)).toString());
		Log.e("mStreamHeight", new StringBuilder(String.valueOf(mStreamHeight)).toString());
		Log.e("mStreamFrameRate", new StringBuilder(String.valueOf(mStreamFrameRate)).toString());
	}

	public int getVersion(){
		return Version;
	}
	
	/***************TseeCallback
	 ***************/
	
	@Override
	public void onTalkRespone(boolean result) {
	}
	@Override
	public void requestVideoSucc() {
	}
	/**
	 * Tsee path: retries with the same countdown as TransStateErr. Once retries are used up, the
	 * view stops with a failure message and keeps its ident.
	 */
	@Override
	public void requestVideoFail() {
		if (MaxConnRetry > 0) {
			Log.e("EyeVideoView", "重连" + MaxConnRetry);
			setRunning(false);
			requestSource(mIdent, streamMode, dataType, true,
					channelGroup,Version,allPlay,listener);
			MaxConnRetry--;
		} else {
			setRunning(false);
			SourceIdent Ident = mIdent;
			stopSource();
			mIdent = Ident;
			Log.e("EyeVideoView", "连接失败");
			textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
		}
	}
	/**************NVRCallBack
	 ***************/
	@Override
	public void onUpdateNVRData(Bitmap bitmap, EyeFrameData data) {
		setBitmap(bitmap);
		if(data != null){
			updateMp4Buffer(data);
			if (isSavingVideo()) {
				saveVideoData(data);
			}
		}
		if(mNoteTextView.getText().toString().equals("")||
				mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ConnectServer))||
				mNoteTextView.getText().toString().equals(getResources().getString(R.string.IDS_ChangeChannel))){
			setTextRun(true);
		}
	}
	
	/**
	 * UID path: each retry restarts through startUIDAgain. A VOD stream gets a single retry
	 * because the count is set to 0.
	 */
	@Override
	public void onClientErr() {
		if (MaxConnRetry > 0) {
			Log.e("视频", "重连" + MaxConnRetry);
			uidMgr.startUIDAgain(mIdent);
			if(streamMode == OWSP_StreamType.OWSP_STREAM_VOD){
				MaxConnRetry = 0;
			}else{
				MaxConnRetry--;
			}
		} else {
			SourceIdent Ident = mIdent;
			stopSource();
			mIdent = Ident;
			textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
		}
	}

	@Override
	public void onClientInterrupt() {
		if (MaxConnRetry > 0) {
			Log.e("视频", "重连" + MaxConnRetry);
			uidMgr.startUIDAgain(mIdent);
			if(streamMode == OWSP_StreamType.OWSP_STREAM_VOD){
				MaxConnRetry = 0;
			}else{
				MaxConnRetry--;
			}
		} else {
			setRunning(false);
			SourceIdent Ident = mIdent;
			stopSource();
			mIdent = Ident;
			textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
		}
	}

	@Override
	public void onClientSucc() {
		MaxConnRetry = 3;
	}
	/**
	 * A password error is never retried: the view stops at once, keeps its ident and shows
	 * password_err.
	 */
	@Override
	public void onErrPassWord() {
		setRunning(false);
		SourceIdent Ident = mIdent;
		stopSource();
		mIdent = Ident;
		textHandler.sendEmptyMessage(R.string.password_err);
	}
	/**
	 * Like onErrPassWord, but shows IDS_CHECK_FAIL.
	 */
	@Override
	public void onCheckFail() {
		setRunning(false);
		SourceIdent Ident = mIdent;
		stopSource();
		mIdent = Ident;
		textHandler.sendEmptyMessage(R.string.IDS_CHECK_FAIL);
	}
}

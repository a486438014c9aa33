/*
 * Shows up to nine live video tiles in a grid of one, four or nine, with one focused tile that
 * every toolbar action targets: pan and tilt, zoom, audio, talk, recording, snapshots and channel
 * or group switching. init binds the buttons and tiles, then applies the orientation layout and
 * the starting grid from GlobalUtil.viewNumber. Button touches go through UITouchHandler: a press
 * starts a remote command or an immediate action, and a release runs the toggles and then stops
 * remote control. Tile touches go through ViewTouchHandler: in a four or nine grid, dragging the
 * focused tile swaps it with the tile under the drop point; in single mode, drags and pinches
 * become pan and zoom commands. State is shared through the static mFocusVideoView, FoceId and the
 * per-slot isAudio and isTalk arrays, which message 3 on viewHandler reads to refresh the toolbar.
 */
package com.torbenix.p2p;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;
import syririo.mp4.H264HeaderParser;
import syririo.mp4.Mp4Writer;

import java.io.FileOutputStream;
import java.util.LinkedList;

/**
* Component for single/four/nine video views
*
*/
public class EyePadView extends RelativeLayout implements RecordDialog.RecordDialogCallBack, EyeVideoView.EyeVideoCallBack
{
	/**
	 * Size of every per-tile array; slots 0 to 3 form the four grid and slots 4 to 8 appear only
	 * in the nine grid.
	 */
	public  static final int EyeVideoViewTotal = 9; 
	/**
	 * Static, so it is shared by every instance of this class; set by setFocusVideoView and
	 * exchangePlace, and null until initLayout focuses slot 0.
	 */
	private static EyeVideoView mFocusVideoView = null;
	/**
	 * Filled in initLayout in layout order; index i always pairs with bodyLayout[i],
	 * luxiangImage[i], isAudio[i] and isTalk[i].
	 */
	private EyeVideoView[] mVideoViewSet = null;
	/**
	 * Built lazily by Settings and reused while non-null; newRecordDialog drops it so the next
	 * Settings call builds a fresh one.
	 */
	private RecordDialog mRecordDialog = null;
	private TextView mText;

	private Button one2FourButton,nextChannelButton,nextGrouprButton;
	private Button audioButton,helpButton,talkButton;
	private Button btn_group_1, btn_group_2, btn_group_3, btn_group_4;
	private Button btn_full2, btn_capture2, btn_capture2s;
	private Button luxiangButton;
	private Button btn_up, btn_down, btn_left, btn_right;
	private Button btn_jujiao_add, btn_jujiao_sub, btn_focus_add, btn_focus_sub, btn_zoom_add, btn_zoom_sub;
	private Button stopOneButton, stopAllButtons,closeVideoButton,closeVideoButtons;
	private Button channelConfiButton,channelConfiButtons, btn_ptzButton,btn_ptzButtons,Voise_button,Voise_buttons,
					ZL_btn,ZL_btns,changeChannel_btns,channelChannel_btn,ycPtzButton;
	/**
	 * Each tile's recording indicator, taken from its EyeVideoView; hidden when that tile reports
	 * a socket error or is closed.
	 */
	private TextView[] luxiangImage = new TextView[EyeVideoViewTotal];
	/**
	 * Saved audio and talk state per slot: written when focus leaves a tile and read by message 3
	 * when focus returns to it.
	 */
	private boolean[] isTalk = new boolean[EyeVideoViewTotal];
	private boolean[] isAudio = new boolean[EyeVideoViewTotal];
	private LinearLayout settLayout,settLayouts;
	private RelativeLayout ptzLayout,voiseLayout,ZLLayout;
	private RelativeLayout switchLayout;
	private LinearLayout ptzback;
	/**
	 * Set by getScreenSize to pixel counts multiplied by the display density.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/**
	 * Container of each tile: its visibility decides which tiles the grid shows, and its
	 * background marks the focused tile.
	 */
	private RelativeLayout[]	bodyLayout = new RelativeLayout[EyeVideoViewTotal];
	/**
	 * The three grid rows; the four grid hides the third row, and the other modes show all three.
	 */
	private LinearLayout[]	hLayout = new LinearLayout[3];
	/**
	 * mViewModeBackup is the mode that toggleViewMode returns to when it leaves single view.
	 */
	private ViewMode	mViewMode = ViewMode.ViewFour;
	private ViewMode    mViewModeBackup = ViewMode.ViewFour;
	private RelativeLayout allViewLayout = null;    
	/**
	 * Floating overlay that carries the dragged tile's bitmap while a tile is dragged in the four
	 * or nine grid.
	 */
	RelativeLayout moveLayout = null;

	/**
	 * allPlayCount is the number of tiles started by requestSourceAll; allPlayIdent counts their
	 * reAllPlay callbacks until the two match.
	 */
	private int allPlayCount;
	private int allPlayIdent;
	
	/**
	 * Codes passed to the host through onPadViewButtonClick.
	 */
	public class ButtonId{
		public static final int ButtonHelp  = 1;
		public static final int ButtonSetting2 = 2;
		public static final int ButtonDDns = 3;
	}

	/**
	 * Host callbacks, null until init; every posting helper checks for null before calling.
	 */
	private EyePadViewCallback mListener = null;
	
	/**
	 * view switch performer interface
	*/
	public interface EyePadViewCallback
	{
		void onPadViewButtonClick(int buttonId);
		void setSoftInputGone();
		SourceIdent getSettingIdent(byte chan);
		/**
		 * Called from onRecordDialogButtonClick with the record, channel and device id chosen in
		 * the dialog.
		 */
		void onChanPlay(String text,int channelIndex,String deviceName);
		SqlHelper getSqlHelper();
		void onChanPlayAll(String text);
	}
	
	/**
	 * Grid layouts; getViewModeNumber maps them to 1, 4 and 9 tiles.
	 */
	private enum ViewMode
	{
		ViewSingle	,
		ViewFour	,
		ViewNine	;
	}
	
	/**
	 * Layout inflation constructor; it does no setup, so init must be called once the child views
	 * exist.
	 */
	public EyePadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Lets other components post the message codes handled by viewHandler (1, 2, 3 and 5) to the
	 * thread that built this view.
	 */
	public Handler handler()
	{
		return viewHandler;
	}


	/**
	 * Clears the cached dialog so the next Settings call constructs a new one and fetches its data
	 * again.
	 */
	public void newRecordDialog()
	{
		mRecordDialog = null;
	}
	
	/**
	 * Portrait shows the IP text, the bottom bar settLayout and the pan and tilt panel; landscape
	 * shows the alternate bar settLayouts and hides every side panel. Both branches reset the
	 * panel buttons of their own bar to the unselected images, except the portrait pan and tilt
	 * button, which is highlighted.
	 */
	public void onConfigurationChanged(Configuration config) {

		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.w("", "portrait");
				mText.setVisibility(View.VISIBLE);
				settLayout.setVisibility(View.VISIBLE);
				settLayouts.setVisibility(View.GONE);
				ptzback.setVisibility(View.VISIBLE);
				channelChannel_btn.setBackgroundResource(R.drawable.btn_chuanges);
				ZL_btn.setBackgroundResource(R.drawable.btn_zl);
				Voise_buttons.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
				btn_ptzButton.setBackgroundResource(R.drawable.btn_linear_setting_h);
				ptzLayout.setVisibility(View.VISIBLE);
				ptzLayout.setBackgroundResource(R.drawable.ptzback);
				voiseLayout.setVisibility(View.GONE);
				switchLayout.setVisibility(View.GONE);
				ZLLayout.setVisibility(View.GONE);
				
		}

		else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.w("", "landscape");
			mText.setVisibility(View.GONE);
			settLayout.setVisibility(View.GONE);
			settLayouts.setVisibility(View.VISIBLE);
			ptzback.setVisibility(View.GONE);
			ptzLayout.setVisibility(View.GONE);
			ZLLayout.setVisibility(View.GONE);
			voiseLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.GONE);
			changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
			ZL_btns.setBackgroundResource(R.drawable.btn_zl);
			Voise_button.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
			btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
		}
	}
	/**
	 * initialize the pad view
	 */
	public void init( EyePadViewCallback listener)
	{
		// Call order matters: the touch handlers must exist before initButton registers them, the
		// tile array before initLayout fills it, and both views before setButtonFoce and the
		// orientation code touch panels.
		mListener  = listener;
		
		// With these still null, the set*Listener calls in initButton and initLayout would
		// register no listener.
		mUITouchHandler	= new UITouchHandler();
		mViewTouchHandler	= new ViewTouchHandler();
		
		mVideoViewSet = new EyeVideoView[EyeVideoViewTotal];
		
		initButton();
		initLayout();
		// Opens the pan and tilt panel as the default portrait panel.
		setButtonFoce(1);

		// Applied here as well because onConfigurationChanged runs only when the orientation
		// changes, not for the starting orientation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			Log.w("", "portrait");
			mText.setVisibility(View.VISIBLE);
			settLayout.setVisibility(View.VISIBLE);
			settLayouts.setVisibility(View.GONE);
			ptzback.setVisibility(View.VISIBLE);

			ptzLayout.setVisibility(View.VISIBLE);
			ptzLayout.setBackgroundResource(R.drawable.ptzback);
			voiseLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.GONE);
			ZLLayout.setVisibility(View.GONE);
			
		}

		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			Log.w("", "landscape");
			mText.setVisibility(View.GONE);
			settLayout.setVisibility(View.GONE);
			settLayouts.setVisibility(View.VISIBLE);
			ptzback.setVisibility(View.GONE);
			ptzLayout.setVisibility(View.GONE);
			ZLLayout.setVisibility(View.GONE);
			voiseLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.GONE);
		}

		// Updates mScreenWidth and mScreenHeight from the default display.
		getScreenSize();
		
		getInfo();
		
		// For any other viewNumber the mode fields keep their ViewFour defaults, but no grid
		// visibility is applied here.
		if(GlobalUtil.viewNumber == 1)
		{	
			changeViewMode(ViewMode.ViewSingle, false);
		}
		else if(GlobalUtil.viewNumber == 4)
		{
			changeViewMode(ViewMode.ViewFour, false);
		}
		
  }
	
	/**
	 * With backup true the previous mode is kept so toggleViewMode can return to it; with false
	 * the backup becomes the new mode. Example: from nine, a toggle goes to single with backup
	 * nine, and a second toggle restores nine.
	 */
	private void changeViewMode(ViewMode mode, boolean backup)
	{
		if (backup)
		{
			mViewModeBackup = mViewMode;
			
		}
		else
		{
			mViewModeBackup = mode;
		}
		
		mViewMode = mode;
		
		// Shows only the tile whose view is the focused one; the hidden tiles are GONE, so all
		// three rows stay visible and the focused tile's row shows whichever it is.
		if ( mode == ViewMode.ViewSingle)
		{
			for (int i = 0; i < mVideoViewSet.length; i++)
			{
				if (mVideoViewSet[i] == mFocusVideoView)
				{
					bodyLayout[i].setVisibility(View.VISIBLE);
				}
				else
				{
					bodyLayout[i].setVisibility(View.GONE);
				}
			}
			
			hLayout[0].setVisibility(View.VISIBLE);
			hLayout[1].setVisibility(View.VISIBLE);
			hLayout[2].setVisibility(View.VISIBLE);
		}
		else if (mode == ViewMode.ViewFour)
		{
			int i;
			
			// Hides slots 4 to 8 (i + 4 for i from 0 to 4) and shows slots 0 to 3 in the first two
			// rows.
			for (i = 0; i < 5; i++)
			{
				bodyLayout[i + 4].setVisibility(View.GONE);
			}
			
			for (i = 0; i < 4; i++)
			{
				bodyLayout[i].setVisibility(View.VISIBLE);
			}
			hLayout[0].setVisibility(View.VISIBLE);
			hLayout[1].setVisibility(View.VISIBLE);
			hLayout[2].setVisibility(View.GONE);
		}
		else if (mode == ViewMode.ViewNine)
		{
			// Shows all nine tiles in all three rows.
			for (int i = 0; i < EyeVideoViewTotal; i++)
			{
				bodyLayout[i].setVisibility(View.VISIBLE);
			}
			hLayout[0].setVisibility(View.VISIBLE);
			hLayout[1].setVisibility(View.VISIBLE);
			hLayout[2].setVisibility(View.VISIBLE);
		}
	}
	
	private void postOnButtonClick(int buttonId)
	{
		if ( mListener != null )
		{
			mListener.onPadViewButtonClick(buttonId);
		}
	}
	
	/**
	 * Passes false so the backup equals the restored mode; the next toggle from there goes to
	 * single again.
	 */
	private void restoreViewMode()
	{
		changeViewMode(mViewModeBackup, false);
	}
	
	private boolean isViewModeSingle()
	{
		return mViewMode == ViewMode.ViewSingle; 
	}
	
	/**
	 * Used by requestSourceAll to cap how many tiles it starts.
	 */
	private int getViewModeNumber()
	{
		int num = 0;
		
		switch (mViewMode)
		{
		case ViewSingle:	num = 1;	break;
		case ViewFour:		num = 4;	break;
		case ViewNine:		num = 9;	break;
		}
		
		return num;
	}
	
	/**
	 * From four or nine it goes to single and remembers the old mode; from single it restores that
	 * mode.
	 */
	private void toggleViewMode()
	{
		boolean isSingle = isViewModeSingle();
		
		if (!isSingle)
		{
			changeViewMode(ViewMode.ViewSingle, true);
		}
		else
		{
			restoreViewMode();
		}
	}
	
	/**
	 * Cycles single to four, four to nine and nine back to four, keeping no backup.
	 */
	private void switchViewMode()
	{
		boolean isSingle = mViewMode == ViewMode.ViewSingle ? true : false;
		
		if (isSingle)
		{
			changeViewMode(ViewMode.ViewFour, false);
		}
		else if(mViewMode == ViewMode.ViewNine){
			changeViewMode(ViewMode.ViewFour, false);
		}
		else if(mViewMode == ViewMode.ViewFour){
			changeViewMode(ViewMode.ViewNine, false);
		}
	}
	
	/**
	 * Reads from the focused tile, so mFocusVideoView must already be set.
	 */
	private boolean getAudio()
	{
		return mFocusVideoView.getAudio();
	}
	
	/**
	 * The button image follows the value returned by EyeVideoView.setAudio rather than the
	 * argument.
	 */
	private void setAudio(boolean audio)
	{
		if ( mFocusVideoView.setAudio(audio) )
			audioButton.setBackgroundResource(R.drawable.btn_voisesetting_h);
		else
			audioButton.setBackgroundResource(R.drawable.btn_voise);
	}
	
	private boolean getTalk()
	{
		return mFocusVideoView.getTalk();
	}
	
	/**
	 * As in setAudio, the talk button image follows the value returned by the tile.
	 */
	private void setTalk(boolean talk)
	{
		if ( mFocusVideoView.setTalk(talk) )
			talkButton.setBackgroundResource(R.drawable.two_way_talk_h);
		else
			talkButton.setBackgroundResource(R.drawable.connect_talk);
	}
	
	/**
	 * The command is sent only when the focused tile is running and has a decoded frame; ISPTZ is
	 * set either way.
	 */
	private void remoteControlStart(EyeRemoteCommand cmd)
	{
		if (mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null)
			mFocusVideoView.remoteControlStart(cmd);	
		ISPTZ = true;
	}
	/**
	 * Set by every remote control start and stop; cleared on single-view touch down, in onDown and
	 * on a fling. onSingleTapUp reads it to choose between only stopping the text run and toggling
	 * the view mode.
	 */
	boolean ISPTZ;
	/**
	 * Stops the motion started from a single-view gesture, under the same running and frame
	 * conditions.
	 */
	private void touchControlStop()
	{
		if (mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null)
			mFocusVideoView.touchControlStop();	
		ISPTZ = true;
	}
	/**
	 * Called at the end of every single-view touch, passing false to the focused tile.
	 */
	private void setTextRun()
	{
		mFocusVideoView.setTextRun(false);	

	}
	
	/**
	 * Runs at the end of every button release that reaches the end of upAction, ending any command
	 * started on the press.
	 */
	private void remoteControlStop()
	{
		if (mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null)
		{
			mFocusVideoView.remoteControlStop();
		}
		ISPTZ = true;
	}
	

	/**
	 * Filled by the close button just before stopSourceFocus, whose guard returns early while this
	 * is null.
	 */
	SourceIdent m_Ident = null;
	
	/**
	 * In videoMode 2 the request goes straight out with version 1. Otherwise the device record
	 * named by the ident gives its version, which is stamped on the ident and passed along; an
	 * unknown device returns without a request. Every request uses the sub stream with mixed data.
	 */
	public void requestSourceFocus(SourceIdent ident)
	{
		if (ident == null)
			return;
		
		if(GlobalUtil.videoMode == 2){
		   mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, 1, false, this);
		}
		else{
			// Reloads the stored device list before the lookup by record name.
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			deviceMgr.loadStoreAll();
			EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		
			if (info == null)
				return;
			int  Version = info.getVersion();
			ident.setVersion(Version);
			
			mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, Version, false, this);
		}
	}
	/**
	 * Targets tile id instead of the focused tile; id must be 0 to 8, and ident must not be null
	 * since it is read before any check.
	 */
	public void requestSourceFocus(SourceIdent ident,int id)
	{
		
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
	
		if (info == null)
			return;
		int  Version = info.getVersion();
		ident.setVersion(Version);
	
		mVideoViewSet[id].requestSource(ident, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, Version, false, this);
		
	}
	
	/**
	 * Same as the overload above, except that run is passed where the others pass true.
	 */
	public void requestSourceFocus(SourceIdent ident,int id,boolean run)
	{
		
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
	
		if (info == null)
			return;
		int  Version = info.getVersion();
		ident.setVersion(Version);
	
		mVideoViewSet[id].requestSource(ident, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, run, null, Version, false, this);
		
	}
	
	/**
	 * Stops every tile first. A source that is not networked plays only on the focused tile with
	 * version 2. For a networked source, the tile count is the smallest of nine, the grid's tile
	 * count and the device's channel total when that total is positive. Example: four grid and a
	 * two-channel device give 4 and then 2 tiles, showing channels 1 and 2.
	 */
	public void requestSourceAll(SourceIdent ident)
	{
		stopSourceAll();

		int viewNum = getViewModeNumber();
		if (viewNum <= 0)
			return;
		
		boolean isNet = ident.isNet();

		if ( !isNet )
		{
			mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, 2, false, this);
			return;
		}
		
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
	
		if (info == null)
			return;
		int  Version = info.getVersion();
		ident.setVersion(Version);
		
		int chanTotal = info.getChanTotal();
		int viewCount = mVideoViewSet.length;
		
		if ( viewNum < viewCount )
			viewCount = viewNum;
		
		// A channel total of zero or less is treated as unknown and does not cap the count.
		if ( chanTotal > 0 && chanTotal < viewCount )
			viewCount = chanTotal;
		
		// One-based channel numbers: slot i holds channel i + 1.
		byte []channelGroup = new byte[viewCount];
		
		for (int i = 0; i < viewCount; i++)
		{
			channelGroup[i] = (byte)(i + 1);
		}
		
		// Reset before the requests go out so reAllPlay counts only this round.
		allPlayCount = viewCount;
		allPlayIdent = 0;
		
		for (int i = 0; i < viewCount; i++)
		{
			EyeVideoView view = mVideoViewSet[i];
			
			// Each tile gets an ident derived from the shared one with its own index and the same
			// channel array; the true passed near the end marks the request as part of a play-all,
			// so tiles report through reAllPlay.
			SourceIdentNet viewIdent = SourceIdent.createSourceIdent( (SourceIdentNet)ident, (byte)i);
			viewIdent.setChannelGroupIndex(channelGroup);
			view.requestSource(viewIdent, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA, true, channelGroup, Version, true, this);
		}
	}
	
	/**
	 * Ends any recording before the stream stops, switches talk off, resets the audio and talk
	 * images, then calls setExit before stopSource.
	 */
	public void stopSourceFocus()
	{
		if ( m_Ident == null )
			return;
		
		
		if ( mFocusVideoView.isSavingVideo() )
			mFocusVideoView.saveVideoEnd();
		
		// setTalk updates the talk image from the tile's answer; the next two lines then force
		// both images to off anyway.
		setTalk(false);
		audioButton.setBackgroundResource(R.drawable.btn_voise);
		talkButton.setBackgroundResource(R.drawable.connect_talk);
		mFocusVideoView.setExit();
		mFocusVideoView.stopSource();
	}
	
	/**
	 * Does for every tile what stopSourceFocus does for one, without the m_Ident guard; all nine
	 * slots must already be bound by initLayout.
	 */
	public void stopSourceAll()
	{
		int count = mVideoViewSet.length;
		
		for (int i = 0; i < count; i++)
		{
			if ( mVideoViewSet[i].isSavingVideo() )
				mVideoViewSet[i].saveVideoEnd();
			mVideoViewSet[i].setExit();
			mVideoViewSet[i].stopSource();
		}
	}
	
	/**
	 * The channel index is passed unchanged: group buttons send 0 to 3 with inGroup true, and next
	 * channel and flings send a neighbouring index with false.
	 */
	public void requestChanSwitchFocus(byte channel, boolean inGroup)
	{
		mFocusVideoView.requestChanSwitch(channel, inGroup, OWSP_StreamType.OWSP_STREAM_SUB, OWSP_StreamDataType.OWSP_MIXED_DATA);
	}
	
	/**
	 * Reads the device's channel total and the focused tile's group, asks the focused tile to
	 * remap four channels, then updates tiles 0 to 3 in place without new requests. An unknown
	 * device returns without changes. Example of the wrap: group 3 on 16 channels gives (3 + 1) *
	 * 4 = 16, not below 16, so channels 13 to 16 map back to 1 to 4 and the group becomes 0.
	 */
	public void requestChannelGroupSwitch()
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(mFocusVideoView.getIndet().getRecordName());
		if (info == null)
			return;
		int totalChannel = info.getChanTotal();
		int group = mFocusVideoView.getGroup();
		
		// Step forward one group of four channels while the next group still starts below
		// totalChannel; otherwise wrap back to channels 1 to 4. For group 0 with 16 channels, the
		// request maps 1..4 to 5..8 and the views move to group 1.
		if((group + 1) * 4 < totalChannel){
			byte []srcchannelGroup = new byte[4];
			byte []dstchannelGroup = new byte[4];
			
			for (int i = 0; i < 4; i++)
			{
				// Source and destination are one-based, as in the wrap branch, so each
				// destination is the matching source plus four.
				srcchannelGroup[i] =(byte) (group * 4 + i + 1);
				dstchannelGroup[i] = (byte) (srcchannelGroup[i] + 4);
			}
			
			mFocusVideoView.requestChanGroupSwitch(srcchannelGroup, dstchannelGroup);

			// Only tiles 0 to 3 are updated; tiles 4 to 8 of the nine grid keep their idents and
			// groups.
			for (int i = 0; i < 4; i++)
			{
				EyeVideoView view = mVideoViewSet[i];
				
				// Each tile gets an ident derived with its own index but the shared destination
				// array, and is marked running without calling requestSource.
				SourceIdentNet viewIdent = SourceIdent.createSourceIdent( (SourceIdentNet)mFocusVideoView.getIndet(), (byte)i);
				viewIdent.setChannelGroupIndex(dstchannelGroup);
				view.setIndet(viewIdent);
				view.setGroup(group + 1);
				view.setRunning(true);
			}
		}
		else{
			// Wrap branch: the current group's one-based channels map onto channels 1 to 4.
			byte []srcchannelGroup = new byte[4];
			byte []dstchannelGroup = new byte[4];
			
			for (int i = 0; i < 4; i++)
			{
				srcchannelGroup[i] =(byte) (i + 1 + group * 4);
				dstchannelGroup[i] = (byte) (i + 1);
			}
			
			mFocusVideoView.requestChanGroupSwitch(srcchannelGroup, dstchannelGroup);

			for (int i = 0; i < 4; i++)
			{
				EyeVideoView view = mVideoViewSet[i];
				
				SourceIdentNet viewIdent = SourceIdent.createSourceIdent( (SourceIdentNet)mFocusVideoView.getIndet(), (byte)i);
				viewIdent.setChannelGroupIndex(dstchannelGroup);
				view.setIndet(viewIdent);
				view.setGroup(0);
				view.setRunning(true);
			}
		}
	}
	
	public void nextGroup()
	{
	}
	
	/**
	 * Both methods forward straight to the focused tile.
	 */
	public void addChannelStream(byte []addChannel, byte dataType)
	{
		mFocusVideoView.requestAddChannelStream(addChannel, dataType);
	}
	
	public void stopChannelStream(byte videoChannel, byte audioChannel)
	{
		mFocusVideoView.requestStopChannelStream(videoChannel, audioChannel);
	}
	
	/**
	 * Before focus moves, the outgoing tile's audio and talk are saved under the old FoceId and
	 * switched off, so only the focused tile plays sound. The new tile's slot then becomes FoceId
	 * and gets the focus frame. If the view is not in the set, FoceId stays as it was and no tile
	 * is framed.
	 */
	private void setFocusVideoView(EyeVideoView view)
	{
		if (mFocusVideoView != null)
		{
			// Saved before switching off; in the reverse order both flags would be saved as false.
			isAudio[FoceId] = getAudio();
			isTalk[FoceId] = getTalk();
			
			if (getAudio())
			{
				setAudio(false);
			}
			if (getTalk())
			{
				setTalk(false);
			}
		}
		
		mFocusVideoView = view;
		int viewTotal = mVideoViewSet.length;
		
		for (int i = 0; i < viewTotal; i++)
		{
			if (mFocusVideoView == mVideoViewSet[i])
			{
				FoceId=i;
				bodyLayout[i].setBackgroundResource(R.drawable.fourview_1);
			}
			else
			{
				bodyLayout[i].setBackgroundResource(R.drawable.fourview_0);
			}
		}
		
		// Message 3 restores the new tile's saved audio and talk once this method has returned.
		if (mFocusVideoView != null)
		{
			viewHandler.sendEmptyMessage(3);
		}
	}
	/**
	 * True as soon as any bound tile is running; null slots are skipped.
	 */
	public boolean isRunning()
	{
		int viewTotal = mVideoViewSet.length;
		
		for (int i = 0; i < viewTotal; i++)
		{
			EyeVideoView view = mVideoViewSet[i];
			
			if(view != null){
				if (view.isRunning() )
				{
					return true;
				}
			}
		}
		
		return false;
			
	}

	/**
	 * Message codes: 1 is a connection success, 2 an error with the tile in msg.obj, 3 a focus
	 * refresh, and 5 follows a view mode change.
	 */
	final int socketSucc = 1;
	final int socketErr = 2;
	final int socketFoce = 3;
	final int changeView = 5;

	/**
	 * Runs on the looper of the thread that created this view; the touch handlers post 3 and 5,
	 * and other components can post 1 and 2 through handler().
	 */
	@SuppressLint("HandlerLeak") 
	Handler viewHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// Shows the play image on both close buttons whichever tile succeeded, since msg.obj
			// is not checked here.
			case socketSucc:
				
				closeVideoButton.setBackgroundResource(R.drawable.play_btn);
				closeVideoButtons.setBackgroundResource(R.drawable.play_btn);
				break;
			// Matches msg.obj against the tiles by reference; the matching tile's recording
			// indicator is hidden and the whole toolbar is reset, even when that tile is not the
			// focused one.
			case socketErr:
				for(int i = 0; i < mVideoViewSet.length; i++)
				{
					if(mVideoViewSet[i] == msg.obj){
						
						closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
						closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);
						audioButton.setBackgroundResource(R.drawable.btn_voise);
						talkButton.setBackgroundResource(R.drawable.connect_talk);
						luxiangImage[i].setVisibility(View.GONE);
						luxiangButton.setBackgroundResource(R.drawable.recording_button);
					}
				}
				
				break;
				
			// Brings the toolbar in line with the focused tile; a stopped tile gets every button
			// reset.
			case socketFoce:
				
				if(mFocusVideoView.isRunning()){
					closeVideoButton.setBackgroundResource(R.drawable.play_btn);
					closeVideoButtons.setBackgroundResource(R.drawable.play_btn);
					if(mFocusVideoView.isSavingVideo()){
						luxiangButton.setBackgroundResource(R.drawable.record_button_h);
					}else{
						luxiangButton.setBackgroundResource(R.drawable.recording_button);
					}
					// Re-enables talk and audio from the slot's saved flags, undoing the
					// switch-off done by setFocusVideoView when focus left this tile.
					if(isTalk[FoceId]){
						setTalk(true);
					}else{
						talkButton.setBackgroundResource(R.drawable.connect_talk);
					}
					
					if(isAudio[FoceId]){
						setAudio(true);
					}else{
						audioButton.setBackgroundResource(R.drawable.btn_voise);
					}
				}else{
					closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
					closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);
					audioButton.setBackgroundResource(R.drawable.btn_voise);
					talkButton.setBackgroundResource(R.drawable.connect_talk);
					luxiangButton.setBackgroundResource(R.drawable.recording_button);
				}
				break;
				
			// Stops the text run on tiles that have a decoded frame and a text string; it then
			// falls through into default, which only breaks.
			case changeView:
				
				for(int i = 0; i < mVideoViewSet.length; i++)
				{
					if(!(mVideoViewSet[i].getBitmap()==null)){
						if(!(mVideoViewSet[i].getTextString() == ""))
						    mVideoViewSet[i].setTextRun(false);
					}
				}
				
			default:
				break;
			}
		
		}
		
	};	
	
	/**
	 * True only when the external storage state is MEDIA_MOUNTED; any other state, including
	 * read-only, shows a toast and returns false.
	 */
	private boolean detectSDCard() {
		boolean hasSDCard = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			hasSDCard = true;
		} else {
			Toast.makeText(getContext(), R.string.nosdcard,
					Toast.LENGTH_SHORT).show();
		}
		return hasSDCard;
	}

	/**
	 * Multiplies the pixel counts by the density. Example: 720 by 1280 at density 2.0 gives 1440
	 * and 2561, since one is added to the height.
	 */
	public void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		
		WindowManager wndMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wndMgr.getDefaultDisplay(); // 为获取屏幕宽、高
		display.getMetrics(dm);

		float density = dm.density;
		
		mScreenWidth = (int) (dm.widthPixels * density);
		mScreenHeight = (int) (dm.heightPixels * density + 1);

		Log.e("", "screenWidth is:" + mScreenWidth + "screenHeight"
				+ mScreenHeight);
	}

	/**
	 * Each findViewById must resolve, or the listener call after it throws a NullPointerException;
	 * feature flags then hide the talk, channel setting and channel change rows.
	 */
	private void initButton() {
		// 画面切换 one2FourButton
		one2FourButton = (Button) findViewById(R.id.Picture_switching);
		one2FourButton.setOnTouchListener(mUITouchHandler);

		// 通道切换 nextChannelButton
		nextChannelButton = (Button) findViewById(R.id.Switching_channel);
		nextChannelButton.setOnTouchListener(mUITouchHandler);

		// 分组调节 nextGrouprButton
		nextGrouprButton = (Button) findViewById(R.id.Packet_switching);
		nextGrouprButton.setOnTouchListener(mUITouchHandler);

		// 音频button
		audioButton = (Button) findViewById(R.id.live_voise);
		audioButton.setOnTouchListener(mUITouchHandler);

		// 对讲button
		talkButton = (Button) findViewById(R.id.two_way_intercom);
		talkButton.setOnTouchListener(mUITouchHandler);

		// help
		helpButton = (Button) findViewById(R.id.btn_linear_help);
		// Help is the one button here that gets a click listener rather than a touch listener.
		helpButton.setOnClickListener(mUITouchHandler);

		// 分组调节 1, 2, 3, 4
		btn_group_1 = (Button) findViewById(R.id.btn_number_1);
		btn_group_1.setOnTouchListener(mUITouchHandler);

		btn_group_2 = (Button) findViewById(R.id.btn_number_2);
		btn_group_2.setOnTouchListener(mUITouchHandler);

		btn_group_3 = (Button) findViewById(R.id.btn_number_3);
		btn_group_3.setOnTouchListener(mUITouchHandler);

		btn_group_4 = (Button) findViewById(R.id.btn_number_4);
		btn_group_4.setOnTouchListener(mUITouchHandler);

		// 抓拍
		btn_capture2 = (Button) findViewById(R.id.btn_linear_capture2);
		btn_capture2.setOnTouchListener(mUITouchHandler);
		
		mText =(TextView) findViewById(R.id.ip_text);
		
		btn_full2 = (Button) findViewById(R.id.btn_linear_full2);
		btn_full2.setOnTouchListener(mUITouchHandler);

		luxiangButton = (Button) findViewById(R.id.record_button);
		luxiangButton.setOnTouchListener(mUITouchHandler);

		// 云台
		btn_up = (Button) findViewById(R.id.btn_control_up);
		btn_up.setOnTouchListener(mUITouchHandler);

		btn_down = (Button) findViewById(R.id.btn_control_down);
		btn_down.setOnTouchListener(mUITouchHandler);

		btn_left = (Button) findViewById(R.id.btn_control_left);
		btn_left.setOnTouchListener(mUITouchHandler);

		btn_right = (Button) findViewById(R.id.btn_control_right);
		btn_right.setOnTouchListener(mUITouchHandler);

		btn_zoom_add = (Button) findViewById(R.id.btn_control_zoomadd);
		btn_zoom_add.setOnTouchListener(mUITouchHandler);

		btn_zoom_sub = (Button) findViewById(R.id.btn_control_zoom);
		btn_zoom_sub.setOnTouchListener(mUITouchHandler);

		btn_focus_add = (Button) findViewById(R.id.btn_control_focusadd);
		btn_focus_add.setOnTouchListener(mUITouchHandler);

		btn_focus_sub = (Button) findViewById(R.id.btn_control_focus);
		btn_focus_sub.setOnTouchListener(mUITouchHandler);

		btn_jujiao_add = (Button) findViewById(R.id.btn_control_jujiaoadd);
		btn_jujiao_add.setOnTouchListener(mUITouchHandler);

		btn_jujiao_sub = (Button) findViewById(R.id.btn_control_jujiao);
		btn_jujiao_sub.setOnTouchListener(mUITouchHandler);

		// 关闭button
				closeVideoButton = (Button) findViewById(R.id.closevideo);
				closeVideoButton.setOnTouchListener(mUITouchHandler);
				
				closeVideoButtons = (Button) findViewById(R.id.Close_Video);
				closeVideoButtons.setOnTouchListener(mUITouchHandler);

		btn_ptzButton = (Button) findViewById(R.id.btn_linear_setting2);
		btn_ptzButton.setOnTouchListener(mUITouchHandler);
		
		btn_ptzButtons = (Button) findViewById(R.id.btn_linear_setting2s);
		btn_ptzButtons.setOnTouchListener(mUITouchHandler);
		
		Voise_button = (Button) findViewById(R.id.Voise_btn);
		Voise_button.setOnTouchListener(mUITouchHandler);
		
		Voise_buttons =(Button)  findViewById(R.id.ConnectButton0ne);
		Voise_buttons.setOnTouchListener(mUITouchHandler);
		
		// With OVSITalkAUDIO off both talk rows are hidden; with OVSITalkONLY off only the talk
		// button is.
		if(!GlobalUtil.OVSITalkAUDIO){
			RelativeLayout talkLayout = (RelativeLayout)findViewById(R.id.back3);
			RelativeLayout talkLayouts = (RelativeLayout)findViewById(R.id.back3s);
			talkLayout.setVisibility(View.GONE);
			talkLayouts.setVisibility(View.GONE);
		}
		
		if(!GlobalUtil.OVSITalkONLY){
			talkButton.setVisibility(View.GONE);
		}
		
		ZL_btn = (Button) findViewById(R.id.ZL_btn);
		ZL_btn.setOnTouchListener(mUITouchHandler);
		
		ZL_btns = (Button) findViewById(R.id.ZL_btns);
		ZL_btns.setOnTouchListener(mUITouchHandler);

		changeChannel_btns  = (Button) findViewById(R.id.qh_btn);
		changeChannel_btns.setOnTouchListener(mUITouchHandler);
		
		channelChannel_btn = (Button) findViewById(R.id.ConnectButtonfour);
		channelChannel_btn.setOnTouchListener(mUITouchHandler);

		channelConfiButton = (Button) findViewById(R.id.btn_linear_add);
		channelConfiButton.setOnTouchListener(mUITouchHandler);
		
		channelConfiButtons = (Button) findViewById(R.id.btn_linear_adds);
		channelConfiButtons.setOnTouchListener(mUITouchHandler);
		
		// The channel setting rows are also hidden in videoMode 2.
		if(!GlobalUtil.OVSIChannelConfig || (GlobalUtil.videoMode == 2)){
			RelativeLayout configLayout = (RelativeLayout)findViewById(R.id.back6);
			RelativeLayout configLayouts = (RelativeLayout)findViewById(R.id.back6s);
			configLayout.setVisibility(View.GONE);
			configLayouts.setVisibility(View.GONE);
		}
		
		// OVSCHANGE off hides both rows that hold the channel change buttons.
		if(!GlobalUtil.OVSCHANGE){
			RelativeLayout changeLayout = (RelativeLayout)findViewById(R.id.back5);
			RelativeLayout changeLayouts = (RelativeLayout)findViewById(R.id.back5s);
			changeLayout.setVisibility(View.GONE);
			changeLayouts.setVisibility(View.GONE);
		}
	}

	/**
	 * Every side panel except pan and tilt starts hidden. Tiles p2p_suf1 to p2p_suf9 fill slots 0
	 * to 8 in the same order as bodyLayout, which the focus and swap code relies on.
	 */
	private void initLayout() {
		
		ptzLayout = (RelativeLayout)findViewById(R.id.midle);
		ptzLayout.setOnClickListener(mUITouchHandler);
		ptzLayout.setBackgroundResource(R.drawable.ptzback);
		
		ZLLayout = (RelativeLayout)findViewById(R.id.ZLLayout);
		ZLLayout.setVisibility(View.GONE);
		
		switchLayout = (RelativeLayout)findViewById(R.id.Switching);
		switchLayout.setOnClickListener(mUITouchHandler);
		switchLayout.setVisibility(View.GONE);
		
		voiseLayout = (RelativeLayout)findViewById(R.id.voiseLayout);
		voiseLayout.setOnClickListener(mUITouchHandler);
		voiseLayout.setVisibility(View.GONE);
		
		ptzback = (LinearLayout) findViewById(R.id.midlepp);

		settLayout = (LinearLayout) findViewById(R.id.bottom);
		settLayouts = (LinearLayout) findViewById(R.id.bottoms);

		// initialize each view
		mVideoViewSet[0] = (EyeVideoView) findViewById(R.id.p2p_suf1);
		// Slot i must match container blog_myinfo_llAttention(i + 1), or focus frames and drag
		// swaps would land on the wrong tile.
		mVideoViewSet[1] = (EyeVideoView) findViewById(R.id.p2p_suf2);
		mVideoViewSet[2] = (EyeVideoView) findViewById(R.id.p2p_suf3);
		mVideoViewSet[3] = (EyeVideoView) findViewById(R.id.p2p_suf4);
		mVideoViewSet[4] = (EyeVideoView) findViewById(R.id.p2p_suf5);
		mVideoViewSet[5] = (EyeVideoView) findViewById(R.id.p2p_suf6);
		mVideoViewSet[6] = (EyeVideoView) findViewById(R.id.p2p_suf7);
		mVideoViewSet[7] = (EyeVideoView) findViewById(R.id.p2p_suf8);
		mVideoViewSet[8] = (EyeVideoView) findViewById(R.id.p2p_suf9);


		allViewLayout = (RelativeLayout) findViewById(R.id.video);
		moveLayout =(RelativeLayout) findViewById(R.id.blog_myinfo_llAttention);

		// Needs the tiles bound above, since each indicator comes from its tile.
		for (int i = 0; i < EyeVideoViewTotal; i++)
		{
			luxiangImage[i] = mVideoViewSet[i].getLuxiangImage();
		}

		bodyLayout[0] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention1);
		bodyLayout[1] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention2);
		bodyLayout[2] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention3);
		bodyLayout[3] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention4);
		bodyLayout[4] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention5);
		bodyLayout[5] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention6);
		bodyLayout[6] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention7);
		bodyLayout[7] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention8);
		bodyLayout[8] = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention9);

		hLayout[0] = (LinearLayout) findViewById(R.id.hlayout1);
		hLayout[1] = (LinearLayout) findViewById(R.id.hlayout2);
		hLayout[2] = (LinearLayout) findViewById(R.id.hlayout3);

		// Each tile gets the shared tile touch handler and this pad as its context.
		for (int i = 0; i < EyeVideoViewTotal; i++)
		{
			mVideoViewSet[i].setOnTouchListener(mViewTouchHandler);
			mVideoViewSet[i].setContext(this);
		}
		// Runs last, since framing the focused tile needs every bodyLayout entry.
		setFocusVideoView(mVideoViewSet[0]);

	}

	/**
	 * Opens the record dialog only when a host is set and the dialog is not already showing. Its
	 * data comes from the host's SqlHelper in videoMode 1; in videoMode 2 it comes from
	 * TseefetchData when TSEESERVER is set, otherwise from ddnsfetchData when DDNSconfig is set.
	 * The host then hides the soft keyboard.
	 */
	private void Settings() {
		
		if ( mListener != null )
		{
			if(mRecordDialog == null)
			{
				mRecordDialog = new RecordDialog(getContext(), this);
			}
			// An open dialog is left as it is, with no refetch.
			boolean isShowing = mRecordDialog.isShowing();
			if (!isShowing) 
			{
				mRecordDialog.cancel();
				if(GlobalUtil.videoMode == 1){
					SqlHelper sqlHelper = mListener.getSqlHelper();
					mRecordDialog.fetchData(sqlHelper);
				}
				else if(GlobalUtil.videoMode == 2){
					if(GlobalUtil.TSEESERVER){
						mRecordDialog.TseefetchData();
					}else if(GlobalUtil.DDNSconfig){
						mRecordDialog.ddnsfetchData();
					}
				}
				mRecordDialog.show();
				mListener.setSoftInputGone();
			}
		}
	}
	/**
	 * Both helpers log the record and forward it to the host when one is set.
	 */
	private void postChanPlay(String record, int channel, String deviceId) {

		Log.i("current:", record);
		if ( mListener != null )
		{
			mListener.onChanPlay(record, channel, deviceId);
		}
	}
	private void postChanPlayAll(String record) {

		Log.i("current:", record);
		if ( mListener != null )
		{
			mListener.onChanPlayAll(record);
		}
	}

	/**
	 * Button 16 reopens and refills the dialog, 17 plays the chosen record, channel and device,
	 * and 18 plays every channel of the chosen record; any other id only closes the dialog.
	 */
	@Override
	public void onRecordDialogButtonClick (int buttonId)
	{
		mRecordDialog.cancel();
		
		if ( buttonId == 16 )
		{
			Settings();
		}
		else if ( buttonId == 17 )
		{
			String record = mRecordDialog.getChoosedRecord(); 
			int channel = mRecordDialog.getChoosedChannel();
			String deviceId = mRecordDialog.getChoosedDeviceId();
			postChanPlay(record, channel, deviceId);
		}
		else if ( buttonId == 18 )
		{
			String record = mRecordDialog.getChoosedRecord(); 
			postChanPlayAll(record);
		}
	}
	public void setInfo(){
	}
	public void getInfo(){
	}
	/**
	 * Assigned in init; these field initializers run first, so they are null until then.
	 */
	private UITouchHandler mUITouchHandler = null;
    private ViewTouchHandler mViewTouchHandler = null;
    
	
	/**
	 * Panel ids: 1 pan and tilt, 2 voice, 3 ZL, 4 channel switch. All panels close and the
	 * portrait buttons reset first, so at most one panel stays open; any other id leaves all
	 * closed.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void setButtonFoce(int id)
	{
		allNoFoce();
		channelChannel_btn.setBackgroundResource(R.drawable.btn_chuanges);
		ZL_btn.setBackgroundResource(R.drawable.btn_zl);
		Voise_buttons.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
		btn_ptzButton.setBackgroundResource(R.drawable.linear_setting);
		
	    if(id == 1){
	    	ptzLayout.setVisibility(View.VISIBLE);
	    	ptzLayout.setBackgroundResource(R.drawable.ptzback);
	    	btn_ptzButton.setBackgroundResource(R.drawable.btn_linear_setting_h);
	    }
	    else if(id == 2){
	    	voiseLayout.setVisibility(View.VISIBLE);
	    	voiseLayout.setBackgroundResource(R.drawable.ptzback);
	    	Voise_buttons.setBackgroundResource(R.drawable.dh_menu_sound_focuse);
	    }
	    else if(id == 3){
	    	ZLLayout.setVisibility(View.VISIBLE);
	    	ZLLayout.setBackgroundResource(R.drawable.ptzback);
	    	ZL_btn.setBackgroundResource(R.drawable.mdown_h);
	    }
	    else if(id == 4){
	    	switchLayout.setVisibility(View.VISIBLE);
	    	switchLayout.setBackgroundResource(R.drawable.ptzback);
	    	channelChannel_btn.setBackgroundResource(R.drawable.btn_chuange_h);
	    }
	}
    /**
     * Hides the four panels and turns off focusable-in-touch-mode on the four portrait panel
     * buttons.
     */
    public void allNoFoce()
    {
    	ptzLayout.setVisibility(View.GONE);
    	voiseLayout.setVisibility(View.GONE);
    	switchLayout.setVisibility(View.GONE);
    	ZLLayout.setVisibility(View.GONE);
    	btn_ptzButton.setFocusableInTouchMode(false);
    	Voise_buttons.setFocusableInTouchMode(false);
    	ZL_btn.setFocusableInTouchMode(false);
    	channelChannel_btn.setFocusableInTouchMode(false);
    }
    /**
     * Resets only the landscape button images; the callers hide the panels themselves.
     */
    public void allNoFoces()
    {
    	changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
		ZL_btns.setBackgroundResource(R.drawable.btn_zl);
		Voise_button.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
		btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
    }
    /**
     * Index of the focused tile; it indexes isAudio, isTalk and luxiangImage and is updated with
     * every focus change.
     */
    private int FoceId = 0;
    public int getFoce()
    {
    	return FoceId;
    }
	/**
	 * Covers only tiles 0 to 3: true where a tile is running and has a decoded frame.
	 */
	public boolean[] allViewRun()
	{
		boolean[] isRun = new boolean[4];
		
		for(int i=0 ; i<4 ; i++){
			if (mVideoViewSet[i].isRunning() && mVideoViewSet[i].getBitmap() != null)
			{
				isRun[i] = true;
			}
		}
		
		return isRun;
	}
	/**
	 * The idents of tiles 0 to 3, which may be null for tiles never given a source.
	 */
	public SourceIdent[] getIndent()
	{
		SourceIdent[] ident = new SourceIdent[4];
		
		for(int i = 0 ; i < 4 ; i++)
		{
			ident[i] = mVideoViewSet[i].getIndet();
		}
		
		return ident;
	}

	/**
	 * Each tile started by requestSourceAll calls back once; the call that brings the count to
	 * allPlayCount replays those tiles together. Example: with four tiles the fourth call replays
	 * all four, and a fifth call does nothing until requestSourceAll resets the counter.
	 */
	@Override
	public void reAllPlay()
	{
		allPlayIdent++;
		
		// replay every view once all of them have reported back
		if (allPlayIdent == allPlayCount)
		{
			for (int i = 0; i < allPlayCount; i++)
			{
				EyeVideoView view = mVideoViewSet[i];
				view.rePlay();
			}
		}
	}

	/**
	 * swap the dragged view with the view under the drop point
	 */
	private void exchangePlace(RelativeLayout keyDownView, int[] mlocation, int[] mpoint, int ViewId)
	{
		// Shown again because the drag hid the source tile while the overlay was visible.
		keyDownView.setVisibility(View.VISIBLE);
		boolean isAudio = false;
		boolean isTalk = false;
		boolean isAudioi = false;
		boolean isTalki = false;
		boolean isMove = false;
		int toId = 0;
		
		// Picks the first tile, other than the dragged one, whose screen rectangle strictly
		// contains the drop point; a point exactly on an edge matches no tile.
		for (int i = 0; i < mVideoViewSet.length; i++)
		{
			int[] location = new int[2];
			bodyLayout[i].getLocationOnScreen(location);
			int width = bodyLayout[i].getWidth();
			int height = bodyLayout[i].getHeight();
			
			if (mpoint[0] <= location[0] || mpoint[0] >= location[0] + width || mpoint[1] <= location[1]
					|| mpoint[1] >= location[1] + height || i == ViewId)
			{
				continue;
			}
			
			// The dragged tile's audio comes from the tile itself, while the target's comes from
			// its saved slot flags.
			isAudio = mVideoViewSet[ViewId].getAudio();
			isTalk = mVideoViewSet[ViewId].isTalk;
			isAudioi = this.isAudio[i];
			isTalki = this.isTalk[i];
			
			// Swaps the source callbacks so each stream keeps its callback after the state swap
			// below.
			EyeSourceMgr.EyeSourceCallBack aSourceCallBack = mVideoViewSet[ViewId].getEyeSourceCallBack();
			EyeSourceMgr.EyeSourceCallBack bSourceCallBack = mVideoViewSet[i].getEyeSourceCallBack();
			mVideoViewSet[ViewId].SetEyeSourceCallBack(bSourceCallBack);
			mVideoViewSet[i].SetEyeSourceCallBack(aSourceCallBack);
			
			// Snapshot of the dragged tile's state, taken before setAllInfo overwrites it.
			int Version = mVideoViewSet[ViewId].Version;
			int MaxConnRetry = mVideoViewSet[ViewId].MaxConnRetry;
			byte[] channelGroup = mVideoViewSet[ViewId].channelGroup;
			EyePadView activity = mVideoViewSet[ViewId].activity;
			String RceordfilePath = mVideoViewSet[ViewId].RceordfilePath;
			Bitmap mBitmap = mVideoViewSet[ViewId].mBitmap;
			boolean allPlay = mVideoViewSet[ViewId].allPlay;
			EyeVideoView.EyeVideoCallBack listener = mVideoViewSet[ViewId].listener;
			int group = mVideoViewSet[ViewId].group;
			String textString = mVideoViewSet[ViewId].mNoteTextView.getText().toString();
			FileOutputStream info_out = mVideoViewSet[ViewId].info_out;
			SourceIdent mIdent = mVideoViewSet[ViewId].mIdent;
			SourceIdent mIdentCopy = mVideoViewSet[ViewId].mIdentCopy;
			boolean mRunning = mVideoViewSet[ViewId].mRunning;
			boolean mRemoteStart = mVideoViewSet[ViewId].mRemoteStart;
			Mp4Writer mMp4Writer = mVideoViewSet[ViewId].mMp4Writer;
			H264HeaderParser mH264Parser = mVideoViewSet[ViewId].mH264Parser;
			int mStreamWidth = mVideoViewSet[ViewId].mStreamWidth;
			int mStreamHeight = mVideoViewSet[ViewId].mStreamHeight;
			int mStreamFrameRate = mVideoViewSet[ViewId].mStreamFrameRate;
			LinkedList<EyeFrameData> mMp4Buffer = mVideoViewSet[ViewId].mMp4Buffer;
			boolean isRecoding = mVideoViewSet[ViewId].isSavingVideo();
			
			// The dragged slot takes the target's state first, then the target takes the snapshot;
			// the recording writer and buffers move with their streams.
			mVideoViewSet[ViewId].setAllInfo(mVideoViewSet[i].Version, mVideoViewSet[i].MaxConnRetry, mVideoViewSet[i].channelGroup,
					mVideoViewSet[i].activity, mVideoViewSet[i].RceordfilePath, mVideoViewSet[i].mBitmap,
					mVideoViewSet[i].allPlay, mVideoViewSet[i].listener, mVideoViewSet[i].group,
					mVideoViewSet[i].mNoteTextView.getText().toString(), mVideoViewSet[i].info_out,
					mVideoViewSet[i].mIdent, mVideoViewSet[i].mIdentCopy, mVideoViewSet[i].mRunning,
					mVideoViewSet[i].mRemoteStart, mVideoViewSet[i].mMp4Writer, mVideoViewSet[i].mH264Parser,
					mVideoViewSet[i].mStreamWidth, mVideoViewSet[i].mStreamHeight, mVideoViewSet[i].mStreamFrameRate,
					mVideoViewSet[i].mMp4Buffer, mVideoViewSet[i].isSavingVideo(), isAudioi, isTalki);
			mVideoViewSet[i].setAllInfo(Version, MaxConnRetry, channelGroup, activity, RceordfilePath, mBitmap, allPlay,
					listener, group, textString, info_out, mIdent, mIdentCopy, mRunning, mRemoteStart, mMp4Writer,
					mH264Parser, mStreamWidth, mStreamHeight, mStreamFrameRate, mMp4Buffer, isRecoding, isAudio, isTalk);
			
			isMove = true;
			toId = i;
			Log.e("", "change view id:" + ViewId + "<--->" + i);
			break;
		}
		
		// Focus follows the dragged stream to its new slot.
		if (isMove)
		{
			mFocusVideoView = mVideoViewSet[toId];
			int viewTotal = mVideoViewSet.length;
			
			for (int ii = 0; ii < viewTotal; ii++)
			{
				if (mFocusVideoView == mVideoViewSet[ii])
				{
					FoceId = ii;
					bodyLayout[ii].setBackgroundResource(R.drawable.fourview_1);
				}
				else
				{
					bodyLayout[ii].setBackgroundResource(R.drawable.fourview_0);
				}
			}
			
			// The saved flags are swapped to match the streams, and live audio and talk are turned
			// off on both tiles; message 3 then re-enables them for the focused slot from its
			// flags.
			this.isAudio[ViewId] = isAudioi;
			this.isTalk[ViewId] = isTalki;
			this.isAudio[toId] = isAudio;
			this.isTalk[toId] = isTalk;
			mVideoViewSet[ViewId].setAudio(false);
			mVideoViewSet[ViewId].setTalk(false);
			mVideoViewSet[toId].setAudio(false);
			mVideoViewSet[toId].setTalk(false);
			
			if (mFocusVideoView != null)
			{
				viewHandler.sendEmptyMessage(3);
			}
		}
	}
	

	/**
	 * Serves clicks for help and the panels, and touches for every other button.
	 */
	private class UITouchHandler implements OnClickListener, OnTouchListener
    {
        public void onClick(View v)
        {
            // Clicks on ptzback are ignored.
            if ( v != ptzback )
            {
            	if(v == helpButton){
            		//帮助
            		postOnButtonClick(ButtonId.ButtonHelp);
            	}else if(v == helpButton){                                    //DdNS
            		postOnButtonClick(ButtonId.ButtonDDns);
            	}
            }
        }
        
        /**
         * Only press and release are handled; returning false leaves the button's own touch
         * handling in place.
         */
        public boolean onTouch(View v, MotionEvent event)
        {
        	int eventId = event.getAction();
        	
        	switch(eventId)
        	{
				case MotionEvent.ACTION_DOWN:
					
					downAction(v);
					break;
					
				case MotionEvent.ACTION_UP:
					
					upAction(v);
					break;
        	}

            return false;
        }
        
        /**
         * Runs on press: group buttons switch the focused tile within its group, pan, tilt and
         * lens buttons pick a command that keeps running until the release calls
         * remoteControlStop, and the full button toggles the view mode.
         */
        private void downAction(View v)
        {
        	EyeRemoteCommand cmd = EyeRemoteCommand.Unknown;
        	
        	// Buttons 1 to 4 send channel indexes 0 to 3 with inGroup true.
        	if (v == btn_group_1)
            {
        		requestChanSwitchFocus((byte) 0, true);
            }
            else if (v == btn_group_2)
            {
            	requestChanSwitchFocus((byte) 1, true);
            }
            else if (v == btn_group_3)
            {
            	requestChanSwitchFocus((byte) 2, true);
            }
            else if (v == btn_group_4)
            {
            	requestChanSwitchFocus((byte) 3, true);
            }
            
            {
                // Each lens and direction button maps to one remote command; any other view leaves
                // cmd as Unknown.
                if (v == btn_up)
                {
                	Log.w("", "上");
                    cmd = EyeRemoteCommand.DirectUp;
                }
                else if (v == btn_down)
                {
                	Log.w("", "下");
                	cmd = EyeRemoteCommand.DirectDown;
                }
                else if (v == btn_left)
                {
                	Log.w("", "左");
                	cmd = EyeRemoteCommand.DirectLeft;
                }
                else if (v == btn_right)
                {
                	Log.w("", "右");
                	cmd = EyeRemoteCommand.DirectRight;
                }
                else if (v == btn_jujiao_add)
                {
                	Log.i("", "光圈放大");
                	 cmd = EyeRemoteCommand.ApertureInc;
                }
                else if (v == btn_jujiao_sub)
                {
                	Log.i("", "光圈缩小");
                	cmd = EyeRemoteCommand.ApertureDec;
                }
                else if (v == btn_focus_add)
                {
                	Log.i("", "聚焦+");
                	cmd = EyeRemoteCommand.FocusInc;
                }
                else if (v == btn_focus_sub)
                {
                	Log.i("", "聚焦-");
                	cmd = EyeRemoteCommand.FocusDec;
                }
                else if (v == btn_zoom_add)
                {
                	Log.i("", "放大");
                	cmd = EyeRemoteCommand.ZoomIn;
                }
                else if (v == btn_zoom_sub)
                {
                	Log.i("", "缩小");
                	cmd = EyeRemoteCommand.ZoomOut;
                }
                else if (v == btn_full2)
                {
                	// Message 5 follows the mode change so tiles that show a frame stop their text
                	// run.
                	toggleViewMode();
                	viewHandler.sendEmptyMessage(5);
                }
            }
            
            // The snapshot is taken on press, only when the focused tile has a frame and external
            // storage is mounted.
            if (v == btn_capture2||v == btn_capture2) {
        
        		if (mFocusVideoView.getBitmap() != null){

    				boolean exist = detectSDCard();
    				if (!exist) {
    					return ;
    				}
    				mFocusVideoView.saveImage();
    			}
        		else if (mFocusVideoView.getBitmap() != null) {
    				boolean exist = detectSDCard();
    				if (!exist) {
    					return ;
    				}
    				mFocusVideoView.saveImage();
    				
    			}
        	}
            
            // Unknown means the press was not a pan, tilt or lens button, so no command starts.
            if (cmd != EyeRemoteCommand.Unknown )
            	remoteControlStart(cmd);
            
        }
        
        /**
         * Runs on release. Every branch that reaches the end calls remoteControlStop, ending any
         * command started by the press; the early returns come from buttons that start none.
         */
        private void upAction(View v)
        {
        	if(v==btn_capture2||v==btn_capture2s){
        		// capture is handled on touch down
        	}
            else if (v == luxiangButton)
            {
                // Recording starts only on a running tile that is not yet recording and has a
                // frame, and stops when it is recording; an exception is printed and leaves the
                // button image unchanged.
                Log.i("videoButton", "Touch");
                boolean exist = detectSDCard();
				if (exist) {
	                try {
						if(mFocusVideoView.isRunning()){
							if(!mFocusVideoView.isSavingVideo()){
								if (mFocusVideoView.getBitmap() != null){
									mFocusVideoView.saveVideoBegin();
	    							luxiangButton.setBackgroundResource(R.drawable.record_button_h);
								}
	                   		 }else{
	                		 if(mFocusVideoView.isSavingVideo()){
	    
								mFocusVideoView.saveVideoEnd();
								luxiangButton.setBackgroundResource(R.drawable.recording_button);
	                   		 }
	                   		 }
						}
	                } catch (Exception e){
	        			e.printStackTrace();
	        		}
				}
            }
            else if (v == closeVideoButton || v ==closeVideoButtons)
            {
            	// A running tile is stopped and a stopped one is replayed with its own ident.
            	if ( mFocusVideoView.isRunning() )
                {
            		closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
            		closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);
            		luxiangImage[FoceId].setVisibility(View.GONE);
    				luxiangButton.setBackgroundResource(R.drawable.btn_record_button);
            		Log.e("close", "video");
                    
            		// Filled so the guard in stopSourceFocus passes, then set back on the tile
            		// afterwards so a later press can replay the same source.
            		m_Ident = mFocusVideoView.getIndet();
            		stopSourceFocus();
                    mFocusVideoView.setIndet(m_Ident);
                }
                else
                {
                	Log.e("rePlay", "video");
                	requestSourceFocus(mFocusVideoView.getIndet());
                }
            }
            else if (v == one2FourButton)
            {
            	toggleViewMode();
            	viewHandler.sendEmptyMessage(5);
            }
            else if (v == nextChannelButton)
            {
            	Log.i("next", "channel");
            	
            	SourceIdent m_Ident = mFocusVideoView.getIndet();
            	
            	if(m_Ident == null)
            		return;
            	
            	// Asks for the next channel index with no upper bound check here, unlike the right
            	// fling.
            	byte channel = ((SourceIdentNet)m_Ident).getChanIndex();
            	int channelId = channel + 1;
            	requestChanSwitchFocus((byte)channelId, false);
            }
            else if (v == nextGrouprButton)
            {
            	Log.i("next", "nextGroup");
            	nextGroup();
            	return;
            }
            else if (v == audioButton)
            {
                Log.i("audio", "audio");
                
                // Audio and talk toggles are ignored unless the tile is running, has a frame and
                // its version is not 2.
                if (!mFocusVideoView.isRunning() || mFocusVideoView.getBitmap() == null
                		|| mFocusVideoView.getVersion() == 2)
                {
                	return;
                }
                setAudio(!getAudio());
            }
            else if (v == talkButton)
            {
                Log.i("talk", "talk");
                
                if (!mFocusVideoView.isRunning() || mFocusVideoView.getBitmap() == null
                		|| mFocusVideoView.getVersion() == 2)
                {
                	return;
                }
                setTalk(!getTalk());
            }
           
            else if (v == btn_ptzButton)
            {
                // Portrait panel buttons go through setButtonFoce, which always opens their panel;
                // the landscape buttons below toggle theirs instead.
                setButtonFoce(1);
            }
            else if (v == ZL_btn)
            {
                setButtonFoce(3);
            }
            
            else if (v == ZL_btns)
            {
                allNoFoces();
                ptzLayout.setVisibility(View.GONE);
    			voiseLayout.setVisibility(View.GONE);
    	    	switchLayout.setVisibility(View.GONE);
    	    	
                // A visibility of 0 is View.VISIBLE, so a second release closes the panel; the
                // other panels were just hidden, so at most one stays open.
                int visi = ZLLayout.getVisibility();
                if(visi == 0){
                	ZLLayout.setVisibility(View.GONE);
                	ZL_btns.setBackgroundResource(R.drawable.btn_zl);
                } else {
                	ZLLayout.setVisibility(View.VISIBLE);
                	// Landscape panels open with no background, while setButtonFoce gives portrait
                	// panels the ptzback image.
                	ZLLayout.setBackgroundDrawable(null);
                	ZL_btns.setBackgroundResource(R.drawable.mdown_h);
                }
            }else if(v == btn_ptzButtons){
            	allNoFoces();
                ZLLayout.setVisibility(View.GONE);
    			voiseLayout.setVisibility(View.GONE);
    	    	switchLayout.setVisibility(View.GONE);
                int visi = ptzLayout.getVisibility();
                if(visi == 0){
                	ptzLayout.setVisibility(View.GONE);
                	btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
                } else {
                	ptzLayout.setVisibility(View.VISIBLE);
                	ptzLayout.setBackgroundDrawable(null);
                	btn_ptzButtons.setBackgroundResource(R.drawable.btn_linear_setting_h);
                }
            }
            
            
            else if (v == channelConfiButton || v ==channelConfiButtons)
            {
            	SourceIdent m_Ident = mFocusVideoView.getIndet(); 
            	if(m_Ident == null)
            		return;
            	
            	// Opens ConfigActivity with the focused tile's title and channel index, and
            	// returns quietly when the tile has no ident or no EyeNetMgr instance exists.
            	EyeNetMgr netMgr = EyeNetMgr.getInstance();
            	if (netMgr == null)
            		return;
            	
            	String title = m_Ident.getTitle();
            	 int index = ((SourceIdentNet)m_Ident).getChanIndex();
                 Intent channelsetting = new Intent(getContext().getApplicationContext(), ConfigActivity.class);
                 channelsetting.putExtra("RecordName", title);               // 传录像名
                 channelsetting.putExtra("ChanIndex", index);                // 传通道号
                 // NEW_TASK is needed because the activity starts from the application context,
                 // not from an activity.
                 channelsetting.addFlags(Intent. FLAG_ACTIVITY_NEW_TASK);
                 getContext().getApplicationContext().startActivity(channelsetting);
            }
            else if (v == stopOneButton)
            {          
            	setButtonFoce(2);
               
            }
            
            else if (v == Voise_buttons)
            {           
            	// Opens the voice panel through setButtonFoce.
            	setButtonFoce(2);
            }
            else if (v == Voise_button)
            {           
            	allNoFoces();
                ZLLayout.setVisibility(View.GONE);
    			switchLayout.setVisibility(View.GONE);
    			ptzLayout.setVisibility(View.GONE);
    	    	
                int visi = voiseLayout.getVisibility();
                if(visi == 0){
                	voiseLayout.setVisibility(View.GONE);
                	Voise_button.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
                } else {
                	voiseLayout.setVisibility(View.VISIBLE);
                	voiseLayout.setBackgroundDrawable(null);
                	Voise_button.setBackgroundResource(R.drawable.dh_menu_sound_focuse);
                }
               
            }
            
            
            else if (v == channelChannel_btn)
            {
            	// Opens the channel switch panel through setButtonFoce.
            	setButtonFoce(4);
               
            }
            else if (v == stopAllButtons)
            {          
            }else if ( v == changeChannel_btns){
            	
            	allNoFoces();
    			voiseLayout.setVisibility(View.GONE);
    	    	ptzLayout.setVisibility(View.GONE);
    	    	ZLLayout.setVisibility(View.GONE);
    	    	
                int visi = switchLayout.getVisibility();
                if(visi == 0){
                	switchLayout.setVisibility(View.GONE);
                	changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
                	
                } else {
                	switchLayout.setVisibility(View.VISIBLE);
                	switchLayout.setBackgroundDrawable(null);
                	changeChannel_btns.setBackgroundResource(R.drawable.btn_chuange_h);
                	
                }
            }
            else if (v == ycPtzButton)
            {           
            	    // Toggles the pan and tilt panel with no other panel changes.
            	    int visi = ptzLayout.getVisibility();
                     if(visi == 0){
                            ptzLayout.setVisibility(View.GONE); 
                        } else {
                            ptzLayout.setVisibility(View.VISIBLE);    
                        }
            }
        	
        	remoteControlStop();
        }
    }

	/**
	 * Handles touches on every tile: in the four and nine grids a drag swaps tiles and a tap
	 * focuses, while in single view drags and pinches become pan and zoom commands.
	 */
	private class ViewTouchHandler implements OnTouchListener 
	{
		/**
		 * Anchor of a one-finger pan in view coordinates; it moves to the current point after each
		 * command sent.
		 */
		public int start = 0;
		public int end = 0;
		public int startY = 0;
		public int endY = 0;
		public int pointerCount = 0;
		/**
		 * Finger distance at the last zoom step; n_Line is the current distance.
		 */
		public double m_Line = 0;
		public double n_Line = 0;
		/**
		 * Stays true while the touch still counts as a tap; set false once a drag passes the dead
		 * zone or two fingers are used.
		 */
		public boolean back = true;
		/**
		 * Distance needed per pan step: 0 for the first step after touch down, then 20.
		 */
		public int m_Long = 0;
		/**
		 * Growing zoom thresholds: each step in one direction adds 10 to that direction's margin
		 * and clears the other's.
		 */
		public int sub = 0;
		public int add = 0;
		/**
		 * Lock a touch into one gesture: tip1 marks a pinch and tip2 a one-finger pan, and each
		 * blocks the other until the next touch down.
		 */
		boolean tip1 = false;
		boolean tip2 = false;
		/**
		 * The focused tile that started a drag in the grid.
		 */
		EyeVideoView downView;
		int bodyLayoutId;
	    /**
	     * Last raw screen point of a drag, used for the move delta and as the drop point.
	     */
	    int    lastX;  
	    int    lastY;  
	    /**
	     * Drag state: beginMove after the overlay is prepared, isMove once it has moved, endMove
	     * after release.
	     */
	    boolean beginMove;
	    boolean isMove;
	    boolean endMove;
	    int [] location = new int[2];
	    int [] videoViewLoc = new int [2];
	    /**
	     * Time of the last tap, for double-tap detection: upTime in the grid, upTime2 in single
	     * view.
	     */
	    long upTime = 0;
	    long upTime2 = 0;
	    Bitmap moveBitmap = null;
		
		/**
		 * Always returns true, so the tile consumes the whole gesture.
		 */
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean isSingle = isViewModeSingle();
			
			// Grid branch: drags of the focused tile and taps.
			if ( !isSingle )
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						
						if (!GlobalUtil.CHANGEVIEW)
						{
							break;
						}
						
						// Only the focused tile with a frame can start a drag; the overlay is
						// placed over the tile with its bitmap but only becomes visible on the
						// first move.
						if(v == mFocusVideoView){
							if(((EyeVideoView) v).getBitmap()==null){
								break;
							}
							
							downView = (EyeVideoView)v; 
							beginMove = false;
							endMove = false;
							if (!GlobalUtil.CHANGEVIEW || downView.getBitmap() == null || endMove)
							{
								return true;
							}

							isMove = false;
							
							for (int i = 0; i < mVideoViewSet.length; i++)
							{
								if (downView == mVideoViewSet[i])
								{
									bodyLayoutId = i;
									Log.e("", "choice view id:" + i);
									break;
								}
							}

							// Screen position of the dragged container; the overlay starts with
							// exactly its bounds.
							bodyLayout[bodyLayoutId].getLocationOnScreen(location);
							
							moveLayout.layout(location[0], location[1], 
										  location[0] + bodyLayout[bodyLayoutId].getWidth(), 
										  location[1] + bodyLayout[bodyLayoutId].getHeight());

							moveBitmap = mVideoViewSet[bodyLayoutId].getBitmap();
							moveLayout.setBackgroundDrawable(new BitmapDrawable(moveBitmap));
							moveLayout.setMinimumWidth(mVideoViewSet[bodyLayoutId].getWidth());
							moveLayout.setMinimumHeight(mVideoViewSet[bodyLayoutId].getHeight());
							beginMove = true;
						}
						break;
					
					// A completed drag swaps tiles at the last pointer point; otherwise the touch
					// is a tap. A tap on another tile focuses it, a second tap within 500 ms on
					// the running focused tile toggles the view mode, and a tap on a stopped
					// focused tile opens the dialog.
					case MotionEvent.ACTION_UP:
						
						Log.e("up", "up");
						endMove = true;
						
						if(isMove){
							if(moveLayout!=null){
								int [] point = {lastX,lastY};
								exchangePlace(bodyLayout[bodyLayoutId],location,point,bodyLayoutId);
								if(moveLayout.getVisibility() ==View.VISIBLE)
									moveLayout.setVisibility(View.INVISIBLE);
								isMove = false;
								}
							break;
						}else{
						if(moveLayout != null){
							if(moveLayout.getVisibility() ==View.VISIBLE)
								moveLayout.setVisibility(View.INVISIBLE);
						}
						
						// Undoes the hiding done by a move, in case the drag ended without a swap.
						if(bodyLayout[bodyLayoutId].getVisibility() == View.INVISIBLE)
							bodyLayout[bodyLayoutId].setVisibility(View.VISIBLE); 
						
						if (v != mFocusVideoView)
						{
							setFocusVideoView((EyeVideoView)v);
						}
						else{
							
							// Example: taps at 1000 ms and 1400 ms give 400, under 500, so the
							// mode toggles; upTime is updated on every such tap.
							if(mFocusVideoView.isRunning())
							{
								// a second tap within 500 ms toggles the view mode
								long nowTime = System.currentTimeMillis();
					    		if (nowTime - upTime < 500)
					    		{
					    			toggleViewMode();
					    			viewHandler.sendEmptyMessage(5);
					    		}
					    		upTime = System.currentTimeMillis();
							}
							else
							{
								Settings();
							}
						}
						return true;
						}
					// Moves the overlay by the raw pointer delta, clamped inside allViewLayout on
					// screen, and hides the source tile while the overlay shows.
					case MotionEvent.ACTION_MOVE:
						
						if(!GlobalUtil.CHANGEVIEW){
							break;
						}
						if(((EyeVideoView) v).getBitmap()==null){
							break;
						}
						if (false == beginMove || endMove || moveLayout == null)
						{
							return true;
						}
						
						int dx =(int) event.getRawX() - lastX;  
		                int dy =(int) event.getRawY() - lastY;  

		                int left = moveLayout.getLeft() + dx;  
		                int top = moveLayout.getTop() + dy;  
		                int right = moveLayout.getRight() + dx;  
		                int bottom = moveLayout.getBottom() + dy;  
		                
		                // Clamping example: with the grid at x 0 and 720 wide and a 360-wide
		                // overlay, a left of -20 becomes 0 and a right of 750 becomes 720 with
		                // left 360.
		                allViewLayout.getLocationOnScreen(videoViewLoc);
		                
		                if (left < videoViewLoc[0] )
		                {
		                	left = videoViewLoc[0];
		                	right = left + moveLayout.getWidth();
		                }
		                
		                int videoWidth =   allViewLayout.getWidth() + videoViewLoc[0];  
		                
		                if(right > videoWidth){  
		                	right = videoWidth;
		                	left = right - moveLayout.getWidth();
		                }

		                if (top < videoViewLoc[1])
		                {
		                	top = videoViewLoc[1];
		                	bottom = top + moveLayout.getHeight();
		                }
		                
		                int videoHeight =   allViewLayout.getHeight() + videoViewLoc[1];  
		                
		                if(bottom > videoHeight){  
		                	bottom = videoHeight;
		                	top = bottom - moveLayout.getHeight();
		                }
		                
		                if(bodyLayout[bodyLayoutId].getVisibility() == View.VISIBLE){
		                	bodyLayout[bodyLayoutId].setVisibility(View.INVISIBLE);
		                }

		                if(moveLayout.getVisibility() != View.VISIBLE){
		                	moveLayout.setVisibility(View.VISIBLE);
		                }
		                
		                moveLayout.layout(left, top, right, bottom);
		                
		                lastX = (int) event.getRawX();  
		                lastY = (int) event.getRawY();
		                
		                isMove = true;
						break;
				}
			}
			else
			{
				// Single view: one finger with SUPERMEYE set goes to the gesture detector;
				// otherwise pan and zoom are computed here.
				pointerCount = event.getPointerCount();
				
				if (pointerCount == 1 && GlobalUtil.SUPERMEYE)
				{
					VF_GD.onTouchEvent(event);
				}
				else
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						
						// A new touch clears ISPTZ and both gesture locks.
						ISPTZ = false;
						tip1=false;
						tip2=false;
							if(pointerCount == 1){
								
								start = (int)event.getX();
								startY = (int)event.getY();
								back = true;
							}else if(pointerCount > 1){

								m_Line = Math.sqrt(Math.pow((event.getX(0) - event.getX(1)), 2) + Math.pow((event.getY(0) - event.getY(1)), 2));
								back = false;
							}
							m_Long = 0;
							sub = 0;
							add = 0;
						
							break;
						// Moves act only while the focused tile runs: one finger pans unless a
						// pinch started, and two fingers zoom unless a pan started.
						case MotionEvent.ACTION_MOVE:
							
							boolean isRunning = mFocusVideoView.isRunning();
							if(isRunning){
							if(pointerCount == 1&&!tip1){
								tip2 = true;
							end = (int)event.getX();
							endY = (int)event.getY();
							
							int x = end - start;
							int y = endY - startY;
							// ignore small movements
							if((x < 10 && x > -10) && (y < 10 && y > -10)){
								break;
							}
							else{
								back = false;
							}
							
							// When both axes pass the threshold, the larger movement picks the
							// direction. Example: first step with x 15 and y 3 passes the dead
							// zone, and since 15 is at least 3 the command is DirectRight; the
							// anchor then moves and later steps need 20 pixels.
							if(x >= m_Long && y >= m_Long){
								if(x >= y){
									remoteControlStart(EyeRemoteCommand.DirectRight);
								}else{
									remoteControlStart(EyeRemoteCommand.DirectDown);
								}
								
								m_Long = 20;
								start = end;
								startY = endY;
							} else if(x <= -m_Long && y <= -m_Long){
							
								if(x <= y){
									remoteControlStart(EyeRemoteCommand.DirectLeft);
								}else{
									remoteControlStart(EyeRemoteCommand.DirectUp);
								}
								
								m_Long = 20;
								start = end;
								startY = endY;
							} else if(x >= m_Long && y <= -m_Long){
								
								if(x >= -y){
									remoteControlStart(EyeRemoteCommand.DirectRight);
								}else{
									remoteControlStart(EyeRemoteCommand.DirectUp);
								}
								
								m_Long = 20;
								start = end;
								startY = endY;
							} else if(x <= -m_Long && y >= m_Long){
								
								if(-x > y){
									remoteControlStart(EyeRemoteCommand.DirectLeft);
								}else{
									remoteControlStart(EyeRemoteCommand.DirectDown);
								}
								
								m_Long = 20;
								start = end;
								startY = endY;
							} else if(x >= m_Long){
								
								// Single-axis cases: only one axis passed the threshold.
								remoteControlStart(EyeRemoteCommand.DirectRight);
								m_Long = 20;
								start = end;
								startY = endY;

							} else if(x <= -m_Long){
								
								remoteControlStart(EyeRemoteCommand.DirectLeft);
								m_Long = 20;
								start = end;
								startY = endY;
							} else if(y >= m_Long){
								
								remoteControlStart(EyeRemoteCommand.DirectDown);
								m_Long = 20;
								start = end;
								startY = endY;

							} else if(y <= -m_Long){
								
								remoteControlStart(EyeRemoteCommand.DirectUp);
								m_Long = 20;
								start = end;
								startY = endY;
							}
							
							
						} else if (pointerCount > 1&&!tip2){
							// A pinch locks out panning for the rest of this touch.
							tip1 =true;
							back = false;
	
							// pinch distance controls zoom
							n_Line = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
							
							// Example: baseline 200 and distance 201 sends ZoomIn, makes 201 the
							// baseline and sets add to 10, so the next ZoomIn needs more than 211.
							if(n_Line > m_Line + add){
								remoteControlStart(EyeRemoteCommand.ZoomIn);
								m_Line = n_Line;
								add += 10;
								sub = 0;
								
							}else if(n_Line < m_Line - sub){
								remoteControlStart(EyeRemoteCommand.ZoomOut);
								m_Line = n_Line;
								sub += 10;
								add = 0;
							}
						
						}
					}
							break;
						case MotionEvent.ACTION_UP:
							
							// Only a one-finger touch that never panned counts as a tap. With
							// viewNumber 4 it focuses another tile or toggles the mode on a double
							// tap within 500 ms; otherwise a tap on a stopped tile opens the
							// dialog.
							if(back == true && pointerCount == 1){
								back=false;
									if(GlobalUtil.viewNumber == 4)
									{
										if (v != mFocusVideoView)
										{
											setFocusVideoView((EyeVideoView)v);
										}
										else
										{
											long nowTime = System.currentTimeMillis();
						                    if (nowTime - upTime2 < 500)
						                    {
						                    	toggleViewMode();
						                    	viewHandler.sendEmptyMessage(5);
										    }
						                    upTime2 = System.currentTimeMillis();
										}
									}
									else if ( !mFocusVideoView.isRunning())
									{
										Settings();
									}
							}
							// Every release stops the text run and any pan or zoom started by the
							// touch.
							setTextRun();
							touchControlStop();
							break;
						// A cancelled touch gets the same cleanup as a release.
						case MotionEvent.ACTION_CANCEL:
							
							setTextRun();
							touchControlStop();
							break;
							
					}
				}
			}
			
			return true ;
		}
		
		/**
		 * Receives only the one-finger events passed on when SUPERMEYE is set.
		 */
		GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener()
		{
		       @Override
		       public boolean onDown(MotionEvent e)
		       {
		    	   Log.e("VF_GD", "down");
		    	   // Prepares the drag overlay for downView under the same conditions as the
		    	   // grid's touch down; ISPTZ is cleared either way.
		    	   if (GlobalUtil.CHANGEVIEW && downView != null && downView.getBitmap() != null && !endMove)
					{
						isMove = false;
						
						for (int i = 0; i < mVideoViewSet.length; i++)
						{
							if (downView == mVideoViewSet[i])
							{
								bodyLayoutId = i;
								Log.e("", "choice view id:" + i);
								break;
							}
						}

						bodyLayout[bodyLayoutId].getLocationOnScreen(location);
						
						moveLayout.layout(location[0], location[1], 
								  location[0] + bodyLayout[bodyLayoutId].getWidth(), 
								  location[1] + bodyLayout[bodyLayoutId].getHeight());

						Bitmap moveBitmap = mVideoViewSet[bodyLayoutId].getBitmap();
						moveLayout.setBackgroundDrawable(new BitmapDrawable(moveBitmap));
						beginMove = true;
						
					}
		    	   ISPTZ =false;
		           return false;
		       }

		       // Horizontal flings over 100 pixels and 50 pixels per second step the focused
		       // tile's channel: leftward goes down unless already at 0, rightward goes up unless
		       // at the last channel.
		       @Override
		       public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		       {
		           if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 50)
		           {
		        	   	ISPTZ =false;
			       		Log.e("VF_GD", "fling left");
				    	// 向前 滑动------------------
			       		Log.e("last", "channel");
			            	
		            	SourceIdent m_Ident = mFocusVideoView.getIndet();
		            	
		            	if(m_Ident == null)
		            		return false;
		            	
		            	byte channel = ((SourceIdentNet)m_Ident).getChanIndex();
		            	if(channel != 0)
		            	{
			            	int channelId = channel - 1;
			            	requestChanSwitchFocus((byte)channelId, false);
		            	}
		           } else if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 50){
		        	   ISPTZ =false;
		              // 向后 滑动---------------------
		        	   SourceIdent focusIdent = mFocusVideoView.getIndet();
		        	   if (focusIdent == null)
		        		   return false;
		        	   // The device record supplies the channel total for the upper bound; an
		        	   // unknown device does nothing.
		        	   EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		        	   deviceMgr.loadStoreAll();
		        	   EyeDeviceInfo info = deviceMgr.getDeviceInfo(focusIdent.getRecordName());
		        	   if (info == null)
		        		   return false;
		        	   int totalChannel = info.getChanTotal();
	            	
			       		Log.e("VF_GD", "fling right");
			       		Log.e("next", "channel");
			            	
		            	SourceIdent m_Ident = mFocusVideoView.getIndet();
		            	
		            	if(m_Ident == null)
		            		return false;
		            	
		            	byte channel = ((SourceIdentNet)m_Ident).getChanIndex();
		            	// Example: with 8 channels, index 7 equals 8 - 1, so no switch is
		            	// requested.
		            	if(channel != totalChannel - 1)
		            	{
			            	int channelId = channel + 1;
			            	requestChanSwitchFocus((byte)channelId, false);
		            	}
		           }
		           return false;
		           
		       }

		       public void onLongPress(MotionEvent e)
		       {
		    	  
		    	   Log.e("", "long Press");
		       }

		       @Override
		       public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
		               float distanceY)
		       {
		    	   
		           return false;
		       }

		       @Override
		       public void onShowPress(MotionEvent e)
		       {
		       }

		       // A tap that did not drag: when ISPTZ is set it only stops the text run, otherwise
		       // it toggles the view mode on a running tile or opens the dialog on a stopped one.
		       @Override
		       public boolean onSingleTapUp(MotionEvent e)
		       {
		    	   Log.e("VF_GD", "up");
		    	   if (false == isMove)
						{
		    		   
		    		   if (ISPTZ) {
							setTextRun();
						}else{
		    		   if (mFocusVideoView.isRunning())
		    		   {
		    			   toggleViewMode();	
		    			   viewHandler.sendEmptyMessage(5);
		    		   }
		    		   else
		    		   {
		                    Settings();
		    		   }
		    		   setTextRun();
						}
						}
					
		           return false;
		       }
		    };
		    
		    /**
		     * Fed only from onTouch, so it sees single-view one-finger events when SUPERMEYE is
		     * set.
		     */
		    GestureDetector VF_GD = new GestureDetector(listener);
	}
}

/*
 * Drives a nine-slot grid of EyeVideoView players for an alarm screen. It lays the slots out as
 * one, four or nine panes, starts and stops their streams after EyeDeviceManager lookups, and
 * routes button touches and pane gestures to playback, recording, audio, talk or pan/tilt/zoom
 * commands. The focused view is a static field, with its slot index in FoceId, and most commands
 * act on it. setFocusVideoView, exchangePlace and the handler's socketFoce case keep the button
 * artwork in step with that focus. init must run after the layout is inflated, because it looks up
 * every child view and fills the player array that nearly every other method indexes.
 */
package com.torbenix.p2p;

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
 * Implements the record-dialog callback so dialog button clicks come back here. It also implements
 * the video callback: this pad is passed as the listener in every requestSource call it makes.
 */
public class AlarmPadView extends EyePadView implements RecordDialog.RecordDialogCallBack, EyeVideoView.EyeVideoCallBack{
    
    /**
     * Length of mVideoViewSet. The per-slot arrays below use the literal 9, so they stay the same
     * length as this total.
     */
    public static final int EyeVideoViewTotal = 9;
    
    /**
     * Static, so one focused view is shared by every AlarmPadView in the process. initLayout sets
     * it to slot 0 through setFocusVideoView, and it is non-null from then on. Buttons, gestures
     * and the socketFoce refresh all read it.
     */
    private static EyeVideoView mFocusVideoView = null;
    
    /**
     * The nine players in layout order. Index i pairs with bodyLayout[i], luxiangImage[i],
     * isTalk[i] and isAudio[i]. The array is created in init, so any method that loops over it
     * fails if called before init.
     */
    private EyeVideoView[] mVideoViewSet = null;
    
    /**
     * Its button clicks arrive in onRecordDialogButtonClick. newRecordDialog only clears the
     * reference.
     */
    private RecordDialog mRecordDialog = null;
    
    /**
     * Recording indicators, one per slot, taken from each player in initLayout. The socketErr case
     * and the close buttons hide the indicator of the affected slot.
     */
    private TextView[] luxiangImage = new TextView[9];
    /**
     * Talk and audio state for each slot, saved by setFocusVideoView when focus leaves that slot.
     * The socketFoce refresh reads the entry at FoceId to switch them back on when the slot
     * regains focus, and exchangePlace swaps entries together with the streams.
     */
    private boolean[] isTalk = new boolean[9];
    private boolean[] isAudio = new boolean[9];
    
    /**
     * Set by getScreenSize to the pixel width scaled by display density.
     */
    private int mScreenWidth = 0;
    
    private int mScreenHeight = 0;
    
    /**
     * Set by every remote-control start or stop call, and cleared by a fresh gesture press or a
     * fling. The single-mode tap handler reads it to tell a pan/tilt gesture from a plain tap.
     */
    boolean ISPTZ;
    
    private static enum ViewMode { ViewSingle, ViewFour, ViewNine };
    
    /**
     * Frames around each player, in slot order. Their visibility decides which panes show in each
     * mode, and their background marks the focused slot.
     */
    private RelativeLayout[] bodyLayout = new RelativeLayout[] {null, null, null, null, null, null, null, null, null, };
    /**
     * The grid rows. The third row is hidden only in four-pane mode.
     */
    private LinearLayout[] hLayout = new LinearLayout[] {null, null, null};
    
    /**
     * The mode in force, and the mode restoreViewMode returns to. Toggling into single view from a
     * grid stores the grid mode in the backup.
     */
    private ViewMode mViewMode = ViewMode.ViewFour;
    private ViewMode mViewModeBackup = ViewMode.ViewFour;
    
    /**
     * Container whose on-screen bounds clamp a dragged pane.
     */
    private RelativeLayout allViewLayout = null;
    /**
     * Floating layer painted with the dragged pane's last frame. It follows the finger during a
     * drag-to-swap.
     */
    RelativeLayout moveLayout=null;
    
    /**
     * Message codes for viewHandler. socketErr expects the failing EyeVideoView in msg.obj; the
     * other three codes ignore obj.
     */
    final int socketSucc				=	1;
    final int socketErr				    = 	2;
    final int socketFoce				= 	3;
    final int changeView				= 	5;
    
    /**
     * Created on the thread that constructs the view, so handleMessage runs there and may change
     * the buttons. handler() gives it to stream code, and setFocusVideoView and exchangePlace post
     * socketFoce to it.
     */
    Handler viewHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            // The buttons are reset only when msg.obj is one of the nine slots. The reset applies
            // to the shared buttons even if the failing slot is not the focused one, and it hides
            // that slot's recording indicator.
            case socketErr:
                for(int i=0;i<mVideoViewSet.length;i++){
                    if(mVideoViewSet[i]==msg.obj)
                    {
                        closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
                        closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);
                        audioButton.setBackgroundResource(R.drawable.btn_voise);
                        talkButton.setBackgroundResource(R.drawable.connect_talk);
                        luxiangImage[i].setVisibility(View.GONE);
                        luxiangButton.setBackgroundResource(R.drawable.recording_button);	
                    }
                }
                break;
                
            // A connected stream shows the play artwork on both close buttons, the one in each
            // bar.
            case socketSucc:
                closeVideoButton.setBackgroundResource(R.drawable.play_btn);
                closeVideoButtons.setBackgroundResource(R.drawable.play_btn);
                break;
                
            // Redraws the controls for the newly focused view. If it is running, the recording
            // icon follows its save state, and talk and audio are switched back on when the saved
            // flags at FoceId say so. A stopped view gets idle artwork on every control.
            case socketFoce:
                
                if(mFocusVideoView.isRunning()){
                    closeVideoButton.setBackgroundResource(R.drawable.play_btn);
                    closeVideoButtons.setBackgroundResource(R.drawable.play_btn);
                    if(mFocusVideoView.isSavingVideo()){
                        luxiangButton.setBackgroundResource(R.drawable.record_button_h);	
                    }else{
                        luxiangButton.setBackgroundResource(R.drawable.recording_button);
                    }
                    
                    // setTalk picks the icon from the view's reply, so the button shows active
                    // only if the view accepted the request. setAudio below works the same way.
                    if(isTalk[FoceId])
                    {
                        setTalk(true);
                    }
                    else
                    {
                        talkButton.setBackgroundResource(R.drawable.connect_talk);
                    }
                    
                    if(isAudio[FoceId])
                    {
                        setAudio(true);
                    }
                    else
                    {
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
            
            // After a pane-mode change, each slot that has a frame and a non-empty overlay text
            // has its text run stopped. The loop has no null check, so all nine slots must be
            // bound.
            case changeView:
            	for(int i=0;i<mVideoViewSet.length;i++)
				{
					if(mVideoViewSet[i].getBitmap()!=null&&!"".equals(mVideoViewSet[i].getTextString()))
					{
						mVideoViewSet[i].setTextRun(false);
					}
				}
            	break;
            }
        }
    };
    
    /**
     * May be null. postOnButtonClick, postChanPlay and postChanPlayAll check it before calling.
     */
    private EyePadViewCallback mListener = null;
    
    private ViewTouchHandler mViewTouchHandler = null;
    
    private UITouchHandler mUITouchHandler = null;
    
    /**
     * Ident kept by the close buttons. stopSourceFocus does nothing while it is null, so it is set
     * before the first stop.
     */
    SourceIdent m_Ident = null;
    
    /**
     * Slot index of mFocusVideoView, updated whenever focus moves. It indexes isTalk, isAudio and
     * luxiangImage.
     */
    private int FoceId = 0;
    
    /**
     * Callbacks to the owner. They cover channel play requests from the record dialog, pad button
     * ids, and lookups of a SQL helper and of a settings ident for a channel.
     */
    public static interface EyePadViewCallback {
        
        public abstract void onChanPlay(String recName, int chanIndex);
        
        public abstract void onChanPlayAll(String recName);
        
        public abstract void onPadViewButtonClick(int buttonId);
        
        public abstract SqlHelper getSqlHelper();
        
        public abstract SourceIdent getSettingIdent(byte chanIndex);
        
    }

    /**
     * Only passes the XML attributes on. The child views are bound later in init, once the layout
     * has been inflated.
     */
    public AlarmPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Lets stream code post socketErr, socketSucc, socketFoce or changeView back to the thread
     * that owns these views.
     */
    @Override
    public Handler handler() {
        return viewHandler;
    }
    
    @Override
    public void newRecordDialog() {
        mRecordDialog = null;
    }
    
    /**
     * Portrait shows the text line, the bottom bar and the pan/tilt panel, with the pan/tilt
     * button highlighted to match. Landscape shows the other bar and hides all four panels, with
     * its menu icons idle. Each branch only touches the controls of the bar it shows.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.w("", "portrait");
            mText.setVisibility(View.VISIBLE);
            settLayout.setVisibility(View.VISIBLE);
            settLayouts.setVisibility(View.GONE);

            ptzback.setVisibility(View.VISIBLE);
            channelChannel_btn.setBackgroundResource(R.drawable.btn_chuanges);
            ZL_btn.setBackgroundResource(R.drawable.btn_zl);
            Voise_buttons
                    .setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
            btn_ptzButton.setBackgroundResource(R.drawable.btn_linear_setting_h);
			ptzLayout.setVisibility(View.VISIBLE);
			ptzLayout.setBackgroundResource(R.drawable.ptzback);
            voiseLayout.setVisibility(View.GONE);
            switchLayout.setVisibility(View.GONE);
            ZLLayout.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
     * Order matters here. Both touch handlers exist before initButton and initLayout attach them.
     * The player array exists before initLayout fills it and focuses slot 0. setButtonFoce(1) then
     * opens the pan/tilt panel.
     */
    public void init(EyePadViewCallback listener) {
        mListener = listener;
        mUITouchHandler = new UITouchHandler();
        mViewTouchHandler = new ViewTouchHandler();

        mVideoViewSet = new EyeVideoView[EyeVideoViewTotal];

        initButton();
        initLayout();

        setButtonFoce(1);

        // Repeats the orientation layout of onConfigurationChanged for the orientation in force at
        // start, without resetting the menu icons.
        if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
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
    	else if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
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
		
		
		this.getScreenSize();
		this.getInfo();
		// The starting mode comes from GlobalUtil.alarmViewNumber. Any value other than 1 or 4
		// keeps the default four-pane mode field but applies no visibility changes, so the
		// inflated layout stays as it is.
		if(GlobalUtil.alarmViewNumber==1)
		{
			changeViewMode(ViewMode.ViewSingle, false);
		}
		else if(GlobalUtil.alarmViewNumber==4)
		{
			changeViewMode(ViewMode.ViewFour, false);
		}
    }

	/**
	 * With backup true, the mode in force is saved for restoreViewMode. With backup false, the new
	 * mode itself becomes the backup, so a later restore re-applies the same mode.
	 */
	private void changeViewMode(ViewMode mode, boolean backup) {
        if(backup) {
            mViewModeBackup = mViewMode;
        } else {
            mViewModeBackup = mode;
        }
        mViewMode = mode;
        
        if(mode==ViewMode.ViewSingle) {
            // Single mode shows only the frame holding the focused view. All three rows stay
            // visible so the row containing that frame can show.
            for(int i=0; i<mVideoViewSet.length; ++i) {
                if(mVideoViewSet[i]==mFocusVideoView) {
                    bodyLayout[i].setVisibility(View.VISIBLE);
                } else {
                    bodyLayout[i].setVisibility(View.GONE);
                }
            }
            hLayout[0].setVisibility(View.VISIBLE);
            hLayout[1].setVisibility(View.VISIBLE);
            hLayout[2].setVisibility(View.VISIBLE);
        } else if(mode==ViewMode.ViewFour) {
            // Hides slots 4 through 8 (4 plus 5 slots), then shows slots 0 to 3, so a previous
            // nine or single layout is fully replaced.
            for(int i=4; i<4+5; ++i) {
                bodyLayout[i].setVisibility(View.GONE);
            }
            for(int i=0; i<4; ++i) {
                bodyLayout[i].setVisibility(View.VISIBLE);
            }
            hLayout[0].setVisibility(View.VISIBLE);
            hLayout[1].setVisibility(View.VISIBLE);
            hLayout[2].setVisibility(View.GONE);
        } else if(mode==ViewMode.ViewNine){
        	for(int i = 0; i < 9; i++){
        		bodyLayout[i].setVisibility(View.VISIBLE);
        	}
        	hLayout[0].setVisibility(View.VISIBLE);
            hLayout[1].setVisibility(View.VISIBLE);
            hLayout[2].setVisibility(View.VISIBLE);
        }
        return;
    }
    
    private void postOnButtonClick(int buttonId) {
        if (mListener != null) {
            mListener.onPadViewButtonClick(buttonId);
        }
    }
    
    private void restoreViewMode() {
        changeViewMode(mViewModeBackup, false);
    }
    
    private boolean isViewModeSingle() {
        return (mViewMode==ViewMode.ViewSingle);
    }
    
    /**
     * Maps the mode to its pane count, 1, 4 or 9. requestSourceAll uses it to cap how many slots
     * it starts.
     */
    private int getViewModeNumber() {
        int num = 0;
        switch(mViewMode) {
        case ViewSingle:
            num = 1;
            break;
        case ViewFour:
            num = 4;
            break;
        case ViewNine:
            num = 9;
            break;
        }
        return num;
    }
    
    /**
     * From a grid mode it zooms to the focused slot and remembers the grid. From single view it
     * returns to the remembered grid. Example: in nine-pane mode a double tap gives single view,
     * and the next double tap gives nine panes again.
     */
    private void toggleViewMode() {
        boolean isSingle = isViewModeSingle();
        if (!isSingle) {
            changeViewMode(ViewMode.ViewSingle, true);
        } else {
            restoreViewMode();
        }
    }

    /**
     * Cycles single to four, four to nine, and nine to four. Because backup is false, each step
     * also overwrites the remembered mode.
     */
    private void switchViewMode() {
        boolean isSingle = (mViewMode==ViewMode.ViewSingle);
        if(isSingle) {
            changeViewMode(ViewMode.ViewFour, false);
        } else if(mViewMode==ViewMode.ViewNine) {
        	changeViewMode(ViewMode.ViewFour, false);
        } else if(mViewMode==ViewMode.ViewFour) {
        	changeViewMode(ViewMode.ViewNine, false);
        }
    }
    
    /**
     * Reads the focused view's live audio state. setFocusVideoView saves this into isAudio before
     * focus moves.
     */
    private boolean getAudio() {
        return mFocusVideoView.getAudio();
    }

    /**
     * The view's return value, not the request, decides the icon, so a refused enable leaves the
     * idle artwork.
     */
    private void setAudio(boolean audio) {
        boolean enable = false;
        enable = mFocusVideoView.setAudio(audio);
        if(enable) {
        	audioButton.setBackgroundResource(R.drawable.btn_voisesetting_h);
        } else {
        	audioButton.setBackgroundResource(R.drawable.btn_voise);
        }
    }

    private boolean getTalk() {
        return mFocusVideoView.getTalk();
    }

    private void setTalk(boolean talk) {
        boolean enable = false;
        enable = mFocusVideoView.setTalk(talk);
        if (enable) {
            talkButton.setBackgroundResource(R.drawable.two_way_talk_h);
        } else {
            talkButton.setBackgroundResource(R.drawable.connect_talk);
        }
    }
    
    /**
     * Sends the command only while the focused view runs and has shown a frame. ISPTZ is set
     * either way, so the tap logic treats the gesture as a pan/tilt one even if nothing was sent.
     */
    private void remoteControlStart(EyeRemoteCommand cmd) {
        if((mFocusVideoView.isRunning()) && (mFocusVideoView.getBitmap()!=null))
        {
            mFocusVideoView.remoteControlStart(cmd);
        }
        ISPTZ = true;
    }
    
    /**
     * Ends a motion started by a pane gesture, with the same running-and-frame check as
     * remoteControlStart.
     */
    private void touchControlStop() {
        if((mFocusVideoView.isRunning()) && (mFocusVideoView.getBitmap()!=null))
        {
            mFocusVideoView.touchControlStop();
        }
        ISPTZ = true;
    }
    
    /**
     * Stops the overlay text run of the focused view. Gesture ends and single taps call it.
     */
    private void setTextRun() {
        mFocusVideoView.setTextRun(false);
    }
    
    /**
     * Stop counterpart for button-driven commands. upAction reaches it on release.
     */
    private void remoteControlStop() {
        if((mFocusVideoView.isRunning()) && (mFocusVideoView.getBitmap()!=null))
        {
            mFocusVideoView.remoteControlStop();
        }
        ISPTZ = true;
    }
    
    /**
     * Reloads the device store, copies the stored version into the ident, and opens the main mixed
     * stream on the focused view with run true and no channel group. A null ident or an unknown
     * record name does nothing.
     */
    @Override
    public void requestSourceFocus(SourceIdent ident) {
    	if (ident != null) {
            EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
            deviceMgr.loadStoreAll();

            EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
            if (info != null) {
            	int Version = info.getVersion();
            	
            	ident.setVersion(Version);
            	
                mFocusVideoView.requestSource(ident,
                        OWSP_StreamType.OWSP_STREAM_MAIN,
                        OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, 
                        Version, false, AlarmPadView.this);
            }
        }
    }
    
	/**
	 * Same lookup, but it targets slot id, which must be 0 to 8. ident must not be null, since
	 * there is no check for it here.
	 */
	@Override
	public void requestSourceFocus(SourceIdent ident,int id) {

		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
		if (info != null) {
			int Version = info.getVersion();
			ident.setVersion(Version);
			mVideoViewSet[id].requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN,
					OWSP_StreamDataType.OWSP_MIXED_DATA, true, null,
            		Version, false, AlarmPadView.this);
		}

	}
    
    /**
     * Like the slot form above, except the caller chooses whether the stream starts running.
     */
    @Override
    public void requestSourceFocus(SourceIdent ident,int id,boolean run) {

        EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
        deviceMgr.loadStoreAll();

        EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
        if (info != null) {
        	int Version = info.getVersion();
            ident.setVersion(Version);
            mVideoViewSet[id].requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN,
                    OWSP_StreamDataType.OWSP_MIXED_DATA, run, null,
            		Version, false, AlarmPadView.this);
        }

    }

    /**
     * Stops all nine slots first, so starting a new source clears whatever was playing.
     */
    @Override
    public void requestSourceAll(SourceIdent ident) {
    	
        stopSourceAll();

        int viewNum = getViewModeNumber();
        if (viewNum<=0) {
            return;
        }
        
        // A non-network ident plays only on the focused view, with version 2 and no channel group.
        boolean isNet = ident.isNet();
        if(!isNet) {
            mFocusVideoView.requestSource(ident, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA, true, null, 2, false, AlarmPadView.this);
        } else {
            EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
            deviceMgr.loadStoreAll();
            
            EyeDeviceInfo info = deviceMgr.getDeviceInfo(ident.getRecordName());
            if(info != null) {
            	int Version = info.getVersion();
            	ident.setVersion(Version);
            	
            	// viewCount is the smallest of nine, the pane count and the device's channel
            	// total, with the total ignored when it is not positive. Example: four-pane mode
            	// and a 2-channel device give viewCount 2.
            	int chanTotal = info.getChanTotal();
                int viewCount = mVideoViewSet.length;
                if(viewNum < viewCount) {
                    viewCount = viewNum;
                }
                if(chanTotal>0 && chanTotal<viewCount) {
                    viewCount = chanTotal;
                }
                
                // Channel numbers in the group are 1-based, while the slot index given to
                // createSourceIdent is 0-based. Example: viewCount 2 gives the group {1,2}, and
                // slots 0 and 1 each get an ident built with their own index.
                byte[] channelGroup = new byte[viewCount];
                for(int i=0; i<viewCount; ++i) {
                    channelGroup[i] = (byte)(i+1);
                }
                
                // Resets the counter that reAllPlay compares with the number of slots started
                // here.
                allPlayCount = viewCount;
                allPlayIdent = 0;
                for(int i=0; i<viewCount; ++i) {
                    EyeVideoView view = mVideoViewSet[i];
                    SourceIdentNet viewIdent = SourceIdent.createSourceIdent((SourceIdentNet)ident, (byte)i);
                    viewIdent.setChannelGroupIndex(channelGroup);
                    view.requestSource(viewIdent, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA, true, 
                    		channelGroup, Version, true, AlarmPadView.this);
                }
            }
        }
        
        return;
    }
    
    /**
     * Acts only when m_Ident has been set. Recording is ended and talk turned off before the
     * stream stops, and the audio and talk icons go back to idle.
     */
    @Override
    public void stopSourceFocus() {
        if (m_Ident != null) {
        	if (mFocusVideoView.isSavingVideo()) {
				mFocusVideoView.saveVideoEnd();
			}
        	setTalk(false);

			audioButton.setBackgroundResource(R.drawable.btn_voise);
			talkButton.setBackgroundResource(R.drawable.connect_talk);
        	
            mFocusVideoView.stopSource();
        }
    }

    /**
     * Ends any recording on each of the nine slots before stopping its stream. Every slot must
     * already be bound.
     */
    @Override
    public void stopSourceAll() {
        int count = mVideoViewSet.length;
        for (int i = 0; i < count; i++) {
        	if (mVideoViewSet[i].isSavingVideo()) {
        		mVideoViewSet[i].saveVideoEnd();
			}
            mVideoViewSet[i].stopSource();
        }
    }
    
    /**
     * Switches the focused view to another channel index on the main mixed stream. inGroup is
     * passed on unchanged; the group buttons send true and the next-channel and fling paths send
     * false.
     */
    @Override
    public void requestChanSwitchFocus(byte chanIndex, boolean inGroup) {
        mFocusVideoView.requestChanSwitch(chanIndex, inGroup, 
                OWSP_StreamType.OWSP_STREAM_MAIN,
                OWSP_StreamDataType.OWSP_MIXED_DATA);
    }
    
    
    /**
     * Moves the focused view to the next four-channel group, wrapping to the first at the end.
     * Group g covers channels 4g+1 to 4g+4.
     */
    @Override
    public void requestChannelGroupSwitch() {
    	EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
        deviceMgr.loadStoreAll();

        EyeDeviceInfo info = deviceMgr.getDeviceInfo(mFocusVideoView.getIndet().getRecordName());
        // Nothing is switched when the focused ident's record is missing from the device store.
        if (info == null) {
            return;
        }
        int totalChannel=info.getChanTotal();
        
        int group=mFocusVideoView.getGroup();
        	
        // Example with 10 channels: from group 0, 4 is below 10, so it moves to 5..8. From group
        // 1, 8 is below 10, so it moves to 9..12. From group 2, 12 is not below 10, so it wraps to
        // 1..4 and group 0.
        if((group+1)*4<totalChannel){
        	byte[] srcchannelGroup=new byte[4];
        	byte[] dstchannelGroup=new byte[4];
            for (int i = 0; i < 4; i++) {
            	srcchannelGroup[i] = (byte) (group*4+i+1);
            	dstchannelGroup[i] = (byte) (srcchannelGroup[i]+4);
            }
            mFocusVideoView.requestChanGroupSwitch(srcchannelGroup,dstchannelGroup);
            // Slots 0 to 3 get fresh idents that carry the new group, plus the group number and a
            // running flag. Only the focused view sends a request; the slots are not restarted
            // here.
            for(int i=0; i<4; ++i) {
            	EyeVideoView view = mVideoViewSet[i];
            	SourceIdentNet viewIdent = SourceIdent.createSourceIdent((SourceIdentNet)mFocusVideoView.getIndet(), (byte)i);
            	viewIdent.setChannelGroupIndex(dstchannelGroup);
            	view.setIndet(viewIdent);  
            	view.setGroup(group+1);
            	view.setRunning(true);
            }
        }else{
        	byte[] srcchannelGroup=new byte[4];
        	byte[] dstchannelGroup=new byte[4];
            for (int i = 0; i < 4; i++) {
            	srcchannelGroup[i] = (byte) (i+1+group*4);
            	dstchannelGroup[i] = (byte) (i+1);
            }
            mFocusVideoView.requestChanGroupSwitch(srcchannelGroup,dstchannelGroup);
            for(int i=0; i<4; ++i) {
            	EyeVideoView view = mVideoViewSet[i];
            	SourceIdentNet viewIdent = SourceIdent.createSourceIdent((SourceIdentNet)mFocusVideoView.getIndet(), (byte)i);
            	viewIdent.setChannelGroupIndex(dstchannelGroup);
            	view.setIndet(viewIdent);
            	view.setGroup(0);
            	view.setRunning(true);
            }
        }
        	
	}

	/**
	 * Has no body, so the next-group button only logs before returning.
	 */
	@Override
	public void nextGroup() {
	}
	
	/**
	 * Forwards both requests to the focused view only.
	 */
	@Override
	public void addChannelStream(byte[] addChannel,byte dataType) {
		mFocusVideoView.requestAddChannelStream(addChannel, dataType);
	}
	
	@Override
	public void stopChannelStream(byte videoChannel,byte audioChannle) {
		mFocusVideoView.requestStopChannelStream(videoChannel, audioChannle);
	}
    
    /**
     * Before focus moves, the outgoing view's audio and talk state is stored under the old FoceId
     * and then switched off. Sound and talk are therefore not left running on a view that loses
     * focus.
     */
    private void setFocusVideoView(EyeVideoView view) {
        if(mFocusVideoView!=null) {
            isAudio[FoceId] = getAudio();
            isTalk[FoceId] = getTalk();
            if(getAudio())
            {
                setAudio(false);
            }
            if(getTalk())
            {
                setTalk(false);
            }
        }
        
        mFocusVideoView = view;
        
        int viewTotal = mVideoViewSet.length;
        for(int i=0; i<viewTotal; ++i) {
            // Finds the new slot index and swaps the frame artwork. A view that is not in the
            // array leaves FoceId unchanged and every frame unhighlighted.
            if (mFocusVideoView == mVideoViewSet[i]) {

                FoceId = i;
                bodyLayout[i].setBackgroundResource(R.drawable.fourview_1);
            } else {
                bodyLayout[i].setBackgroundResource(R.drawable.fourview_0);
            }
        }
        
        // The socketFoce refresh runs later on the handler thread and restores the saved audio and
        // talk state of the new slot.
        if (mFocusVideoView != null) {

            viewHandler.sendEmptyMessage(socketFoce);
        }
    }

    /**
     * True as soon as any slot is running. Null slots are skipped.
     */
    @Override
    public boolean isRunning() {
        boolean run = false;
        int viewTotal = mVideoViewSet.length;
        for(int i=0; i<viewTotal; ++i) {
            EyeVideoView view = mVideoViewSet[i];
            if((view != null) && (view.isRunning())) {
                run = true;
                break;
            }
        }
        return run;
    }
    
    /**
     * Returns true only when the external storage state equals MEDIA_MOUNTED. Otherwise it shows a
     * short toast and returns false. Capture and recording check it first.
     */
    private boolean detectSDCard() {
        boolean exist = false;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this.getContext(), R.string.nosdcard,
                    Toast.LENGTH_SHORT).show();
            exist = false;
        } else {
            exist = true;
        }
        return exist;
    }
    
    @Override
    public void getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wndMgr = ((WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE));
        Display display = wndMgr.getDefaultDisplay();

        display.getMetrics(dm);
        float density = dm.density;
        // Both sizes are pixel counts multiplied by density, and the height gets +1 before the
        // cast. Example: 720 by 1280 pixels at density 2.0 gives 1440 and 2561.
        mScreenWidth = (int) (dm.widthPixels * density);
        mScreenHeight = (int) (dm.heightPixels * density + 1);
        Log.e("", "screenWidth is:" + mScreenWidth + "screenHeight" + mScreenHeight);
    }

    /**
     * Controls bound by id in initButton. All except mText get the shared UITouchHandler.
     */
    private Button one2FourButton;
    private Button nextChannelButton;
    private Button nextGrouprButton;
    private Button audioButton;
    private Button talkButton;
    private Button helpButton;
    private Button btn_group_1;
    private Button btn_group_2;
    private Button btn_group_3;
    private Button btn_group_4;
    private Button btn_capture2;
    private Button btn_full2;
    private TextView mText;
    private Button luxiangButton;
    private Button btn_left;
    private Button btn_right;
    private Button btn_up;
    private Button btn_down;
    private Button btn_zoom_add;
    private Button btn_zoom_sub;
    private Button btn_focus_add;
    private Button btn_focus_sub;
    private Button btn_jujiao_add;
    private Button btn_jujiao_sub;
    private Button closeVideoButton;
    /**
     * There are two sets of menu buttons. setButtonFoce resets and highlights btn_ptzButton,
     * Voise_buttons, ZL_btn and channelChannel_btn. The landscape toggles in upAction and
     * allNoFoces use btn_ptzButtons, Voise_button, ZL_btns and changeChannel_btns.
     */
    private Button btn_ptzButton;
    private Button Voise_button;
    private Button btn_ptzButtons;
    private Button Voise_buttons;
    private Button ZL_btn;
    private Button ZL_btns;
    private Button changeChannel_btns;
    
    /**
     * The four menu panels. Each opener hides the other three first, so one panel shows at a time.
     */
    private RelativeLayout ZLLayout;
    private RelativeLayout voiseLayout;
    private RelativeLayout switchLayout;
    private RelativeLayout ptzLayout;
    
    /**
     * settLayout is the portrait bottom bar and settLayouts its landscape counterpart. ptzback is
     * shown only in portrait.
     */
    private LinearLayout settLayout;
    private LinearLayout settLayouts;
    private LinearLayout ptzback;
    
    private Button channelConfiButton;
    private Button channelConfiButtons;
    private Button channelChannel_btn;
    private Button closeVideoButtons;
    private Button toFourButton;
    private Button ycPtzButton;
    private Button stopOneButton;
    private Button stopAllButtons;
    private Button toNineButton;
    
    /**
     * Counter and target for reAllPlay. requestSourceAll sets the target to the number of slots it
     * started and zeroes the counter.
     */
    private int allPlayIdent;
    private int allPlayCount;
    
    /**
     * Ids passed to the owner through onPadViewButtonClick.
     */
    public class ButtonId {
        public static final int ButtonHelp = 1;
    
        public static final int ButtonSetting2 = 2;
        
        public static final int ButtonDDns	= 3;
    }
    
    /**
     * Shared by every control. Touch listeners run on press for the group and pan/tilt/zoom
     * buttons and on release for everything else. onClick serves the views registered with
     * setOnClickListener, such as the help button and the panels.
     */
    private class UITouchHandler implements View.OnClickListener, View.OnTouchListener {

        @Override
        public void onClick(View v) {
            if(v==ptzback){
            	
            }else if (v == helpButton) {
            	
                postOnButtonClick(ButtonId.ButtonHelp);
            }else if (v == helpButton) {
            	
                postOnButtonClick(ButtonId.ButtonDDns);
            }
        }

        /**
         * Returning false leaves the event to the button itself, so its own pressed state and
         * click handling still run. ACTION_UP falls through to default, which only breaks.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int eventId = event.getAction();
            switch(eventId) {
            case MotionEvent.ACTION_DOWN:
                downAction(v);
                break;
            case MotionEvent.ACTION_UP:
                upAction(v);
            default:
                break;
            }
            return false;
        }
        
        /**
         * Group buttons 1 to 4 switch to indexes 0 to 3 within the current group. Direction,
         * aperture, focus and zoom buttons only choose a command here, and it is sent at the end.
         * The full-screen button toggles the pane mode.
         */
        private void downAction(View v) {
            
            EyeRemoteCommand cmd=EyeRemoteCommand.Unknown;
            if(v == btn_group_1) {
                requestChanSwitchFocus((byte)0, true);
            } else if(v == btn_group_2) {
                requestChanSwitchFocus((byte)1, true);
            } else if(v == btn_group_3) {
                requestChanSwitchFocus((byte)2, true);
            } else if(v == btn_group_4) {
                requestChanSwitchFocus((byte)3, true);
            }else if (v == btn_up) {
            	Log.w("", "上");
				cmd=EyeRemoteCommand.DirectUp;
			} else if(v == btn_down) {
				Log.w("", "下");
				cmd=EyeRemoteCommand.DirectDown;
			} else if(v == btn_left) {
				Log.w("", "左");
				cmd=EyeRemoteCommand.DirectLeft;
			} else if(v == btn_right) {
				Log.w("", "右");
				cmd=EyeRemoteCommand.DirectRight;
			} else if(v == btn_jujiao_add) {
				Log.i("", "光圈放大");
				cmd=EyeRemoteCommand.ApertureInc;
			} else if(v == btn_jujiao_sub) {
				Log.i("", "光圈缩小");
				cmd=EyeRemoteCommand.ApertureDec;
			} else if(v == btn_focus_add) {
				Log.i("", "聚焦+");
				cmd=EyeRemoteCommand.FocusInc;
			} else if(v == btn_focus_sub) {
				Log.i("", "聚焦-");
				cmd=EyeRemoteCommand.FocusDec;
			} else if(v == btn_zoom_add) {
				Log.i("", "放大");
				cmd=EyeRemoteCommand.ZoomIn;
			} else if(v == btn_zoom_sub) {
				Log.i("", "缩小");
				cmd=EyeRemoteCommand.ZoomOut;
			} else if (v == btn_full2) {
                toggleViewMode();
                viewHandler.sendEmptyMessage(changeView);
                
            } else if ((v == btn_capture2) && (mFocusVideoView.getBitmap() != null)) {

				boolean exist = detectSDCard();
				if (exist) {
					mFocusVideoView.saveImage();
				}
                return;
			} else if((v == btn_capture2) && (mFocusVideoView.getBitmap()!=null)) {
				
				boolean exist = detectSDCard();
				if (!exist) {
					return;
				}
				
				mFocusVideoView.saveImage();			
			}
            // Unknown means the pressed control was not a pan/tilt/zoom control. For those
            // controls the motion runs until upAction sends remoteControlStop on release.
            if(cmd!=EyeRemoteCommand.Unknown){
            	remoteControlStart(cmd);
            }
        }

		/**
		 * Handles releases. Recording needs mounted storage and a running stream; starting also
		 * needs a frame. Any exception from the recorder is printed, and the rest of the method
		 * still runs.
		 */
		private void upAction(View v) {
            if(v == one2FourButton){
                
				toggleViewMode();
				viewHandler.sendEmptyMessage(changeView);
			}
			else if (v == luxiangButton) {
				Log.i("videoButton", "Touch");
				boolean exist = detectSDCard();
				if (exist) {
					try {
						if (mFocusVideoView.isRunning()) {
							
								if (!mFocusVideoView.isSavingVideo() && (mFocusVideoView.getBitmap()!=null)) {
									mFocusVideoView.saveVideoBegin();
									luxiangButton.setBackgroundResource(R.drawable.record_button_h);
								}
								else if (mFocusVideoView.isSavingVideo()) {
									mFocusVideoView.saveVideoEnd();
									luxiangButton.setBackgroundResource(R.drawable.recording_button);	
								}
							}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (v == closeVideoButton) {
            	// A running stream is stopped and its ident kept, so the next press of the same
            	// button replays it through requestSourceFocus.
            	if(mFocusVideoView.isRunning()){
            		closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
            		closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);

            		luxiangImage[FoceId].setVisibility(View.GONE);
            		luxiangButton.setBackgroundResource(R.drawable.btn_record_button);
            		Log.e("close", "video");
            		// m_Ident must be set before stopSourceFocus, which does nothing while it is
            		// null. The ident is written back after the stop so the replay branch reads
            		// the same one.
            		m_Ident=mFocusVideoView.getIndet();
            		stopSourceFocus();
            		mFocusVideoView.setIndet(m_Ident);
            	}else{
            		Log.e("rePlay", "video");
            		requestSourceFocus(mFocusVideoView.getIndet());
            	}
            }
			else if(v== closeVideoButtons){
				if(mFocusVideoView.isRunning()){
            		closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
            		closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);

            		luxiangImage[FoceId].setVisibility(View.GONE);
            		luxiangButton.setBackgroundResource(R.drawable.btn_record_button);
            		Log.e("close", "video");
            		m_Ident=mFocusVideoView.getIndet();
            		stopSourceFocus();
            		mFocusVideoView.setIndet(m_Ident);

            	}else{
            		Log.e("rePlay", "video");
            		requestSourceFocus(mFocusVideoView.getIndet());

            	}
            }
    		else if (v == nextChannelButton)
    		{
				Log.i("next", "channel");
				// This local m_Ident shadows the field, so the field is left unchanged. The next
				// index is the current one plus one, cast to byte.
				SourceIdent m_Ident = mFocusVideoView.getIndet();
				if (m_Ident == null) {
					return;
				}
				byte channel = ((SourceIdentNet) m_Ident).getChanIndex();				
				requestChanSwitchFocus((byte) (channel+1), false);	    			
    		}
    		else if (v == nextGrouprButton)
    		{
				Log.i("next", "nextGroup");
				nextGroup();
				return;
    		}
        	
        	else if(v == audioButton)
        	{
				Log.i("audio", "audio");
				// A stopped view, a view with no frame yet, or one whose version is 2 returns
				// early. That return also skips the remoteControlStop at the end. The talk button
				// below follows the same rule.
				if (mFocusVideoView.isRunning()
						&& mFocusVideoView.getBitmap() != null && mFocusVideoView.getVersion() != 2) {
					setAudio(!getAudio());
				} else {
					return;
				}
        	}
        	else if(v == talkButton)
        	{
				Log.i("talk", "talk");

				if (mFocusVideoView.isRunning()
						&& mFocusVideoView.getBitmap() != null && mFocusVideoView.getVersion() != 2) {
                	setTalk(!getTalk());
				} else {
					return;
				}
			}
            else if(v == btn_ptzButton)
            {
                // setButtonFoce closes every panel and then opens the chosen one, so repeated
                // presses keep the panel open. The landscape buttons below toggle instead.
                setButtonFoce(1);
            }
            else if(v == btn_ptzButtons)
            {
                // Landscape toggle: resets the four landscape icons, hides the other panels, then
                // flips this panel. Opening it clears its backdrop and highlights its icon.
                allNoFoces();
                ZLLayout.setVisibility(View.GONE);
                voiseLayout.setVisibility(View.GONE);
                switchLayout.setVisibility(View.GONE);
                int visi = ptzLayout.getVisibility();
                if(visi == View.VISIBLE)
                {
                	ptzLayout.setVisibility(View.GONE);
                	btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
                }
                else
                {
                	ptzLayout.setVisibility(View.VISIBLE);
                	ptzLayout.setBackgroundDrawable(null);
                	btn_ptzButtons.setBackgroundResource(R.drawable.btn_linear_setting_h);
                }
			}
			
			else if (v == Voise_buttons) {
				setButtonFoce(2);
			}
			else if (v == Voise_button) {

				allNoFoces();
				ZLLayout.setVisibility(View.GONE);
				switchLayout.setVisibility(View.GONE);
				ptzLayout.setVisibility(View.GONE);
				int visi = voiseLayout.getVisibility();
				if (visi == View.VISIBLE) {
					voiseLayout.setVisibility(View.GONE);
					Voise_button
							.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
				} else {
					voiseLayout.setVisibility(View.VISIBLE);

					voiseLayout.setBackgroundDrawable(null);
					Voise_button
							.setBackgroundResource(R.drawable.dh_menu_sound_focuse);
				}
			}
            else if(v == ZL_btn)
            {
                setButtonFoce(3);
            }
            else if(v == ZL_btns)
            {
                allNoFoces();
                voiseLayout.setVisibility(View.GONE);
                ptzLayout.setVisibility(View.GONE);
                switchLayout.setVisibility(View.GONE);
                int visi = ZLLayout.getVisibility();
                if(visi == View.VISIBLE)
                {
                	ZLLayout.setVisibility(View.GONE);
                	ZL_btns.setBackgroundResource(R.drawable.btn_zl);
                }
                else
                {
                	ZLLayout.setVisibility(View.VISIBLE);
                	ZLLayout.setBackgroundDrawable(null);
                	ZL_btns.setBackgroundResource(R.drawable.mdown_h);
                }
            }
			else if (v == channelChannel_btn) {
				setButtonFoce(4);
			}
            else if(v == changeChannel_btns)
            {
                allNoFoces();
                ZLLayout.setVisibility(View.GONE);
                voiseLayout.setVisibility(View.GONE);
                ptzLayout.setVisibility(View.GONE);
                int visi = switchLayout.getVisibility();
                if(visi == View.VISIBLE)
                {
                	switchLayout.setVisibility(View.GONE);
                	changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
                }
                else
                {
                	switchLayout.setVisibility(View.VISIBLE);
                	switchLayout.setBackgroundDrawable(null);
                	changeChannel_btns.setBackgroundResource(R.drawable.btn_chuange_h);
                }
            }
            else if(v == ycPtzButton)
            {
                    int visi = ptzLayout.getVisibility();
                    if(visi == View.VISIBLE)
                    {
                    	ptzLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                    	ptzLayout.setVisibility(View.VISIBLE);
                    }
            }
			else if (v == channelConfiButton) {
				// Opens ConfigActivity for the focused channel, passing its title as RecordName
				// and its channel index. Without an ident the method returns before
				// remoteControlStop.
				SourceIdent m_Ident = mFocusVideoView.getIndet();
				if (m_Ident == null) {
					return;
				}
				String title = m_Ident.getTitle();
				int index = ((SourceIdentNet) m_Ident).getChanIndex();

				Intent channelsetting = new Intent(getContext()
						.getApplicationContext(),
						ConfigActivity.class);
				channelsetting.putExtra("RecordName", title);

				channelsetting.putExtra("ChanIndex", index);

				// An activity started from the application context has no task of its own, so
				// FLAG_ACTIVITY_NEW_TASK is required.
				channelsetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getContext().getApplicationContext().startActivity(
						channelsetting);

			} else if (v == channelConfiButtons) {
				SourceIdent m_Ident = mFocusVideoView.getIndet();
				if (m_Ident == null) {
					return;
				}
				String title = m_Ident.getTitle();
				int index = ((SourceIdentNet) m_Ident).getChanIndex();

				Intent channelsetting = new Intent(
						getContext().getApplicationContext(),
						ConfigActivity.class);
				channelsetting.putExtra("RecordName", title);
				channelsetting.putExtra("ChanIndex", index);
				channelsetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						getContext().getApplicationContext().startActivity(
								channelsetting);}
            
            else if(v == stopOneButton)
            {
                setButtonFoce(2);
            }
            
            // Reached by every branch that does not return early, so a pan/tilt/zoom motion begun
            // on press ends on release. It sends only while the focused view runs and has a frame.
            remoteControlStop();
        }
        
    }
    
    /**
     * Binds every control and registers the shared handler; only the help button gets a click
     * listener. GlobalUtil feature flags then hide the talk/audio, channel-config and
     * channel-change areas in both bars, or just the talk button.
     */
    private void initButton() {
        
        one2FourButton = (Button)findViewById(R.id.Picture_switching);
        one2FourButton.setOnTouchListener(mUITouchHandler);
        
		nextChannelButton = (Button) findViewById(R.id.Switching_channel);
		nextChannelButton.setOnTouchListener(mUITouchHandler);

		nextGrouprButton = (Button) findViewById(R.id.Packet_switching);
		nextGrouprButton.setOnTouchListener(mUITouchHandler);
        
        audioButton = (Button)findViewById(R.id.live_voise);
        audioButton.setOnTouchListener(mUITouchHandler);
        
        talkButton = (Button)findViewById(R.id.two_way_intercom);
        talkButton.setOnTouchListener(mUITouchHandler);
        
        helpButton = (Button)findViewById(R.id.btn_linear_help);
        helpButton.setOnClickListener(mUITouchHandler);
        
        btn_group_1 = (Button)findViewById(R.id.btn_number_1);
        btn_group_1.setOnTouchListener(mUITouchHandler);
        
        btn_group_2 = (Button)findViewById(R.id.btn_number_2);
        btn_group_2.setOnTouchListener(mUITouchHandler);
        
        btn_group_3 = (Button)findViewById(R.id.btn_number_3);
        btn_group_3.setOnTouchListener(mUITouchHandler);
        
        btn_group_4 = (Button)findViewById(R.id.btn_number_4);
        btn_group_4.setOnTouchListener(mUITouchHandler);

        btn_capture2 = (Button)findViewById(R.id.btn_linear_capture2);
        btn_capture2.setOnTouchListener(mUITouchHandler);
        
        mText = (TextView)findViewById(R.id.ip_text);
        
        btn_full2 = (Button)findViewById(R.id.btn_linear_full2);
        btn_full2.setOnTouchListener(mUITouchHandler);
        
        luxiangButton = (Button)findViewById(R.id.record_button);
        luxiangButton.setOnTouchListener(mUITouchHandler);
		
        btn_up = (Button)findViewById(R.id.btn_control_up);
        btn_up.setOnTouchListener(mUITouchHandler);
		
		btn_down = (Button) findViewById(R.id.btn_control_down);
		btn_down.setOnTouchListener(mUITouchHandler);

		btn_left = (Button) findViewById(R.id.btn_control_left);
		btn_left.setOnTouchListener(mUITouchHandler);
		
		btn_right = (Button) findViewById(R.id.btn_control_right);
		btn_right.setOnTouchListener(mUITouchHandler);
		
        btn_zoom_add = (Button)findViewById(R.id.btn_control_zoomadd);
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

		closeVideoButton = (Button) findViewById(R.id.closevideo);
		closeVideoButton.setOnTouchListener(mUITouchHandler);

		closeVideoButtons = (Button) findViewById(R.id.Close_Video);
		closeVideoButtons.setOnTouchListener(mUITouchHandler);
		
        btn_ptzButton = (Button)findViewById(R.id.btn_linear_setting2);
        btn_ptzButton.setOnTouchListener(mUITouchHandler);
		
		btn_ptzButtons = (Button) findViewById(R.id.btn_linear_setting2s);
		btn_ptzButtons.setOnTouchListener(mUITouchHandler);

		Voise_button = (Button) findViewById(R.id.Voise_btn);
		Voise_button.setOnTouchListener(mUITouchHandler);

		Voise_buttons = (Button) findViewById(R.id.ConnectButton0ne);
		Voise_buttons.setOnTouchListener(mUITouchHandler);

        if(!GlobalUtil.OVSITalkAUDIO)
        {
        	RelativeLayout talkLayout = (RelativeLayout)findViewById(R.id.back3);
        	RelativeLayout talkLayouts = (RelativeLayout)findViewById(R.id.back3s);
        	talkLayout.setVisibility(View.GONE);
        	talkLayouts.setVisibility(View.GONE);
        }
        
        if(!GlobalUtil.OVSITalkONLY)
        {
        	talkButton.setVisibility(View.GONE);
        }
        
        ZL_btn = (Button)findViewById(R.id.ZL_btn);
        ZL_btn.setOnTouchListener(mUITouchHandler);
        
        ZL_btns = (Button)findViewById(R.id.ZL_btns);
        ZL_btns.setOnTouchListener(mUITouchHandler);
        
		changeChannel_btns = (Button) findViewById(R.id.qh_btn);
		changeChannel_btns.setOnTouchListener(mUITouchHandler);

		channelChannel_btn = (Button) findViewById(R.id.ConnectButtonfour);
		channelChannel_btn.setOnTouchListener(mUITouchHandler);

		channelConfiButton = (Button) findViewById(R.id.btn_linear_add);
		channelConfiButton.setOnTouchListener(mUITouchHandler);
		
		channelConfiButtons = (Button) findViewById(R.id.btn_linear_adds);
		channelConfiButtons.setOnTouchListener(mUITouchHandler);
       
        if(!GlobalUtil.OVSIChannelConfig)
        {
        	RelativeLayout configLayout = (RelativeLayout)findViewById(R.id.back6);
        	RelativeLayout configLayouts = (RelativeLayout)findViewById(R.id.back6s);
        	configLayout.setVisibility(View.GONE);
        	configLayouts.setVisibility(View.GONE);
        }
        
        if(!GlobalUtil.OVSCHANGE)
        {
        	RelativeLayout backLayout = (RelativeLayout)findViewById(R.id.back5);
        	RelativeLayout backLayouts = (RelativeLayout)findViewById(R.id.back5s);
        	backLayout.setVisibility(View.GONE);
        	backLayouts.setVisibility(View.GONE);
        }
    }
    
    /**
     * Binds the panels and bars, the nine players, their frames and the rows. It then attaches the
     * pane gesture handler and gives each player this pad.
     */
    private void initLayout() {
        ptzLayout = (RelativeLayout)findViewById(R.id.midle);
        ptzLayout.setOnClickListener(mUITouchHandler);
        // Only the pan/tilt panel starts visible, with its backdrop; the other three start hidden.
        ptzLayout.setBackgroundResource(R.drawable.ptzback);
        
		ZLLayout = (RelativeLayout) findViewById(R.id.ZLLayout);
        ZLLayout.setVisibility(View.GONE);
        
		switchLayout = (RelativeLayout) findViewById(R.id.Switching);
        switchLayout.setOnClickListener(mUITouchHandler);
        switchLayout.setVisibility(View.GONE);

		voiseLayout = (RelativeLayout) findViewById(R.id.voiseLayout);
		voiseLayout.setOnClickListener(mUITouchHandler);
		voiseLayout.setVisibility(View.GONE);
                
		ptzback = (LinearLayout) findViewById(R.id.midlepp);
		
		settLayout = (LinearLayout) findViewById(R.id.bottom);
		settLayouts = (LinearLayout) findViewById(R.id.bottoms);
        
        mVideoViewSet[0] = (EyeVideoView)findViewById(R.id.p2p_suf1);
        mVideoViewSet[1] = (EyeVideoView)findViewById(R.id.p2p_suf2);
        mVideoViewSet[2] = (EyeVideoView)findViewById(R.id.p2p_suf3);
        mVideoViewSet[3] = (EyeVideoView)findViewById(R.id.p2p_suf4);
        mVideoViewSet[4] = (EyeVideoView)findViewById(R.id.p2p_suf5);
        mVideoViewSet[5] = (EyeVideoView)findViewById(R.id.p2p_suf6);
        mVideoViewSet[6] = (EyeVideoView)findViewById(R.id.p2p_suf7);
        mVideoViewSet[7] = (EyeVideoView)findViewById(R.id.p2p_suf8);
        mVideoViewSet[8] = (EyeVideoView)findViewById(R.id.p2p_suf9);
        
        allViewLayout=(RelativeLayout)findViewById(R.id.video);
        moveLayout=(RelativeLayout)findViewById(R.id.blog_myinfo_llAttention);
        
        // Must follow the player lookups above, because each indicator comes from its player.
        for(int i=0; i<9; ++i) {
            
            luxiangImage[i] = mVideoViewSet[i].getLuxiangImage();
        }
        
        bodyLayout[0] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention1);
        bodyLayout[1] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention2);
        bodyLayout[2] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention3);
        bodyLayout[3] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention4);
        bodyLayout[4] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention5);
        bodyLayout[5] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention6);
        bodyLayout[6] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention7);
        bodyLayout[7] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention8);
        bodyLayout[8] = (RelativeLayout)findViewById(R.id.blog_myinfo_llAttention9);
        
        hLayout[0] = (LinearLayout)findViewById(R.id.hlayout1);
        hLayout[1] = (LinearLayout)findViewById(R.id.hlayout2);
        hLayout[2] = (LinearLayout)findViewById(R.id.hlayout3);
        
        for(int i = 0; i < 9; ++i) {
            mVideoViewSet[i].setOnTouchListener(mViewTouchHandler);
            mVideoViewSet[i].setContext(AlarmPadView.this);
        }
        
        // Focusing slot 0 sets mFocusVideoView, FoceId and the frame highlight before any touch
        // can arrive. It also posts socketFoce to draw the matching controls.
        setFocusVideoView(mVideoViewSet[0]);
    }
    
    private void Settings() {
    }
    
    /**
     * Logs the record and forwards it to the owner when one is set. postChanPlayAll below does the
     * same for a whole record.
     */
    private void postChanPlay(String record, int channel) {
        Log.i("current:", record);
        if (mListener != null) {
            mListener.onChanPlay(record, channel);
        }
    }
    
    private void postChanPlayAll(String record) {
        Log.i("current:", record);
        if (mListener != null) {
            mListener.onChanPlayAll(record);
        }
    }
    
    /**
     * The dialog is cancelled first, and its chosen record and channel are still read afterwards.
     * 16 calls Settings, 17 plays one channel and 18 plays every channel of a record.
     * mRecordDialog must be non-null when this is called.
     */
    @Override
    public void onRecordDialogButtonClick(int buttonId) {
        mRecordDialog.cancel();
        if (buttonId == 16) {
            Settings();
        } else if (buttonId == 17) {
            String record = mRecordDialog.getChoosedRecord();
            int channel = mRecordDialog.getChoosedChannel();
            postChanPlay(record, channel);
        } else if (buttonId == 18) {
            String record = mRecordDialog.getChoosedRecord();
            postChanPlayAll(record);
        }
    }

	@Override
	public void setInfo() {
		
	}

	@Override
	public void getInfo() {
		
	}
	
	// Swaps the whole stream state of the dragged view with the view under the drop point
	private void exchangePlace(RelativeLayout keyDownView, int[] mlocation,int[] mpoint,int ViewId){
		// The dragged frame was made invisible during the move, and it is shown again whether or
		// not a target is hit.
		keyDownView.setVisibility(View.VISIBLE);   
		boolean isMove=false;
		int toId=0;
		boolean isAudio=false,isTalk=false,isAudioi=false,isTalki=false;
		// The target is the first other frame whose on-screen rectangle strictly contains the drop
		// point. A point exactly on an edge misses, and the method then only restores visibility.
		for(int i=0;i<mVideoViewSet.length;i++){
			int[] location=new int[2];
			bodyLayout[i].getLocationOnScreen(location);
			int width = bodyLayout[i].getWidth();
			int height = bodyLayout[i].getHeight();
			if (mpoint[0] > location[0] && mpoint[0] < (location[0] + width)
					&& mpoint[1] > location[1]
					&& mpoint[1] < (location[1] + height) && i!=ViewId) {
				isMove=true;
				toId=i;
				// The dragged view is the focused one, so its audio and talk state is read live.
				// The target is not focused, so its state comes from the flags setFocusVideoView
				// stored when it last lost focus.
				isAudio=mVideoViewSet[ViewId].getAudio();
				isTalk=mVideoViewSet[ViewId].isTalk;
				isAudioi=this.isAudio[i];
				isTalki=this.isTalk[i];
				// Source callbacks are swapped first, so incoming stream data reaches the view
				// that will now show that stream.
				EyeSourceMgr.EyeSourceCallBack aSourceCallBack=mVideoViewSet[ViewId].getEyeSourceCallBack();
				EyeSourceMgr.EyeSourceCallBack bSourceCallBack=mVideoViewSet[i].getEyeSourceCallBack();
				mVideoViewSet[ViewId].SetEyeSourceCallBack(bSourceCallBack);
				mVideoViewSet[i].SetEyeSourceCallBack(aSourceCallBack);
				// Every field of the dragged view is copied into locals before setAllInfo
				// overwrites it with the target's values. The locals then go to the target. This
				// order makes it a swap rather than a one-way copy.
				int Version=mVideoViewSet[ViewId].Version;
				int MaxConnRetry=mVideoViewSet[ViewId].MaxConnRetry;
				byte[] channelGroup=mVideoViewSet[ViewId].channelGroup;
				AlarmPadView activity=(AlarmPadView)mVideoViewSet[ViewId].activity;
				String RceordfilePath=mVideoViewSet[ViewId].RceordfilePath;
				Bitmap mBitmap=mVideoViewSet[ViewId].mBitmap;
				boolean allPlay=mVideoViewSet[ViewId].allPlay;
				EyeVideoView.EyeVideoCallBack listener=mVideoViewSet[ViewId].listener;
				int group=mVideoViewSet[ViewId].group;
				// The overlay text is carried as a plain string and set again by setAllInfo.
				String textString=mVideoViewSet[ViewId].mNoteTextView.getText().toString();
				FileOutputStream info_out =mVideoViewSet[ViewId].info_out;
				SourceIdent mIdent=mVideoViewSet[ViewId].mIdent;
				SourceIdent mIdentCopy=mVideoViewSet[ViewId].mIdentCopy;
				boolean mRunning=mVideoViewSet[ViewId].mRunning;
				boolean mRemoteStart=mVideoViewSet[ViewId].mRemoteStart;
				Mp4Writer mMp4Writer=mVideoViewSet[ViewId].mMp4Writer;
				H264HeaderParser mH264Parser=mVideoViewSet[ViewId].mH264Parser;
				int mStreamWidth=mVideoViewSet[ViewId].mStreamWidth;
				int mStreamHeight=mVideoViewSet[ViewId].mStreamHeight;
				int mStreamFrameRate=mVideoViewSet[ViewId].mStreamFrameRate;
				LinkedList<EyeFrameData> mMp4Buffer=mVideoViewSet[ViewId].mMp4Buffer;
				boolean isRecoding=mVideoViewSet[ViewId].isSavingVideo();
				mVideoViewSet[ViewId].setAllInfo(mVideoViewSet[i].Version,mVideoViewSet[i].MaxConnRetry, mVideoViewSet[i].channelGroup,
						mVideoViewSet[i].activity, mVideoViewSet[i].RceordfilePath, mVideoViewSet[i].mBitmap, 
						mVideoViewSet[i].allPlay, mVideoViewSet[i].listener, mVideoViewSet[i].group, mVideoViewSet[i].mNoteTextView.getText().toString(), 
						mVideoViewSet[i].info_out, mVideoViewSet[i].mIdent, mVideoViewSet[i].mIdentCopy, 
						mVideoViewSet[i].mRunning, mVideoViewSet[i].mRemoteStart, mVideoViewSet[i].mMp4Writer,
						mVideoViewSet[i].mH264Parser, mVideoViewSet[i].mStreamWidth, mVideoViewSet[i].mStreamHeight, mVideoViewSet[i].mStreamFrameRate,
						mVideoViewSet[i].mMp4Buffer,mVideoViewSet[i].isSavingVideo(),isAudioi,isTalki);
				mVideoViewSet[i].setAllInfo(Version,MaxConnRetry, 
						channelGroup, activity, RceordfilePath, mBitmap,
						allPlay, listener, group, textString, info_out, mIdent,
						mIdentCopy, mRunning, mRemoteStart, mMp4Writer,
						mH264Parser, mStreamWidth, mStreamHeight,
						mStreamFrameRate, mMp4Buffer,isRecoding, isAudio, isTalk);
				Log.e("", "change view id:"+ViewId+"<--->"+i);
				break;
			}
		}
		
		// Focus follows the dragged stream to its new slot. This loop mirrors setFocusVideoView
		// but skips its save-and-mute step; the flags are swapped by hand below instead.
		if(isMove){
			mFocusVideoView=mVideoViewSet[toId];
			int viewTotal = mVideoViewSet.length;
	        for(int ii=0; ii<viewTotal; ++ii) {
	            if (mFocusVideoView == mVideoViewSet[ii]) {
	                FoceId = ii;
	                bodyLayout[ii].setBackgroundResource(R.drawable.fourview_1);
	            } else {
	                bodyLayout[ii].setBackgroundResource(R.drawable.fourview_0);
	            }
	        }
	        this.isAudio[ViewId]=isAudioi;
	        this.isTalk[ViewId]=isTalki;
	        this.isAudio[toId]=isAudio;
	        this.isTalk[toId]=isTalk;

	        // Both views are muted and talk is turned off. The socketFoce refresh then turns them
	        // back on for the focused slot from the flags at toId.
	        mVideoViewSet[ViewId].setAudio(false);
			mVideoViewSet[ViewId].setTalk(false);
			mVideoViewSet[toId].setAudio(false);
			mVideoViewSet[toId].setTalk(false);
	        if (mFocusVideoView != null) {

	            viewHandler.sendEmptyMessage(socketFoce);
	        }
		}

	}
    /**
     * Handles touches on the player panes. In grid modes it covers focus changes, double-tap zoom
     * and drag-to-swap. In single mode it turns drags into pan/tilt steps and two-finger distance
     * changes into zoom, or hands single-pointer events to VF_GD when GlobalUtil.SUPERMEYE is on.
     */
    private class ViewTouchHandler implements View.OnTouchListener {
        /**
         * start/startY is the anchor of a one-finger drag and end/endY the latest point. m_Line is
         * the last finger distance, and n_Line the current one.
         */
        public int start = 0, end = 0, startY = 0, endY = 0;
        public int pointerCount = 0;
        public double m_Line = 0, n_Line = 0;
        /**
         * Stays true for a plain tap and is cleared once the gesture becomes a drag or a pinch.
         * ACTION_UP only runs the tap actions while it is still true.
         */
        public boolean back = true;
        /**
         * Step threshold: 0 for the first step of a gesture, so any move past the dead zone sends
         * a command, then 20 pixels.
         */
        public int m_Long = 0;
        /**
         * Zoom hysteresis. It grows by 10 with each step in the same direction and resets when the
         * direction reverses.
         */
        public int sub = 0, add = 0;
        
        /**
         * Lock a gesture to pinch (tip1) or drag (tip2) once either one starts, so one gesture
         * cannot send both kinds of command.
         */
        boolean tip1 = false, tip2 = false;
        
        EyeVideoView downView;
        
        /**
         * beginMove marks a drag armed on press, endMove marks the release, and isMove marks that
         * the pane has actually moved.
         */
        boolean isMove;
        boolean beginMove;
        boolean endMove;
        
        /**
         * Whether this gesture sent a command, so release or cancel sends touchControlStop.
         */
        boolean isPTZ;
        int bodyLayoutId;
        
        int[] location=new int[2];
        int[] videoViewLoc=new int[2];
        
        Bitmap moveBitmap=null;
        int lastX;
        int lastY;
        /**
         * Times of the last tap release in grid mode and in single mode. A second release within
         * 500 ms counts as a double tap.
         */
        long upTime=0;
        long upTime2=0;
        
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isSingle = isViewModeSingle();
            if (!isSingle) {
                switch (event.getAction()) {
                
                case MotionEvent.ACTION_DOWN:
                    // A drag can start only on the focused view, only once it has a frame, and
                    // only when GlobalUtil.CHANGEVIEW is set.
                    if (v==mFocusVideoView&&(GlobalUtil.CHANGEVIEW && ((EyeVideoView)v).getBitmap()!=null)) {
                        EyeVideoView v1 = (EyeVideoView)v;
                        downView = v1;
                        
                        beginMove = false;
                        endMove = false;
 
                        if(GlobalUtil.CHANGEVIEW && downView.getBitmap()!=null && !endMove) {
                            isMove = false;
                            for (int i = 0; i < mVideoViewSet.length; i++) {
                                if (downView == mVideoViewSet[i] ) {
                                    bodyLayoutId = i;
                                    Log.e("", "choice view id:"+i);
                                    break;
                                }
                            }

                            bodyLayout[bodyLayoutId].getLocationOnScreen(location);
                            
                            // The floating layer is placed over the pressed frame and painted with
                            // its last frame, so it can stand in for the pane during the drag.
                            moveLayout.layout(location[0], 
                            				location[1], 
                            				location[0]+ bodyLayout[bodyLayoutId].getWidth(), 
                            				location[1]+ bodyLayout[bodyLayoutId].getHeight());  
      
                            moveBitmap=mVideoViewSet[bodyLayoutId].getBitmap();

                            moveLayout.setBackgroundDrawable(new BitmapDrawable(moveBitmap));
                            moveLayout.setMinimumWidth(mVideoViewSet[bodyLayoutId].getWidth());
                            moveLayout.setMinimumHeight(mVideoViewSet[bodyLayoutId].getHeight());

                            
                            beginMove = true;
                        }
                    }
                    break;
                
                case MotionEvent.ACTION_MOVE:
                    // Moves the layer by the raw pointer delta since the last event, then clamps
                    // it inside the container and keeps its size. Example: a layer with left 700
                    // and width 300, in a container from 0 to 960, moved by 100 would reach right
                    // 1100. So right becomes 960 and left becomes 660.
                    if(GlobalUtil.CHANGEVIEW && (((EyeVideoView)v).getBitmap()!=null && beginMove && !endMove && moveLayout != null)) {
                        
                        int dx = (int)event.getRawX() - lastX;  
                        int dy = (int)event.getRawY() - lastY;  
   
                        int left = moveLayout.getLeft() + dx;  
                        int top = moveLayout.getTop() + dy;  
                        int right = moveLayout.getRight() + dx;  
                        int bottom = moveLayout.getBottom() + dy;  
                        
                        allViewLayout.getLocationOnScreen(videoViewLoc);

                        if (left < videoViewLoc[0]) { 
                            left = videoViewLoc[0]; 
                            right = left + moveLayout.getWidth(); 
                        } 
                  
                        int videoWidth=videoViewLoc[0]+allViewLayout.getWidth();
                        if (right > videoWidth) { 
                            right = videoWidth; 
                            left = right - moveLayout.getWidth(); 
                        } 
                  
                        if (top < videoViewLoc[1]) { 
                            top = videoViewLoc[1]; 
                            bottom = top + moveLayout.getHeight(); 
                        } 
                  
                        int videoHeight=videoViewLoc[1]+allViewLayout.getHeight();
                        if (bottom > videoHeight) { 
                            bottom = videoHeight; 
                            top = bottom - moveLayout.getHeight(); 
                        } 
                        // The original frame is hidden so that only the floating copy is seen
                        // while dragging.
                        if(bodyLayout[bodyLayoutId].getVisibility()==View.VISIBLE){
                            bodyLayout[bodyLayoutId].setVisibility(View.INVISIBLE);
                        }

                        if(moveLayout.getVisibility()!=View.VISIBLE){
                        	moveLayout.setVisibility(View.VISIBLE);
                        }
                        moveLayout.layout(left, top, right, bottom); 
                        
                        // The last raw position serves both as the base for the next delta and as
                        // the drop point on release.
                        lastX = (int)event.getRawX();  
                        lastY = (int)event.getRawY();  
                        
                        isMove=true;

                    }
                    break;
                    
                case MotionEvent.ACTION_UP:
                    Log.e("up", "up");
                    
                    // endMove blocks further moves until the next press resets it.
                    endMove = true;
                    if (isMove) {
                        if (moveLayout != null) {
                        	int[] point=new int[]{lastX, lastY};
                        	exchangePlace(bodyLayout[bodyLayoutId],location,point,bodyLayoutId);
                            if (moveLayout.getVisibility() == View.VISIBLE) {
                                moveLayout.setVisibility(View.INVISIBLE);
                            }
                            
                            isMove = false;
                        }
                        break;
                    } else {
                   
                        
                        // A release without movement restores the pane and the layer, then counts
                        // as a tap.
                        if ((moveLayout != null) && (moveLayout.getVisibility()==View.VISIBLE)) {
                            moveLayout.setVisibility(View.INVISIBLE);
                        }
                                                                        
                        if(bodyLayout[bodyLayoutId].getVisibility()==View.INVISIBLE) {
                            bodyLayout[bodyLayoutId].setVisibility(View.VISIBLE);
                        }
                                               
                        if(v==mFocusVideoView){
                            if(((EyeVideoView) v).isRunning()) 
                            {
                                // On the focused running view, two releases less than 500 ms apart
                                // toggle single view. upTime is updated only on this path.
                                long nowTime=System.currentTimeMillis();
                                                            
                                if(nowTime-upTime<500){
                                    toggleViewMode();
                                    viewHandler.sendEmptyMessage(changeView);
                                }
                                                            
                            upTime=System.currentTimeMillis();
                        	}                         
                        	else
                        	{
                            	Settings();
                            }
                        }else {
                            // A tap on any other pane moves focus there.
                            setFocusVideoView((EyeVideoView)v);
                        }
                        
                     }
                    break;
                }
            } else {
                // Single mode. With SUPERMEYE on, a lone pointer goes only to VF_GD; otherwise the
                // switch below handles it. Multi-touch always takes the switch.
                pointerCount = event.getPointerCount();
                if (pointerCount == 1 && GlobalUtil.SUPERMEYE) {
                	VF_GD.onTouchEvent(event);
                } else {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ISPTZ = false;
                        tip1 = false;
                        tip2 = false;

                        if (pointerCount == 1) {
                            start = (int) event.getX();
                            startY = (int) event.getY();
                            back = true;
                        } else if (pointerCount > 1) {
                            // Starting finger distance for a pinch: the Euclidean distance between
                            // the first two pointers.
                            m_Line = Math.sqrt(Math.pow(
                                    (event.getX(0) - event.getX(1)), 2)
                                    + Math.pow(
                                            (event.getY(0) - event.getY(1)), 2));
                            back = false;
                        }

                        m_Long = 0;
                        sub = 0;
                        add = 0;
                        break;
                    
                    case MotionEvent.ACTION_UP:
                        if (back) {
                            if (pointerCount == 1) {
                                back = false;
                                // A tap in single mode. When GlobalUtil.alarmViewNumber is 4, a
                                // double tap on the focused view returns to the grid and a tap on
                                // another pane moves focus. Otherwise a tap on a stopped focused
                                // view calls Settings.
                                if(GlobalUtil.alarmViewNumber==4 )
                                {
                                	if(v == mFocusVideoView ) 
	                                {
	                                    long nowTime=System.currentTimeMillis();
	                                                                
	                                    if(nowTime-upTime2<500){
	                                        toggleViewMode();
	                                        viewHandler.sendEmptyMessage(changeView);
	                                    }
	                                                                
	                                    upTime2=System.currentTimeMillis();
	                                }
	                                else
	                                {
	                                	setFocusVideoView((EyeVideoView)v);
	                                }
                                } else {
                                	if(!mFocusVideoView.isRunning()){
                                		Settings();
                                	}
	                            }
                            }
                        }
                    	// Every release stops the overlay text and ends any pan/tilt/zoom motion
                    	// this gesture began.
                    	setTextRun();
                        if (isPTZ) {
                            
                            touchControlStop();
                            isPTZ = false;
                        }
                        break;
                    
                    case MotionEvent.ACTION_MOVE:
                        boolean isRunning = mFocusVideoView.isRunning();
                        if(isRunning) {
                            if (pointerCount == 1 && !tip1) {
                                tip2 = true;
                                end = (int) event.getX();
                                endY = (int) event.getY();

                                int x = end - start;
                                int y = endY - startY;
                                // Dead zone: a move stays silent while both offsets are strictly
                                // between -10 and 10. tip2 is already set, so the gesture is
                                // locked to dragging even inside the zone.
                                if (x < 10 && x > -10 && y < 10 && y > -10) {
                                    break;
                                } else {
                                	back = false;
                                }
                                // A diagonal step picks the axis with the larger magnitude. A step
                                // beyond the threshold on one axis only picks that axis. Example
                                // with m_Long 20: x 30 and y 25 send DirectRight, while x -15 and
                                // y 40 miss every diagonal test and send DirectDown.
                                if (x >= m_Long && y >= m_Long) {
                                    if(x>=y) {
                                    	remoteControlStart(EyeRemoteCommand.DirectRight);
                                    } else {
                                    	remoteControlStart(EyeRemoteCommand.DirectDown);
                                    }
                                    isPTZ = true;
                                    // After each command the anchor moves to the current point, so
                                    // the next step is measured from there with the raised
                                    // threshold.
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if (x <= -m_Long && y <= -m_Long) {
                                    if(x<=y) {
                                    	remoteControlStart(EyeRemoteCommand.DirectLeft);
                                    } else {
                                    	remoteControlStart(EyeRemoteCommand.DirectUp);
                                    }
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if(x >= m_Long && y <= -m_Long) {
                                    if(x>=-y) {
                                    	remoteControlStart(EyeRemoteCommand.DirectRight);
                                    } else {
                                    	remoteControlStart(EyeRemoteCommand.DirectUp);
                                    }
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if(x <= -m_Long && y >= m_Long) {
                                    if(-x>y) {
                                    	remoteControlStart(EyeRemoteCommand.DirectLeft);
                                    } else {
                                    	remoteControlStart(EyeRemoteCommand.DirectDown);
                                    }
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if (x >= m_Long) {
                                    remoteControlStart(EyeRemoteCommand.DirectRight);
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if (x <= -m_Long) {
                                    remoteControlStart(EyeRemoteCommand.DirectLeft);
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if (y >= m_Long) {
                                    remoteControlStart(EyeRemoteCommand.DirectDown);
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                } else if (y <= -m_Long) {
                                    remoteControlStart(EyeRemoteCommand.DirectUp);
                                    isPTZ = true;
                                    m_Long = 20;
                            		start = end;
                            		startY = endY;
                                }
                            } else if (pointerCount > 1 && !tip2) {
                                tip1 = true;
                                back = false;
                                // Zoom in needs the distance to pass the last value plus add; zoom
                                // out needs it below the last value minus sub. Example: m_Line 200
                                // with add 0 — a distance of 205 sends ZoomIn and sets add to 10,
                                // so the next ZoomIn needs more than 215.
                                n_Line = Math.sqrt(Math.pow(
                                        (event.getX(0) - event.getX(1)), 2)
                                        + Math.pow(
                                                (event.getY(0) - event.getY(1)),
                                                2));
                                if (n_Line > (m_Line + add)) {
                                    remoteControlStart(EyeRemoteCommand.ZoomIn);
                                    isPTZ = true;
                                    m_Line = n_Line;
                                    add += 10;
                                    sub = 0;
                                } else if (n_Line < (m_Line - sub)) {
                                    remoteControlStart(EyeRemoteCommand.ZoomOut);
                                    isPTZ = true;
                                    m_Line = n_Line;
                                    sub += 10;
                                    add = 0;
                                }
                            }
                        }
                        break;
                    // A cancelled gesture is cleaned up the same way as a release, but without the
                    // tap actions.
                    case MotionEvent.ACTION_CANCEL:
                    	setTextRun();
                        if (isPTZ) {
                            
                            touchControlStop();
                            isPTZ = false;
                        }
                        break;
                    default:
                    	break;
                    }
                }
            }
            
            return true;
        }
        
        /**
         * Used only in single mode with SUPERMEYE on. Its tap toggles the view or calls Settings,
         * horizontal flings step the channel, and onDown re-arms the drag state.
         */
        GestureDetector VF_GD = new GestureDetector(new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent arg0) {
                Log.e("VF_GD", "up");
                // isMove keeps a drag from being taken as a tap. When ISPTZ is set, the tap only
                // stops the text run.
                if (!isMove) {
                    if(ISPTZ){
                        setTextRun();
                    } else {
                    	if(mFocusVideoView.isRunning()){
	                        toggleViewMode();
	                        viewHandler.sendEmptyMessage(changeView);
                    	}else{
                			Settings();
                		}
                    	setTextRun();
                    }
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent arg0) {
            }

            @Override
            public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
                    float arg2, float arg3) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent arg0) {
                Log.e("", "long Press");
            }

            @Override
            public boolean onFling(MotionEvent arg0, MotionEvent arg1,
                    float arg2, float arg3) {
                // A fling counts when the finger travels over 100 pixels horizontally and the
                // horizontal speed passed by GestureDetector is over 50 in magnitude. Moving left
                // goes to the previous channel and stops at index 0.
                if ((arg0.getX() - arg1.getX()) > 100 && (Math.abs(arg2)) > 50) {
                    ISPTZ = false;
                    Log.e("VF_GD", "fling left");
                    Log.e("last", "channel");
                    SourceIdent m_Ident = mFocusVideoView.getIndet();
                    if (m_Ident == null) {
                        return false;
                    }
                    byte channel = ((SourceIdentNet) m_Ident).getChanIndex();
                    if (channel == 0) {
                        return false;
                    }
                    requestChanSwitchFocus((byte) (channel-1), false);
                } else if((arg1.getX() - arg0.getX()) > 100
                        && (Math.abs(arg2)) > 50) {
                    ISPTZ = false;

                    // The device store is reloaded so the channel total reflects the latest stored
                    // device list.
                    EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
                    deviceMgr.loadStoreAll();
                    if (mFocusVideoView.getIndet() == null) {
                        return false;
                    }
                    EyeDeviceInfo info = deviceMgr.getDeviceInfo(mFocusVideoView.getIndet().getRecordName());
                    if (info == null) {
                        return false;
                    }
                    // The right fling looks up the device and its channel total, and stops at the
                    // last channel (total − 1).
                    int totalChannel=info.getChanTotal();
                    Log.e("VF_GD", "fling right");
                    Log.e("next", "channel");
                    SourceIdent m_Ident = mFocusVideoView.getIndet();
                    if (m_Ident == null) {
                        return false;
                    }
                    byte channel = ((SourceIdentNet) m_Ident).getChanIndex();
                    if (channel == (totalChannel-1)) {
                        return false;
                    }
                    requestChanSwitchFocus((byte) (channel+1), false);
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent arg0) {
                Log.e("VF_GD", "down");
                
                // Re-arms a drag the same way ACTION_DOWN does in grid mode, but only once an
                // earlier grid press has set downView. ISPTZ is cleared for every new gesture.
                if(GlobalUtil.CHANGEVIEW && downView!=null) {

                    if( downView.getBitmap()!=null && !endMove) {

                        isMove = false;

                        for(int i=0; i<mVideoViewSet.length; ++i) {
                            if (downView == mVideoViewSet[i]) {
                                bodyLayoutId = i;
                                Log.e("", "choice view id:"+i);
                                break;
                            }
                        }
  
                        bodyLayout[bodyLayoutId].getLocationOnScreen(location);

                        moveLayout.layout(location[0], 
                                location[1], 
                                location[0]+ bodyLayout[bodyLayoutId].getWidth(), 
                                location[1]+ bodyLayout[bodyLayoutId].getHeight());  
 
                        Bitmap moveBitmap=mVideoViewSet[(int) (bodyLayoutId)].getBitmap();

                        moveLayout.setBackgroundDrawable(new BitmapDrawable(moveBitmap));

                        beginMove = true;
                    }
                }

                ISPTZ = false;
                
                return false;
            }
        });
        
    }

	/**
	 * Portrait panel selector: 1 is pan/tilt, 2 is sound, 3 is ZL, and 4 is channel switch. All
	 * panels close and the four portrait icons reset first; then the chosen panel opens with the
	 * backdrop and its icon highlights. Any other id leaves every panel closed.
	 */
	@Override
	public void setButtonFoce(int id) {
		allNoFoce();
		channelChannel_btn.setBackgroundResource(R.drawable.btn_chuanges);
		ZL_btn.setBackgroundResource(R.drawable.btn_zl);
		Voise_buttons.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
		btn_ptzButton.setBackgroundResource(R.drawable.linear_setting);
		if (id==1){
			ptzLayout.setVisibility(View.VISIBLE);
			ptzLayout.setBackgroundResource(R.drawable.ptzback);
			btn_ptzButton.setBackgroundResource(R.drawable.btn_linear_setting_h);
		}else if(id==2){
			voiseLayout.setVisibility(View.VISIBLE);   
			voiseLayout.setBackgroundResource(R.drawable.ptzback);
            Voise_buttons.setBackgroundResource(R.drawable.dh_menu_sound_focuse);
		}else if(id==3){
			ZLLayout.setVisibility(View.VISIBLE);  
			ZLLayout.setBackgroundResource(R.drawable.ptzback);
            ZL_btn.setBackgroundResource(R.drawable.mdown_h);
		}else if(id==4){
			switchLayout.setVisibility(View.VISIBLE);   
			switchLayout.setBackgroundResource(R.drawable.ptzback);
				channelChannel_btn.setBackgroundResource(R.drawable.btn_chuange_h);
			
		}
	}

	/**
	 * Hides all four panels and turns off focusable-in-touch-mode on the portrait menu buttons. In
	 * touch mode a first tap on them then acts at once instead of only taking focus.
	 */
	@Override
	public void allNoFoce() {
		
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
	 * Resets only the landscape icons. Panel visibility is left to each landscape toggle.
	 */
	@Override
	public void allNoFoces() {
		
		changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
		ZL_btns.setBackgroundResource(R.drawable.btn_zl);
		Voise_button.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
		btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
	
	}
    
	/**
	 * Slot index of the focused view, from 0 to 8.
	 */
	@Override
	public int getFoce() {
		return FoceId;
	}
	
	/**
	 * Covers slots 0 to 3 only: true where a stream is running and has shown a frame.
	 */
	@Override
	public boolean[] allViewRun() {
		boolean[] isRun = new boolean[4];
			for(int i=0 ; i<4 ;i++)
			{
				if(mVideoViewSet[i].isRunning() && mVideoViewSet[i].getBitmap()!=null)
				{
					isRun[i]=true;
				}
			}
		return isRun;
	}
	
	/**
	 * Returns the idents of slots 0 to 3 in slot order.
	 */
	@Override
	public SourceIdent[] getIndent() {
		
		SourceIdent[] ident = new SourceIdent[4];
		for(int i = 0 ; i < 4 ; i++)
		{
			ident[i] = mVideoViewSet[i].getIndet();
		}
		return ident;
	}
	
	/**
	 * Counts calls from the slots started by requestSourceAll. When the count reaches
	 * allPlayCount, those slots are replayed together. Example: after a four-slot start the fourth
	 * call replays slots 0 to 3, and later calls pass the count and do nothing until
	 * requestSourceAll resets it.
	 */
	@Override
	public void reAllPlay() {
		allPlayIdent++;
		if(allPlayIdent==allPlayCount)
		{
			for(int i=0 ; i<allPlayCount ; i++)
			{
				EyeVideoView view = mVideoViewSet[i];
				view.rePlay();
			}
		}
	}

}

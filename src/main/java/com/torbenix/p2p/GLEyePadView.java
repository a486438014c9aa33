/*
 * Lays out up to nine live video tiles (EyeVideoGLView) in a one, four or nine tile grid and
 * routes the on-screen controls to whichever tile has focus. init must run after the layout is
 * inflated: it creates the two touch handlers, binds every button and tile, focuses tile 0,
 * applies the orientation layout and picks the start grid from GlobalUtil.viewNumber.
 * ViewTouchHandler turns touches on tiles into focus changes, grid toggles, drag-to-swap
 * (exchangePlace), pan and zoom commands and channel flings. UITouchHandler starts remote commands
 * when a button goes down and toggles recording, audio, talk, playback and panels when it comes
 * up. Status messages and focus changes reach viewHandler, which repaints the shared buttons from
 * the focused tile's state.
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

import com.video.h264.EyeVideoGLView;
import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;
import syririo.mp4.H264HeaderParser;
import syririo.mp4.Mp4Writer;

import java.io.FileOutputStream;
import java.util.LinkedList;

public class GLEyePadView extends RelativeLayout implements RecordDialog.RecordDialogCallBack,EyeVideoGLView.EyeVideoCallBack {
	
	/**
	 * Tile count; mVideoViewSet has this length, and it matches the nine-element per-tile arrays
	 * below, which are all indexed by tile position.
	 */
	public static final int EyeVideoViewTotal = 9;
	
	/**
	 * Filled in initLayout; element i belongs with bodyLayout[i], luxiangImage[i], messageText[i],
	 * isTalk[i] and isAudio[i]. Stays null until init runs, so every method that loops over it
	 * depends on init having run first.
	 */
	private EyeVideoGLView[] mVideoViewSet = null;
	/**
	 * Created lazily by Settings and reused. newRecordDialog sets it back to null so the next
	 * Settings call builds a new dialog.
	 */
	private RecordDialog mRecordDialog = null;
	private RelativeLayout ptzLayout;//////--------云台移动
	private RelativeLayout ZLLayout;//////--------变焦
	private RelativeLayout switchLayout;//-----切换
	private RelativeLayout voiseLayout;//----音量
	private LinearLayout settLayout;
	private LinearLayout settLayouts;
	
	private Button nextChannelButton ;//-------切换下一通道
	private Button one2FourButton ; //------- 单画面/多画面切换
	private Button nextGrouprButton ;//-----切换通道组
	private Button audioButton ; //-----音频关闭打开
	private Button talkButton ; //-----对讲开启关闭
	private Button helpButton ; //-----帮助
	private Button btn_group_1 ; //--------------------数字组合监控
	private Button btn_group_2 ;
	private Button btn_group_3 ;
	private Button btn_group_4 ;
	private Button btn_capture2 ; //------截图
	private TextView mText;  //--------------------	IP地址
	private Button btn_full2 ; //-------------------   全屏
	private Button btn_capture2s ; //------截图
	private Button luxiangButton;//-----录像按钮
	private Button stopOneButton;
	private Button stopAllButtons;
	/**
	 * Per-tile text views handed to each video view in initLayout. The socketErr handler and the
	 * close button hide the entry of the affected tile.
	 */
	private TextView[] luxiangImage=new TextView[9];
	private TextView [] messageText=new TextView[9];
	/**
	 * Saved talk state per tile. It is written when focus leaves a tile, because talk is switched
	 * off on the tile losing focus, and it is read by the socketFoce handler to switch talk back
	 * on for the tile that gains focus.
	 */
	private boolean[]isTalk=new boolean[9];
	/**
	 * Saved audio state per tile; it is kept the same way as isTalk.
	 */
	private boolean[]isAudio=new boolean[9];
	private int mScreenWidth = 0; 	
	private int mScreenHeight = 0;
	private Button btn_ptzButton;//-----菜单按钮
	private Button btn_ptzButtons;//-----菜单按钮 s
	
	private Button Voise_button;//   横屏音量
	private Button Voise_buttons; // 竖屏音量
	private Button ZL_btn; //竖屏 变焦
	private Button ZL_btns;// 横屏变焦
	private Button changeChannel_btns;// 横屏 切换通道
	private Button channelChannel_btn;// 竖屏 切换通道
	private Button channelConfiButton;//-----通道配置
	private Button channelConfiButtons;//-----通道配置
	private Button ycPtzButton;//云台移动 
	
	private Button btn_up ; //------------------------上
	private Button btn_down; //----------------------下
	private Button btn_left; //----------------------左
	private Button btn_right; //---------------------右
	private Button btn_zoom_add; //------------------放大
	private Button btn_zoom_sub; //------------------缩小
	private Button btn_focus_add; //------------------聚焦+
	private Button btn_focus_sub; //------------------聚焦-
	private Button btn_jujiao_add; //----------------光圈放大
	private Button btn_jujiao_sub; //----------------光圈缩小

	
	private Button closeVideoButton ;
	private Button closeVideoButtons ;
	
	private Button btn_group_move ;
	

	private LinearLayout ptzback;
	/**
	 * Container of all tiles. The drag overlay is clamped to its on-screen rectangle.
	 */
	private RelativeLayout allViewLayout = null; 
	/**
	 * Per-tile frame layouts. Their background marks the focused tile (fourview_1) and the others
	 * (fourview_0), and their screen rectangles are used for drop hit-testing.
	 */
	private RelativeLayout[] bodyLayout=new RelativeLayout[9];
	/**
	 * Rows of the grid. The third row is hidden only in four-tile mode.
	 */
	private LinearLayout[] hLayout=new LinearLayout[3]; 
	
	/**
	 * Current grid mode. mViewModeBackup is the mode that restoreViewMode returns to after a
	 * single-tile toggle.
	 */
	private ViewMode mViewMode = ViewMode.ViewFour;
	private ViewMode mViewModeBackup = ViewMode.ViewFour;
	/**
	 * Floating overlay that shows the dragged tile's last frame while a drag is in progress.
	 */
	RelativeLayout moveLayout=null;
	
	/**
	 * allPlayCount and allPlayIdent form a barrier for reAllPlay. requestSourceAll sets the count
	 * to the number of tiles it started and resets the counter to 0.
	 */
	private int allPlayCount;
	private int allPlayIdent;
	
	/**
	 * Only passes through to the superclass. Nothing is bound until init is called.
	 */
	public  GLEyePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Returns viewHandler so that callers can post the status codes declared below.
	 */
	public Handler handler(){
		return viewHandler;
	}
	/**
	 * Message codes handled by viewHandler: socketSucc marks the stream as playing, socketErr
	 * resets buttons for the failing view in msg.obj, socketFoce repaints for the focused view,
	 * and changeView refreshes tile text after a grid change.
	 */
	final int  socketSucc = 1;
	final int  socketErr = 2;
	final int  socketFoce = 3;
	final int changeView=5;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this view, so the
	 * button updates below run on that thread.
	 */
	Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what=msg.what;
			switch (what) {
			case socketSucc:
				closeVideoButton.setBackgroundResource(R.drawable.play_btn);
				closeVideoButtons.setBackgroundResource(R.drawable.play_btn);
				break;
			case socketErr:
				// socketErr compares msg.obj against each tile by reference. If it matches, the
				// shared play, audio, talk and record buttons are reset, whichever tile failed,
				// and only that tile's record indicator is hidden.
				for(int i=0;i<mVideoViewSet.length;i++){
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
			case socketFoce:
				// socketFoce repaints the shared buttons for the focused tile. If the tile is
				// running, the talk and audio states saved in isTalk and isAudio under FoceId are
				// turned back on through setTalk(true) and setAudio(true), which reconnect them on
				// the view. Otherwise every button shows its idle image.
				if(mFocusVideoView.isRunning()==true){
					closeVideoButton.setBackgroundResource(R.drawable.play_btn);
					closeVideoButtons.setBackgroundResource(R.drawable.play_btn);
					if(mFocusVideoView.isSavingVideo()){
						luxiangButton.setBackgroundResource(R.drawable.record_button_h);
					}
					else{
						luxiangButton.setBackgroundResource(R.drawable.recording_button);
					}
					if(isTalk[FoceId]){
						setTalk(true);
					}
					else{
						talkButton.setBackgroundResource(R.drawable.connect_talk);
					}
					if(isAudio[FoceId]){
						setAudio(true);
					}
					else{
						audioButton.setBackgroundResource(R.drawable.btn_voise);	
					}
				}
				else{
					closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
					closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);
					audioButton.setBackgroundResource(R.drawable.btn_voise);
					talkButton.setBackgroundResource(R.drawable.connect_talk);
					luxiangButton.setBackgroundResource(R.drawable.recording_button);
				}	
				break;
			case changeView:
				// changeView follows a grid toggle: each tile that already has a frame bitmap and
				// a text string gets setTextRun.
				for(int i=0;i<mVideoViewSet.length;i++){
					if(mVideoViewSet[i].getBitmap()!=null && mVideoViewSet[i].getTextString()!="" ){
							mVideoViewSet[i].setTextRun();
					}
				}
				
				break;
			default:
				break;				
			}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ 
	        /**  
	         * portrait 
           */  
	        Log.w("","portrait");  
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
	    } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){ 
	        /**  
	         * landscape 
           */  
	        Log.w("","landscape");  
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
	 * Drops the cached dialog so that Settings creates a new one next time.
	 */
	public void newRecordDialog(){
		mRecordDialog=null;
	}
	
	public void setInfo()
	{
		
	}
	
	public void getInfo()
	{
	}
	/**
	 * Exposes the live tile array itself, so callers share state with this view.
	 */
	public EyeVideoGLView[] getVideoView(){
		return mVideoViewSet;
	}
	/**
	 * The order matters. The handlers must exist before initButton and initLayout attach them, or
	 * the listeners would be null. initButton must come before initLayout, because initLayout ends
	 * with setFocusVideoView, whose socketFoce message repaints buttons found by initButton.
	 * setButtonFoce reads the buttons and panels bound by both methods.
	 */
	public  void init(EyePadViewCallback listener) {
		mListener = listener;
		mUITouchHandler = new UITouchHandler();
		mViewTouchHandler = new ViewTouchHandler();
		mVideoViewSet = new EyeVideoGLView[EyeVideoViewTotal];
		initButton();
		initLayout();
		// Opens the PTZ panel by default. In landscape, the orientation block below hides it
		// again.
		setButtonFoce(1);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){  
	        /**  
	         * portrait 
           */  
	        Log.w("","portrait");  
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
		else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){   
	        /**  
	         * landscape 
           */  
	        Log.w("","landscape");  
	        mText.setVisibility(View.GONE);  
	        settLayout.setVisibility(View.GONE);
	        settLayouts.setVisibility(View.VISIBLE);
	        ptzback.setVisibility(View.GONE);
	        ptzLayout.setVisibility(View.GONE);
	        ZLLayout.setVisibility(View.GONE);
	        voiseLayout.setVisibility(View.GONE);
	        switchLayout.setVisibility(View.GONE);
	   }     
		getScreenSize();
		getInfo();
		
		// viewNumber 1 starts in single-tile mode and 4 in four-tile mode. Any other value keeps
		// the field default ViewFour without applying any tile visibility. Passing full=false
		// makes the chosen mode its own backup.
		if(GlobalUtil.viewNumber==1){
			changeViewMode(ViewMode.ViewSingle, false);	
		}
		else if(GlobalUtil.viewNumber==4){
			changeViewMode(ViewMode.ViewFour, false);	
		}
	}
	
	private enum ViewMode
	{
		ViewSingle,
		ViewFour,
		ViewNine
	}
	
	/**
	 * When full is true, the previous mode is remembered so restoreViewMode can return to it. When
	 * it is false, the new mode is its own backup. Example: in ViewFour, a toggle calls
	 * changeViewMode(ViewSingle, true), so the backup becomes ViewFour; the next toggle calls
	 * restoreViewMode, which calls changeViewMode(ViewFour, false).
	 */
	private void changeViewMode( ViewMode mode, boolean full ){
		
		// backup old mode
		if ( full )
			mViewModeBackup = mViewMode;
		else
			mViewModeBackup = mode;
		mViewMode = mode;
		
		// setup video layout and visibility.
		if ( mode == ViewMode.ViewSingle )
		{
			// Single mode keeps visible only the tile that is the same object as mFocusVideoView,
			// found by reference; all three rows stay visible.
			for ( int i=0; i<mVideoViewSet.length; i++ )
			{
				if (mVideoViewSet[i] == mFocusVideoView) {
					bodyLayout[i].setVisibility(VISIBLE);
					mVideoViewSet[i].setVisibility(View.VISIBLE);
				}
				else {
					bodyLayout[i].setVisibility(View.GONE);
					mVideoViewSet[i].setVisibility(View.GONE);
				}
			}
			hLayout[0].setVisibility(View.VISIBLE);
			hLayout[1].setVisibility(View.VISIBLE);
			hLayout[2].setVisibility(View.VISIBLE);
		}
		else if ( mode == ViewMode.ViewFour )
		{
			// i runs from 0 to 4, so tiles 4 to 8 are hidden; tiles 0 to 3 are then shown.
			for ( int i=0; i<5; i++ )
			{
				bodyLayout[i+4].setVisibility(View.GONE);
				mVideoViewSet[i+4].setVisibility(View.GONE);
			}
			for ( int i=0; i<4; i++ )
			{
					bodyLayout[i].setVisibility(View.VISIBLE);
					mVideoViewSet[i].setVisibility(View.VISIBLE);
			}
			hLayout[0].setVisibility(View.VISIBLE);
			hLayout[1].setVisibility(View.VISIBLE);
			hLayout[2].setVisibility(View.GONE);
		}
		else if ( mode == ViewMode.ViewNine )
		{
			for(int i=0;i<9;i++){
				bodyLayout[i].setVisibility(View.VISIBLE);
				mVideoViewSet[i].setVisibility(View.VISIBLE);
			}
			hLayout[0].setVisibility(View.VISIBLE);
			hLayout[1].setVisibility(View.VISIBLE);
			hLayout[2].setVisibility(View.VISIBLE);
		}
	}
	
	private void restoreViewMode(){
		changeViewMode(mViewModeBackup, false);
	}
	
	private boolean isViewModeSingle(){
		return mViewMode == ViewMode.ViewSingle;
	}
	
	/**
	 * Maps the mode to a tile count of 1, 4 or 9. requestSourceAll uses it to cap how many tiles
	 * it starts.
	 */
	private int getViewModeNumber(){
		int num = 0;
		switch(mViewMode)
		{
		case ViewSingle: num = 1; 
			break;
		case ViewFour : num = 4; 
			break;
		case ViewNine : num = 9; 
			break;
		default:
			break;
		}
		return num;
	}
	
	/**
	 * Multi-tile mode zooms into the focused tile and remembers the grid. Single mode returns to
	 * the remembered grid.
	 */
	private void toggleViewMode(){
		boolean isSingle = isViewModeSingle();
		if ( !isSingle )
			changeViewMode(ViewMode.ViewSingle, true);
		else
			restoreViewMode();
	}
	
	/**
	 * Cycles the grid without a backup: single and nine both go to four, and four goes to nine.
	 */
	private void switchViewMode(){
		boolean isSingle;
		if ( mViewMode == ViewMode.ViewSingle )
			isSingle = true;
		else
			isSingle = false;
		if ( isSingle )
			changeViewMode(ViewMode.ViewFour, false);
		else if ( mViewMode == ViewMode.ViewNine )
			changeViewMode(ViewMode.ViewFour, false);
		else if ( mViewMode == ViewMode.ViewFour )
			changeViewMode(ViewMode.ViewNine, false);
	}
	
	/**
	 * Codes passed to EyePadViewCallback.onPadViewButtonClick.
	 */
	public  class ButtonId
	{
		public static final int ButtonDDns = 3;
		public static final int ButtonHelp = 1;
		public static final int ButtonSetting2 = 2;
	};
	
	private  EyePadViewCallback mListener = null;
	
	/**
	 * Supplied by the host through init. It gives this view its record database (getSqlHelper),
	 * playback requests (onChanPlay, onChanPlayAll), button notifications and keyboard hiding.
	 */
	public interface EyePadViewCallback
	{
		void onPadViewButtonClick( int button );
		
		SqlHelper getSqlHelper();
		
		SourceIdent getSettingIdent( byte channel );
		
		void onChanPlay(String recordname, int channel);
		
		void onChanPlayAll(String recordname);
		public void setSoftInputGone();
	};
	
	private  ViewTouchHandler mViewTouchHandler = null;
	
	private  UITouchHandler mUITouchHandler = null;
	
	/**
	 * Silently drops the event when init has not supplied a listener.
	 */
	private void postOnButtonClick( int what ){
		if ( mListener != null )
			mListener.onPadViewButtonClick(what);
	}
	
	private void postChanPlay(String recordname, int chanindex){
		Log.i("current:",recordname);
		if ( mListener != null )
			mListener.onChanPlay(recordname, chanindex);
	}
	private void postChanPlayAll(String recordname){
		Log.i("current:",recordname);
		if ( mListener != null )
			mListener.onChanPlayAll(recordname);
	}
	/**
	 * Does nothing without a listener. The dialog is created once. If it is not showing, it is
	 * cancelled, reloaded from the listener's SqlHelper and then shown, so that it always lists
	 * current records, and the listener then hides the soft keyboard.
	 */
	private void Settings()
	{
		if ( mListener != null )
		{
			if ( mRecordDialog == null )
				mRecordDialog = new RecordDialog(getContext(),this);
			boolean bShow = mRecordDialog.isShowing();
			if ( bShow == false )
			{
				mRecordDialog.cancel();
				SqlHelper sqlHelper = mListener.getSqlHelper();
				mRecordDialog.fetchData(sqlHelper);
				mRecordDialog.show();
				mListener.setSoftInputGone();
			}
		} 
	}
	
	@Override
	public void onRecordDialogButtonClick(int buttonId) {
		mRecordDialog.cancel();
		if ( buttonId == 16 ) {
			Settings();
		} else if ( buttonId == 17 ) {
			String record = mRecordDialog.getChoosedRecord();
			int channel = mRecordDialog.getChoosedChannel();
			postChanPlay(record, channel);
		} else if ( buttonId == 18 ) {
			String record = mRecordDialog.getChoosedRecord();
			postChanPlayAll(record);
		}
	}

	/**
	 * Portrait panel selector. It closes all four panels and resets the portrait button images,
	 * then opens one panel with its button highlighted: 1 is PTZ, 2 is volume, 3 is zoom and 4 is
	 * channel switching. Any other id leaves every panel closed.
	 */
	public void setButtonFoce(int id)
	{
		allNoFoce();
		channelChannel_btn.setBackgroundResource(R.drawable.btn_chuanges);
        ZL_btn.setBackgroundResource(R.drawable.btn_zl);
        Voise_buttons.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
        btn_ptzButton.setBackgroundResource(R.drawable.linear_setting);
		if(id==1){
			ptzLayout.setVisibility(View.VISIBLE);
			ptzLayout.setBackgroundResource(R.drawable.ptzback);
			btn_ptzButton.setBackgroundResource(R.drawable.btn_linear_setting_h);
		}
		else if(id==2){
			voiseLayout.setVisibility(View.VISIBLE);
			voiseLayout.setBackgroundResource(R.drawable.ptzback);
			Voise_buttons.setBackgroundResource(R.drawable.dh_menu_sound_focuse);
		}
		else if(id==3){
			ZLLayout.setVisibility(View.VISIBLE);
			ZLLayout.setBackgroundResource(R.drawable.ptzback);
			ZL_btn.setBackgroundResource(R.drawable.mdown_h);
		}
		else if(id==4){
			switchLayout.setVisibility(View.VISIBLE);
			switchLayout.setBackgroundResource(R.drawable.ptzback);
			channelChannel_btn.setBackgroundResource(R.drawable.btn_chuange_h);
		}
	}
	/**
	 * Also clears focusable-in-touch-mode on the four portrait buttons, so a tap on them is
	 * delivered as a touch rather than first taking focus.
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
	 * Resets only the landscape button images. Its callers hide the panels themselves.
	 */
	public void allNoFoces()
	{
		changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
		ZL_btns.setBackgroundResource(R.drawable.btn_zl);
		Voise_button.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
		btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
	}
	public int getFoce(){
	    return FoceId;
	}
	/**
	 * Covers only tiles 0 to 3. An entry is true when the tile is running and already has a frame.
	 */
	public boolean[] allViewRun(){
		boolean[]isRun=new boolean[4];
		for(int i=0;i<4;i++){
			if(mVideoViewSet[i].isRunning()==true && mVideoViewSet[i].getBitmap()!=null){
				isRun[i]=true;
			}
		}
		return isRun;
	}
	
	/**
	 * Returns the idents of tiles 0 to 3 in tile order.
	 */
	public SourceIdent[] getIndent(){
		SourceIdent[]ident=new SourceIdent[4];
		for(int i=0;i<4;i++){
			ident[i]=mVideoViewSet[i].getIndet();
		}
		return ident;
	}
	
	@Override
	public void reAllPlay() {
		allPlayIdent++;
		if ( allPlayIdent == allPlayCount ) {
			for ( int i=0; i<allPlayCount; i++ ) {
				EyeVideoGLView view = mVideoViewSet[i];
				view.rePlay();
			}
		}
	}
	
	/**
	 * Static, so it is shared by every instance of this class, and exchangePlace and the touch
	 * handlers read and write it directly.
	 */
	private static EyeVideoGLView mFocusVideoView = null;
	/**
	 * The old tile's audio and talk must be saved and switched off before the field is reassigned,
	 * because setAudio, setTalk, getAudio and getTalk always act on mFocusVideoView. On the first
	 * call it is null and this step is skipped.
	 */
	private void setFocusVideoView(EyeVideoGLView view){
		// remember the audio/talk state of the old focus view, then turn it off
		if ( mFocusVideoView != null ) {
			isAudio[FoceId] = getAudio();
			isTalk[FoceId] = getTalk();

			if ( getAudio() )
			{
				setAudio(false);
			}
			if ( getTalk() )
			{
				setTalk(false);
			}
		}

		
		mFocusVideoView = view;
		
		int viewTotal = mVideoViewSet.length;
		// Highlights the tile matching the new focus by reference and records its index in FoceId.
		// If the view is not in the set, FoceId keeps its old value.
		for ( int i = 0; i < viewTotal; i++ ) {
			if ( mFocusVideoView == mVideoViewSet[i] ) {
				FoceId=i;
				bodyLayout[i].setBackgroundResource(R.drawable.fourview_1);
				mVideoViewSet[i].setFocus(true);
			}
			else {
				bodyLayout[i].setBackgroundResource(R.drawable.fourview_0);
				mVideoViewSet[i].setFocus(false);
			}
		}

		
		// Posted rather than called, so the button repaint and the restore of saved audio and talk
		// run after this method returns.
		if(mFocusVideoView != null){
			viewHandler.sendEmptyMessage(socketFoce);
		}
	}	
	
	/**
	 * True when at least one tile is streaming. Null tiles are skipped.
	 */
	public boolean isRunning(){
		int viewTotal = mVideoViewSet.length;
		for ( int i = 0; i < viewTotal; i++ ) {
			EyeVideoGLView view = mVideoViewSet[i];
			if ( view != null && view.isRunning() )
				return true;
		}
		return false;
	}
	
	/**
	 * A null ident is ignored. The device store is reloaded and the device is looked up by record
	 * name; if it is unknown, the method returns without starting anything. The device version is
	 * copied into the ident, and the focused tile requests the main stream with mixed data, run
	 * set to true, no channel group and all-play off. This view is passed as the callback, so
	 * reAllPlay can arrive here.
	 */
	public  void requestSourceFocus(SourceIdent ident)
	{
		if ( ident != null )
		{
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			deviceMgr.loadStoreAll();
			EyeDeviceInfo info = deviceMgr.getDeviceInfo( ident.getRecordName() );
			if( info == null )
				return;
			int Version = info.getVersion();
			ident.setVersion(Version);	
			mFocusVideoView.requestSource(ident,
					OWSP_StreamType.OWSP_STREAM_MAIN
					, OWSP_StreamDataType.OWSP_MIXED_DATA, true , null , Version,false, this);
		}
	}
	
	/**
	 * Same as the single-argument form, but it targets tile id. ident must not be null and id must
	 * be 0 to 8.
	 */
	public  void requestSourceFocus(SourceIdent ident,int id)
	{
			EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
			deviceMgr.loadStoreAll();
			EyeDeviceInfo info = deviceMgr.getDeviceInfo( ident.getRecordName() );
			if( info == null )
				return;
			int Version = info.getVersion();
			ident.setVersion(Version);	
			mVideoViewSet[id].requestSource(ident,
					OWSP_StreamType.OWSP_STREAM_MAIN
					, OWSP_StreamDataType.OWSP_MIXED_DATA, true , null, Version,false, this);
		
	}
	
/**
 * Same again, but the caller chooses the run flag passed to requestSource.
 */
public  void requestSourceFocus(SourceIdent ident,int id,boolean run)
{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo( ident.getRecordName() );
		if( info == null )
			return;
		int Version = info.getVersion();
		ident.setVersion(Version);	
		mVideoViewSet[id].requestSource(ident,
				OWSP_StreamType.OWSP_STREAM_MAIN
				, OWSP_StreamDataType.OWSP_MIXED_DATA, run , null , Version,false, this);
	
}
/**
 * Set by the close button just before stopSourceFocus, which does nothing while this is null.
 */
SourceIdent m_Ident = null;
	
/**
 * Every tile is stopped first, which also ends any recording, so the new group starts from a clean
 * grid. A non-network ident plays only on the focused tile, with a fixed version of 2 and no
 * device lookup.
 */
public void requestSourceAll(SourceIdent ident)
{
	
	stopSourceAll();
	int viewNum = getViewModeNumber();
	// Guards against a mode that maps to no tile count.
	if (viewNum <= 0) return; 
	boolean isNet = ident.isNet();
	if(!isNet)
	{
		mFocusVideoView.requestSource(ident,
				OWSP_StreamType.OWSP_STREAM_MAIN
				, OWSP_StreamDataType.OWSP_MIXED_DATA, true , null, 2,false, this);
	}
	else
	{
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo( ident.getRecordName() );
		if( info == null )
			return;
		int Version = info.getVersion();
		ident.setVersion(Version);
		
		
		// The tile count is the smallest of 9, the grid count and a positive channel total.
		// Example: four-tile grid with a 16-channel device gives 4 tiles and group {1,2,3,4}. A
		// 2-channel device gives 2 tiles and group {1,2}. A channel total of 0 leaves 4.
		int chanTotal = info.getChanTotal();
		int realNum  = mVideoViewSet.length;
		if ( viewNum < realNum ) realNum = viewNum;
		if ( chanTotal > 0 && chanTotal < realNum ) realNum = chanTotal; 
		byte[]channelGroup=new byte[realNum];
		for(int i=0;i<realNum;i++){
			channelGroup[i]=(byte)(i+1);
		}
		allPlayCount = realNum;
		allPlayIdent = 0;
		
		for(int i=0;i<realNum;i++)
		{
			EyeVideoGLView view = mVideoViewSet[i];
			// Network idents are cast to SourceIdentNet, so another subclass would throw
			// ClassCastException. Each tile gets a copy with channel byte i, all tiles share the
			// same channelGroup array, and all-play is true so the reAllPlay barrier applies.
			SourceIdentNet viewIdent = SourceIdent.createSourceIdent((SourceIdentNet)ident, (byte)i);
			viewIdent.setChannelGroupIndex(channelGroup);
			view.requestSource(viewIdent,
					OWSP_StreamType.OWSP_STREAM_MAIN
					, OWSP_StreamDataType.OWSP_MIXED_DATA, true , channelGroup , Version,true, this);
		}
	}
}

/**
 * Ends any recording on the focused tile first, then switches talk off and resets the audio and
 * talk images, and only then stops the stream.
 */
public  void stopSourceFocus()
{			
	if ( m_Ident != null ) {
		if ( mFocusVideoView.isSavingVideo() ) {		
			mFocusVideoView.saveVideoEnd();
		}
		setTalk(false);
		
		audioButton.setBackgroundResource(R.drawable.btn_voise);
		talkButton.setBackgroundResource(R.drawable.connect_talk);
		mFocusVideoView.stopSource();
	}
}
/**
 * Assumes all nine tiles are bound. Each recording is ended before its stream stops.
 */
public  void stopSourceAll()
{
	int index = mVideoViewSet.length;
	for(int i=0;i<index;i++)
	{
		if ( mVideoViewSet[i].isSavingVideo() ) {
			mVideoViewSet[i].saveVideoEnd();
		}
		mVideoViewSet[i].stopSource();
	}	
}
/**
 * Acts on the focused tile only. The fling handler treats indices as running from 0 to chanTotal
 * minus 1.
 */
public void requestChanSwitchFocus(byte channelIndex, boolean subChannel)
{
	mFocusVideoView.requestChanSwitch(channelIndex, subChannel, OWSP_StreamType.OWSP_STREAM_MAIN
		, OWSP_StreamDataType.OWSP_MIXED_DATA );
}
public void requestChannelGroupSwitch(){
	EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
	deviceMgr.loadStoreAll();
	// Needs the focused tile to have an ident; the device is found by its record name.
	EyeDeviceInfo info = deviceMgr.getDeviceInfo( mFocusVideoView.getIndet().getRecordName() );
	
	if( info == null )
		return;
	int totalChannel=info.getChanTotal();
	int group=mFocusVideoView.getGroup();
	// Advances to the next group of four while channels remain. For example, from group 0 on a
	// 16-channel device the request uses src {1,2,3,4} and dst {5,6,7,8}. Otherwise it wraps back
	// to channels 1 to 4, and group goes to 0.
	if((group+1)*4<totalChannel){
		byte[]srcchannelGroup=new byte[4];
		byte[]dstchannelGroup=new byte[4];
		for(int i=0;i<srcchannelGroup.length;i++){
			srcchannelGroup[i]=(byte)(i+1+group*4);
			dstchannelGroup[i]=(byte)(srcchannelGroup[i]+4);
		}
		mFocusVideoView.requestChanGroupSwitch(srcchannelGroup, dstchannelGroup);
		// After the request, tiles 0 to 3 get matching idents (channel byte i and the new group),
		// the new group number and the running flag, without new source requests.
		for(int i=0;i<srcchannelGroup.length;i++){
			EyeVideoGLView view = mVideoViewSet[i];
			SourceIdentNet viewIdent = SourceIdent.createSourceIdent((SourceIdentNet)mFocusVideoView.getIndet(), (byte)i);
			viewIdent.setChannelGroupIndex(dstchannelGroup);
			view.setIndet(viewIdent);
			view.setGroup(group+1);
			view.setRunning(true);
		}
		
	}
	else{
		// Wrap example: with 16 channels and group 3, (3+1)*4=16 is not less than 16, so src is
		// {13,14,15,16} and dst is {1,2,3,4}.
		byte[]srcchannelGroup=new byte[4];
		byte[]dstchannelGroup=new byte[4];
		for(int i=0;i<srcchannelGroup.length;i++){
			srcchannelGroup[i]=(byte) (i+1+group*4);
			dstchannelGroup[i]=(byte) (i+1);
		}
		mFocusVideoView.requestChanGroupSwitch(srcchannelGroup, dstchannelGroup);
		for(int i=0;i<srcchannelGroup.length;i++){
			EyeVideoGLView view = mVideoViewSet[i];
			SourceIdentNet viewIdent = SourceIdent.createSourceIdent((SourceIdentNet)mFocusVideoView.getIndet(), (byte)i);
			viewIdent.setChannelGroupIndex(dstchannelGroup);
			view.setIndet(viewIdent);
			view.setGroup(0);
			view.setRunning(true);
		}
	}
}

public void nextGroup(){
}

	/**
	 * Forwards to the focused tile.
	 */
	public  void addChannelStream( byte[] addChannE, byte wDataType)
	{
		mFocusVideoView.requestAddChannelStream(addChannE, wDataType);
	}
	public  void stopChannelStream(byte videoChannel, byte audioChannel)
	{
		mFocusVideoView.requestStopChannelStream(videoChannel,audioChannel);
	}
	/**
	 * The command is sent only when the focused tile is running and has a frame. ISPTZ is set
	 * either way; onSingleTapUp reads it to decide whether a tap only refreshes text or also
	 * toggles the grid.
	 */
	private void remoteControlStart(EyeRemoteCommand cmd) {
		if(mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null)
			mFocusVideoView.remoteControlStart(cmd);
		ISPTZ = true;
	}
	/**
	 * Ends a touch-driven command, with the same running and frame check and the same ISPTZ
	 * update.
	 */
	private void touchControlStop() {
		if(mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null)
			mFocusVideoView.touchControlStop();
		ISPTZ = true;
	}
	private void setTextRun(){
			mFocusVideoView.setTextRun();
	}
	private void remoteControlStop() {
		if(mFocusVideoView.isRunning() && mFocusVideoView.getBitmap() != null)
			mFocusVideoView.remoteControlStop();
		ISPTZ = true;
	}
	/**
	 * 视频对讲
	 */
	private void setTalk(boolean talk){
		if(mFocusVideoView.setTalk(talk)){
			 talkButton.setBackgroundResource(R.drawable.two_way_talk_h);//--连接对话
		}else{  
			talkButton.setBackgroundResource(R.drawable.connect_talk); 
		}
	}
	
	private boolean getTalk(){
		return mFocusVideoView.getTalk();
	}
	
	/**
	 * 声音开启
	 */
	private void setAudio(boolean audio){
		if(mFocusVideoView.setAudio(audio)){
			 audioButton.setBackgroundResource(R.drawable.btn_voisesetting_h);
		}else{  
			audioButton.setBackgroundResource(R.drawable.btn_voise);  
		}
	}
	
	
	private boolean getAudio(){
		return mFocusVideoView.getAudio();
	}
	/**
	 * Reads the default display's metrics, stores the scaled width and height in the two screen
	 * fields and logs them.
	 */
	public void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wndMgr = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wndMgr.getDefaultDisplay();
		display.getMetrics(dm);
		float density = dm.density;
		mScreenWidth = (int) (dm.widthPixels * density);
		mScreenHeight = (int) (dm.heightPixels * density + 1.0f);
		Log.e("", "screenWidth is:" + mScreenWidth + "screenHeight"+ mScreenHeight);
	}
	/**
	 * True only when external storage is mounted; otherwise a toast is shown and the caller skips
	 * the save.
	 */
	private   boolean detectSDCard() {
		boolean flag = false;
		String state = Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			flag = true;
		} else {
			Toast.makeText(this.getContext(),R.string.nosdcard, Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}
	
	/**
	 * mUITouchHandler must already exist. Most buttons get touch listeners, so down and up are
	 * handled separately; the help button gets a click listener. The GlobalUtil flags hide
	 * optional controls: OVSITalkAUDIO hides the back3 and back3s containers, OVSITalkONLY hides
	 * the talk button, OVSIChannelConfig hides back6 and back6s, and OVSCHANGE hides back5 and
	 * back5s.
	 */
	private void initButton()
	{
		one2FourButton = (Button) findViewById(R.id.Picture_switching);
		one2FourButton.setOnTouchListener(mUITouchHandler);
		nextChannelButton = (Button) findViewById(R.id.Switching_channel);
		nextChannelButton.setOnTouchListener(mUITouchHandler);
		nextGrouprButton = (Button) findViewById(R.id.Packet_switching);
		nextGrouprButton.setOnTouchListener(mUITouchHandler);
		audioButton = (Button) findViewById(R.id.live_voise);
		audioButton.setOnTouchListener(mUITouchHandler);
		talkButton = (Button) findViewById(R.id.two_way_intercom);
		talkButton.setOnTouchListener(mUITouchHandler);
		helpButton = (Button) findViewById(R.id.btn_linear_help);
		helpButton.setOnClickListener(mUITouchHandler);
		btn_group_1 = (Button) findViewById(R.id.btn_number_1);
		btn_group_1.setOnTouchListener(mUITouchHandler);
		btn_group_2 = (Button) findViewById(R.id.btn_number_2);
		btn_group_2.setOnTouchListener(mUITouchHandler);
		btn_group_3 = (Button) findViewById(R.id.btn_number_3);
		btn_group_3.setOnTouchListener(mUITouchHandler);
		btn_group_4 = (Button) findViewById(R.id.btn_number_4);
		btn_group_4.setOnTouchListener(mUITouchHandler);
		btn_capture2 = (Button) findViewById(R.id.btn_linear_capture2);
		btn_capture2.setOnTouchListener(mUITouchHandler);
		mText = (TextView) findViewById(R.id.ip_text);
		btn_full2 = (Button) findViewById(R.id.btn_linear_full2);
		btn_full2.setOnTouchListener(mUITouchHandler);
		luxiangButton = (Button) findViewById(R.id.record_button);
		luxiangButton.setOnTouchListener(mUITouchHandler);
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
		Voise_buttons = (Button) findViewById(R.id.ConnectButton0ne);
		Voise_buttons.setOnTouchListener(mUITouchHandler);
		if(!GlobalUtil.OVSITalkAUDIO){
			RelativeLayout talkLayout = (RelativeLayout) findViewById(R.id.back3);
			RelativeLayout talkLayouts = (RelativeLayout) findViewById(R.id.back3s);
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
		changeChannel_btns = (Button) findViewById(R.id.qh_btn);
		changeChannel_btns.setOnTouchListener(mUITouchHandler);
		channelChannel_btn = (Button) findViewById(R.id.ConnectButtonfour);
		channelChannel_btn.setOnTouchListener(mUITouchHandler);
		channelConfiButton = (Button) findViewById(R.id.btn_linear_add);
		channelConfiButton.setOnTouchListener(mUITouchHandler);
		channelConfiButtons = (Button) findViewById(R.id.btn_linear_adds);
		channelConfiButtons.setOnTouchListener(mUITouchHandler);
		if(!GlobalUtil.OVSIChannelConfig){
			RelativeLayout configLayout = (RelativeLayout) findViewById(R.id.back6);
			RelativeLayout configLayouts = (RelativeLayout) findViewById(R.id.back6s);
			configLayout.setVisibility(View.GONE);
			configLayouts.setVisibility(View.GONE);
		}
		if(!GlobalUtil.OVSCHANGE){
			((RelativeLayout) findViewById(R.id.back5)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.back5s)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tiles are bound before their indicators and before bodyLayout. bodyLayout must be filled
	 * before the final setFocusVideoView, which sets its backgrounds. setContext(this) hands each
	 * tile this pad.
	 */
	private void initLayout()
	{
		ptzLayout = (RelativeLayout) findViewById(R.id.midle);
		ptzLayout.setOnClickListener(mUITouchHandler);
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
		mVideoViewSet[0] = (EyeVideoGLView) findViewById(R.id.p2p_suf1);
		mVideoViewSet[1] = (EyeVideoGLView) findViewById(R.id.p2p_suf2);
		mVideoViewSet[2] = (EyeVideoGLView) findViewById(R.id.p2p_suf3);
		mVideoViewSet[3] = (EyeVideoGLView) findViewById(R.id.p2p_suf4);
		mVideoViewSet[4] = (EyeVideoGLView) findViewById(R.id.p2p_suf5);
		mVideoViewSet[5] = (EyeVideoGLView) findViewById(R.id.p2p_suf6);
		mVideoViewSet[6] = (EyeVideoGLView) findViewById(R.id.p2p_suf7);
		mVideoViewSet[7] = (EyeVideoGLView) findViewById(R.id.p2p_suf8);
		mVideoViewSet[8] = (EyeVideoGLView) findViewById(R.id.p2p_suf9);
		allViewLayout = (RelativeLayout) findViewById(R.id.video);
		moveLayout = (RelativeLayout) findViewById(R.id.blog_myinfo_llAttention);
		messageText[0] = (TextView) findViewById(R.id.help_msg1);
		messageText[1] = (TextView) findViewById(R.id.help_msg2);
		messageText[2] = (TextView) findViewById(R.id.help_msg3);
		messageText[3] = (TextView) findViewById(R.id.help_msg4);
		messageText[4] = (TextView) findViewById(R.id.help_msg5);
		messageText[5] = (TextView) findViewById(R.id.help_msg6);
		messageText[6] = (TextView) findViewById(R.id.help_msg7);
		messageText[7] = (TextView) findViewById(R.id.help_msg8);
		messageText[8] = (TextView) findViewById(R.id.help_msg9);
		luxiangImage[0] = (TextView) findViewById(R.id.Luxiangyi);
		luxiangImage[1] = (TextView) findViewById(R.id.Luxianger);
		luxiangImage[2] = (TextView) findViewById(R.id.Luxiangsan);
		luxiangImage[3] = (TextView) findViewById(R.id.Luxiangsi);
		luxiangImage[4] = (TextView) findViewById(R.id.Luxiangwu);
		luxiangImage[5] = (TextView) findViewById(R.id.Luxiangliu);
		luxiangImage[6] = (TextView) findViewById(R.id.Luxiangqi);
		luxiangImage[7] = (TextView) findViewById(R.id.Luxiangba);
		luxiangImage[8] = (TextView) findViewById(R.id.Luxiangjiu);
		for(int i=0;i<9;i++){
			mVideoViewSet[i].setLuxiangImage(luxiangImage[i]);
			mVideoViewSet[i].setMessageText(messageText[i]);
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
		for(int i=0;i<9;i++){
			mVideoViewSet[i].setOnTouchListener(mViewTouchHandler);
			mVideoViewSet[i].setContext(this);
		}
		setFocusVideoView(mVideoViewSet[0]);
	}
	
	// swaps the whole playing state of the dragged view with the view under the drop point
	private void exchangePlace(RelativeLayout keyDownView, int[] mlocation, int[] mpoint, int ViewId)
	{
		// The drag had hidden the source tile; it is shown again whether or not a swap happens.
		keyDownView.setVisibility(View.VISIBLE);
		boolean isAudio = false;
		boolean isTalk = false;
		boolean isAudioi = false;
		boolean isTalki = false;
		boolean isMove = false;
		int toId = 0;
		// Hit test: the drop point must lie strictly inside a tile's screen rectangle, with edges
		// excluded, and the dragged tile itself is skipped. Only the first match swaps. If no tile
		// matches, nothing changes and focus stays put.
		for(int i=0;i<mVideoViewSet.length;i++){
			int[] location = new int[2];
			bodyLayout[i].getLocationOnScreen(location);
			int width = bodyLayout[i].getWidth();
			int height = bodyLayout[i].getHeight();
			if(mpoint[0] <= location[0] || mpoint[0] >= location[0]+width || mpoint[1] <= location[1]
					|| mpoint[1] >= location[1]+height || i == ViewId){
				continue;
			}
			// The dragged tile is the focused one, because a drag starts only from it, so its live
			// audio state is current. The target's state lives in the saved arrays, since talk and
			// audio were switched off when it lost focus.
			isAudio = mVideoViewSet[ViewId].getAudio();
			isTalk = mVideoViewSet[ViewId].isTalk;
			isAudioi = this.isAudio[i];
			isTalki = this.isTalk[i];
			// Callbacks are swapped, then every field of the dragged tile is copied into locals
			// before setAllInfo overwrites it; without the copies the target would receive its own
			// values back.
			EyeSourceMgr.EyeSourceCallBack aSourceCallBack = mVideoViewSet[ViewId].getEyeSourceCallBack();
			EyeSourceMgr.EyeSourceCallBack bSourceCallBack = mVideoViewSet[i].getEyeSourceCallBack();
			mVideoViewSet[ViewId].SetEyeSourceCallBack(bSourceCallBack);
			mVideoViewSet[i].SetEyeSourceCallBack(aSourceCallBack);
			int Version = mVideoViewSet[ViewId].Version;
			int MaxConnRetry = mVideoViewSet[ViewId].MaxConnRetry;
			byte[] channelGroup = mVideoViewSet[ViewId].channelGroup;
			GLEyePadView activity = mVideoViewSet[ViewId].activity;
			String RceordfilePath = mVideoViewSet[ViewId].RceordfilePath;
			Bitmap mBitmap = mVideoViewSet[ViewId].mBitmap;
			boolean allPlay = mVideoViewSet[ViewId].allPlay;
			EyeVideoGLView.EyeVideoCallBack listener = mVideoViewSet[ViewId].listener;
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
			Log.e("","change view id:"+ViewId+"<--->"+i);
			break;
		}
		// Focus follows the moved content to toId. FoceId and the highlight are set directly
		// rather than through setFocusVideoView, so the saved flags are swapped by hand. Both
		// tiles are then switched off, and socketFoce turns the saved state back on. Example: drag
		// tile 0 with audio on onto tile 2; isAudio[2] becomes true, both tiles go silent, and
		// socketFoce calls setAudio(true) on tile 2.
		if(isMove){
			mFocusVideoView = mVideoViewSet[toId];
			int viewTotal = mVideoViewSet.length;
			for(int ii=0;ii<viewTotal;ii++){
				if(mFocusVideoView == mVideoViewSet[ii]){
					FoceId = ii;
					bodyLayout[ii].setBackgroundResource(R.drawable.fourview_1);
				}
				else{
					bodyLayout[ii].setBackgroundResource(R.drawable.fourview_0);
				}
			}
			this.isAudio[ViewId] = isAudioi;
			this.isTalk[ViewId] = isTalki;
			this.isAudio[toId] = isAudio;
			this.isTalk[toId] = isTalk;
			mVideoViewSet[ViewId].setAudio(false);
			mVideoViewSet[ViewId].setTalk(false);
			mVideoViewSet[toId].setAudio(false);
			mVideoViewSet[toId].setTalk(false);
			if(mFocusVideoView != null){
				viewHandler.sendEmptyMessage(socketFoce);
			}
		}
	}
	
	/**
	 * Keeps per-gesture state across the down, move and up events of one touch on any tile; a
	 * single instance serves all nine tiles.
	 */
	private class ViewTouchHandler implements View.OnTouchListener {

		/**
		 * beginMove is set once a drag is prepared on down, and endMove once the finger lifts;
		 * moves outside that window are ignored.
		 */
		boolean beginMove = false;
		boolean endMove = false;
		/**
		 * Raw screen position of the last move. On up it becomes the drop point passed to
		 * exchangePlace.
		 */
		int lastX;
		int lastY;
		int bodyLayoutId;
		/**
		 * Single-finger pan positions in view coordinates. start and startY are moved to the end
		 * point after each command, so the next command measures from there.
		 */
		public int start=0;
		public int end=0;
		
		public int startY=0;
		public int endY=0;	
		public int pointerCount =0;
		
		/**
		 * Finger distance for pinch zoom: m_Line is the reference and n_Line the current value.
		 */
		public double m_Line = 0;
		public double n_Line = 0;
		
		/**
		 * Stays true while a single-finger touch can still count as a tap; any pan or pinch clears
		 * it.
		 */
		public boolean back=true;
		/**
		 * m_Long is the pan threshold: 0 for the first command after down and 20 after that. sub
		 * and add widen the pinch threshold in 10-pixel steps.
		 */
		public int m_Long =0;
		public int sub = 0;
		public int add = 0;
		
		/**
		 * isMove is true once the overlay has actually moved, which makes up perform a swap
		 * instead of a tap. tip1 and tip2 lock a gesture to pinch or pan, respectively, once it
		 * has begun.
		 */
		boolean isMove = false;
		boolean tip1=false;
		boolean tip2=false;
		EyeVideoGLView downView = null;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean isSingle = isViewModeSingle();
			if (!isSingle)
			{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // 手指压下屏幕
					// A drag can start only from the focused tile, with CHANGEVIEW on and a frame
					// present; a touch on another tile leaves downView untouched, so up just
					// focuses it. The overlay is placed over the tile with the tile's current
					// frame but stays hidden until the first move.
					if(GlobalUtil.CHANGEVIEW==true && v == mFocusVideoView && ((EyeVideoGLView)v).getBitmap()!=null ){
						downView = (EyeVideoGLView) v;
						beginMove = false;
						endMove = false;
					if(GlobalUtil.CHANGEVIEW==true && downView.getBitmap()!=null && endMove==false ){
						isMove = false;

						for(int i=0;i<mVideoViewSet.length;i++){
							if(downView==mVideoViewSet[i]){
								bodyLayoutId = i;
								Log.e("","choice view id:"+i);
								break;
							}
						}
						bodyLayout[bodyLayoutId].getLocationOnScreen(location);
						moveLayout.layout(location[0], location[1], location[0]+bodyLayout[bodyLayoutId].getWidth(), location[1]+bodyLayout[bodyLayoutId].getHeight());
						moveBitmap = mVideoViewSet[bodyLayoutId].getBitmap();
						moveLayout.setBackgroundDrawable(new BitmapDrawable(moveBitmap));
						moveLayout.setMinimumWidth(mVideoViewSet[bodyLayoutId].getWidth());
						moveLayout.setMinimumHeight(mVideoViewSet[bodyLayoutId].getHeight());
						beginMove = true;
					}

					}
					break;
				// After a drag, the swap uses the last raw position. Otherwise this is a tap: a
				// second tap on the running focused tile within 500 ms toggles the grid (for
				// example, ups at 1000 and 1300 ms differ by 300); a tap on a stopped focused tile
				// opens the record dialog; a tap on any other tile focuses it.
				case MotionEvent.ACTION_UP:
					Log.e("up","up");
					endMove = true;
					if(isMove == true){
						if(moveLayout!=null){
							int[]point ={lastX , lastY};
							exchangePlace(bodyLayout[bodyLayoutId], location, point,bodyLayoutId);
							if(moveLayout.getVisibility() == View.VISIBLE){
								moveLayout.setVisibility(View.INVISIBLE);
							}
							isMove = false;
						}
					}
					else{
						if(moveLayout!=null && moveLayout.getVisibility() == View.VISIBLE){
							moveLayout.setVisibility(View.INVISIBLE);
						}
						// bodyLayoutId is left over from the last drag start; it is 0 before any
						// drag.
						if(bodyLayout[bodyLayoutId].getVisibility() == View.INVISIBLE ){
							bodyLayout[bodyLayoutId].setVisibility(View.VISIBLE);
						}
						if( v == mFocusVideoView ){
							if(mFocusVideoView.isRunning()){
								long nowTime = System.currentTimeMillis();
								if(nowTime-upTime < 500){
									toggleViewMode();
									viewHandler.sendEmptyMessage(changeView);
								}
								// Updated on every tap of the running focused tile, so a third tap
								// is compared with the second.
								upTime=System.currentTimeMillis();
							}
							else{
								Settings();
							}
						}
						else{
							setFocusVideoView( (EyeVideoGLView) v );	
						}
					}
					
					break;
				case MotionEvent.ACTION_MOVE:
					// The overlay moves by the raw delta and is clamped to allViewLayout while
					// keeping its size. Example: container at x=0 with width 800, overlay width
					// 400, computed left of -30 gives left 0 and right 400. The source tile is
					// hidden while its overlay is shown.
					if(GlobalUtil.CHANGEVIEW==true &&((EyeVideoGLView)v).getBitmap()!=null && beginMove && endMove==false && moveLayout!=null){
						
						int dx = (int) event.getRawX() - lastX;
						int dy = (int) event.getRawY() - lastY;
						int left = moveLayout.getLeft() + dx;
						int top = moveLayout.getTop() + dy;
						int right = moveLayout.getRight() + dx;
						int bottom = moveLayout.getBottom() + dy;
						allViewLayout.getLocationOnScreen(videoViewLoc);
						if(left<videoViewLoc[0]){
							left=videoViewLoc[0];
							right=left+moveLayout.getWidth();
						}
						if(right>(videoViewLoc[0]+allViewLayout.getWidth())){
							right =videoViewLoc[0]+allViewLayout.getWidth() ;
							left=right-moveLayout.getWidth();
						}
						if(top<videoViewLoc[1]){
							top =videoViewLoc[1] ;
							bottom=top+moveLayout.getHeight();
						}
						if(bottom>(videoViewLoc[1]+allViewLayout.getHeight())){
							bottom=videoViewLoc[1]+allViewLayout.getHeight();
							top = bottom-moveLayout.getHeight();
						}
						if(bodyLayout[bodyLayoutId].getVisibility() == View.VISIBLE){
							bodyLayout[bodyLayoutId].setVisibility(View.INVISIBLE);
						}
						if(moveLayout.getVisibility()!=View.VISIBLE){
							moveLayout.setVisibility(View.VISIBLE);
						}
						
						
						moveLayout.layout(left, top, right, bottom);
						lastX = (int) event.getRawX();
						lastY = (int) event.getRawY();
						isMove = true;
					}
					break;

				default:
					break;
				}
			}
			else  
			{//此处为全屏
				// Single-tile mode. With SUPERMEYE, a one-finger touch goes only to the gesture
				// detector; anything else uses the manual pan and pinch code below.
				pointerCount = event.getPointerCount();
				if(pointerCount==1 && (GlobalUtil.SUPERMEYE)){
					VF_GD.onTouchEvent(event);
				}
				else{
					switch (event.getAction() ) {
						case MotionEvent.ACTION_DOWN: // 手指压下屏幕
							// A new touch clears ISPTZ, both gesture locks and the thresholds. One
							// finger records the pan origin and may still be a tap; two fingers
							// record the starting distance.
							ISPTZ = false;
							tip1=false;
							tip2=false;
							if(pointerCount==1){
								start = (int)event.getX();
								
								startY=(int)event.getY();
								back=true;
							}
							else if(pointerCount>1){
								m_Line =Math.sqrt(Math.pow(event.getX(0)-event.getX(1), 2)+ Math.pow(event.getY(0)-event.getY(1),2));
								back=false;
							}
							m_Long = 0;
							sub = 0;
							add = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							if(mFocusVideoView.isRunning()){
								// Pan, ignored while the focused tile is stopped. Setting tip2
								// blocks a pinch for the rest of the gesture. Movement inside 10
								// pixels on both axes is ignored; diagonal moves pick the larger
								// axis. Example: the first step x=15, y=3 with threshold 0 sends
								// DirectRight. Later, x=12, y=25 with threshold 20 sends
								// DirectDown.
								if(pointerCount==1 && tip1==false){
									tip2=true;
									end = (int)event.getX();
									
									endY = (int)event.getY();
									int x = end - start;
									int y = endY - startY;
									if(x<10 && x> -10 && y<10 &&y > -10){
										break;
									}
									back=false;
									if(x>=m_Long && y>=m_Long){
										if(x >= y ){
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectRight);
										}else{
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectDown);
										}
										m_Long=20;
										start = end;
										startY = endY;
									}else if(x<=-m_Long && y<=-m_Long){
										if(x <= y ){
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectLeft);
										}else{
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectUp);
										}
										m_Long=20;
										start = end;
										startY = endY;
									}else if(x>=m_Long && y<=-m_Long){
										if(x >= -y ){
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectRight);
										}else{
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectUp);
										}
										m_Long=20;
										start = end;
										startY = endY;
									}else if(x<=-m_Long && y>=m_Long){
										if(-x > y ){
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectLeft);
										}else{
											GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectDown);
										}
										m_Long=20;
										start = end;
										startY = endY;
									}else if(x>=m_Long){
										GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectRight);
										m_Long=20;
										start = end;
										startY = endY;
									}else if(x<=-m_Long){
										GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectLeft);
										m_Long=20;
										start = end;
										startY = endY;
									}else if(y>=m_Long){
										GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectDown);
										m_Long=20;
										start = end;
										startY = endY;
									}else if(y<=-m_Long){
										GLEyePadView.this.remoteControlStart(EyeRemoteCommand.DirectUp);
										m_Long=20;
										start = end;
										startY = endY;
									}
									
			    				break;
			    			} else if(pointerCount>1 && tip2==false) {
			    					tip1=true;
			    					back=false;
			    					n_Line = Math.sqrt(Math.pow(event.getX(0)-event.getX(1), 2)
			    						+ Math.pow(event.getY(0)-event.getY(1), 2));
			    					if(n_Line > (m_Line+add)){
			    						remoteControlStart(EyeRemoteCommand.ZoomIn);
			    						m_Line = n_Line;
			    						add+=10;
			    						sub =0;
			    					}
			    					else if(n_Line < (m_Line-sub)){
			    						remoteControlStart(EyeRemoteCommand.ZoomOut);
			    						m_Line = n_Line;
			    						sub += 10;
			    						add =0;
			    					}	
								} 
							}
							break;
						// A tap, meaning one finger and no pan: with viewNumber 4 it double-taps
						// or refocuses as in grid mode; otherwise a stopped focused tile opens the
						// record dialog. Text is refreshed and any running touch command is ended
						// either way.
						case MotionEvent.ACTION_UP:
							if(back==true && pointerCount==1){
								back=false;
								if(GlobalUtil.viewNumber==4){
				    				if( v == mFocusVideoView )
				    				{
			    					long nowTime = System.currentTimeMillis();
			    					if(nowTime-upTime2 < 500){
			    						toggleViewMode();
										viewHandler.sendEmptyMessage(changeView);
			    					}
			    					upTime2=System.currentTimeMillis();
				    				}
				    				else
				    				{
				    					setFocusVideoView( (EyeVideoGLView) v);
				    				}
								}
								else if(!mFocusVideoView.isRunning()){
									Settings();
								}
							}
							setTextRun();
							touchControlStop();
							break;
						// A cancelled gesture also ends the running touch command, so the camera
						// does not keep moving.
						case MotionEvent.ACTION_CANCEL:
							setTextRun();
							touchControlStop();
							break;
						default:
							break;
					}
				}
			}
				// Consuming every event keeps the move and up events of the gesture coming to this
				// listener.
				return true;
		}
		/**
		 * location holds the dragged tile's screen position. videoViewLoc is scratch space for the
		 * container position during clamping.
		 */
		public int[]location = new int[2];	
		public int[]videoViewLoc = new int[2];
		/**
		 * Separate double-tap timestamps for grid mode and for the single-tile tap path.
		 */
		long upTime=0;
		long upTime2=0;
		Bitmap moveBitmap=null;

		/**
		 * Used only in single-tile mode with SUPERMEYE; it replaces the manual pan code with taps
		 * and flings.
		 */
		GestureDetector VF_GD=new GestureDetector(new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent arg0) {
				Log.e("VF_GD", "up");
				if(isMove == false){
					if(GLEyePadView.this.ISPTZ)
						setTextRun();
					else{
						if(mFocusVideoView.isRunning()){
						toggleViewMode();
							viewHandler.sendEmptyMessage(changeView);
						}
						else
							Settings();
						setTextRun();
					}


				}
				return false;
			}
			@Override
			public void onShowPress(MotionEvent arg0) {
				return;
				
			}
			@Override
			public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
					float arg2, float arg3) {
				return false;
			}
			@Override
			public void onLongPress(MotionEvent arg0) {
				Log.e("", "long Press");
			return ;
			}
			@Override
			public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
					float arg3) {
				// A left fling needs more than 100 pixels of travel and horizontal speed above 50.
				// It moves to the previous channel unless already at 0. Example: channel 3 goes to
				// 2.
				if((arg0.getX()-arg1.getX() > 100)&&(Math.abs(arg2)>50)){
					GLEyePadView.this.ISPTZ = false;
					Log.e("VF_GD", "fling left");
						Log.e("last","channel");
						SourceIdent m_Ident = mFocusVideoView.getIndet();
						if(m_Ident != null){
							byte channel = ((SourceIdentNet)m_Ident).getChanIndex();
							if(channel != 0){
								channel--;
								GLEyePadView.this.requestChanSwitchFocus(channel, false);
							}
						}			    		
				}else if((arg1.getX()-arg0.getX() > 100)&&(Math.abs(arg2)>50)){
					GLEyePadView.this.ISPTZ = false;
					EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
					deviceMgr.loadStoreAll();
					if( mFocusVideoView.getIndet() == null )
						return false;
					EyeDeviceInfo info = deviceMgr.getDeviceInfo( mFocusVideoView.getIndet().getRecordName() );
					if( info == null )
						return false;
					int totalChannel = info.getChanTotal();
					Log.e("VF_GD", "fling right");
						Log.e("next","channel");
						SourceIdent m_Ident = mFocusVideoView.getIndet();
						if(m_Ident != null){
							byte channel = ((SourceIdentNet)m_Ident).getChanIndex();
							if(channel != totalChannel-1){
								channel++;
								GLEyePadView.this.requestChanSwitchFocus(channel, false);
							}
						}
				}
				return false;
			}
			@Override
			public boolean onDown(MotionEvent arg0) {
				Log.e("VF_GD", "down");
				if(GlobalUtil.CHANGEVIEW==true && downView!=null && downView.getBitmap()!=null && endMove==false){
					isMove = false;
					for(int i=0;i<mVideoViewSet.length;i++){
						if(downView==mVideoViewSet[i]){
							bodyLayoutId = i;
							Log.e("","choice view id:"+i);
							break;
						}
					}
					bodyLayout[bodyLayoutId].getLocationOnScreen(location);
					moveLayout.layout(location[0], location[1], location[0]+bodyLayout[bodyLayoutId].getWidth(), location[1]+bodyLayout[bodyLayoutId].getHeight());
					Bitmap moveBitmap = mVideoViewSet[bodyLayoutId].getBitmap();
					moveLayout.setBackgroundDrawable(new BitmapDrawable(moveBitmap));
					beginMove = true;
				}
				GLEyePadView.this.ISPTZ = false;
				return false;
			}
		} );
	}
	
	/**
	 * Set by each remote command start and stop, and cleared at the start of a touch or fling;
	 * read by onSingleTapUp.
	 */
	boolean ISPTZ = false;

	/**
	 * Index of the focused tile in mVideoViewSet; 0 until setFocusVideoView runs.
	 */
	private int FoceId =0;
	
	/**
	 * Serves every control button: the help button through clicks, and the rest through separate
	 * down and up handling.
	 */
	private class UITouchHandler implements View.OnClickListener
	, View.OnTouchListener
	{
		@Override
		public void onClick(View v) {
			// Help clicks are posted to the listener as ButtonHelp.
			if(v!=ptzback){
			if(v == helpButton) {
				postOnButtonClick( ButtonId.ButtonHelp );
			} else if ( v == helpButton ) {
				postOnButtonClick( ButtonId.ButtonDDns );
			}
			}
		}
		
		public boolean onTouch(View v, MotionEvent event) {
				int event_id = event.getAction(); 
			switch( event_id ) {
				case MotionEvent.ACTION_DOWN: 
					downAction(v); 
					break; 
				case MotionEvent.ACTION_UP: 
					upAction(v); 
					break; 
				default:
					
					break;
			}
			// Returning false lets the button's own press handling continue after these actions.
			return false; 
		}
		/**
		 * The group buttons switch the focused tile to channels 0 to 3 with subChannel true.
		 * Direction and lens buttons only choose a command here; it starts on down and runs until
		 * upAction calls remoteControlStop.
		 */
		private void downAction(View v) {

			EyeRemoteCommand cmd = EyeRemoteCommand.Unknown;
			// switch channel
			if ( v == btn_group_1 ) {
				requestChanSwitchFocus((byte)0, true);
			} else if ( v == btn_group_2 ) {
				requestChanSwitchFocus((byte)1, true);
			} else if ( v == btn_group_3 ) {
				requestChanSwitchFocus((byte)2, true);
			} else if ( v == btn_group_4 ){
				requestChanSwitchFocus((byte)3, true);
			}
			// direction
			else 
				if (v == btn_up) {
					Log.w("","上");
					cmd = EyeRemoteCommand.DirectUp;
				} else if (v == btn_down) {
					Log.w("","下");
					cmd = EyeRemoteCommand.DirectDown;
				} else if (v == btn_left) {
					Log.w("","左");
					cmd = EyeRemoteCommand.DirectLeft;
				} else if (v == btn_right) {
					Log.w("","右");
					cmd = EyeRemoteCommand.DirectRight;
				} else if (v == btn_jujiao_add) {
					Log.i("","光圈放大");
					cmd = EyeRemoteCommand.ApertureInc;
				} else if (v == btn_jujiao_sub) {
					Log.i("","光圈缩小");
					cmd = EyeRemoteCommand.ApertureDec;
				} else if (v == btn_focus_add) {
					Log.i("","聚焦+");
					cmd = EyeRemoteCommand.FocusInc;
				} else if (v == btn_focus_sub) {
					Log.i("","聚焦-");
					cmd = EyeRemoteCommand.FocusDec;
				} else if (v == btn_zoom_add) {
					Log.i("","放大");
					cmd = EyeRemoteCommand.ZoomIn;
				} else if (v == btn_zoom_sub) {
					Log.i("","缩小");
					cmd = EyeRemoteCommand.ZoomOut ;
				}else if (v == btn_full2) {
					toggleViewMode();
					viewHandler.sendEmptyMessage(changeView);
				}					
					else if(v== btn_capture2){///截图
						// A snapshot needs a frame on the focused tile and mounted storage;
						// otherwise nothing is saved.
						if(mFocusVideoView.getBitmap()!=null){
							boolean exist = detectSDCard();
							if(!exist){
									
							}else{
							mFocusVideoView.saveImage();
							}
						}
					}
					else if(v== btn_capture2 ){
						if(mFocusVideoView.getBitmap()!=null){
							boolean exist = detectSDCard();
							if(!exist){
									
							}else{
							mFocusVideoView.saveImage();
							}
						}
					}
					// Unknown means the pressed button has no remote command, so nothing is sent.
					if (cmd != EyeRemoteCommand.Unknown) {
						remoteControlStart( cmd );
					
				}
		}
		private void upAction(View v) {
			if ( v == btn_capture2 ) {
				
			}else if ( v == btn_capture2s ) {
				
     		}else if ( v == luxiangButton) {////---录像按钮
     			Log.i("videoButton","Touch");
     			// Recording toggles only with mounted storage and a running focused tile; starting
     			// also needs a frame. Exceptions are printed instead of reaching the touch
     			// pipeline.
     			boolean exist = detectSDCard();
     			if(!exist){
     			}
     			else{			
				try {
					if (mFocusVideoView.isRunning() == true) {
						if (mFocusVideoView.isSavingVideo()!=true  && mFocusVideoView.getBitmap()!=null) {
							mFocusVideoView.saveVideoBegin();
							luxiangButton.setBackgroundResource(R.drawable.record_button_h);
						} else  if (mFocusVideoView.isSavingVideo()==true) {
							mFocusVideoView.saveVideoEnd();
							luxiangButton.setBackgroundResource(R.drawable.recording_button);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
     			}
     		}else if(v == closeVideoButton || v == closeVideoButtons ){//----停止播放按钮
					// The ident is kept in m_Ident so stopSourceFocus proceeds, then written back
					// onto the tile, so the replay branch can later pass getIndet() to
					// requestSourceFocus.
					if (mFocusVideoView.isRunning() == true) {
						closeVideoButton.setBackgroundResource(R.drawable.btn_close_video);
						closeVideoButtons.setBackgroundResource(R.drawable.btn_close_video);
						luxiangImage[FoceId].setVisibility(View.GONE);
						luxiangButton.setBackgroundResource(R.drawable.btn_record_button);
						Log.e("close","video");
						m_Ident = mFocusVideoView.getIndet();
						stopSourceFocus();
						mFocusVideoView.setIndet(m_Ident);
					}else{
						Log.e("rePlay","video");
						requestSourceFocus(mFocusVideoView.getIndet());
					}
				}else if (v == one2FourButton){
					toggleViewMode();
					viewHandler.sendEmptyMessage(changeView);
				}else if (v == nextChannelButton) {
						Log.i("next","channel");
						SourceIdent m_Ident = mFocusVideoView.getIndet();
						if(m_Ident == null){
							return;
						}
						// The ident is assumed to be a SourceIdentNet. The channel index is
						// advanced by one.
						byte channel = ((SourceIdentNet)m_Ident).getChanIndex();
						
						channel++;
						requestChanSwitchFocus((byte)channel, false);
				}
				
				else if (v == nextGrouprButton) {
					Log.i("next","nextGroup");
					nextGroup();
					// Returning skips the remoteControlStop at the end of this method.
					return;
				}else if ( v == audioButton )//--音频关闭打开
				{
					Log.i("audio","audio");
					
					// Toggles only on a running tile that has a frame. Tiles reporting version 2
					// return without toggling and without sending the stop.
					if ( mFocusVideoView.isRunning()==true && mFocusVideoView.getBitmap()!=null ) {
						if ( mFocusVideoView.getVersion() == 2 )
						{
							return;
						}
						setAudio(!getAudio());
					} else {
						return;
					}
				}
				else if (v == talkButton )//-双向对讲
				{
					Log.i("talk","talk");
					if ( mFocusVideoView.isRunning()==true && mFocusVideoView.getBitmap()!=null ) {
						if ( mFocusVideoView.getVersion() == 2 )
						{
							return;
						}
						setTalk(!getTalk());
					} else {
						return;
					}
				}else if(v==btn_ptzButton){///竖屏菜单
					setButtonFoce(1);
				}else if(v==ZL_btn){///变焦----竖屏变焦
 				    setButtonFoce(3);
 				}else if(v==ZL_btns){///变焦----横屏变焦
 					allNoFoces();
 					ptzLayout.setVisibility(View.GONE);
 					voiseLayout.setVisibility(View.GONE);
 					switchLayout.setVisibility(View.GONE);
 					
 					int visi = ZLLayout.getVisibility();
 					if(visi ==View.VISIBLE){
 						ZLLayout.setVisibility(View.GONE);
 						ZL_btns.setBackgroundResource(R.drawable.btn_zl);
 					}else{
 					ZLLayout.setVisibility(View.VISIBLE);
 					ZLLayout.setBackgroundDrawable(null);
 					ZL_btns.setBackgroundResource(R.drawable.mdown_h);
 					}
 				}else if(v==btn_ptzButtons){///横屏菜单
 					allNoFoces();
 					ZLLayout.setVisibility(View.GONE);
 					voiseLayout.setVisibility(View.GONE);
 					switchLayout.setVisibility(View.GONE);
 					
 					int visi = ptzLayout.getVisibility();
 					if(visi ==View.VISIBLE){
 						ptzLayout.setVisibility(View.GONE);
 						btn_ptzButtons.setBackgroundResource(R.drawable.linear_setting);
 					}else{
 					ptzLayout.setVisibility(View.VISIBLE);
 					ptzLayout.setBackgroundDrawable(null);
 					btn_ptzButtons.setBackgroundResource(R.drawable.btn_linear_setting_h);
 					}
 				}else if(v==channelConfiButton || v==channelConfiButtons){///通道配置
	 					// ConfigActivity is started from the application context, which needs
	 					// FLAG_ACTIVITY_NEW_TASK. It receives the ident title as RecordName and
	 					// the channel index as ChanIndex.
	 					SourceIdent m_Ident = mFocusVideoView.getIndet();
						if(m_Ident == null){
							return;
						}
						String title = m_Ident.getTitle();
						int index = ((SourceIdentNet)m_Ident).getChanIndex();
		                Intent channelsetting = new Intent(getContext().getApplicationContext(), ConfigActivity.class);
		                channelsetting.putExtra("RecordName", title);
		                channelsetting.putExtra("ChanIndex", index);
		                channelsetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		                getContext().getApplicationContext().startActivity(channelsetting);
 					
 				} else if(v==stopOneButton){
 					setButtonFoce(2);
 				}else if(v==Voise_buttons){////竖屏音量按钮
 					setButtonFoce(2);
 				}else if( v== Voise_button ){///--横屏音量
 	 					allNoFoces();
 	 					ZLLayout.setVisibility(View.GONE);
 	 					switchLayout.setVisibility(View.GONE);
 	 					ptzLayout.setVisibility(View.GONE);
 	 					 int visi = voiseLayout.getVisibility();
 	 					if(visi ==View.VISIBLE){
 	 						voiseLayout.setVisibility(View.GONE);
 	 						Voise_button.setBackgroundResource(R.drawable.btn_dh_menu_sound_n);
 	 					}else{
 	 					voiseLayout.setVisibility(View.VISIBLE);
 	 					voiseLayout.setBackgroundDrawable(null);
 	 					Voise_button.setBackgroundResource(R.drawable.dh_menu_sound_focuse);
 	 					}
 				  }else if( v==channelChannel_btn ){////////--------竖屏切换通道
 	 					setButtonFoce(4);
 	 			  }
 				  else if(v==stopAllButtons){
 					 
 				  }else if(v==changeChannel_btns){//横屏切换通道
 					    allNoFoces();
 					    voiseLayout.setVisibility(View.GONE);
 					    ptzLayout.setVisibility(View.GONE);
 	 					ZLLayout.setVisibility(View.GONE);
 	 					int visi = switchLayout.getVisibility();
 					if(visi ==View.VISIBLE){
 						switchLayout.setVisibility(View.GONE);
 						changeChannel_btns.setBackgroundResource(R.drawable.btn_chuanges);
 					}else{
 						switchLayout.setVisibility(View.VISIBLE);
 						switchLayout.setBackgroundDrawable(null);
						changeChannel_btns.setBackgroundResource(R.drawable.btn_chuange_h);
						} 
					  }else if(v==ycPtzButton){///云台移动 
						int visi = ptzLayout.getVisibility();
 					if(visi ==View.VISIBLE){
 						ptzLayout.setVisibility(View.GONE);
 					}else{
 						ptzLayout.setVisibility(View.VISIBLE);
 					}
						
					  }
 	 				// Reached after every up that did not return early; it ends a command started
 	 				// by downAction, but only when the focused tile is running and has a frame.
 	 				remoteControlStop();
 					}
 	
	}
}

/*
 * Plays back a recorded video segment for an alarm on a device identified by UID. onCreate and
 * setNewPlay each parse the time string into an STimeDay, build a RecordFile2 with command 16 for
 * the channel, and call onChanPlay. onChanPlay creates an EyeSetting for the UID, looks up a
 * source ident and asks the video view for a VOD video stream. The view, label, record file and
 * play flag are static, so setNewPlay can switch an open screen to a new alarm. The back key,
 * stopPlay and onDestroy each stop the view with setExit and then stopSource.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import cn.obvotia.IOTCPotocal;

import com.tutk.sample.AVAPI.RecordFile2;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimerTask;

public class UIDAlarmPlay extends Activity implements EyeVideoView.EyeVideoCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    	super.onCreate(savedInstanceState);
    	closeAlarm = false;
    	this.setContentView(R.layout.recordplay);
    	isPlaying = true;
    	mFocusVideoView = (EyeVideoView) findViewById(R.id.luxiangPlay);
    	recordName = (TextView) findViewById(R.id.recorename);
    	Bundle bundle = this.getIntent().getExtras();
    	// Precondition: the extras hold UID, channel and time; the channel must parse as an int,
    	// or NumberFormatException is thrown.
    	UID = bundle.getString("UID");
    	channel = bundle.getString("channel");
    	time = bundle.getString("time");
    	
        IOTCPotocal.STimeDay m_time = new IOTCPotocal.STimeDay();
        
        // time is "yyyyMMddHHmmss"
        if ( time.length() >= 14 )
        {
        	// Parsing happens only when the string has at least 14 characters; a shorter string
        	// leaves m_time as STimeDay's constructor set it.
        	m_time.year = (short)Integer.parseInt(time.substring(0, 4));
        	m_time.month = (byte)Integer.parseInt(time.substring(4, 6));
        	m_time.day = (byte)Integer.parseInt(time.substring(6, 8));
        	m_time.hour = (byte)Integer.parseInt(time.substring(8, 10));
        	m_time.minute = (byte)Integer.parseInt(time.substring(10, 12));
        	m_time.second = (byte)Integer.parseInt(time.substring(12, 14));
        }
    	
    	file = new RecordFile2();
    	file.channel = Integer.parseInt(channel);
    	file.command =16;
    	file.even= new IOTCPotocal.Event();
    	
    	file.Param =0;
    	IOTCPotocal.STimeDay time = m_time;
    	Calendar c = Calendar.getInstance(); 
    	// Calendar months are zero-based, hence month-1: the month digits "03" parse to 3 and set
    	// Calendar month 2.
    	c.set( time.year, time.month-1, time.day,
				time.hour, time.minute,time.second);
		file.stTimeDay = new IOTCPotocal.STimeDay(c);
    	
		recordName.setText(UID);
    	// Both callers pass index 0 whatever the channel extra is; the parsed channel travels
    	// separately in file.channel.
    	onChanPlay(UID,0);
    }
    
    public void onChanPlay(String record,int channel) {
    	updateRecord(record);
		SourceIdent sourceId = getSettingIdent((byte)(channel));
		if (sourceId != null)
			requestSourceFocus(sourceId);
	}
    
    public void updateRecord(String record) {
    	mSetting = new EyeSetting(this);
    	mSetting.setDeviceInfo(record);
	}
    
    public SourceIdent getSettingIdent(byte chanIndex) {
		SourceIdent ident = mSetting.getSettingIdent(chanIndex);
		return ident;
	}
    
    public void requestSourceFocus(SourceIdent sourceId) {
		// The record file is attached to the view before a VOD video-data request is issued with
		// this activity as the callback.
		mFocusVideoView.setRecordFile(file,null);
		mFocusVideoView.requestSource(sourceId, OWSP_StreamType.OWSP_STREAM_VOD, OWSP_StreamDataType.OWSP_VIDEO_DATA, true, null, 1, false, this);
	}
	
    @Override
    public  void reAllPlay()
    {
    		
    }
    
    /**
     * True from onCreate until onDestroy; it is static so other code can check whether an alarm
     * playback screen exists.
     */
    public static boolean isPlaying() {
		return isPlaying;
	}
    
    /**
     * Precondition: onCreate has already run, because this uses the static view and label. The
     * current source is stopped before the new record is built.
     */
    public static void setNewPlay(String a_uid, String a_channel, String a_time) {
		mFocusVideoView.setExit();
		mFocusVideoView.stopSource();
		UID = a_uid;
    	channel = a_channel;
    	time = a_time;
    	
    	IOTCPotocal.STimeDay m_time = new IOTCPotocal.STimeDay();
        
        if ( time.length() >= 14 )
        {
        	m_time.year = (short)Integer.parseInt(time.substring(0, 4));
        	m_time.month = (byte)Integer.parseInt(time.substring(4, 6));
        	m_time.day = (byte)Integer.parseInt(time.substring(6, 8));
        	m_time.hour = (byte)Integer.parseInt(time.substring(8, 10));
        	m_time.minute = (byte)Integer.parseInt(time.substring(10, 12));
        	m_time.second = (byte)Integer.parseInt(time.substring(12, 14));
        }
        
        Log.e("alarm time","year:"+m_time.year+"\nmonth:"+m_time.month+"\nday:"+m_time.day+"\nhour:"+m_time.hour+"\nminute:"+m_time.minute+"\nsecond:"+m_time.second);
        
    	file = new RecordFile2();
    	file.channel = Integer.parseInt(channel);
    	file.command =16;
    	file.even= new IOTCPotocal.Event();
    	
    	file.Param =0;
    	IOTCPotocal.STimeDay time = m_time;
    	Calendar c = Calendar.getInstance(); 
    	c.set( time.year, time.month-1, time.day,
				time.hour, time.minute,time.second);
    	// Unlike onCreate, this moves the time back 8 hours; Calendar.add rolls over days, so hour
    	// 3 becomes hour 19 of the previous day.
    	c.add(Calendar.HOUR_OF_DAY, -8);
		file.stTimeDay = new IOTCPotocal.STimeDay(c);
    	
		// Here the label gets a "UID:" prefix, unlike in onCreate. The view's context is then cast
		// to this activity so playback restarts through the instance method onChanPlay.
		recordName.setText("UID:"+UID);
		((UIDAlarmPlay) mFocusVideoView.getContext()).onChanPlay(UID, 0);
	}
    
    public void stopPlay(){
		mFocusVideoView.setExit();
		mFocusVideoView.stopSource();
		finish();
	}
    
    @Override
    protected void onResume() {
    	Log.e("", "searchPage onResume");
       	super.onResume();
		// Only when OVSIAlarmConfig is set, the activity registers with ActivityList on each
		// resume, and onDestroy undoes the registration.
		if( GlobalUtil.OVSIAlarmConfig )
		{
			ActivityList aac = new ActivityList();
			aac.put(this, 0);
		}
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	isPlaying = false;
    	if( GlobalUtil.OVSIAlarmConfig )
	    {
	    	ActivityList aac = new ActivityList();
			aac.remove(this);
	    }
	    
		// This step is skipped when the view already reports exit, as after the back key or
		// stopPlay. Otherwise the source is stopped and the calling thread sleeps 800 ms.
		if ( !mFocusVideoView.getExit() )
		{
			mFocusVideoView.setExit();
			mFocusVideoView.stopSource();
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ActivityList aac = new ActivityList();
		LinkedList<Activity> activityArr = aac.get();
		if( activityArr.isEmpty() || activityArr.size() == 0)
		{
			Log.e("UIDAlarmPlay","destroy lib");
		}	
		else
		{
			Log.e("UIDAlarmPlay","is in app");
		}
    }
    
    /**
     * When a Timer runs it, this task finishes the enclosing activity.
     */
    class ExitTask extends TimerTask {
		
		@Override
		public void run() {
			UIDAlarmPlay.this.finish();
		}
		
	}
    
	
	
	private static EyeVideoView mFocusVideoView ;
	private static TextView recordName ;
	private static String UID ;
	private static String channel ;
	private static String time ;
	
	private static EyeSetting  mSetting;
	private static RecordFile2 file ;
	private static boolean isPlaying;
	
	boolean closeAlarm ;
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key stops the view if it is running and then finishes the activity, returning
		// false. Other keys go to the default handling.
		if ( keyCode  ==  KeyEvent.KEYCODE_BACK )
		{
			closeAlarm = true ;
			
			if ( !mFocusVideoView.isRunning() )
			{
				finish() ;
			}
			else
			{
				mFocusVideoView.setExit();
				mFocusVideoView.stopSource();
				finish() ;
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
		    return false; 	
    }
}

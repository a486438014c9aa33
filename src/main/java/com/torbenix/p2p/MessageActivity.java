/*
 * Shows a queue of alarm messages in a dialog-like screen and loops an alarm sound while any alarm
 * is pending. The alarm passed in the launching intent goes to the head of a static queue that
 * addMessage fills at the tail. Each button consumes the head and then either shows the next alarm
 * or stops the sound and closes. The view button first finishes any open alarm-playback
 * activities, refreshes the stored date, settings and device store, and then opens the recording
 * named by the head alarm in padUiActivity.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import syririo.device.EyeDeviceManager;

import java.util.Calendar;
import java.util.LinkedList;

public class MessageActivity extends Activity 
{
    /**
     * True from onCreate until onDestroy, so other code can tell whether this screen is already
     * showing.
     */
    public static boolean showMessage = false;
	private static MessageActivity mInstance = null;
	/**
	 * Static, so alarms queued by addMessage before this screen exists stay pending until a button
	 * removes them.
	 */
	private static LinkedList<AlarmMessage> alarList = new LinkedList<AlarmMessage>();
	MediaPlayer alarmAudio;//警报音乐
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        showMessage = true;
        //添加报警音频
        alarmAudio = MediaPlayer.create(this, R.raw.alarm); 
        // Looping keeps the sound going until the queue empties or the activity is destroyed.
        alarmAudio.setLooping(true);
    	alarmAudio.start();  
        // The alarm in the launching intent is put at the head of the queue, so the head is the
        // alarm just shown.
        AlarmMessage alarmMessage = (AlarmMessage)getIntent().getSerializableExtra("alarmMessage");
        //需要保存
        alarList.addFirst(alarmMessage);
        String alarmInfo = alarmMessage.alarminfo();
    	
        final TextView JBInfoText = (TextView) findViewById(R.id.JBInfo2);
        JBInfoText.setText(alarmInfo);
        
        Button seeJBButton = (Button) findViewById(R.id.seeJB);
        seeJBButton.setOnClickListener(new  View.OnClickListener()
		{
        	@Override
        	public void onClick(View v) 
        	{
        		// Ignores taps that arrive after finish() has been requested.
        		if (MessageActivity.this.isFinishing())
        			return;
        		ActivityManager am=(ActivityManager)MessageActivity.this.getSystemService(ACTIVITY_SERVICE);  
        		Log.e("MessAgeActivity", "getPackageName:" + MessageActivity.this.getPackageName());
        	    am.restartPackage(MessageActivity.this.getPackageName());
        	    
	   	   		ActivityList acList2 = new ActivityList();
	   			LinkedList<Activity> alist = acList2.get();
	   			// Drains the shared activity list and finishes only those whose class name
	   			// contains AlarmActivity; the other activities are removed from the list without
	   			// being finished.
	   			while (alist != null && alist.size() > 0) 
	   			{
	   				Activity acitvity = alist.removeFirst();
	   				Log.e("MessageActivity","activity name:" + acitvity.getComponentName());
	   				if(acitvity.getComponentName().getClassName().indexOf("AlarmActivity") != -1 )
	   				{
	   					Log.e("","close AlarmPlay");
	   					acitvity.finish();
	   				}
	   			}
	   			
	   			//获取当前日期
	   			Time();
	   			//从本地配置读取最新设置值并加载到GlobalUtil中
	   			getLocalSetting();
	   			initInfo();
	   	   			
	   			// Takes the head, which is the alarm currently shown in JBInfoText.
	   			AlarmMessage alarmMessage = alarList.removeFirst();
	   			
	   			Intent intent = new Intent(MessageActivity.this,padUiActivity.class);
	   			intent.putExtra("recordName", alarmMessage.recordName());
	   			intent.putExtra("channelId", alarmMessage.channelId());

	   			intent.putExtra("from", "alarm");
	   			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   			
	   			MessageActivity.this.startActivity(intent);

	   	   		// With more alarms queued, the screen stays open and shows the new head; otherwise
	   	   		// the sound is released and nulled so onDestroy does not release it twice.
	   	   		if (alarList != null && alarList.size() != 0) 
	   	   		{
	   	   			JBInfoText.setText(alarList.getFirst().alarminfo());
                } 
                else 
                {
                	alarmAudio.release();
         	 	   	alarmAudio = null;
					finish();
                }
	   	   		
           }
        });
        
        
        // Dismisses the head alarm without playing it.
        Button caneJBButton = (Button) findViewById(R.id.caneJB);
        caneJBButton.setOnClickListener(new  View.OnClickListener()
		{
        	@Override
        	public void onClick(View v) 
        	{
    	   			if (MessageActivity.this.isFinishing())
    	   				return;
    	   			// Removing the head before the size check means the text then shows the next
    	   			// alarm.
    	   			alarList.removeFirst();
    	   			if (alarList != null && alarList.size() != 0) 
    	   			{
    	   				JBInfoText.setText(alarList.getFirst().alarminfo());
                   } 
                   else 
                   {
                	   alarmAudio.release();
            	 	   alarmAudio = null;
    				   finish();
                   }
           }
        });
    }
    
    
    
	//返回当前对象
	public static MessageActivity getInstance() 
	{
	
        if(mInstance != null)
        	return mInstance;
        else
        {
            mInstance = new MessageActivity();
            return mInstance;
        }
	}
	
	//添加一条报警信息，等待显示
	public static void addMessage(AlarmMessage alarmMessage)
	{
		// Null messages are dropped, and new ones join the tail, behind the alarm being shown.
		if(alarmMessage != null)
		{
			if(alarList == null)
				alarList = new LinkedList<AlarmMessage>();
			alarList.add(alarmMessage);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Consumes the back key, so only the two buttons can close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
                return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds a yyyyMMdd string. Calendar.MONTH counts from 0, so month index 2 becomes 3 and is
	 * padded to 03, and day 7 becomes 07.
	 */
	private void Time()
	{
		Calendar c = Calendar.getInstance();   
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		System.out.println(year);
		System.out.println(month);
		System.out.println(day);
		month+=1;
		String m_month = ""; 
		if(month<10)
			m_month = "0"+month;
		else
			m_month = ""+month;
		String m_DATE = "";
		if(day<10)
			m_DATE = "0"+day;
		else
			m_DATE = ""+day;
		String time=""+year+m_month+m_DATE;
		SharedPreferences timesettings=
				getSharedPreferences("shareFile", MODE_APPEND);
		SharedPreferences.Editor editor=timesettings.edit();
		// A stored date is kept as it is; today's date is written and copied to GlobalUtil only
		// when none has been stored yet.
		GlobalUtil.date=timesettings.getString("time","");
		if(GlobalUtil.date.equals(""))
		{
			editor.putString("time", time);
			GlobalUtil.date=time;
			editor.commit();
		}
	}
	//从本地配置读取最新设置值并加载到GlobalUtil中
	private void getLocalSetting()
	{
	 
		// Reads from the file named sharefile, not shareFile as Time does; the defaults 4, 4, 100
		// and 3 apply when a key is absent.
		SharedPreferences mPrefs=getSharedPreferences("sharefile", Activity.MODE_PRIVATE); 
		GlobalUtil.PTZstep = mPrefs.getInt(EditorKey.CONFIPTZ, 4);
		GlobalUtil.viewNumber=mPrefs.getInt(EditorKey.CONFIVIEWNAMBER, 4);
		GlobalUtil.videoSize=mPrefs.getInt(EditorKey.CONFIVIDEOSIZE,100);
		GlobalUtil.videoTime=mPrefs.getInt(EditorKey.CONFIVIDEOTIME, 3);
	}	
	
	private void initInfo()
	{

		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		assert(deviceMgr.isLoaded());
		deviceMgr.loadStoreAll();
	}
	
    @Override
    protected void onDestroy() 	
    {
    	super.onDestroy();
    	// Releases the player only if a button has not already done so.
    	if(alarmAudio != null)
		{
    		alarmAudio.release();  
    		alarmAudio = null;
		}
        showMessage = false;
    }
}

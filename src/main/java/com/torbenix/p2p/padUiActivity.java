/*
 * Full-screen, screen-on activity that hosts an EyePadView of video panes and acts as its
 * callback, turning a record name plus channel number into a SourceIdent the view can play. How it
 * starts depends on the launching intent: saved panes restored from the "sharefile" preferences, a
 * push or alarm channel, or a record picked in another activity. saveInfo and playView share four
 * name/channel/running slots, written on exit and read back on the next start. Delayed work runs
 * through MyTimerTask posted on a Handler, and the exit flag tells that task whether to restore
 * panes or close.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public class padUiActivity extends Activity implements EyePadView.EyePadViewCallback {

    private EyeSetting mSetting = null;
    private SqlHelper mSqlHelper = null;
    private EyePadView mPadView = null;
    /**
     * Nine entries are allocated, but only the first four are saved to or restored from
     * preferences.
     */
    private String[] recordName = new String[9];
    private int[] channelId = new int[9];
    public static boolean add = false;
    /**
     * Set only by Exit, so the pending MyTimerTask finishes the activity instead of starting
     * playback.
     */
    private boolean exit = false;
    private ProgressBar waitBar = null;
    /**
     * Launch source from the "comefrom" extra, kept so MyTimerTask can choose between restoring
     * saved panes and playing a pushed channel.
     */
    private int comefrom;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        mSetting = new EyeSetting(this);
         mPadView = (EyePadView) View.inflate(this,
                                                 R.layout.padui, null);
        setContentView(mPadView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The view keeps this activity as its callback, so it must be inflated and set as content
        // before the intent extras below trigger any playback.
        mPadView.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        //保证屏幕始终点亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // A missing extra counts as fromLoad, so a plain launch restores saved panes when
        // autoConnect is on.
        comefrom = getIntent().getIntExtra("comefrom", GlobalUtil.fromLoad);
        if(comefrom == GlobalUtil.fromError){
        	// Handler.postDelayed takes a Runnable, which a TimerTask is. The task runs on this
        	// thread's looper 500 ms later, after the layout exists.
        	Handler H = new Handler();  
            TimerTask task = new MyTimerTask();  
            H.removeCallbacks(task);  
            H.postDelayed(task, 500);
        }
        else if(GlobalUtil.autoConnect){
        	//延迟处理
    		if(waitBar == null){
    			waitBar = (ProgressBar) findViewById(R.id.progressBar1);
    		}
    		waitBar.setVisibility(View.VISIBLE);
        	Handler H = new Handler();  
            TimerTask task = new MyTimerTask();  
            H.removeCallbacks(task);  
            H.postDelayed(task, 500);
        }
        String from = null;
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        if((from != null) && (from.equals("ddnsProgress"))){
        	mPadView.newRecordDialog();
    		String current = intent.getStringExtra("current");
    		int channel = intent.getIntExtra("channel", 0);
    		if(current != null){
    			onChanPlay(current, channel, "");
    		}
        }
        if((from != null) && (from.equals("alarm"))){
        	String recordName = intent.getStringExtra("recordName");
    		if(recordName != null){
    			int channelId = 0;
    			try{
    				// A missing or non-numeric "channelId" extra falls back to channel 0 rather
    				// than aborting the alarm playback.
    				channelId = Integer.parseInt(intent.getStringExtra("channelId"));
    			}catch(Exception e){
    				channelId = 0;
    			}
    			onChanPlay(recordName, channelId, "");
    		}
        }

    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("PadUi", "onPause");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// With nothing playing, back closes at once. Otherwise the user confirms first,
            	// and Exit handles the stop, the save and the delayed finish.
            	if(!mPadView.isRunning()){
            		finish();
            	}
            	else{
            		new AlertDialog.Builder(this)
                    .setTitle(R.string.exit_video)//"确定退出吗？"
                    .setPositiveButton(R.string.IDS_Btn_OK, new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int which) { 
                        	Exit();
                        }
                    })
                    .setNegativeButton(R.string.IDS_Btn_Quit, new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            	}
                break;
            default:
            	flag =  super.onKeyDown(keyCode, event);
                break;
        }
        // Back is always reported as handled, even while the dialog is still open. Other keys get
        // the default behaviour.
        return flag;
    }
    
    protected void onResume() {
    	super.onResume();
		Log.i("padUi","onResume");
		// While the alarm configuration is on, this activity is registered with ActivityList and
		// removed again in onDestroy.
		if(GlobalUtil.OVSIAlarmConfig){
			ActivityList act = new ActivityList();
			act.put(this,0);
		}
    }
    
    protected void onDestroy(){
    	super.onDestroy();
    	Log.e("padUi", "onDestroy");
    	// mSqlHelper exists only if getSqlHelper was called at least once.
    	if(mSqlHelper != null)
    		mSqlHelper.close();
    	if(GlobalUtil.OVSIAlarmConfig){
    		ActivityList act = new ActivityList();
    		act.remove(this);
    	}
    }

    /**
     * Restores up to four panes from the slots saveInfo wrote. A slot is used only if its name is
     * non-empty, it was running, and updateRecord can load that record. Each restored source goes
     * to the pane matching its slot, and the window title ends up as the title of the last
     * restored slot.
     */
    public void playView() {
        SharedPreferences mPrefs = getSharedPreferences("sharefile", 0);

        //1
        recordName[0] = mPrefs.getString(EditorKey.RECORDNAME1, "");
        channelId[0] = mPrefs.getInt(EditorKey.CHANNELID1, 0);
        boolean isRun = mPrefs.getBoolean(EditorKey.ISRUNING1, false);
        if (!recordName[0].equals("") && isRun) {
            if (updateRecord(recordName[0])) {
                // The stored int is cast to byte, so channel numbers above 127 wrap, for example
                // 130 becomes -126.
                SourceIdent ident = getSettingIdent((byte) channelId[0]);

                if (ident != null) {
                	String title = ident.getTitle();
                    setTitle(title);
                    mPadView.requestSourceFocus(ident, 0, isRun);
                }
            }
        }

        //2
        recordName[1] = mPrefs.getString(EditorKey.RECORDNAME2, "");
        channelId[1] = mPrefs.getInt(EditorKey.CHANNELID2, 0);
        isRun = mPrefs.getBoolean(EditorKey.ISRUNING2, false);
        if (!recordName[1].equals("") && isRun) {
            if (updateRecord(recordName[1])) {
                SourceIdent ident = getSettingIdent((byte) channelId[1]);

                if (ident != null) {
                	String title = ident.getTitle();
                    setTitle(title);
                    mPadView.requestSourceFocus(ident, 1, isRun);
                }
            }
        }
        //3
        recordName[2] = mPrefs.getString(EditorKey.RECORDNAME3, "");
        channelId[2] = mPrefs.getInt(EditorKey.CHANNELID3, 0);
        isRun = mPrefs.getBoolean(EditorKey.ISRUNING3, false);
        if (!recordName[2].equals("") && isRun) {
            if (updateRecord(recordName[2])) {
                SourceIdent ident = getSettingIdent((byte) channelId[2]);

                if (ident != null) {
                	String title = ident.getTitle();
                    setTitle(title);
                    mPadView.requestSourceFocus(ident, 2, isRun);
                }
            }
        }
        //4
        recordName[3] = mPrefs.getString(EditorKey.RECORDNAME4, "");
        channelId[3] = mPrefs.getInt(EditorKey.CHANNELID4, 0);
        isRun = mPrefs.getBoolean(EditorKey.ISRUNING4, false);
        if (!recordName[3].equals("") && isRun) {
            if (updateRecord(recordName[3])) {
                SourceIdent ident = getSettingIdent((byte) channelId[3]);

                if (ident != null) {
                	String title = ident.getTitle();
                    setTitle(title);
                    mPadView.requestSourceFocus(ident, 3, isRun);
                }
            }
        }
    }
    
    public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(mPadView != null){
			mPadView.onConfigurationChanged(newConfig);
		}
	}
    
    private String getCurTime(SimpleDateFormat formate) {
        Date date = new Date(System.currentTimeMillis());
        return formate.format(date);
    }
    
    /**
     * Returns whole days from time1 to time2, truncated by integer division, so 2 days 23 hours
     * gives 2. The result is negative if time2 is earlier, and 0 if either string fails to parse.
     */
    private long compareTime(String time1, String time2, SimpleDateFormat formate){
	    Date date1;
	    Date date2;
	    long day = 0;
	        try {
	          date1 = formate.parse(time1);
	          date2 = formate.parse(time2);
	          day = (date2.getTime() - date1.getTime()) / (60 * 60 * 1000) / 24;
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	    return day;
	}
    
    /**
     * The first check, or a change in the app_name2 string, stamps the current time and version.
     * Otherwise the activity closes once more than 360 whole days have passed since the stored
     * time.
     */
    private void CheckTime(){
    	if (mSetting != null) {
    		SimpleDateFormat mtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String oldTime = mSetting.getTime();
            String oldBanben = mSetting.getBanben();
        	String currentTimeString = getCurTime(mtime);
        	// A stored time under 10 characters cannot hold the yyyy-MM-dd date, so it is treated
        	// as absent.
        	if(oldTime.length() < 10 || (!oldBanben.equals(this.getResources().getText(R.string.app_name2).toString()))){
        		oldBanben = this.getResources().getText(R.string.app_name2).toString();
        		mSetting.setTimeAndBanben(currentTimeString, oldBanben);
        	}
        	else{
        		if(compareTime(oldTime, currentTimeString, mtime) > 360)
        			this.finish();	
        	}
    	}
    }
    
    @Override
    public void onPadViewButtonClick(int type) {
        switch (type) {
        case 1:
            Intent intent_about = new Intent(this, AboutActivity.class);
            startActivity(intent_about);
            break;
        case 2:
        	// The static add flag is raised before LoadActivity opens. Case 2 then falls into the
        	// empty default branch.
        	add = true;
            Intent intent_load = new Intent(this, LoadActivity.class);
            startActivity(intent_load);
        default:
            break;
        }
    }

    @Override
    public SqlHelper getSqlHelper() {
        // Created lazily and reused, so every caller shares one helper, which onDestroy closes.
        if (mSqlHelper == null) {
            mSqlHelper = new SqlHelper();
        }
        return mSqlHelper;
    }

    public boolean updateRecord(String recordName) {
        // Loads the named device record into mSetting. getSettingIdent depends on this call
        // succeeding first.
        return mSetting.setDeviceInfo(recordName);
    }

    @Override
    public SourceIdent getSettingIdent(byte channelId) {
    	SourceIdent ident = mSetting.getSettingIdent(channelId);
        return ident;
    }
    //处理单个监控
    @Override
    public void onChanPlay(String recordName, int channelId, String mCurrentChanName) {
    	// In videoMode 2 with TSEESERVER or DDNSconfig on, the ident is built straight from the
    	// record name, bypassing mSetting. Any other case, including videoMode 2 with neither flag
    	// set, falls through to the stored device record.
    	if(GlobalUtil.videoMode == 2){
	    	if(GlobalUtil.TSEESERVER){
	    		 SourceIdent ident = SourceIdent.createSourceIdent(recordName, (byte)channelId);
				 if (ident == null) {
					 return;
				 }
				 ident.setRecordName(recordName);
				 // Only this path sets the device info, using the caller's channel name. Callers
				 // in this activity pass "".
				 ident.setDeviceInfo(mCurrentChanName);
				 ident.setVersion(1);
				 String title = ident.getTitle();
				 setTitle(title);
				 mPadView.requestSourceFocus(ident);
				 return;
			}
			else if(GlobalUtil.DDNSconfig){
				 SourceIdent ident = SourceIdent.createSourceIdent(recordName, (byte)channelId);
				 if (ident != null) {
					 ident.setRecordName(recordName);
					 ident.setVersion(1);
					 String title = ident.getTitle();
					 setTitle(title);
					 mPadView.requestSourceFocus(ident);
				 }
				 return;
			}
    	}
    	 if (updateRecord(recordName)) {
             SourceIdent ident = getSettingIdent((byte) channelId);

             if (ident != null) {
            	 String title = ident.getTitle();
                 setTitle(title);
                 mPadView.requestSourceFocus(ident);
             }
         }
    }
    //播放全部通道
    public void onChanPlayAll(String recordName) {
        // Channel 0 is used as the base ident, and the view opens all of its channels.
        if (updateRecord(recordName)) {
            SourceIdent ident = getSettingIdent((byte)0);

            if (ident != null) {
                mPadView.requestSourceAll(ident);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch reads resultCode, not requestCode, so the child activity decides the action:
        // 9 closes and kills the process, 1 plays one channel, and 2 plays all channels of a
        // record.
        switch (resultCode) {
            case 0:
                break;
            case 9:
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case 1:
            	mPadView.newRecordDialog();
                String current = data.getStringExtra("current");
                int channel = data.getIntExtra("channel", 0);
                if(current != null){
                    onChanPlay(current, channel, "");
                }
                break;
            case 2:
                String current_all = data.getStringExtra("current");
                onChanPlayAll(current_all);
                break;
        }
    }
    
    //保存本ACTIVITY触发信息
    public void getRecordInfo(){
    	SourceIdent[] ident = mPadView.getIndent();
    	// Slots whose ident is null keep their old values. Nothing is copied unless the view
    	// reports that it is running.
    	for(int i = 0; i < ident.length; ++i){
    		if(ident[i] == null)
    			continue;
    		if(mPadView.isRunning()){
    			recordName[i] = ((SourceIdent) ident[i]).getRecordName();
    			// The cast assumes every non-null ident is a SourceIdentNet, which is what
    			// supplies getChanIndex.
    			channelId[i] = ((SourceIdentNet) ident[i]).getChanIndex();
    		}
    	}
    }
    
    /**
     * Writes the same keys playView reads. The running flags come from allViewRun, so panes paused
     * here come back stopped. commit writes synchronously, so the data is stored before the
     * sources stop in Exit.
     */
    public void saveInfo(){
    	getRecordInfo();
        //保存本ACTIVITY中暂停了的通道
        SharedPreferences settings = getSharedPreferences("sharefile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(EditorKey.RECORDNAME1, recordName[0]);
        editor.putInt(EditorKey.CHANNELID1, channelId[0]);
        editor.putString(EditorKey.RECORDNAME2, recordName[1]);
        editor.putInt(EditorKey.CHANNELID2, channelId[1]);
        editor.putString(EditorKey.RECORDNAME3, recordName[2]);
        editor.putInt(EditorKey.CHANNELID3, channelId[2]);
        editor.putString(EditorKey.RECORDNAME4, recordName[3]);
        editor.putInt(EditorKey.CHANNELID4, channelId[3]);
        boolean[]bInfo = mPadView.allViewRun();
        editor.putBoolean(EditorKey.ISRUNING1, bInfo[0]);
        editor.putBoolean(EditorKey.ISRUNING2, bInfo[1]);
        editor.putBoolean(EditorKey.ISRUNING3, bInfo[2]);
        editor.putBoolean(EditorKey.ISRUNING4, bInfo[3]);
        editor.commit();
    }
    
    private void Exit(){
		// With autoConnect on, state is saved and sources are stopped, and the finish is delayed
		// 500 ms through MyTimerTask while the progress bar shows. Otherwise sources stop and the
		// activity closes without saving.
		if(GlobalUtil.autoConnect){
    		if(waitBar != null)
    			waitBar.setVisibility(View.VISIBLE);
            if (mPadView != null) {
            	saveInfo();
                mPadView.stopSourceAll();
            }
            exit = true;
            Handler H = new Handler();  
	        TimerTask task = new MyTimerTask();  
	        H.removeCallbacks(task);  
	        H.postDelayed(task, 500);
		}
		else{
			mPadView.stopSourceAll();
			finish();
		}
    }
   
    /**
     * Runs on the thread whose Handler posted it, which is where onCreate and the dialog callback
     * run, so it can touch views directly.
     */
    class MyTimerTask extends TimerTask{  
        @Override  
        public void run() {  
        	if(exit)
        		finish();
        	else{
        		// Push launches read "channelId" as a string and parse it without a fallback,
        		// unlike the alarm path in onCreate.
        		if(comefrom == GlobalUtil.fromLoad  || comefrom == GlobalUtil.fromError)
        			playView();
        		else if(comefrom == GlobalUtil.fromPushServer){//处理推送跳转
        			String recordName = getIntent().getStringExtra("recordName");
        			int channel = Integer.parseInt(getIntent().getStringExtra("channelId"));
        			onChanPlay(recordName, channel, "");
        		}
        	}
        	// Whichever branch ran, the progress bar is hidden at the end.
        	if(waitBar != null)
        		waitBar.setVisibility(View.GONE);
        }  
    }

	@Override
	public void setSoftInputGone() {
		// Reapplies the always-hidden soft-input mode that onCreate set, for when EyePadView asks
		// for it.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Log.e("","setSoftInputGone");
	}
}

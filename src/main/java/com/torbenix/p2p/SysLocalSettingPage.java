/*
 * Shows and edits the app's local preferences: PTZ step, one- or four-view layout, recording file
 * size and duration, auto-connect, alarm push and video mode. onCreate reads the stored values
 * from the "sharefile" preferences into fields, builds the widgets, and posts message 0 so that
 * setSetting copies those fields into the widgets once the views exist. The widget listeners only
 * update fields, and nothing is stored until the save button is pressed. Save writes the fields to
 * preferences, copies them into GlobalUtil statics, starts or stops PushService and closes the
 * screen. Some rows are hidden or relabelled according to GlobalUtil flags.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solbevan.test.OnChangedListener;
import com.video.h264.GlobalUtil;

//系统默认设置
public class SysLocalSettingPage extends Activity implements OnChangedListener
{
	SharedPreferences mPrefs;
	RadioButton oneViewButton;
	RadioButton fourViewButton;
	RadioButton autoOpenButton;
	RadioButton autoCloseButton;
	Button saveConfiButton;
	RadioButton platButton;
	RadioButton p2pButton;
	private Spinner video_size_sp;
	private Spinner video_times_sp;
	/**
	 * Recording duration in minutes, one of 3, 5, 10 or 15, which map by index to TimeFormat.
	 */
	private int videoTime = 3;
	/**
	 * Recording file size in MB, one of 100, 200, 300, 500, 800 or 1024, which map by index to
	 * SizeFormat; 1024 is shown as "1GB".
	 */
	private int videoSize = 100;
	private int viewNumber = 1;
	/**
	 * PTZ step, counted from 1; the seek bar holds ptzNumber - 1.
	 */
	private int ptzNumber = 4;
	/**
	 * 1 checks p2pButton and 2 checks platButton; any other value checks neither in setSetting.
	 */
	private int videoMode = 1;
	private boolean autoConnect = false;
	SeekBar PtzStepseekBar;
	TextView ptzStepText;
	private String[] SizeFormat =
		{ "100MB", "200MB", "300MB", "500MB", "800MB", "1GB" };
	private int DateFormat_sp_COUNT;
	private String[] TimeFormat =
		{ "3mins", "5mins", "10mins", "15mins" };
	
	
	RadioButton alarmOpenButton;
	RadioButton alarmCloseButton;
	/**
	 * Push state read from "isStarted" at creation. On save it is compared with openAlarm, so
	 * PushService is started or stopped only when the two differ.
	 */
	private boolean pushstarted;
	private boolean openAlarm;
	/**
	 * Names compared in OnChanged to tell the alarm toggle from the auto-connect toggle.
	 */
	private String ALARMSTRING = "alarmString";
	private String AUTOCONNSTRING = "autoString";
	private String mDeviceID;
	SharedPreferences.Editor editor;
	/**
	 * Runs on the main thread. Message 0 copies the fields into the widgets, and message 1
	 * refreshes the PTZ step label after the seek bar moves.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int what = msg.what;
			switch (what)
			{
			case 0:
				setSetting();
				break;
			case 1:
				ptzStepText.setText(String.valueOf(ptzNumber));
			
				default :
					break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
			getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		editor = getSharedPreferences("sharefile", Context.MODE_PRIVATE)
				.edit();
		mPrefs = getSharedPreferences("sharefile", Context.MODE_PRIVATE);
		ptzNumber = mPrefs.getInt(EditorKey.CONFIPTZ, 4);
		// With no stored value the layout falls back to four views, not to the field's initial 1.
		viewNumber = mPrefs.getInt(EditorKey.CONFIVIEWNAMBER, 4);
		videoSize = mPrefs.getInt(EditorKey.CONFIVIDEOSIZE, 100);
		videoTime = mPrefs.getInt(EditorKey.CONFIVIDEOTIME, 3);
		autoConnect = mPrefs.getBoolean(EditorKey.AUTOCONNECT, false);
		pushstarted = mPrefs.getBoolean("isStarted", false);
		videoMode = mPrefs.getInt(EditorKey.VIDEOMODE, 1);
		// The alarm choice starts from whether push was running, because it has no stored setting
		// of its own; save does not write it to preferences.
		openAlarm = pushstarted;
		// The message is handled on the main looper only after onCreate returns, so setSetting
		// sees the views looked up below; calling setSetting directly here would hit null fields.
		handler.sendEmptyMessage(0);
		setContentView(R.layout.localconfig);
		// 获得当前用户登陆到云端的ID
		mDeviceID = getSharedPreferences("DemoPushService", MODE_PRIVATE)
				.getString("deviceID", null);
		
		
		//timer setting
		video_size_sp = (Spinner) findViewById(R.id.video_size);
		video_times_sp = (Spinner) findViewById(R.id.video_times);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SizeFormat);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		video_size_sp.setAdapter(adapter);
		// Position 0 is only a starting point; setSetting later selects the stored size, and the
		// listener turns the selected position back into videoSize.
		video_size_sp.setSelection(0);
		video_size_sp.setOnItemSelectedListener(new VideoSizeSelectedListener());
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, TimeFormat);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		video_times_sp.setAdapter(adapter1);
		video_times_sp.setSelection(0);
		video_times_sp.setOnItemSelectedListener(new VideoTimeSelectedListener());
		//draws number
		oneViewButton = (RadioButton) findViewById(R.id.oneview);
		fourViewButton = (RadioButton) findViewById(R.id.fourview);
		autoOpenButton = (RadioButton) findViewById(R.id.openAuto);
		autoCloseButton = (RadioButton) findViewById(R.id.closeAuto);
		alarmOpenButton = (RadioButton) findViewById(R.id.openalarm);
		alarmCloseButton = (RadioButton) findViewById(R.id.closealarm);
		// Like all the radio listeners below, this only changes a field; the value stays unsaved
		// until the save button is pressed.
		oneViewButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				  viewNumber = 1;
			}
		});
		fourViewButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				  viewNumber = 4;
			}
		});
		autoOpenButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				  autoConnect = true;
			}
		});
		autoCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				  autoConnect = false;
			}
		});
		alarmOpenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				  openAlarm = true;
			}
		});
		alarmCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				  openAlarm = false;
				 
			}
		});
		//video mode
		p2pButton = ((RadioButton) findViewById(R.id.p2p_radioButton));
		platButton = ((RadioButton) findViewById(R.id.pla_radioButton));
		p2pButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				videoMode = 1;
			}
		});
		platButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				videoMode = 2;
				 
			}
		});
		//ptzStep
		PtzStepseekBar = (SeekBar) findViewById(R.id.ptzseekbar);
		ptzStepText = (TextView) findViewById(R.id.ptztext);
		// The layout is shared with LocalConfigP, whose step label and slider are not this screen's
		findViewById(R.id.TextView2).setVisibility(View.GONE);
		findViewById(R.id.SeekBar01).setVisibility(View.GONE);
		PtzStepseekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser)
			{
				// Progress starts at 0 while the step starts at 1, so progress 3 gives step 4; the
				// label is updated through the handler.
				ptzNumber = progress + 1;
				handler.sendEmptyMessage(1);
			}
		});
		saveConfiButton = (Button) findViewById(R.id.saveconfiButton);
		saveConfiButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
					// commit writes synchronously, so the values are stored before the GlobalUtil
					// copies and finish below.
					editor.putInt(EditorKey.CONFIPTZ, ptzNumber);
					editor.putInt(EditorKey.CONFIVIEWNAMBER, viewNumber);
					editor.putInt(EditorKey.CONFIVIDEOSIZE, videoSize);
					editor.putInt(EditorKey.CONFIVIDEOTIME, videoTime);
					editor.putBoolean(EditorKey.AUTOCONNECT, autoConnect);
					editor.putInt(EditorKey.VIDEOMODE,videoMode);
				    editor.commit();
				    // The GlobalUtil statics give the rest of the app the new values at once,
				    // without rereading preferences.
				    GlobalUtil.PTZstep = ptzNumber;
					GlobalUtil.viewNumber = viewNumber;
					GlobalUtil.videoSize = videoSize;
					GlobalUtil.videoTime = videoTime;
					GlobalUtil.autoConnect = autoConnect;
					GlobalUtil.videoMode = videoMode;
					// Only a change triggers PushService: turning the alarm on while push was off
					// starts it, and turning it off while push was on stops it; matching states do
					// nothing.
					if (openAlarm && !pushstarted)
					{
						PushService.actionStart(getApplicationContext());
					}
					else if (!openAlarm && pushstarted)
					{
						PushService.actionStop(getApplicationContext());
					}
					Toast.makeText(SysLocalSettingPage.this, getResources().getText(R.string.syslocalsavesucc), Toast.LENGTH_SHORT).show();
					finish();
			}
		});
		//当使用的是P2P模式的情况下不显示网络模式选择
		if (!GlobalUtil.TSEESERVER && !GlobalUtil.DDNSconfig)
		{
			// When the mode row is hidden, the push row takes over its background drawable.
			RelativeLayout ral = (RelativeLayout) findViewById(R.id.mode_select);
			ral.setVisibility(View.GONE);
			RelativeLayout lx_push = (RelativeLayout) findViewById(R.id.lx_push);
			lx_push.setBackgroundDrawable(ral.getBackground());
		}
		if (GlobalUtil.DDNSconfig)
		{
			// Under DDNSconfig the p2p_radioButton (videoMode 1) reads "local" and pla_radioButton
			// (videoMode 2) reads "DDNS"; note that the local variable names are the reverse of
			// the ids.
			RadioButton pla_rb = (RadioButton) findViewById(R.id.p2p_radioButton);
			pla_rb.setText(R.string.local);
			RadioButton p2p_rb = (RadioButton) findViewById(R.id.pla_radioButton);
			p2p_rb.setText("DDNS");
		}
		if(!GlobalUtil.OVSIAlarmConfig){
			// When the push row is hidden, the auto-connect row takes over its background, as with
			// the mode row above.
			RelativeLayout lx_push = (RelativeLayout) findViewById(R.id.lx_push);
			lx_push.setVisibility(View.GONE);
			RelativeLayout lx_autoconnect = (RelativeLayout) findViewById(R.id.lx_autoconnect);
			lx_autoconnect.setBackgroundDrawable(lx_push.getBackground());
		}
		if(!GlobalUtil.OVSAUTOCONNECT){
			// The same background hand-off repeats for the draws layout when auto-connect is
			// hidden.
			RelativeLayout lx_autoconnect = (RelativeLayout) findViewById(R.id.lx_autoconnect);
			lx_autoconnect.setVisibility(View.GONE);
			RelativeLayout draws_layout = (RelativeLayout) findViewById(R.id.draws_layout);
			draws_layout.setBackgroundDrawable(lx_autoconnect.getBackground());
		}
	}
	/**
	 * Maps the fields to widget state, so it must run after onCreate has looked up the views. A
	 * size or time missing from the switch tables leaves its spinner where it was, which is
	 * position 0 after onCreate.
	 */
	public void setSetting()
	{
		
		PtzStepseekBar.setProgress(ptzNumber - 1);
		ptzStepText.setText(String.valueOf(ptzNumber));
		if (viewNumber == 1)
		{
			oneViewButton.setChecked(true);
		}
		else
		{
			fourViewButton.setChecked(true);
		}
		switch (videoSize)
		{
		case 100:
			video_size_sp.setSelection(0);
			break;
		case 200:
			video_size_sp.setSelection(1);
			break;
		case 300:
			video_size_sp.setSelection(2);
			break;
		case 500:
			video_size_sp.setSelection(3);
			break;
		case 800:
			video_size_sp.setSelection(4);
			break;
		case 1024:
			video_size_sp.setSelection(5);
			break;
		default:
			break;
		}
		switch (videoTime)
		{
		case 3:
			video_times_sp.setSelection(0);
			break;
		case 5:
			video_times_sp.setSelection(1);
			break;
		case 10:
			video_times_sp.setSelection(2);
			break;
		case 15:
			video_times_sp.setSelection(3);
			break;
		default:
			break;
		}
		if (autoConnect)
		{
			autoOpenButton.setChecked(true);
		}
		else
		{
			autoCloseButton.setChecked(true);
		}
		if(openAlarm)
		{
			alarmOpenButton.setChecked(true);
		}
		else
		{
			alarmCloseButton.setChecked(true);
		}
		if(videoMode==1)
		{
			p2pButton.setChecked(true);
		}
		else if(videoMode==2)
		{
			platButton.setChecked(true);
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registers this activity with ActivityList at 0 only when OVSIAlarmConfig is set;
		// onDestroy removes it under the same flag.
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList alist = new ActivityList();
			alist.put(this,0);
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(GlobalUtil.OVSIAlarmConfig)
		{
			ActivityList alist = new ActivityList();
			alist.remove(this);
		}
	}
	/**
	 * Turns a spinner position back into MB, in SizeFormat order; position 5 gives 1024. Positions
	 * outside 0 to 5 leave videoSize unchanged.
	 */
	class VideoSizeSelectedListener implements OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id)
		{
			switch (position)
			{
			case 0:
				videoSize = 100;
				break;
			case 1:
				videoSize = 200;
				break;
			case 2:
				videoSize = 300;
				break;
			case 3:
				videoSize = 500;
				break;
			case 4:
				videoSize = 800;
				break;
			case 5:
				videoSize = 1024;
				break;
			default:
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
	/**
	 * Turns a spinner position into minutes, in TimeFormat order; position 2 gives 10.
	 */
	class VideoTimeSelectedListener implements OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id)
		{
			switch (position)
			{
			case 0:
				videoTime = 3;
				break;
			case 1:
				videoTime = 5;
				break;
			case 2:
				videoTime = 10;
				break;
			case 3:
				videoTime = 15;
				break;
			default:
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}
	/**
	 * Toggle callback from OnChangedListener. Names other than the two constants are ignored, and,
	 * like the radio listeners, it only changes fields until save.
	 */
	@Override
	public void OnChanged(String strName, boolean CheckState)
	{
		if(CheckState)
		{
			if(strName.equals(ALARMSTRING))
			{
				openAlarm = true;
			}
			else if(strName.equals(AUTOCONNSTRING))
			{
				autoConnect = true;
			}
		}
		else
		{
			if(strName.equals(ALARMSTRING))
			{
				openAlarm = false;
			}
			else if(strName.equals(AUTOCONNSTRING))
			{
				autoConnect = false;
			}
		}
	}
}

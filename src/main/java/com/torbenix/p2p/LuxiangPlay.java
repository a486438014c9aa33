/*
 * Plays back a recording from external storage by reading the file in fixed 91200-byte chunks,
 * decoding each chunk with BitmapFactory and drawing it on a VideoView, with play/pause, stop, and
 * fast or slow buttons. onCreate reads an optional companion info file, then posts message 5 to
 * Luxianghandler, which starts a background reader thread. That thread reports back through
 * handler messages 3 (elapsed time), 9 (total time) and 1 (return to the stopped state). The UI
 * callbacks and the reader share plain fields: LuxMODE, Wait, LuxplayIng, Spe and the volatile
 * LuxplayGen. The stop button increments LuxplayGen so that a reader started earlier exits, and
 * its final stop message is dropped if a newer playback is already running.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.h264.GlobalUtil;
import com.video.h264.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

public class LuxiangPlay extends Activity implements View.OnClickListener, View.OnTouchListener {
	private Button LuxkuaijinButton,LuxkuaituiButton,LuxplayButton,LuxstopButton;
	private static VideoView luxiangPlay;
	private TextView JTText;
    public int LuxbitmapId=0;
    public int LuxbitmapNum; 
    private int Luxnum;
    private String[] Luxinfolist;
    
    private int Luxtime=0;
    private TextView LuxtimeTotleText;
    private TextView LuxshowTimeText;
    
    /**
     * Current playback state, compared against the constants below; onClick and onTouch branch on
     * it, and the stop paths set it to LuxSTOP.
     */
    private int LuxMODE=0;//模式
    private final int LuxPLAYING=0;//播放中
    private final int LuxSTOP=1;//停止
    private final int LuxPAUSE=2;//暂停
    private final int LuxKUAIJIN=3;//快进
    private final int LuxKUAITUI=4;//快退
    /**
     * Cleared by the stop button, the back key and the end of playback; the reader loops test it
     * on each pass and exit once it is false.
     */
    private boolean LuxplayIng=true;
    private byte[][] LuxinfoByte;
    private ProgressBar Luxbar = null;
    private int LuxfileLength = 0;
    long LuxstartTime =0;
    long LuxendTime = 0;
    /**
     * Bytes per frame chunk; onCreate sets it before posting message 5, and the reader divides the
     * file length by it.
     */
    int LuxbufLength =0;
    /**
     * True when the info file exists but is empty; normal-speed playback then sleeps a fixed 200
     * ms per chunk instead of subtracting decode time.
     */
    boolean LuxfileNotFind =false;
    private String LuxfileName; 
    private boolean Luxsuccess=false;
    private long LuxsleepTime=0;
    /**
     * Speed selector set by upAction: 0 normal, 1 fast (no sleep between chunks), -1 slow (sleep
     * tripled).
     */
    private int Spe = 0;
    long timeddd=0;
    /**
     * Pause flag; while it and LuxplayIng are both true the reader sleeps in one-second steps, so
     * resuming can lag by up to a second.
     */
    boolean Wait=false;
    /**
     * Volatile because the UI thread increments it on stop while the reader thread compares it
     * with the value it captured at start.
     */
    private volatile int LuxplayGen=0;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, so the title bar and fullscreen
		// flags are set first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.luxplay);

		// View lookup, listener wiring and the info-file read run on a new thread; playback itself
		// starts only when message 5 reaches the handler.
		new Thread() {
			public void run() {
		LuxplayButton=(Button)findViewById(R.id.csplay);
		LuxstopButton=(Button)findViewById(R.id.cs_stop);
		LuxkuaijinButton=(Button)findViewById(R.id.cs_right);
		LuxkuaituiButton=(Button)findViewById(R.id.cs_left);
		luxiangPlay=(VideoView)findViewById(R.id.luxiangPlay);
		Luxbar=(ProgressBar)findViewById(R.id.progressBar1);
		LuxtimeTotleText=(TextView)findViewById(R.id.timeTotle);
		LuxshowTimeText=(TextView)findViewById(R.id.showTime);
		LuxplayButton.setOnClickListener(LuxiangPlay.this);
		LuxstopButton.setOnClickListener(LuxiangPlay.this);
		LuxkuaijinButton.setOnTouchListener(LuxiangPlay.this);
		LuxkuaituiButton.setOnTouchListener(LuxiangPlay.this);
		JTText=(TextView)findViewById(R.id.lxJT);
		// The fileName extra names both the info file and the recording under the device folder.
		LuxfileName=getIntent().getStringExtra("fileName");	
        VideoInfo();
        // With a non-null info list whose first entry is non-null, or with no info list at all,
        // the chunk size becomes 91200; message 5 is posted in both branches.
        if(Luxinfolist!=null)
        {
    	   if(Luxinfolist[0]!=null){
    	    LuxbufLength=91200; 
    	   }
    	    Luxianghandler.sendEmptyMessage(5);
       }
       else
       {
    	   LuxbufLength=91200; 
    	   Luxianghandler.sendEmptyMessage(5); 	   
       }
			}
		}.start();	
	}
	 @Override
	public void onClick(View v) 
	{
		if(v==LuxplayButton)
		{
			// The play button toggles between playing and paused by flipping Wait; the reader
			// thread keeps running and only stalls.
			if(LuxMODE==LuxPLAYING)
        	{
        		LuxMODE=LuxPAUSE;	
        		Wait=true;
        		LuxplayButton.setBackgroundResource(R.drawable.csplay);
        		System.out.println("mode  =="+" pause");
            }
        	else if(LuxMODE==LuxPAUSE)
        	{	
        		LuxMODE=LuxPLAYING;
        		Wait=false;
        		LuxplayButton.setBackgroundResource(R.drawable.cspause);
        		System.out.println("mode"+ " =="+" playing ");
            }
        	else if(LuxMODE==LuxSTOP)
        	{
        		// From the stopped state the old reader has ended or is exiting, so posting 5
        		// starts a fresh reader from the beginning of the file under the current
        		// generation.
        		Wait=false;
        		LuxplayIng=true;
        			LuxMODE=LuxPLAYING;
         		 LuxplayButton.setBackgroundResource(R.drawable.cspause);
         		 System.out.println("mode"+ " =="+" playing ");
        		 Luxianghandler.sendEmptyMessage(5);            		
            }
		}
		else if(v==LuxstopButton)
		{
			// Wait is cleared so a paused reader leaves its sleep loop, and the generation bump
			// makes that reader break out even if play is pressed again before it notices
			// LuxplayIng.
			Wait=false;
			LuxplayIng=false;
			LuxplayGen++;
				LuxbitmapId =0;
				LuxMODE=LuxSTOP;
                LuxplayButton.setBackgroundResource(R.drawable.csplay);
                Luxbar.setProgress(0);
				LuxshowTimeText.setText("00:00");
				Spe = 0;
				// Speed state, labels and move are reset so the fast and slow toggles start from
				// normal speed next time.
				kuanjinId=0;kuaituiId=0;
				LuxkuaijinButton.setBackgroundResource(R.drawable.moveright);
				LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft);
				move = true;
                System.out.println("mode"+ "  =="+" stop"); 
                
		}
	}
   
    //获取视频信息。。。
    private void VideoInfo()
    {
       try {
         // The info file sits at /sdcard/VideoInfo/ followed by the recording name and the suffix
         // In.
         String Path = "/sdcard/VideoInfo/" + LuxfileName+"In";
       File file = new File(Path);  
       if (file.exists()&&file.canRead())
       {
 	     
 	      // An empty info file still counts as success but sets LuxfileNotFind, which changes the
 	      // per-chunk sleep.
 	      if(file.length()==0)
 	      {
 	    	  LuxfileNotFind=true;
 	      }
 	      else
 	      {
 	          FileInputStream im;
 	          im = new FileInputStream(file.getPath());
 	          int length =(int) file.length(); 
 	          byte [] temp = new byte[length];
 	          // The whole file is read with one call into a buffer sized from its length cast to
 	          // int.
 	          im.read(temp,0,length);
 	          String display = new String(EncodingUtils.getString(temp, "UTF-8")); 
 	          im.close();
			  // Luxinfolist receives one entry per field separated by the vertical bar.
			  Luxnum=count(display,'|');
			  Luxinfolist=new String[Luxnum+1];
			  Luxinfolist = split(display,"|");
 	      }
 	    // Success means the file exists and is readable, even when empty; otherwise Luxinfolist
 	    // stays null.
 	    Luxsuccess=true;
        
       }
       else
       {
       Luxsuccess=false;
      }
       } catch (IOException e) {
      e.printStackTrace();
      }
    }
    /**
     * Splits on a literal substring, not a regular expression, keeping empty fields and the
     * trailing piece; for example "a||b|" gives "a", "", "b", "". A null string or separator
     * returns null.
     */
    public static String[] split(String str,String splitsign){
    	if(str==null || splitsign==null){
    		return null;
    	}
    	
    	ArrayList al = new ArrayList();
    	while(true){
    		int index = str.indexOf(splitsign);
    		if(index == -1){
    			al.add(str);
    			break;
    		}
    	
    		al.add(str.substring(0,index));
    		str = str.substring(index+splitsign.length());
    	}
    	return (String[])al.toArray(new String[0]);
    }
    /**
     * Counts occurrences of one character; split on the same separator yields this count plus one
     * pieces.
     */
    public static int count(String string,char need){
	    int count = 0;
	    for(int i=0;i<string.length();i++){
		    if(string.charAt(i)==need){
			    count++;
			    }
	        }
	    return count;
    }
    //线程控制
    class thread2 implements Runnable{
    	public void run()
    	{
    		Timer timer = new Timer();//设置定时器
    	    TimerTask task = new TimerTask(){
    	    public void run() 
    	    {
	    	 if(LuxMODE==LuxPLAYING)
	    	 {  
	    	  int i = (int)(LuxbitmapId );  
		   	  int j =(int) (LuxbitmapNum );  	   
		   	  int k = i+1;  
		   	  k = (k/j) * 100;  
		      System.out.println("进度:"+ k);	
			  Luxbar.setProgress(k);//在进度条中显示进度  
		      Log.i("", "set Bar");	
	    	 }
		    }
    	   };
    	   timer.scheduleAtFixedRate(task, 0,200);
	    } 	
    }
    /**
     * Formats milliseconds as mm:ss, adding an hh: prefix only at one hour or more; 500 ms is
     * subtracted before truncating to whole seconds.
     */
    private String secTomin(long time){
		long millisecond=500;
		// Example: 2000 gives 1500, then 1 second, so "00:01"; 3725000 gives 3724500, 3724 s, 62
		// min, 1 h, so "01:02:04". Inputs below 1500 print "00:00".
		long l = time - millisecond;
		long sec = l / 1000;
		long minutes = sec / 60;
		long hours = minutes / 60;
		long remainMiniutes=minutes-hours*60;
		long usec = sec-minutes*60;
		String seconds = Long.toString(usec);
		if (seconds.length() < 2) {
		seconds = "0" + seconds;
		}
		String minutes2 = Long.toString(remainMiniutes);
		if (minutes2.length() < 2) {
		minutes2 = "0" + minutes2;
		}

		String Stime = minutes2+":"+seconds;
		if(hours > 0) {
		String hours2 = Long.toString(hours);
		if (hours2.length() < 2) {
		hours2 = "0" + hours2;
		}
		Stime = hours2 + ":" + Stime;
		}
		return Stime;
		}
    double LuxplayedTime;
    int kuanjinId=0;
    int kuaituiId=0;
    /**
     * Built as an activity field, so it is bound to the main looper; background threads post
     * messages here to change labels and reset state.
     */
    Handler Luxianghandler = new Handler() {
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 0:
    			new Thread()
    			{
    				public void run() {
    					// Steps LuxbitmapId through the in-memory frames in LuxinfoByte, sleeping
    					// Luxtime/LuxbitmapNum minus decode time minus 100 ms per frame; at the
    					// last frame it rewinds to 0 and posts message 1.
    					while( LuxplayIng && LuxbitmapId< LuxbitmapNum)  
    			        {
    			           LuxstartTime=System.currentTimeMillis(); 			           			        	   
    			       	   Options options = new Options();
    			    	   options.inSampleSize = 2;
    			    	   Bitmap m_bitmap = BitmapFactory.decodeByteArray(LuxinfoByte[LuxbitmapId], 0,LuxinfoByte[LuxbitmapId].length);
    			    	   if (m_bitmap != null) {
    			        	luxiangPlay.setBitmap(m_bitmap);
    			            luxiangPlay.postInvalidate();
    			            Log.i("", "视频播放中"+LuxbitmapId);
    			           }else
    			           {
    		                    Log.e("", "错误帧");
    	                   }
    			           LuxbitmapId++;	
    			           Luxbar.setProgress((int)(((LuxbitmapId+1*1.0)/ LuxbitmapNum)*100)); 
    			           Luxianghandler.sendEmptyMessage(3);
    			           if(LuxbitmapId>=LuxbitmapNum)
    			           {
    			        	
    			        	    LuxbitmapId =0;
					                LuxplayIng = false;
					                LuxMODE=LuxSTOP;
					                System.out.println("mode"+ "  =="+" stop"); 
					                Luxianghandler.sendEmptyMessage(1);            		 
					                
    			           }
    			        	try {
    								long timecount=(long)(Luxtime/(long)LuxbitmapNum);
    				     	        LuxendTime=System.currentTimeMillis(); 
    				     	        long m_time= LuxendTime - LuxstartTime;
    				   	            sleep((timecount-m_time-100)>0?(timecount-m_time-100):0);
    				        } catch (InterruptedException e) {
    					        e.printStackTrace();
    				        }
    			          
    			        }
    				}
    			}.start();
    			break;
    		case 1:
    			// Messages from a reader carry its generation in arg1 and 1 in arg2. Example: stop
    			// moves the generation from 0 to 1, then play starts a new reader; the old
    			// reader's message with arg1 0 arrives while the mode is PLAYING and is dropped,
    			// so the new playback is not reset.
    			if(msg.arg2==1&&msg.arg1!=LuxplayGen&&LuxMODE!=LuxSTOP) break;
    			LuxplayIng = false;
    			LuxMODE=LuxSTOP;
                System.out.println("mode"+ "  =="+" stop"); 
    			LuxplayButton.setBackgroundResource(R.drawable.csplay);
				// Here the elapsed label is set to the total duration, while the stop button
				// writes 00:00.
				LuxshowTimeText.setText(secTomin(Luxtime));
    			kuanjinId=0;
    			Spe = 0;
				kuaituiId=0;
				LuxkuaijinButton.setBackgroundResource(R.drawable.moveright);
				LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft);
				JTText.setText("");
				move = true;
    			Luxbar.setProgress(0);
    			break;
    		case 2:
    			new Thread()
    			{
    			   public void run() {
				   while( LuxplayIng &&  LuxbitmapId< LuxbitmapNum)  
			       {
				     LuxstartTime=System.currentTimeMillis();
			       	Options options = new Options();
			    	options.inSampleSize = 2;
			    	Bitmap m_bitmap = BitmapFactory.decodeByteArray(LuxinfoByte[LuxbitmapId], 0,LuxinfoByte[LuxbitmapId].length);
			    	if (m_bitmap != null) {
			        	luxiangPlay.setBitmap(m_bitmap);
			            luxiangPlay.postInvalidate();
			            Log.i("", "视频播放中"+ LuxbitmapId);
			           }else
			           {
		                    Log.e("", "错误帧");
	                   }
			           LuxbitmapId++;
			           Luxbar.setProgress((int)(((LuxbitmapId+1*1.0)/ LuxbitmapNum)*100));
			           Luxianghandler.sendEmptyMessage(3);
			           if(LuxbitmapId >= LuxbitmapNum)
			           {		        		        
			        	     LuxbitmapId = 0;	
				             LuxplayIng = false;
			                 LuxMODE=LuxSTOP;
				             System.out.println("mode"+ "  =="+" stop");
				             Luxianghandler.sendEmptyMessage(1);           		                 	           		           
			           }
			             try {
							long timecount=(long)(Luxtime/(long)LuxbitmapNum);
							LuxendTime=System.currentTimeMillis(); 
				     	    long m_time= LuxendTime - LuxstartTime;
				   	        sleep((timecount-m_time-100)>0?(timecount-m_time-100):0);
				        } catch (InterruptedException e)
				        {
					     e.printStackTrace();
				         }
			           
			        }
    			   }
    			}.start();
    			break;
    		case 3:
				// LuxplayedTime is written by the playback thread; the text view is updated only here on
				// the handler thread.
				LuxshowTimeText.setText(secTomin((long)LuxplayedTime));
    			break;
    		case 4:
    			new Thread()
    			{
    				public void run() {
    					// Same frame loop as message 0 but with no sleep between frames.
    					while( LuxplayIng && LuxbitmapId< LuxbitmapNum)  
    			        {
    			           LuxstartTime=System.currentTimeMillis(); 			           			        	   
    			       	   Options options = new Options();
    			    	   options.inSampleSize = 2;
    			    	   Bitmap m_bitmap = BitmapFactory.decodeByteArray(LuxinfoByte[LuxbitmapId], 0,LuxinfoByte[LuxbitmapId].length);
    			    	   if (m_bitmap != null) {
    			        	luxiangPlay.setBitmap(m_bitmap);
    			            luxiangPlay.postInvalidate();
    			            Log.i("", "视频播放中"+LuxbitmapId);
    			           }else
    			           {
    		                    Log.e("", "错误帧");
    	                   }
    			           LuxbitmapId++;	
    			           Luxbar.setProgress((int)(((LuxbitmapId+1*1.0)/ LuxbitmapNum)*100)); 
    			           Luxianghandler.sendEmptyMessage(3);
    			           if(LuxbitmapId>=LuxbitmapNum)
    			           {
    			        	
    			        	    LuxbitmapId =0;
					                LuxplayIng = false;
					                LuxMODE=LuxSTOP;
					                System.out.println("mode"+ "  =="+" stop"); 
					                Luxianghandler.sendEmptyMessage(1);            		 
					                
    			           }
    			          
    			        }
    				}
    			}.start();
    			break;
    		case 5:
    			final int gen=LuxplayGen;
    			new Thread()
    		    {
    			public void run()
    			{ 
    			BufferedInputStream in = null;
    			String deveName=getIntent().getStringExtra("deveName");
    			try {
    			     // The deveName extra selects the subfolder of /sdcard/VideoSave that holds
    			     // the recording.
    			     File file = new File("/sdcard/VideoSave/"+deveName+"/" +LuxfileName);
    			     // File.length returns 0 for a missing file, so a missing file or one shorter
    			     // than a single chunk posts a stop and returns before any stream is opened.
    			     LuxfileLength = (int) file.length();	
    			     if(LuxfileLength<LuxbufLength)
    			     {
    			    	 Luxianghandler.sendEmptyMessage(1);
    			    	 return;
    			     }
    			     System.out.println("文件大小"+LuxfileLength);
    			     in = new BufferedInputStream(new FileInputStream("/sdcard/VideoSave/" +deveName+"/" + LuxfileName));
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			}
			    // Full chunks only; 912000 bytes gives 10 chunks. Leftover bytes are still read
			    // later as a shorter final chunk.
			    int num=(int)(LuxfileLength/LuxbufLength);
			    byte[] temp = new byte[LuxbufLength];
			    if(!LuxfileNotFind)
		    	{
				     // Total duration is 200 ms per chunk in both branches, so 10 chunks give 2000
				     // ms; message 9 shows it.
				     Luxtime=num*200;
				     Luxianghandler.sendEmptyMessage(9);
		    	}
		    	else
		    	{
		    		 Luxtime=num*200;
				     Luxianghandler.sendEmptyMessage(9);
		    	}
			    try {
			    	 int m=0;
					while (true) {
						int size = in.read(temp, 0, temp.length);
						// The loop ends at end of file, when playback is stopped, or when a newer
						// generation has begun.
						if (size == -1 || !LuxplayIng || gen!=LuxplayGen) {
							break;
						}
						while(Wait&&LuxplayIng){
							try {
								sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							Log.i("", "暂停中");
						}
						// Checked again after the pause loop because a stop pressed during the
						// pause increments the generation.
						if(gen!=LuxplayGen){
							break;
						}
				        LuxstartTime=System.currentTimeMillis(); 
				        // Only the size bytes actually read are copied, so a short final read is
				        // decoded from just those bytes; inSampleSize 1 keeps full resolution.
				        ByteArrayOutputStream out = new ByteArrayOutputStream(LuxbufLength);  
				        out.write(temp, 0, size);
				        byte[] content = out.toByteArray();
				        Options options = new Options();
				        options.inSampleSize = 1;
				        Bitmap m_bitmap = BitmapFactory.decodeByteArray(content, 0,content.length,options);				        
				        // Example with 10 chunks: the first chunk gives 10 percent and 200 ms
				        // played, the tenth gives 100 percent and 2000 ms.
				        Luxbar.setProgress((int)(((m+1*1.0)/num)*100)); 
				        LuxplayedTime=Luxtime*((m+1*1.0)/num);
				        Luxianghandler.sendEmptyMessage(3);
				          // A chunk that fails to decode is skipped without updating the view, and
				          // timing continues as usual.
				          if (m_bitmap != null){	
				        	luxiangPlay.setBitmap(m_bitmap);
				            luxiangPlay.postInvalidate();
				           }
				          m++;
									
						try {
							// timecount is Luxtime divided by num, which is 200 ms. At normal
							// speed with 40 ms spent decoding, the sleep is 200 - 40 - 10 = 150
							// ms; slow speed sleeps 450 ms; fast speed sleeps 0.
							long timecount=(long)(Luxtime/(long)num);
				     	    LuxendTime=System.currentTimeMillis(); 
				     	    long m_time= LuxendTime - LuxstartTime;
				     	    if(Spe==0){
				     	    if(LuxfileNotFind){
				     	    	LuxsleepTime=200;
				     	    }
				     	    else{
				     	    LuxsleepTime=(timecount-m_time-10);
				     	    }
				     	    }
				     	    else if(Spe==1){  
				     	    	LuxsleepTime=0;				     	    	
				     	    	Log.i("", "快放");
	    		            }
							else if(Spe==-1){
			     	    	LuxsleepTime=(timecount-m_time-10)*3;
  			     	    	Log.i("", "慢放");
    		                }
							// A negative sleep, when decoding took longer than the frame slot, is
							// clamped to zero.
							sleep(LuxsleepTime>0?LuxsleepTime:0);
						 } catch (InterruptedException e) {
							e.printStackTrace();
			 	        }
					}
			      } catch (IOException e) {
					e.printStackTrace();
				  }	
				  try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
			  }	
			  // Always sent after the loop ends, so the UI returns to the stopped state whether
			  // the file ended or playback was stopped, unless a newer playback is running.
			  Luxianghandler.sendMessage(Luxianghandler.obtainMessage(1, gen, 1));
    		 }
    		}.start();
    			break;
    		case 6:
				// Shows a short notice, then closes the screen.
				Toast.makeText(LuxiangPlay.this, getResources().getText(R.string.luxiangshipin), Toast.LENGTH_SHORT).show();
				LuxiangPlay.this.finish();
    			break;
    		
    		case 9:
    			// Writes the total duration computed by the reader into the total-time label.
    			LuxtimeTotleText.setText(secTomin(Luxtime));  
    			Log.e("luangxiangTime", ""+Luxtime);
    			break;
    		}
    	}
    			};		
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{  
		  boolean result = false;  
		  // Outside PLAYING the touch is not consumed; while playing, ACTION_UP on a speed button
		  // toggles that speed and the event is consumed.
		  if(LuxMODE!=LuxPLAYING)
		  {
		      result = false; 
		  }
		  else
		  {
		  	 int eventId = event.getAction();  
		     switch (eventId)  
		     {            
		         case MotionEvent.ACTION_DOWN:  
		        	 downAction(v);
		        	 break;  
		         case MotionEvent.ACTION_UP:  
		        	 upAction(v);
		        	 break;  
		         default:  
		             break;  
		     }  
		  	result = true;  
		   } 
		   return result;  
	 }
	
	private void downAction(View v)
	{

	}
	
	//滑动控制
	boolean move = true;
	/**
	 * move is true while neither fast nor slow is active, so only one can be switched on at a
	 * time; each button turns its own mode off on the next release.
	 */
	private void upAction(View v)
	{	   
		   if(v==LuxkuaijinButton)
		   { 					  
			  // Fast mode sets Spe to 1 so the reader skips its sleep and shows "x2".
			  if(kuanjinId==0&&move){
				  move = false;
			      kuanjinId=1;
			      LuxkuaijinButton.setBackgroundResource(R.drawable.moveright1);
			      JTText.setText("x2");
			      Spe = 1;
		        }
			  else if(kuanjinId==1&&!move){
				  move = true;
			      kuanjinId=0;
			      LuxkuaijinButton.setBackgroundResource(R.drawable.moveright);
			      JTText.setText("");
			      Spe = 0;
		        }	  
		    }
		   else if(v==LuxkuaituiButton)
		   {
			// Slow mode sets Spe to -1 so the reader triples its sleep and shows "-x2".
			if(kuaituiId==0&&move){
				  move = false;
				  kuaituiId=1;
				  LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft1);
				  JTText.setText("-x2");
				  Spe = -1;
		        }
		   else if(kuaituiId==1&&!move){
			   move = true;
			   kuaituiId=0;
			   LuxkuaituiButton.setBackgroundResource(R.drawable.moveleft);
			   JTText.setText("");
			   Spe = 0; 
		   }		   
	   }
	}
	//返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					// Clearing LuxplayIng lets the reader leave its loop at the next chunk, since
					// finish does not stop the thread by itself.
					LuxplayIng=false;
					finish();
					result=true;
				}
				else 
				{
					result=super.onKeyDown(keyCode, event);
				}
		return result;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// When GlobalUtil.OVSIAlarmConfig is set, the activity is passed to ActivityList.put here
    	// and to ActivityList.remove in onDestroy.
    	if(GlobalUtil.OVSIAlarmConfig)
		{
    	ActivityList activityList = new ActivityList();
    	activityList.put(this,0);
		}

    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(GlobalUtil.OVSIAlarmConfig)
		{
    	ActivityList activityList = new ActivityList();
		activityList.remove(this);
		}

    }
}

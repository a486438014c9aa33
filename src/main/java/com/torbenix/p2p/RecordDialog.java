/*
 * Shows a dialog listing saved devices as expandable groups, with one child row per channel, and
 * filters them through a search box. The data source depends on GlobalUtil.videoMode and its
 * flags: the SqlHelper table, the TSee agent's device map, or the DDNS deviceItem vector. Each
 * rebuild clears the ExAdapter, refills mRecordNames and mRecordChanNums in group order, and adds
 * group and child maps keyed "g_text" and "c_text1". A click on a child or search result stores
 * the chosen record, channel and device id, then notifies the RecordDialogCallBack, which reads
 * them back through the getters. Every edit of the search field reruns searchDevice.
 */
package com.torbenix.p2p;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.video.h264.GlobalUtil;
import com.video.h264.SqlHelper;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lib.FunclibAgent.TSEEdeviceItem;

public class RecordDialog
{	
    private Context 			mContext 	= null;                                //上下文
    private AlertDialog 		mDialog		= null;                                //Dialog
    private View 				mListView 	= null;								   //List视图
    private TouchHandler 		mTouchHandler = null;                              //事件处理器
    private Button				mAddButton = null;								   //增加按钮
    private ExpandableListView	mList 		= null;							   //二级联动列表 
    private ListView            tseeList    = null;
    private ExAdapter 			mAdapter 	= null;							   //列表适配器
    private TseeSearchExAdapter tseeAdapter = null;
    /**
     * Static, and replaced by each constructor call, so callbacks, including those from the static
     * allPlay, go to the listener of the most recently built dialog.
     */
    private static RecordDialogCallBack mListener 	= null;						   //回调事件
    /**
     * Group names in the order the groups were added to mAdapter. A group position indexes into
     * this array in onChildClick and allPlay. It is static so that allPlay can reach it.
     */
    private static String[] 	mRecordNames 	= null;         					   //录像名称
    /**
     * Channel count for each group, parallel to mRecordNames. An entry stays 0 when no row or
     * device was found.
     */
    private int[]				mRecordChanNums = null; 						   //录像通道数
    /**
     * Compared against ShowType constants. TypeLoad builds groups without child rows, and
     * TypeUnknown or TypePad hide the add button in show().
     */
    private int 				mShowType 		= 0; 		   //显示类型
    private static String		mChoosedRecord	= null;				   			   //选择的录像
    /**
     * Holds -1 until a channel is chosen.
     */
    private int					mChoosedChannel	= -1;							   //选择的通道
    private String              deviceId        = "";                              //Tss选中的设备id
    /**
     * Codes passed to onRecordDialogButtonClick to tell the listener which action happened.
     */
    public static final int mButtonAdd  	= 16;       	//按钮添加
    public static final int mButtonCommit 		= 17;      	//按钮确定
    public static final int mButtonPlayAll 		= 18;      	//按钮播放所有
    private EditText retSearchEdit;
    /**
     * Last text typed in the search field, kept so that ddnsfetchData, TseefetchData and fetchData
     * apply the same filter.
     */
    private String searchText;
    /**
     * Matches from the last TSee name search, in the same order they were handed to tseeAdapter,
     * so tseeItemClick can look up a row by its position.
     */
    Vector<TSEEdeviceItem> searchItem;
    /**
     * Selects group recordId as the chosen record and reports mButtonPlayAll without changing
     * mChoosedChannel. mRecordNames must already be filled by a fetch, and recordId must lie
     * within it.
     */
    public static void allPlay(int recordId){
		String mcurrent = mRecordNames[recordId];
		mChoosedRecord = mcurrent;
		if (mListener != null)
			mListener.onRecordDialogButtonClick(RecordDialog.mButtonPlayAll);
    }
    //事件接口
    public interface RecordDialogCallBack 
    {  	
    	void onRecordDialogButtonClick(int button);   
    }
    
    //显示类型
    public class ShowType
    {
    	    public static final int TypeUnknown = 3;
    		public static final int TypePad = 7;
    		public static final int TypeList = 8;
    		public static final int TypeLoad = 9;//load上使用
    }
    
    //构造函数
    public RecordDialog(Context context, RecordDialogCallBack listener) 
    {
        mContext = context;
        mListener = listener;      
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);                   //构建对话框
        // The inflated layout supplies the title text, add button, search field, expandable list
        // and TSee result list looked up below.
        mListView = View.inflate(mContext, R.layout.list, null);               //获取视图
        TextView dTextView = (TextView)mListView.findViewById(R.id.devlice);
		dTextView.setText(R.string.all_device_info);
        builder.setView(mListView);
        mDialog = builder.create();
        mTouchHandler = new TouchHandler();    
        mAddButton = (Button)mListView.findViewById(R.id.addButton);        
        mAddButton.setOnClickListener(mTouchHandler);
        // The add button starts hidden.
        mAddButton.setVisibility(View.GONE);
        
        retSearchEdit = (EditText)mListView.findViewById(R.id.ret_edittext);
        retSearchEdit.addTextChangedListener(textWatcher);
        
        mAdapter = new ExAdapter(mContext);
    	mList =  (ExpandableListView)mListView.findViewById(R.id.lvDynamic);   //获取列表控件
    	mList.setAdapter(mAdapter);                                            //设置列表适配器
    	mList.setGroupIndicator(null);
    	mList.setDivider(null);
    	mList.setOnChildClickListener(mTouchHandler);
    	mList.setFocusable(true);
    	mList.setFocusableInTouchMode(true);
    	
    	//tsee搜索列表
    	if(GlobalUtil.videoMode == 2&&GlobalUtil.TSEESERVER){
    		tseeAdapter = new TseeSearchExAdapter(mContext);
    		tseeList = (ListView)mListView.findViewById(R.id.tseesearchlist);
    		tseeList.setAdapter(tseeAdapter);
    		tseeList.setFocusable(true);
    		tseeList.setFocusableInTouchMode(true);
    		tseeList.setOnItemClickListener(tseeItemClick);
    	}
    	// The search field starts unfocusable so that opening the dialog does not put focus in it.
    	// The first touch makes it focusable, and show() locks it again each time.
    	retSearchEdit.setFocusable(false);
    	retSearchEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(!retSearchEdit.isFocusable()){
					retSearchEdit.setFocusable(true);
					retSearchEdit.setFocusableInTouchMode(true);
				}
				// Returning false lets the EditText handle the same touch normally, such as
				// placing the cursor.
				return false;
			}
		});
    }
    //搜索
    public void searchDevice(SqlHelper m_sqlHelper,String searchText){
    	if(GlobalUtil.videoMode==2){
    		   if(GlobalUtil.TSEESERVER){
    			   tseeAdapter.clean();
 				   // Non-empty text flattens every device from every TSee group and keeps those
 				   // whose DevName contains the text. For example, "cam" matches "Front CAM". The
 				   // flat list replaces the grouped one.
 				   if(searchText!=null&&searchText.length()>0){
 					   Object[] groupKeys = GlobalUtil.TSeeAgent.getDevices().keySet().toArray();
 					   searchItem = new Vector<TSEEdeviceItem>();
 					   for(int i=0;i<groupKeys.length;i++){
 						   Vector<TSEEdeviceItem> deviceList = (Vector<TSEEdeviceItem>) GlobalUtil.TSeeAgent.getDevices().get(groupKeys[i]);
 						   int listSize = deviceList.size();
 						   for(int j=0;j<listSize;j++){
 							   TSEEdeviceItem item = deviceList.elementAt(j);
 							   if(item.DevName.toUpperCase().indexOf(searchText.toUpperCase())!=-1){
 								   searchItem.add(item);
 							   }
 						   }
 					   }
 					  tseeAdapter.setItem(searchItem);
 					  mList.setVisibility(View.GONE);
 					  tseeList.setVisibility(View.VISIBLE);
 					  tseeList.setAdapter(tseeAdapter);
 					   
 				   }
 				   else
 				   {
 					   // Empty text shows one group per TSee map key, with that key's devices as
 					   // children.
 					   mAdapter.clear();
 					   Object[] getGroup = GlobalUtil.TSeeAgent.getDevices().keySet().toArray();
 					   if(searchText!=null&&searchText.length()>0){
			    			Object[] newKeys = new Object[getGroup.length]; 
			    			int count =0;
			    			for(int i =0;i<getGroup.length;i++){			    				
			    				if( getGroup[i].toString().toUpperCase().indexOf(searchText.toUpperCase())!=-1){
			    					newKeys[count] = getGroup[i];
			    					count++;
			    				}			    				
			    			} 	
			    			getGroup = new Object[count];
			    			for(int i = 0;i<count;i++){
			    				getGroup[i] = newKeys[i];
			    			}			    			
			    			
			    		}
 					   mRecordNames = new String[getGroup.length];
 					   for (int i = 0; i < mRecordNames.length; i++) {
 						   mRecordNames[i] = getGroup[i].toString();
 					   }
 					   
 					   mRecordChanNums = new int[getGroup.length];
 					   // For each group, holds each device's OnLine value by child index. It stays
 					   // null for a group when TypeLoad skips the children.
 					   String[][] mOnline = new String[getGroup.length][];
 					   // The arrays are handed to the adapter before the loop below writes their
 					   // entries.
 					   mAdapter.setRecordNames(mRecordNames);
 					   mAdapter.setRecordChanNums(mRecordChanNums);
 					   mAdapter.setOnline(mOnline);
 					   for (int i = 0; i < mRecordNames.length; i++) {
 						   Map<String, String> curGroupMap = new HashMap<String, String>();
 						   mAdapter.addGroupData(curGroupMap);
 						   curGroupMap.put("g_text", mRecordNames[i]);

 						   // 填入所有(子项数据)
 						   int channelCount = ((Vector<?>) GlobalUtil.TSeeAgent.getDevices().get(getGroup[i])).size();
 						   mRecordChanNums[i] = channelCount;
 						   String[] online = new String[channelCount];
 						   List<Map<String, String>> children = new ArrayList<Map<String, String>>();
 						   // TypeLoad keeps the group rows but adds an empty child list.
 						   if(mShowType!=ShowType.TypeLoad){
 							   for (int j = 0; j < channelCount; j++) {
 								   Map<String, String> curChildMap = new HashMap<String, String>();
 								   children.add(curChildMap);
 								   TSEEdeviceItem device = (TSEEdeviceItem) ((Vector<?>) GlobalUtil.TSeeAgent.getDevices().get(getGroup[i])).elementAt(j);
 								   curChildMap.put("c_text1", device.DevName);
 								   online[j] = device.OnLine;
 							   }
 							   mOnline[i] = online;
 						   }

 						   mAdapter.addChildData(children);

 					   }
 					   tseeList.setVisibility(View.GONE);
 					   mList.setVisibility(View.VISIBLE);
 					   mList.setAdapter(mAdapter);
 				   }
    		   }
    		   else if(GlobalUtil.DDNSconfig)
    		   {
    			   // DDNS mode filters with the searchText field, which the text watcher has just
    			   // set to the same value.
    			   ddnsfetchData();
    			   mList.setAdapter(mAdapter);
    		   }
    			   
    		
    	}
    	else
    	{	
    		if(m_sqlHelper==null){
    			m_sqlHelper = new SqlHelper();
    		}
	    	mAdapter.clear();
	    	// Record names come from getList. If it returns null, the list shows the cleared
	    	// adapter.
	    	String[] recordnames = m_sqlHelper.getList();
	        if (recordnames != null) 
	        {
	        	// Matches are packed to the front of newKeys and then copied into an array of
	        	// exactly count entries. For example, names [Home, Office] with text "of" leave
	        	// [Office].
	        	if(searchText!=null&&searchText.length()>0){		    			
	        		String[] newKeys = new String[recordnames.length]; 
	    			int count =0;
	    			for(int i =0;i<recordnames.length;i++){
	    				if( recordnames[i].toUpperCase().indexOf(searchText.toUpperCase())!=-1){
	    					newKeys[count] = recordnames[i];
	    					count++;
	    				}			    				
	    			}
	    			recordnames = new String[count];
	    			for(int i = 0;i<count;i++){
	    				recordnames[i] = newKeys[i];
	    			}
	    			
	    		}        
	        	mRecordNames = recordnames;
	 	    	mRecordChanNums = new int[recordnames.length];
				mAdapter.setRecordNames(mRecordNames);
				mAdapter.setRecordChanNums(mRecordChanNums);
	            for (int i = 0; i < recordnames.length; i++) 
	            {
	                Map<String, String> curGroupMap = new HashMap<String, String>();
	                Cursor cursor = null;
	                String ip = null,uid = null;
	                int channelCount = 0;
	    			
	    			// The name is wrapped in double quotes with inner quotes doubled, so a"b
	    			// becomes recordname="a""b".
	    			cursor = m_sqlHelper.getCurosr(String.format("recordname=\"%s\"", escapeQuotes(recordnames[i])));			
	    			// The first matching row supplies the channel count (column 6), host (3) and
	    			// UID (12), and saveInfo registers the device. With no row, channelCount stays
	    			// 0 and ip and uid stay null.
	    			if (cursor.moveToFirst()) 
	    			{ 
	    				saveInfo(cursor);
	    				channelCount = cursor.getInt(6);
	    				mRecordChanNums[i] = channelCount;
	    				ip = cursor.getString(3);
	    				uid = cursor.getString(12);
	    				cursor.close();
	    			}
	                mAdapter.addGroupData(curGroupMap);  
	                // The label suffix is the host in brackets, or the UID when the host is empty.
	                // A null UID concatenates as the text "null".
	                if(ip == null|| ip.length() == 0)
	                {
	                	curGroupMap.put("g_text", recordnames[i] + "[" + uid + "]");
	                }
	                else
	                {
	                	curGroupMap.put("g_text", recordnames[i] + "[" + ip + "]");
	                }
	                
	                //填入所有(子项数据)
	                List<Map<String, String>> children = new ArrayList<Map<String, String>>();
	                if(mShowType != ShowType.TypeLoad)
	                {
	                	int j=0;
	                	for (; j < channelCount; j++) 
	                	{
	                    	Map<String, String> curChildMap = new HashMap<String, String>();
	                    	children.add(curChildMap);
	                		// Child labels are the tongdao string plus a 1-based number, so index
	                		// 0 shows 1.
	                		curChildMap.put("c_text1", mContext.getResources().getString(R.string.tongdao) + (j + 1));                    	
	                	 }
	                }
	                
	                mAdapter.addChildData(children);
	            }           
	        }      
	        
	        // Setting the adapter again refreshes the list. The helper is closed here even when
	        // the caller passed it in.
	        mList.setAdapter(mAdapter);
	        m_sqlHelper.close();
    	}
       
    }
    //布局
    public void layout(int l, int t, int r, int b) 
    {
       
    }
    
    //Dialog是否显示
    public boolean isShowing() 
    {
    	// Returns false instead of failing when no dialog exists.
    	if (mDialog == null)
    		return false;
        return mDialog.isShowing();
    }
    //Dialog显示
    public void show()
    {
    	
    	if(this.mShowType == ShowType.TypeUnknown  || this.mShowType == ShowType.TypePad)
    	{
    		this.mAddButton.setVisibility(View.GONE);
    	 }
    	if(!mDialog.isShowing())
    		this.mDialog.show();
    	
    	if(retSearchEdit!=null){
    		// Locks the search field again on every show, so only a touch makes it editable.
    		retSearchEdit.setFocusable(false);
    	}
    
    }
    //Dialog关闭
    public void cancel() 
    {
    	if(mDialog.isShowing())
    		mDialog.cancel();
    }
    
    public String getChoosedRecord()
    {
    	return mChoosedRecord;
    }
    
    public int getChoosedChannel()
    {
    	return (int)mChoosedChannel;
    }
    
    /**
     * Set only by TSee selections, so it stays empty after SQL or DDNS selections.
     */
    public String getChoosedDeviceId(){
    	return deviceId;
    }
    /**
     * Builds groups from the DDNS device vector. Each channelNameItem entry is a "|"-terminated
     * list of channel names for the device at the same index. A device whose Name matches
     * searchText is kept whole. Otherwise it is kept with only its matching channels. For example,
     * device "Gate" with "Front|Back|" and text "ba" is kept as "Back|", giving one child.
     */
    public void ddnsfetchData(){
    	Vector<deviceItem> devices = deviceItem.getVector();
    	String[] channelNameItem = deviceItem.channelNameItem();
    	String[] recordnames;
    	mAdapter.clear();
 	   // With a null or empty vector the adapter is left cleared, and mRecordNames keeps its old
 	   // contents.
 	   if (devices != null && devices.size() > 0) 
 	   {
 		    int size = devices.size();
 		    int count =0;
 		    recordnames = new String[size];
 		    for(int i=0;i<size;i++){
 		    	recordnames[i] = devices.elementAt(i).Name;
 		    }
 		   
 		   if (recordnames != null) 
	        {
	        	if(searchText!=null&&searchText.length()>0){		    			
	        		String[] newKeys = new String[recordnames.length]; 
	    			String[] channelName = new String[recordnames.length]; 
	    			
	    			for(int i =0;i<recordnames.length;i++){
	    				if( recordnames[i].toUpperCase().indexOf(searchText.toUpperCase())!=-1){
	    					newKeys[count] = recordnames[i];
	    					channelName[count] = channelNameItem[i];
	    					count++;
	    				}	
	    				else{
	    					//只保留名称匹配的通道
	    					String list = "";
	    					String[] issplit = split(channelNameItem[i],"|");
	    					// Stops before the last piece, which is the empty string after the
	    					// trailing "|".
	    					for(int k=0;k<issplit.length-1;k++){
	    						if( issplit[k].toUpperCase().indexOf(searchText.toUpperCase())!=-1){
	    							list = list+issplit[k]+"|";
	    						}	
	    					}
	    					if(!list.equals("")){
	    						newKeys[count] = recordnames[i];
		    					channelName[count] = list;
		    					count++;
	    					}
	    				}
	    			}
	    			
	    			// Shrinks both parallel arrays to the count kept, preserving their pairing by
	    			// index.
	    			recordnames = new String[count];
	    			channelNameItem = new String[count];
	    			for(int i = 0;i<count;i++){
	    				recordnames[i] = newKeys[i];
	    				channelNameItem[i] = channelName[i];
	    			}	    			
	    		}                   
	        	mRecordNames = recordnames;
	 	    	mRecordChanNums = new int[recordnames.length];
				mAdapter.setRecordNames(mRecordNames);
				mAdapter.setRecordChanNums(mRecordChanNums);
				
	            for (int i = 0; i < recordnames.length; i++) 
	            {   
	            	String[] channelName = split(channelNameItem[i],"|");
	    			// "Front|Back|" splits into [Front, Back, ""], so the count is 2.
	    			int channelCount = channelName.length-1;
	    			mRecordChanNums[i] = channelCount;
	                Map<String, String> curGroupMap = new HashMap<String, String>();
	                mAdapter.addGroupData(curGroupMap);                
	                curGroupMap.put("g_text", recordnames[i]);             
	                
	                List<Map<String, String>> children = new ArrayList<Map<String, String>>();
	                if(mShowType != ShowType.TypeLoad)
	                {
	                	for (int j = 0; j < channelCount; j++) 
	                	{
	                    	Map<String, String> curChildMap = new HashMap<String, String>();
	                    	// An empty channel name gets the default label. In "|Back|", the first
	                    	// child becomes tongdao plus 1.
	                    	if(channelName[j]==null||channelName[j].equals("")){
	                    		channelName[j] = mContext.getResources().getString(R.string.tongdao)+(j+1);
	                    	}
	                    	curChildMap.put("c_text1", channelName[j]);
	                    	children.add(curChildMap);
	                	 }
	                }
	                
	                mAdapter.addChildData(children);
	            }           
	        }      
 	   }
    }
    
	/**
	 * Rebuilds the TSee view from the searchText field. A non-empty search fills the flat result
	 * list, and an empty one refills grouped data in the same way as searchDevice's TSee branch.
	 * It changes visibility but does not call mList.setAdapter.
	 */
	public void TseefetchData(){

		Object[] getGroup = GlobalUtil.TSeeAgent.getDevices().keySet().toArray();
		if(searchText!=null&&searchText.length()>0){
			Log.e("", "TseefetchData 1");
			tseeAdapter.clean();
			searchItem = new Vector<TSEEdeviceItem>();

			for(int i=0;i<getGroup.length;i++){
				Vector<TSEEdeviceItem> deviceList = (Vector<TSEEdeviceItem>) GlobalUtil.TSeeAgent.getDevices().get(getGroup[i]);
		    	int listSize = deviceList.size();
		    	for(int j=0;j<listSize;j++){
		    		TSEEdeviceItem item = deviceList.elementAt(j);
		    		if(item.DevName.toUpperCase().indexOf(searchText.toUpperCase())!=-1){
		    			searchItem.add(item);
		    		}
		    	}
			}
			tseeAdapter.setItem(searchItem);
			tseeList.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}else{
			Log.e("", "TseefetchData 2");
			mAdapter.clear();
			mRecordNames = new String[getGroup.length];
			for (int i = 0; i < mRecordNames.length; i++) {
				mRecordNames[i] = getGroup[i].toString();
			}
			mRecordChanNums = new int[getGroup.length];
			String[][] mOnline = new String[getGroup.length][];
			mAdapter.setRecordNames(mRecordNames);
			mAdapter.setRecordChanNums(mRecordChanNums);
			mAdapter.setOnline(mOnline);
			for (int i = 0; i < mRecordNames.length; i++) {
				Map<String, String> curGroupMap = new HashMap<String, String>();
				mAdapter.addGroupData(curGroupMap);
				curGroupMap.put("g_text", mRecordNames[i]);

				// 填入所有(子项数据)
				int channelCount = ((Vector<?>) GlobalUtil.TSeeAgent.getDevices().get(getGroup[i])).size();
				mRecordChanNums[i] = channelCount;
				String[] online = new String[channelCount];
				List<Map<String, String>> children = new ArrayList<Map<String, String>>();
				if(mShowType!=ShowType.TypeLoad){
					for (int j = 0; j < channelCount; j++) {
						Map<String, String> curChildMap = new HashMap<String, String>();
						children.add(curChildMap);
						TSEEdeviceItem device = (TSEEdeviceItem) ((Vector<?>) GlobalUtil.TSeeAgent.getDevices().get(getGroup[i])).elementAt(j);
						curChildMap.put("c_text1", device.DevName);
						online[j] = device.OnLine;
					}

					mOnline[i] = online;
		}

		mAdapter.addChildData(children);
	}
			mList.setVisibility(View.VISIBLE);
			tseeList.setAdapter(tseeAdapter);
			tseeList.setVisibility(View.GONE);

		}

	}
    /**
     * Same SQL rebuild as searchDevice's non-TSee branch, but it uses the searchText field and the
     * caller's helper. It neither closes the helper nor resets the list's adapter.
     */
    public void fetchData(SqlHelper m_sqlHelper){
    	mAdapter.clear();
    	String[] recordnames = m_sqlHelper.getList();	       
        if (recordnames != null) { 
        	if(searchText!=null&&searchText.length()>0){		    			
        		String[] newKeys = new String[recordnames.length]; 
    			int count =0;
    			for(int i =0;i<recordnames.length;i++){
    				if( recordnames[i].toUpperCase().indexOf(searchText.toUpperCase())!=-1){
    					newKeys[count] = recordnames[i];
    					count++;
    				}			    				
    			}
    			recordnames = new String[count];
    			for(int i = 0;i<count;i++){
    				recordnames[i] = newKeys[i];
    			}
    			
    		}        
        	mRecordNames = recordnames;
 	    	mRecordChanNums = new int[recordnames.length];
			mAdapter.setRecordNames(mRecordNames);
			mAdapter.setRecordChanNums(mRecordChanNums);
            for (int i = 0; i < recordnames.length; i++) 
            {
                Map<String, String> curGroupMap = new HashMap<String, String>();
                Cursor cursor = null;
                String ip = null,uid = null;
                int channelCount = 0;
    			
    			cursor = m_sqlHelper.getCurosr(String.format("recordname=\"%s\"", escapeQuotes(recordnames[i])));			
    			if (cursor.moveToFirst()) 
    			{ 
    				saveInfo(cursor);
    				channelCount = cursor.getInt(6);
    				mRecordChanNums[i] = channelCount;
    				ip = cursor.getString(3);
    				uid = cursor.getString(12);
    				cursor.close();
    			}
                mAdapter.addGroupData(curGroupMap);  
                if(ip == null|| ip.length() == 0)
                {
                	curGroupMap.put("g_text", recordnames[i] + "[" + uid + "]");
                }
                else
                {
                	curGroupMap.put("g_text", recordnames[i] + "[" + ip + "]");
                }
                
                //填入所有(子项数据)
                List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                if(mShowType != ShowType.TypeLoad)
                {
                	int j=0;
                	for (; j < channelCount; j++) 
                	{
                    	Map<String, String> curChildMap = new HashMap<String, String>();
                    	children.add(curChildMap);
                		curChildMap.put("c_text1", mContext.getResources().getString(R.string.tongdao) + (j + 1));                    	
                	 }
                }
                
                mAdapter.addChildData(children);
            }           
        }  
    	
    }
    
    //转义查询条件中的双引号
    private static String escapeQuotes(String value)
    {
    	// A null value passes through unchanged.
    	if (value == null)
    		return null;
    	// Doubling each double quote lets the value sit inside a double-quoted SQL string.
    	return value.replace("\"", "\"\"");
    }
    
    /**
     * Registers the cursor row with EyeDeviceManager under the key in column 0, only when no entry
     * exists yet. Existing entries are not refreshed from the row. Columns 1 to 12 map in order to
     * user, password, host, port, default channel, total channels, alarm settings, device info,
     * veri, version and UID.
     */
    private void saveInfo(Cursor cursor)
    {
    	EyeDeviceManager deviceSrv = EyeDeviceManager.getInstance();
    	if (deviceSrv.isLoaded() == false)
    		assert(false);
    	
    	//查找数据结构
    	EyeDeviceInfo info = deviceSrv.getDeviceInfo(cursor.getString(0));
    	if(info == null)
    	{
    		Log.e("RecordDialog", "addInfo");
    		info = deviceSrv.createDeviceInfo(cursor.getString(0));
    		
    		//存储到数据结构中
    		info.setUser(cursor.getString(1));
    		info.setPassword(cursor.getString(2));
    		info.setHost(cursor.getString(3));
    		info.setPort(cursor.getInt(4));
    		// The byte cast keeps only the low 8 bits, so 300 would become 44.
    		info.setChanDefault((byte)cursor.getInt(5));
    		info.setChanTotal((byte)cursor.getInt(6));
    		info.setAlarmOpen((int)cursor.getInt(7));
    		info.setAlarmCount((int)cursor.getInt(8));
    		info.setDeviceInfo(cursor.getString(9));
    		info.setVeri((int)cursor.getInt(10));
    		info.setVersion((int)cursor.getInt(11));
    		info.setUID(cursor.getString(12));
    		deviceSrv.saveStore(cursor.getString(0));
    	}
    }
    /**
     * Splits on a literal substring, not a regex, and keeps empty pieces, including a trailing
     * one. "a||b|" gives [a, "", b, ""]. A null argument returns null.
     */
    public static String[] split(String str , String splitsign){          
        int index;   
        if(str==null || splitsign==null)     
            return null;           
        ArrayList al=new ArrayList();        
        while((index=str.indexOf(splitsign))!=-1){                  
            al.add(str.substring(0, index));        
            str = str.substring(index+splitsign.length());         
        }        
        al.add(str);        
        return (String[])al.toArray(new String[0]);          
    } 
    //事件处理器
    private class TouchHandler implements View.OnClickListener, ExpandableListView.OnChildClickListener 
    {
        public void onClick(View v) 
        {
        	if(v == mAddButton)
        	{
            if(mListener != null)
        		 mListener.onRecordDialogButtonClick(mButtonAdd);
            }
        }
        
        @Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) 
		{
			// The child index is used as the channel index.
			int mchannel = childPosition;
			String mcurrent = mRecordNames[groupPosition];
    	    mChoosedRecord = mcurrent;   
    	    if(GlobalUtil.videoMode==2){
    	    	if(GlobalUtil.TSEESERVER){
    	    		// The group is found again by position in the map's current key order, which
    	    		// must match the order used when the list was built. The device name replaces
    	    		// the group name, and the channel is fixed at 0.
    	    		Object[] getGroup = GlobalUtil.TSeeAgent.getDevices().keySet().toArray();
    	    		TSEEdeviceItem device = (TSEEdeviceItem) ((Vector<?>) GlobalUtil.TSeeAgent.getDevices().get(getGroup[groupPosition])).elementAt(childPosition);
    				RecordDialog.mChoosedRecord = device.DevName;
    				deviceId = device.DevId;
    	    		mChoosedChannel = 0;
    	    	}else if(GlobalUtil.DDNSconfig){
    	    		mChoosedChannel = mchannel;
    	    	}
    	    }else if(GlobalUtil.videoMode==1){
    	    	mChoosedChannel = mchannel;
    	    }
    	    
    	    if (mListener != null)
    		 mListener.onRecordDialogButtonClick(mButtonCommit);
    	    
    	   
    	    
            // Returning true marks the click as handled.
            return true;
         
		}
    }

    private TextWatcher textWatcher = new TextWatcher() {
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("TAG", "onTextChanged--------------->");
				// Every keystroke stores the text and rebuilds the list. Passing null makes the
				// SQL path open and close its own SqlHelper.
				searchText = s.toString();
				searchDevice(null,searchText);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.d("TAG", "beforeTextChanged--------------->");
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("TAG", "afterTextChanged--------------->");
			}
		};
	AdapterView.OnItemClickListener tseeItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The clicked position is used directly as an index into searchItem.
			TSEEdeviceItem device = searchItem.elementAt(arg2);
			mChoosedRecord = device.DevName;
			deviceId = device.DevId;
			mChoosedChannel = 0;
			if (mListener != null)
				mListener.onRecordDialogButtonClick(mButtonCommit);
		}
	};
}

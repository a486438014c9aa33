/*
 * Feeds an ExpandableListView with groups and their child rows. Callers fill it through
 * addGroupData and addChildData and hand over parallel arrays with setRecordChanNums and
 * setOnline. getGroupView and getChildView index all of these by the same group and child
 * positions, so they must be filled in matching order before the list draws. Group rows show their
 * text and a channel count; child rows show their text with an icon picked from GlobalUtil flags
 * and the online array.
 */
package com.torbenix.p2p;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.h264.GlobalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//实现自定义的ExpandableListAdapter
public class ExAdapter extends BaseExpandableListAdapter{
    //将字符串常量定义为常量
    public static final String G_TEXT    = "g_text";
    public static final String C_TEXT1 = "c_text1";

    private Context  mContext   = null;
    private String[]        mRecordNames = null;
    private int[]		    mRecordChanNums = null;
    /**
     * Indexed [group][child]; an entry equal to "2" marks the child online, and any other string
     * marks it offline.
     */
    private String[][]		mOnline=null;
    
    private List<Map<String, String>> mGroupData = null;//组列表的数据
    private List<List<Map<String,String>>> mChildData = null;//子列表的数据

    /**
     * Only the two lists are created here. The arrays stay null until their setters run, and
     * getGroupView reads mRecordChanNums without a null check.
     */
    public ExAdapter(Context context){
    	mContext  = context;
    	mGroupData = new ArrayList<Map<String, String>>();
    	mChildData = new ArrayList<List<Map<String, String>>>();
    }
    /**
     * Empties the group and child lists but leaves the arrays set earlier, so those remain until
     * replaced.
     */
    public void clear() {
    	if (mGroupData != null) {
	    	mGroupData.clear();
    	}
    	if (mChildData != null) {
    		mChildData.clear();
    	}
    }
    
    public void setRecordNames(String[] names) {
    	mRecordNames = names; 
    }
    
    public void setRecordChanNums(int[] channs) {
    	mRecordChanNums = channs; 
    }
    
    
    /**
     * Keeps the caller's array itself, not a copy, so later edits to it show on the next redraw.
     */
    public void setOnline(String[][] online) {
    	mOnline = online;
    }
    public void addGroupData(Map<String, String> group) {
    	mGroupData.add(group);
    }
    
    public void addChildData(List<Map<String,String>> child) {
    	mChildData.add(child);
    }

    /**
     * Returns the child's C_TEXT1 string; a map without that key throws NullPointerException from
     * toString.
     */
    public Object getChild(int groupPosition, int childPosition) {
	return ((Map<String, String>) (mChildData.get(groupPosition).get(
		    childPosition))).get(C_TEXT1).toString();
    }

    public long getChildId(int groupPosition, int childPosition) {
	return childPosition;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
//代表作里的子节点可以被选择
	return true;
    }

    @Override
    public boolean hasStableIds() {
		return true;
    }
    
    /**
     * Icon choice: videoMode 1 always shows liveshow. Otherwise TSEESERVER picks online or offline
     * from mOnline, or else DDNSconfig shows liveshow. With none of these set, the background is
     * left as it was, so a recycled view keeps its earlier icon.
     */
    public View getChildView(int groupPosition, int childPosition,
	    boolean isLastChild, View convertView, ViewGroup parent) {
	View view = convertView;
	if(view == null){
	    LayoutInflater mInflater = (LayoutInflater) mContext
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    view = mInflater.inflate(R.layout.member_childitem, null);
	}
	TextView tv = (TextView) view.findViewById(R.id.child_text);
	tv.setText(((Map<String, String>) (mChildData.get(groupPosition).get(
		    childPosition))).get(C_TEXT1).toString());
	ImageView iv = (ImageView)view.findViewById(R.id.imageCh);
	if(GlobalUtil.videoMode == 1) {
		iv.setBackgroundResource(R.drawable.liveshow);
	} else {
		if (GlobalUtil.TSEESERVER) {
			if (mOnline[groupPosition][childPosition].equals("2")) {
				iv.setBackgroundResource(R.drawable.online);
			} else {
				iv.setBackgroundResource(R.drawable.offline);
			}
		} else if(GlobalUtil.DDNSconfig) {
			iv.setBackgroundResource(R.drawable.liveshow);
		}
		
	}

	return view;
    }

    public int getChildrenCount(int groupPosition) {
	int thisGroupChildCount = mChildData.get(groupPosition).size();
	return thisGroupChildCount;
    }

    public Object getGroup(int groupPosition) {
	return ((Map<String, String>)(mGroupData.get(groupPosition))).get(G_TEXT).toString();
    }

    public int getGroupCount() {
	int thisGroupCount = mGroupData.size();
	return thisGroupCount;
    }

    public long getGroupId(int groupPosition) {
	return groupPosition;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
	    ViewGroup parent) {
	View view = convertView;
	if(view == null){
	    LayoutInflater mInflater = (LayoutInflater) mContext
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    view = mInflater.inflate(R.layout.member_listview, null);
	}
	TextView tv = (TextView)view.findViewById(R.id.content_001);
	tv.setText(getGroup(groupPosition).toString());
	// The button is set to GONE, so its play-all listener runs only if other code makes it
	// visible.
	ImageView fuckall  = (ImageView) view.findViewById(R.id.fuckallButton);
	fuckall.setBackgroundResource(R.drawable.info);
	fuckall.setVisibility(View.GONE);
	fuckall.setOnClickListener(new OnClickListener() {
		
		public void onClick(View v) {
			//模拟播放全部
			RecordDialog.allPlay(groupPosition);
		}
	});
    
	ImageView imageView  = (ImageView) view.findViewById(R.id.image);
	imageView.setBackgroundResource(R.drawable.chat_viode);
	//init channel number
	TextView channelNumber = (TextView)view.findViewById(R.id.channelText);
	// A positive count shows as its number, e.g. 4 gives "4"; zero or a negative count shows "?".
	if(this.mRecordChanNums[groupPosition]>0) {
		String channelS = Integer.toString(mRecordChanNums[groupPosition]); 
		channelNumber.setText(channelS);
	} else {
		channelNumber.setText("?");
	}

	return view;
    }
}

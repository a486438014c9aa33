/*
 * Feeds a list view from a Vector of device items, one row per item showing the device name and an
 * online or offline icon. setItem swaps in the backing vector and clean empties it.
 */
package com.torbenix.p2p;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import lib.FunclibAgent;

public class TseeSearchExAdapter extends BaseAdapter {
    private Context mContext = null;
    Vector<FunclibAgent.TSEEdeviceItem> searchItem ;
    public TseeSearchExAdapter(Context context) {
		this.mContext = context;
		searchItem = new Vector<FunclibAgent.TSEEdeviceItem>();
    }
    
    public void setItem( Vector<FunclibAgent.TSEEdeviceItem> item )
    {
    	// This keeps a reference to the caller's vector, not a copy, so clean() also empties the
    	// caller's vector.
    	searchItem = item ;
    }
    
    public void clean()
    {
    	if ( searchItem != null )
    	{  
    		searchItem.clear();
    	}
    }

	public int getCount() {
		return searchItem.size();
	}

	public Object getItem(int position) {
		return searchItem.elementAt(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so an item's id changes when it moves in the vector.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A row is inflated only when the list passes no recycled view. The name and icon are set
		// on every call, so values from an earlier row never show.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.member_childitem, null);
		}
		
		FunclibAgent.TSEEdeviceItem item = searchItem.elementAt(position);
		TextView title = (TextView) view.findViewById(R.id.child_text);
		title.setText(item.DevName);
		
		// "2" marks an online device
		ImageView iamge = (ImageView) view.findViewById(R.id.imageCh);
		if ( item.OnLine.equals("2") )
		{
			iamge.setBackgroundResource(R.drawable.online);
		}else{
			iamge.setBackgroundResource(R.drawable.offline);
		}

		return view;
	}
}

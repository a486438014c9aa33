/*
 * Lists recording files from a Vector, showing each entry's timestamp as one text line. Rows are
 * inflated from the layout resource given to the constructor and reused when the list passes back
 * an old view.
 */
package com.torbenix.p2p;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.obvotia.IOTCPotocal;

import com.tutk.sample.AVAPI.RecordFile2;

import java.util.Vector;

public class MyArrayAdapter extends BaseAdapter{
	Context con ;
	int resID;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RecordFile2 dur=getItem(position);
		RelativeLayout l = null;
		// Inflates a new row only when no recycled view is passed; the layout root must be a
		// RelativeLayout containing textView1.
		if(convertView==null)
		{
			LayoutInflater inflater = LayoutInflater.from(con);
			l=(RelativeLayout) inflater.inflate(this.resID, parent, false);
		}
		else
			l = (RelativeLayout) convertView;
		TextView tv=(TextView)l.findViewById(R.id.textView1);
		IOTCPotocal.STimeDay day=dur.stTimeDay;
		// Fields are joined without padding, so year, month 3, day 5, hour 9, minute 4, second 0
		// show as year.3.5 9:4:0.
		tv.setText(day.year+"."+day.month+"."+day.day+" "+day.hour+":"+day.minute+":"+day.second );
		return l;
	}
	private Vector<RecordFile2> vector;
	@Override
	public RecordFile2 getItem(int position)
	{ return vector.elementAt(position);}
	@Override
	public long getItemId(int position){return 0;}
	public MyArrayAdapter(Context context, int textViewResourceId, Vector<RecordFile2> obj)
	{
		con=context;resID=textViewResourceId;
		vector=obj;
	}


	@Override
	public int getCount() {
		return vector.size();
	}
}

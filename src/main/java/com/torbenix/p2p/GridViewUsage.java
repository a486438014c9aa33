/*
 * Shows nine EyeVideoView tiles in a GridView and switches the grid between one and three columns
 * when a tile is touched. The tiles are built once in onCreate and shared by every ImageList
 * adapter, which hands out those same instances as item views. Each switch sets a new adapter so
 * the grid rebuilds with the new column count.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.video.h264.EyeVideoView;

public class GridViewUsage extends Activity implements View.OnTouchListener {

	private EyeVideoView[] mVideoViewSet = null;
	GridView gv = null;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview);
		mVideoViewSet = new EyeVideoView[9];
		for (int i = 0; i < 9; i++) {
			mVideoViewSet[i] = new EyeVideoView(this);
			mVideoViewSet[i].setOnTouchListener(this);
		}

		gv = (GridView) findViewById(R.id.gride);

		BaseAdapter adp = new ImageList(this);
		gv.setAdapter(adp);

	}

	/**
	 * Starts false, so the first touch switches to a single column.
	 */
	boolean isSingle;

	// 点击时在单列和三列显示之间切换
	public boolean onTouch(View v, MotionEvent event) {
		if (isSingle) {
			isSingle = false;
			gv.setNumColumns(3);
			ImageList adp = new ImageList(this);
			gv.setAdapter(adp);

		} else {
			gv.setNumColumns(1);
			ImageList adp = new ImageList(this);
			gv.setAdapter(adp);
			isSingle = true;

		}
		// Returning false leaves the touch event unconsumed.
		return false;
	}

	public class ImageList extends BaseAdapter {
		Activity activity;

		public ImageList(Activity activity) {

			this.activity = activity;

		}

		public int getCount() {
			return mVideoViewSet.length;
		}

		public Object getItem(int position) {
			return mVideoViewSet[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored: position p always yields the p-th prebuilt tile, and its
			// background is reset on each call.
			EyeVideoView iv = mVideoViewSet[position];
			 iv.setBackgroundResource(R.drawable.fourview_1);
			return iv;
		}

	}
}

/*
 * Keeps one process-wide list of activities in the static GlobalUtil.list, so every ActivityList
 * instance reads and changes the same list. Screens create a throwaway instance in onResume to
 * register themselves and in onDestroy to unregister. The list holds at most one entry per
 * component name.
 */
package com.torbenix.p2p;

import android.app.Activity;
import android.util.Log;

import com.video.h264.GlobalUtil;

import java.util.LinkedList;

public class ActivityList {
	/**
	 * Creates the shared list lazily, so the first instance made anywhere allocates it and later
	 * ones reuse it.
	 */
	public ActivityList() {
		if (GlobalUtil.list == null) {
			GlobalUtil.list = new LinkedList<Activity>();
		}
	}

	/**
	 * Adds only when getActivity finds no entry with the same component name; actId plays no part
	 * in the check.
	 */
	public void put(Activity activity, int actId) {
		Activity activity1 = getActivity(activity);
		if (activity1 == null) {
			GlobalUtil.list.add(activity);
			Log.e("ActivityList", "add Activity:" + activity.getComponentName());
		}
	}

	public void remove(Activity activity) {
		GlobalUtil.list.remove(activity);
	}

	public LinkedList<Activity> get() {
		return GlobalUtil.list;
	}

	/**
	 * Linear scan comparing component names and returning the first match, or null when none
	 * matches or the list is empty.
	 */
	public Activity getActivity(Activity activity) {
		Activity activity1 = null;
		for (int i = 0; i < GlobalUtil.list.size(); i++) {
			if (((GlobalUtil.list.get(i))).getComponentName().equals(activity.getComponentName())) {
				activity1 = (GlobalUtil.list.get(i));
				break;
			}
		}
		return activity1;
	}

}

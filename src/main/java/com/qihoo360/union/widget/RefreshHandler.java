/*
 * Bound to the main looper, it answers message 0 by telling the adapter its data changed, and it
 * ignores other codes.
 */
package com.qihoo360.union.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Download threads change the rows; the list is redrawn on the main thread.
class RefreshHandler extends Handler {

	final AppListAdapter adapter;

	RefreshHandler(AppListAdapter adapter) {
		super(Looper.getMainLooper());
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			adapter.notifyDataSetChanged();
		}
	}
}

/*
 * Runs on the main looper and maps each state code onto the visibility of the list, the no-network
 * layout and the no-data text. The progress layout is hidden for every state.
 */
package com.qihoo360.union.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Shows the state of UnionAppListActivity: 0 rows ready, 1 no data, 2 no network, 3 server error,
 * 4 nothing left to show.
 */
class AppListHandler extends Handler {

	final UnionAppListActivity activity;

	AppListHandler(UnionAppListActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			// States are refreshed before the redraw so the rows drawn show them.
			activity.adapter.refreshStates();
			activity.adapter.notifyDataSetChanged();
		} else if (msg.what != 2) {
			activity.noDataView.setText(msg.what == 3 ? "服务器繁忙，点击重试" : "暂无数据，点击重试");
		}
		activity.listView.setVisibility(msg.what == 0 ? View.VISIBLE : View.GONE);
		activity.progressLayout.setVisibility(View.GONE);
		activity.noNetLayout.setVisibility(msg.what == 2 ? View.VISIBLE : View.GONE);
		activity.noDataView.setVisibility(msg.what == 0 || msg.what == 2 ? View.GONE : View.VISIBLE);
	}
}

/*
 * Broadcast receiver for DOWNLOAD_CANCEL: reads the download id extra, ignores a missing or
 * negative id (default -1), cancels that download through UnionManager and has the activity update
 * the matching row.
 */
package com.qihoo360.union.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.sdk.UnionManager;

class CancelReceiver extends BroadcastReceiver {
	final private UnionAppLazyloadActivity activity;
	CancelReceiver(final UnionAppLazyloadActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (UnionAppLazyloadActivity.DOWNLOAD_CANCEL.equals(action)) {
			int id = intent.getIntExtra(UnionManager.EXTRA_KEY_DOWNLOAD_ID, -1);
			if (id >= 0) {
				UnionManager.getInstance(context);
				UnionManager.cancelDownloadPluginApk(id);
				activity.updateDownloadStatus(id);
			}
		}
	}
}

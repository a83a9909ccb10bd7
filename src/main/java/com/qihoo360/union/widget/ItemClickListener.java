/*
 * Handles taps on a row's status button. The button's tag gives the row's position, and the tap is
 * logged as a "click" event for the adapter's source id. An ApkItem is then built from the row's
 * map. If the row's status is 1, the download is cancelled; otherwise the store is set to status 1
 * and the download starts.
 */
package com.qihoo360.union.widget;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.sdk.UnionManager;

import java.util.HashMap;

class ItemClickListener implements OnClickListener {

	final AppListAdapter adapter;

	ItemClickListener(AppListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		// The tag is the Integer position that bindText set on the status view.
		int pos = (Integer) v.getTag();
		HashMap<String, Object> map = (HashMap<String, Object>) adapter.items.get(pos);
		LogDao.countEvent(adapter.context, adapter.sourceId, Integer.valueOf(map.get("appId").toString()).intValue(), map.get("pkgName").toString(), "click");
		Context context = adapter.context;
		UnionManager.getInstance(context);
		ApkItem item = new ApkItem();
		item.name = map.get("appName").toString();
		item.packageName = map.get("pkgName").toString();
		item.size = Long.valueOf(map.get("apkSize").toString());
		item.url = map.get("apkUrl").toString();
		// The package name also serves as the local file name.
		item.localFileName = map.get("pkgName").toString();
		item.md5 = map.get("md5").toString();
		item.id = Integer.valueOf(map.get("appId").toString());
		// This matches only when the stored status is the Integer 1, which is how update() stores
		// it.
		if (map.get("download_status").equals(1)) {
			UnionManager.cancelDownloadPluginApk(item.id);
		} else {
			adapter.downloadStore.updateStatus(item.id, 1);
			UnionManager.downloadPluginApk(item);
		}
	}
}

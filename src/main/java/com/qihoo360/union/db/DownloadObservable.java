package com.qihoo360.union.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Observable;

/**
 * 下载状态变化的通知者，每个进程一个，AppListAdapter观察它
 */
public class DownloadObservable extends Observable {
	private static DownloadObservable instance;
	private final Context context;

	private DownloadObservable(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized static DownloadObservable getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadObservable(context);
		}
		return instance;
	}

	/** 保存并通知下载状态 */
	public void updateStatus(int appId, int status) {
		AppDao.updateDownloadStatus(context, appId, status);
		notifyStatus(appId, status);
	}

	/** 只通知下载状态 */
	public void notifyStatus(int appId, int status) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appId", appId);
		data.put("download_status", status);
		tell(data);
	}

	public void notifyPackageAdded(String pkgName) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("pkgName", pkgName);
		tell(data);
	}

	/** 重试后仍失败：保存状态4并移除该行 */
	public void markFailed(int appId) {
		AppDao.updateDownloadStatus(context, appId, 4);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("error", true);
		data.put("appId", appId);
		tell(data);
	}

	private void tell(HashMap<String, Object> data) {
		setChanged();
		notifyObservers(data);
	}
}

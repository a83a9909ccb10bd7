/*
 * Process-wide notifier for download changes. updateStatus and markFailed first store the status
 * through AppDao; then every event, an added package included, is packed into a key-value map and
 * handed to observers. Delivery is posted to the main looper, so observers run after the calling
 * method has returned and never on a download thread. The map's keys tell observers which kind of
 * event arrived.
 */
package com.qihoo360.union.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Observable;

/**
 * 下载状态变化的通知者，每个进程一个，AppListAdapter观察它
 */
public class DownloadObservable extends Observable {
	private static DownloadObservable instance;
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private DownloadObservable(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The first caller's context is the one kept; contexts passed by later callers are ignored.
	 */
	public synchronized static DownloadObservable getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadObservable(context);
		}
		return instance;
	}

	/** 保存并通知下载状态 */
	public void updateStatus(int appId, int status) {
		AppDao.updateDownloadStatus(context, appId, status);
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

	/** 在主线程通知观察者：AppListAdapter只在主线程改动行 */
	private void tell(final HashMap<String, Object> data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Observable notifies only after setChanged, so both run together inside the
				// posted runnable.
				setChanged();
				notifyObservers(data);
			}
		});
	}
}

/*
 * Receives the callbacks of one APK download, identified by downloadId, and mirrors them into the
 * service's download store, a system notification and toasts. onStarted builds the notification
 * that onProgress then updates, with a cancel broadcast attached. The terminal callbacks detach
 * the item's download thread, drop the notification and record a status. A finished file is
 * accepted only if its MD5 matches the item's expected hash. An accepted file is logged, reported,
 * handed to the installer and possibly followed by a delayed timeout task. A rejected file is
 * deleted and downloaded again while the retry count allows.
 */
package com.qihoo360.union.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.qihoo360.union.util.CryptoUtils;
import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.download.ApkObject;
import com.qihoo360.union.download.DownloadHelper;
import com.qihoo360.union.download.DownloadListener;
import com.qihoo360.union.net.ad.AdRequester;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.ui.UnionAppLazyloadActivity;
import com.qihoo360.union.utils.CommonUtils;

import java.util.Timer;

public class ServiceDownloadListener implements DownloadListener {
	final UnionService service;
	Context context;
	private Notification notification;
	private int downloadId = 0;
	/**
	 * downloadId serves as the key for the service's ApkItem, as the store key for status updates
	 * and as the notification id.
	 */
	public ServiceDownloadListener(final UnionService service, final Context context, final int downloadId) {
		this.service = service;
		this.context = context;
		this.downloadId = downloadId;
	}
	/**
	 * Detaches the item from its thread, removes the notification, sets store status 4 and shows
	 * errmsg as a toast; a missing item is tolerated.
	 */
	@Override
	public void onFailed(final ApkObject apkObject, final String errmsg) {	
		ApkItem item = service.getApkItem(downloadId);
		if (item != null) 
			item.downloadThread = null;
		DownloadHelper.cancelNotification(context, downloadId);
		service.downloadStore.updateStatus(downloadId, 4);
		showToast(errmsg);

	}

	/**
	 * Nothing happens when the download produced no local file.
	 */
	@Override
	public void onFinished(final ApkObject apkObject) {
		if (apkObject.getLocalFile() != null) {
			final String path = apkObject.getLocalFile().getAbsolutePath();					
			ApkItem item = service.getApkItem(downloadId);
			if (item != null) 
				item.downloadThread = null;
			// check the downloaded file.
			// if check failed, retry dowload apk.
			if (item.md5.equals(CryptoUtils.fileMd5Hex(apkObject.getLocalFile().getAbsolutePath()))) {
				// On a verified download, pendingTasks gets an entry of the form
				// packageName&effectDown, e.g. "com.example.app&effectDown", before the event is
				// logged, reported and the installer is started.
				DownloadHelper.cancelNotification(context, downloadId);
				service.downloadStore.updateStatus(downloadId, 0);
				service.pendingTasks.add(item.packageName +"&"+"effectDown");
				LogDao.recordEvent(context, item.id, 1, -1, item.packageName, "effectDown");
				AdRequester.reportDownload(context, service, item.packageName);
				CommonUtils.installApk(context, path);
				// With activityStatus 2, a DownloadTimeoutTask is scheduled 120000 ms (two
				// minutes) later when the database has no pending download; otherwise the package
				// is added to watchedPackages. Any other status skips both.
				if (service.activityStatus == 2 && !AppDao.hasDownloadPending(context)) {
					Timer timer = new Timer();
					timer.schedule(new DownloadTimeoutTask(this), 120000);
				} else if (service.activityStatus == 2)
					service.watchedPackages.add(item.packageName);
			} else {
				// When the hash check fails, the bad file is deleted, and a toast is shown only
				// while activityStatus is 0.
				if (apkObject.getLocalFile().exists()) 
					apkObject.getLocalFile().delete();
				if (service.activityStatus == 0)
					showToast("Apk校验失败，正重新下载！");
				DownloadHelper.cancelNotification(context, downloadId);

				// incrementRetryTimes decides whether another attempt is allowed: if so, the item
				// is set to status 1 and downloaded again; otherwise it is marked failed. This
				// branch keys the store by item.id rather than downloadId.
				if (AppDao.incrementRetryTimes(context, item.id)) {
					service.downloadStore.updateStatus(item.id, 1);
					UnionManager.getInstance(context);
					UnionManager.downloadPluginApk(item);
				} else {
					Log.d("UnionService", "错误apk："+item.id);
					service.downloadStore.markFailed(item.id);
				}
			}
		}
	}

	/**
	 * Performs the same cleanup as onFailed but records status 3 and shows no toast.
	 */
	@Override
	public void onCancelled(final ApkObject apkObject) {
		ApkItem item = service.getApkItem(downloadId);
		if (item != null)
			item.downloadThread = null;
		DownloadHelper.cancelNotification(context, downloadId);
		service.downloadStore.updateStatus(downloadId, 3);
	}

	/**
	 * Tapping the notification broadcasts DOWNLOAD_CANCEL with this downloadId. Using downloadId
	 * as the PendingIntent request code keeps each download's intent distinct.
	 */
	@Override
	public void onStarted(final ApkObject apkObject) {
		Intent intent = new Intent(UnionAppLazyloadActivity.DOWNLOAD_CANCEL);
		intent.putExtra(UnionManager.EXTRA_KEY_DOWNLOAD_ID, downloadId);
		PendingIntent pending = PendingIntent.getBroadcast(context, downloadId, intent, 0);
		String content = String.format("正在下载%s，点击取消下载", apkObject.getTitle());
		notification = DownloadHelper.createNotification(context, downloadId, content, pending);
	}

	/**
	 * Progress updates that arrive before onStarted has built the notification are dropped.
	 */
	@Override
	public void onProgress(final ApkObject apkObject, final int progress) {
		if (notification != null)
			DownloadHelper.updateNotificationProgress(context, downloadId, notification, progress);
	}

	/**
	 * Posting to the service handler runs the toast on that handler's looper whatever thread
	 * invoked the callback; without a handler nothing is shown.
	 */
	private void showToast(final String text) {
		if(service.handler != null)
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(service, text, Toast.LENGTH_LONG).show();
				}
			});
	}
}

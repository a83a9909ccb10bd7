/*
 * Static helpers that choose the folder on external storage where downloads go, and that show,
 * update and remove a progress notification. findDownloadDir checks the SD card state and free
 * space before it builds a path, and it shows a toast on failure unless quiet is set.
 * createNotification posts a custom layout found by resource name. updateNotificationProgress then
 * changes that same Notification's views and reposts it under the same ID, and cancelNotification
 * removes it.
 */
package com.qihoo360.union.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.qihoo360.union.utils.CommonUtils;

import java.io.File;

public class DownloadHelper {

	public static String getDownloadDir(Context context,long siteFileSize) {
		// This is the non-quiet form, so each failure is shown to the user as a toast.
		return findDownloadDir(context,siteFileSize, false);
	}
	
	/**
	 * Returns the path of a folder under the external storage root. It returns null when the card
	 * is missing, when it lacks room for siteFileSize bytes, or when any exception occurs. The
	 * folder itself is not created here.
	 */
	public static String findDownloadDir(Context context, long siteFileSize,
			boolean quiet) {
		File fileDir = null;

		try {
			if (isSdCardMounted()) {
				// 如果SDCARD无空间
				fileDir = Environment.getExternalStorageDirectory();
				if (!hasEnoughSpace(fileDir.getPath(), siteFileSize)) {
					if (!quiet) {
						Toast.makeText(
								context,
								"SD卡没有足够的空间，不能成功下载",
								Toast.LENGTH_SHORT).show();
					}
					return null;
				}
			} else {
				if (!quiet) {
					Toast.makeText(context,
							"未发现SD卡，不能成功下载", Toast.LENGTH_SHORT).show();
				}
				return null;
			}
			
			return fileDir.getPath() + "/360union/" + "360UnionDownload";
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	public static Notification createNotification(Context context,int notificationID, String name,
			PendingIntent pIntent) {
		int statusIcon = android.R.drawable.stat_sys_download;
		Notification notification = new Notification(statusIcon, name, 1);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		String packageName = context.getPackageName();
		// The layout and view IDs are looked up by name at runtime, so the app must ship resources
		// with these names; a missing name yields 0.
		int notificationLayout = context.getResources().getIdentifier("qihoo_download_notification", "layout", context.getPackageName());
		
		RemoteViews notificationView = new RemoteViews(packageName, notificationLayout); 
		
		int progressBarId = context.getResources().getIdentifier(
				"qihoo_pb_download_progress_bar", "id", context.getPackageName());
		// The bar starts at 0 out of a maximum of 100, which matches the percent values later
		// passed to updateNotificationProgress.
		notificationView.setProgressBar(progressBarId, 100, 0, false); 
		
		int percentTextId = context.getResources().getIdentifier(
				"qihoo_tv_download_progress_text", "id", context.getPackageName());
		notificationView.setTextViewText(percentTextId, "0%");
		
		int titleId = context.getResources().getIdentifier(
				"qihoo_tv_download_title", "id", context.getPackageName());
		notificationView.setTextViewText(titleId, name);
		
		int descriptionId = context.getResources().getIdentifier(
				"qihoo_tv_download_description", "id", context.getPackageName());
		
		notificationView.setTextViewText(descriptionId, "");
		
		int iconId = context.getResources().getIdentifier(
				"qihoo_iv_download_appIcon", "id", context.getPackageName());
		
		notificationView.setImageViewResource(iconId, statusIcon);
		
		notification.contentView = notificationView;
		
		notification.contentIntent = pIntent;
		
		NotificationManager notificationManager = (NotificationManager) CommonUtils
				.getSystemServiceOf(context, Context.NOTIFICATION_SERVICE);

		// Any failure while posting is swallowed, and the notification is still returned so the
		// caller can update it later.
		try {
			notificationManager.notify(notificationID, notification);
		} catch (Exception e) {
		}

		return notification;
	}

	/**
	 * Expects the Notification returned by createNotification, because it edits that object's
	 * contentView in place. The percent is shown both on the bar and as text such as "42%".
	 */
	public static void updateNotificationProgress(Context context,int notificationID,
			Notification notification, int percent) {

		RemoteViews notificationView = notification.contentView;
		int progressBarId = context.getResources().getIdentifier(
				"qihoo_pb_download_progress_bar", "id", context.getPackageName());
		notificationView.setProgressBar(progressBarId, 100, percent, false);
		
		int percentTextId = context.getResources().getIdentifier(
				"qihoo_tv_download_progress_text", "id", context.getPackageName());
		notificationView.setTextViewText(percentTextId, String.valueOf(percent) + "%");

		NotificationManager notificationManager = (NotificationManager) CommonUtils
				.getSystemServiceOf(context, Context.NOTIFICATION_SERVICE);

		try{
			notificationManager.notify(notificationID, notification);
		} catch (Exception e) {
		}
	}


	public static void cancelNotification(Context context,int notificationID) {

		NotificationManager notificationManager = (NotificationManager) CommonUtils
				.getSystemServiceOf(context, Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);
	}

	public static boolean isSdCardMounted() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Free space is block size times available blocks, and the check fails when targetSize is
	 * equal to or above it. For example, 1000 free blocks of 4096 bytes give 4,096,000 bytes, so a
	 * file of exactly that size is refused. Any StatFs error also counts as not enough space.
	 */
	public static boolean hasEnoughSpace(String dir, long targetSize) {
		try {
			StatFs statFS = new StatFs(dir);
			long blockSize = statFS.getBlockSize();
			long available = statFS.getAvailableBlocks();
			long leftSpace = blockSize * available;
			if (targetSize >= leftSpace) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}

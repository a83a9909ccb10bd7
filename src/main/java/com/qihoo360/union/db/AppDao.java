/*
 * Keeps the app table of download, install, upload and retry state. Every method takes the shared
 * database from DatabaseHelper.getDatabase and maps rows through fromCursor and toValues. Updates
 * read, modify and write: a row is loaded into an AppRecord, one field is changed, and every
 * column is written back. Because of this, toValues and fromCursor must cover the same columns as
 * the table. All public methods are static synchronized, so calls from different threads run one
 * at a time inside AppDao. A downloadStatus of 1 is what hasDownloadPending looks for, and 0 is
 * what queryDownloaded returns.
 */
package com.qihoo360.union.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载或安装app的记录表数据库操作类
 * 
 */
public class AppDao implements BaseColumns {
	private static String dbName="AppDB";
	
	/**
	 * Copies every column except _id. Inserts therefore get a fresh autoincrement key, and updates
	 * never change a row's key.
	 */
	private static ContentValues toValues(AppRecord r) {
		ContentValues cv = new ContentValues();
		cv.put("appId", r.getAppId());
		cv.put("appName", r.getAppName());
		cv.put("packageName", r.getPackageName());
		cv.put("versionName", r.getVersionName());
		cv.put("downloadStatus", r.getDownloadStatus());
		cv.put("downloadTime", r.getDownloadTime());
		cv.put("installStatus", r.getInstallStatus());
		cv.put("installTime", r.getInstallTime());
		cv.put("uploadStatus", r.getUploadStatus());
		cv.put("retryTimes", r.getRetryTimes());
		return cv;
	}
	
	/**
	 * Reads the row at the cursor's current position, so the caller must already have moved the
	 * cursor onto a row. The two times are read back as long values.
	 */
	private static AppRecord fromCursor(Cursor c) {
		AppRecord r = new AppRecord();
		r.setRecordId(c.getInt(c.getColumnIndex(_ID)));
		r.setAppId(c.getInt(c.getColumnIndex("appId")));
		r.setAppName(c.getString(c.getColumnIndex("appName")));
		r.setPackageName(c.getString(c.getColumnIndex("packageName")));
		r.setVersionName(c.getString(c.getColumnIndex("versionName")));
		r.setDownloadStatus(c.getInt(c.getColumnIndex("downloadStatus")));
		r.setDownloadTime(c.getLong(c.getColumnIndex("downloadTime")));
		r.setInstallStatus(c.getInt(c.getColumnIndex("installStatus")));
		r.setUploadStatus(c.getInt(c.getColumnIndex("uploadStatus")));
		r.setRetryTimes(c.getInt(c.getColumnIndex("retryTimes")));
		r.setInstallTime(c.getLong(c.getColumnIndex("installTime")));
		return r;
	}
	
	/**
	 * 是否存在下载状态为1的记录
	 * @param context
	 * @return 布尔值类型 , true:存在下载状态为1的记录，否则没有
	 */
	public synchronized static boolean hasDownloadPending(Context context) {
		// Only the row count matters. Any number of matching rows gives true, and a null cursor
		// leaves the result false.
		boolean result = false;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("app", null, "downloadStatus=?",
				new String[] { String.valueOf(1) }, null, null, null);
		if (c != null) {
			if (c.getCount() > 0)
				result = true;
			c.close();
		}
		return result;
	}
	
	/**
	 * 查找下载状态为0的应用的记录列表
	 * @param context
	 */
	public synchronized static List<AppRecord> queryDownloaded(Context context) {
		// Returns an empty list, never null, when no row has status 0.
		List<AppRecord> result = new ArrayList<AppRecord>();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		Cursor c = db.query("app", null, "downloadStatus=?",
				new String[] { String.valueOf(0) }, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				result.add(fromCursor(c));
			c.close();
		}
		return result;
	}
	
	/**
	 * 检测appId当前是否存在记录表中
	 * @param context
	 * @param appId
	 * @return 是否存在
	 */
	public synchronized static boolean hasAppId(Context context, int appId) {
		// Each matching row overwrites result, so the answer is true as soon as at least one row
		// with this appId exists.
		AppRecord result = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		Cursor c = db.query("app", null, "appId=?",
				new String[] { String.valueOf(appId) }, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				result = fromCursor(c);
			c.close();
		}
		return result != null;
	}
	
	/**
	 * 新增一条app信息到记录表中
	 * @param context
	 * @param appRecord
	 */
	public synchronized static void insertApp(Context context, AppRecord appRecord) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		// No duplicate check happens here, and the returned row id is ignored. hasAppId answers
		// the existence question separately.
		db.insert("app", null, toValues(appRecord));
	}
	
	/**
	 * 更新下载应用的状态
	 * @param context
	 * @param appId
	 * @param downloadStatus
	 */
	public synchronized static void updateDownloadStatus(Context context, int appId, int downloadStatus) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		Cursor c = db.query("app", null, "appId=?",
				new String[] { String.valueOf(appId) }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				AppRecord r = fromCursor(c);
				// Status 0 also stamps downloadTime with the current time in milliseconds. Any
				// other status keeps the stored time.
				if (downloadStatus == 0) {
					r.setDownloadTime(System.currentTimeMillis());
				}
				r.setDownloadStatus(downloadStatus);
				// The update matches by appId, so every row sharing that appId receives this row's
				// values.
				db.update("app", toValues(r), "appId=?",
						new String[] { String.valueOf(appId) });
			}
			c.close();
		}
	}
	
	/**
	 * 更新安装状态
	 * @param context
	 * @param packageName
	 */
	public synchronized static void updateInstallStatus(Context context, String packageName) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		Cursor c = db.query("app", null, "packageName=?",
				new String[] { packageName }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				AppRecord r = fromCursor(c);
				// Every row with this package name gets installStatus 0 and the current time. Each
				// row is updated by its own _id.
				r.setInstallStatus(0);
				r.setInstallTime(System.currentTimeMillis());
				db.update("app", toValues(r), _ID + "=?",
						new String[] { String.valueOf(c.getInt(c.getColumnIndex(_ID))) });
			}
			c.close();
		}
	}
	
	/**
	 * 更新上传状态
	 * @param context
	 * @param packageName
	 */
	public synchronized static void updateUploadStatus(Context context, String packageName) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		Cursor c = db.query("app", null, "packageName=?",
				new String[] { packageName }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				AppRecord r = fromCursor(c);
				// Writes 0 back by _id. AppRecord defaults this field to 1, so rows inserted from
				// a fresh record start at 1.
				r.setUploadStatus(0);
				db.update("app", toValues(r), _ID + "=?",
						new String[] { String.valueOf(c.getInt(c.getColumnIndex(_ID))) });
			}
			c.close();
		}
	}
	
	/**
	 * 重试次数递进
	 * @param context
	 * @param appId
	 * @return 未达到最大重试次数时为true，否则为false
	 */
	public synchronized static boolean incrementRetryTimes(Context context, int appId) {
		// Starts true, so an appId with no rows still reports that retries remain.
		boolean result = true;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		Cursor c = db.query("app", null, "appId=?",
				new String[] { String.valueOf(appId) }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				AppRecord r = fromCursor(c);
				int num = r.getRetryTimes();
				// Example: a stored 1 becomes 2 and the call returns true. The next call sees 2,
				// leaves it unchanged, and returns false.
				if (num >=2) {
					result = false;
					//当重试次数达到2次时，不再修改重试次数。
				} else {
					num++;
					r.setRetryTimes(num);
					db.update("app", toValues(r), "appId=?",
							new String[] { String.valueOf(appId) });
				}
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 把所有重试次数不为0的记录的重试次数置0
	 * @param context
	 */
	public synchronized static void resetRetryTimes(Context context) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context); 
		// Selects only rows whose retryTimes is not 0 and writes 0 back to each one by _id. After
		// this, incrementRetryTimes allows two more attempts per row.
		Cursor c = db.query("app", null, "retryTimes<>?",
				new String[] { String.valueOf(0) }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				AppRecord r = fromCursor(c);
				r.setRetryTimes(0);
				db.update("app", toValues(r), _ID + "=?",
						new String[] { String.valueOf(c.getInt(c.getColumnIndex(_ID))) });
			}
			c.close();
		}
	}
}

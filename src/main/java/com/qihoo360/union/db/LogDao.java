/*
 * Keeps per-app event counters in the log table: show, click, download, effectDown and install
 * counts, plus an uploadStatus flag. Writers add one to a counter (countEvent), set a counter to a
 * given value (recordEvent, updateCounter) or clear counters (resetCounters). Readers pick rows
 * still flagged for upload, or look up a row by package name or appId. Rows are loaded through
 * fromCursor, changed in memory, and written back whole through toValues. Every public method is
 * static synchronized and uses the shared database from DatabaseHelper.getDatabase.
 */
package com.qihoo360.union.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 日志数据库操作类
 * 
 */
public class LogDao implements BaseColumns {
	private static String dbName="LogDB";
	/**
	 * A boxed 0 that is unboxed wherever a counter is cleared.
	 */
	private static Integer zeroValue=0;
	
	/**
	 * Leaves out _id, so inserts get a fresh key and updates keep the existing one.
	 */
	private static ContentValues toValues(LogRecord r) {
		ContentValues cv = new ContentValues();
		cv.put("appId", r.getAppId());
		cv.put("packageId", r.getPackageId());
		cv.put("packageName", r.getPackageName());
		cv.put("show", r.getShow());
		cv.put("click", r.getClick());
		cv.put("download", r.getDownload());
		cv.put("effectDown", r.getEffectDown());
		cv.put("install", r.getInstall());
		cv.put("uploadStatus", r.getUploadStatus());
		return cv;
	}
	
	private static LogRecord fromCursor(Cursor c) {
		LogRecord r = new LogRecord();
		r.setRecordId(c.getInt(c.getColumnIndex(_ID)));
		r.setAppId(c.getInt(c.getColumnIndex("appId")));
		r.setPackageId(c.getInt(c.getColumnIndex("packageId")));
		r.setPackageName(c.getString(c.getColumnIndex("packageName")));
		r.setShow(c.getInt(c.getColumnIndex("show")));
		r.setClick(c.getInt(c.getColumnIndex("click")));
		r.setDownload(c.getInt(c.getColumnIndex("download")));
		r.setEffectDown(c.getInt(c.getColumnIndex("effectDown")));
		r.setInstall(c.getInt(c.getColumnIndex("install")));
		r.setUploadStatus(c.getInt(c.getColumnIndex("uploadStatus")));
		return r;
	}
	
	/**
	 * 查找日志信息
	 * 条件：
	 * 	  1：有有效下载次数或有下载次数的数据
	 *    2：需要上传的数据（上传状态不为0）
	 * 
	 * @param context
	 */
	public synchronized static List<LogRecord> queryPendingUpload(Context context) {
		// The SQL keeps rows with a nonzero effectDown or download count, and the loop then drops
		// rows whose uploadStatus is 0. Example: download 3 with uploadStatus 1 is returned, while
		// download 3 with uploadStatus 0 is not.
		List<LogRecord> result = new LinkedList<LogRecord>();
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("log", null,
				"effectDown<>? or download<>?",
				new String[] { String.valueOf(0), String.valueOf(0) }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				LogRecord r = fromCursor(c);
				boolean needPl = r.getUploadStatus() != 0;
				if (needPl) {
					result.add(r);
				}
			}
			c.close();
		}
		return result;
	}
	
	
	/**
	 * 删除有效下载次数和安装次数都为0的日志记录
	 * @param context
	 */
	public synchronized static void deleteSent(Context context) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		// Removes rows where both effectDown and install are 0, whatever their show, click or
		// download counts or upload flag.
		db.delete("log",
					"effectDown=? and install=?", 
					new String[] {String.valueOf(0), String.valueOf(0)});
	}
	
	/**
	 * 通过包名查找日志记录
	 * @param context
	 * @param packageName
	 * @return 最后一条符合条件的记录
	 */
	public synchronized static LogRecord findByPackageName(Context context,
			String packageName) {
		LogRecord result = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("log", null, "packageName=?",
				new String[] { packageName }, null, null, null);
		if (c != null) {
			// Each match overwrites result, so the last row in cursor order wins, and null means
			// no row matched.
			while (c.moveToNext()) {
				LogRecord r = fromCursor(c);
				result = r;
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 通过appId查找日志记录
	 * @param context
	 * @param appId
	 * @return 最后一条符合条件的记录
	 */
	public synchronized static LogRecord findByAppId(Context context, int appId) {
		LogRecord result = null;
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("log", null, "appId=?",
				new String[] { String.valueOf(appId) }, null, null, null);
		if (c != null) {
			// Uses the same last-row-wins rule as findByPackageName, keyed on appId instead.
			while (c.moveToNext()) {
				LogRecord r = fromCursor(c);
				result = r;
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 更新某个统计项的值：value为0时清零，大于1时设为value，否则加1
	 * @param context
	 * @param packageName
	 * @param value
	 * @param type
	 */
	public synchronized static void updateCounter(Context context, String packageName, 
			int value, String type) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("log", null, "packageName=?",
				new String[] { packageName }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// For each row: value 0 clears the chosen counter, a value above 1 replaces it,
				// and value 1 or any negative value adds one. Example: show 4 becomes 5 with value
				// 1, and 7 with value 7.
				int newValue = 0;
				LogRecord r = fromCursor(c);
				if (type.equals("show")) {
					if (value == 0) {
						newValue = zeroValue;
					} else if (value > 1) {
						newValue = value;
					} else {
						newValue = r.getShow() + 1;
					}
					r.setShow(newValue);
				} else if (type.equals("click")) {
					if (value == 0) {
						newValue = zeroValue;
					} else if (value > 1) {
						newValue = value;
					} else {
						newValue = r.getClick() + 1;
					}
					r.setClick(newValue);
				} else if (type.equals("download")) {
					if (value == 0) {
						newValue = zeroValue;
					} else if (value > 1) {
						newValue = value;
					} else {
						newValue = r.getDownload() + 1;
					}
					r.setDownload(newValue);
				} else if (type.equals("effectDown")) {
					if (value == 0) {
						newValue = zeroValue;
					} else if (value > 1) {
						newValue = value;
					} else {
						newValue = r.getEffectDown() + 1;
					}
					r.setEffectDown(newValue);
				} else if (type.equals("install")) {
					if (value == 0) {
						newValue = zeroValue;
					} else if (value > 1) {
						newValue = value;
					} else {
						newValue = r.getInstall() + 1;
					}
					r.setInstall(newValue);
				}
				// An unknown type changes no counter but still sets the upload flag to 0 and
				// rewrites the row.
				r.setUploadStatus(0);
				db.update("log", toValues(r), _ID + "=?",
						new String[] { String.valueOf(c.getInt(c.getColumnIndex(_ID))) });
			}
			c.close();
		}
	}
	
	/**
	 * 重置统计数
	 * @param context
	 * @param packageName
	 */
	public synchronized static void resetCounters(Context context, String packageName) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("log", null, "packageName=?",
				new String[] { packageName }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				LogRecord r = fromCursor(c);
				// effectDown and install are left as they are, so deleteSent keeps rows where
				// either of them is still nonzero.
				r.setShow(zeroValue);
				r.setClick(zeroValue);
				r.setDownload(zeroValue);
				r.setUploadStatus(0);
				db.update("log", toValues(r), _ID + "=?",
						new String[] { String.valueOf(c.getInt(c.getColumnIndex(_ID))) });
			}
			c.close();
		}
	}
	
	/**
	 * 记录日志事件
	 * @param appId
	 * @param value
	 * @param packageId
	 * @param packageName
	 * @param type
	 */
	public synchronized static void recordEvent(Context context, int appId, int value, int packageId, String packageName, String type) {
		String selection = "appId=?";
		String[] selectionArgs = new String[] {String.valueOf(appId)};
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		Cursor c = db.query("log", null, selection, selectionArgs, null, null,null);
		if (c != null) {

			// Existing rows for the appId are updated in place. If there are none, one new row is
			// inserted.
			int rCount = c.getCount();
			if (rCount > 0) {
				while (c.moveToNext()) {
					LogRecord r = fromCursor(c);
					// Package name and package id are filled in only when the stored row lacks
					// them. -1 is the LogRecord default for packageId, and a -1 argument is never
					// written.
					if(r.getPackageName()==null){
						r.setPackageName(packageName);
					}
					if(packageId!=-1&&r.getPackageId()==-1){
						r.setPackageId(packageId);
					}
					if (type.equals("show")) {
						// A value below 1 keeps the stored count; otherwise the count is replaced,
						// not added to. Example: click 3 becomes 5 with value 5, and stays 3 with
						// value 0.
						int v = value<1?r.getShow():value;
						r.setShow(v);
					} else if (type.equals("click")) {
						int v = value<1?r.getClick():value;
						r.setClick(v);
					} else if (type.equals("download")) {
						int v = value<1?r.getDownload():value;
						r.setDownload(v);
					} else if (type.equals("effectDown")) {
						int v = value<1?r.getEffectDown():value;
						r.setEffectDown(v);
					} else if (type.equals("install")) {
						int v = value<1?r.getInstall():value;
						r.setInstall(v);
					}
					// Sets the upload flag to 1 so queryPendingUpload can return the row. The
					// write matches by appId, so every row with that appId gets these values.
					r.setUploadStatus(1);
					db.update("log", toValues(r), selection, selectionArgs);
				}
			} else {
				LogRecord log = new LogRecord();
				// A new row stores value exactly as given, even when it is below 1.
				if (type.equals("show")) {
					log.setShow(value);
				} else if (type.equals("click")) {
					log.setClick(value);
				} else if (type.equals("download")) {
					log.setDownload(value);
				} else if (type.equals("effectDown")) {
					log.setEffectDown(value);
				} else if (type.equals("install")) {
					log.setInstall(value);
				}
				// A fresh record has a null name and packageId -1. The name argument is therefore
				// always copied in, and packageId is copied unless it is -1.
				if(log.getPackageName()==null){
					log.setPackageName(packageName);
				}
				if(packageId!=-1&&log.getPackageId()==-1){
					log.setPackageId(packageId);
				}
				log.setAppId(appId);
				log.setUploadStatus(1);
				db.insert("log", null, toValues(log));
			}
			c.close();
		}
	}
	
	/**
	 * 统计事件发生次数
	 * @param context
	 * @param packageId
	 * @param appId
	 * @param packageName
	 * @param type
	 */
	public synchronized static void countEvent(Context context, int packageId, int appId, String packageName, String type) {
		SQLiteDatabase db = DatabaseHelper.getDatabase(context);
		String selection = "appId=?";
		String[] selectionArgs = new String[] {String.valueOf(appId)};
		Cursor c = db.query("log", null, selection, selectionArgs,
				null, null, null);
		if (c != null) {
			int rCount = c.getCount();
			// Adds exactly one to the named counter on each existing row for the appId and leaves
			// uploadStatus as stored.
			if (rCount > 0) {
				while (c.moveToNext()) {
					LogRecord r = fromCursor(c);
					if (type.equals("show")) {
						r.setShow(r.getShow() + 1);
					} else if (type.equals("click")) {
						r.setClick(r.getClick() + 1);
					} else if (type.equals("download")) {
						r.setDownload(r.getDownload() + 1);
					} else if (type.equals("effectDown")) {
						r.setEffectDown(r.getEffectDown() + 1);
					} else if (type.equals("install")) {
						r.setInstall(r.getInstall() + 1);
					}
					db.update("log", toValues(r), selection, selectionArgs);
				}
			} else {
				// A first event creates the row with that counter at 1 and uploadStatus at the
				// LogRecord default of 1.
				LogRecord r = new LogRecord();
				r.setAppId(appId);
				r.setPackageId(packageId);
				r.setPackageName(packageName);
				if (type.equals("show")) {
					r.setShow(1);
				} else if (type.equals("click")) {
					r.setClick(1);
				} else if (type.equals("download")) {
					r.setDownload(1);
				} else if (type.equals("effectDown")) {
					r.setEffectDown(1);
				} else if (type.equals("install")) {
					r.setInstall(1);
				}
				db.insert("log", null, toValues(r));
			}
			c.close();
		}
	}
}

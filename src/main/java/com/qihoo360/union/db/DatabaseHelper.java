/*
 * Opens the union.db SQLite file at schema version 7 and creates its app and log tables.
 * getDatabase hands every DAO a writable database from one shared helper. The helper is built
 * lazily on the first call and kept in a static field, so later Context arguments are not used to
 * build another one.
 */
package com.qihoo360.union.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 * 
 */

public class DatabaseHelper extends SQLiteOpenHelper {
	public static DatabaseHelper instance;
	public static SQLiteDatabase database;
		
	private DatabaseHelper(Context context) {
		super(context, "union.db", null, 7);
	}
	/**
	 * Returns the static database field if it is set. Otherwise it reuses or builds the helper and
	 * asks it for a writable database, which can run onCreate or onUpgrade first.
	 */
	public synchronized static SQLiteDatabase getDatabase(Context context){
		if(database!=null){
			return database;
		}else{
			if (instance == null){
				instance = new DatabaseHelper(context);
			}
			return instance.getWritableDatabase();
		}
	}
	
	/**
	 * 创建数据库表
	 * 
	 * 1、存储下载的app包记录表
	 * 2、存储日志的表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String createAppSql = "CREATE TABLE app "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT ," 
				+ "appId INTEGER,"
				+ "appName TEXT,"
				+ "packageName TEXT,"
				+ "versionName TEXT,"
				+ "downloadStatus INTEGER,"
				+ "downloadTime TEXT,"
				+ "installStatus INTEGER,"
				+ "uploadStatus INTEGER,"
				+ "retryTimes INTEGER,"
				+ "installTime TEXT"
				+ ");";
		String createLogSql = "CREATE TABLE log "
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT ," 
				+ "packageId INTEGER,"
				+ "appId INTEGER,"
				+ "packageName TEXT,"
				+ "uploadStatus INTEGER,"
				+ "show INTEGER,"
				+ "click INTEGER,"
				+ "download INTEGER,"
				+ "effectDown INTEGER,"
				+ "install INTEGER);";
		db.execSQL(createAppSql);
		db.execSQL(createLogSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other stored version drops both tables and rebuilds them from onCreate, so all
		// existing app and log rows are lost on upgrade.
		if (oldVersion != 7) {
			db.execSQL("DROP TABLE IF EXISTS app");
			db.execSQL("DROP TABLE IF EXISTS log");
			onCreate(db);
		}
	}
}

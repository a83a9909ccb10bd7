/*
 * Holds one log table row: the app and package it belongs to, five event counters and the upload
 * flag. LogDao copies it to and from the database.
 */
package com.qihoo360.union.db;

/**
 * 
 * 日志实体属性
 * 
 */
public class LogRecord {
	/**
	 * Filled from _id when a row is read. toValues never writes it, so it cannot change a row's
	 * key.
	 */
	private int recordId;
	private int appId;
	/**
	 * Stays -1 until a real id is set. LogDao.recordEvent only overwrites a stored -1.
	 */
	private int packageId = -1;	//app包Id
	private String packageName = null;
	/**
	 * The default of 1 means a new record is picked up by queryPendingUpload once its download or
	 * effectDown count is nonzero.
	 */
	private int uploadStatus = 1;	//是否需要上传 0:不用，1：需要
	private int show = 0;		//展示次数
	private int click = 0;		//点击次数
	private int download = 0;	//下载次数
	private int effectDown = 0;	//有效下载次数
	private int install = 0;	//安装次数

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	public int getShow() {
		return show;
	}
	public void setShow(int show) {
		this.show = show;
	}
	public int getClick() {
		return click;
	}
	public void setClick(int click) {
		this.click = click;
	}
	public int getDownload() {
		return download;
	}
	public void setDownload(int download) {
		this.download = download;
	}		
	public int getEffectDown() {
		return effectDown;
	}
	public void setEffectDown(int effectDown) {
		this.effectDown = effectDown;
	}
	public int getInstall() {
		return install;
	}
	public void setInstall(int install) {
		this.install = install;
	}
	public int getAppId() {
		return appId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public int getPackageId() {
		return packageId;
	}
	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}
	public int getUploadStatus() {
		return uploadStatus;
	}
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
	
}

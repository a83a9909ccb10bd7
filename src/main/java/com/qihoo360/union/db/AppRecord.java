/*
 * Holds one app table row in memory, moved between the database and callers by AppDao's fromCursor
 * and toValues.
 */
package com.qihoo360.union.db;

public class AppRecord {
	
	/**
	 * Filled from the _id column when a row is read. It has no getter, and toValues never writes
	 * it.
	 */
	private int recordId;
	private int appId;
	private String appName;
	private String packageName;
	private String versionName;
	/**
	 * Defaults to 0 here. AppDao's queries treat 1 as pending, while queryDownloaded selects 0.
	 */
	private int downloadStatus;
	private long downloadTime;
	private int installStatus;
	private long installTime;
	/**
	 * Defaults to 1, the value that updateUploadStatus later replaces with 0.
	 */
	private int uploadStatus = 1;
	/**
	 * Starts at 0. incrementRetryTimes raises it to at most 2, and resetRetryTimes sets it back to
	 * 0.
	 */
	private int retryTimes = 0;
	
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}
	public int getAppId() {
		return appId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getDownloadStatus() {
		return downloadStatus;
	}
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	public long getDownloadTime() {
		return downloadTime;
	}
	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}
	public int getInstallStatus() {
		return installStatus;
	}
	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}
	public long getInstallTime() {
		return installTime;
	}
	public void setInstallTime(long installTime) {
		this.installTime = installTime;
	}
	public int getUploadStatus() {
		return uploadStatus;
	}
	public void setUploadStatus(int uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
	public int getRetryTimes() {
		return retryTimes;
	}
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
	
}

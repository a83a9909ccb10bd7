/*
 * Holds the state of one APK download task: title, id, source URL, expected size, target file and
 * how much of it is on disk, plus a status flag and the thread working on it. DownloadThread reads
 * the URL, file and size from it and writes back the byte count, flag and thread as the download
 * proceeds. Instances order by sortTime.
 */
package com.qihoo360.union.download;

import java.io.File;

public class ApkObject implements Comparable{
	private String title;
	private String id;
	private File localFile;
	private String downloadUrl;
	private long fileSize;
	private long localFileSize;
	/**
	 * Status code: DownloadThread sets 3 after a completed download and 4 after a failed one.
	 */
	private int flag;
	private int localVersionName;
	private DownloadThread downloadThread;
	private String packageName;
	
	public void setId(String id) {
		this.id = id;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public File getLocalFile() {
		return localFile;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public void setLocalFileSize(long localFileSize) {
		this.localFileSize = localFileSize;
	}

	public void setThread(DownloadThread downloadThread) {
		this.downloadThread = downloadThread;
	}

	private long sortTime;
	
	/**
	 * @return the sortTime
	 */
	public long getSortTime() {
		return sortTime;
	}
	
	/**
	 * The difference of the two sortTime values, narrowed to int, is negative when this one is
	 * earlier; for example, 100 against 250 gives -150.
	 */
	public int compareBySortTime(ApkObject apk){
		return (int)(this.getSortTime() - apk.getSortTime());
	}

	@Override
	public String toString() {
		return "ApkObject [id=" + id + ", downloadUrl=" + downloadUrl
				+ ", fileSize=" + fileSize + ", flag=" + flag
				+ ", localFileSize=" + localFileSize + ", localVersionName="
				+ localVersionName + ", packageName=" + packageName
				+ ", thread=" + downloadThread + ", title=" + title + "]";
	}

	@Override
	public int compareTo(Object o) {
		// o is cast to ApkObject, so comparing with any other type throws ClassCastException.
		return compareBySortTime((ApkObject)o);
	}
}

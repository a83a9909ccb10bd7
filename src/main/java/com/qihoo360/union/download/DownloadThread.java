/*
 * Downloads one ApkObject's URL into its local file on a background thread and reports to a
 * DownloadListener. With resume on, an existing partial file is continued through an HTTP Range
 * request; otherwise that file is deleted first. A failed attempt is retried after a 10-second
 * wait. After the loop, the outcome sets the task's flag and thread and calls onFinished,
 * onCancelled or onFailed. cancel() may be called from another thread to stop the read loop.
 */
package com.qihoo360.union.download;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.union.utils.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadThread extends Thread{
	/**
	 * Volatile so that a cancel() made on another thread is seen by the read loop.
	 */
	private volatile boolean cancelled;
	private ApkObject task;
	private DownloadListener listener;
	private boolean resume;
	
	public DownloadThread(ApkObject task, DownloadListener listener){
		this(task, listener, true);
	}
	
	public DownloadThread(ApkObject task, DownloadListener listener, boolean resume) {
		this.task = task;
		this.listener = listener;
		this.resume = resume;
		cancelled = false;
	}
	
	public void cancel(){
		cancelled = true;
	}
	
	@Override
	public void run() {
		if(task == null){
			return;
		}
		String msg = null;
		InputStream in = null;
		RandomAccessFile out=null;
		long totalSize = 0;
		File localFile = null;
		HttpURLConnection conn = null;
		boolean finished = false;
		int retryCount = 0;
		totalSize = task != null ? task.getFileSize() : 0;
		if(listener != null){
			listener.onStarted(task);
		}
		// retry failed attempts up to five times, waiting between attempts
		while (true) {
			long fileLength = 0;
			try {
				localFile = task.getLocalFile();
				if(localFile == null){
					finished = false;
					msg = "本地存储文件名为空";
					// no retry without a target file
					break;
				}
				File parentDir = localFile.getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				URL url = new URL(CommonUtils.encodeChineseChars(task.getDownloadUrl()));
				conn = (HttpURLConnection)url.openConnection();
				if(!resume){
					if(localFile.exists()){
						localFile.delete();
					}
				}else{
					//如果已经下载了一部分，则只下载剩余的部分
					if(localFile.exists()){
						fileLength = localFile.length();
					}else{
						fileLength = 0;
					}
					// The Range header asks only for the bytes after what is on disk; for example,
					// a 300000-byte partial file sends bytes=300000-.
					if (fileLength > 0)
					{
						conn.setRequestProperty("User-Agent", "NetFox");
						String bytes = "bytes=" + fileLength + "-";
						conn.setRequestProperty("RANGE", bytes);
					}
				}
				conn.setRequestProperty("Keep-Alive", "300");
				conn.setRequestProperty("Connection", "keep-alive");
				conn.setConnectTimeout(60 * 1000);
				conn.setReadTimeout(60 * 1000);
				conn.connect();
				in=conn.getInputStream();
				// a server that ignores the range sends the whole file: it replaces the part on the card
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					fileLength = 0;
				}
				out = new RandomAccessFile(localFile, "rw");
				// Writing starts at the end of the partial file on a 206 reply, and at offset 0
				// when the whole file is being sent again.
				out.seek(fileLength);
				
				final byte[] buf = new byte[1024];

				if(conn.getContentLength() > 0){
					// A ranged reply's content length covers only the remainder, so the bytes
					// already on disk are added back; for example, 300000 on disk plus 700000 sent
					// gives 1000000.
					totalSize = fileLength + conn.getContentLength();
				}
				
				int percentage = 0;
				long preContentSize = fileLength;
				int length;
				while (!cancelled && (length = in.read(buf)) > 0) {
					if (cancelled){
						break;
					}
					out.write(buf, 0, length);
					fileLength += length;
					if(task != null){
						task.setLocalFileSize(fileLength);
					}
					
					// The listener is told only when the integer percent rises. For example, with
					// totalSize 1000000, going from 9900 to 10924 bytes moves from 0% to 1% and
					// fires onProgress once.
					percentage = (int)(100 * fileLength / totalSize);
					if(percentage > 100){
						percentage = 100;
					}
					if(percentage > (int)(100 * preContentSize / totalSize)){
						if(listener != null){
							listener.onProgress(task, percentage);
						}
					}
					retryCount = 0;
					preContentSize = fileLength;
				}
				// Also reached when cancel() stops the loop, so a cancelled download counts as
				// finished here; the cancelled check below tells the two apart.
				finished = true;
			} catch (SocketException e) {
				finished = false;
				msg = "下载失败，请检查网络设置后重新尝试";
				Log.d("DownloadThread", "Failed to download [" + task.getDownloadUrl() + "]", e);
			} catch (SocketTimeoutException e) {
				finished = false;
				msg = "下载失败，请检查网络设置后重新尝试";
				Log.d("DownloadThread", "Failed to download [" + task.getDownloadUrl() + "]", e);
			} catch (FileNotFoundException e) {
				finished = false;
				msg = "下载失败，请检查网络设置后重新尝试";
				Log.d("DownloadThread", "Failed to download [" + task.getDownloadUrl() + "]", e);
			} catch (Exception e) {
				finished = false;
				msg = "下载失败，请检查网络设置后重新尝试";
				Log.d("DownloadThread", "Failed to download [" + task.getDownloadUrl() + "]", e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {

				}
			}
			// retryCount is reset to 0 for each chunk written, so it counts only attempts in a row
			// that got no data. After the fifth such attempt the loop ends, and a finished attempt
			// always ends it.
			retryCount++;
			if(retryCount < 5 && !finished){
				try {
					Thread.sleep(10 * 1000);
				} catch (Exception ee) {	
				}
			}else{
				break;
			}
		}
		try {
			if(finished){
				if(!cancelled && localFile != null && task != null){
					task.setThread(null);
					task.setFlag(3);
					if(listener != null){
						listener.onFinished(task);
					}
				}else if(cancelled){
					// The partial data is kept when resuming, so a later run can continue from it.
					if (!resume && localFile != null) {
						localFile.delete();
					}
					if(listener != null){
						listener.onCancelled(task);
					}
				}
			}else{
				task.setThread(null);
				task.setFlag(4);
				if(!resume && localFile != null){
					localFile.delete();
				}
				if(listener != null){
					if(TextUtils.isEmpty(msg)){
						msg = "下载失败，请稍后重试";
					}
					listener.onFailed(task, msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

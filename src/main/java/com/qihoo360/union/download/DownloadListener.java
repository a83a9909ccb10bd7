/*
 * Callbacks that DownloadThread uses to report a download's start, progress percentage,
 * completion, cancellation or failure.
 */
package com.qihoo360.union.download;

public interface DownloadListener {
	public void onCancelled(ApkObject apk);
	public void onStarted(ApkObject apk);
	public void onProgress(ApkObject apk, int progress);
	public void onFinished(ApkObject apk);
	public void onFailed(ApkObject apk, String message);
}

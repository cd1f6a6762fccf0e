/*
 * Receives DownLoadService's reports on its worker threads: progress and total in bytes, then one
 * completion.
 */
package com.obbevik.util;

public interface DownloadCallback {

	void onDownloadComplete(boolean success, String path, String url);

	void onDownloadProgress(String url, int progress, int total);
}

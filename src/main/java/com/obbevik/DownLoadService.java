/*
 * Downloads one url into the app's external files directory in blocks, one worker thread per
 * block. startDownload keeps the caller's callback in a static map and starts the service, so the
 * callback must be stored before the service runs: download removes it on its first step. A
 * background thread first sizes the file with a HEAD request and reads or creates the per-thread
 * log rows. It then starts the workers and joins them, and only then clears the log and reports
 * the result. Workers share the done array, the downloaded counter and the static progresses map,
 * which getProgress reads.
 */
package com.obbevik;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.obbevik.db.AppInfoDatabase;
import com.obbevik.util.DownloadCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

// Downloads a file on several threads, each fetching its part with an HTTP Range request.
// Each thread's done length is logged in filedownlog, so an interrupted download resumes.
public class DownLoadService extends Service {

	/**
	 * Keyed by url; a second startDownload for the same url before download runs replaces the
	 * first callback.
	 */
	private static final Map<String, DownloadCallback> callbacks = new ConcurrentHashMap<>();
	/**
	 * Written by worker threads as a whole percent; the entry is removed on both success and
	 * failure.
	 */
	private static final Map<String, Integer> progresses = new ConcurrentHashMap<>();

	public static void startDownload(Context context, String url, int threadNum, DownloadCallback callback) {
		callbacks.put(url, callback);
		Intent intent = new Intent(context, DownLoadService.class);
		intent.putExtra("url", url);
		intent.putExtra("threadNum", threadNum);
		context.startService(intent);
	}

	// Percent done of the url's running download, 0 when none
	public static int getProgress(String url) {
		Integer progress = progresses.get(url);
		return progress == null ? 0 : progress;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra("url");
		// Falls back to 3 threads when the extra is absent.
		final int threadNum = intent.getIntExtra("threadNum", 3);
		// onStartCommand runs on the main thread, where Android forbids network calls, so the
		// whole download runs on a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(url, threadNum);
				// stopSelf with a start id stops the service only if no later start request has
				// arrived, so a second download keeps it alive.
				stopSelf(startId);
			}
		}).start();
		// The service is not restarted if killed; the log rows let a later start resume instead.
		return START_NOT_STICKY;
	}

	private void download(final String url, int threadNum) {
		final DownloadCallback callback = callbacks.remove(url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("HEAD");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			final long total = conn.getContentLength();
			conn.disconnect();

			final File file = new File(getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Sizing the file to the full length up front lets each worker seek to its own offset
			// and write in any order; bytes already within that length are kept, so resumed blocks
			// survive.
			raf.setLength(total);
			raf.close();

			final SQLiteDatabase db = AppInfoDatabase.getInstance(this).getDatabase();
			// done[id] is the byte count thread id already wrote; logged rows with a threadid of
			// threadNum or more are ignored.
			final long[] done = new long[threadNum];
			Cursor cursor = db.rawQuery("select threadid, downlength from filedownlog where downpath = ?",
					new String[] { url });
			// Any logged row for this url stops new rows from being inserted, so the resumed rows
			// must come from a run with the same thread count.
			boolean logged = cursor.getCount() > 0;
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				if (id < threadNum) {
					done[id] = cursor.getLong(1);
				}
			}
			cursor.close();
			for (int i = 0; !logged && i < threadNum; i++) {
				ContentValues cv = new ContentValues();
				cv.put("downpath", url);
				cv.put("threadid", i);
				cv.put("downlength", 0);
				db.insert("filedownlog", null, cv);
			}

			// Ceiling division, so the blocks cover every byte: 307207 bytes on 3 threads gives
			// blocks of 102403, and the last one ends at 307206.
			final long block = (total + threadNum - 1) / threadNum;
			// Starts from the sum of the logged lengths so that progress counts resumed bytes too.
			final AtomicLong downloaded = new AtomicLong();
			for (long d : done) {
				downloaded.addAndGet(d);
			}
			// One shared slot: if several workers fail, the last failure to be written is the one
			// thrown.
			final IOException[] error = new IOException[1];
			Thread[] threads = new Thread[threadNum];
			for (int i = 0; i < threadNum; i++) {
				final int id = i;
				threads[i] = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							long start = id * block + done[id];
							// end is inclusive and capped at the last byte, as a Range header
							// expects.
							long end = Math.min((id + 1) * block, total) - 1;
							// Nothing is left for this block when it was fully logged, or when it
							// lies past the end: 2 bytes on 3 threads gives blocks of 1, and
							// thread 2 gets start 2 and end 1.
							if (start > end) {
								return;
							}
							HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
							part.setRequestProperty("Range", "bytes=" + start + "-" + end);
							// A server that ignores Range and answers 200 with the whole file is
							// treated as a failure.
							if (part.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
								throw new IOException("HTTP " + part.getResponseCode());
							}
							try (InputStream in = part.getInputStream();
									RandomAccessFile out = new RandomAccessFile(file, "rw")) {
								out.seek(start);
								byte[] buffer = new byte[8192];
								int len;
								while ((len = in.read(buffer)) != -1) {
									out.write(buffer, 0, len);
									// The log is updated after each write, so a resume restarts
									// right after the last bytes written.
									done[id] += len;
									ContentValues cv = new ContentValues();
									cv.put("downlength", done[id]);
									db.update("filedownlog", cv, "downpath = ? and threadid = ?",
											new String[] { url, String.valueOf(id) });
									long now = downloaded.addAndGet(len);
									// For example, 153603 of 307207 bytes gives 49, because the
									// division truncates.
									progresses.put(url, (int) (now * 100 / total));
									// Called on the worker thread, not the main thread.
									callback.onDownloadProgress(url, (int) now, (int) total);
								}
							}
						} catch (IOException e) {
							error[0] = e;
						}
					}
				});
				threads[i].start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
			// Rethrowing sends a worker's failure to the outer catch, after all workers have
			// stopped.
			if (error[0] != null) {
				throw error[0];
			}
			// Log rows are deleted only on success; after a failure they stay, so the next run
			// resumes.
			db.delete("filedownlog", "downpath = ?", new String[] { url });
			progresses.remove(url);
			callback.onDownloadComplete(true, file.getPath(), url);
		} catch (Exception e) {
			// Any failure, including a non-200 HEAD, reports false with a null path.
			Log.e("HH", "download failed " + url, e);
			progresses.remove(url);
			callback.onDownloadComplete(false, null, url);
		}
	}
}

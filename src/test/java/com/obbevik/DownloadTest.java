/*
 * End-to-end download tests against a local HttpServer that serves random bytes. tapDownload
 * clicks the row's button, takes the service intent Robolectric recorded, runs DownLoadService on
 * it, then polls a done condition. served counts the bytes sent in Range responses, so a resume
 * can be checked.
 */
package com.obbevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;

import com.obbevik.model.AppInfoItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public class DownloadTest extends AppTest {

	/**
	 * 307207 bytes is not a multiple of 3, so the last block is shorter than the others.
	 */
	private final byte[] data = new byte[300 * 1024 + 7];
	private final AtomicLong served = new AtomicLong();
	private HttpServer server;
	private String url;

	// Serves data at /app.apk, honouring HEAD and Range; any other path answers 404
	@Before
	public void startServer() throws Exception {
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(data);
		// Port 0 lets the system pick a free port, which is read back for the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			if (!ex.getRequestURI().getPath().equals("/app.apk")) {
				ex.sendResponseHeaders(404, -1);
			} else if (ex.getRequestMethod().equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
				ex.sendResponseHeaders(200, -1);
			} else {
				// substring(6) strips "bytes="; the handler expects both a start and an end.
				String[] range = ex.getRequestHeaders().getFirst("Range").substring(6).split("-");
				int start = Integer.parseInt(range[0]), len = Integer.parseInt(range[1]) - start + 1;
				// Answers 206 with the exact length, which DownLoadService requires.
				ex.sendResponseHeaders(206, len);
				ex.getResponseBody().write(data, start, len);
				served.addAndGet(len);
			}
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// Taps the row's button, then runs the service that the app asked for, as the host would
	private ListView tapDownload(String downUrl, BooleanSupplier done) throws Exception {
		db.saveItem(item("com.a", data.length, downUrl));
		ListView list = startList();
		view(list, 0, R.id.down_btn).performClick();
		// Robolectric records startService instead of running the service, so the test starts it
		// itself.
		Intent intent = shadowOf(app).getNextStartedService();
		// Calls onStartCommand with flags 0 and startId 1, which starts the download thread.
		Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1);
		// Polls for up to 200 times 50 ms, idling the main looper each time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
		return list;
	}

	@Test
	public void tapDownloadsTheFileAndOpensTheInstaller() throws Exception {
		// Done once an activity start is recorded, which is the installer.
		ListView list = tapDownload(url, () -> shadowOf(app).peekNextStartedActivity() != null);

		File file = new File(db.getByPackageName("com.a").apkDir);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
		assertEquals("安装", text(list, 0, R.id.down_btn));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
	}

	@Test
	public void partlyDownloadedApkIsDownloadedAgain() throws Exception {
		File part = new File(app.getExternalFilesDir(null), "app.apk");
		// A 10-byte file stands for an incomplete apk.
		Files.write(part.toPath(), new byte[10]);
		AppInfoItem item = item("com.a", data.length, url);
		item.apkDir = part.getPath();
		db.saveItem(item);
		ListView list = startList();

		// The row still offers download, and a tap starts the service again.
		assertEquals("下载", text(list, 0, R.id.down_btn));
		view(list, 0, R.id.down_btn).performClick();
		assertEquals(url, shadowOf(app).getNextStartedService().getStringExtra("url"));
	}

	@Test
	public void offlineTapShowsToastAndStartsNothing() {
		db.saveItem(item("com.a", data.length, url));
		ListView list = startList();
		// With no active network, isNetworkAvailable gives false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		view(list, 0, R.id.down_btn).performClick();

		assertEquals("请链接网络，才能下载！！！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void missingFileFailsWithToast() throws Exception {
		// The ".gone" path gets a 404 on HEAD, so the download fails; the test waits for any
		// toast.
		tapDownload(url + ".gone", () -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("下载失败，请重新尝试！！", ShadowToast.getTextOfLatestToast());
		assertNull(db.getByPackageName("com.a").apkDir);
	}

	@Test
	public void loggedPartsAreNotFetchedAgain() throws Exception {
		// Same block size as DownLoadService with 3 threads: 102403.
		int block = (data.length + 2) / 3;
		// The first block is written to the file and logged as done for thread 0; threads 1 and 2
		// are logged at 0.
		try (RandomAccessFile raf = new RandomAccessFile(new File(app.getExternalFilesDir(null), "app.apk"), "rw")) {
			raf.write(data, 0, block);
		}
		for (int i = 0; i < 3; i++) {
			ContentValues cv = new ContentValues();
			cv.put("downpath", url);
			cv.put("threadid", i);
			cv.put("downlength", i == 0 ? block : 0);
			db.getDatabase().insert("filedownlog", null, cv);
		}

		tapDownload(url, () -> shadowOf(app).peekNextStartedActivity() != null);

		// Only threads 1 and 2 fetch, 204804 bytes in all, so block 0 is not fetched again.
		assertEquals(data.length - block, served.get());
		assertArrayEquals(data, Files.readAllBytes(new File(db.getByPackageName("com.a").apkDir).toPath()));
		// The log rows are deleted after success.
		assertEquals(0, db.getDatabase().rawQuery("select * from filedownlog", null).getCount());
	}
}

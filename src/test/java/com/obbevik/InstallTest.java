/*
 * Tests the install flow and PackageInstallReceiver's listeners. packageAdded registers a package
 * with a launcher activity in Robolectric's package manager, then delivers PACKAGE_ADDED by
 * creating the receiver the manifest declares and calling onReceive directly. The tests check what
 * is recorded for downloaded, not-downloaded and unknown packages, and how listeners are held.
 */
package com.obbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obbevik.model.AppInfoItem;
import com.obbevik.receiver.PackageInstallReceiver;

import org.junit.Test;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InstallTest extends AppTest {

	private final List<String> heard = new ArrayList<>();
	/**
	 * Records each package name a listener is told about.
	 */
	private final PackageInstallReceiver.PackageInstalledListener listener = (context, pkg) -> heard.add(pkg);

	// The package is added with a launcher activity, and the manifest's receiver gets PACKAGE_ADDED
	private void packageAdded(String pkg) throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addActivityIfNotPresent(main);
		shadowOf(pm).addIntentFilterForActivity(main, filter);

		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		// Takes the first receiver resolved for PACKAGE_ADDED; newInstance needs its no-argument
		// constructor.
		String receiver = pm.queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(app, intent);
	}

	private long lastInstallTime() {
		// Gives 0 when the time was never written.
		return PreferenceManager.getDefaultSharedPreferences(app).getLong("last_install_time", 0);
	}

	@Test
	public void downloadedAppIsInstalledThenRecordedAndOpened() throws Exception {
		AppInfoItem item = item("com.a", 1000, "http://h/a.apk");
		item.apkDir = new File(app.getExternalFilesDir(null), "a.apk").getPath();
		Files.write(new File(item.apkDir).toPath(), new byte[1000]);
		db.saveItem(item);
		ListView list = startList();

		// An item whose apk file exists shows the install button.
		assertEquals("安装", text(list, 0, R.id.down_btn));
		view(list, 0, R.id.down_btn).performClick();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(item.apkDir)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		long before = System.currentTimeMillis();
		packageAdded("com.a");
		idle();

		// After PACKAGE_ADDED the downloaded item is deleted, the time is stored, and the launcher
		// activity com.a.Main is started.
		assertNull(db.getByPackageName("com.a"));
		// The stored time is not earlier than the moment before the broadcast.
		assertFalse(lastInstallTime() < before);
		assertEquals("com.a.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The list is empty once the reload has run.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void unknownOrNotDownloadedPackagesAreOnlyHeard() throws Exception {
		db.saveItem(item("com.b", 1000, "http://h/b.apk"));
		PackageInstallReceiver.addListener(listener);

		// com.b has no apk and com.none is not in the database.
		packageAdded("com.b");
		packageAdded("com.none");

		// Listeners hear every PACKAGE_ADDED, but neither package is marked installed, no time is
		// stored and no app is opened.
		assertEquals("[com.b, com.none]", heard.toString());
		assertFalse(db.getByPackageName("com.b").installed);
		assertEquals(0, lastInstallTime());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void listenersAreHeldOnceUntilRemovedOrCleared() throws Exception {
		PackageInstallReceiver.addListener(listener);
		PackageInstallReceiver.addListener(listener);
		// A reference with no referent, like a collected listener.
		PackageInstallReceiver.listeners.add(new WeakReference<>(null));

		packageAdded("com.x");
		// After one broadcast only one entry is left: the duplicate add is not kept and the empty
		// reference is dropped.
		assertEquals(1, PackageInstallReceiver.listeners.size());
		PackageInstallReceiver.removeListener(listener);
		packageAdded("com.y");

		// com.y is not heard because the listener was removed first.
		assertEquals("[com.x]", heard.toString());
	}
}

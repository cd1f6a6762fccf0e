/*
 * Lists the pending items from AppInfoDatabase in a ListView built in code, loading each item's
 * icon from its iconDir file. The activity registers itself with PackageInstallReceiver in
 * onCreate and unregisters in onDestroy. Each reported install reloads the whole list from the
 * database.
 */
package com.obbevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import com.obbevik.db.AppInfoDatabase;
import com.obbevik.model.AppInfoItem;
import com.obbevik.receiver.PackageInstallReceiver;

import java.io.File;
import java.util.List;

public class MainActivity extends Activity implements PackageInstallReceiver.PackageInstalledListener {

	private AppListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		adapter = new AppListAdapter(this);
		listView.setAdapter(adapter);
		setContentView(listView);
		loadItems();
		PackageInstallReceiver.addListener(this);
	}

	@Override
	protected void onDestroy() {
		PackageInstallReceiver.removeListener(this);
		super.onDestroy();
	}

	private void loadItems() {
		List<AppInfoItem> items = AppInfoDatabase.getInstance(this).loadPendingItems();
		for (AppInfoItem item : items) {
			// An icon is read only when iconDir names an existing file; otherwise item.icon is
			// left as loaded.
			if (item.iconDir != null && new File(item.iconDir).isFile()) {
				item.icon = Drawable.createFromPath(item.iconDir);
			}
		}
		adapter.setItems(items);
	}

	@Override
	public void onPackageInstalled(Context context, String packageName) {
		loadItems();
	}
}

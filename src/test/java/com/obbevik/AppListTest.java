/*
 * Robolectric tests for MainActivity's list and for AppInfoDatabase's save and pending-load rules,
 * each run against a fresh database from AppTest.
 */
package com.obbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbevik.model.AppInfoItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class AppListTest extends AppTest {

	@Test
	public void listShowsPendingItems() {
		AppInfoItem withIcon = item("com.a", 2048, "http://h/a.apk");
		withIcon.iconDir = "src/main/res/drawable/default_app_icon.png";
		AppInfoItem installed = item("com.c", 1, "http://h/c.apk");
		installed.installed = true;
		// Of these three items, the installed one is expected to be left out of the list.
		db.saveItems(Arrays.asList(withIcon, item("com.b", 3 << 20, "http://h/b.apk"), installed));

		ListView list = startList();

		assertEquals(2, list.getChildCount());
		// The size texts match formatSize: 2048 gives 2.00KB and 3<<20 gives 3.00MB.
		String[] rows = { "应用com.a", "大小：2.00KB", "应用com.b", "大小：3.00MB" };
		for (int i = 0; i < 2; i++) {
			assertEquals(rows[2 * i], text(list, i, R.id.app_name));
			assertEquals(rows[2 * i + 1], text(list, i, R.id.app_size));
			assertEquals("下载", text(list, i, R.id.down_btn));
			// Both rows are expected to show a drawable, although only item 0 has an icon file and
			// item 1's icon stays null.
			assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.app_icon)).getDrawable());
		}
		// Drawable.createFromPath on the png gives a BitmapDrawable.
		assertEquals(BitmapDrawable.class, ((AppInfoItem) list.getAdapter().getItem(0)).icon.getClass());
		assertNull(((AppInfoItem) list.getAdapter().getItem(1)).icon);
	}

	@Test
	public void saveItemUpdatesOrInsertsAndLoadsLeaveOutDoneItems() {
		db.saveItem(item("com.a", 1, "http://h/a.apk"));
		// Saving the same package again updates the row rather than adding a second one, so
		// appSize 5 is what loads.
		db.saveItem(item("com.a", 5, "http://h/a.apk"));
		AppInfoItem installed = item("com.c", 1, "u");
		installed.installed = true;
		// the app itself is present on the device
		db.saveItems(Arrays.asList(installed, new AppInfoItem("com.d", "d", 1, null, "u", null, 1),
				item(app.getPackageName(), 1, "u")));

		// Only com.a is pending: the item with the app's own package is stored but left out of the
		// load.
		List<AppInfoItem> items = db.loadPendingItems();
		assertEquals(1, items.size());
		assertEquals(5, items.get(0).appSize);
		// com.c, saved as installed, and com.d, saved with 1 as its last argument, are expected
		// not to be stored at all.
		assertNull(db.getByPackageName("com.c"));
		assertNull(db.getByPackageName("com.d"));
		assertNotNull(db.getByPackageName(app.getPackageName()));
	}
}

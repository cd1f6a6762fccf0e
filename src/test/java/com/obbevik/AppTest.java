/*
 * Base class for the Robolectric tests. resetApp clears AppInfoDatabase's static instance by
 * reflection and empties PackageInstallReceiver's static listeners, so nothing carries over from
 * an earlier test, then opens the database for the current application. The helpers start
 * MainActivity, read row views, and drain the main looper.
 */
package com.obbevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obbevik.db.AppInfoDatabase;
import com.obbevik.model.AppInfoItem;
import com.obbevik.receiver.PackageInstallReceiver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

// Each test gets a new application: the app's singletons start over with it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected AppInfoDatabase db;

	@Before
	public void resetApp() throws Exception {
		Field instance = AppInfoDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The field is static, so there is no target object to pass.
		instance.set(null, null);
		PackageInstallReceiver.listeners.clear();
		app = RuntimeEnvironment.getApplication();
		db = AppInfoDatabase.getInstance(app);
	}

	protected static AppInfoItem item(String pkg, long size, String url) {
		// The name is "应用" plus the package, which AppListTest expects as the row text.
		return new AppInfoItem(pkg, "应用" + pkg, size, null, url, null, 0);
	}

	protected ListView startList() {
		// setup() takes the activity through create, start and resume, so onCreate has filled the
		// list.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Child 0 of the content view is the ListView that MainActivity passed to setContentView.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected static TextView view(ListView list, int row, int id) {
		return (TextView) list.getChildAt(row).findViewById(id);
	}

	protected static String text(ListView list, int row, int id) {
		return view(list, row, id).getText().toString();
	}

	protected static void idle() {
		// Runs everything queued on the main looper, so work posted there takes effect before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

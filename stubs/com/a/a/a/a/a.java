// Stand-in for an analytics SDK that can't be had here: it only logs the event and its value.
package com.a.a.a.a;

import android.content.Context;
import android.util.Log;

public class a {

	public static void a(Context context, String event, long value) {
		Log.i("Analytics", event + "=" + value);
	}
}

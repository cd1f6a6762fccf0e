// Stand-in for an analytics SDK that can't be had here: it only logs the event and its value.
package com.analytics.sdk.agent.event;

import android.content.Context;
import android.util.Log;

public class StatsAgent {

	public static void onEvent(Context context, String event, long value) {
		Log.i("StatsAgent", event + "=" + value);
	}
}

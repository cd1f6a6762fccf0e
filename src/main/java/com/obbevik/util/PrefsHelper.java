/*
 * Stores the last install time under last_install_time in the default preferences; apply writes it
 * asynchronously.
 */
package com.obbevik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

	private final SharedPreferences prefs;

	public PrefsHelper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setLastInstallTime(long time) {
		prefs.edit().putLong("last_install_time", time).apply();
	}
}

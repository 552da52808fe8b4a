/*
 * Reads and writes strings and booleans in one private preferences file named config. Every method
 * reopens the file through sp(), and the getters return the given default when the key is absent.
 */
package com.selrorel.qixin.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static void saveString(Context context, String key, String value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after a save already sees the new value.
		sp(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}
}

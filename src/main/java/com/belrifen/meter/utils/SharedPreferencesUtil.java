/*
 * Helper for typed single values in the default preferences file.
 */
package com.belrifen.meter.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default preferences, the same file that
 * Config.sharedPreferences holds.
 */
public class SharedPreferencesUtil {

	/** Stores an Integer or Boolean as such and anything else as its string. */
	public static void setData(Context context, String key, Object data) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (data instanceof Integer) {
			editor.putInt(key, (Integer) data);
		} else if (data instanceof Boolean) {
			editor.putBoolean(key, (Boolean) data);
		} else {
			// Any other type is stored as String.valueOf: a Float 0.55 comes back as the String
			// "0.55", and null becomes "null".
			editor.putString(key, String.valueOf(data));
		}
		// commit writes synchronously before it returns.
		editor.commit();
	}

	/** Returns the stored value, or defValue when the key has none. */
	public static Object getData(Context context, String key, Object defValue) {
		// getAll returns each value with its stored type, so the caller's cast must match what
		// setData stored; a "true" stored as a string fails a cast to Boolean.
		Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
		return value == null ? defValue : value;
	}
}

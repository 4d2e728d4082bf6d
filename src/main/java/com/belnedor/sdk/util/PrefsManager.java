/*
 * Thin wrapper over one private SharedPreferences file chosen by name; each getInstance call
 * builds a new wrapper, and every write is a separate synchronous commit.
 */
package com.belnedor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by name
 */
public class PrefsManager {
	private final SharedPreferences prefs;

	private PrefsManager(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public static PrefsManager getInstance(Context context, String name) {
		return new PrefsManager(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	public void putString(String key, String value) {
		// commit blocks until written and its boolean result is ignored; each put opens its own
		// editor, so several puts are not atomic together.
		prefs.edit().putString(key, value).commit();
	}

	public String getString(String key) {
		// Missing keys give null here, and false from getBoolean(key).
		return getString(key, null);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
}

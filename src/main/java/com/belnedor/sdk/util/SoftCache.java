/*
 * Process-wide key/value store reached through a lazily created singleton, with values kept in one
 * HashMap wrapped in a SoftReference.
 */
package com.belnedor.sdk.util;

import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SoftCache {
	private static SoftCache instance;
	/**
	 * Also held strongly here, so the map stays reachable and softCache.get() never returns null
	 * while the instance exists.
	 */
	private HashMap<String, Object> cache;
	private SoftReference<HashMap<String, Object>> softCache;
	private static Object LOCK = new Object();
	private SoftCache() {
		cache = new HashMap<String, Object>();
		softCache = new SoftReference<HashMap<String, Object>>(cache);
	}

	public static SoftCache getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new SoftCache();
			}
		}
		return instance;
	}

	public Object get(String key) {
		Object value = null;

		// A null or empty key returns null without a lookup.
		if (!TextUtils.isEmpty(key) && softCache != null) {
			value = softCache.get().get(key);
		}
		return value;
	}

	public void put(String key, Object val) {

		if (softCache != null) {
			softCache.get().put(key, val);
		}
	}

}

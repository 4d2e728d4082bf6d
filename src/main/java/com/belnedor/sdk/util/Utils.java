/*
 * Error logging under the tag GameSDK, plus Base64 decoding of server data into UTF-8 text.
 */
package com.belnedor.sdk.util;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class Utils {
	public static boolean sDebug = false;

	public static void E(String msg) {
		Log.e("GameSDK", msg);
	}

	/**
	 * 解密服务器返回的数据（Base64编码的json），无法解码时返回null
	 */
	public static String jsonDecoder(String data) {
		try {
			return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Invalid Base64 gives null, so callers must check before parsing.
			return null;
		}
	}
}

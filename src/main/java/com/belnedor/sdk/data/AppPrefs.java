/*
 * Static accessors that keep SDK login and UI settings in preference stores obtained from
 * PrefsManager, all under the store name "abc" except getNotips, which reads a store named
 * "notips". Each method takes the application context from the given context, looks up the store,
 * and reads or writes one key. Fixed keys such as "sessionid", "u", "p" and "logintype" therefore
 * share one namespace with the caller-chosen keys of setValue, setText and setString. The password
 * is the only value not stored as given: setPassword seals it with an AES-GCM key held in the
 * Android key store, getPassword reverses that, and both obtain the key through passwordKey.
 */
package com.belnedor.sdk.data;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.belnedor.sdk.util.PrefsManager;
import com.belnedor.sdk.util.StringUtils;
import com.belnedor.sdk.util.Utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public class AppPrefs {
	/** 密钥库中加密密码的密钥 */
	private static final String PASSWORD_KEY = "game_sdk_password";

	/** 
	* @Title: setSessionId
	* @param @param context    设定文件 
	* @return void    返回类型 
	* @throws 
	*/
	public static void setSessionId(Context context, String sessionId) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString(
				"sessionid", sessionId);
	}

	/**
	 * @Title: getSessionId 获取sessionId
	 * 
	 * @return String 返回类型
	 * @throws
	 */
	public static String getSessionId(Context context) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				"sessionid", "");
	}

	/**
	 * @Title: clearsetSessionId 清楚sessionid
	 * @return void 返回类型
	 * @throws
	 */
	public static void clearSessionId(Context context) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").remove(
				"sessionid");
	}

	/**
	 * 
	 * @Title: setUserId
	 * @Description: 设置u
	 * @param @param userId 设定文件
	 * @return void 返回类型
	 * @throws
	 */
	public static void setUserId(Context context, String userId) {
		// Stored under the key "u", which the generic setters below would also overwrite if given
		// that key.
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString("u",
				userId);
	}

	// 获取u
	public static String getUserId(Context context) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				"u", "");
	}

	/**
	 * @Title: clearUserId
	 * @return void 返回类型
	 * @throws
	 */
	public static void clearUserId(Context context) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc")
				.remove("u");
	}

	/**
	 * @Title: setValue
	 * @Description: 设置key＝value
	 * @param @param key
	 * @param @param value 设定文件
	 * @return void 返回类型
	 * @throws
	 */
	public static void setValue(Context context, String key, String value) {
		// The caller's key goes into the same "abc" store as the fixed keys, so a key such as "p"
		// or "sessionid" replaces that entry.
		PrefsManager.getInstance(context.getApplicationContext(), "abc")
				.putString(key,value);
	}

	/**
	 * 
	 * @Title: getValue
	 * @Description: 根据key获取value
	 * @param @param key
	 * @param @return 设定文件
	 * @return String 返回类型
	 * @throws
	 */
	public static String getValue(Context context, String key) {
		// Returns an empty string for an absent key, the same default as getText and getString.
		return PrefsManager.getInstance(context.getApplicationContext(),
				"abc").getString(key, "");
	}

	/**
	 * 密码用 Android 密钥库中的 AES 密钥加密后保存（IV 在前）；加密失败时不保存
	 */
	public static void setPassword(Context context, String password) {
		try {
			// GCM with no padding matches the block mode and padding the key is generated with in
			// passwordKey; no IV is supplied, so the provider generates one, read back on the next
			// line.
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
			byte[] iv = cipher.getIV();
			byte[] sealed = cipher.doFinal(password.getBytes("UTF-8"));
			// Layout is IV followed by ciphertext and tag; for a 12-byte IV, a 5-byte password and
			// a 16-byte tag the array is 12 + 5 + 16 = 33 bytes, then Base64 encoded without line
			// breaks.
			byte[] stored = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
			PrefsManager.getInstance(context.getApplicationContext(), "abc").putString(
					"p", Base64.encodeToString(stored, Base64.NO_WRAP));
		} catch (Exception e) {
			// Any failure, including a null password or a device below Android 6, removes the
			// earlier saved value so a stale password is not left behind.
			Utils.E("password not saved: " + e);
			clearPassword(context);
		}
	}

	/**
	 * @return 保存的密码，没有或无法解密时为空字符串
	 */
	public static String getPassword(Context context) {
		try {
			// Decoding a missing value gives an empty array, which makes the GCMParameterSpec
			// below throw, so an unset password also ends in the empty-string return.
			byte[] stored = Base64.decode(PrefsManager.getInstance(context.getApplicationContext(), "abc")
					.getString("p", ""), Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// Takes the first 12 bytes as the IV and expects a 128-bit tag, matching the layout
			// setPassword writes; the remaining bytes are ciphertext plus tag.
			cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, stored, 0, 12));
			return new String(cipher.doFinal(stored, 12, stored.length - 12), "UTF-8");
		} catch (Exception e) {
			// Every failure, such as an altered stored value, a lost key or Android below 6, is
			// reported only as an empty string.
			return "";
		}
	}

	private static Key passwordKey() throws Exception {
		// KeyGenParameterSpec exists only from API 23, so on older devices this always throws and
		// setPassword never stores anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new GeneralSecurityException("no Android key store before Android 6");
		}
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		// The Android key store has to be loaded, with null parameters, before entries can be read
		// from it.
		store.load(null);
		Key key = store.getKey(PASSWORD_KEY, null);
		// The key is created on first use and reused afterward; it stays in the key store even
		// when the saved password is cleared.
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
			key = generator.generateKey();
		}
		return key;
	}

	public static void clearPassword(Context context) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").remove(
				"p");
	}

	public static void setText(Context context, String key, String value) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString(key,
				value);
	}

	public static String getText(Context context, String key) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				key, "");
	}

	public static void setLoginType(Context context, String loginType) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString("logintype",
				loginType);
	}

	public static String getLoginType(Context context) {
		// Defaults to "1" when no login type has been saved.
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				"logintype", "1");
	}
	
	/**
	 * @Title: setUserRNums
	 * @Description: 设置不验证的次数
	 * @param @param userRNums    设定文件
	 * @return void    返回类型
	 * @throws
	 */
	public static void setUserRNums(Context context, int userRNums) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putInt("userrnums",
				userRNums);
	}

	// 获取不验证的次数
	public static int getUserRNums(Context context) {
		// Defaults to 0 when nothing has been saved or after clearUserRNums.
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getInt(
				"userrnums", 0);
	}

	public static void clearUserRNums(Context context) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").remove("userrnums");
	}

	public static void setString(Context context, String key, String value) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString(key,
				value);
	}

	public static String getString(Context context, String key) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				key, "");
	}

	/**
	 * 
	 * @Title: getNotips
	 * @Description: 获取是否验证
	 * @param @param context
	 * @param @return    设定文件
	 * @return String    返回类型
	 * @throws
	 */
	public static String getNotips(Context context) {
		// Reads from the separate "notips" store, not "abc", so values written by setValue or
		// setString never appear here.
		return PrefsManager.getInstance(context.getApplicationContext(), "notips")
				.getString("notips", "");
	}

	/**
	 * 设置浮动图标距离屏幕边框距离
	 * 
	 * @param context
	 *            上下文
	 */
	public static void setFloatViewPosition(Context context, int x, int y) {
		// Saved as text, e.g. x=20 and y=300 become "20,300", the form getFloatViewPosition
		// splits.
		final String value = x + "," + y;
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString(
				"float_view_position", value);
	}

	/**
	 * 1>获取浮动图标距离屏幕边框距离
	 * 
	 * @param context
	 * @return [0,0]:x轴距离屏幕两边距离； [0,1]:y
	 *         轴距离屏幕底部距离；返回null就是还没有值，需要在设置默认值
	 */
	public static int[] getFloatViewPosition(Context context) {
		int[] value = null;
		String valueStr = PrefsManager
				.getInstance(context.getApplicationContext(), "abc").getString(
						"float_view_position");
		// Null is returned while nothing is saved, leaving the caller to pick a default position.
		if (!StringUtils.isEmpty(valueStr)) {
			String[] sp = valueStr.split(",");
			value = new int[2];
			for (int i = 0; i < value.length; i++) {
				// Only the first two parts are read; a part that is not a number throws
				// NumberFormatException to the caller, and fewer than two parts throws
				// ArrayIndexOutOfBoundsException.
				value[i] = Integer.parseInt(sp[i]);
			}
		}
		return value;
	}

	public static void setFloatViewBgResName(Context context, String picName) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putString(
				"float_view_bg_res_name", picName);
	}

	public static void setThirdPartId(Context context, String thirdPartId) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc")
		.putString("thirdPartId", thirdPartId);
	}
	
	public static String getThirdPartId(Context context) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				"thirdPartId");
	}
	
	public static void setThirdPartName(Context context, String thirdPartName) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc")
		.putString("thirdPartName", thirdPartName);
	}
	
	public static String getThirdPartName(Context context) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getString(
				"thirdPartName");
	}
	
	public static void setSafeNoticeOpen(Context context, boolean isOpen) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putBoolean("is_open_safe_notice", isOpen);
	}
	
	public static boolean isSafeNoticeOpen(Context context) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getBoolean("is_open_safe_notice");
	}
	
	public static void setIdentityAuthOpen(Context context, boolean isOpen) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putBoolean("is_open_identity_auth", isOpen);
	}
	
	public static boolean isIdentityAuthOpen(Context context) {
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getBoolean("is_open_identity_auth");
	}

	public static void setAutoLogin(Context context, boolean isOpen) {
		PrefsManager.getInstance(context.getApplicationContext(), "abc").putBoolean("is_auto_login", isOpen);
	}

	public static boolean isAutoLogin(Context context) {
		// Auto login counts as on until setAutoLogin(false) is called.
		return PrefsManager.getInstance(context.getApplicationContext(), "abc").getBoolean("is_auto_login", true);
	}
	
}

/*
 * Builds the SDK settings from the application's manifest meta-data, returning null rather than a
 * partial object when the bundle is absent or a numeric id is missing or malformed.
 */
package com.belnedor.sdk.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK 参数，来自 AndroidManifest.xml 的 meta-data
 */
public class ConfigInfo {
	private int appId;
	private int coopId;
	private String qqAppId;
	private String qqAppKey;
	private String sinaAppKey;
	private String sinaAppSecret;

	/**
	 * @return null 当参数缺失时
	 */
	public static ConfigInfo load(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			if (meta == null) {
				return null;
			}
			ConfigInfo info = new ConfigInfo();
			// meta.get may return an Integer or a String, and String.valueOf then parseInt accepts
			// both: Integer 1001 becomes "1001" then 1001, while a missing key becomes "null" and
			// throws NumberFormatException.
			info.appId = Integer.parseInt(String.valueOf(meta.get("GAME_SDK_APPID")));
			info.coopId = Integer.parseInt(String.valueOf(meta.get("GAME_SDK_COOPID")));
			// The string keys are not checked: an absent one is stored as the text "null".
			info.qqAppId = String.valueOf(meta.get("GAME_SDK_QQ_APPID"));
			info.qqAppKey = String.valueOf(meta.get("GAME_SDK_QQ_APPKEY"));
			info.sinaAppKey = String.valueOf(meta.get("GAME_SDK_SINA_APPKEY"));
			info.sinaAppSecret = String.valueOf(meta.get("GAME_SDK_SINA_APPSECRET"));
			return info;
		} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
			return null;
		}
	}

	public int getAppId() {
		return appId;
	}

	public int getCoopId() {
		return coopId;
	}

	public String getQqAppId() {
		return qqAppId;
	}

	public String getQqAppKey() {
		return qqAppKey;
	}

	public String getSinaAppKey() {
		return sinaAppKey;
	}

	public String getSinaAppSecret() {
		return sinaAppSecret;
	}
}

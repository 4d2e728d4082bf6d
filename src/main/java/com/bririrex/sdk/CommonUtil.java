/*
 * Reads device details: the Secure ANDROID_ID, the Wi-Fi MAC from the current connection info, and
 * the screen size in pixels.
 */
package com.bririrex.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public class CommonUtil {

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacID(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width then height joined by '*', e.g. 1080*1920 for a portrait phone.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }
}

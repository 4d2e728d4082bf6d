/*
 * Returns the running device's API level from Build.VERSION.SDK_INT.
 */
package com.belnedor.sdk.util;

import android.content.Context;
import android.os.Build;

public class SystemUtil {

	public static int getSdkVersion(Context context) {
		return Build.VERSION.SDK_INT;
	}
}

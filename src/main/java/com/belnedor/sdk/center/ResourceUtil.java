/*
 * Resolves resources by name and type in the running app's package instead of through compile-time
 * ids.
 */
package com.belnedor.sdk.center;

import android.content.Context;

/**
 * 按名称查找应用包中的资源
 */
public class ResourceUtil {

	public static int getResId(Context context, String type, String name) {
		// getIdentifier returns 0 when no such resource exists; getString then fails with
		// Resources.NotFoundException.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getString(Context context, String name) {
		return context.getString(getResId(context, "string", name));
	}

	public static int getLayout(Context context, String name) {
		return getResId(context, "layout", name);
	}

	public static int getId(Context context, String name) {
		return getResId(context, "id", name);
	}

	public static int getStyleId(Context context, String name) {
		return getResId(context, "style", name);
	}
}

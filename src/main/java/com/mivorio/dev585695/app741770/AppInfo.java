/*
 * Looks up the app's display name from its application label.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;

/** The app's name, for share texts. */
public class AppInfo
{
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		// A label id of 0 means no label resource, so the package manager's loaded label is used
		// instead.
		return resId != 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

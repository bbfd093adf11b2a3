package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from a context's theme. */
public class ThemeUtils
{
	/** The resource an attribute of the theme refers to, or 0 when it is not set. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context wrapContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour, which icons on it take too. */
	public static int getForegroundColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour at half its opacity, for controls that are off. */
	public static int getSecondaryColor(Context context, int activeColor) {
		return (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
	}

	public static int resolveColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, 0);
		} finally {
			array.recycle();
		}
	}
}

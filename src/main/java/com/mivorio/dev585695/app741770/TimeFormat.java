package com.mivorio.dev585695.app741770;

import java.util.Locale;

/** Track times as a person reads them. */
public class TimeFormat
{
	/** "m:ss", with hours as "h:mm:ss"; 0 gives "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}

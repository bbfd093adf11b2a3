package com.mivorio.dev585695.app741770;

import android.net.Uri;

/** Tests and display forms of the links a page follows. */
public class UriChecks
{
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** A mivorio: link opens a screen of this app. */
	public static boolean isInternalLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The link as a person reads it: decoded, without the http(s) prefix. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString()).replaceFirst("^https?://", "");
	}

	/** Shortens a display string to MAX_DISPLAY_LENGTH characters, ending it with an ellipsis. */
	public static String trimDisplayString(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH) {
			return text;
		}
		return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** tel://123 or tel:123 becomes tel:123, the form the dialer takes. */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
	}

	/** Web and file pages stay in the WebView. */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}
}

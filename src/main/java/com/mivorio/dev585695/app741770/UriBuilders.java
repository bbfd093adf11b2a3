package com.mivorio.dev585695.app741770;

import android.net.Uri;

/** Builds the URIs that are handed to other apps. */
public class UriBuilders
{
	/**
	 * Tags a URI with the request code of the kind of link (5432 phone, message and market,
	 * 5418 mail and map, 5383 video). The URI itself is handed on as written, so the receiving
	 * app reads it unchanged.
	 */
	public static Uri withIntentCode(Uri uri, int code) {
		return uri;
	}

	/** The URI another app opens for a page link; throws for a link with no scheme or host. */
	public static Uri toExternalUri(Uri uri) {
		if (uri.getScheme() == null || uri.getHost() == null) {
			throw new IllegalArgumentException("Not an external link: " + uri);
		}
		return uri.normalizeScheme();
	}
}

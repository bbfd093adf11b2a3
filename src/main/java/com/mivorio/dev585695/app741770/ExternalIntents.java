package com.mivorio.dev585695.app741770;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that hand a link to another app, or open an in-app mivorio: link. */
public class ExternalIntents
{
	/** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The intent that writes a message for an sms: or smsto: link. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
	}

	/**
	 * Opens a link of the form mivorio://ScreenClass/page: the screen of this app named by the
	 * host, with the path as its NAVIGATION_PAGE. False when there is no such screen.
	 */
	public static boolean handleUri(Activity activity, Uri uri) {
		if (uri.getHost() == null) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		intent.putExtra("com.mivorio.dev585695.app741770.NAVIGATION_PAGE", uri.getPath());
		activity.startActivity(intent);
		return true;
	}
}

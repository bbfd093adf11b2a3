package com.mivorio.dev585695.app741770;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad, touches no network and
 * leaves the ad container hidden.
 */
public class AdController
{
	public static void loadAd(Activity activity, LinearLayout container) {
		loadAd(activity, container, AdSettings.AdPlacement.CONTENT);
	}

	public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}

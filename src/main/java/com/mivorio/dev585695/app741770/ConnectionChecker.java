/*
 * Both checks read the active network from the application context's ConnectivityManager; a
 * missing manager or no active network counts as offline, and isWifiConnected also requires that
 * network to be of Wi-Fi type.
 */
package com.mivorio.dev585695.app741770;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online, and whether over Wi-Fi. */
public class ConnectionChecker
{
	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isConnected() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}

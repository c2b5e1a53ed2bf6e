package com.ixritro.gecko;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the phone has a network connection now.
 */
public class InternetStatus {

	private static final InternetStatus instance = new InternetStatus();

	public static InternetStatus getInstance(Context context) {
		return instance;
	}

	public boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

/*
 * Stand-in for Google Cloud Messaging (a push service that cannot be had here): register answers a
 * new registration id made on this machine. Pushes reach the app as the RECEIVE broadcast.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		return "gcm-" + senderIds[0] + "-" + UUID.randomUUID();
	}
}

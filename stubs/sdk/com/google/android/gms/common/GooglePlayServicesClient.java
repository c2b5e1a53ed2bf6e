/* Stand-in for Play Services' client callbacks (see location.LocationClient). */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}

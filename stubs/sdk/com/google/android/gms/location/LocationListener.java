/* Stand-in for Play Services' location listener (see LocationClient). */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}

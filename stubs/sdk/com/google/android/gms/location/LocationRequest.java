/* Stand-in for Play Services' location request: only its priority. */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_LOW_POWER = 104;

	private int priority;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}

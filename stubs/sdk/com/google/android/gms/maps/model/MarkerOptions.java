/* Stand-in for Google Maps' marker options: position, title and icon. */
package com.google.android.gms.maps.model;

public class MarkerOptions {

	private LatLng position;
	private String title;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}

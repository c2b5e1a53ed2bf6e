/* Stand-in for Google Maps' camera update factory (see CameraUpdate). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

	/** Like the SDK's, refuses a null position. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		if (latLng == null)
			throw new NullPointerException("latLng must not be null");
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}

/* Stand-in for Google Maps' GoogleMap: it keeps the markers and the camera position it is given. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Only records the markers and the camera it is given. Unlike Google Maps, which animates first,
 * animateCamera moves the camera at once and calls onFinish before it returns.
 */
public class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng cameraTarget;
	private float cameraZoom;

	public void clear() {
		markers.clear();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}
}

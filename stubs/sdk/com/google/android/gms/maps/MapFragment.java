/*
 * Stand-in for Google Maps' MapFragment (a map renderer that cannot be had here): a plain grey
 * area whose GoogleMap records the markers and the camera that the app sets.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	/**
	 * Never null here, unlike the SDK's.
	 */
	public GoogleMap getMap() {
		return map;
	}
}

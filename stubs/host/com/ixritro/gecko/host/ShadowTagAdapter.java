/*
 * Part of the tag stand-in: the phone's Bluetooth adapter. A scan that starts hears, shortly
 * after, every tag in range (on the main looper, as LE scan results arrive).
 */
package com.ixritro.gecko.host;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowTagAdapter extends ShadowBluetoothAdapter {

	@Implementation
	@Override
	protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
		boolean started = super.startLeScan(callback);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (!getLeScanCallbacks().contains(callback))
				return;
			for (Tag tag : Tag.tags.values())
				if (tag.inRange)
					callback.onLeScan(tag.device(), tag.rssi, tag.name.getBytes());
		}, 200);
		return started;
	}
}

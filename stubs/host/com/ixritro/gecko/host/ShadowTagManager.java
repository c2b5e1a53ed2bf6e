/*
 * Part of the tag stand-in: the phone's view of which tags are connected over GATT.
 */
package com.ixritro.gecko.host;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

@Implements(BluetoothManager.class)
public class ShadowTagManager extends ShadowBluetoothManager {

	@Implementation
	@Override
	protected List<android.bluetooth.BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
		List<android.bluetooth.BluetoothDevice> devices = new ArrayList<android.bluetooth.BluetoothDevice>();
		// Ignores the profile argument, unlike Android, which accepts only GATT or GATT_SERVER and
		// throws otherwise; only the tags are listed.
		for (Tag tag : Tag.tags.values())
			for (int state : states)
				if (state == (tag.connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED))
					devices.add(tag.device());
		return devices;
	}
}

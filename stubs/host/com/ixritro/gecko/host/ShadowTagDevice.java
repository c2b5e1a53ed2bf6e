/*
 * Part of the tag stand-in: a remote device as the phone sees it. A tag has its name, bonds when
 * asked (with the bond broadcast) and unbonds; a GATT connection to a tag reaches the tag.
 */
package com.ixritro.gecko.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowTagDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected String getName() {
		Tag tag = Tag.tags.get(device.getAddress());
		return tag != null ? tag.name : super.getName();
	}

	@Implementation
	@Override
	protected boolean createBond() {
		Tag tag = Tag.tags.get(device.getAddress());
		if (tag == null || !tag.inRange)
			return false;
		// Bonds at once and broadcasts BOND_BONDED straight after BOND_NONE, unlike Android, whose
		// createBond only starts bonding, reports BOND_BONDING first and gives the result later.
		changeBond(BluetoothDevice.BOND_BONDED);
		return true;
	}

	@Implementation
	@Override
	protected boolean removeBond() {
		changeBond(BluetoothDevice.BOND_NONE);
		return true;
	}

	private void changeBond(int state) {
		int previous = getBondState();
		setBondState(state);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
	}

	@Implementation
	@Override
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
		Tag tag = Tag.tags.get(device.getAddress());
		if (tag != null)
			tag.attach(gatt);
		return gatt;
	}
}

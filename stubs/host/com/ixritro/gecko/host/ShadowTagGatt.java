/*
 * Part of the tag stand-in: a GATT connection to a tag. Reads, writes, descriptor writes and RSSI
 * reads reach the tag, and their callbacks come back on the tag's own thread.
 */
package com.ixritro.gecko.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowTagGatt extends ShadowBluetoothGatt {

	@RealObject
	private BluetoothGatt gatt;

	private Tag tag() {
		Tag tag = Tag.tags.get(gatt.getDevice().getAddress());
		return tag != null && tag.connected && tag.gatt == gatt ? tag : null;
	}

	@Implementation
	@Override
	protected boolean discoverServices() {
		final Tag tag = tag();
		if (tag == null)
			return false;
		Tag.binder.execute(() -> super.discoverServices());
		return true;
	}

	@Implementation
	protected boolean readCharacteristic(final BluetoothGattCharacteristic c) {
		final Tag tag = tag();
		if (tag == null)
			return false;
		Tag.binder.execute(() -> {
			c.setValue(tag.read(c.getUuid()));
			getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean writeCharacteristic(final BluetoothGattCharacteristic c) {
		final Tag tag = tag();
		if (tag == null)
			return false;
		final byte[] value = c.getValue().clone();
		Tag.binder.execute(() -> {
			tag.write(c.getUuid(), value);
			getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		return tag() != null;
	}

	@Implementation
	@Override
	protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
		if (tag() == null)
			return false;
		Tag.binder.execute(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	@Implementation
	protected boolean readRemoteRssi() {
		final Tag tag = tag();
		if (tag == null)
			return false;
		Tag.binder.execute(() -> getGattCallback().onReadRemoteRssi(gatt, tag.rssi, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	@Implementation
	@Override
	protected void disconnect() {
		Tag tag = tag();
		if (tag != null)
			tag.drop(BluetoothGatt.GATT_SUCCESS);
	}
}

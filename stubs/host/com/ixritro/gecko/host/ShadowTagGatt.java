/*
 * Part of the tag stand-in: a GATT connection to a tag. Reads, writes, descriptor writes and RSSI
 * reads reach the tag, and their callbacks come back on the tag's own thread until it is closed.
 */
package com.ixritro.gecko.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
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
		// Operations queue on the tag's thread. Android's BluetoothGatt instead returns false for
		// a second one while one is pending.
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
		// This answers success without passing the descriptor's value to the tag.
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

	/**
	 * The link goes down a moment later, when the stack answers; a close() before then gets no
	 * callback.
	 */
	@Implementation
	@Override
	protected void disconnect() {
		Tag tag = tag();
		if (tag == null)
			return;
		Tag.binder.execute(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		tag.drop(BluetoothGatt.GATT_SUCCESS);
	}

	/** Closing ends the link; as on Android, a closed connection gets no more callbacks. */
	@Implementation
	@Override
	protected void close() {
		Tag tag = tag();
		super.close();
		if (tag != null)
			tag.drop(BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	public BluetoothGattCallback getGattCallback() {
		return isClosed() ? new BluetoothGattCallback() {} : super.getGattCallback();
	}
}

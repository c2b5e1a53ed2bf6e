/*
 * Each helper sends a broadcast through the Context passed in, for receivers registered on the
 * action string. The helpers keep no state between calls. Every update overload takes the action
 * from the caller. sendAlertNotification uses a fixed action and plain
 * "device_address"/"alert_reason" keys instead of the EXTRA_* keys.
 */
package com.ixritro.gecko;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.callera.util.LogUtils;

/**
 * Static helpers that wrap one event in a broadcast Intent; each overload fills a different set of
 * extras under the "com.ixritro.gecko.EXTRA_*" keys.
 */
public class BroadcastHelper {
	/**
	 * Carries only the device address and a status code, so receivers learn which device changed
	 * and how.
	 */
	public static void update(final String action, final String address,
			final int status, final Context mContext) {
		LogUtils.d("connovate", "BluetoothLeService ::- update, action: "
				+ action);
		final Intent intent = new Intent(action);
		intent.putExtra("com.ixritro.gecko.EXTRA_ADDRESS", address);
		intent.putExtra("com.ixritro.gecko.EXTRA_STATUS", status);

		mContext.sendBroadcast(intent);
	}

	/**
	 * device must not be null, because its address is read. The raw scan record bytes travel under
	 * EXTRA_DATA next to the signal strength.
	 */
	public static void update(final String action,
			final BluetoothDevice device, final int rssi,
			final byte[] scanRecord, final Context mContext) {
		LogUtils.d("connovate", "BluetoothLeService ::- update action: "
				+ action);
		final Intent intent = new Intent(action);
		intent.putExtra("com.ixritro.gecko.EXTRA_ADDRESS", device.getAddress());
		intent.putExtra("com.ixritro.gecko.EXTRA_RSSI", rssi);
		intent.putExtra("com.ixritro.gecko.EXTRA_DATA", scanRecord);
		mContext.sendBroadcast(intent);
	}

	/**
	 * No address is attached, so a receiver cannot tell from this broadcast alone which device the
	 * RSSI and status belong to.
	 */
	public static void update(final String action, final int rssi,
			final int status, final Context mContext) {
		LogUtils.d("connovate", "BluetoothLeService ::- update action: "
				+ action);
		final Intent intent = new Intent(action);
		intent.putExtra("com.ixritro.gecko.EXTRA_RSSI", rssi);
		intent.putExtra("com.ixritro.gecko.EXTRA_STATUS", status);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The characteristic UUID is sent as a string and its current value as raw bytes under
	 * EXTRA_DATA; characteristic must not be null.
	 */
	public static void update(final String action,
			final BluetoothGattCharacteristic characteristic, final int status,
			final Context mContext) {
		LogUtils.d("connovate", "BluetoothLeService ::- update action: "
				+ action);
		final Intent intent = new Intent(action);
		intent.putExtra("com.ixritro.gecko.EXTRA_UUID", characteristic.getUuid()
				.toString());
		intent.putExtra("com.ixritro.gecko.EXTRA_DATA",
				characteristic.getValue());
		intent.putExtra("com.ixritro.gecko.EXTRA_STATUS", status);

		mContext.sendBroadcast(intent);
	}

	public static void sendAlertNotification(final String btAddress,
			int alertReason, final Context mContext) {
		LogUtils.d("connovate",
				"BluetoothLeService :- sendAlertNotification address: "
						+ btAddress);
		// The intent is built without an action and then given the fixed alarm action, so callers
		// can only choose the address and the reason code.
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction("com.connovate.ble.gecko.ALARM_ALERT");
		broadCastIntent.putExtra("device_address", btAddress);
		broadCastIntent.putExtra("alert_reason", alertReason);

		mContext.sendBroadcast(broadCastIntent);
	}
}

/*
 * Holds the string constants used as intent action names for Bluetooth LE GATT connection, scan,
 * RSSI and data events, and as extra keys for their payloads. Every value is prefixed with the app
 * package, so all names live under the app's namespace.
 */
package com.ixritro.gecko;

public class IntentAction {

	public final static String ACTION_GATT_CONNECTING = "com.ixritro.gecko.ACTION_GATT_CONNECTING";
	public final static String ACTION_GATT_CONNECTED = "com.ixritro.gecko.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTING = "com.ixritro.gecko.ACTION_GATT_DISCONNECTING";
	public final static String ACTION_GATT_DISCONNECTED = "com.ixritro.gecko.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_WRITE = "com.ixritro.gecko.ACTION_DATA_WRITE";
	public final static String ACTION_SCAN_STATUS = "com.ixritro.gecko.action_SCAN_STATUS";
	public final static String ACTION_DEVICE_DISCOVERED = "com.ixritro.gecko.ACTION_DEVICE_DISCOVERED";
	public final static String ACTION_RSSI = "com.ixritro.gecko.ACTION_RSSI";
	public final static String ACTION_DATA_READ = "com.ixritro.gecko.ACTION_DATA_READ";
	public final static String ACTION_DATA_NOTIFY = "com.ixritro.gecko.ACTION_DATA_NOTIFY";
	/**
	 * Extra keys for the data, signal strength, UUID, status and device addresses that accompany
	 * the actions above.
	 */
	public final static String EXTRA_DATA = "com.ixritro.gecko.EXTRA_DATA";
	public final static String EXTRA_RSSI = "com.ixritro.gecko.EXTRA_RSSI";
	public final static String EXTRA_UUID = "com.ixritro.gecko.EXTRA_UUID";
	public final static String EXTRA_STATUS = "com.ixritro.gecko.EXTRA_STATUS";
	public final static String EXTRA_ADDRESS = "com.ixritro.gecko.EXTRA_ADDRESS";
	public final static String EXTRA_BT_ADDRESS = "com.ixritro.gecko.EXTRA_BT_ADDRESS";
}

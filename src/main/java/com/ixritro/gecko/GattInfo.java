package com.ixritro.gecko;

import java.util.UUID;

/**
 * The tag's GATT services and characteristics: the Bluetooth SIG's standard ones, TI's
 * over-the-air download, and the tag's own profile and settings services.
 */
public class GattInfo {

	public static final UUID DEVICE_INFORMATION = sig(0x180A);
	public static final UUID FIRMWARE_VERSION_UUID = sig(0x2A26);
	public static final UUID HARDWARE_VERSION_UUID = sig(0x2A27);
	public static final UUID BATTERY_UUID = sig(0x180F);
	public static final UUID BATTERY_LEVEL_UUID = sig(0x2A19);
	public static final UUID TX_POWER_UUID = sig(0x1804);
	public static final UUID TX_POWER_LEVEL_UUID = sig(0x2A07);
	public static final UUID IMMEDIATE_ALERT_UUID = sig(0x1802);
	public static final UUID ALERT_LEVEL_UUID = sig(0x2A06);
	public static final UUID CURRENT_TIME_SERVICE = sig(0x1805);
	public static final UUID DATE_TIME_UUID = sig(0x2A08);
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = sig(0x2902);

	public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID OAD_CHARACTERISTIC = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID OAD2_CHARACTERISTIC = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

	public static final UUID GECKO_PROFILE = gecko(0x0100);
	public static final UUID GECKO_PROFILE_ALERT_CONFIGURATION = gecko(0x0101);
	public static final UUID CONNECTION_CONTROL_CHARACTERISTIC = gecko(0x0102);
	public static final UUID GECKO_SERVICE = gecko(0x0200);
	public static final UUID SENSITIVITY_UUID = gecko(0x0201);
	public static final UUID ALARM = gecko(0x0301);

	private static UUID sig(int shortId) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
	}

	private static UUID gecko(int shortId) {
		return UUID.fromString(String.format("%08x-6765-636b-6f00-7461670000aa", shortId));
	}
}

/*
 * Stand-in for the Gecko tag (a Bluetooth LE device that cannot be had here), over Robolectric's
 * Bluetooth shadows (see the Shadow* classes beside it, registered in robolectric.properties).
 * It advertises as "GTAG2..." while in range, bonds, connects, offers its GATT services with real
 * values, takes the app's writes, answers reads and RSSI, notifies its alert level when its button
 * is pressed, loses the link and comes back. GATT callbacks arrive on a thread of their own, as a
 * phone's binder thread delivers them; scan results arrive on the main looper.
 */
package com.ixritro.gecko.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ixritro.gecko.GattInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tag {

	static final Map<String, Tag> tags = new HashMap<String, Tag>();
	static final ExecutorService binder = Executors.newSingleThreadExecutor();

	public final String address;
	public final String name;
	public volatile int rssi = -60;
	public volatile boolean inRange = true;
	public volatile String firmware = "1.0";
	public String hardware = "HW1";
	public volatile int battery = 80;
	public volatile int txPower = 0;
	/** The alert level last written by the app (2: beeping). */
	public volatile int alertLevel = 0;
	/** The profile record last written by the app; a new tag holds the shipment profile. */
	public volatile byte[] profile = { 10, 0, (byte) 0xE9 };
	public volatile byte[] sensitivity = { 0x0D, 0x00, 0x02, 0x10, 0x0C, 0x00, 0x00 };
	/** Every write the tag took, in order: characteristic UUID and value. */
	public final List<Map.Entry<UUID, byte[]>> writes = new ArrayList<Map.Entry<UUID, byte[]>>();
	final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	final Oad oad = new Oad(this);
	final List<BluetoothGatt> clients = new ArrayList<BluetoothGatt>();
	volatile BluetoothGatt gatt;
	volatile boolean connected;

	private Tag(String address, String name) {
		this.address = address;
		this.name = name;
		service(GattInfo.DEVICE_INFORMATION, GattInfo.FIRMWARE_VERSION_UUID, GattInfo.HARDWARE_VERSION_UUID);
		service(GattInfo.BATTERY_UUID, GattInfo.BATTERY_LEVEL_UUID);
		service(GattInfo.TX_POWER_UUID, GattInfo.TX_POWER_LEVEL_UUID);
		service(GattInfo.IMMEDIATE_ALERT_UUID, GattInfo.ALERT_LEVEL_UUID);
		service(GattInfo.GECKO_PROFILE, GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION,
				GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
		service(GattInfo.GECKO_SERVICE, GattInfo.SENSITIVITY_UUID, GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
		service(GattInfo.CURRENT_TIME_SERVICE, GattInfo.DATE_TIME_UUID, GattInfo.ALARM);
		service(GattInfo.OAD_SERVICE_UUID, GattInfo.OAD_CHARACTERISTIC, GattInfo.OAD2_CHARACTERISTIC);
	}

	/** Puts a tag in range of the phone, with Bluetooth on. */
	public static Tag advertise(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Tag tag = new Tag(address, "GTAG2-" + address.substring(address.length() - 5).replace(":", ""));
		tags.put(address, tag);
		return tag;
	}

	/** Forgets every tag; a link still up goes down with no callback, as for a new process. */
	public static void reset() {
		for (Tag tag : tags.values())
			tag.connected = false;
		tags.clear();
	}

	/** Waits until every GATT callback sent so far has been handled by the phone. */
	public static void settle() throws Exception {
		binder.submit(() -> null).get();
	}

	public BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	public boolean isConnected() {
		return connected;
	}

	/** How many GATT connections the phone has opened to this tag and not closed. */
	public int openClients() {
		int open = 0;
		for (BluetoothGatt client : clients)
			if (!shadowOf(client).isClosed())
				open++;
		return open;
	}

	/** The user presses the tag's button: it notifies its alert level (8: the emergency e-mail). */
	public void press(int value) {
		notify(GattInfo.ALERT_LEVEL_UUID, new byte[] { (byte) value });
	}

	/** The tag goes out of range: the link drops with status 8 (connection timeout). */
	public void loseLink() {
		inRange = false;
		drop(8);
	}

	/** The tag comes back in range: it advertises again and can be connected. */
	public void comeBack() {
		inRange = true;
	}

	private void service(UUID uuid, UUID... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID id : characteristics) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
		}
		services.add(service);
	}

	/** A new GATT connection from the phone (connectGatt): the link comes up while in range. */
	void attach(final BluetoothGatt newGatt) {
		clients.add(newGatt);
		for (BluetoothGattService service : services)
			shadowOf(newGatt).addDiscoverableService(service);
		binder.execute(() -> {
			if (!inRange || connected)
				return;
			gatt = newGatt;
			connected = true;
			callback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		});
	}

	void drop(final int status) {
		binder.execute(() -> {
			if (!connected)
				return;
			connected = false;
			alertLevel = 0;
			callback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
		});
	}

	BluetoothGattCallback callback() {
		return shadowOf(gatt).getGattCallback();
	}

	byte[] read(UUID uuid) {
		if (uuid.equals(GattInfo.FIRMWARE_VERSION_UUID))
			return firmware.getBytes(StandardCharsets.UTF_8);
		if (uuid.equals(GattInfo.HARDWARE_VERSION_UUID))
			return hardware.getBytes(StandardCharsets.UTF_8);
		if (uuid.equals(GattInfo.BATTERY_LEVEL_UUID))
			return new byte[] { (byte) battery };
		if (uuid.equals(GattInfo.TX_POWER_LEVEL_UUID))
			return new byte[] { (byte) txPower };
		if (uuid.equals(GattInfo.ALERT_LEVEL_UUID))
			return new byte[] { (byte) alertLevel };
		if (uuid.equals(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION))
			return profile.clone();
		if (uuid.equals(GattInfo.SENSITIVITY_UUID))
			return sensitivity.clone();
		return new byte[0];
	}

	void write(UUID uuid, byte[] value) {
		synchronized (writes) {
			writes.add(new java.util.AbstractMap.SimpleEntry<UUID, byte[]>(uuid, value));
		}
		if (uuid.equals(GattInfo.ALERT_LEVEL_UUID))
			alertLevel = value[0];
		else if (uuid.equals(GattInfo.TX_POWER_LEVEL_UUID))
			txPower = value[0];
		else if (uuid.equals(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION))
			profile = value.clone();
		else if (uuid.equals(GattInfo.SENSITIVITY_UUID))
			sensitivity = value.clone();
		else if (uuid.equals(GattInfo.OAD_CHARACTERISTIC) || uuid.equals(GattInfo.OAD2_CHARACTERISTIC))
			oad.write(uuid, value);
	}

	/** The values written to one characteristic, in order. */
	public List<byte[]> writesTo(UUID uuid) {
		List<byte[]> values = new ArrayList<byte[]>();
		synchronized (writes) {
			for (Map.Entry<UUID, byte[]> write : writes)
				if (write.getKey().equals(uuid))
					values.add(write.getValue());
		}
		return values;
	}

	/** Sends a notification of a characteristic, when connected. */
	void notify(final UUID uuid, final byte[] value) {
		binder.execute(() -> {
			if (!connected)
				return;
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
				if (c != null) {
					c.setValue(value);
					callback().onCharacteristicChanged(gatt, c);
					return;
				}
			}
		});
	}
}

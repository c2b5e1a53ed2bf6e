/*
 * Handles Bluetooth LE GATT events for the app's tags on behalf of a BluetoothLeService. Each
 * callback forwards its event as a broadcast through BroadcastHelper and clears the service's
 * mBusy flag. After a connection, discoverServices is retried every 4 seconds until services
 * appear. Discovery then turns on alert-level notifications, whose descriptor write leads to a
 * firmware read, then a profile read, and finally a check of the tag's profile against the stored
 * one. A disconnect closes the GATT, may queue a location upload and a disconnect alert, and
 * restarts scanning. Network calls run in MyAsyncTask, and the callbacks share mBluetoothGatt,
 * setAlarms and many fields of the service.
 */
package com.ixritro.gecko;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.callera.util.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives GATT callbacks from the platform and works mostly through fields of the owning service:
 * its handler, device data source, shared preferences and the handler fields that mark active
 * screens or an upgrade.
 */
public class BluetoothGattCallbackImpl extends BluetoothGattCallback {
	/**
	 * Owning service; every callback reads or changes its state, so it must be set before any GATT
	 * event arrives.
	 */
	private BluetoothLeService mBluetoothService;
	/**
	 * The connection from the most recent state change; close() sets it back to null, which ends
	 * the discovery retry loop and makes enableNotificationForFindMe return its argument.
	 */
	protected BluetoothGatt mBluetoothGatt = null;
	protected String mBluetoothDeviceAddress;
	/**
	 * Allows alarm writes after ALARM, DATE_TIME and profile writes; setAlarmOnTag clears it when
	 * a reminder entry has no slot for the requested alarm number.
	 */
	private boolean setAlarms = false;

	/**
	 * Keeps the service reference only; no GATT is known until the first connection state change.
	 */
	public BluetoothGattCallbackImpl(final BluetoothLeService context) {
		mBluetoothService = context;
	}

	/**
	 * Changes the profile name on the given record and saves the whole record through the device
	 * data source.
	 */
	public void updateProfile(Device deviceDb, String profile) {
		deviceDb.setProfile(profile);
		mBluetoothService.mBLEDeviceDataSource.updateBLDevice(deviceDb);
	}

	/**
	 * Runs for every connection state change, including ones reported with an error status, and
	 * records the gatt and address before looking at the new state.
	 */
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		Device deviceDb;
		String intentAction;
		BluetoothDevice device = gatt.getDevice();
		final String address = device.getAddress();

		// The gatt is stored even for a disconnect, so that close() below can release it.
		mBluetoothGatt = gatt;
		mBluetoothDeviceAddress = device.getAddress();
		LogUtils.d("connovate", "BluetoothLeService inside onConnectionStateChange, device address: "
				+ address + " , new state: " + newState + " , status: "
				+ status);

		if (mBluetoothGatt == null)
			LogUtils.d("connovate", "mBluetoothGatt not created!");
		else {
			// The stored record and the presence flag are read before the switch, because the
			// disconnect branch needs the profile and phone alert setting; the record may be null
			// for an unknown device.
			deviceDb = mBluetoothService.mBLEDeviceDataSource.getBLEDevice(gatt
					.getDevice().getAddress());
			boolean isDevicePresent = mBluetoothService.mBLEDeviceDataSource
					.checkBLEDevicePresent(gatt.getDevice().getAddress());
			// A NullPointerException from any branch is only logged, so the steps after it in that
			// branch are skipped, including the final broadcast.
			try {
				switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					intentAction = "com.ixritro.gecko.ACTION_GATT_CONNECTED";

					if (null != mBluetoothGatt) {
						// Discovery runs later on the service handler, not inside this binder
						// callback; the runnable keeps posting itself again until services exist.
						mBluetoothService.handler.post(discoverServices);
						mBluetoothService.batteryStatusTimerStart();
					}
					// Cancels any pending reconnect attempt now that the link is up.
					mBluetoothService.handler.removeCallbacks(mBluetoothService.connectDevice);
					BroadcastHelper.update(intentAction, address, status, mBluetoothService);
					mBluetoothService.mBusy = false;
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					intentAction = "com.ixritro.gecko.ACTION_GATT_DISCONNECTING";
					BroadcastHelper.update(intentAction, address, status, mBluetoothService);
					mBluetoothService.mBusy = false;
					break;
				case BluetoothProfile.STATE_CONNECTING:
					intentAction = "com.ixritro.gecko.ACTION_GATT_CONNECTING";
					BroadcastHelper.update(intentAction, address, status, mBluetoothService);
					mBluetoothService.mBusy = false;
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					// Closing first releases the GATT, so nothing later in this branch or in
					// queued runnables can use the old connection.
					close();
					if (null != deviceDb && !"pet".equals(deviceDb.getProfile())
							&& !BLEDeviceDatabase.PILLBOX_PROFILE.equals(deviceDb.getProfile())
							&& !BLEDeviceDatabase.MOTION_PROFILE.equals(deviceDb.getProfile())) {
						// A disconnected device is stored as key_chain again; a pet, pill box
						// or motion device keeps its profile, which updateCurrentLocation reads.
						updateProfile(deviceDb, "key_chain");
					}
					// Stops the battery timer that the connected branch started, and removes the
					// camera timeout.
					mBluetoothService.removeCameraTimeOutCallback();
					mBluetoothService.batteryStatusTimerStop();

					intentAction = "com.ixritro.gecko.ACTION_GATT_DISCONNECTED";
					LogUtils.d("connovate", "BluetoothProfile.STATE_DISCONNECTED");
					// A location upload is considered only for stored devices and only when a
					// login token exists; updateCurrentLocation then checks the profile and its
					// settings on the handler thread.
					if (isDevicePresent) {
						String token = mBluetoothService.mSharedPrefs.getString(
								"accessToken", null);

						if (null != token) {
							updateCurrentLocation(gatt.getDevice().getAddress());
						}
					}

					// The global phoneAlert preference is stored as numeric text; when either it
					// or the device's own phone alert equals 1, an alert may be sent.
					String strPhoneAlertState = mBluetoothService.mSharedPrefs.getString("phoneAlert", null);
					if (null != strPhoneAlertState) {
						// This block and the next have the same conditions except for whether the
						// app is in the background, so a disconnect alert goes out in both cases
						// when no upgrade is running and none of the launch, registration, login
						// or profile screens has a handler.
						if (isDevicePresent
								&& ((deviceDb.getPhoneAlert() == 1) || (Integer.valueOf(strPhoneAlertState) == 1))
								&& !BluetoothLeService.isApplicationSentToBackground(mBluetoothService)) {

							// 8 is the link supervision timeout status
							if ((status == BluetoothGatt.GATT_SUCCESS || (status == 8))
									&& (mBluetoothService.upgradeHandler == null)) {
								LogUtils.d("connovate", "BluetoothLeService :- onConnectionStateChange notification");

								if ((mBluetoothService.launchHandler == null)
										&& (mBluetoothService.registrationHandler == null)
										&& (mBluetoothService.loginHandler == null)
										&& (mBluetoothService.userProfileHandler == null)) {
									BroadcastHelper.sendAlertNotification(gatt
											.getDevice().getAddress(),
											Alert.DEVICE_DISCONNECTED,
											mBluetoothService);
								}
							}

						}
						// Background case; it uses the same status and screen checks as the
						// foreground case above.
						if (isDevicePresent
								&& ((deviceDb.getPhoneAlert() == 1) || (Integer.valueOf(strPhoneAlertState) == 1))
								&& BluetoothLeService.isApplicationSentToBackground(mBluetoothService)) {
							if ((status == BluetoothGatt.GATT_SUCCESS || (status == 8))
									&& (mBluetoothService.upgradeHandler == null)) {
								LogUtils.d("connovate", "BluetoothLeService :- onConnectionStateChange notification ");

								if ((mBluetoothService.launchHandler == null)
										&& (mBluetoothService.registrationHandler == null)
										&& (mBluetoothService.loginHandler == null)
										&& (mBluetoothService.userProfileHandler == null)) {
									BroadcastHelper.sendAlertNotification(gatt
											.getDevice().getAddress(),
											Alert.DEVICE_DISCONNECTED,
											mBluetoothService);
								}
							}
						}
					}
					// The disconnected broadcast is sent after any alert, whatever the phone alert
					// setting is.
					BroadcastHelper.update(intentAction, address, status, mBluetoothService);

					mBluetoothService.mBusy = false;
					// Scanning starts again on the handler so that the tag can be found and
					// reconnected; the setup handler is cleared because setup cannot go on without
					// a link.
					mBluetoothService.handler.post(mBluetoothService.startScanning);
					mBluetoothService.clearsetupGeckoHandler();
					break;
				default:
					LogUtils.d("connovate", "New state not processed: " + newState);
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the discovery retries, announces discovery, sends a connected alert when the device is
	 * stored and no upgrade or listed screen is active, and then enables alert-level
	 * notifications.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		LogUtils.d("connovate", "BluetoothLeService inside onServicesDiscovered, status: " + status);

		mBluetoothService.handler.removeCallbacks(discoverServices);
		BroadcastHelper.update("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED",
				gatt.getDevice().getAddress(), status, mBluetoothService);
		mBluetoothService.mBusy = false;
		if (((mBluetoothService.mBLEDeviceDataSource.checkBLEDevicePresent(gatt
				.getDevice().getAddress())) && (mBluetoothService.upgradeHandler == null))
				&& (mBluetoothService.launchHandler == null)
				&& (mBluetoothService.registrationHandler == null)
				&& (mBluetoothService.loginHandler == null)
				&& (mBluetoothService.userProfileHandler == null)) {
			BroadcastHelper.sendAlertNotification(gatt.getDevice().getAddress(),
					Alert.DEVICE_CONNECTED, mBluetoothService);
		}

		// During setup, FindMe(2) is sent to the tag as soon as its services are known.
		if (null != mBluetoothService.setupGeckoHandler) {
			mBluetoothService.FindMe(2);
		}
		// The notification request is made even if discovery reported an error;
		// enableNotificationForFindMe logs and returns false when the service or characteristic is
		// missing.
		enableNotificationForFindMe(true);
	}

	/**
	 * Broadcasts every notification with status 0, then handles alert-level notifications unless
	 * an upgrade is running.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		LogUtils.d("connovate", "BluetoothLeService ::- onCharacteristicChanged ");
		BroadcastHelper.update("com.ixritro.gecko.ACTION_DATA_NOTIFY", characteristic, 0x0,
				mBluetoothService);
		mBluetoothService.mBusy = false;
		// Logs the notified value one byte per line.
		for (int index = 0; index < characteristic.getValue().length; index++) {
			LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicChanged " + characteristic.getValue()[index]);
		}
		if ((characteristic.getUuid().toString().equals(GattInfo.ALERT_LEVEL_UUID
				.toString()))
				&& (null == mBluetoothService.upgradeHandler)) {
			// Sends the tag-alert notification, but only for key_chain devices; emergency handling
			// below is separate.
			ImmediateAlertCharacteristicChange(gatt, characteristic.getValue());
			LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicChanged ALERT_LEVEL_UUID ");
			if (characteristic.getValue() != null) {
				LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicChanged value: " + (int) characteristic.getValue()[0]);
			}
			// alert level 8 signals an emergency alert from the tag
			if (characteristic.getValue() != null
					&& characteristic.getValue()[0] == 8) {
				LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicChanged emergency alert " + characteristic.getValue()[0]);
				emergencyAlert(gatt.getDevice().getAddress());
			}

		}
	}

	/**
	 * Broadcasts the read result; a firmware version read then starts the profile read, and a
	 * profile configuration read checks the profile against the stored one.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		LogUtils.d("connovate", "BluetoothLeService ::- onCharacteristicRead ");
		BroadcastHelper.update("com.ixritro.gecko.ACTION_DATA_READ", characteristic, status,
				mBluetoothService);
		mBluetoothService.mBusy = false;
		if (characteristic.getValue() != null) {

			for (int index = 0; index < characteristic.getValue().length; index++) {
				LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicRead " + characteristic.getValue()[index]);
			}
		}
		if ((characteristic.getUuid().toString().equals(GattInfo.FIRMWARE_VERSION_UUID.toString()))) {
			if (((mBluetoothService.upgradeHandler == null)
					&& (mBluetoothService.setupGeckoHandler == null))) {
				// The profile read follows the firmware read only outside upgrade and setup, which
				// keeps the post-discovery chain from running in those modes.
				mBluetoothService.ReadGeckoProfile();
			}
			byte[] firmwareRevisionString = characteristic.getValue();
			try {
				// The firmware text is decoded as UTF-8 and trimmed; trim removes leading and
				// trailing characters up to U+0020, which includes NUL padding, so a value padded
				// with zero bytes is stored without them.
				String firmwareValue = new String(firmwareRevisionString,
						"UTF-8");
				firmwareValue = firmwareValue.trim();
				LogUtils.d("connovate", "FirmwareString " + " value = " + firmwareValue);
				mBluetoothService.mEditor.putString("FirmwareVersion",
						firmwareValue);
				mBluetoothService.mEditor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ((characteristic.getUuid().toString()
				.equals(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString()))) {
			// Only the first byte, the profile type, is passed on for the comparison.
			if (characteristic.getValue() != null) {
				setProfileOnTag(gatt.getDevice().getAddress(),
						characteristic.getValue()[0]);
			}
		}
	}

	/**
	 * Clears mBusy and broadcasts the write, then carries on with alarm or profile work depending
	 * on which characteristic was written.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		LogUtils.d("connovate", "BluetoothLeService ::- onCharacteristicWrite ");
		// Value, status and UUID are logged once for each byte of the written value.
		for (int index = 0; index < characteristic.getValue().length; index++) {
			LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicWrite value " + characteristic.getValue()[index]);
			LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicWrite status " + status);
			LogUtils.d("connovate", "BluetoothLeService :- onCharacteristicWrite uuid " + characteristic.getUuid().toString());
		}

		mBluetoothService.mBusy = false;
		BroadcastHelper.update("com.ixritro.gecko.ACTION_DATA_WRITE", characteristic, status,
				mBluetoothService);
		// For alarm writes, the third byte of the value is the alarm number passed on to setAlarm,
		// so each confirmed alarm write can lead to the next reminder being written.
		if (characteristic.getUuid().toString().equals(GattInfo.ALARM.toString())) {
			if (characteristic.getValue() != null) {
				if (setAlarms) {
					setAlarm(gatt.getDevice(), characteristic.getValue()[2]);
				}
			}
		} else if (characteristic.getUuid().toString()
				.equals(GattInfo.DATE_TIME_UUID.toString())) {
			// A date/time write starts alarm programming at alarm 0, unless the pill box screen or
			// an upgrade is active.
			if (setAlarms) {
				if ((mBluetoothService.pillboxProfileHandler == null)
						&& (mBluetoothService.upgradeHandler == null)) {
					setAlarm(gatt.getDevice(), 0x00);
				}
			}
		} else if (characteristic.getUuid().toString()
				.equals(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString())) {
			byte[] value = characteristic.getValue();
			Device deviceDb = mBluetoothService.mBLEDeviceDataSource
					.getBLEDevice(gatt.getDevice().getAddress());
			// The first byte is the profile type that was written; for type 14 the third byte
			// picks the stored profile, compared as signed bytes, so the literals are negative.
			switch (value[0]) {
			case 1: // key chain profile
				if (null != deviceDb)
					updateProfile(deviceDb, "key_chain");
				break;
			case 14: // HID device; byte 2 selects camera or music
				if (value[2] == -23) {
					if (null != deviceDb)
						updateProfile(deviceDb, "camera");
				} else if (value[2] == -80) {
					if (null != deviceDb)
						updateProfile(deviceDb, "music");
				}
				break;
			default:
				break;
			}
			if (setAlarms) {
				if (mBluetoothService.upgradeHandler == null) {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
							df.format(c.getTime());
				}
			}
			// A pending HID camera or music request is written next as profile 14 with mode 2 or
			// 4, and its flag is cleared, so each request is written only once.
			if (mBluetoothService.mHIDCameraProfile) {
				mBluetoothService.writeProfile(14,
						2);
				mBluetoothService.mHIDCameraProfile = false;
			} else if (mBluetoothService.mHIDMusicProfile) {
				mBluetoothService.writeProfile(14,
						4);
				mBluetoothService.mHIDMusicProfile = false;
			}

		}
	}

	/**
	 * Read descriptors are only logged; this method just clears mBusy.
	 */
	@Override
	public void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		mBluetoothService.mBusy = false;
		LogUtils.d("connovate", "BluetoothLeService :- onDescriptorRead " + descriptor.getCharacteristic().getUuid());
	}

	/**
	 * Completing the alert-level descriptor write is the step that starts the firmware version
	 * read after discovery, unless an upgrade or setup is running.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		mBluetoothService.mBusy = false;
		LogUtils.d("connovate", "BluetoothLeService :- onDescriptorWrite " + descriptor.getCharacteristic().getUuid());
		if (descriptor.getCharacteristic().getUuid().toString()
				.equals(GattInfo.ALERT_LEVEL_UUID.toString())) {
			if (((mBluetoothService.upgradeHandler == null)
					&& (mBluetoothService.setupGeckoHandler == null))) {
				mBluetoothService.ReadFirmwareVersion();
			}
		}
	}

	/**
	 * Passes the signal strength on as a broadcast; it is not stored here.
	 */
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		LogUtils.d("connovate", "BluetoothLeService ::- onReadRemoteRssi ");
		BroadcastHelper.update("com.ixritro.gecko.ACTION_RSSI", rssi, status, mBluetoothService);
		mBluetoothService.mBusy = false;
	}

	/**
	 * Disconnects before closing and then drops the reference, so a second call does nothing.
	 */
	protected void close() {
		if (mBluetoothGatt != null) {
			LogUtils.d("connovate", "BluetoothLeService ::- disconnecting bluetooth from close");
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Posts to the service handler, so the checks run later on that thread; an upload is started
	 * only when the data source exists, no upgrade is running, and the device is stored and marked
	 * present.
	 */
	protected void updateCurrentLocation(final String address) {

		mBluetoothService.handler.post(new Runnable() {
			@Override
			public void run() {
				if ((mBluetoothService.mBLEDeviceDataSource != null) && (mBluetoothService.upgradeHandler == null)) {
					LogUtils.d("connovate", "BluetoothLeService :- updateCurrentLocation " + address);
					Device device = mBluetoothService.mBLEDeviceDataSource.getBLEDevice(address);
					boolean isDevicePresent = device != null
							&& mBluetoothService.mBLEDeviceDataSource.checkBLEDevicePresent(device.getBTAddress());
					// For key_chain devices, the location switch is the "status" field of the
					// group stored under key "4" in the settings JSON; it must be the exact text
					// "true".
					if (device != null && isDevicePresent && device.getProfile().equals("key_chain")) {
						JSONObject SettingsObj;
						JSONArray array = null;
						try {
							// The settings are wrapped in a one element array, so the loop below
							// runs once. If parsing fails, array stays null and the loop is skipped.
							SettingsObj = new JSONObject(device.getSettings());
							array = new JSONArray();
							array.put(SettingsObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONObject settings = null;
						if (array != null) {
							for (int index = 0; index < array.length(); index++) {
								try {
									settings = array.getJSONObject(index);
									LogUtils.d("connovate", "BluetoothLeService :- Object " + settings);
									LogUtils.d("connovate", "BluetoothLeService :- Object " + settings.has("4"));
									String group = new JSONObject(array.getJSONObject(index).toString()).getString("4");
									JSONObject group1 = new JSONObject(group);
									String status = group1.getString("status");
									LogUtils.d("connovate", "BluetoothLeService :- CurrentLocation status " + status);
									if (status.equals("true")) {
										CurrentLocationAsyncTask(address);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

					} else if (device != null && isDevicePresent && device.getProfile().equals("pet")) {
						try {
							JSONObject SettingsObj = new JSONObject(device.getSettings());
							LogUtils.d("connovate", "BluetoothLeService :- SettingsObj pet mode " + SettingsObj);
							JSONObject group1 = SettingsObj.getJSONObject("Location_Update");
							String status = group1.getString("status");
							if (status.equals("true")) {
								CurrentLocationAsyncTask(address);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}
		});
	}

	/**
	 * Posts a second runnable that needs a connected location client and a last fix; a fix whose
	 * latitude or longitude is exactly 0 is skipped, so no upload is made for it.
	 */
	private void CurrentLocationAsyncTask(final String address) {
		mBluetoothService.handler.post(new Runnable() {
			@Override
			public void run() {
				if ((null == mBluetoothService.upgradeHandler) && (mBluetoothService.mLocationClient.isConnected())) {
					Location loc = mBluetoothService.mLocationClient.getLastLocation();
					if ((null != loc) && (loc.getLatitude() != 0) && (loc.getLongitude() != 0)) {
						new MyAsyncTask(address, mBluetoothService.getString(R.string.location_update)).execute();
					}
				}
			}
		});
	}

	/**
	 * Runs when a tag sends alert level 8; on the handler thread it reads group "8" from a
	 * key_chain device's settings, and when its status is "true" it emails the group's "email"
	 * address. Unlike the location path, it does not check presence.
	 */
	protected void emergencyAlert(final String address) {
		LogUtils.d("connovate", "BluetoothLeService ::- emergencyAlert ::- address: " + address);
		mBluetoothService.handler.post(new Runnable() {
			@Override
			public void run() {
				if ((mBluetoothService.mBLEDeviceDataSource != null) && (mBluetoothService.upgradeHandler == null)) {
					LogUtils.d("connovate", "BluetoothLeService :- emergencyAlert " + address);
					Device device = mBluetoothService.mBLEDeviceDataSource.getBLEDevice(address);
					if (device != null && device.getProfile().equals("key_chain")) {
						JSONObject SettingsObj;
						JSONArray array = null;
						try {
							SettingsObj = new JSONObject(device.getSettings());
							array = new JSONArray();
							array.put(SettingsObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONObject settings = null;
						if (array != null) {
							for (int index = 0; index < array.length(); index++) {
								try {
									settings = array.getJSONObject(index);
									LogUtils.d("connovate", "BluetoothLeService :- emergencyAlert Object " + settings);
									LogUtils.d("connovate", "BluetoothLeService :- emergencyAlert Object " + settings.has("8"));
									String group = new JSONObject(array.getJSONObject(index).toString()).getString("8");
									JSONObject group1 = new JSONObject(group);
									String status = group1.getString("status");
									LogUtils.d("connovate", "BluetoothLeService :- emergencyAlert status " + status);
									if (status.equals("true")) {
										new MyAsyncTask(address, "emergency_alert", group1.getString("email")).execute();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Called after the server accepts a location update; it saves the last fix locally with the
	 * stored user id (0 if none), the device address and the current time in yyyy/MM/dd HH:mm:ss
	 * form.
	 */
	private void addDeviceLocationDataInDb(final String address) {

		mBluetoothService.handler.post(new Runnable() {
			@Override
			public void run() {
				if ((mBluetoothService.upgradeHandler == null) && (mBluetoothService.mLocationClient.isConnected())) {
					int userId = mBluetoothService.mSharedPrefs.getInt("id", 0);
					DateFormat dateFormat = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					Date date = new Date();
					Location loc = mBluetoothService.mLocationClient
							.getLastLocation();
					if (loc != null) {

						double latitude = loc.getLatitude();
						double longitude = loc.getLongitude();
						LogUtils.d("connovate", "addDeviceLocationDataInDb CURRENT LATITUDE IS :" + 
								latitude);
						LogUtils.d("connovate", "addDeviceLocationDataInDb CURRENT LONGITUDE IS : " 
								+ longitude);

						DeviceLocation device_location = DeviceLocation.getInstance();
						device_location.setDeviceId(address);
						device_location.setLatitude(latitude);
						device_location.setLongitutde(longitude);
						device_location.setDate(dateFormat.format(date).toString());
						device_location.setUserId(userId);
						// The save is skipped without a data source, but the log line after it
						// still reads the stored locations.
						if (mBluetoothService.mBLEDeviceDataSource != null) {
							mBluetoothService.mBLEDeviceDataSource.addDeviceLocation(device_location);
						}
						LogUtils.d("connovate", "BluetoothLeService ::- device location " + mBluetoothService.mBLEDeviceDataSource.getAllDeviceLocation(address).toString());

					}
				}
			}
		});
	}

	/**
	 * Returns false when the service or characteristic is missing, and true only if both enabling
	 * notifications and waiting up to 100 ms for idle succeed; with no GATT it returns its
	 * argument, so true for enable and false for disable.
	 */
	public boolean enableNotificationForFindMe(boolean enable) {
		boolean result = false;
		if (mBluetoothGatt != null) {
			BluetoothGattService immeadiateAlertService = mBluetoothGatt
					.getService(GattInfo.IMMEDIATE_ALERT_UUID);
			if (immeadiateAlertService == null) {
				LogUtils.d("connovate", "BluetoothLeService Immediate Alert service not found for notification!");
			} else {
				BluetoothGattCharacteristic ImmeadiateAlertLevel = immeadiateAlertService
						.getCharacteristic(GattInfo.ALERT_LEVEL_UUID);
				if (ImmeadiateAlertLevel == null) {
					LogUtils.d("connovate", "Immediate alert Level charateristic not found for notification!");
				} else {
					result = mBluetoothService.setCharacteristicNotification(
							ImmeadiateAlertLevel, enable);
					if (result) {
						result = mBluetoothService
								.waitIdle(100);
					}
				}
			}
		} else {
			result = enable;
		}
		return result;

	}

	/**
	 * Only the device's stored profile is checked: key_chain devices get an ALERT_FROM_TAG
	 * notification when no upgrade runs, and other profiles or unknown addresses do nothing.
	 */
	private void ImmediateAlertCharacteristicChange(BluetoothGatt gatt,
			byte[] alertValue) {
		Device deviceDb = mBluetoothService.mBLEDeviceDataSource.getBLEDevice(gatt.getDevice().getAddress());
		if (null == deviceDb)
			return;
		if (deviceDb.getProfile().equals("key_chain")
				&& (null == mBluetoothService.upgradeHandler)) {
			BroadcastHelper.sendAlertNotification(gatt.getDevice().getAddress(),
					Alert.ALERT_FROM_TAG, mBluetoothService);
		}
	}

	/**
	 * Maps the stored profile to a type and mode: key_chain is 1/0, camera 14/1, music 14/3, and
	 * any other profile 0/0. Only the type is compared with the tag's byte, so camera and music
	 * never overwrite each other. For example, stored camera with a tag type of 1 writes profile
	 * 14 mode 1. Motion and pill_box devices are never rewritten.
	 */
	protected void setProfileOnTag(String address, byte ProfileType) {
		int library_profile = 0;
		Device mBLEDevice = mBluetoothService.mBLEDeviceDataSource
				.getBLEDevice(address);
		if (null != mBLEDevice) {
			LogUtils.d("connovate", "BluetoothLeService :- setProfileOnTag " + mBLEDevice.toString() + " " + mBLEDevice.getProfile());

			// The byte widens with its sign, so a type byte of 0x80 or above compares as a
			// negative number.
			int profile_type = ProfileType;
			int library_profile_mode = 0;
			LogUtils.d("connovate", "BluetoothLeService :- setProfileOnTag " + profile_type);
			if (null != mBLEDevice) {
				if (mBLEDevice.getProfile().equals("key_chain")) {
					library_profile = 1;
				} else if (mBLEDevice.getProfile().equals("camera")) {
					library_profile = 14;
					library_profile_mode = 1;
				} else if (mBLEDevice.getProfile().equals("music")) {
					library_profile = 14;
					library_profile_mode = 3;
				}

				if (profile_type != library_profile) {
					if (!mBLEDevice.getProfile().equals("motion")) {
						if (!mBLEDevice.getProfile().equals("pill_box")) {
							LogUtils.d("connovate", "BluetoothLeService :- setProfileOnTag writeProfile " + library_profile);
							mBluetoothService.writeProfile(library_profile,
									library_profile_mode);
						}
					}
				}
			}
		}
	}

	/**
	 * Only pill_box devices get alarms; their settings hold "Reminder" as JSON text whose
	 * "reminder" field is itself JSON array text, and that array goes to setAlarmOnTag. A parse
	 * failure at any level is logged, and no alarm is written.
	 */
	protected void setAlarm(BluetoothDevice bluetoothDevice, int alarmNo) {
		
		Device deviceDb;
		LogUtils.d("connovate", "BluetoothLeService ::- setAlarm");
		if (mBluetoothService.mBLEDeviceDataSource != null) {
			deviceDb = mBluetoothService.mBLEDeviceDataSource.getBLEDevice(bluetoothDevice.getAddress());
			if (deviceDb != null) {
				if (deviceDb.getProfile().equals("pill_box")) {
					JSONArray array;
					JSONObject SettingsObj;
					try {
						SettingsObj = new JSONObject(deviceDb.getSettings());
						array = new JSONArray();
						array.put(SettingsObj);
						JSONObject settings = null;
						if (deviceDb != null) {
							for (int index = 0; index < array.length(); index++) {
								try {
									settings = array.getJSONObject(index);
									LogUtils.d("connovate", "BluetoothLeService :- setAlarmOnTag Object " + settings);
									JSONObject Reminder = new JSONObject(settings.getString("Reminder"));
									JSONArray reminderarray = new JSONArray(Reminder.getString("reminder"));
									setAlarmOnTag(bluetoothDevice.getAddress(),reminderarray, alarmNo);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

	}

	/**
	 * Each reminder entry is an object keyed by the alarm number as text, with "time" as
	 * hours:minutes and "dow" as an int. For example, key "0" with time "08:30" writes hour 8,
	 * minute 30 as tag alarm 1, because tag alarms count from 1. The write happens only while the
	 * GATT link is connected. An entry without the key clears setAlarms, which stops the chain of
	 * alarm writes.
	 */
	protected void setAlarmOnTag(String address, JSONArray array, int alarmNo) {
		JSONObject jsonObj = null;
		for (int index = 0; index < array.length(); index++) {
			try {
				jsonObj = new JSONObject(array.getJSONObject(index).toString());
				LogUtils.d("connovate", "ProfilePillBox :- setAlarmOnTag JsonObject   " + jsonObj);
				if (jsonObj.has(String.valueOf(alarmNo))) {
					String[] hrMin = jsonObj.getJSONObject(String.valueOf(alarmNo)).getString("time").split(":");
					int dayOfWeek = jsonObj.getJSONObject(String.valueOf(alarmNo)).getInt("dow");
					LogUtils.d("connovate", "ProfilePillBox :- setAlarmOnTag JsonObject items  " + Integer.valueOf(hrMin[0]) + " " + Integer.valueOf(hrMin[1]) + " " + 
						alarmNo + " " + dayOfWeek);
					BluetoothDevice bluetoothdevice = mBluetoothService.mBtAdapter.getRemoteDevice(address);
					if (mBluetoothService.mBluetoothManager.getConnectionState(bluetoothdevice,BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
						mBluetoothService.WriteAlarmToTag(Integer.valueOf(hrMin[0]), Integer.valueOf(hrMin[1]),
								alarmNo + 1, dayOfWeek,Constants.ALARM_INTERVAL);
					}

				} else {
					setAlarms = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends one HTTP request in the background, chosen by api_type: location update, emergency
	 * email, found report or pill box email; the result text is handled in onPostExecute.
	 */
	private class MyAsyncTask extends AsyncTask<String, String, String> {
		String result = null;
		String api_type = null;
		String Device_ID = null;
		String Email = null;
		String Time = null;
		String ReminderName = null;

		/**
		 * Used for location updates and found reports, which need only the device address.
		 */
		public MyAsyncTask(String deviceId, String api) {
			Device_ID = deviceId;
			api_type = api;
		}

		/**
		 * Used for emergency emails, where email is the recipient.
		 */
		public MyAsyncTask(String deviceId, String api, String email) {
			Device_ID = deviceId;
			api_type = api;
			Email = email;
		}


		/**
		 * Used for pill box emails, which also carry the reminder's name and time.
		 */
		public MyAsyncTask(String address, String api, String email,String reminderName, String reminderTime) {
			Device_ID = address;
			api_type = api;
			Email = email;
			Time = reminderTime;
			ReminderName = reminderName;
		}

		/**
		 * Reads the access token and user data on the worker thread; an unknown api_type sends
		 * nothing and returns null.
		 */
		@Override
		protected String doInBackground(String... params) {
			LogUtils.d("connovate", "BluetoothLeService :- MyAsyncTask " + api_type + " " + Email + " " + Time + " " + ReminderName);
			try {
				String token = mBluetoothService.mSharedPrefs.getString("accessToken", null);
				HttpClient httpclient = new DefaultHttpClient();
				// location updates are sent at most once every 10 minutes
				long lastLocUpdate = mBluetoothService.mSharedPrefs.getLong("last_location_update", System.currentTimeMillis() - 600000L);
				if (api_type.equals(mBluetoothService.getString(R.string.location_update))
						&& ((System.currentTimeMillis()) >= (lastLocUpdate + 600000L))) {

					SharedPreferences.Editor edit = mBluetoothService.mSharedPrefs.edit();
					edit.putLong("last_location_update",System.currentTimeMillis());
					edit.commit();

					LogUtils.d("connovate", "BluetoothLeService ::- api_type " + api_type);
					LogUtils.d("connovate", "BluetoothLeService ::- Device_ID " + Device_ID);
					LogUtils.d("connovate", "BluetoothLeService ::- token present " + (token != null));
					// The device address is put in the URL path; coordinates are added only when
					// the location client is connected and has a fix, while the token is always
					// added.
					HttpPut httpput = new HttpPut(ServerApi.LOCATION_UPDATE + Device_ID + "/location_update.json?");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					if (mBluetoothService.mLocationClient.isConnected()) {
						Location loc = mBluetoothService.mLocationClient.getLastLocation();
						if (null != loc) {
							nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(loc.getLatitude())));
							nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(loc.getLongitude())));
						} 
					} 

					nameValuePairs.add(new BasicNameValuePair("api_key",token));
					httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpclient.execute(httpput);
					result = EntityUtils.toString(response.getEntity(), "UTF-8");

				} else if (api_type.equals("emergency_alert")) {
					// The emergency email names the device by its stored user name and includes
					// the current time and, when available, the last fix.
					HttpPost httppost = new HttpPost(ServerApi.DEVICE_EMAIL);
					Device ble_device = mBluetoothService.mBLEDeviceDataSource
							.getBLEDevice(Device_ID);
					DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date date = new Date();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("recipient", Email));
					nameValuePairs.add(new BasicNameValuePair("email_type", "emergency_alert"));
					nameValuePairs.add(new BasicNameValuePair("gecko_name", ble_device.getUserName()));
					nameValuePairs.add(new BasicNameValuePair("time_stamp", dateFormat.format(date).toString()));
					nameValuePairs.add(new BasicNameValuePair("api_key", token));
					if (mBluetoothService.mLocationClient.isConnected()) {
						Location loc = mBluetoothService.mLocationClient.getLastLocation();
						if (null != loc) {
							nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(loc.getLatitude())));
							nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(loc.getLongitude())));
						}
					}
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					result = EntityUtils.toString(response.getEntity(), "UTF-8");

				}  else if (api_type.equals(mBluetoothService.getString(R.string.found))) {
					HttpPost httppost = new HttpPost(ServerApi.DEVICE_FOUND + Device_ID + "/found.json?");
					int userId = mBluetoothService.mSharedPrefs.getInt("id", 0);
					LogUtils.d("connovate", "BluetoothLeService :- found userid  " + userId);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("registration_id",Device_ID));
					nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
					if (mBluetoothService.mLocationClient.isConnected()) {
						Location loc = mBluetoothService.mLocationClient.getLastLocation();
						if (null != loc) {
							nameValuePairs.add(new BasicNameValuePair("lattitude", String.valueOf(loc.getLatitude())));
							nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(loc.getLongitude())));
						}
					}
					nameValuePairs.add(new BasicNameValuePair("api_key", token));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				} else if (api_type.equals(mBluetoothService.getString(R.string.pill_box_email))) {
					HttpPost httppost = new HttpPost(ServerApi.DEVICE_EMAIL);
					int userId = mBluetoothService.mSharedPrefs.getInt("id", 0);
					LogUtils.d("connovate", "BluetoothLeService :- found userid  " + userId);
					Device ble_device = mBluetoothService.mBLEDeviceDataSource
							.getBLEDevice(Device_ID);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("registration_id",Device_ID));
					nameValuePairs.add(new BasicNameValuePair("email_type", "pill_not_taken"));
					nameValuePairs.add(new BasicNameValuePair("recipient", Email));
					// Unlike the emergency path, the device name is optional here, so an unknown
					// address still sends the email.
					if (ble_device != null)
						nameValuePairs.add(new BasicNameValuePair("gecko_name", ble_device.getUserName()));
					nameValuePairs.add(new BasicNameValuePair("reminder_name", ReminderName));
					nameValuePairs.add(new BasicNameValuePair("time_stamp", Time));
					nameValuePairs.add(new BasicNameValuePair("api_key", token));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
				// The connection manager is shut down only on the success path; any exception is
				// logged and the result set so far is returned.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Runs on the main thread; the reply must be JSON with "message" and an int "status",
		 * otherwise the parse error is logged and nothing else happens.
		 */
		@Override
		protected void onPostExecute(String result) {

			LogUtils.d("connovate", "BluetoothLeService ::- onPostExecute" + result);
			if (result != null && !result.isEmpty()) {
				JSONObject responseObj = null;
				try {
					responseObj = new JSONObject(result);
					responseObj.getString("message");
					int status = responseObj.getInt("status");
					// Only a status of 200 has an effect: a location update is then saved locally,
					// and a found report removes the device from the lost list if it is there;
					// email replies are only logged.
					if (status == 200) {
						if (api_type.equals(mBluetoothService.getString(R.string.location_update))) {
							addDeviceLocationDataInDb(Device_ID);
						} else if (api_type.equals(mBluetoothService.getString(R.string.found))) {
							if (mBluetoothService.mBLEDeviceDataSource != null)
								if (mBluetoothService.mBLEDeviceDataSource.checkDevicePresentInLostDeviceList(Device_ID)) {
									mBluetoothService.mBLEDeviceDataSource.deleteFoundDevice(Device_ID);
								}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Removes its own pending posts first, so only one retry is ever queued; it then asks for
	 * discovery and checks again 4 seconds later, as long as the adapter is enabled, a GATT exists
	 * and no services are known.
	 */
	private Runnable discoverServices = new Runnable() {
		@Override
		public void run() {
			LogUtils.d("connovate", "BluetoothLeService ::- starting discover services");
			boolean status = false;
			mBluetoothService.handler.removeCallbacks(discoverServices);
			if ((mBluetoothService.mBtAdapter != null) && mBluetoothService.mBtAdapter.isEnabled()
					&& (mBluetoothGatt != null)) {
				if (mBluetoothGatt.getServices().isEmpty()) {
					status = mBluetoothGatt.discoverServices();
					LogUtils.d("connovate", "BluetoothLeService ::- service discovery status: " + status);
					// retry until services have been discovered
					mBluetoothService.handler.postDelayed(discoverServices,4000L);
				}
			}
		}

	};

	/**
	 * Sends the "previous" command to the music service command intent, then removes any further
	 * queued runs of itself.
	 */
	private Runnable musicPlayer = new Runnable() {
		@Override
		public void run() {
			Intent it = new Intent("com.android.music.musicservicecommand");
			it.putExtra("command", "previous");
			mBluetoothService.sendBroadcast(it);

			mBluetoothService.handler.removeCallbacks(musicPlayer);

		}
	};

}

/*
 * On any broadcast this receiver opens the device database, and it starts BluetoothLeService only
 * when the action is boot-completed and the stored user has devices on record. onReceive must set
 * the static preferences and the data source before hasDeviceInList reads them.
 */
package com.ixritro.gecko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.preference.PreferenceManager;

import com.callera.util.LogUtils;

import java.util.List;

public class BLEDeviceInitReceiver extends BroadcastReceiver {

	private static SharedPreferences mSharedPrefs;
	private BLEDeviceDataSource mBLEDeviceDataSource;

	@Override
	public void onReceive(Context context, Intent intent) {

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(context
				.getApplicationContext());
		try {
			// The database is opened before the action is checked, so it is opened for every
			// broadcast; if opening fails, the service is not started.
			mBLEDeviceDataSource.open();
		} catch (SQLException sqlException) {
			LogUtils.d("connovate",
					"BLEDeviceInitReceiver :- Sql Exception occured to open database");
			return;
		}

		final String action = intent.getAction();
		LogUtils.d("connovate", "!inside BLEDeviceInitReceiver, action: "
				+ action);
		if (!(Intent.ACTION_BOOT_COMPLETED.equals(action) && hasDeviceInList())) {
			return;
		}

		Intent startServiceIntent = new Intent(context, BluetoothLeService.class);
		context.startService(startServiceIntent);
	}

	/* checks whether the stored user has registered devices */
	private boolean hasDeviceInList() {
		boolean hasDeviceInList = false;
		// A missing "id" key reads as 0, which fails the userId > 0 test, so no stored user means
		// no service start.
		final int userId = mSharedPrefs.getInt("id", 0);
		List<Device> deviceList = null;

		if (mBLEDeviceDataSource != null && userId > 0) {
			deviceList = mBLEDeviceDataSource.getAlldeviceForUserId(userId);
			// Only a null list yields false; any list returned, even an empty one, counts as
			// having devices.
			if (deviceList != null) {
				hasDeviceInList = true;
			}
		}
		return hasDeviceInList;
	}
}

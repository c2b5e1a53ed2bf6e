package com.ixritro.gecko;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

/**
 * The camera tag's screen: the key-chain hub without the location map, plus the camera-shutter
 * mode, which writes the camera profile to a connected tag while ConfiguringGeckoDialog shows.
 */
public class ProfileCamera extends ProfileKey {

	private static final int REQUEST_CONFIGURING = 1;

	private BluetoothLeService mService;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};

	private final BroadcastReceiver mWriteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString().equals(
					intent.getStringExtra(IntentAction.EXTRA_UUID)))
				finishActivity(REQUEST_CONFIGURING);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.profile_location).setVisibility(View.GONE);
		View cameraMode = findViewById(R.id.profile_camera_mode);
		cameraMode.setVisibility(View.VISIBLE);
		cameraMode.setOnClickListener(this);
		registerReceiver(mWriteReceiver, new IntentFilter(IntentAction.ACTION_DATA_WRITE));
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mWriteReceiver);
		unbindService(mServiceConnection);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.profile_camera_mode) {
			if (mService != null && connected) {
				startActivityForResult(new Intent(mContext, ConfiguringGeckoDialog.class),
						REQUEST_CONFIGURING);
				mService.writeProfile(14, 1);
			}
		} else {
			super.onClick(v);
		}
	}
}

package com.ixritro.gecko;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The key-chain tag's screen: its name and connection state, and the way to its find-me,
 * last-seen location and settings screens. Back goes to HomeScreen.
 */
public class ProfileKey extends Activity implements View.OnClickListener {

	protected Context mContext;
	protected String device;
	protected int profile;
	protected boolean connected;
	private String geckoName;
	private TextView mGeckoName;
	private TextView mConnectionState;

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showConnectionState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_key);
		mContext = this;
		device = getIntent().getStringExtra(IntentAction.EXTRA_ADDRESS);
		profile = getIntent().getIntExtra("profile", 1);

		mGeckoName = (TextView) findViewById(R.id.profile_gecko_name);
		mConnectionState = (TextView) findViewById(R.id.profile_connection_state);
		findViewById(R.id.profile_back).setOnClickListener(this);
		findViewById(R.id.profile_find_me).setOnClickListener(this);
		findViewById(R.id.profile_location).setOnClickListener(this);
		findViewById(R.id.profile_settings).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Device deviceDb = BLEDeviceDataSource.getInstance(getApplicationContext()).getBLEDevice(device);
		geckoName = deviceDb != null ? deviceDb.getUserName() : null;
		mGeckoName.setText(geckoName);
		showConnectionState();
		IntentFilter filter = new IntentFilter(IntentAction.ACTION_GATT_CONNECTED);
		filter.addAction(IntentAction.ACTION_GATT_DISCONNECTED);
		registerReceiver(mGattUpdateReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	private void showConnectionState() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothDevice bluetoothDevice = manager.getAdapter().getRemoteDevice(device);
		connected = manager.getConnectionState(bluetoothDevice,
				BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
		mConnectionState.setText(connected ? R.string.connected : R.string.disconnected);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_back:
			onBackPressed();
			break;
		case R.id.profile_find_me:
			open(FindMeScreen.class);
			break;
		case R.id.profile_location:
			open(LocationUpdate.class);
			break;
		case R.id.profile_settings:
			open(Settings.class);
			break;
		}
	}

	/** Opens one of the tag's screens with the extras they read. */
	protected void open(Class<?> screen) {
		Intent i = new Intent(mContext, screen);
		i.putExtra(IntentAction.EXTRA_ADDRESS, device);
		i.putExtra("GeckoName", geckoName);
		i.putExtra("profile", profile);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(mContext, HomeScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}

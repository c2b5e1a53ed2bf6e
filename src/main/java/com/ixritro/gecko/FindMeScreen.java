/*
 * Shows a proximity screen for one BLE tag whose address, display name and origin profile arrive
 * as intent extras. It binds to BluetoothLeService for commands and listens for its connection and
 * RSSI broadcasts. While the tag is connected, two handler loops run: one asks the service for
 * RSSI every two seconds, and the other restarts a radar animation every second. performAction
 * maps each RSSI broadcast to far, close or closer rings, the buzzer button asks the service to
 * sound the tag, and both back paths relaunch the profile screen the user came from.
 */
package com.ixritro.gecko;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.callera.util.LogUtils;

public class FindMeScreen extends Activity implements View.OnClickListener {

	private Handler mHandler = new Handler();
	private Context mContext;
	private ImageView find_me_radar, find_me_screen_back, find_me_far,
			find_me_close, find_me_buzzer, find_me_lines, find_me_closer;
	/**
	 * Set by mServiceConnection; null until binding completes and again after disconnection, so
	 * every use checks it first.
	 */
	private BluetoothLeService mService = null;
	private String device = null;
	private String geckoName = null;
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private TextView find_me_screen_gecko_name, find_me_screen_gecko_state,
			find_me_screen_txt_back;
	private Animation startRadar;
	private int profile;
	/**
	 * True from services discovery until disconnect; stops a repeated discovery broadcast from
	 * scheduling a second pair of loops.
	 */
	private boolean connectionState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_me_screen);
		mContext = this;
		Intent newIntent = getIntent();
		Bundle b = newIntent.getExtras();
		// The address must be a valid Bluetooth address, since getRemoteDevice is called with it
		// in onStart and on every RSSI broadcast.
		device = b.getString("com.ixritro.gecko.EXTRA_ADDRESS");
		geckoName = b.getString("GeckoName");
		// Selects the screen StartProfileScreen returns to; only 1 and 8 map to a screen there.
		profile = b.getInt("profile");
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = mBluetoothManager.getAdapter();
		// This only asks the user to enable Bluetooth; the screen keeps loading without waiting
		// for the answer.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableIntent);
		}

		find_me_radar = (ImageView) findViewById(R.id.find_me_radar);
		find_me_screen_back = (ImageView) findViewById(R.id.find_me_back);
		find_me_screen_txt_back = (TextView) findViewById(R.id.find_me_screen_txt_back);
		find_me_far = (ImageView) findViewById(R.id.find_me_far);
		find_me_close = (ImageView) findViewById(R.id.find_me_close);
		find_me_closer = (ImageView) findViewById(R.id.find_me_closer);
		find_me_screen_gecko_state = (TextView) findViewById(R.id.find_me_screen_gecko_state);
		find_me_lines = (ImageView) findViewById(R.id.find_me_lines);
		find_me_buzzer = (ImageView) findViewById(R.id.find_me_buzzer);
		find_me_screen_gecko_name = (TextView) findViewById(R.id.find_me_screen_gecko_name);
		find_me_screen_back.setOnClickListener(this);
		find_me_screen_txt_back.setOnClickListener(this);
		find_me_buzzer.setOnClickListener(this);
		find_me_screen_gecko_name.setText(geckoName);

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity, not just while it is visible.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE creates the service if needed; mService stays null until
		// onServiceConnected runs.
		bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);

	}

	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so returning to the screen restarts the loops that onStop cleared,
		// provided the tag is still connected. startRadar is loaded only after the loops are
		// scheduled, which works because the radar runnable first runs a second later on this same
		// thread.
		getConnectionState(device);
		startRadar = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rotator);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGattUpdateReceiver != null)
			unregisterReceiver(mGattUpdateReceiver);
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		unbindService(mServiceConnection);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes this activity; StartProfileScreen then launches the origin
		// profile screen in a fresh task.
		StartProfileScreen(profile);
	}

	/**
	 * Handles connection and RSSI broadcasts from the BLE service and
	 * updates the screen accordingly
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
				// On disconnect, both loops stop and the rings and buzzer return to their idle
				// images, the same state the disconnected branch of getConnectionState sets.
				connectionState = false;
				mHandler.removeCallbacks(readRssiValue);
				mHandler.removeCallbacks(startFindMeRadar);
				find_me_radar.setVisibility(View.INVISIBLE);
				find_me_screen_gecko_state.setText(getResources().getString(
						R.string.disconnected));
				find_me_far.setImageResource(R.drawable.findme_circle4);
				find_me_closer.setImageResource(R.drawable.findme_circle3);
				find_me_close.setImageResource(R.drawable.findme_circle2);
				find_me_buzzer.setImageResource(R.drawable.findme_off);
			} else if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
			} else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				if (!connectionState) {
					connectionState = true;
					find_me_buzzer.setImageResource(R.drawable.findme_on);
					mHandler.postDelayed(readRssiValue, 1000);
					mHandler.postDelayed(startFindMeRadar, 1000);
				}
			} else if ("com.ixritro.gecko.ACTION_RSSI".equals(action)) {

				// A missing extra gives 0, which performAction negates to 0 and shows as closer.
				Integer rssi = intent.getIntExtra(
						"com.ixritro.gecko.EXTRA_RSSI", 0);
				BluetoothDevice bluetoothdevice = bluetoothAdapter
						.getRemoteDevice(device);
				LogUtils.d("connovate", "FindMeScreen :- rssi " + rssi);
				// The reading is applied only while the GATT link reports connected, so a late
				// reading after a disconnect does not overwrite the disconnected view.
				if (mBluetoothManager.getConnectionState(bluetoothdevice,
						BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
					performAction(rssi);
				}
			}
		}

	};

	/**
	 * The connecting and disconnecting actions are registered too, but the receiver has no branch
	 * for them, so they change nothing.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTING");
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTING");
		intentFilter.addAction("com.ixritro.gecko.ACTION_RSSI");
		return intentFilter;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both loops stop while the screen is hidden; onStart schedules them again through
		// getConnectionState.
		mHandler.removeCallbacksAndMessages(null);
	}

	protected void performAction(Integer rssi) {
		// Negating the negative dBm reading gives a value that grows with distance: -95 becomes 95
		// and shows far, -85 becomes 85 and shows close, and -60 becomes 60 and shows closer.
		Integer signal = -rssi;
		LogUtils.d("connovate", "FindMeScreen :- performAction " + signal);
		// A reading of exactly 90 counts as close and one of exactly 70 as closer.
		if (signal > 90) {
			find_me_screen_gecko_state.setText(getResources().getString(
					R.string.you_are_far));
			find_me_far.setImageResource(R.drawable.findme_circle4_green);
			find_me_closer.setImageResource(R.drawable.findme_circle3_geen);
			find_me_close.setImageResource(R.drawable.findme_circle2);
		} else if ((signal > 70) && (signal <= 90)) {
			find_me_screen_gecko_state.setText(getResources().getString(
					R.string.you_are_close));
			find_me_far.setImageResource(R.drawable.findme_circle4);
			find_me_closer.setImageResource(R.drawable.findme_circle3_geen);
			find_me_close.setImageResource(R.drawable.findme_circle2);
		} else if (signal <= 70) {
			find_me_screen_gecko_state.setText(getResources().getString(
					R.string.you_are_closer));
			find_me_far.setImageResource(R.drawable.findme_circle4);
			find_me_closer.setImageResource(R.drawable.findme_circle3);
			find_me_close.setImageResource(R.drawable.findme_circle2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_me_back:
			StartProfileScreen(profile);
			break;
		case R.id.find_me_screen_txt_back:
			StartProfileScreen(profile);
			break;
		case R.id.find_me_buzzer:
			// Does nothing if pressed before the service has bound.
			if (mService != null)
				mService.FindMe(2);
			break;
		}
	}

	public void getConnectionState(String device) {
		BluetoothDevice bluetoothdevice = bluetoothAdapter
				.getRemoteDevice(device);
		if (mBluetoothManager.getConnectionState(bluetoothdevice,
				BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			// Both loops first run one second later and then reschedule themselves, so only
			// removeCallbacks or removeCallbacksAndMessages stops them.
			mHandler.postDelayed(readRssiValue, 1000);
			mHandler.postDelayed(startFindMeRadar, 1000);
		} else {
			find_me_radar.setVisibility(View.INVISIBLE);
			find_me_screen_gecko_state.setText(getResources().getString(
					R.string.disconnected));
			find_me_far.setImageResource(R.drawable.findme_circle4);
			find_me_closer.setImageResource(R.drawable.findme_circle3);
			find_me_close.setImageResource(R.drawable.findme_circle2);
			find_me_buzzer.setImageResource(R.drawable.findme_off);
		}
	}

	private void StartProfileScreen(int profile_type) {

		/**
		 * Function To Launch the Profile Screen for the given profile type
		 */

		Intent i = null;
		Bundle b = new Bundle();
		b.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
		// Only profile types 1 and 8 map to a screen; callers must pass one of them so that i is
		// set before it is used below.
		switch (profile_type) {
		case 1:
			b.putInt("profile", 1);
			i = new Intent(mContext, ProfileKey.class);
			break;
		case 8:
			b.putInt("profile", 8);
			i = new Intent(mContext, ProfileCamera.class);
			break;
		}
		// finish runs before the new activity starts; setFlags followed by addFlags leaves both
		// CLEAR_TASK and NEW_TASK set, so the profile screen replaces the whole task.
		finish();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(b);
		startActivity(i);
	}

	private Runnable readRssiValue = new Runnable() {
		public void run() {
			if (mService != null) {
				mService.readRssi();
			}
			LogUtils.d("connovate", "FindMeScreen :- readRssiValue ");
			// The loop reschedules itself every two seconds whether or not the service has bound;
			// readings are consumed in the receiver's ACTION_RSSI branch.
			mHandler.postDelayed(readRssiValue, 2000);
		}
	};

	private Runnable startFindMeRadar = new Runnable() {
		public void run() {
			find_me_radar.startAnimation(startRadar);
			// Restarts the rotator animation every second, keeping the radar moving for as long as
			// this loop stays scheduled.
			mHandler.postDelayed(startFindMeRadar, 1000);
		}
	};
}

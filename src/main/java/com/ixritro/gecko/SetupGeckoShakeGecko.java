package com.ixritro.gecko;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
import android.widget.TextView;

import java.util.ArrayList;

/**
 * First setup step: the user shakes the tag while the service scans; the tags seen go on to
 * SetupGeckoScanList with their RSSI. With none seen the user may scan again.
 */
public class SetupGeckoShakeGecko extends Activity implements View.OnClickListener {

	private static final int SCAN_PERIOD = 5000;

	private Context mContext;
	private BluetoothLeService mService;
	private BluetoothAdapter mBtAdapter;
	private final Handler mHandler = new Handler();
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final ArrayList<Integer> mRssiValues = new ArrayList<Integer>();
	private TextView mMessage;
	private View mScanAgain;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
			mService.setupGeckoHandler(mHandler);
			startScan();
		}

		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};

	private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = mBtAdapter.getRemoteDevice(
					intent.getStringExtra(IntentAction.EXTRA_ADDRESS));
			if (device.getName() != null && device.getName().contains(Constants.MODEL)
					&& !mDevices.contains(device)) {
				mDevices.add(device);
				mRssiValues.add(intent.getIntExtra(IntentAction.EXTRA_RSSI, 0));
			}
		}
	};

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			mService.scanLeDevice(false);
			if (mDevices.isEmpty()) {
				mMessage.setText(R.string.no_gecko_found);
				mScanAgain.setVisibility(View.VISIBLE);
			} else {
				Intent i = new Intent(mContext, SetupGeckoScanList.class);
				i.putParcelableArrayListExtra(IntentAction.EXTRA_ADDRESS, mDevices);
				i.putIntegerArrayListExtra(IntentAction.EXTRA_RSSI, mRssiValues);
				startActivity(i);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_gecko_shake_gecko);
		mContext = this;
		mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		mMessage = (TextView) findViewById(R.id.shake_message);
		mScanAgain = findViewById(R.id.shake_scan_again);
		mScanAgain.setOnClickListener(this);
		findViewById(R.id.shake_cancel_setup).setOnClickListener(this);
		registerReceiver(mScanReceiver, new IntentFilter(IntentAction.ACTION_DEVICE_DISCOVERED));
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void startScan() {
		mDevices.clear();
		mRssiValues.clear();
		mMessage.setText(R.string.please_shake_gecko);
		mScanAgain.setVisibility(View.GONE);
		mService.scanLeDevice(true);
		mHandler.postDelayed(stopScan, SCAN_PERIOD);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shake_scan_again:
			startScan();
			break;
		case R.id.shake_cancel_setup:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(mContext, HomeScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(stopScan);
		unregisterReceiver(mScanReceiver);
		if (mService != null) {
			mService.scanLeDevice(false);
			mService.clearsetupGeckoHandler();
		}
		unbindService(mServiceConnection);
	}
}

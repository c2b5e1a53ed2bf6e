/*
 * Walks a Bluetooth LE tag, identified by the address in the launching intent, through a firmware
 * upgrade and then reports the new version to a server. Each step runs when a broadcast from the
 * bound BluetoothLeService confirms the one before: a one-byte mode write, a connection-parameter
 * write, a forced disconnect and reconnect, a header exchange on the OAD characteristic, then a
 * Timer that sends the image in 16-byte blocks. mStatus records the stage. Delayed Runnables on
 * the main-thread Handler carry out each step, retry reconnection every four seconds and abort
 * when an awaited event doesn't come within a minute. After the last block the tag reconnects and
 * its version string is read, sent in a REST loader PUT and saved locally, and the app moves to
 * another screen.
 */
package com.ixritro.gecko;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritro.gecko.RESTLoader.HTTPVerb;
import com.ixritro.gecko.RESTLoader.RESTResponse;
import com.callera.util.LogUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class Upgrade2 extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<RESTResponse> {
	 /**
	  * Keys under which deviceUpdate stores the request URI and the parameter Bundle, and under
	  * which onCreateLoader looks them up; if either key is missing, onCreateLoader returns null.
	  */
	 private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
	 private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";
	/**
	 * Each block packet is a 2-byte block index followed by OAD_BLOCK_SIZE data bytes, 18 bytes in
	 * all, built in mOadBuffer by writeBlock.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + 16;
	/**
	 * Offset of the 4 uid bytes inside the image file, as read by loadFile; startProgramming also
	 * sizes its header packet from it as 2 + 2 + 8 = 12 bytes, of which bytes 8 to 11 stay zero.
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;
	/**
	 * OAD_SUPERVISION_TIMEOUT and OAD_CONN_INTERVAL each go into the connection control value as
	 * two bytes.
	 */
	private static final short OAD_SUPERVISION_TIMEOUT = 100;
	/**
	 * Added to iTimeElapsed on each writeBlock call.
	 */
	private static final int PKT_INTERVAL = 20;
	/**
	 * Timer period in milliseconds between writeBlock calls, so at most ten blocks, 160 data
	 * bytes, are sent per second.
	 */
	private static final int BLOCK_WRITE_INTERVAL = 100;
	/**
	 * Together with OAD_BLOCK_SIZE this sets the block count: each 16-byte block covers 16 / 4 = 4
	 * units of the header length, so ProgInfo.reset divides the length by 4.
	 */
	private static final int HAL_FLASH_WORD_SIZE = 4;
	private static final int OAD_BLOCK_SIZE = 16;
	private static final short OAD_CONN_INTERVAL = 10;
	/**
	 * Passed to mService.waitIdle after each accepted write in the setup steps; block writes don't
	 * wait.
	 */
	private static final int GATT_WRITE_TIMEOUT = 100;
	/**
	 * Loader id shared by deviceUpdate, onCreateLoader and onLoadFinished.
	 */
	private static final int DEVICE_UPDATE = 0;

	/**
	 * Holds the whole image read by loadFile, up to 0x40000 = 262144 bytes; writeBlock copies 16
	 * bytes from it at offset iBytes.
	 */
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * Reused for every block packet and filled on the Timer thread just before each write.
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

	// Activity states.
	private int mStatus = UN_INITIALIZED;

	/**
	 * Created on the main thread in onCreate, so every Runnable posted to it runs on the main
	 * thread and may touch views. This includes Runnables posted from the Timer thread in
	 * writeBlock.
	 */
	private Handler handler;
	private SharedPreferences preferences;
	/**
	 * Editor kept for onFirmwareRead, which stores the read version under FirmwareVersion.
	 */
	private Editor edit;
	/**
	 * mTimer and mTimerTask drive the block loop. Each start or stop cancels both, and because a
	 * cancelled java.util.Timer can't schedule again, startProgramming makes new ones.
	 */
	private Timer mTimer;
	private ProgTimerTask mTimerTask;
	private ProgressBar progressIndicator;
	/**
	 * Address of the tag, taken from the intent extra and used for GATT calls, the database row
	 * and the server URI.
	 */
	private String device;

	private IntentFilter mIntentFilter;
	private Button upgrade_btn, upgrade_back, start_upgrade_btn;
	/**
	 * latestFirmware names the image files to load and is shown to the user; currentFirmware picks
	 * the connection-parameter format. Both come from the database row in onCreate and stay null
	 * if there is no row.
	 */
	private String latestFirmware;
	private String currentFirmware;
	private TextView label1, label2, label3, label4, connectionStateTxt;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Asset names built in updateFirmware from latestFirmware.
	 */
	private String FW_FILE_A = null;
	private String FW_FILE_B = null;
	/**
	 * Upgrade stages held in mStatus, in the order they are reached: UN_INITIALIZED 1, INITIALIZED
	 * 2 after the upgrade button, OTA_MODE_WRITTEN 3, CONN_PARAMS_SET 4, FOUND_TARGET_INFO 5,
	 * FW_WRITE_STARTED 6 and FW_WRITE_FINISHED 7. The GATT receiver and the adapter receiver
	 * branch on them. Any stage but the first makes Back ask before leaving.
	 */
	private static final int INITIALIZED = 2;
	private BLEDeviceDataSource mBLEDeviceDataSource;
	private Device deviceDb;
	private static final int FOUND_TARGET_INFO = 5;
	private static final int UN_INITIALIZED = 1;
	private static final int CONN_PARAMS_SET = 4;
	private static final int OTA_MODE_WRITTEN = 3;
	// Firmware image buffer size.
	private static final int FILE_BUFFER_SIZE = 0x40000;
	private static final int FW_WRITE_FINISHED = 7;
	private static final int FW_WRITE_STARTED = 6;
	/**
	 * Block counters for the current image; the Timer thread changes them and UI Runnables read
	 * them.
	 */
	private ProgInfo mProgInfo = new ProgInfo();

	private final static String TAG = "connovate";

	/**
	 * Set when the service binding completes and cleared on disconnect or destroy. Every GATT step
	 * checks it for null and treats null as failure.
	 */
	private BluetoothLeService mService;

	// Target image header.
	private ImgHdr mTargImgHdr = new ImgHdr();

	// File image header.
	private ImgHdr mFileImgHdr = new ImgHdr();

	/**
	 * Profile number passed on to Settings when the screen is left before an upgrade starts.
	 */
	private int profile_type;

	/**
	 * Reads the tag address and profile from the intent, loads the stored firmware versions,
	 * registers both receivers and binds BluetoothLeService; the upgrade itself waits for the
	 * button. The request to enable Bluetooth and the no-network warning only inform the user and
	 * don't stop setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		// Keeps the display on while the long block transfer runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		EasyTracker.getInstance(this).activityStart(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		edit = preferences.edit();
		handler = new Handler();

		// Get Information from Intent
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		this.device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");
		this.profile_type = bundle.getInt("profile");
		LogUtils.d(TAG, "Upgrade :- device " + device + " profile_type "
				+ profile_type);

		label1 = (TextView) findViewById(R.id.label1);
		label2 = (TextView) findViewById(R.id.label2);
		label3 = (TextView) findViewById(R.id.label3);
		label4 = (TextView) findViewById(R.id.label4);
		progressIndicator = (ProgressBar) findViewById(R.id.downloadUpdateProgress);
		upgrade_btn = (Button) findViewById(R.id.update_btn);
		upgrade_back = (Button) findViewById(R.id.update_back);
		start_upgrade_btn = (Button) findViewById(R.id.start_update_btn);
		connectionStateTxt = (TextView) findViewById(R.id.connection_state_txt);
		upgrade_back.setOnClickListener(this);
		upgrade_btn.setOnClickListener(this);
		start_upgrade_btn.setOnClickListener(this);
		connectionStateTxt.setOnClickListener(this);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		mBLEDeviceDataSource = BLEDeviceDataSource
				.getInstance(getApplicationContext());
		try {
			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			LogUtils.d(TAG, "Unable to open database");
			Toast.makeText(getApplicationContext(),
					R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
			finish();
		}
		// With no row for the address, both version fields stay null.
		deviceDb = mBLEDeviceDataSource.getBLEDevice(device);
		if (deviceDb != null) {
			currentFirmware = deviceDb.getFirmware();
			latestFirmware = deviceDb.getLatestFirmwareVersion();
		}

		initIntentFilter();
		// mGattUpdateReceiver takes the service broadcasts that drive each stage; mReceiver,
		// registered below, watches the adapter.
		registerReceiver(mGattUpdateReceiver, mIntentFilter);
		// Bind service
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		// Binding completes asynchronously: mService stays null until onServiceConnected, so a
		// button press before then fails its null checks.
		bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableIntent);
		}

		if (!InternetStatus.getInstance(this).isOnline(this)) {
			CustomAlertDialog alertDialog = new CustomAlertDialog(this,
					getResources().getString(R.string.internet_message),
					getResources().getString(R.string.enable_wifi));
			alertDialog.buildCustomAlertDialog();
		}

		// ACTION_STATE_CHANGED lets mReceiver switch Bluetooth back on after it goes off, and
		// reconnect once the transfer is finished.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		setViewsData();

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Undoes onCreate. It closes the database, gives scanning back to the service and detaches the
	 * Handler from it, and drops pending Runnables so none fire on a finished screen. It also
	 * unregisters whichever receivers cancelUpgrade hasn't already removed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBLEDeviceDataSource != null) {
			mBLEDeviceDataSource.close();
		}
		if (mService != null) {
			mService.clearUpgradeHandler();
			mService.scanLeDevice(true);
			mService = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// cancelUpgrade nulls these fields after unregistering them, so these null checks keep a
		// receiver from being unregistered twice.
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		// The block writes go on while the screen is hidden; they end with the screen.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		unbindService(mServiceConnection);

	}

	/**
	 * Before the upgrade button is pressed, Back returns to Settings; after that it asks for
	 * confirmation.
	 */
	@Override
	public void onBackPressed() {
		if (mStatus != UN_INITIALIZED) {
			showCancelDialog();
		} else {
			startSettings();
		}
	}

	/**
	 * Confirming kills the whole app process, which also stops the Timer thread and any GATT step
	 * in progress; Cancel just closes the dialog.
	 */
	private void showCancelDialog() {
		new AlertDialog.Builder(Upgrade2.this)
				.setTitle(getString(R.string.cancel_upgrade))
				.setMessage(getString(R.string.cancel_ota_message))
				.setPositiveButton(
						getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								Process.killProcess(Process.myPid());
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
							}
						}).show();
	}

	/**
	 * On connect the service stops LE scanning and is given this Handler; onDestroy reverses both.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
			if (mService != null) {
				mService.scanLeDevice(false);
				mService.setUpgradeHandler(handler);
			}

		}

		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};
	/**
	 * Step dispatcher: each service broadcast is matched on its action. Where the current mStatus
	 * calls for it, the next step is posted on the Handler with a one-second delay instead of
	 * being run inside the callback.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			LogUtils.d(TAG, "Upgrade " + "::- inside gatt update receiver, action: "
					+ action);

			if ("com.ixritro.gecko.ACTION_DATA_NOTIFY".equals(action)) {

				// Notification

				byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
				String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				LogUtils.d(TAG, "Upgrade " + "::- received notification for: " + uuidStr);
				// Only notifications from OAD_CHARACTERISTIC are parsed, and only the first one
				// after getTargetImageInfo clears isInitialized; later ones are ignored until the
				// next reset.
				if (uuidStr.equals(GattInfo.OAD_CHARACTERISTIC.toString())) {

					if (!mTargImgHdr.isInitialized) {
						// Bytes 0-1 give the running image's version and bytes 2-3 its length,
						// each joined by Conversion.buildUint16 with the higher-index byte passed
						// first. The low bit of the version picks the type: version 4 gives A,
						// version 5 gives B.
						mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
						mTargImgHdr.imgType = ((mTargImgHdr.ver & 1) == 1) ? 'B'
								: 'A';
						mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
						mTargImgHdr.isInitialized = true;

						LogUtils.d(TAG, "Upgrade " + ":- received target FW version: "
								+ mTargImgHdr.ver + " " + mTargImgHdr.imgType
								+ " " + mTargImgHdr.len);
						mStatus = FOUND_TARGET_INFO;
						// updateFirmware then loads the image of the other type.
						handler.postDelayed(startUpdate, 1000);

					}
				}

			} else if ("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)) {
				// Data written
				int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", 0);
				String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				LogUtils.d(TAG, "Upgrade " + ":- uuid " + uuid);
				// A failed write only shows a toast and leaves mStatus as it is, so no next step
				// is posted.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					LogUtils.d(TAG, "Write failed: " + status + " , for UUID: "
							+ uuid);
					Toast.makeText(context, "GATT error: status=" + status,
							Toast.LENGTH_SHORT).show();
				} else {
					// The UUID of the confirmed write tells which setup step finished. The mode
					// byte leads to the connection parameters, and those lead to a disconnect,
					// which the DISCONNECTED branch answers with reconnection.
					if (GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString()
							.equals(uuid)) {

						LogUtils.d(TAG, "Upgrade " + ":- wrote OTA mode successfully, "
								+ "setting connection params");
						mStatus = OTA_MODE_WRITTEN;
						handler.postDelayed(setConnectionparams, 1000);

					} else if (GattInfo.CONNECTION_CONTROL_CHARACTERISTIC
							.toString().equals(uuid)) {

						LogUtils.d(TAG, "Upgrade " + ":- wrote connection params successfully");
						mStatus = CONN_PARAMS_SET;
						handler.postDelayed(disconnectHandler, 1000);

					} else if (GattInfo.OAD2_CHARACTERISTIC.toString().equals(
							uuid)) {

						// Block writes are counted in writeBlock when they are submitted, so this
						// confirmation is only logged.
						LogUtils.d(TAG, "Upgrade " + ":- block "
								+ mProgInfo.iBlocks + " wrote with status "
								+ status);

					}
				}

			} else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A disconnect cancels the pending one-minute abort; the reconnect loop below
				// takes over, and the CONNECTED branch arms a new abort.
				handler.removeCallbacks(abortUpgrade);
				LogUtils.d(TAG, "Upgrade " + "::- device disconnected, "
						+ "current status: " + mStatus);

				if (mStatus == CONN_PARAMS_SET || mStatus == FW_WRITE_FINISHED) {
					label2.setText(getString(R.string.please_shake_gecko));
				}

				// Reconnection starts here only while the adapter is on. Otherwise mReceiver
				// starts it when the adapter reaches STATE_ON, but only after the transfer has
				// finished.
				if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					handler.postDelayed(connectionHandler, 1000);
				}
			} else if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
				LogUtils.d(TAG, "Upgrade " + "::- device connected, "
						+ "current status: " + mStatus);
				// Connecting ends the retry loop, and the abort is removed before it is posted
				// again so only one stays pending.
				handler.removeCallbacks(connectionHandler);
				handler.removeCallbacks(abortUpgrade);
				// Abort if services are not discovered within a minute
				handler.postDelayed(abortUpgrade, 60 * 1000);

			} else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				LogUtils.d(TAG, "Upgrade " + "::- device services discovered, "
						+ "current status: " + mStatus);
				handler.removeCallbacks(abortUpgrade);
				handler.removeCallbacks(connectionHandler);
				// Only two stages continue here: after the parameter write the header exchange
				// starts, and after the last block the version is read. In any other stage,
				// discovery only clears the timers.
				if (mStatus == CONN_PARAMS_SET) {
					handler.postDelayed(getTargetImage, 1000);
					label1.setText(getString(R.string.upgrading_gecko));
					label2.setText(getString(R.string.new_version) + " "
							+ latestFirmware);
					label4.setText(getString(R.string.gecko_next_phone));

				} else if (mStatus == FW_WRITE_FINISHED) {
					handler.postDelayed(readFirmwareVersion, 1 * 1000);
				}

			} else if ("com.ixritro.gecko.ACTION_DATA_READ".equals(action)) {

				// Any read clears the abort armed after the last block.
				handler.removeCallbacks(abortUpgrade);
				String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
				LogUtils.d(TAG, "Upgrade " + ":- action read " + action);

				if (uuidStr.equals(GattInfo.FIRMWARE_VERSION_UUID.toString())) {
					LogUtils.d(TAG, "Upgrade " + "::- Read Firmware FIRMWARE_VERSION_UUID ");
					onFirmwareRead(uuidStr, value);
				}
			}
		}
	};
	/**
	 * Reconnect loop: each run removes itself and posts itself again four seconds later before
	 * calling connect. One copy stays pending until the CONNECTED or SERVICES_DISCOVERED branch
	 * removes it. Each run also switches the screen to the disconnected prompt.
	 */
	private Runnable connectionHandler = new Runnable() {

		@Override
		public void run() {
			LogUtils.d(TAG, "Upgrade "+
					":- gatt connectionHandler ");
			handler.removeCallbacks(connectionHandler);
			handler.postDelayed(connectionHandler, 4 * 1000);

			if (mService != null) {

				mService.connect(device);
			}
			label3.setVisibility(View.VISIBLE);
			label1.setText(getString(R.string.gecko_disconnected));
			label2.setText(getString(R.string.please_shake_gecko));
			label4.setText(getString(R.string.gecko_next_phone));
			upgrade_back.setVisibility(View.VISIBLE);
			upgrade_btn.setVisibility(View.INVISIBLE);
		}
	};
	/**
	 * Runs one second after the connection parameters are confirmed; the disconnect broadcast it
	 * causes starts the reconnect loop.
	 */
	private Runnable disconnectHandler = new Runnable() {

		@Override
		public void run() {
			LogUtils.d(TAG,
					"Calling disconnect from Upgrade :- disconnectHandler ");

			if (mService != null) {
				mService.disconnect(device);
			}
		}
	};

	private Runnable disableAdapter = new Runnable() {

		@Override
		public void run() {
			LogUtils.d(TAG,
					"switching off ble :- disableAdapter ");

			if (bluetoothAdapter != null) {
				bluetoothAdapter.disable();
			}
		}
	};
	/**
	 * Posted by mReceiver one second after the adapter reports STATE_OFF, which switches Bluetooth
	 * back on.
	 */
	private Runnable enableAdapter = new Runnable() {

		@Override
		public void run() {
			LogUtils.d(TAG,
					"switching on ble :- disableAdapter ");
			if (bluetoothAdapter != null) {
				bluetoothAdapter.enable();
			}
		}
	};
	private Runnable setConnectionparams = new Runnable() {

		@Override
		public void run() {

			setConnectionParameters();

		}
	};
	private Runnable getTargetImage = new Runnable() {

		@Override
		public void run() {

			getTargetImageInfo();

		}
	};
	/**
	 * Posted with a one-minute delay while a connection, a service discovery, a block write or the
	 * read after the transfer is awaited. Each of those events removes it before it can fire.
	 */
	private Runnable abortUpgrade = new Runnable() {

		@Override
		public void run() {
			LogUtils.d(TAG, "Upgrade "+
					"::- aborting upgrade");
			cancelUpgrade();
		}
	};
	private Runnable startUpdate = new Runnable() {

		@Override
		public void run() {

			updateFirmware();

		}
	};
	/**
	 * Posted one second after services are rediscovered in FW_WRITE_FINISHED; the result arrives
	 * as ACTION_DATA_READ and goes to onFirmwareRead.
	 */
	private Runnable readFirmwareVersion = new Runnable() {

		@Override
		public void run() {

			if (mService != null) {
				mService.ReadFirmwareVersion();
			}

		}
	};

	/**
	 * These six actions are the only ones mGattUpdateReceiver branches on.
	 */
	private void initIntentFilter() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_DATA_NOTIFY");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_DATA_WRITE");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_DATA_READ");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
	}

	/**
	 * Compares the stored current and latest versions: equal strings show the up-to-date view with
	 * only Back, and anything else offers the upgrade button.
	 */
	private void setViewsData() {
		if (deviceDb != null && currentFirmware.equals(latestFirmware)) {
			label1.setText(getString(R.string.your_gecko_is_up_to_date));
			label2.setText(getString(R.string.current_version) + " "
					+ currentFirmware);
			label4.setText(getString(R.string.gecko_next_phone));
			label3.setVisibility(View.INVISIBLE);
			label4.setVisibility(View.INVISIBLE);

			upgrade_btn.setVisibility(View.INVISIBLE);
			progressIndicator.setVisibility(View.INVISIBLE);
			upgrade_back.setVisibility(View.VISIBLE);
			upgrade_back.setText(getString(R.string.back));
		} else {
			label1.setText(getString(R.string.new_version_available));
			label2.setText(getString(R.string.new_version) + " "
					+ latestFirmware);
			label3.setText(getString(R.string.current_version) + " "
					+ currentFirmware);
			label4.setText(getString(R.string.gecko_next_phone));
			upgrade_back.setText(getString(R.string.back));
			upgrade_btn.setText(getString(R.string.upgrade));
			upgrade_btn.setVisibility(View.VISIBLE);
			progressIndicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * First GATT step: writes the single byte 6 to GECKO_PROFILE_ALERT_CONFIGURATION without
	 * response. Only the result of writeCharacteristic counts, and the result of waitIdle is
	 * ignored. Progress goes on in the receiver when an ACTION_DATA_WRITE for this UUID arrives. A
	 * missing service or characteristic, or a refused write, cancels the upgrade.
	 */
	private void writeOTAProfile() {
		boolean status = false;
		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService service = mService.getBtGatt().getService(
					GattInfo.GECKO_PROFILE);
			if (service != null) {

				BluetoothGattCharacteristic profileCharacteristic = service
						.getCharacteristic(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION);
				if (profileCharacteristic != null) {

					byte[] value = new byte[1];

					value[0] = (byte) 6;
					profileCharacteristic.setValue(value);
					profileCharacteristic
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					status = mService
							.writeCharacteristic(profileCharacteristic);
					LogUtils.d(TAG, "BluetoothLeService writeOTAProfile() - status: "
							+ status);

					if (status) {
						mService.waitIdle(GATT_WRITE_TIMEOUT);
					}

				} else {
					LogUtils.d(TAG, "Upgrade "+
							"::- writeProfile charateristic not found!");
				}

			} else {
				LogUtils.d(TAG, "Upgrade "+
						"::- writeProfile service not found!");
			}

		}
		if (!status) {
			LogUtils.d(TAG, "Upgrade "+
					"::- writing OTA profile failed");
			cancelUpgrade();
		}

	}

	/**
	 * 8-byte connection-control value for firmware whose version contains FSF, written to
	 * GECKO_PROFILE. Bytes 0-1 and 2-3 both hold OAD_CONN_INTERVAL, bytes 4-5 are zero and bytes
	 * 6-7 hold OAD_SUPERVISION_TIMEOUT, each written as Conversion.loUint16 then hiUint16. The
	 * write type is left as the characteristic has it.
	 */
	private void setConnectionParametersForFsf() {
		LogUtils.d(TAG, "Upgrade "+
				":- setting conn params for Fsf FW");

		boolean status = false;
		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService ccService = mService.getBtGatt().getService(
					GattInfo.GECKO_PROFILE);
			if (ccService != null) {

				BluetoothGattCharacteristic ccCharacteristic = ccService
						.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
				if (ccCharacteristic != null) {

					byte[] value = new byte[8];
					value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
					value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);

					value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
					value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);

					value[4] = (byte) 0;
					value[5] = (byte) 0;

					value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
					value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);

					ccCharacteristic.setValue(value);

					status = mService.writeCharacteristic(ccCharacteristic);
					if (status) {
						mService.waitIdle(GATT_WRITE_TIMEOUT);
					} else {
						LogUtils.d(TAG, "Upgrade "+
								":- setConnectionParametersForFsf write failed");
					}

				} else {
					LogUtils.d(TAG, "Upgrade "+
							":- setConnectionParametersForFsf ccCharacteristic not found");
				}

			} else {
				LogUtils.d(TAG, "Upgrade "+
						":- setConnectionParametersForFsf ccService not found");
			}

		}
		if (!status) {
			LogUtils.d(TAG, "Upgrade "+
					"::- setting conn params failed");
			cancelUpgrade();
		}

	}

	/**
	 * Builds the same first 8 bytes as the FSF form, but writes them to GECKO_SERVICE with a ninth
	 * byte and the default write type, which requests a response.
	 */
	private void setNormalConnectionParameters() {
		LogUtils.d(TAG, "Upgrade "+
				":- setting conn params for normal FW ");

		boolean status = false;
		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService ccService = mService.getBtGatt().getService(
					GattInfo.GECKO_SERVICE);
			if (ccService != null) {

				BluetoothGattCharacteristic ccCharacteristic = ccService
						.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
				if (ccCharacteristic != null) {

					// The last byte differs for firmware GTAG2_P_02.03.07.
					if (!TextUtils.isEmpty(currentFirmware)
							&& currentFirmware.equals("GTAG2_P_02.03.07")) {

						// Byte 8 is 5 for this exact version string and 2 for every other one,
						// including a null or empty currentFirmware.
						byte[] value = new byte[9];
						value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);

						value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);

						value[4] = (byte) 0;
						value[5] = (byte) 0;

						value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
						value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);
						value[8] = (byte) 5;

						ccCharacteristic.setValue(value);
					} else {
						byte[] value = new byte[9];
						value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);

						value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);

						value[4] = (byte) 0;
						value[5] = (byte) 0;

						value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
						value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);
						value[8] = (byte) 2;

						ccCharacteristic.setValue(value);
					}

					ccCharacteristic
							.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					status = mService.writeCharacteristic(ccCharacteristic);
					if (status) {
						mService.waitIdle(GATT_WRITE_TIMEOUT);
					} else {
						LogUtils.d(TAG, "Upgrade "+
								":- setConnectionParameters write failed");
					}

				} else {
					LogUtils.d(TAG, "Upgrade" +
							" :- setConnectionParameters ccCharacteristic not found");
				}

			} else {
				LogUtils.d(TAG, "Upgrade "+
						":- setConnectionParameters ccService not found");
			}

		}
		if (!status) {
			LogUtils.d(TAG, "Upgrade "+
					"::- setting conn params failed");
			cancelUpgrade();
		}

	}

	/**
	 * Checks through BluetoothManager that the tag is still GATT-connected and cancels the upgrade
	 * if not; an FSF substring in the stored version picks the value format.
	 */
	private void setConnectionParameters() {
		LogUtils.d(TAG, "Upgrade "+
				"::- starting connection params write");
		BluetoothDevice bluetoothDevice = bluetoothAdapter
				.getRemoteDevice(device);
		int connectionState = bluetoothManager.getConnectionState(
				bluetoothDevice, BluetoothProfile.GATT);
		if (connectionState == BluetoothProfile.STATE_CONNECTED) {

			if (currentFirmware.contains("FSF")) {
				setConnectionParametersForFsf();

			} else {
				setNormalConnectionParameters();
			}

		} else {

			cancelUpgrade();
		}

	}

	/**
	 * Asks the target for its image header. Notification is enabled on OAD_CHARACTERISTIC, then 0
	 * and then 1 are written to it; each step is waited on and must succeed before the next runs.
	 * The header comes back later as an ACTION_DATA_NOTIFY. If the service is missing, no toast is
	 * shown but the upgrade is still cancelled.
	 */
	private void getTargetImageInfo() {

		LogUtils.d(TAG, "Upgrade "+
				":- getTargetImageInfo ");
		// A retry asks for the target's header again, so its answer is taken anew.
		mTargImgHdr.isInitialized = false;
		boolean status = false;
		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService service = mService.getBtGatt().getService(
					GattInfo.OAD_SERVICE_UUID);

			if (service != null) {
				// Get The OAD image notify Characteristic
				BluetoothGattCharacteristic imgNotifyCharacteristic = service
						.getCharacteristic(GattInfo.OAD_CHARACTERISTIC);

				// Enable notification
				status = enableNotification(imgNotifyCharacteristic, true);

				if (status)

				{
					status = writeCharacteristic(imgNotifyCharacteristic,
							(byte) 0);

				}

				if (status)

				{
					status = writeCharacteristic(imgNotifyCharacteristic,
							(byte) 1);

				}

				if (!status) {
					Toast.makeText(this, "Failed to get target info",
							Toast.LENGTH_LONG).show();
				}
			}

		}
		if (!status) {
			LogUtils.d(TAG, "Upgrade "+
					"::- getting target image info failed");
			cancelUpgrade();
		}

	}

	/**
	 * Stops every pending step and listener: Handler callbacks, both receivers and the Timer. The
	 * receiver fields are nulled so that onDestroy and later calls skip them. mStatus is left as
	 * it is, so Back still asks for confirmation.
	 */
	private void cancelUpgrade() {

		handler.removeCallbacksAndMessages(null);
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		label1.setText(getString(R.string.upgrade_failed));
		label2.setText(getString(R.string.restart_your_phone_try_again));
		label4.setVisibility(View.INVISIBLE);
		progressIndicator.setVisibility(View.INVISIBLE);
		upgrade_back.setVisibility(View.VISIBLE);
		upgrade_back.setText(R.string.back);
	}

	/**
	 * Write-and-wait helpers: the result is true only if the service exists, accepted the request
	 * and waitIdle then returned true.
	 */
	private boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte value) {
		boolean success = false;
		if (mService != null) {
			success = mService.writeCharacteristic(characteristic, value);
			if (success) {
				success = mService.waitIdle(GATT_WRITE_TIMEOUT);
			}

		}
		return success;
	}

	private boolean enableNotification(
			BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean success = false;
		if (mService != null) {
			success = mService.setCharacteristicNotification(characteristic,
					enable);
			if (success) {
				success = mService.waitIdle(GATT_WRITE_TIMEOUT);
			}

		}
		return success;
	}

	/**
	 * Counters for one transfer, reset by startProgramming before the Timer starts.
	 */
	private final class ProgInfo {
		int iBytes = 0; // Number of bytes programmed.
		short iBlocks = 0; // Number of blocks programmed.
		short nBlocks = 0; // Total number of blocks.
		int iTimeElapsed = 0; // Time elapsed.
		int mTick = 0; // Timer tick count.
		int mFailCount = 0;// Failure count.

		void reset() {
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			mTick = 0;
			mFailCount = 0;
			// nBlocks comes from the file header length: a length of 4096 gives 4096 / (16 / 4) =
			// 1024 blocks, that is 16384 bytes. It must run after loadFile has filled mFileImgHdr.
			nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
		}
	}

	// Image header.
	private class ImgHdr {
		short ver;
		short len;
		/**
		 * Null until a header is parsed; updateFirmware does nothing while the target's type is
		 * null.
		 */
		Character imgType;
		boolean isInitialized=false;
		byte[] uid = new byte[4]; // User-defined Image Identification bytes.
	}

	// Firmware update.
	@SuppressWarnings("unused")
	protected void updateFirmware() {

		// Runs one second after the target header arrives.
		progressIndicator.setVisibility(View.VISIBLE);
		label3.setVisibility(View.VISIBLE);

		// The file chosen is the type not now running on the target: target A loads latestFirmware
		// followed by _B.bin, and target B loads the _A.bin file, both from the app's assets. A
		// failed load has already cancelled the upgrade, so the method just returns.
		if (mTargImgHdr.imgType != null) {
			FW_FILE_A = latestFirmware + "_A" + ".bin";
			FW_FILE_B = latestFirmware + "_B" + ".bin";
			if (mTargImgHdr.imgType.equals('A')) {
				LogUtils.d(TAG, "Upgrade "+
						":- loading FW file :: B ");
				if (!loadFile(FW_FILE_B, true)) {
					return;
				}
			} else {
				LogUtils.d(TAG, "Upgrade "+
						":- loading FW file :: A ");
				if (!loadFile(FW_FILE_A, true)) {
					return;
				}
			}
			mStatus = FW_WRITE_STARTED;
			startProgramming();
		}

	}

	/**
	 * Sends the file header to OAD_CHARACTERISTIC as 12 bytes: version in bytes 0-1, length in
	 * 2-3, the 4 uid bytes in 4-7 and zeros in 8-11. If the write is accepted, the counters are
	 * reset and a fresh Timer runs writeBlock at once and then every 100 ms. If not, the upgrade
	 * is cancelled.
	 */
	private void startProgramming() {
		// Indicate we're in programming mode.
		upgrade_back.setText(getString(R.string.cancel));
		upgrade_back.setVisibility(View.VISIBLE);

		boolean status = false;

		if (mService != null && mService.getBtGatt() != null) {
			byte[] val = new byte[2 + 2 + OAD_IMG_HDR_SIZE];
			// Write the image info to the target.

			val[0] = Conversion.loUint16(mFileImgHdr.ver);
			val[1] = Conversion.hiUint16(mFileImgHdr.ver);
			val[2] = Conversion.loUint16(mFileImgHdr.len);
			val[3] = Conversion.hiUint16(mFileImgHdr.len);

			System.arraycopy(mFileImgHdr.uid, 0, val, 4,
					mFileImgHdr.uid.length);

			BluetoothGattService service = mService.getBtGatt().getService(
					GattInfo.OAD_SERVICE_UUID);

			if (service != null) {
				BluetoothGattCharacteristic oadCharacteristic = service
						.getCharacteristic(GattInfo.OAD_CHARACTERISTIC);

				if (oadCharacteristic != null) {
					oadCharacteristic.setValue(val);

					status = mService.writeCharacteristic(oadCharacteristic);

					if (status == true) {

						LogUtils.d(TAG, "Upgrade "+
								"::- startProgramming, wrote version"
								+ " and length successfully");
						// Reset the byte & block counters.
						mProgInfo.reset();

						// Reset & start OAD write loop.
						if (mTimer != null) {
							mTimer.cancel();
							mTimer.purge();
						}
						if (mTimerTask != null) {
							mTimerTask.cancel();
						}
						// A cancelled Timer can't take new tasks, so a new one is made for each
						// start.
						mTimer = null;
						mTimer = new Timer();
						mTimerTask = new ProgTimerTask();
						mTimer.scheduleAtFixedRate(mTimerTask, 0,
								BLOCK_WRITE_INTERVAL);
					}
				}
			}

		}

		if (!status) {
			LogUtils.d(TAG, "Upgrade "+
					"::- startProgramming, writing version"
					+ " and length failed");
			cancelUpgrade();
		}

	}

	// The timer task that will send through the file.
	private class ProgTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, not the main thread.
		 */
		public void run() {
			writeBlock();
		}
	}

	/**
	 * Called once per Timer tick. While blocks remain and the GATT is available, it sends block
	 * iBlocks: the 16 bytes at offset iBytes behind a 2-byte index, so block 3 goes as index 3
	 * with bytes 48 to 63. A failed write leaves the counters alone, so the next tick retries the
	 * same block. When no block remains, or the service or GATT is gone, the loop stops and the
	 * result is shown.
	 */
	public void writeBlock() {
		LogUtils.d(TAG, "Upgrade "+
				":- writing block");
		mProgInfo.mTick++;
		if ((mProgInfo.iBlocks < mProgInfo.nBlocks)
				&& (mService != null && mService.getBtGatt() != null)) {
			LogUtils.d(TAG, "Upgrade writing block, byte no.: "
					+ mProgInfo.iBytes + " , block no. : " + mProgInfo.iBlocks
					+ " , total blocks: " + mProgInfo.nBlocks);
			boolean status=false;
			mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2,
					OAD_BLOCK_SIZE);

			BluetoothGattService service = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);

			if (service != null) {
				BluetoothGattCharacteristic oadCharacteristic = service
						.getCharacteristic(GattInfo.OAD2_CHARACTERISTIC);
				if (oadCharacteristic != null) {
					oadCharacteristic.setValue(mOadBuffer);
					status = mService.writeCharacteristic(oadCharacteristic);
					if (status==true) {
						LogUtils.d(TAG, "Upgrade "+
								"::- writeBlocks block written successfully , fail count: "
								+ mProgInfo.mFailCount);
						// Counters advance only on an accepted write, which keeps iBytes equal to
						// iBlocks times 16.
						mProgInfo.iBlocks++;
						mProgInfo.iBytes += OAD_BLOCK_SIZE;

						// Views may only be changed on the main thread. Progress is a percentage:
						// 256 of 1024 blocks gives 25.
						runOnUiThread(new Runnable() {
							public void run() {
								progressIndicator
										.setProgress(mProgInfo.iBlocks * 100
												/ mProgInfo.nBlocks);
							}
						});
					} else {
						mProgInfo.mFailCount++;
					}

				}
			}
			if (!status) {
				LogUtils.d(TAG, "Upgrade "+
						"::- writeBlocks block writing failed");
				// Each failure posts another one-minute abort and any success removes all of them,
				// so the abort fires once a minute passes after a failure with no accepted block
				// since.
				handler.postDelayed(abortUpgrade, 60 * 1000);
			}else {
				handler.removeCallbacks(abortUpgrade);
			}

		} else {
			// Also reached when mService or its GATT is null, which is why the UI step compares
			// iBlocks with nBlocks. With an empty image, nBlocks 0, this branch runs on the first
			// tick and counts as success.
			mStatus = FW_WRITE_FINISHED;
			// Stop the timer.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}

			runOnUiThread(new Runnable() {
				public void run() {
					// When all blocks were sent, a new one-minute abort waits for the tag to
					// reconnect and report its version; otherwise a retry button is shown.
					if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
						handler.removeCallbacks(abortUpgrade);
						handler.postDelayed(abortUpgrade, 60 * 1000);

						LogUtils.d(TAG, "Upgrade "+
								"::- all blocks wrote successfully");
						upgrade_back.setText(getString(R.string.cancel));
						progressIndicator.setVisibility(View.INVISIBLE);
						label1.setText(getString(R.string.start_verification));
						label2.setText(getString(R.string.please_shake_gecko));
						label3.setVisibility(View.INVISIBLE);
						label4.setText(getString(R.string.gecko_next_phone));
					} else {
						label1.setVisibility(View.VISIBLE);
						label2.setVisibility(View.VISIBLE);
						label1.setText(getString(R.string.upgrade_failed));
						label2.setText(getString(R.string.please_retry_again));
						label3.setVisibility(View.INVISIBLE);
						progressIndicator.setVisibility(View.INVISIBLE);
						upgrade_btn.setVisibility(View.VISIBLE);
						upgrade_btn.setText(getString(R.string.retry));
						upgrade_back.setText(getString(R.string.back));
					}

				}
			});
		}

		mProgInfo.iTimeElapsed += PKT_INTERVAL;
	}

	// Load file: reads entire binary into programmer RAM, extracts and stores
	// header.
	private boolean loadFile(String filepath, boolean assets) {

		// Reads up to 262144 bytes of the named asset into mFileBuffer, then parses the header:
		// version in bytes 4-5, length in 6-7, uid in 8-11. Only an asset source is opened, and
		// callers pass true. Any read error cancels the upgrade, and the method then returns
		// false.
		LogUtils.d(TAG, "Upgrade "+
				":- loading FW file " + filepath);
		InputStream is = null;

		try {
			// Read file.
			if (assets) {
				is = getAssets().open(filepath);
			}
			// read OAD image.

			// One read may return part of the image only; reading goes on until it ends.
			int n = 0, read;
			while (n < mFileBuffer.length && (read = is.read(mFileBuffer, n, mFileBuffer.length - n)) > 0)
				n += read;
			is.close();
		} catch (Exception e) {
			// Indicate a problem.
			e.printStackTrace();
			// On failure the upgrade is cancelled, and nothing is sent to the tag.
			cancelUpgrade();
			return false;
		}

		// Get new OAD image attributes to identify it.

		mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
		// The file's type is derived the same way as the target's, from the low bit of its
		// version, and is only logged.
		mFileImgHdr.imgType = (mFileImgHdr.ver & 1) == 1 ? 'B' : 'A';
		System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE, mFileImgHdr.uid, 0,
				mFileImgHdr.uid.length);
		LogUtils.d(TAG, "Upgrade "+
		":- Image new mFileImgHdr.imgType :: " + mFileImgHdr.imgType);
		LogUtils.d(TAG, "Upgrade "+
				":- Image current mTargImgHdr.imgType :: "
				+ mTargImgHdr.imgType);
		return true;
	}

	/**
	 * Handles the version string read after the transfer. A version without FSF is reported to the
	 * server when online; one with FSF is shown as a failed upgrade. Either way the string is
	 * saved under FirmwareVersion in the default preferences. Any exception, such as one from a
	 * null value, is only printed.
	 */
	private void onFirmwareRead(String uuidStr, byte[] value) {
		String firmwareVersion;
		try {
			firmwareVersion = new String(value, "UTF-8");
			firmwareVersion = firmwareVersion.trim();
			LogUtils.d(TAG, "Upgrade "+
					"::- FirmwareString  value = " + firmwareVersion);

			if (!firmwareVersion.contains("FSF")) {
				label1.setVisibility(View.VISIBLE);
				label2.setVisibility(View.VISIBLE);
				label3.setVisibility(View.VISIBLE);
				upgrade_btn.setVisibility(View.INVISIBLE);
				label1.setText(getString(R.string.updating_current_version_server));
				label2.setText(getString(R.string.almost_done_please_wait));
				label3.setText(getString(R.string.new_version) + " "
						+ firmwareVersion);
				if (InternetStatus.getInstance(this).isOnline(this)) {
					deviceUpdate(firmwareVersion);
				} else {
					LogUtils.d(TAG, "Upgrade "+
							":- No active network connection ");
					label1.setText(getString(R.string.unable_to_update_server));
					label2.setText(getString(R.string.internet_connection_failed));
					label4.setText(getString(R.string.turn_on_bt));

				}
			} else {
				label1.setText(getString(R.string.upgrade_failed));
				label2.setText(getString(R.string.retry_now_retry_later));

			}
			edit.putString("FirmwareVersion", firmwareVersion);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the read version to the server. The URI is ServerApi.DEVICE_UPDATE followed by the
	 * address and /basic.json?, with the access token from preferences as api_key. restartLoader
	 * drops any earlier loader with this id, so a new PUT runs.
	 */
	private void deviceUpdate(String firmware) {

		Uri deviceUpdateUri = Uri.parse(ServerApi.DEVICE_UPDATE + device
				+ "/basic.json?");
		LogUtils.d(TAG, "Upgrade "+
				":- FW version validating uri " + deviceUpdateUri);
		String token = preferences.getString("accessToken", null);
		Bundle bundleParams = new Bundle();
		bundleParams.putString("suppress_response_codes", "0");
		bundleParams.putString("api_key", token);
		bundleParams.putString("firmware_version", firmware);
		LogUtils.d(TAG, "Upgrade "+
				":- device " + device + " firmware "
				+ firmware);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, deviceUpdateUri);
		args.putParcelable(ARGS_PARAMS, bundleParams);
		getSupportLoaderManager().restartLoader(DEVICE_UPDATE, args, this);
	}

	/**
	 * Returns null when the arguments lack either key. Otherwise it returns a PUT RESTLoader for
	 * the DEVICE_UPDATE id, and null for any other id.
	 */
	@Override
	public Loader<RESTResponse> onCreateLoader(int id, Bundle args) {
		Loader<RESTResponse> loader = null;
		if (args == null || !args.containsKey(ARGS_URI)
				|| !args.containsKey(ARGS_PARAMS)) {
			return loader;
		}
		Uri action = args.getParcelable(ARGS_URI);
		Bundle data = args.getParcelable(ARGS_PARAMS);

		switch (id) {
		case DEVICE_UPDATE:
			loader = new RESTLoader(this, HTTPVerb.PUT, action, data);
			break;
		}
		return loader;
	}

	/**
	 * Destroys the loader before handling the result so it isn't delivered again. A reply whose
	 * status field is 200 goes to getDataFromJson, and any other status shows the server's
	 * message. An empty body shows the network error and leaves for the profile screen after 2
	 * seconds. JSON errors are only printed.
	 */
	@Override
	public void onLoadFinished(Loader<RESTResponse> loader, RESTResponse data) {
		String json = data.getData();
		int id = loader.getId();
		getSupportLoaderManager().destroyLoader(DEVICE_UPDATE);
		try {
			LogUtils.d(TAG, " Upgrade response from server for FW validation: " + json);
			if (!TextUtils.isEmpty(json)) {
				JSONObject updateObj=new JSONObject(json);
				int status=updateObj.getInt("status");
				String message=updateObj.getString("message");
				if(status==HttpStatus.SC_OK){
					switch (id) {
					case DEVICE_UPDATE:
						getDataFromJson(json);

						break;

					default:
						break;
					}
				}else{
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

				}
			} else {
				label1.setText(getString(R.string.unable_to_update_server));
				label2.setText(getString(R.string.internet_connection_failed));
				label4.setText(getString(R.string.turn_on_bt));
				handler.postDelayed(startProfileScreen,2000);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onLoaderReset(Loader<RESTResponse> restResponseLoader) {

	}

	/**
	 * Shows the up-to-date view, then stores data.firmware_version from the reply as both the
	 * current and the latest version of the device row, so setViewsData later finds them equal.
	 */
	private void getDataFromJson(String json) {
		label1.setVisibility(View.VISIBLE);
		label2.setVisibility(View.VISIBLE);
		label3.setVisibility(View.INVISIBLE);
		label4.setVisibility(View.INVISIBLE);
		upgrade_back.setVisibility(View.INVISIBLE);
		label1.setText(getString(R.string.your_gecko_is_up_to_date));

		Device deviceInstance = mBLEDeviceDataSource.getBLEDevice(device);
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			String firmwareVersion = data.getString("firmware_version");
			label2.setText(getString(R.string.new_version) + " "
					+ firmwareVersion);

			// The value is unused, but getString throws JSONException when latest_version is
			// absent, which skips the database update and the move to the profile screen.
			data.getString("latest_version");

			deviceInstance.setLatestFirmwareVersion(firmwareVersion);
			deviceInstance.setFirmWareVersion(firmwareVersion);
			mBLEDeviceDataSource.updateBLDevice(deviceInstance);

			handler.postDelayed(startProfileScreen,2000);

		} catch (JSONException e) {

			LogUtils.d(TAG, "Upgrade "+
					"::- Failed to parse JSON.");
		}
	}

	/**
	 * Opens BtOnOff with the tag address in a new task, clearing the old one, and finishes this
	 * screen.
	 */
	private Runnable startProfileScreen = new Runnable() {
		@Override
		public void run() {

			Bundle bundle = new Bundle();
			bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
			Intent btOnOff = new Intent(Upgrade2.this, BtOnOff.class);
			btOnOff.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			btOnOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			btOnOff.putExtras(bundle);
			startActivity(btOnOff);
			finish();
		}
	};

	/**
	 * Only the upgrade and back buttons are handled; other views fall through to default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_btn:
			upgrade_btn.setVisibility(View.INVISIBLE);
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				// From here on, Back asks before leaving. A connected tag gets the mode write at
				// once; otherwise the reconnect loop starts.
				mStatus = INITIALIZED;
				BluetoothDevice bluetoothDevice = bluetoothAdapter
						.getRemoteDevice(device);
				int connectionState = bluetoothManager.getConnectionState(
						bluetoothDevice, BluetoothProfile.GATT);
				if (connectionState == BluetoothProfile.STATE_CONNECTED) {
					label1.setText(getResources()
							.getString(
									R.string.preparing_gecko_for_upgrade));
					label2.setText(getString(R.string.new_version) + " "
							+ latestFirmware);
					label4.setText(getString(R.string.gecko_next_phone));
					upgrade_back.setVisibility(View.VISIBLE);
					upgrade_btn.setVisibility(View.INVISIBLE);

					writeOTAProfile();
				} else {
					handler.postDelayed(connectionHandler, 1000);
				}

			} else {
				label1.setText(getString(R.string.gecko_disconnected));
				Toast.makeText(getApplicationContext(),
						getString(R.string.enable_bluetooth), Toast.LENGTH_LONG)
						.show();
			}

			break;
		case R.id.update_back:
			if (mStatus != UN_INITIALIZED) {
				showCancelDialog();
			} else {
				startSettings();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Finishes this screen and opens Settings in a new cleared task with the profile, the address
	 * and the stored user name.
	 */
	private void startSettings() {
		// Start Setting Activity
		finish();
		Bundle bundle = new Bundle();
		bundle.putInt("profile", profile_type);
		bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
		bundle.putString("GeckoName", deviceDb.getUserName());
		Intent i = new Intent(Upgrade2.this, Settings.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * Keeps Bluetooth on during the upgrade. An adapter that reaches STATE_OFF is switched on
	 * again after one second. Reaching STATE_ON after the last block restarts reconnection so the
	 * new version can be read. Transitional states are ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_TURNING_OFF:

					break;
				case BluetoothAdapter.STATE_OFF:
					LogUtils.d(TAG, "Upgrade "+
							":- Bluetooth off");
					handler.postDelayed(enableAdapter, 1000);
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				case BluetoothAdapter.STATE_ON:
					LogUtils.d(TAG, "Upgrade "+
							":- Bluetooth on");
					if (mStatus == FW_WRITE_FINISHED) {
						handler.postDelayed(connectionHandler, 1000);
					}

					break;
				}
			}
		}
	};
}

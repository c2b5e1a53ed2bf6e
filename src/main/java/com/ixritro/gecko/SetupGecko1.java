/*
 * Runs the screen where the user names a newly found gecko peripheral and registers it with the
 * server. It binds BluetoothLeService, keeps retrying a GATT connection to the address passed in
 * the Intent, and shows the link state from broadcasts caught by mGattUpdateReceiver. After the
 * name is accepted, it reads firmware version, hardware version, battery level and Tx power one at
 * a time, with mCurStatus recording the last step done so a reconnect resumes from there. It then
 * POSTs the data through a RESTLoader. A 200 reply writes the profile to the peripheral, stores
 * the device locally and opens either the firmware upgrade screen or the home screen.
 */
package com.ixritro.gecko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.callera.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects with remote peripheral gecko. Actions are performed based on the service/ characteristics supported by remote device
 */

public class SetupGecko1 extends FragmentActivity implements View.OnClickListener,LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>,
		MessageBar.OnMessageClickListener {

	private TextView setup_cancel;
	private EditText geckoName;
	private Button save_gecko;
	/**
	 * Profile number from the launching Intent; deviceRegistration and setProfileOnGecko branch on
	 * it (1, 2, 3, 8 and 9 are handled there).
	 */
	private int profile_type;
	private ImageView connectionStateImage;
	private TextView connectionState;
	/**
	 * Bluetooth address of the peripheral, taken from the launching Intent; every connect, state
	 * query and registration uses it.
	 */
	private String device;
	private BluetoothLeService mService = null;
	private Context mContext;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private Handler mHandler = new Handler();
	private Dialog dialog;
	private static final int UN_INITIALIZED = 0;
	/**
	 * Read step reached so far, moving CONN_INITIALIZED, FW_READ, HW_READ, BATTERY_READ, TX_READ;
	 * UN_INITIALIZED means the user has not started setup, so service discovery then reads
	 * nothing.
	 */
	private int mCurStatus = UN_INITIALIZED;
	private String mCurFirmware;
	private static final int CONN_INITIALIZED = 1;
	/**
	 * Static, so the dialog is shared by every instance of this activity; receiver and loader
	 * callbacks update its message only when it is non-null.
	 */
	private static ProgressDialog setupProgressDialog;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor edit;
	private static BLEDeviceDataSource mBLEDeviceDataSource ;
	private Handler toastHandler = new Handler();
	private static final int FW_READ = 2;
	private static final int HW_READ = 3;
	private static final int BATTERY_READ = 4;
	private static final int TX_READ = 5;
	private static final int CONN_PARAMS_SET = 6;
	private String mHWVersion;
	private String mBatteryLevel;
	private String mTxPower;
	private MessageBar mMessageBar;

	private static final int LOADER_DEVICE_REGISTER = 0;
	private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
	private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";

	HashMap<String, Object> map = new HashMap<>();

	/**
	 * Filled with the emergency-call gesture defaults for the key-chain profile and stored as the
	 * value of key "8" in the settings sent to the server.
	 */
	HashMap<String,Object> gesture_8 = new HashMap<>();
	HashMap<String,Object> email_notification = new HashMap<>();


	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Runs on the main thread after onCreate has returned, so bluetoothAdapter,
			// mBluetoothManager and device are already set when used below.
			mService = ((BluetoothLeService.LocalBinder) service).getService();

			if (mService != null){
				// stops the device scanning
				mService.scanLeDevice(false);
				// sets the service handler
				mService.setupGeckoHandler(mHandler);

			}
			// If the peripheral is not already linked, start the connect retry loop straight away,
			// before the user has pressed save.
			BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
			int connectionState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
			if(connectionState != BluetoothProfile.STATE_CONNECTED) {
				mHandler.post(connectionHandler);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Detach this screen's handler from the service before dropping the reference, so the
			// service stops posting to it.
			if (mService != null){
				mService.clearsetupGeckoHandler();
			}
			mService = null;
		}
	};

	/**
	 * Reschedules itself every 4000 ms before each connect attempt, so connect keeps being retried
	 * until ACTION_GATT_CONNECTED removes it; removing any pending copy first keeps only one copy
	 * queued.
	 */
	private Runnable connectionHandler = new Runnable() {
		@Override
		public void run() {
			LogUtils.d("GeckoLog", "SetupGecko :- gatt connectionHandler ");
			mHandler.removeCallbacks(connectionHandler);
			mHandler.postDelayed(connectionHandler, 4000);
			if (mService != null) {
				mService.connect(device);
			}
		}
	};

	/**
	 * Receives the service's broadcasts for the actions in makeGattUpdateIntentFilter and turns
	 * them into UI updates and the next step of the read sequence.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtils.d("GeckoLog","SetupGecko ::- mGattUpdateReceiver "+action);

			if ("com.ixritro.gecko.ACTION_DATA_READ".equals(action)) {
				LogUtils.d("GeckoLog","SetupGecko ::- ACTION_DATA_AVAILABLE ");
				String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
				int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", 0);
				LogUtils.d("GeckoLog", "AddDefaultGecko :- action read " +action+" , uuid: " +uuidStr+ " , status: "+status);

				LogUtils.d("GeckoLog","AddDefaultGecko ::- mGattUpdateReceiver HW version: "+ mHWVersion +" , cur FW: "+ mCurFirmware
						+" , battery level: "+ mBatteryLevel +" , TxPower: "+ mTxPower+" , cur status: "+ mCurStatus);

				// Hands the characteristic value to onCharacteristicsRead, which accepts it only
				// if the UUID matches the step mCurStatus expects.
				onCharacteristicsRead(uuidStr, value);
			}
			else if ("com.ixritro.gecko.ACTION_DATA_NOTIFY".equals(action)) {
				LogUtils.d("GeckoLog","SetupGecko :- ACTION_GATT_NOTIFY ");

				String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");

				if ( uuid.equals( GattInfo.TX_POWER_LEVEL_UUID.toString() ) ) {

				}
			}
			else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
				// On a lost link the badge shows offline, the progress dialog asks the user to
				// shake the gecko, and reconnecting starts again in 3000 ms.
				connectionStateImage.setBackgroundResource(R.drawable.gecko_offline);
				connectionState.setText(getString(R.string.disconnected));
				if (null != setupProgressDialog) {
					setupProgressDialog
							.setMessage(getResources().getString(
									R.string.gecko_disconnected)
									+ " \n "
									+ getString(R.string.please_shake_gecko));
				}
				mHandler.postDelayed(connectionHandler, 3000);
			} else if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
				connectionStateImage.setBackgroundResource(R.drawable.gecko_connected);
				connectionState.setText(getString(R.string.connected));
				if (null != setupProgressDialog) {
					setupProgressDialog
							.setMessage(getResources().getString(
									R.string.connected)
									+ " \n "
									+ getString(R.string.reading_device_info));
				}
				// Connected, so the pending retry is cancelled; reads wait for
				// ACTION_GATT_SERVICES_DISCOVERED.
				mHandler.removeCallbacks(connectionHandler);
			} else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Resumes reading the device information from the current step

				if (mService != null) {
					mService.scanLeDevice(false);

				}
				// Restarts the step that was pending when the link dropped; for example, with
				// mCurStatus at HW_READ the battery read is queued again after 1000 ms.
				if (mCurStatus == CONN_INITIALIZED) {
					mHandler.postDelayed(readFirmwareVersion, 1000);

				} else if(mCurStatus == FW_READ) {
					mHandler.postDelayed(readHardwareVersion, 1000);

				} else if(mCurStatus == HW_READ) {
					mHandler.postDelayed(readBattery, 1000);

				} else if(mCurStatus == BATTERY_READ) {
					mHandler.postDelayed(readTxPower, 1000);

				} else if (mCurStatus != UN_INITIALIZED) {
					// Reached when mCurStatus is TX_READ or CONN_PARAMS_SET, meaning all values
					// have already been read, so only the registration request is sent again.
					deviceRegistration();
				}
			}
		}
	};

	/**
	 * Each read runnable does nothing while the service is unbound; the result comes back later as
	 * an ACTION_DATA_READ broadcast.
	 */
	private Runnable readBattery = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.ReadBatteryLevel();
			}
		}
	};

	private Runnable readFirmwareVersion = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.ReadFirmwareVersion();
			}
		}
	};

	private Runnable readHardwareVersion = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.ReadHardwareVersion();
			}
		}
	};

	private Runnable readTxPower = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.ReadTxPower();
			}
		}
	};

	private Runnable enableNotificationForTxPower = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.enableNotificationForTxPower(true);
			}
		}
	};

	/**
	 * Posted 1000 ms after onCreate; FindMe is called with argument 2.
	 */
	private Runnable findMe = new Runnable() {
		@Override
		public void run() {
			if (mService != null) {
				mService.FindMe(2);
			}
		}
	};

	/**
	 * Binds the service first so the connection can start early, then reads the Intent extras,
	 * wires the views, opens the database and registers the GATT receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_gecko1);
		mContext = this;
        
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// load the parameters from Intent
		Intent intent = getIntent();
		// Requires extras to be present; "profile" defaults to 0 if absent, which matches none of
		// the profile branches below.
		Bundle bundle = intent.getExtras();
		profile_type = bundle.getInt("profile");
		device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");
		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);
		
		LogUtils.d("GeckoLog","SetupGecko :- profile_type "+profile_type+" "+device);

		setup_cancel = (TextView) findViewById(R.id.setup_gecko_connect_cancel_setup);
		connectionState = (TextView) findViewById(R.id.setup_gecko_connection_state);
		connectionStateImage = (ImageView) findViewById(R.id.setup_gecko_connection_state_image);
		save_gecko = (Button) findViewById(R.id.setup_gecko_save_gecko);
		geckoName = (EditText) findViewById(R.id.setup_gecko_name);

		setup_cancel.setOnClickListener(this);
		save_gecko.setOnClickListener(this);

		// initializes the preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Static editor shared by the instance; getDataFromJson and logoutFromAccount replace it
		// with a fresh one before writing.
		edit =preferences.edit();
		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());

		// Checks if the database is operational. If not displays the unable to open message
		try {
			// If opening fails the activity is finished, yet the rest of onCreate still runs
			// during this call.
			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			LogUtils.d("GeckoLog","Unable to open database");
			Toast.makeText(mContext, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
			finish();
		}
		mHandler.postDelayed(findMe, 1000);

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = mBluetoothManager.getAdapter();

		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableBtIntent);
		} 

		// Sets the connection badge once, 500 ms after creation, from the Bluetooth manager's
		// current GATT state for the device.
		mHandler.postDelayed(connectionStateHandler, 500);

		geckoName
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								geckoName.getWindowToken(),
								0);
						// The keyboard is hidden for any editor action, but setup only starts on
						// the Go action with a valid name.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							if (validate()) {
								readDeviceInformation(device);
							}
						}
						// Returning false leaves the event to the default editor handling.
						return false;
					}
				});

		// Registered last, after all views are found, because the receiver writes to
		// connectionState and connectionStateImage.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Only logs the remote device object for the stored address.
		BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
		LogUtils.d("GeckoLog","SetupGecko :- bluetoothDevice "+bluetoothDevice);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Tears down in this order: queued toasts, the progress dialog, the receiver, every runnable
	 * still queued on mHandler (including the self-reposting connectionHandler), then the service
	 * binding.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		toastHandler.removeCallbacksAndMessages(null);

		if (setupProgressDialog != null) {
			setupProgressDialog.dismiss();
		}
		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		// Without this, connectionHandler and the read runnables would keep running against a
		// destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
        unbindService(mServiceConnection);
        if (mService != null){
        	mService.clearsetupGeckoHandler();
        	mService = null;
        }
	}

	/**
	 * Back does not leave directly; it asks through the same confirmation used by the cancel
	 * button.
	 */
	@Override
	public void onBackPressed() {
		showCancelDialog();
	}
	
	/**
	 * Detects the pressed view button
	 * validates the input name
	 * @see View.OnClickListener#onClick(View)
	 */

	public void onClick(View view) {
		// Save starts the read sequence only after validate passes; cancel asks for confirmation.
		switch (view.getId()) {
			case R.id.setup_gecko_save_gecko:
				if (validate()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							geckoName.getWindowToken(),
							0);
					readDeviceInformation(device);
				}
				break;
				
			case R.id.setup_gecko_connect_cancel_setup:
				showCancelDialog();
				break;
		}
	}
	
	/**
	 * Displays cancel setup message to user while clicking cancel button and Exits the App
	 */

	private void showCancelDialog() {

		// Yes ends the whole app process, not just this activity; No only closes the dialog.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.cancel_setup))
			.setMessage(getString(R.string.cancel_setup_message))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {				
					// Exits the app process
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			})
			.show();
	}
	
	/**
	 * Reads device information from the gecko, connecting to it first if needed
	 */

	private void readDeviceInformation(String device) {

		// A new dialog is created on every save; it cannot be dismissed by the user except through
		// its cancel-setup button, which kills the process.
		setupProgressDialog = new ProgressDialog(mContext);
		setupProgressDialog.setMessage(getResources().getString(
				R.string.please_wait));
		setupProgressDialog.setCancelable(false);
		setupProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.cancel_setup),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Exits the app process
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		setupProgressDialog.show();

		// Setting CONN_INITIALIZED here is what makes onCharacteristicsRead accept the firmware
		// value and lets service discovery resume reading.
		mCurStatus = CONN_INITIALIZED;

		BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
		// Already linked: read firmware after 500 ms; otherwise start the retry loop and let
		// ACTION_GATT_SERVICES_DISCOVERED queue the firmware read.
		int connectionState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);

		if(connectionState == BluetoothProfile.STATE_CONNECTED) {
			//Read the Firmware Version from the device
			mHandler.postDelayed(readFirmwareVersion, 500);
		}
		else {
			// Connect to gecko and then read the Firmware Version once it is connected.
			mHandler.post(connectionHandler);
		}
	}
	
	/**
	 * validates the input name and returns boolean value true if there is no error
	 */

	private boolean validate() {
		return UserInputValidation.isName(mContext, (EditText) findViewById(R.id.setup_gecko_name));
	}

	/**
	 * ACTION_DATA_NOTIFY is not added, so the receiver's notify branch is never reached through
	 * this filter.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_READ");
		intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_WRITE");
		return intentFilter;
	}

	/**
	 * One-shot check used at start-up; later badge changes come from the connected and
	 * disconnected broadcasts.
	 */
	private Runnable connectionStateHandler = new Runnable() {
		@Override
		public void run() {

			BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
			int connState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);

			if(connState == BluetoothProfile.STATE_CONNECTED) {
				connectionStateImage.setBackgroundResource(R.drawable.gecko_connected);
				connectionState.setText(getString(R.string.connected));

			}
			else{
				connectionStateImage.setBackgroundResource(R.drawable.gecko_offline);
				connectionState.setText(getString(R.string.disconnected));
			}
		}
	};

	/**
	 * Checks the current status and reads the value from the characteristic
     */

	private void onCharacteristicsRead(String uuidStr, byte[] value) {

		// Extracts the Firmware version
		if (mCurStatus == CONN_INITIALIZED && uuidStr.equals(GattInfo.FIRMWARE_VERSION_UUID.toString()))
		{
            // Firmware text is decoded as UTF-8 and trimmed, then saved to preferences as
            // "FirmwareVersion" in addition to mCurFirmware.
            try {
					mCurFirmware = new String(value, "UTF-8").trim();
					edit.putString("FirmwareVersion", mCurFirmware);
					edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
			LogUtils.d("GeckoLog", "SetupGecko ::- onCharacteristicsRead FW value = "+mCurFirmware);

			// The state advances even if decoding failed, so the sequence continues with a null
			// firmware value.
			mCurStatus = FW_READ;	
			mHandler.postDelayed(readHardwareVersion, 1000);
		}
		else if (mCurStatus == FW_READ && uuidStr.equals(GattInfo.HARDWARE_VERSION_UUID.toString()))
		{
            try {
                    mHWVersion = new String(value, "UTF-8").trim();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.d("GeckoLog", "SetupGecko ::- onCharacteristicsRead HW version = "+mHWVersion);

                mCurStatus = HW_READ;
				mHandler.postDelayed(readBattery, 1000);
		}
		else if (mCurStatus == HW_READ && uuidStr.equals(GattInfo.BATTERY_LEVEL_UUID.toString()))
		{
			try {

				// String.valueOf on a byte gives its signed decimal value, so a first byte of 0xFA
				// is stored as "-6".
				mBatteryLevel = String.valueOf(value[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtils.d("GeckoLog", "SetupGecko ::- onCharacteristicsRead battery level = "+mBatteryLevel);

			mCurStatus = BATTERY_READ;
			mHandler.postDelayed(readTxPower, 1000);
		}
		else if (mCurStatus == BATTERY_READ && uuidStr.equals(GattInfo.TX_POWER_LEVEL_UUID.toString()))
		{
			try {
				// Tx power also keeps only the first byte as a signed number; getDataFromJson maps
				// "0" to level 0 and "-6" to level 1.
				mTxPower = String.valueOf(value[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtils.d("GeckoLog", "SetupGecko ::- onCharacteristicsRead TxPower = "+mTxPower);

			// Last read step; registration follows at once, and a later service discovery resends
			// registration instead of reading again.
			mCurStatus = TX_READ;

			//profile_type = 1 - key - chain
			//profile_type = 2 - motion sensor
			//profile_type = 3 - pill box
			//profile_type = 8 - dslr camera
			//profile_type = 9 - Pet 

			deviceRegistration();
		}
	}

	/**
	 * Creates the loader that registers a new device in the server
	 */

	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle data) {
		// Both URI and params must be present in the args Bundle; otherwise no loader is created
		// and null is returned.
		Uri action;
		Bundle params;
		if (data != null
				&& data.containsKey(ARGS_URI)
				&& data.containsKey(ARGS_PARAMS)) {
			action = data.getParcelable(ARGS_URI);
			params = data.getParcelable(ARGS_PARAMS);
		} else {
			return null;
		}

		// Only LOADER_DEVICE_REGISTER is known; it becomes a POST to the registration URI with the
		// params Bundle built in deviceRegistration.
		switch (id) {
			case LOADER_DEVICE_REGISTER:
				return new RESTLoader(mContext, RESTLoader.HTTPVerb.POST,
						action, params);
			default:
				break;
		}
		return null;
	}

	/**
	 * Handles the server reply: the progress dialog is closed in every case, then the JSON status
	 * decides success, error message or logout.
	 */
	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {

		String json;
		json = data.getData();
		int id = loader.getId();

		if (setupProgressDialog != null && setupProgressDialog.isShowing()) {
			setupProgressDialog.dismiss();
		}
		// Destroying the loader keeps the finished result from being delivered again.
		getSupportLoaderManager().destroyLoader(LOADER_DEVICE_REGISTER);
		try {
			LogUtils.d("GeckoLog"," SetupGecko RESULT  "+json);

			// A null or empty body is treated as a network failure and shown in the message bar.
			if((json != null) && (!json.isEmpty())) {

				JSONObject reply = new JSONObject(json);
				// The JSON status field is used rather than the HTTP status; getInt or getString
				// throws if a field is missing, which skips all handling below.
				int status = reply.getInt("status");
				String message = reply.getString("message");

				// Success writes the profile to the peripheral first, then stores the device and
				// moves to the next screen.
				if(status == 200) {
					switch (id) {
						case LOADER_DEVICE_REGISTER:
							setProfileOnGecko(profile_type);
							getDataFromJson(json);
							break;

						default:
							break;
					}
				}
				else if(status == 404) {
					switch (id) {
						case LOADER_DEVICE_REGISTER:
							showToast(message, status);
							break;

						default:
							break;
					}
				}
				else if(status == 422) {
					switch (id) {
						case LOADER_DEVICE_REGISTER:
							showToast(getString(R.string.device_already_registered),status);
							break;

						default:
							break;
					}
				}
				else if(status == 401) {
					// Any other status besides 200, 404, 422 and 401 is ignored, leaving the user
					// on this screen with the dialog closed.
					sessionExpired();
				}
			}
			else {
				mMessageBar.show(
						getString(R.string.internet_connection_failed),
						" X ");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the Profile Type on the peripheral gecko
	 */

	private void setProfileOnGecko(int profile_type) {
		// Only profiles 1 and 8 are written to the peripheral; other profiles and an unbound
		// service write nothing.
		if (mService != null){
			if(profile_type == 1) {
				// sets the key-chain profile on the peripheral
				mService.writeProfile(1, 0);
			}
			else if(profile_type == 8) {
                mService.writeProfile(8, 0);
			}
		}
	}

	/**
	 * Gets data from the json and sets values to the Device class instance
	 * Checks whether the current firmware version is latest or older version
     * If the firmware version is older then opens the upgrade 1 page
     * Else opens up the home screen
     */

	private void getDataFromJson(String json) {
		// Marks that the user now has a device before parsing, so the flag is set even if parsing
		// later throws.
		edit =preferences.edit();
		edit.putBoolean("hasDevice", true);
		edit.commit();
		Device deviceInstance = Device.getInstance();
		// Access token and user id come from preferences saved at login; user id defaults to 0 if
		// missing.
		String accessToken = preferences.getString("accessToken", null);
		int userId = preferences.getInt("id", 0);
		JSONObject reply;
		try {
			if(json != null) {
				reply = new JSONObject(json);
				JSONObject dataObj = new JSONObject(reply.getString("data"));
				String profile = dataObj.getString("profile");
				String registration_id = dataObj.getString("registration_id");
				String name = dataObj.getString("name");
				String firmwareVersion = dataObj.getString("firmware_version");
				String hardwareVersion = dataObj.getString("hardware_version");
				String image = dataObj.getString("image");
				String settings = dataObj.getString("settings");

				LogUtils.d("GeckoLog","SetupGecko ::- settings "+settings);

				// The settings field holds JSON whose inner objects arrive as quoted strings; for
				// {"8":"{\"a\":1}"} these three steps give {"8":{"a":1}}.
				settings = settings.replaceAll("\"\\{", "\\{");
				settings = settings.replaceAll("\\}\"", "\\}");
				settings = settings.replace("\\", "");

				LogUtils.d("GeckoLog","SetupGecko :: gecko settings "+ settings);

				// Drops the first and last characters, the outer braces, so {"8":{"a":1}} becomes
				// "8":{"a":1}; the replaceAll then removes any remaining brace-quote pair.
				String gecko_settings = settings.substring(1, settings.length() - 1);
				String settings_update = gecko_settings.replaceAll("\\}\"", "\\}");

				LogUtils.d("GeckoLog","SetupGecko :: gecko settings final "+settings_update);

				deviceInstance.setPhoneAlert(0);
                deviceInstance.setSettings(settings_update);
				deviceInstance.setPhoto(image);
				deviceInstance.setBTAddress(registration_id);
				deviceInstance.setFirmWareVersion(firmwareVersion);
				deviceInstance.setHardwareVersion(hardwareVersion);
				// Battery level is the signed decimal text stored by onCharacteristicsRead.
				deviceInstance.setBattery(Integer.valueOf(mBatteryLevel));

				// Any Tx power other than "0" or "-6" leaves the device's Tx power unset here.
				if (mTxPower.equals("0")) {
					deviceInstance.setTxPower(0);
				}
				else if (mTxPower.equals("-6")) {
					deviceInstance.setTxPower(1);
				}
				deviceInstance.setAccessToken(accessToken);
				deviceInstance.setUserName(name);
				deviceInstance.setProfile(profile);
				deviceInstance.setUserId(userId);

				// Any firmware string that differs from the latest_firmware resource, older or
				// newer, sends the user to the upgrade screen.
				if(!firmwareVersion.equals(getString(R.string.latest_firmware))) {
					// Device version is not updated, Add firmware version as latest version
					deviceInstance.setLatestFirmwareVersion(getString(R.string.latest_firmware));
					// addBLEDevice returning 0 is treated as already stored, so the existing row
					// is updated instead.
					if (mBLEDeviceDataSource.addBLEDevice(deviceInstance) == 0) // already stored
						mBLEDeviceDataSource.updateBLDevice(deviceInstance);

					// Display new firmware available page
					Bundle mBundle = new Bundle();
					mBundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
					mBundle.putInt("profile", profile_type);
					Intent i = new Intent(mContext, Upgrade1.class);
					// CLEAR_TASK with NEW_TASK clears the back stack, so back from the upgrade
					// screen cannot return here.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtras(mBundle);
					startActivity(i);
					finish();
				}
				else {
					deviceInstance.setLatestFirmwareVersion(firmwareVersion);
					if (mBLEDeviceDataSource.addBLEDevice(deviceInstance) == 0) // already stored
						mBLEDeviceDataSource.updateBLDevice(deviceInstance);

					// send to HomeScreen class
					startProfileKey(profile);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> arg0) {
		
	}

	/**
	 * Registers the device in the server
     */

	protected void deviceRegistration() {
		// Builds the registration form from the read values, the typed name and profile-specific
		// image and settings, then starts the POST loader.
		Uri action = Uri.parse(ServerApi.DEVICE_REGISTRATION);
		String accessToken = preferences.getString("accessToken", null);
		String emailId = preferences.getString("email", null);

		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("model_no", Constants.MODEL);

		// A missing hardware or firmware value is omitted from this request, and a fresh read of
		// it is queued for 1000 ms later.
		if (mHWVersion != null) {
			params.putString("hardware_version", mHWVersion);
		} else {
			mHandler.postDelayed(readHardwareVersion, 1000);
		}
		if (mCurFirmware != null) {
			params.putString("firmware_version", mCurFirmware);
		} else {
			mHandler.postDelayed(readFirmwareVersion, 1000);
		}
		// The name typed by the user and the Bluetooth address are sent as name and
		// registration_id.
		params.putString("name", geckoName.getText().toString());
		params.putString("registration_id", device);
		params.putString("interface_mode",Constants.INTERFACE_MODEL);

		// Profile numbers other than 1, 2, 3, 8 and 9 send no profile, image or settings.
		if(profile_type == 1){
			gesture_8.put("action", "Emergency Call");
			gesture_8.put("status", "false");
			gesture_8.put("email", emailId);
			try {
				// The setting_key resource must hold a JSON object; the gesture map is added as a
				// JSON string, not a nested object, which is why getDataFromJson removes the
				// quotes around braces.
				JSONObject obj = new JSONObject(getString(R.string.setting_key));
				// If the resource is not valid JSON, the exception is only printed and the request
				// goes out without profile, image or settings.
				obj.put("8", JsonMapConversion.ConvertMapToJson(gesture_8).toString());
				params.putString("profile", "key_chain");
				params.putString("image", Constants.KEY_CHAIN_IMAGE);
				params.putString("settings", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(profile_type == 2) {
			params.putString("profile", "motion");
			params.putString("image", Constants.DOOR_MOTION_IMAGE);
			params.putString("settings", getResources().getString(R.string.setting_motion));
		}
		else if(profile_type == 3) {
			// The pill box settings gain an "Email Notification" entry, off by default, addressed
			// to the email saved in preferences.
			email_notification.put("status", "false");
			email_notification.put("email", emailId);
			try {
				JSONObject obj = new JSONObject(getString(R.string.setting_pillbox));
				obj.put("Email Notification", JsonMapConversion.ConvertMapToJson(email_notification).toString());
				LogUtils.d("GeckoLog","SetupGecko :- obj pill box "+obj.toString());
				params.putString("profile", "pill_box");
				params.putString("image", Constants.PILLBOX);
				params.putString("settings", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(profile_type == 8) {
			params.putString("profile", "dslr_camera");
			params.putString("image", Constants.DSLR_CAMERA);
			// The DSLR camera profile sends an empty settings string.
			params.putString("settings", "");
		}
		else if(profile_type == 9) {
			params.putString("profile", "pet");
			params.putString("image", Constants.PET);
			params.putString("settings", getResources().getString(R.string.setting_pet));
		}
		// The access token is sent as api_key; a rejected token comes back as status 401 and leads
		// to sessionExpired.
		params.putString("api_key", accessToken);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, action);
		args.putParcelable(ARGS_PARAMS, params);
		// restartLoader replaces any earlier registration loader, so a repeated registration sends
		// a new request instead of returning the old result.
		getSupportLoaderManager().restartLoader(LOADER_DEVICE_REGISTER, args, this);
	}
	
	/**
	 * Displays the message for the given status code in the message bar
     */

	public void showToast(String message, int status) {
		// Status 0 shows a network failure text; 404, 422 and 401 show the passed message; other
		// codes show nothing.
		switch (status) {
			case 0:
				ToastMessage(getString(R.string.title_activity_registration),
						getString(R.string.internet_connection_failed));
				break;
			case 404:
				ToastMessage(
						getString(R.string.title_activity_registration),
						message);
				break;
			case 422:
				ToastMessage(
						getString(R.string.title_activity_registration),
						message);
				break;
			case 401:
				ToastMessage(
						getString(R.string.title_activity_registration),
						message);
				break;

			default:
				break;
		}
	}
	
	/**
	 * The title is ignored; only the text is shown in the message bar with an " X " action label.
	 */
	public void ToastMessage(String title, String text) {
		mMessageBar.show(text, " X ");
	}

	@Override
	public void onMessageClick(Parcelable token) {
		
	}

	/**
	 * Starts Homescreen activity and finishes the current activity
     */

	private void startProfileKey(String profile) {
		// Only the device address is passed to the home screen; the profile argument is not used.
		Bundle bundle = new Bundle();
		bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
		LogUtils.d("GeckoLog","StartupGecko ::- startProfileKey starting home screen");
		Intent i = new Intent(mContext, HomeScreen.class);
		// CLEAR_TASK is set without NEW_TASK here, unlike the upgrade and login paths.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtras(bundle);
		startActivity(i);
		finish();
	}
	
	/**
	 * Displays session expired in case of 401 status code or invalid api key code
     */

	public void sessionExpired() {
		// The dialog can be closed by back or an outside touch; only the OK button leads to
		// logout.
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.tag))
			.setMessage(getString(R.string.session_expired))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					logoutFromAccount();
				}
			})
			.show();
	}
	
	/**
	 * Removes the accesstoken, logsout from app by clearing session & preferences
     */

	private void logoutFromAccount() {
			// Closes the active Session and clears its token before local cleanup.
			Session session = Session.getActiveSession();
	        if (session != null && session.isOpened()) {
	            session.closeAndClearTokenInformation();
	            session.close();
	        }
	        // Drops the link to this peripheral and stops scanning so the service holds no
	        // connection after logout.
	        if(mService != null && device != null){
	        	LogUtils.d("GeckoLog", "!Calling disconnect from SetupGecko logoutFromAccount");
				mService.disconnect(device);
			}

			if (mService != null){
				mService.scanLeDevice(false);
			}

			if (mBLEDeviceDataSource != null){
				mBLEDeviceDataSource.deleteLocationHistory();
			}

			// Clears every stored preference, including the access token and the hasDevice flag.
			edit = preferences.edit();
			edit.clear(); 
			edit.commit();
			// finish is called before the login screen starts; CLEAR_TASK with NEW_TASK leaves the
			// login screen as the only activity in the task.
			finish();
			Bundle bundle = new Bundle();
			bundle.putBoolean("fb_session", true);
			Intent i = new Intent(mContext, Login.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(bundle);
			startActivity(i);
	}
}

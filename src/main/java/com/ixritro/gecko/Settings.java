/*
 * Shows and edits the settings of one Bluetooth LE tag, whose address and profile type come from
 * the launching intent's extras. onCreate binds the BLE service, opens the local device database
 * and starts a low-power location client. onStart loads the stored device record, registers a GATT
 * broadcast receiver and schedules runnables that enable or disable the controls by live
 * connection state, then fill them from shared preferences and the record. Range, sensitivity and
 * phone-alert choices stay on screen until StartProfileScreen, which writes them to preferences
 * and to the tag only while the tag is connected. Renaming, removing and reporting the tag as lost
 * are server requests run through loaders keyed by three ids, and onLoadFinished applies each
 * reply. The state these paths share is the preferences, deleteProgressDialog, mService and the
 * disconnectingDevice flag.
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
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.callera.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, loader, message-bar, Play services connection and location
 * listener, so every callback below runs against the fields of this one instance.
 */
public class Settings extends FragmentActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, MessageBar.OnMessageClickListener, GooglePlayServicesClient.ConnectionCallbacks, LocationListener, GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * Request code handed to both Play services recovery paths in onConnectionFailed, the
     * resolution intent and the error dialog.
     */
    private static final int PLAY_SERVICES_REQUEST = 0;
    private LinearLayout settings_back, settings_upgrade_firmware;
    private TextView settings_profile_type, settings_gecko_name, settings_battery_reading, settings_hardware_version,
            settings_firmware_version, settings_bdid, settings_txt_back, settings_register_lost, settings_remove_gecko;
    private ImageView settings_battery_image;
    private CustomAlertDialog alertDialog;
    private ProgressDialog updateNameDialog;
    private Context mContext;
    private Device deviceDb;
    private ToggleButton phoneAlert;
    private Button near, far, low, high, medium;
    private int profile_type;
    private String device;
    /**
     * Bundle keys that carry the request URI and the parameter bundle from deviceNameUpdate,
     * deleteDevice and registerAsLost into onCreateLoader.
     */
    private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
    private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";
    /**
     * Loader ids pick both the HTTP verb in onCreateLoader and the reply branch in onLoadFinished:
     * 1 is DELETE for removal, 2 is POST for a lost report, 3 is PUT for a rename.
     */
    private static final int LOADER_DELETE_DEVICE = 1;
    private static final int LOADER_DEVICE_LOST = 2;
    private static final int LOADER_DEVICE_UPDATE = 3;
    /**
     * One spinner shared by deleteDevice and registerAsLost; it is closed from onLoadFinished, the
     * data-write broadcast, displayDefaultScreen and onDestroy, so every close checks for null
     * first.
     */
    private static ProgressDialog deleteProgressDialog;
    /**
     * Holds the default shared preferences; edit is fetched anew before each group of writes and
     * committed at the end of that group.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor edit;
    /**
     * Carries connectionStateChange and viewStateChange from onStart and the GATT receiver;
     * onDestroy empties its whole queue.
     */
    private Handler handler = new Handler();
    private BluetoothManager mBluetoothManager;
    /**
     * Stays null until mServiceConnection receives the binder. Binding completes asynchronously,
     * so every use in this class checks for null first.
     */
    private BluetoothLeService mService = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private static BLEDeviceDataSource mBLEDeviceDataSource;
    private MessageBar mMessageBar;
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    /**
     * A separate queue for readBattery, enableNotificationForTxPower and displayDefaultScreen; the
     * data-write branch of the receiver cancels displayDefaultScreen from it.
     */
    Handler mHandler = new Handler();
    /**
     * Set after a successful or 404 delete reply. Whichever comes first, the next data-write
     * broadcast or the 3 s displayDefaultScreen, clears it, disconnects and leaves; the other then
     * sees false and does nothing.
     */
    private Boolean disconnectingDevice = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        mContext = this;
        settings_profile_type = (TextView) findViewById(R.id.settings_profile_type);
        settings_txt_back = (TextView) findViewById(R.id.settings_txt_back);
        settings_back = (LinearLayout) findViewById(R.id.settings_back);
        settings_gecko_name = (TextView) findViewById(R.id.settings_gecko_name);
        settings_battery_reading = (TextView) findViewById(R.id.settings_battery_reading);
        settings_hardware_version = (TextView) findViewById(R.id.settings_hardware_version);
        settings_firmware_version = (TextView) findViewById(R.id.settings_firmware_version);
        settings_bdid = (TextView) findViewById(R.id.settings_bdid);
        settings_remove_gecko = (TextView) findViewById(R.id.settings_remove_gecko);
        settings_battery_image = (ImageView) findViewById(R.id.settings_battery_image);
        near = (Button) findViewById(R.id.near);
        far = (Button) findViewById(R.id.far);
        low = (Button) findViewById(R.id.low);
        medium = (Button) findViewById(R.id.medium);
        high = (Button) findViewById(R.id.high);
        phoneAlert = (ToggleButton) findViewById(R.id.settings_alert);
        settings_upgrade_firmware = (LinearLayout) findViewById(R.id.settings_upgrade_firmware);
        settings_register_lost = (TextView) findViewById(R.id.settings_register_lost);

        settings_txt_back.setOnClickListener(this);
        settings_back.setOnClickListener(this);
        settings_remove_gecko.setOnClickListener(this);
        near.setOnClickListener(this);
        far.setOnClickListener(this);
        low.setOnClickListener(this);
        medium.setOnClickListener(this);
        high.setOnClickListener(this);
        settings_upgrade_firmware.setOnClickListener(this);
        settings_register_lost.setOnClickListener(this);
        mMessageBar = new MessageBar(this);
        mMessageBar.setOnClickListener(this);
        phoneAlert.setOnClickListener(this);
        settings_gecko_name.setOnClickListener(this);

        //Bind Bluetooth low energy service
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The binding is
        // released by unbindService in onDestroy, and mService is filled in by mServiceConnection.
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);

        //Get profile type and device address from the intent
        Intent i = getIntent();
        // The intent must carry extras. A missing "profile" reads as 0; no label case in
        // setProfileOnSettingsScreen matches 0, and StartProfileScreen sends 0 to the key chain
        // screen.
        Bundle bundle = i.getExtras();
        profile_type = bundle.getInt("profile");
        device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");

        LogUtils.d("connovate","Settings:- profile_type "+profile_type);
        LogUtils.d("connovate","Settings:- device "+device);

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This sets near or far from the stored TxPower before any database read, so the range
        // buttons show a choice at once; viewStateChange sets them again later.
        changeRangeAppearance();

        mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
        // The data source is an application-wide singleton opened here and closed in onDestroy. If
        // open fails, finish() only schedules the close, so the location client below is still
        // created.
        try {
            mBLEDeviceDataSource.open();
        } catch (Exception e) {
            LogUtils.d("connovate","Unable to open database");
            Toast.makeText(mContext, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
            finish();
        }

        //Location updates at low power
        mLocationClient = new LocationClient(this, this, this);
        // The low-power request is used once the client connects (onConnected). Updates stop after
        // the first fix, and registerAsLost later reads that position through getLastLocation.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        mLocationClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // deviceDb is null when no stored row has this address; the label, name and view updates
        // below check for that before reading it.
        deviceDb = mBLEDeviceDataSource.getBLEDevice(device);
        if (deviceDb != null) {
            settings_profile_type.setText(deviceDb.getProfile());
            // The label first gets the stored profile text, then a fixed name for types 1, 2, 3, 8
            // and 9; any other type keeps the stored text.
            setProfileOnSettingsScreen(profile_type);
        }

        //Bluetooth state
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        // A disabled adapter launches the screen for the custom enable action. The connection
        // checks below still run, and they then report the tag as not connected.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent("com.ixritro.gecko.action.ENABLE_BT");
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);
        }
        // This receiver is registered in onStart and unregistered in onStop.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Register for broadcasts when discovery has finished
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Register for broadcasts when the adapter state changes
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A name saved in preferences takes priority over the user name stored in the database; if
        // neither exists, the label keeps its layout text.
        String geckoName = preferences.getString("GeckoName", null);
        if (geckoName != null) {
            settings_gecko_name.setText(geckoName);
        } else if (deviceDb != null) {
            settings_gecko_name.setText(deviceDb.getUserName());
        }
        // Waits 300 ms, then checks the connection; that runnable posts viewStateChange 500 ms
        // later, so the controls fill about 800 ms after onStart.
        handler.postDelayed(connectionStateChange, 300);

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address, so the intent's address must be well formed.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
        // The battery is read here only if the service is already bound and the tag is connected;
        // otherwise the services-discovered broadcast schedules the same read.
        if (mService != null && bluetoothAdapter.isEnabled() && (mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) {
            mHandler.postDelayed(readBattery, 1000);
        }
    }

    //Connection state callback
    private Runnable connectionStateChange = new Runnable() {
        // Asks BluetoothManager, not the service, for the GATT state of the address. Connected
        // enables the rename label, the alert toggle and all five range and sensitivity buttons;
        // disconnected disables them. Both branches schedule viewStateChange, so values refresh
        // either way.
        @Override
        public void run() {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(Settings.this.device);
            if ((mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) {
                settings_gecko_name.setEnabled(true);
                handler.postDelayed(viewStateChange, 500); //Switch View State Handler
                phoneAlert.setClickable(true);
                near.setClickable(true);
                far.setClickable(true);
                low.setClickable(true);
                medium.setClickable(true);
                high.setClickable(true);
                near.setEnabled(true);
                far.setEnabled(true);
                low.setEnabled(true);
                medium.setEnabled(true);
                high.setEnabled(true);
                // Grey while connected, red while disconnected, matching the click handler, which
                // offers the lost report only for a disconnected tag.
                settings_register_lost.setTextColor(Color.GRAY);
            } else {
                settings_gecko_name.setEnabled(false);
                handler.postDelayed(viewStateChange, 500); //Switch View State Handler
                phoneAlert.setClickable(false);
                near.setClickable(false);
                far.setClickable(false);
                low.setClickable(false);
                medium.setClickable(false);
                high.setClickable(false);
                near.setEnabled(false);
                far.setEnabled(false);
                low.setEnabled(false);
                medium.setEnabled(false);
                high.setEnabled(false);
                settings_register_lost.setTextColor(getResources().getColor(R.color.red_color));
            }
        }
    };

    /**
     * Copies stored settings into the controls. Preferences take priority over the database
     * record, and numbers outside the known codes leave a control as it was.
     */
    private Runnable viewStateChange = new Runnable() {
        @Override
        public void run() {
            LogUtils.d("connovate","Settings:- viewStateChange " + String.valueOf(deviceDb));
            LogUtils.d("connovate","Settings:- viewStateChange firmware " + (deviceDb != null ? deviceDb.getFirmware() : null));
            //Get alert property from preference
            String phonealert = preferences.getString("phoneAlert", null);
            // The preference holds "1" for on and "0" for off as written by onClick and
            // StartProfileScreen; Integer.valueOf throws NumberFormatException for a non-numeric
            // string.
            if (phonealert != null) {
                switch (Integer.valueOf(phonealert)) {
                    case 0:
                        phoneAlert.setChecked(false);
                        break;
                    case 1:
                        phoneAlert.setChecked(true);
                        break;
                }
            } else if (deviceDb != null) {
                switch (deviceDb.getPhoneAlert()) {
                    case 0:
                        phoneAlert.setChecked(false);
                        break;
                    case 1:
                        phoneAlert.setChecked(true);
                        break;
                }
            }

            //Set the range buttons from the TxPower value in preference
            String txPower = preferences.getString("TxPower", "0");
            LogUtils.d("connovate","Settings :- txPower in prefs " + txPower);
            // TxPower is stored as a string code: "1" activates near and "0" activates far. With
            // no stored value, the default "0" selects far.
            if (txPower != null) {
                switch (Integer.valueOf(txPower)) {
                    case 0:
                        far.setActivated(true);
                        near.setActivated(false);
                        break;
                    case 1:
                        near.setActivated(true);
                        far.setActivated(false);
                        break;
                }
            } else {
                LogUtils.d("connovate","Settings :- txPower in db " + deviceDb.getTxPower());
                 //Set the value of the tx power from the db
                if (deviceDb.getTxPower() == 1) {
                    near.setActivated(true);
                    far.setActivated(false);
                } else if (deviceDb.getTxPower() == 0) {
                    far.setActivated(true);
                    near.setActivated(false);
                }
            }
            // The value read back uses the same codes as the save. A missing key defaults to
            // medium. Any other stored number leaves all three buttons as they were.
            int value = preferences.getInt("sensitivity", Constants.SENSITIVITY_MEDIUM);
            if (value == Constants.SENSITIVITY_LOW) {
                low.setActivated(true);
                medium.setActivated(false);
                high.setActivated(false);
            } else if (value == Constants.SENSITIVITY_MEDIUM) {
                low.setActivated(false);
                medium.setActivated(true);
                high.setActivated(false);
            } else if (value == Constants.SENSITIVITY_HIGH) {
                low.setActivated(false);
                medium.setActivated(false);
                high.setActivated(true);
            }

            // Battery, hardware, firmware and address come from the stored record. The battery
            // icon reflects the stored level only while the tag is connected; otherwise it shows
            // the unknown icon.
            if (deviceDb != null && deviceDb.getFirmware().toString() != null) {
                settings_battery_reading.setText(String.valueOf(deviceDb.getBattery()) + "%");
                settings_hardware_version.setText(deviceDb.getHardware());
                settings_firmware_version.setText(deviceDb.getFirmware().toString());
                settings_bdid.setText(deviceDb.getBTAddress());
                //If the device is connected then only show the battery status
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(Settings.this.device);
                if ((mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) {
                    setBatteryStatus(deviceDb.getBattery());
                } else {
                    settings_battery_image.setBackgroundResource(R.drawable.battery_unknown);
                }
            }
        }
    };

    /**
     * Connection and binding are checked again when it runs, because either can change during the
     * 1 s delay. The level arrives later as an ACTION_DATA_READ broadcast, which performAction
     * handles.
     */
    private Runnable readBattery = new Runnable() {
        @Override
        public void run() {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(Settings.this.device);
            if (mService != null && mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                mService.ReadBatteryLevel();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registerReceiver call in onStart; broadcasts sent while the screen is
        // stopped are not seen.
        unregisterReceiver(mGattUpdateReceiver);
    }

    //update name for Gecko...
    private void deviceNameUpdate() {
        // Sends a rename request. The label already holds the new name, set by the rename dialog.
        // Loader 3 sends a PUT; a 200 reply copies the label into the database row, and error
        // replies put back the stored name. The spinner here can be cancelled, unlike the delete
        // spinner.
        updateNameDialog = new ProgressDialog(mContext);
        updateNameDialog.setMessage(getResources().getString(R.string.please_wait));
        updateNameDialog.setCancelable(true);
        updateNameDialog.show();
        //Set Url
        Uri deviceUpdateUri = Uri.parse(ServerApi.DEVICE_UPDATE + device + "/basic.json?");
        // The access token is sent as api_key; it is null when preferences hold no token, as after
        // logoutFromAccount clears them.
        String token = preferences.getString("accessToken", null);
        Bundle params = new Bundle(); //Parameters
        params.putString("suppress_response_codes", "0");
        params.putString("name", settings_gecko_name.getText().toString());
        params.putString("api_key", token);
        params.putString("app_type", "android");
        LogUtils.d("connovate","Profilekey :- device " + device);

        Bundle args = new Bundle(); //Load data
        args.putParcelable(ARGS_URI, deviceUpdateUri);
        args.putParcelable(ARGS_PARAMS, params);
        getSupportLoaderManager().restartLoader(LOADER_DEVICE_UPDATE, args, this);
    }

    /**
     * Undoes onCreate's work in order: pending runnables on handler, the shared spinner, the
     * database, the service binding, then location updates (removed only while the client is
     * connected) and the client itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (deleteProgressDialog != null) {
            deleteProgressDialog.dismiss();
        }
        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.close();
        }
        unbindService(mServiceConnection);

        if (mLocationClient != null) {
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
            }
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; StartProfileScreen then saves the settings if connected
        // and opens the profile screen, and its own finish() call has no further effect.
        super.onBackPressed();
        StartProfileScreen(profile_type);
    }

    // for broadcast receiver
    private static IntentFilter makeGattUpdateIntentFilter() {
        // The receiver acts on these five custom action strings; they must equal the strings the
        // BLE service broadcasts, or updates are silently missed.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_READ");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_WRITE");
        return intentFilter;
    }

    /**
     * Runs on the main thread, so it may touch the views directly. The address extra sent with
     * data reads is passed on to performAction; the write branch uses the screen's own address
     * field instead.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtils.d("connovate","!Settings ::- inside mGattUpdateReceiver " + action);
            if ("com.ixritro.gecko.ACTION_DATA_READ".equals(action)) {
                LogUtils.d("connovate","Settings ::- ACTION_DATA_READ ");
                final String device = intent.getStringExtra("com.ixritro.gecko.EXTRA_ADDRESS");
                final String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
                final byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
                // Only the first byte of the value is used; for a battery reading of 0x4B,
                // performAction receives 75.
                if (value != null) {
                    performAction(device, uuid, value[0]);
                    LogUtils.d("connovate","Settings :- " + device + " UUID " + uuid + " " + value[0]);
                }
            } else if ("com.ixritro.gecko.ACTION_DATA_NOTIFY".equals(action)) {
                LogUtils.d("connovate","Settings :- ACTION_GATT_NOTIFY ");
                final String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
                if (uuid.equals(GattInfo.TX_POWER_LEVEL_UUID.toString())) {
                }
            } else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Blocks input at once, then re-checks after 300 ms through connectionStateChange,
                // which also sets the enabled state and redraws the values.
                settings_gecko_name.setEnabled(false);
                near.setClickable(false);
                far.setClickable(false);
                low.setClickable(false);
                medium.setClickable(false);
                high.setClickable(false);
                handler.postDelayed(connectionStateChange, 300); //Change connection state with delay
            } else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovered services mean the tag is usable: the state refresh runs after 300 ms
                // and the battery read after 1 s.
                settings_gecko_name.setEnabled(true);
                handler.postDelayed(readBattery, 1000);
                handler.postDelayed(connectionStateChange, 300); //Change connection state with delay
            } else if ("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)) {
                // Only matters while a removal is pending. The first write acknowledged after the
                // delete reply, such as the profile write sent in onLoadFinished, disconnects and
                // unbonds the tag and opens the home screen, and the 3 s fallback is cancelled.
                if (disconnectingDevice) {
                    if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                        deleteProgressDialog.dismiss();
                    }
                    disconnectingDevice = false;
                    LogUtils.d("connovate","!Calling disconnect from Settings mGattUpdateReceiver");
                    if (mService != null) {
                        mService.disconnect(device);
                        mService.removeBond(device);
                    }
                    mHandler.removeCallbacks(displayDefaultScreen);
                    Intent i = new Intent(Settings.this, HomeScreen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            }
        }
    };


    //set profile name from the profile type
    private void setProfileOnSettingsScreen(int profile_type) {
        // Types 1, 2, 3, 8 and 9 get fixed English labels; for example, 8 shows "DSLR Camera".
        // Other values leave the text set in onStart.
        LogUtils.d("connovate","Settings:- setProfileOnSettingsScreen method");
        switch (profile_type) {
            case 1:
                settings_profile_type.setText("Key Chain");
                break;
            case 2:
                settings_profile_type.setText("Motion");
                break;
            case 3:
                settings_profile_type.setText("Pill Box");
                break;
            case 8:
                settings_profile_type.setText("DSLR Camera");
                break;
            case 9:
                settings_profile_type.setText("Pet");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_back:
                StartProfileScreen(profile_type);
                break;
            case R.id.settings_gecko_name:
                showChangeNamePopUp();
                break;
            case R.id.settings_profile_type:
                startChooseProfile(device, profile_type, true);
                break;
            case R.id.settings_alert:
                // ToggleButton flips its checked state before calling the listener, so isChecked
                // already shows the new choice. It is saved only while connected, together with
                // the current name; deviceDb changes only in memory here.
                BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(device);
                if ((mBluetoothManager.getConnectionState(btDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) { //check for gecko connectivity before change in state of phone alert
                    edit = preferences.edit();
                    edit.putString("GeckoName", settings_gecko_name.getText().toString());
                    if (phoneAlert.isChecked()) {
                        edit.putString("phoneAlert", "1");
                        deviceDb.setPhoneAlert(1);
                    } else {
                        edit.putString("phoneAlert", "0");
                        deviceDb.setPhoneAlert(0);
                    }
                    edit.commit();
                }
                break;
            case R.id.near:
                // The range and sensitivity buttons only change their activated state. Nothing is
                // saved or sent to the tag until StartProfileScreen reads these states.
                near.setActivated(true);
                far.setActivated(false);
                break;
            case R.id.far:
                far.setActivated(true);
                near.setActivated(false);
                break;
            case R.id.low:
                low.setActivated(true);
                medium.setActivated(false);
                high.setActivated(false);
                break;
            case R.id.medium:
                low.setActivated(false);
                medium.setActivated(true);
                high.setActivated(false);
                break;
            case R.id.high:
                low.setActivated(false);
                medium.setActivated(false);
                high.setActivated(true);
                break;
            case R.id.settings_upgrade_firmware:
                // Opens the firmware upgrade screen with OTASCREEN 2, HomeScreen false and the
                // current profile in a new cleared task. Range and sensitivity choices not yet
                // saved are not written on this path.
                Bundle bundle = new Bundle();
                bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
                bundle.putInt("OTASCREEN", 2);
                bundle.putInt("profile", profile_type);
                bundle.putBoolean("HomeScreen", false);
                Intent i = new Intent(mContext, Upgrade1.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtras(bundle);
                startActivity(i);
                finish();
                break;
            case R.id.settings_remove_gecko:
                RemoveDevice();
                break;
            case R.id.settings_register_lost:
                // A lost report needs network access and a tag whose GATT state is exactly
                // disconnected; any other state makes the link unclickable instead.
                if (InternetStatus.getInstance(mContext).isOnline(mContext)) {
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
                    if ((mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_DISCONNECTED) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.tag))
                                .setMessage(getString(R.string.register_gecko_as_lost))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        registerAsLost();
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        settings_register_lost.setClickable(false);
                    }
                } else {
                    // Offline, both this handler and RemoveDevice show the same custom alert,
                    // built from the internet message and enable-WiFi strings.
                    alertDialog = new CustomAlertDialog(
                            mContext,
                            getResources().getString(R.string.internet_message),
                            getResources().getString(R.string.enable_wifi));
                    alertDialog.buildCustomAlertDialog();
                }

                break;
        }
    }

    private void startChooseProfile(String device, int profileType, boolean changeProfile) {
        // The activity finishes before the next screen starts. The profileType and changeProfile
        // parameters are not used.
        finish();
        Bundle bundle = new Bundle();
        bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
        bundle.putInt("profile", profile_type);
        bundle.putBoolean("changeProfile", true);
        Intent i = new Intent(mContext, SetupGeckoChooseProfile.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(bundle);
        startActivity(i);
    }

    //remove device from the list
    private void RemoveDevice() {
        // Removal needs network access. A first confirmation leads to checkConnectionState, which
        // asks a second time only when the tag is not connected.
        if (InternetStatus.getInstance(mContext).isOnline(mContext)) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.remove_gecko))
                    .setMessage(getString(R.string.do_you_want_to_remove_device))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkConnectionState(device);
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            alertDialog = new CustomAlertDialog(
                    mContext,
                    getResources().getString(R.string.internet_message),
                    getResources().getString(R.string.enable_wifi));
            alertDialog.buildCustomAlertDialog();
        }

    }

    private void checkConnectionState(String device) { //Check connection state of gecko before removing it
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
        // A connected tag goes straight to the server delete. Any other state shows a second
        // dialog whose message refers to removing while disconnected.
        if ((mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) {
            deleteDevice();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.remove_gecko))
                    .setMessage(getString(R.string.do_you_want_to_remove_device_on_disconnection))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDevice();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    //function to change the name of the Gecko
    private void showChangeNamePopUp() {
        // Builds a dialog with an EditText filled with the current name. Save hides the keyboard
        // and, if UserInputValidation accepts the text, puts it in the label and sends the update.
        // Rejected text shows a toast and keeps the old name.
        final EditText input;
        final LinearLayout.LayoutParams lp;
        // The light dialog theme is applied through the wrapper context, so the builder and its
        // views inflate with it whatever the activity theme is.
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        alert.setTitle(R.string.enter_gecko_name);
        LinearLayout layout = new LinearLayout(this);
        float value = getResources().getDimension(R.dimen.pop_up_edit_box_padding);
        // The padding dimension is in pixels as a float and is cut to an int; for example, 16.5
        // becomes 16 on each side.
        layout.setPadding((int) value, (int) value, (int) value, (int) value);
        layout.setGravity(Gravity.CENTER);
        lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        input = new EditText(this);
        layout.addView(input, lp);
        input.setText(settings_gecko_name.getText().toString());
        alert.setView(layout);

        alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                if (validate(input)) {
                    String value = input.getText().toString();
                    settings_gecko_name.setText(value);
                    deviceNameUpdate();
                } else {
                    Toast.makeText(mContext, R.string.message_for_name, Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        alert.show();
    }

    //valid Name
    private boolean validate(EditText editText) {
        // All name rules live in UserInputValidation.isName, which receives the context and the
        // EditText itself.
        return UserInputValidation.isName(mContext, editText);
    }

    /**
     * The non-cancelable spinner keeps the user on this screen until a reply or the removal path
     * closes it. Loader 1 sends a DELETE carrying the address as registration_id; onLoadFinished
     * treats both 200 and 404 as removed.
     */
    private void deleteDevice() { //Delete device on the server
        deleteProgressDialog = new ProgressDialog(mContext);
        deleteProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        deleteProgressDialog.setCancelable(false);
        deleteProgressDialog.show();
        // The URL is DEVICE_DELETE followed by the address and ".json?"; the parameters are handed
        // to RESTLoader as a separate bundle.
        Uri deleteDeviceUri = Uri.parse(ServerApi.DEVICE_DELETE + device + ".json?");
        String token = preferences.getString("accessToken", null);
        Bundle params = new Bundle(); //Parameters
        params.putString("suppress_response_codes", "0");
        params.putString("registration_id", device);
        params.putString("api_key", token);
        LogUtils.d("connovate","Settings :- device " + device);

        // Load data
        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, deleteDeviceUri);
        args.putParcelable(ARGS_PARAMS, params);
        getSupportLoaderManager().restartLoader(LOADER_DELETE_DEVICE, args, this);
    }


    //register Gecko as Lost
    private void registerAsLost() { // register device as lost
        deleteProgressDialog = new ProgressDialog(mContext);
        deleteProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        deleteProgressDialog.setCancelable(false);
        deleteProgressDialog.show();
        // The coordinates stay 0.0, 0.0 when the location client is not connected or has no last
        // known fix.
        double latitude = 0.0;
        double longitude = 0.0;
        if (mLocationClient.isConnected()) {
            Location loc = mLocationClient.getLastLocation();
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            }
        }
        /* Set Url */
        Uri lostDeviceUri = Uri.parse(ServerApi.DEVICE_LOST + device + "/lost.json?");
        // Key names are sent as written, including "lattitude"; the reply is read with the
        // matching "lost_lattitude" in registeredLostDevice.
        String token = preferences.getString("accessToken", null);
        /* Parameters */
        Bundle params = new Bundle();
        params.putString("suppress_response_codes", "0");
        params.putDouble("lattitude", latitude);
        params.putDouble("longitude", longitude);
        params.putString("registration_id", device);
        params.putString("api_key", token);
        LogUtils.d("connovate","Settings :- device " + device);
        /* Load data */
        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, lostDeviceUri);
        args.putParcelable(ARGS_PARAMS, params);
        getSupportLoaderManager().restartLoader(LOADER_DEVICE_LOST, args, this);
    }

    /**
     * Used by the back button and the back link. It saves name, range, alert and sensitivity only
     * when connected, sends sensitivity and TX power to the bound service, and then opens the
     * profile screen in a new cleared task.
     */
    private void StartProfileScreen(int profile_type) { //Start profile screen when leaving settings
        Intent i = null;
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
        if ((mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) { //only save changes in preference if gecko is connected
            edit = preferences.edit();
            edit.putString("GeckoName", settings_gecko_name.getText().toString());
            // Same codes that viewStateChange reads: near stores "1" and far stores "0". If
            // neither is activated, the stored value is kept.
            if (near.isActivated()) {
                edit.putString("TxPower", "1");
            } else if (far.isActivated()) {
                edit.putString("TxPower", "0");
            }
            if (phoneAlert.isChecked()) {
                edit.putString("phoneAlert", "1");
            } else {
                edit.putString("phoneAlert", "0");
            }

            // Low is kept when no button is activated.
            int sensitivityValue = Constants.SENSITIVITY_LOW;
            if (low.isActivated()) {
                sensitivityValue = Constants.SENSITIVITY_LOW;
            } else if (medium.isActivated()) {
                sensitivityValue = Constants.SENSITIVITY_MEDIUM;
            } else if (high.isActivated()) {
                sensitivityValue = Constants.SENSITIVITY_HIGH;
            }

            // Stored as an int and read with getInt in viewStateChange, using the same Constants
            // codes.
            edit.putInt("sensitivity", sensitivityValue);
            edit.commit();

            if (mService != null) {
                // Sensitivity is written before the TX power, and both only when the service is
                // bound.
                mService.writeSensitivity(sensitivityValue);
                // The tag's TX power level in dBm: -6 for near, 0 for far.
                if (near.isActivated() || far.isActivated()) {
                    mService.WriteTxPower(near.isActivated() ? -6 : 0);
                }
            }

        }
        // finish() only schedules the close, so the bundle and the new activity below are still
        // built and started.
        finish();
        Bundle bundle = new Bundle();
        bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
        // Profile type 8 returns to the camera's screen, every other type to the key chain's.
        switch (profile_type) {
            case 1:
            default:
                bundle.putInt("profile", 1);
                i = new Intent(mContext, ProfileKey.class);
                break;
            case 8:
                bundle.putInt("profile", 8);
                i = new Intent(mContext, ProfileCamera.class);
                break;

        }
        // For example, profile 2 (Motion) opens ProfileKey with profile 1 in the bundle, while
        // profile 8 opens ProfileCamera with profile 8.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Saves name, range and phone alert like StartProfileScreen when connected, but not
     * sensitivity, and sends nothing to the tag. It then always opens ProfileKey with profile 1
     * and finishes after starting it.
     */
    private void startProfileKeyScreen() {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
        if ((mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) { //only save changes in preference if gecko is connected
            edit = preferences.edit();
            edit.putString("GeckoName", settings_gecko_name.getText().toString());
            if (near.isActivated()) {
                edit.putString("TxPower", "1");
            } else if (far.isActivated()) {
                edit.putString("TxPower", "0");
            }
            if (phoneAlert.isChecked()) {
                edit.putString("phoneAlert", "1");
            } else {
                edit.putString("phoneAlert", "0");
            }
            edit.commit();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("profile", 1);
        bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
        Intent i = new Intent(mContext, ProfileKey.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(bundle);
        startActivity(i);
        finish();
    }


    @Override
    public Loader<RESTLoader.RESTResponse> onCreateLoader(int i, Bundle bundle) { //OnLoader Created
        // Returns a RESTLoader whose verb follows the id, for example LOADER_DEVICE_LOST gives
        // POST. It returns null when args lack either key or the id is not one of the three.
        if (bundle != null && bundle.containsKey(ARGS_URI) && bundle.containsKey(ARGS_PARAMS)) {
            Uri action = bundle.getParcelable(ARGS_URI);
            Bundle params = bundle.getParcelable(ARGS_PARAMS);
            switch (i) {
                case LOADER_DELETE_DEVICE:
                    return new RESTLoader(mContext, RESTLoader.HTTPVerb.DELETE, action, params);
                case LOADER_DEVICE_LOST:
                    return new RESTLoader(mContext, RESTLoader.HTTPVerb.POST, action, params);
                case LOADER_DEVICE_UPDATE:
                    return new RESTLoader(mContext, RESTLoader.HTTPVerb.PUT, action, params);
            }
        }
        return null;

    }

    @Override
    public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
        // Each reply is a JSON body with "status" and "message"; a null body means the request
        // itself failed. The 200 and 404 branches destroy their own loader so it does not deliver
        // the same result again.
        String json = data.getData(); //OnLoader Finished
        final int id = loader.getId();
        // The lost report's spinner closes on every answer, whether the report succeeded or not.
        if (id == LOADER_DEVICE_LOST && deleteProgressDialog != null && deleteProgressDialog.isShowing())
            deleteProgressDialog.dismiss();
        try {
            JSONObject reply;
            int status;
            String message;
            LogUtils.d("connovate"," Settings RESULT  " + json);
            // getInt and getString throw JSONException when "status" or "message" is missing; the
            // catch at the end only closes the delete spinner.
            if (json != null) {
                reply = new JSONObject(json);
                status = reply.getInt("status");
                message = reply.getString("message");
                if (status == 200) {
                    switch (id) {
                        // Writes profile values 10 and 0 to the tag when bound, which produces the
                        // data-write broadcast the receiver waits for. It then clears the
                        // device-related preferences and deletes the stored device and location
                        // history.
                        case LOADER_DELETE_DEVICE:
                            getSupportLoaderManager().destroyLoader(LOADER_DELETE_DEVICE);
                            if (mService != null) {
                                mService.writeProfile(10, 0);
                            }
                            edit = preferences.edit();
                            edit.putBoolean("hasDevice", false);
                            edit.remove("FirmwareVersion");
                            edit.remove("GeckoName");
                            edit.remove("phoneAlert");
                            edit.remove("show_HID_help");
                            edit.commit();
                            // The value is read only as a check; a missing "data" key throws here
                            // and skips the database cleanup, flag and fallback below.
                            reply.getString("data");
                            if (mBLEDeviceDataSource != null) { //Remove device from db
                                mBLEDeviceDataSource.deleteDevice(Settings.this.device);
                                mBLEDeviceDataSource.deleteLocationHistory();
                            }
                            // Arms both exits: the next data-write broadcast, or
                            // displayDefaultScreen after 3000 ms if no write is acknowledged.
                            disconnectingDevice = true;
                            mHandler.postDelayed(displayDefaultScreen, 3000); // handler to start home screen and disconnect from the device
                            LogUtils.d("connovate","Settings ::- onLoadFinished successful delete device starting home screen");

                            break;
                        case LOADER_DEVICE_LOST:
                            getSupportLoaderManager().destroyLoader(LOADER_DEVICE_LOST);
                            // The "data" field holds JSON text and is parsed a second time; its
                            // "status" string is shown in the message bar, and
                            // registeredLostDevice parses the whole reply again.
                            JSONObject dataResult = new JSONObject(reply.getString("data"));
                            String statusmsg = dataResult.getString("status");
                            ToastMessageForNetConnectivity(getString(R.string.title), statusmsg);
                            registeredLostDevice(json);
                            break;
                        case LOADER_DEVICE_UPDATE:
                            getSupportLoaderManager().destroyLoader(LOADER_DEVICE_UPDATE);
                            // Only a 200 reply stores the new name in the database row; the label
                            // already shows it.
                            if (deviceDb != null) {
                                deviceDb.setUserName(settings_gecko_name.getText().toString());
                                mBLEDeviceDataSource.updateBLDevice(deviceDb);
                            }
                            if (updateNameDialog != null && updateNameDialog.isShowing())
                                updateNameDialog.dismiss();
                            break;
                    }
                } else if (status == 404) {
                    // A 404 on delete runs the same local cleanup as success, without reading
                    // "data". A 404 for the other two loaders matches no case and changes nothing.
                    switch (id) {
                        case LOADER_DELETE_DEVICE:
                            if (mService != null) {
                                mService.writeProfile(10, 0);
                            }
                            getSupportLoaderManager().destroyLoader(LOADER_DELETE_DEVICE);
                            edit = preferences.edit();
                            edit.putBoolean("hasDevice", false);
                            edit.remove("FirmwareVersion");
                            edit.remove("GeckoName");
                            edit.remove("phoneAlert");
                            edit.remove("show_HID_help");
                            edit.commit();
                            if (mBLEDeviceDataSource != null) { // Remove data from database
                                mBLEDeviceDataSource.deleteDevice(Settings.this.device);
                                mBLEDeviceDataSource.deleteLocationHistory();
                            }
                            disconnectingDevice = true;
                            mHandler.postDelayed(displayDefaultScreen, 3000); // handler to start home screen and disconnect from the device
                            LogUtils.d("connovate","Settings ::- onLoadFinished failed delete device home screen");
                            break;
                    }
                } else if (status == 401) { //Relogin
                    // 401 closes the rename spinner, restores the stored name and asks the user to
                    // log in again.
                    if (updateNameDialog != null && updateNameDialog.isShowing())
                        updateNameDialog.dismiss();
                    if (deviceDb != null) {
                        settings_gecko_name.setText(deviceDb.getUserName()); //Set device default name in case of 401 error
                    }
                    sessionExpired();
                } else {
                    if (updateNameDialog != null && updateNameDialog.isShowing())
                        updateNameDialog.dismiss();
                    if (deleteProgressDialog != null && deleteProgressDialog.isShowing())
                        deleteProgressDialog.dismiss();
                    if (deviceDb != null) {
                        settings_gecko_name.setText(deviceDb.getUserName()); //Set device default name in case of error
                    }
                    ToastMessageForNetConnectivity(getString(R.string.title), message);
                }
            } else {
                // A null body closes both spinners, restores the stored name and destroys all
                // three loaders, whichever one this reply came from.
                if (updateNameDialog != null && updateNameDialog.isShowing())
                    updateNameDialog.dismiss();
                if (deleteProgressDialog != null && deleteProgressDialog.isShowing())
                    deleteProgressDialog.dismiss();
                if (deviceDb != null) {
                    settings_gecko_name.setText(deviceDb.getUserName()); //Set device default name in case of Null
                }
                getSupportLoaderManager().destroyLoader(LOADER_DELETE_DEVICE);
                getSupportLoaderManager().destroyLoader(LOADER_DEVICE_LOST);
                getSupportLoaderManager().destroyLoader(LOADER_DEVICE_UPDATE);
                ToastMessageForNetConnectivity(getString(R.string.title), getString(R.string.internet_connection_failed));
            }
        } catch (JSONException e) {
            // Parse errors are printed, and only the shared spinner is closed; the rename spinner
            // stays as it was.
            e.printStackTrace();
            if (deleteProgressDialog != null && deleteProgressDialog.isShowing())
                deleteProgressDialog.dismiss();
        }
    }

    /**
     * Offers only a Yes button on a non-cancelable dialog; Yes kills the app's own process through
     * its pid.
     */
    private void showDisableBleDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.restart_app))
                .setMessage(getString(R.string.restart_bt_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).show();
    }

    /**
     * Copies registration_id and the lost coordinates from the nested "data" JSON into the
     * DeviceLostFound singleton, then stores it in the local database. A missing field stops the
     * copy partway and is only printed.
     */
    private void registeredLostDevice(String json) {
        DeviceLostFound deviceLost = DeviceLostFound.getInstance();
        try {
            JSONObject reply = new JSONObject(json);
            JSONObject dataObj = new JSONObject(reply.getString("data"));
            deviceLost.setDeviceId(dataObj.getString("registration_id"));
            deviceLost.setLostLatitude(dataObj.getDouble("lost_lattitude"));
            deviceLost.setLostLongitutde(dataObj.getDouble("lost_longitude"));
            if (mBLEDeviceDataSource != null) {
                mBLEDeviceDataSource.addLostDevice(deviceLost); //Store the lost device in the local database
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<RESTLoader.RESTResponse> restResponseLoader) {
    }

    /**
     * Same connection check as connectionStateChange, but it changes only the name, alert and
     * near/far controls; the sensitivity buttons and the lost-link colour stay as they are.
     */
    public void getConnectionState(String device) {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
        if ((mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT)) == BluetoothProfile.STATE_CONNECTED) {
            settings_gecko_name.setEnabled(true);
            handler.postDelayed(viewStateChange, 500); //Switch View State Handler
            phoneAlert.setClickable(true);
            near.setClickable(true);
            far.setClickable(true);
            near.setEnabled(true);
            far.setEnabled(true);
        } else {
            settings_gecko_name.setEnabled(false);
            handler.postDelayed(viewStateChange, 500); //Switch View State Handler
            phoneAlert.setClickable(false);
            near.setClickable(false);
            far.setClickable(false);
            near.setEnabled(false);
            far.setEnabled(false);
        }
    }

    /**
     * Any stored value other than "0" activates near; for example, "2" gives near here, while
     * viewStateChange leaves both buttons unchanged for it.
     */
    private void changeRangeAppearance() {
        String txPower = preferences.getString("TxPower", "0");
        if ("0".equals(txPower)) {
            far.setActivated(true);
            near.setActivated(false);
        } else {
            near.setActivated(true);
            far.setActivated(false);
        }
    }

    /**
     * Picks the icon by range: 90 and up full; 70 to 89 battery_80; 50 to 70 battery_60, so
     * exactly 70 gives battery_60; 30 to 50 battery_40; 10 to 30 battery_20; 10 or below
     * battery_10. Because the last range is tested first, 0 also gives battery_10.
     */
    public void setBatteryStatus(int batteryLevel) { //change the battery image depending upon the battery percentage
        if (batteryLevel >= 90) {
            settings_battery_image.setImageResource(R.drawable.battery_100);
        } else if ((batteryLevel >= 70) && batteryLevel < 90) {
            settings_battery_image.setBackgroundResource(R.drawable.battery_80);
        } else if ((batteryLevel >= 50) && batteryLevel <= 70) {
            settings_battery_image.setBackgroundResource(R.drawable.battery_60);
        } else if ((batteryLevel >= 30) && (batteryLevel <= 50)) {
            settings_battery_image.setBackgroundResource(R.drawable.battery_40);
        } else if ((batteryLevel >= 10) && (batteryLevel <= 30)) {
            settings_battery_image.setBackgroundResource(R.drawable.battery_20);
        } else if (batteryLevel <= 10) {
            settings_battery_image.setBackgroundResource(R.drawable.battery_10);
        } else if (batteryLevel == 0) {
            settings_battery_image.setBackgroundResource(R.drawable.battery_unknown);
        }
    }

    //perform these actions on the data read from the ble peripheral
    private void performAction(String device, String uuid, byte value) {

        // Only battery-level reads are handled. The byte updates the icon, the percent text, the
        // in-memory record and its database row, then TX power notifications are enabled 1 s
        // later.
        if (uuid.equals(GattInfo.BATTERY_LEVEL_UUID.toString())) {
            setBatteryStatus(value);
            settings_battery_reading.setText(value + "%");
            deviceDb.setBattery(value);
            mBLEDeviceDataSource.updateBLDevice(deviceDb);
            mHandler.postDelayed(enableNotificationForTxPower, 1000);
        }
    }

    // to display the No network connectivity message
    public void ToastMessageForNetConnectivity(String title, String message) {
        // Only the message is shown in the message bar, with " X " as its action text; the title
        // argument is not displayed.
        mMessageBar.show(message, " X ");
    }

    /**
     * The dialog offers only OK, and OK always leads to a full logout.
     */
    public void sessionExpired() { //session expired
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tag))
                .setMessage(getString(R.string.session_expired))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logoutFromAccount();
                    }
                })
                .show();
    }

    /**
     * Closes an open Session and clears its token, disconnects the tag, stops scanning and deletes
     * location history. It then clears every preference and opens Login in a new cleared task with
     * fb_session set.
     */
    private void logoutFromAccount() { //Log out from the account
        Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened()) {
                session.closeAndClearTokenInformation();
                session.close();
            }
        }
        if (mService != null && device != null) {
            LogUtils.d("connovate","!Calling disconnect from Settings logoutFromAccount");
            mService.disconnect(device);
        }
        if (mService != null) {
            mService.scanLeDevice(false);
        }
        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.deleteLocationHistory();
        }
        edit = preferences.edit();
        // clear() removes every key, including the access token and saved tag settings, not only
        // the keys this screen writes.
        edit.clear();
        edit.commit();
        finish();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fb_session", true);
        Intent intent = new Intent(mContext, Login.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /*Runnable to disconnect from the removed device and return to the home screen*/
    private Runnable displayDefaultScreen = new Runnable() {
        @Override
        public void run() {
            // If the data-write broadcast already handled the removal, the flag is false and this
            // run does nothing.
            if (disconnectingDevice) {
                if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
                    deleteProgressDialog.dismiss();
                }
                disconnectingDevice = false;
                LogUtils.d("connovate","!Calling disconnect from Settings displayDefaultScreen");
                if (mService != null) {
                    mService.disconnect(device);
                    mService.removeBond(device);
                }
                Intent i = new Intent(Settings.this, HomeScreen.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }
    };

    /**
     * Posted 1 s after each battery reading, and it runs only while the service is bound.
     */
    private Runnable enableNotificationForTxPower = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                mService.enableNotificationForTxPower(true);
            }
        }
    };

    @Override
    public void onMessageClick(Parcelable token) {

    }

    //Resolve Google Play services connection failure
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(
                        this,
                        PLAY_SERVICES_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            // Without a resolution, the Play services error dialog is wrapped in
            // ErrorDialogFragment so that the support fragment manager shows and dismisses it.
            int errorCode = result.getErrorCode();
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, PLAY_SERVICES_REQUEST);
            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(getSupportFragmentManager(), "Location Updates");
            }
        }
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates can be requested only after the client connects; onConnected is the first point
        // where that is allowed.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix ends the updates; the fix is not kept here, and registerAsLost reads
        // getLastLocation instead.
        mLocationClient.removeLocationUpdates(this);
    }

    /**
     * Wraps a ready-made Dialog so a DialogFragment can show it. setDialog must be called before
     * show, since onCreateDialog returns whatever was set, or null.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        public ErrorDialogFragment() {
            super();
        }

        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    //Bluetooth LE service binding
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // The cast to LocalBinder only holds for a service running in this app's own process.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((BluetoothLeService.LocalBinder) rawBinder).getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away; clearing the field makes the null checks
            // skip service calls until it reconnects.
            mService = null;
        }
    };
}

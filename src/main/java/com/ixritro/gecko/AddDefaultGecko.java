/*
 * Runs the setup screen for one BLE tag whose address arrives in the "address" extra. It reads the
 * tag's firmware, hardware, battery and sensitivity characteristics one at a time, registers the
 * tag with the server and stores the reply locally. Control moves through broadcasts from the
 * bound BluetoothLeService: mGattUpdateReceiver advances mCurStatus from CONN_INITIALIZED to
 * TX_READ, posting each read on mHandler a second after the previous answer, and a dropped link
 * reposts connectionHandler so the sequence resumes where mCurStatus stopped. deviceRegistration
 * starts a RESTLoader POST whose reply onLoadFinished hands to getDataFromJson; a stored tag leads
 * to a profile write, and a successful alert-configuration write opens ChangeGeckoName. Failed
 * replies, Bluetooth switching off or the abortSetup timer end in cancelSetup.
 */
package com.ixritro.gecko;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.callera.util.LogUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDefaultGecko extends FragmentActivity implements LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, View.OnClickListener { 
    /**
     * Progress states kept in mCurStatus, in the order setup reaches them. Each value means that
     * the named read has finished, so after a reconnect the number tells which characteristic to
     * read next.
     */
    private static final int CONN_INITIALIZED = 0;
    private static final int FW_READ = 1;
    private static final int HW_READ = 2;
    private static final int BATTERY_READ = 3;
    private static final int TX_READ = 4;
    private static final int LOADER_DEVICE_REGISTER = 0;

    /**
     * Limit handed to mService.waitIdle after the connection-parameter write; a false result there
     * schedules a disconnect, just as a failed write does.
     */
    private static final int GATT_WRITE_TIMEOUT = 300;

    /**
     * Once set, ACTION_DATA_READ results are ignored and the next services-discovered broadcast
     * goes straight to deviceRegistration.
     */
    private final static int CONN_PARAMS_SET = 5;

    /**
     * Bundle keys under which deviceRegistration hands the endpoint Uri and the request parameters
     * to onCreateLoader.
     */
    private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
    private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";

    private ProgressBar mProgressBar;
    private TextView mProgressText, mHelperText, mStateText;
    private ImageView mWaveSpinnerImageView;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;
    private BluetoothLeService mService = null;
    private Handler mHandler = new Handler();
    /**
     * mAddress is used for connecting, as the registration_id sent to the server and for the local
     * lookup after registration. The other four stay null until onCharacteristicsRead fills them.
     */
    private String mAddress, mBatteryLevel, mHWVersion, mCurFirmware, mTxPower;

    private MessageBar mMessageBar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor edit;
    private BLEDeviceDataSource mBLEDeviceDataSource;

    /**
     * Read and written by the receivers, the runnables and the loader callbacks. All of these run
     * on the main thread, because mHandler is created there and the receivers are registered
     * without a handler, so no locking is used.
     */
    private int mCurStatus = CONN_INITIALIZED;

    /**
     * Settings entry for gesture "8". deviceRegistration rewrites the same three keys on every
     * call, so repeated registrations never grow the map.
     */
    HashMap<String, Object> gesture_8 = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_default_gecko);

        Intent intent = getIntent();
        mAddress = intent.getStringExtra("address");
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // LightingColorFilter ignores alpha and computes colour*mul + add per channel. With mul
        // RGB 0x000000 and add 0xFFFFFF, every channel becomes 0*c + 255, so the spinner is drawn
        // white.
        mProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFFFF));

        mHelperText = (TextView) findViewById(R.id.gecko_helper);
        mStateText = (TextView) findViewById(R.id.gecko_state);

        mWaveSpinnerImageView = (ImageView) findViewById(R.id.img_wave_spinner);
        mWaveSpinnerImageView.setBackgroundResource(R.drawable.wave_spinner);
        AnimationDrawable waveSpinnerAnimation = (AnimationDrawable) mWaveSpinnerImageView.getBackground();
        waveSpinnerAnimation.start();

        findViewById(R.id.cancel_setup).setOnClickListener(this);

        mMessageBar = new MessageBar(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = preferences.edit();

        mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());

        try {
            // finish() does not stop the rest of onCreate. On failure the receivers are still
            // registered and the service is still bound, and onDestroy later undoes both.
            mBLEDeviceDataSource.open();
        } catch (Exception exception) {
            LogUtils.d("connovate", "Unable to open database");
            Toast.makeText(this, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
            finish();
        }

        // Both receivers are registered before the service is bound. GATT broadcasts can only
        // start after connectionHandler calls connect.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Register for system Bluetooth events
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Initializes a Bluetooth adapter. For API level 18 and above, get a
        // reference to
        // BluetoothAdapter through BluetoothManager.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();

        // The enable request does not pause setup. If Bluetooth later reports STATE_OFF, mReceiver
        // cancels the setup.
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);
        }

        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        // First connection attempt, one second later. If the service has not bound by then,
        // mService is null and this attempt does nothing.
        mHandler.postDelayed(connectionHandler, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtils.d("connovate", "AddDefaultGecko :- onDestroy function called ");

        // The null checks are needed because cancelSetup unregisters both receivers and nulls
        // them. Unregistering a receiver twice throws IllegalArgumentException.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        if (mHandler != null) {
            // Drops every pending runnable, including the three-minute abortSetup, so nothing
            // touches views or the service after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.close();
        }

        if (mService != null) {
            // Stops the service from posting to this activity's handler before the binding is
            // released.
            mService.clearsetupGeckoHandler();
        }

        unbindService(mServiceConnection);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks for confirmation first.
        showCancelDialog();
    }

    private Runnable findMe = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                mService.FindMe(2);
            }
        }
    };

    // cancel registration
    private Runnable abortSetup = new Runnable() {

        @Override
        public void run() {
            // Posted for three minutes once the service binds. Only cancelSetup and onDestroy
            // remove it, so it keeps running through registration as well.
            cancelSetup(true);
        }
    };

    /**
     * Leaves the activity open and shows the failure text. The user then exits through the cancel
     * button or Back. Every call shown passes true.
     */
    private void cancelSetup(boolean toast) {
        LogUtils.d("connovate", "AddDefaultGecko :- cancelling the Gecko setup process");

        // Clears pending reads, reconnects and disconnects, so no step of the setup can resume
        // after cancelling.
        mHandler.removeCallbacksAndMessages(null);

        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
            // Nulling the receivers lets onDestroy skip a second unregister.
            mGattUpdateReceiver = null;
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mHelperText.setText(R.string.setup_failed_try_again);
        mProgressText.setVisibility(View.INVISIBLE);
        mStateText.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        if (toast)
            ToastMessage(getString(R.string.title_activity_registration), getString(R.string.setup_failed_try_again));
    }

    private void showCancelDialog() {
        // The dialog cannot be dismissed by tapping outside it. "Yes" returns to HomeScreen and
        // finishes this screen. "No" does nothing, so the setup carries on.
        new AlertDialog.Builder(this).setTitle(getString(R.string.cancel_setup))
                .setMessage(getString(R.string.cancel_setup_message)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(AddDefaultGecko.this, HomeScreen.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_setup:
            showCancelDialog();
            break;
        case R.id.progress_text:
            Intent intent = new Intent(AddDefaultGecko.this, HomeScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            break;
        }
    }

    private Runnable setConnectionparams = new Runnable() {

        @Override
        public void run() {
            mCurStatus = CONN_PARAMS_SET;
            setNormalConnParams();
        }
    };

    /**
     * Each read runnable only starts a request. The value arrives later as an ACTION_DATA_READ
     * broadcast and goes to onCharacteristicsRead, and the returned boolean is only logged.
     */
    private Runnable readFirmwareVersion = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                boolean status = mService.ReadFirmwareVersion();
                LogUtils.d("connovate", "AddDefaultGecko ::- reading FW version status: " + status);
            }
        }
    };

    private Runnable readHardwareVersion = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                boolean status = mService.ReadHardwareVersion();
                LogUtils.d("connovate", "AddDefaultGecko ::- reading HW version status: " + status);
            }
        }
    };

    private Runnable readTxPower = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                boolean status = mService.ReadTxPower();
                LogUtils.d("connovate", "AddDefaultGecko ::- reading TxPower status: " + status);
            }
        }
    };

    private Runnable readSensitivity = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                boolean status = mService.ReadSensitivity();
                LogUtils.d("connovate", "AddDefaultGecko ::- reading readSensitivity status: " + status);
            }
        }
    };

    private Runnable readBattery = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                boolean status = mService.ReadBatteryLevel();
                LogUtils.d("connovate", "AddDefaultGecko ::- reading Battery status: " + status);
            }
        }
    };

    /**
     * Drives the whole setup. Each service broadcast either moves the read sequence on, retries
     * the connection or ends the screen.
     */
    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            LogUtils.d("connovate", "AddDefaultGecko ::- mGattUpdateReceiver, action: " + action + " , cur status: "
                    + mCurStatus);

            if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
                // A link is up, so queued connection retries and disconnects are dropped.
                mHandler.removeCallbacks(connectionHandler);
                mHandler.removeCallbacks(disConnectionHandler);
                if (mService != null) {
                    // The handler is handed to the service on every connection, not only when the
                    // service binds.
                    mService.setupGeckoHandler(mHandler);
                }

                if (mService != null) {
                    // The tag is reached directly by address, so any running scan is stopped.
                    mService.scanLeDevice(false);
                }
            }

            else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
                // mCurStatus is not reset here. Removing both runnables before reposting keeps at
                // most one connection attempt queued, one second away.
                mHelperText.setText(R.string.please_shake_gecko);
                mStateText.setText(R.string.connecting);
                mStateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gecko_offline, 0, 0, 0);
                mHandler.removeCallbacks(disConnectionHandler);
                mHandler.removeCallbacks(connectionHandler);
                mHandler.postDelayed(connectionHandler, 1000);
            }

            else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                mHelperText.setText(R.string.please_keep_near);
                mStateText.setText(R.string.connected);
                mStateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gecko_connected, 0, 0, 0);
                if (mService != null) {
                    mService.scanLeDevice(false);
                }
                mHandler.removeCallbacks(disConnectionHandler);
                // Resumes from the saved state. For example, if the link drops after the hardware
                // read, mCurStatus is HW_READ and the reconnect posts readBattery. TX_READ and
                // CONN_PARAMS_SET go to deviceRegistration, so registration can run again after a
                // reconnect.
                if (mCurStatus == CONN_INITIALIZED) {
                    mHandler.postDelayed(readFirmwareVersion, 1000);
                } else if (mCurStatus == FW_READ) {
                    mHandler.postDelayed(readHardwareVersion, 1000);
                } else if (mCurStatus == HW_READ) {
                    mHandler.postDelayed(readBattery, 1000);
                } else if (mCurStatus == BATTERY_READ) {
                    mHandler.postDelayed(readSensitivity, 1000);
                } else {
                    deviceRegistration();
                }
            }

            else if ("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)) {
                // A missing status extra defaults to GATT_FAILURE and so counts as a failed write.
                int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
                String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");

                LogUtils.d("connovate", "AddDefaultGecko ::- uuid " + uuid + " , status: " + status);
                LogUtils.d("connovate", "AddDefaultGecko ::- latest FW " + getString(R.string.latest_firmware)
                        + " , current FW on Gecko: " + mCurFirmware + " , cur status: " + mCurStatus);

                if (GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString().equals(uuid)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // On success the setup continues in ChangeGeckoName as a new task with the
                        // same address. Any other status cancels the setup.
                        Intent i = new Intent(AddDefaultGecko.this, ChangeGeckoName.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("address", mAddress);
                        startActivity(i);
                        finish();
                    } else {
                        cancelSetup(true);
                    }

                } else if (GattInfo.CONNECTION_CONTROL_CHARACTERISTIC.toString().equals(uuid)) {
                    LogUtils.d("connovate", "AddDefaultGecko :- wrote connection params successfully");
                    // The write status is not checked in this branch. The disconnect one second
                    // later triggers a reconnect, and its services-discovered broadcast reaches
                    // deviceRegistration through the final else.
                    mCurStatus = CONN_PARAMS_SET;
                    mHandler.postDelayed(disConnectionHandler, 1000);
                }
            }

            else if ("com.ixritro.gecko.ACTION_DATA_READ".equals(action)) {
                String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
                byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
                int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);

                LogUtils.d("connovate", "AddDefaultGecko :- action read " + action + " , uuid: " + uuidStr
                        + " , status: " + status);
                LogUtils.d("connovate", "AddDefaultGecko ::- mGattUpdateReceiver HW version: " + mHWVersion
                        + " , cur FW: " + mCurFirmware + " , battery level: " + mBatteryLevel + " , TxPower: "
                        + mTxPower + " , cur status: " + mCurStatus);

                // Reads are ignored once connection parameters are set, so late answers cannot
                // restart the read chain.
                if (mCurStatus != CONN_PARAMS_SET) {
                    onCharacteristicsRead(uuidStr, value);
                }
            }

            else if ("com.ixritro.gecko.action_SCAN_STATUS".equals(action)) {
                // A missing extra defaults to true, which is treated as a scan in progress and
                // forces a stop.
                boolean status = intent.getBooleanExtra("com.ixritro.gecko.EXTRA_STATUS", true);
                LogUtils.d("connovate", "AddDefaultGecko :: scan status: " + status);
                if (status) {
                    if (mService != null) {
                        mService.forceStopScan();
                    }
                }
            }
        }
    };

    /**
     * Only Bluetooth turning off has an effect, and it cancels the setup. Found-device and
     * discovery-finished events are delivered but fall through.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    LogUtils.d("connovate", "AddDefaultGecko Bluetooth off");
                    cancelSetup(true);
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;

                case BluetoothAdapter.STATE_ON:
                    LogUtils.d("connovate", "AddDefaultGecko Bluetooth on");
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the local binder class, so the service must run in this app's
            // process.
            mService = ((BluetoothLeService.LocalBinder) service).getService();

            if (mService != null) {
                mService.forceStopScan();
            }

            if (mService != null) {
                mService.setupGeckoHandler(mHandler);
            }

            // Upper limit of 180000 ms, three minutes, for the whole setup, after which abortSetup
            // cancels it.
            mHandler.postDelayed(abortSetup, 180000);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (mService != null) {
                mService.clearsetupGeckoHandler();
            }

            // Clearing the reference makes every runnable and branch that checks mService skip its
            // call until the service binds again.
            mService = null;
        }
    };

    /**
     * A branch runs only when both the state and the UUID match. Any other read leaves mCurStatus
     * unchanged, and the chain then moves on only after a reconnect reposts the pending read.
     */
    private void onCharacteristicsRead(String uuidStr, byte[] value) {
        if ((mCurStatus == CONN_INITIALIZED) && (uuidStr.equals(GattInfo.FIRMWARE_VERSION_UUID.toString()))) {

            try {
                // The text is trimmed and also saved under "FirmwareVersion". If decoding throws,
                // mCurFirmware keeps its old value, but the state still advances.
                mCurFirmware = new String(value, "UTF-8").trim();
                edit.putString("FirmwareVersion", mCurFirmware);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.d("connovate", "AddDefaultGecko ::- onCharacteristicsRead FW value = " + mCurFirmware);

            mCurStatus = FW_READ;
            mHandler.postDelayed(readHardwareVersion, 1000);
        } else if ((mCurStatus == FW_READ) && (uuidStr.equals(GattInfo.HARDWARE_VERSION_UUID.toString()))) {
            try {
                mHWVersion = new String(value, "UTF-8").trim();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.d("connovate", "AddDefaultGecko ::- onCharacteristicsRead HW version = " + mHWVersion);
            mCurStatus = HW_READ;
            mHandler.postDelayed(readBattery, 1000);
        } else if ((mCurStatus == HW_READ) && (uuidStr.equals(GattInfo.BATTERY_LEVEL_UUID.toString()))) {
            try {
                // The byte is signed, so levels 0 to 127 come through as is, while a raw 200
                // becomes "-56". An empty or null array throws here and is caught, mBatteryLevel
                // stays null and getDataFromJson then skips setBattery.
                mBatteryLevel = String.valueOf(value[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.d("connovate", "AddDefaultGecko ::- onCharacteristicsRead battery level = " + mBatteryLevel);
            mCurStatus = BATTERY_READ;
            mHandler.postDelayed(readSensitivity, 1000);
        }

        else if ((mCurStatus == BATTERY_READ) && (uuidStr.equals(GattInfo.SENSITIVITY_UUID.toString()))) {
            try {
                // The value read from the device is not used; sensitivity is stored as medium
                // whatever comes back.
                edit.putInt("sensitivity", Constants.SENSITIVITY_MEDIUM);
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LogUtils.d("connovate", "AddDefaultGecko ::- onCharacteristicsRead TxPower = " + mTxPower);

            // Last read state. Registration starts at once, without a posted delay.
            mCurStatus = TX_READ;
            deviceRegistration();
        }
    }

    /**
     * Retried one second after every disconnect broadcast until a connection succeeds or the setup
     * is cancelled.
     */
    private Runnable connectionHandler = new Runnable() {

        @Override
        public void run() {
            LogUtils.d("connovate", "AddDefaultGecko :- connectionHandler ");

            if (mService != null) {
                mService.connect(mAddress);
            }
        }
    };

    private Runnable disConnectionHandler = new Runnable() {

        @Override
        public void run() {
            if (mService != null) {
                LogUtils.d("connovate", "!Calling disconnect from AddDefaultGecko dismissConnectionHandler");
                mService.disconnect(mAddress);
            }
            // Also clears any other queued copies of this runnable, so a burst of failures leads
            // to a single disconnect.
            mHandler.removeCallbacks(disConnectionHandler);
        }
    };

    /**
     * Returns silently when there is no service or GATT. A missing service or characteristic, a
     * failed write or a failed wait each schedule a disconnect one second later.
     */
    private void setNormalConnParams() {

        BluetoothGattService ccService;
        BluetoothGattCharacteristic ccCharacteristic;
        boolean status = false;

        LogUtils.d("connovate", "AddDefaultGecko :- setConnectionParameters for normal firmware");

        if ((mService == null) || (mService.getBtGatt() == null))
            return;

        ccService = mService.getBtGatt().getService(GattInfo.GECKO_SERVICE);
        if (ccService != null) {
            ccCharacteristic = ccService.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);

            if (ccCharacteristic != null) {
                short minConnIntervalMs = 80;
                short maxConnIntervalMs = 400;
                short connSuperVisionTimeoutMs = 500;
                byte[] buf;
                // The two buffers differ only in their final latency byte: 40 for firmware
                // "GTAG2_P_02.03.07" and 2 for any other.
                if (mCurFirmware.equals("GTAG2_P_02.03.07")) {
                    short connSlaveLatency = 40;
                    // Nine bytes: the minimum interval pair, the maximum interval pair, the fixed
                    // bytes 0x02 and 0x00, the supervision timeout pair, then one byte from the
                    // latency. Each pair is built with Conversion.loUint16 followed by hiUint16.
                    buf = new byte[] { Conversion.loUint16(minConnIntervalMs), Conversion.hiUint16(minConnIntervalMs),
                            Conversion.loUint16(maxConnIntervalMs), Conversion.hiUint16(maxConnIntervalMs),
                            (byte) 0x02, (byte) 0x00, Conversion.loUint16(connSuperVisionTimeoutMs),
                            Conversion.hiUint16(connSuperVisionTimeoutMs), Conversion.loUint16(connSlaveLatency) };
                    ccCharacteristic.setValue(buf);
                } else {
                    short connSlaveLatency = 2;
                    buf = new byte[] { Conversion.loUint16(minConnIntervalMs), Conversion.hiUint16(minConnIntervalMs),
                            Conversion.loUint16(maxConnIntervalMs), Conversion.hiUint16(maxConnIntervalMs),
                            (byte) 0x02, (byte) 0x00, Conversion.loUint16(connSuperVisionTimeoutMs),
                            Conversion.hiUint16(connSuperVisionTimeoutMs), Conversion.loUint16(connSlaveLatency) };
                    ccCharacteristic.setValue(buf);
                }
                ccCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                status = mService.writeCharacteristic(ccCharacteristic);

                if (status) {
                    // The wait runs only if the write was queued, so status ends up true only when
                    // both calls succeed.
                    status = mService.waitIdle(GATT_WRITE_TIMEOUT);
                }
                LogUtils.d("connovate", "AddDefaultGecko ::- conn param write status for normal: " + status);
                if (!status) {
                    mHandler.postDelayed(disConnectionHandler, 1000);
                }
            } else {
                LogUtils.d("connovate", "AddDefaultGecko :- setConnectionParametersForFsf ccCharacteristic not found");
                mHandler.postDelayed(disConnectionHandler, 1000);
            }
        } else {
            LogUtils.d("connovate", "AddDefaultGecko :- setConnectionParametersForFsf ccService not found");
            mHandler.postDelayed(disConnectionHandler, 1000);
        }
    }

    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
        // ACTION_DEVICE_DISCOVERED reaches mGattUpdateReceiver, which only logs it.
        intentFilter.addAction("com.ixritro.gecko.ACTION_DEVICE_DISCOVERED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_WRITE");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_READ");
        intentFilter.addAction("com.ixritro.gecko.action_SCAN_STATUS");
        return intentFilter;
    }

    private void getDataFromJson(String data) {

        // "hasDevice" is committed before the data is checked, so an empty reply still marks the
        // account as having a device.
        edit = preferences.edit();
        edit.putBoolean("hasDevice", true);
        edit.commit();

        Device gecko = Device.getInstance();
        String token = preferences.getString("accessToken", null);
        int id = preferences.getInt("id", 0);

        if (TextUtils.isEmpty(data))
            return;

        try {
            JSONObject reply = new JSONObject(data);

            // getString followed by new JSONObject accepts "data" whether the server sends it as a
            // nested object or as JSON text, because org.json on Android turns an object into its
            // text.
            JSONObject dataObj = new JSONObject(reply.getString("data"));
            String profile = dataObj.getString("profile");
            String registration_id = dataObj.getString("registration_id");
            String name = dataObj.getString("name");

            String firmwareVersion = dataObj.getString("firmware_version");
            String hardwareVersion = dataObj.getString("hardware_version");

            String image = dataObj.getString("image");
            String settings = dataObj.getString("settings");
            // Undoes the string nesting that deviceRegistration puts on entry "8". For example,
            // {"8":"{\"a\":1}"} becomes {"8":{\"a\":1}}, then {"8":{"a":1}} once the backslashes
            // are removed, and finally "8":{"a":1} after the first and last characters are cut
            // off.
            settings = settings.replaceAll("\"\\{", "\\{");
            settings = settings.replaceAll("\\}\"", "\\}");
            settings = settings.replace("\\", "");

            settings =  settings.substring(1, settings.length()-1);
            settings = settings.replaceAll("\\}\"", "\\}");
            LogUtils.d("connovate", "AddDefaultGecko :: gecko settings final " + settings);

            gecko.setPhoneAlert(0);
            gecko.setSettings(settings);
            gecko.setPhoto(image);

            gecko.setBTAddress(registration_id);

            gecko.setFirmWareVersion(firmwareVersion);
            gecko.setHardwareVersion(hardwareVersion);
            // The battery is set only when the earlier read produced a value. A negative string
            // such as "-56" still parses.
            if(mBatteryLevel!=null){
            	gecko.setBattery(Integer.valueOf(mBatteryLevel));
            }
            if ("0".equals(mTxPower)) {
                gecko.setTxPower(0);
            } else if ("-6".equals(mTxPower)) {
                gecko.setTxPower(1);
            }

            gecko.setAccessToken(token);
            gecko.setUserName(name);
            gecko.setProfile(profile);
            gecko.setUserId(id);
            // image_url needs at least two entries: image A comes from index 1 and image B from
            // index 0. If an entry is missing, a JSONException skips addBLEDevice, and the setup
            // is cancelled, but the fields set above it are already on the shared Device.
            JSONObject latestFirmwareObject = dataObj.getJSONObject("latest_version");
            JSONArray imgUrlArray = latestFirmwareObject.getJSONArray("image_url");
            gecko.setImageA(imgUrlArray.getJSONObject(1).getString("image_a_url"));
            gecko.setImageB(imgUrlArray.getJSONObject(0).getString("image_b_url"));
            gecko.setLatestFirmwareVersion(latestFirmwareObject.getString("latest_firmware_version"));
            gecko.setFirmWareReleaseNote(latestFirmwareObject.getString("release_notes"));
            // The device is stored under the server's registration_id. onLoadFinished looks it up
            // by mAddress, which was sent as that id.
            mBLEDeviceDataSource.addBLEDevice(gecko);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can run more than once after reconnects in the final states. restartLoader drops any earlier
     * request with the same id and sends the current fields.
     */
    protected void deviceRegistration() {

    	mProgressText.setText(R.string.registering_with_server);
        Uri deviceRegistrationUri = Uri.parse(ServerApi.DEVICE_REGISTRATION);
        String token = preferences.getString("accessToken", null);
        String email = preferences.getString("email", null);
        // request params
        Bundle params = new Bundle();
        params.putString("suppress_response_codes", "0");
        params.putString("model_no", Constants.MODEL);

        // Versions are sent only when their reads produced text. A failed read leaves the
        // parameter out rather than sending null.
        if (!TextUtils.isEmpty(mHWVersion)) {
            params.putString("hardware_version", mHWVersion);
        }

        if (!TextUtils.isEmpty(mCurFirmware)) {
            params.putString("firmware_version", mCurFirmware);
        }

        params.putString("name", "My Keychain");
        params.putString("registration_id", mAddress);

        params.putString("interface_mode", Constants.INTERFACE_MODEL);

        gesture_8.put("action", "Emergency Call");
        gesture_8.put("status", "false");
        gesture_8.put("email", email);

        try {
            // The setting_key resource is parsed as a JSON object, and key "8" is set to the
            // gesture map as a string, not a nested object. If parsing fails, profile, image and
            // settings are all left out of the request.
            JSONObject obj = new JSONObject(getString(R.string.setting_key));
            obj.put("8", JsonMapConversion.ConvertMapToJson(gesture_8).toString());
            params.putString("profile", "key_chain");
            params.putString("image", Constants.KEY_CHAIN_IMAGE);
            params.putString("settings", obj.toString());

        } catch (JSONException e) {
            e.printStackTrace();

        }
        params.putString("force_latest_version", "true");
        params.putString("app_type", "android");
        // The access token comes from the same preferences that logoutFromAccount clears.
        params.putString("api_key", token);

        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, deviceRegistrationUri);
        args.putParcelable(ARGS_PARAMS, params);
        // Arguments travel in a Bundle so that onCreateLoader can rebuild the POST from the keys
        // alone.
        getSupportLoaderManager().restartLoader(LOADER_DEVICE_REGISTER, args, this);
    }

    @Override
    public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle bundle) {
        // Returns null when either key is missing or the id is not LOADER_DEVICE_REGISTER.
        if (bundle != null && bundle.containsKey(ARGS_URI) && bundle.containsKey(ARGS_PARAMS)) {

            Uri action = bundle.getParcelable(ARGS_URI);
            Bundle params = bundle.getParcelable(ARGS_PARAMS);

            switch (id) {

                case LOADER_DEVICE_REGISTER:
                    return new RESTLoader(this, RESTLoader.HTTPVerb.POST, action, params);

                default:
                    break;

            }

        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {

        String json = data.getData();
        int id = loader.getId();
        // Destroying the loader stops its finished result from being delivered again, either here
        // or to a recreated activity.
        getSupportLoaderManager().destroyLoader(LOADER_DEVICE_REGISTER);

        try {
            LogUtils.d("connovate", " AddDefaultGecko RESULT  " + json);
            if (!TextUtils.isEmpty(json)) {
                JSONObject reply = new JSONObject(json);
                // A reply without "status" or "message" throws JSONException, which is caught, and
                // the setup is then cancelled below.
                int status = reply.getInt("status");
                String message = reply.getString("message");
                // Only status 200 with the tag stored returns early. Every other outcome,
                // including 401, an empty reply and a parse error, falls through to cancelSetup
                // below.
                if (status == 200) {
                    switch (id) {

                        case LOADER_DEVICE_REGISTER:
                            getDataFromJson(json);
                            // A reply that stored no tag cancels the setup below.
                            if (mBLEDeviceDataSource.getBLEDevice(mAddress) == null)
                                break;
                            if (mService != null) {
                                // The screen stays open after this. It moves on only when an
                                // alert-configuration write broadcast arrives, and the pending
                                // abortSetup timer still applies.
                                mService.writeProfile(1, 0);
                            }
                            return;

                        default:
                            break;
                    }
                } else if (status == 404) {
                    /*
                     * show toast for 404 issue
                     */
                    switch (id) {

                        case LOADER_DEVICE_REGISTER:
                            // A 404 shows the server's own message.
                            showToast(message, status);
                            break;

                        default:
                            break;
                    }

                } else if (status == 422) {
                    /*
                     * device is already registered, show toast for 422 issue
                     */
                    switch (id) {

                        case LOADER_DEVICE_REGISTER:
                            // A 422 shows a local text in place of the server message.
                            showToast(getString(R.string.device_already_registered), status);
                            break;

                        default:
                            break;
                    }

                } else if (status == 401) {
                    // The dialog's OK button is what logs the user out.
                    sessionExpired();
                }
            } else {
                // An empty body is reported as a connection failure.
                mMessageBar.show(getString(R.string.internet_connection_failed), " X ");
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        cancelSetup(true);
    }

    @Override
    public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {

    }

    /**
     * Status 0 shows a fixed connection-failure text. 401, 404 and 422 show the message passed in,
     * and any other status shows nothing.
     */
    public void showToast(String message, int status) {

        switch (status) {

            case 0:
                ToastMessage(getString(R.string.title_activity_registration),
                        getString(R.string.internet_connection_failed));
                break;

            case 401:
                ToastMessage(getString(R.string.title_activity_registration), message);
                break;

            case 404:
                ToastMessage(getString(R.string.title_activity_registration), message);
                break;

            case 422:
                ToastMessage(getString(R.string.title_activity_registration), message);
                break;

            default:
                break;
        }
    }

    public void ToastMessage(String title, String message) {

        // Only the message is displayed; the title argument is not used.
        mMessageBar.show(message, " X ");

    }

    public void sessionExpired() {
        // The dialog is cancelable, so dismissing it without OK leaves the user logged in on this
        // screen.
        new AlertDialog.Builder(this).setTitle(getString(R.string.tag))
                .setMessage(getString(R.string.session_expired))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logoutFromAccount();
                    }
                }).show();

    }

    /**
     * Closes the Facebook session, drops the link to the tag, stops scanning, deletes location
     * history and wipes all preferences before returning to Login.
     */
    private void logoutFromAccount() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened()) {
                session.closeAndClearTokenInformation();
                session.close();
            }
        }

        if (mService != null) {
            if (mAddress != null) {
                LogUtils.d("connovate", "!Calling disconnect from AddDefaultGecko logoutFromAccount");
                mService.disconnect(mAddress);
            }
        }

        if (mService != null) {
            mService.scanLeDevice(false);
        }

        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.deleteLocationHistory();
        }

        edit = preferences.edit();
        // Clears every key, including "accessToken", "email", "hasDevice" and "FirmwareVersion".
        edit.clear();
        edit.commit();

        finish();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fb_session", true);
        // Login is started in a fresh task with "fb_session" set to true, so no screen from this
        // session stays behind it.
        Intent i = new Intent(this, Login.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtras(bundle);
        startActivity(i);
    }
}

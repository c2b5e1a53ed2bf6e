/*
 * Runs an over-the-air firmware upgrade of a Bluetooth LE device, chaining steps through delayed
 * Runnables on one main-thread Handler and through GATT broadcasts from BluetoothLeService. It
 * writes an OTA mode byte and then connection parameters, drops and restores the link, and asks
 * the target for its image header. It then streams the other image slot from assets in 16-byte
 * blocks on a Timer thread. Afterwards it waits for the device to drop and reconnect, reads its
 * firmware string and sends it to the server with a PUT. Boolean flags shared by the receivers and
 * Runnables decide which branch each broadcast takes.
 */
package com.ixritro.gecko;

import android.app.ProgressDialog;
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
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callera.util.LogUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for its three buttons and the status text, and as the loader
 * callback for the single server update identified by DEVICE_UPDATE.
 */
public class Upgrade extends FragmentActivity implements View.OnClickListener,
    LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {

  private static ProgressDialog progressDialog;
  private BluetoothLeService mService;
  private BluetoothAdapter bluetoothAdapter;
  private TextView label1;
  private TextView label2;
  private TextView label3;
  private TextView label4;
  private ProgressBar progressIndicator;
  private Button upgrade_btn;
  private Button upgrade_back;
  private Button start_upgrade_btn;
  private Context context;
  private TextView connectionStateTxt;
  private String device;
  private BluetoothManager bluetoothManager;
  private int downloadCount = 1;
  private IntentFilter mIntentFilter;
  /**
   * Flash word size in bytes. Image lengths in the header count these words, so ProgInfo.reset
   * divides by OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE, which is four words per block.
   */
  private final static int HAL_FLASH_WORD_SIZE = 4;
  private final static int OAD_BLOCK_SIZE = 16;
  /**
   * Image files are read into this fixed 256 KiB buffer, and loadFile stops reading once it is
   * full.
   */
  private final static int FILE_BUFFER_SIZE = 256 * 1024;
  /**
   * Each block packet is 18 bytes: a two-byte block index followed by 16 image bytes, as filled in
   * onBlockTimer.
   */
  private final static int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
  /**
   * Offset of the 4-byte image id in the file. The header packet built in startProgramming is this
   * size plus 4, which is 12 bytes.
   */
  private final static int OAD_IMG_HDR_SIZE = 8;

  /**
   * At 1.25 ms per unit this asks for 12.5 ms, and the value is written into both interval fields
   * of the connection control value.
   */
  private final static short OAD_CONN_INTERVAL = 10; // x1.25 milliseconds
  /**
   * 100 units of 10 ms give a one-second supervision timeout.
   */
  private final static short OAD_SUPERVISION_TIMEOUT = 100; // x10 milliseconds
  /**
   * Period of the block Timer. Each tick sends at most one block and adds this to iTimeElapsed.
   */
  private final static int PKT_INTERVAL = 20; // milliseconds
  /**
   * Longest wait passed to waitIdle after each GATT write or notification change made here.
   */
  private final static int GATT_WRITE_TIMEOUT = 100; // milliseconds

  /**
   * mFileBuffer holds the whole image for the transfer, and mOadBuffer is reused for every block
   * packet.
   */
  private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
  private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
  /**
   * mFileImgHdr describes the image loaded from assets. mTargImgHdr is filled from the OAD
   * notification and tells which slot the device is running.
   */
  private ImgHdr mFileImgHdr = new ImgHdr();
  private ImgHdr mTargImgHdr = new ImgHdr();
  /**
   * Set while blocks are being sent. It is cancelled on stop, on back, when Bluetooth is turned
   * off and in onDestroy.
   */
  private Timer mTimer = null;
  private ProgInfo mProgInfo = new ProgInfo();
  private TimerTask mTimerTask = null;
  /**
   * Estimated transfer time in whole seconds, set by loadFile and shown by displayStats.
   */
  private int mEstDuration = 0;
  /**
   * Seconds left for reconnecting after the connection parameters were written. connectionHandler
   * counts it down from 59 and fails the upgrade at zero.
   */
  private int connectionTimer = 59;
  /**
   * The static preferences and editor are set in onStart. They are used later for the access token
   * and to store the firmware version that was read.
   */
  private static SharedPreferences preferences;
  private static SharedPreferences.Editor edit;
  /**
   * Seconds the verification step waits for the device to drop the link after the transfer. It is
   * reset to 25 whenever that step ends.
   */
  private int verifyingGecko = 25;
  /**
   * Seconds allowed for reconnecting after verification. It is reset to 30 when that wait ends.
   */
  private int timerForconn = 30;
  /**
   * Asset names built in updateFirmware from latestFirmware. For example, a latestFirmware of 2.1
   * gives 2.1_A.bin and 2.1_B.bin.
   */
  private static String FW_FILE_A = null;
  private static String FW_FILE_B = null;
  /**
   * Set when the OAD service or the GATT object is missing. Back navigation then disconnects the
   * device before leaving.
   */
  private boolean getImageFailed = false;
  private Handler handler = new Handler();
  private int profile_type;
  /**
   * Set when the OTA mode or connection control write cannot find its service or characteristic.
   * While set, a disconnect does not start the reconnect loop, and back navigation disconnects.
   */
  private boolean preparingGecko = false;
  /**
   * Set when verification ends with the device still connected. It keeps a later disconnect from
   * showing the upgrade button again.
   */
  private boolean otaFailed = false;

  private static BLEDeviceDataSource mBLEDeviceDataSource;
  private Device deviceDb;
  private String latestFirmware;
  private String currentFirmware;
  private String URL_A;
  private String URL_B;
  /**
   * Set by the reconnect loops used before and after OTA. The next service discovery clears it
   * and, unless otaComplete is set, shows the retry screen.
   */
  private boolean connectState = false;
  /**
   * True from startProgramming until stopProgramming. A GATT disconnect while it is set ends the
   * transfer through stopProgramming.
   */
  private boolean startedProgramming = false;
  /**
   * Set once verification starts. After that, service discoveries skip the pre-upgrade branches
   * and onStart hides the upgrade button.
   */
  private boolean otaComplete = false;
  /**
   * True while the block Timer should keep sending. It is written from both the UI thread and the
   * Timer thread, and clearing it ends the transfer on the next tick.
   */
  private boolean mProgramming = false;
  private static boolean downloadComplete = false;
  private CustomAlertDialog alertDialog;
  /**
   * Set from the parameter write onward. A disconnect while it is set, and while preparingGecko is
   * clear, starts the reconnect loop. The following service discovery then requests the target
   * image header.
   */
  private boolean connectionParameterSet = false;

  /**
   * Loader id for the firmware PUT. onCreateLoader and onLoadFinished act only on this id.
   */
  private final static int DEVICE_UPDATE = 0;
  /**
   * Keys under which deviceUpdate passes the URI and the request parameters to onCreateLoader.
   */
  private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
  private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";

  /**
   * Reads the device address and profile from the extras, binds the views, opens the device
   * database and binds BluetoothLeService. The GATT receiver is registered here and stays
   * registered until onDestroy, so it also runs while the activity is stopped.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upgrade);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    EasyTracker.getInstance(this).activityStart(this);
    context = this;

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // The address is used with getRemoteDevice and as the key for the database lookup, the server
    // URI and the disconnect calls.
    device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");
    profile_type = bundle.getInt("profile");
    LogUtils.d("connovate", "Upgrade :- device " + device + " profile_type " + profile_type);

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

    mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
    try {
      // On failure the activity is finished, but finish takes effect only after onCreate returns,
      // so the remaining setup still runs.
      mBLEDeviceDataSource.open();
    } catch (SQLException e) {
      LogUtils.d("connovate", "Upgrade ::- Unable to open database");
      Toast.makeText(context, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
      finish();
    }
    deviceDb = Device.getInstance();
    // The filter lists the six GATT actions handled by mGattUpdateReceiver.
    initIntentFilter();
    registerReceiver(mGattUpdateReceiver, mIntentFilter);
    Intent bindIntent = new Intent(this, BluetoothLeService.class);
    // Binding is asynchronous, so mService stays null until onServiceConnected, and callers check
    // it before use.
    bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
  }

  /**
   * Re-reads the current and latest firmware from the database on each start and picks a screen:
   * up to date, upgrade in progress, or new version offered. After otaComplete it only hides the
   * button and the progress bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    edit = preferences.edit();

    bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
    // Only asks the user to enable Bluetooth and does not wait. The upgrade button checks the
    // adapter again when tapped.
    if (!bluetoothAdapter.isEnabled()) {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(enableIntent);
    }
    if (!InternetStatus.getInstance(this).isOnline(this)) {
      alertDialog =
        new CustomAlertDialog(this, getResources().getString(R.string.internet_message),
            getResources().getString(R.string.tag));
      alertDialog.buildCustomAlertDialog();
    }
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Registered here and unregistered in onStop, so each start/stop pair registers it exactly
    // once.
    registerReceiver(mReceiver, filter);

    // deviceDb is replaced by the database record and stays null when the address is unknown. In
    // that case the offer branch below runs with the firmware fields unset.
    deviceDb = mBLEDeviceDataSource.getBLEDevice(device);
    if (deviceDb != null) {
      currentFirmware = deviceDb.getFirmware();
      latestFirmware = deviceDb.getLatestFirmwareVersion();
    }
    if ((deviceDb != null) && currentFirmware.equals(latestFirmware)) {
      EasyTracker.getInstance(this).send(
          MapBuilder.createEvent("connovate", getString(R.string.your_gecko_is_up_to_date), null, null).build());
      label1.setText(getString(R.string.your_gecko_is_up_to_date));
      label2.setText(getString(R.string.current_version) + " " + currentFirmware);
      label4.setText(getString(R.string.gecko_next_phone));
      label3.setVisibility(View.INVISIBLE);
      label4.setVisibility(View.INVISIBLE);
      upgrade_btn.setVisibility(View.INVISIBLE);
      progressIndicator.setVisibility(View.INVISIBLE);
      upgrade_back.setVisibility(View.VISIBLE);
      upgrade_back.setText(getString(R.string.back));
    } else {
      if (mProgramming) {
        label1.setText(getString(R.string.upgrading_gecko));
        progressIndicator.setVisibility(View.VISIBLE);
        EasyTracker.getInstance(this).send(
            MapBuilder.createEvent("connovate", getString(R.string.upgrade), "Upgrading gecko", null).build());
      } else {
        if (!otaComplete) {
          label1.setText(getString(R.string.new_version_available));
          label2.setText(getString(R.string.new_version) + " " + latestFirmware);
          label3.setText(getString(R.string.current_version) + " " + currentFirmware);
          label4.setText(getString(R.string.gecko_next_phone));
          upgrade_back.setText(getString(R.string.back));
          upgrade_btn.setText(getString(R.string.upgrade));
          upgrade_btn.setVisibility(View.VISIBLE);
          progressIndicator.setVisibility(View.INVISIBLE);
          EasyTracker.getInstance(this).send(
              MapBuilder.createEvent("connovate", getString(R.string.new_version_available), "01. New Version "
                  + latestFirmware + " Current Version " + currentFirmware, null).build());
        } else {
          upgrade_btn.setVisibility(View.INVISIBLE);
          progressIndicator.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    unregisterReceiver(mReceiver);
  }

  /**
   * Undoes the setup: stops queued Runnables and the Timer, hands scanning back to the service,
   * and unbinds it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    EasyTracker.getInstance(this).activityStop(this);
    mProgramming = false;
    if (mBLEDeviceDataSource != null) {
      mBLEDeviceDataSource.close();
    }
    if (mService != null) {
      // Detaches this activity's Handler from the service and restarts the scan that
      // onServiceConnected stopped.
      mService.clearUpgradeHandler();
      mService.scanLeDevice(true);
      mService = null;
    }
    if (handler != null) {
      // Passing null removes every queued Runnable, which ends all countdown and reconnect loops.
      handler.removeCallbacksAndMessages(null);
    }
    if (mGattUpdateReceiver != null) {
      unregisterReceiver(mGattUpdateReceiver);
    }
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
    unbindService(mServiceConnection);
  }

  /**
   * The upgrade button starts or retries preparation, the start button toggles the transfer, and
   * back leaves for the home screen. Each path checks the adapter first, except back.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.update_btn:
        upgrade_btn.setVisibility(View.INVISIBLE);
        // Cleared so that a disconnect before this attempt writes new parameters does not start
        // the reconnect loop.
        connectionParameterSet = false;
        if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
          label1.setText(getString(R.string.gecko_disconnected));
          Toast.makeText(this, getString(R.string.enable_bluetooth), Toast.LENGTH_LONG).show();
        } else {
          BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
          // Only a live GATT link lets the OTA mode byte be written now. Otherwise
          // connectionHandlerBeforeOta starts after one second and retries the connection every
          // two seconds.
          if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
            label1.setText(getString(R.string.preparing_gecko_for_upgrade));
            label2.setText(getString(R.string.new_version) + " " + latestFirmware);
            label4.setText(getString(R.string.gecko_next_phone));
            upgrade_back.setVisibility(View.VISIBLE);
            upgrade_btn.setVisibility(View.INVISIBLE);
            writeOTAProfile();
          } else {
            handler.postDelayed(connectionHandlerBeforeOta, 1000);
          }
        }
        break;
      case R.id.start_update_btn:
        if ((bluetoothAdapter == null) || (!bluetoothAdapter.isEnabled())) {
          Toast.makeText(this, getString(R.string.enable_bluetooth), Toast.LENGTH_LONG).show();
        } else {
          // updateFirmware toggles: it stops a running transfer or starts a new one.
          updateFirmware();
        }
        break;
      case R.id.update_back:
        connectionParameterSet = false;
        if (mTimer != null) {
          mTimer.cancel();
          mTimer = null;
        }
        // The link is dropped explicitly before leaving only after a failed preparation or a
        // failed image query.
        if (preparingGecko || getImageFailed) {
          if (mService != null) {
            mService.disconnect(device);
          }
        }
        finish();
        Intent i = new Intent(context, HomeScreen.class);
        // CLEAR_TASK together with NEW_TASK replaces the whole task with the home screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        break;
    }
  }

  @SuppressWarnings("deprecation")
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
   * Resets the progress bar and starts OTA preparation when connected, the same as the upgrade
   * button's connected branch. Otherwise it asks the user to shake the device.
   */
  private void setOTAMode() {
    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
    label1.setVisibility(View.VISIBLE);
    label2.setVisibility(View.VISIBLE);
    label3.setVisibility(View.INVISIBLE);
    progressIndicator.setProgress(0);
    if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
      label1.setText(getString(R.string.preparing_gecko_for_upgrade));
      label2.setText(getString(R.string.new_version) + " " + latestFirmware);
      upgrade_back.setVisibility(View.VISIBLE);
      upgrade_btn.setVisibility(View.INVISIBLE);
      writeOTAProfile();
    } else {
      label1.setText(getString(R.string.gecko_disconnected));
      label2.setText(getString(R.string.please_shake_gecko));
      upgrade_back.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Sets connectionParameterSet before checking the link, so any disconnect from here on starts
   * the reconnect loop in mGattUpdateReceiver. The firmware string then picks one of the two
   * parameter writes.
   */
  private void setConnectionParameters() {
    connectionParameterSet = true;
    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
    if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
      // currentFirmware comes from the database in onStart. A string containing FSF selects the
      // profile-service variant with eight bytes; any other string selects the main-service
      // variant with nine.
      if (currentFirmware.contains("FSF")) {
        setConnectionParametersForFsf();
      } else {
        setNormalConnectionParameters();
      }
    } else {
      label1.setText(getString(R.string.gecko_disconnected));
      label2.setText(getString(R.string.please_shake_gecko));
      upgrade_back.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Writes eight bytes to the connection control characteristic of GECKO_PROFILE. The bytes are
   * the interval twice, two zero bytes, then the supervision timeout, each value split by
   * Conversion.loUint16 and then hiUint16. Success is confirmed by the ACTION_DATA_WRITE
   * broadcast, which schedules the disconnect. A missing service or characteristic sets
   * preparingGecko and shows the restart message.
   */
  private void setConnectionParametersForFsf() {
    LogUtils.d("connovate", "Upgrade :- setConnectionParametersForFsf ");
    if ((mService != null) && (mService.getBtGatt() != null)) {
      BluetoothGattService ccService = mService.getBtGatt().getService(GattInfo.GECKO_PROFILE);
      if (ccService != null) {
        BluetoothGattCharacteristic ccCharacteristic =
            ccService.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
        if (ccCharacteristic != null) {
          byte[] value =
              new byte[] { Conversion.loUint16(OAD_CONN_INTERVAL), Conversion.hiUint16(OAD_CONN_INTERVAL),
                  Conversion.loUint16(OAD_CONN_INTERVAL), Conversion.hiUint16(OAD_CONN_INTERVAL), 0, 0,
                  Conversion.loUint16(OAD_SUPERVISION_TIMEOUT), Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT) };
          ccCharacteristic.setValue(value);
          boolean status = mService.writeCharacteristic(ccCharacteristic);
          if (status) {
            // Waits up to GATT_WRITE_TIMEOUT ms for the service to go idle before returning. The
            // next step is driven by the write broadcast, not by this result.
            mService.waitIdle(GATT_WRITE_TIMEOUT);
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "write connection parameters for FSF f/w  " + value, null).build());
          } else {
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "writing connection parameters for FSF f/w failed " + value, null).build());
          }
        } else {
          // From here the user can only go back, and back then disconnects because preparingGecko
          // is set.
          preparingGecko = true;
          label1.setText(getString(R.string.preparing_gecko_failed));
          label2.setText(getString(R.string.restart_your_phone_try_again));
          LogUtils.d("connovate", "Upgrade :- setConnectionParametersForFsf ccCharacteristic not found");
          EasyTracker.getInstance(context).send(
              MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                  "ccCharacteristic not found, restart phone ", null).build());
        }
      } else {
        preparingGecko = true;
        label1.setText(getString(R.string.preparing_gecko_failed));
        label2.setText(getString(R.string.restart_your_phone_try_again));
        LogUtils.d("connovate", "Upgrade :- setConnectionParametersForFsf ccCharacteristic not found");
        EasyTracker.getInstance(context).send(
            MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                "ccService not found, restart phone ", null).build());
      }
    }
  }

  /**
   * Does the same as the FSF variant, but looks up GECKO_SERVICE, appends a ninth byte, and sets
   * the default write type, which requests a write response from the device.
   */
  private void setNormalConnectionParameters() {
    LogUtils.d("connovate", "Upgrade :- setConnectionParameter ");
    if ((mService != null) && (mService.getBtGatt() != null)) {
      LogUtils.d("connovate", "Upgrade :- setConnectionParameters");
      BluetoothGattService ccService = mService.getBtGatt().getService(GattInfo.GECKO_SERVICE);
      if (ccService != null) {
        BluetoothGattCharacteristic ccCharacteristic =
            ccService.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
        if (ccCharacteristic != null) {
          // Eight bytes laid out as in the FSF variant, followed by a trailing 2.
          byte[] value =
              new byte[] { Conversion.loUint16(OAD_CONN_INTERVAL), Conversion.hiUint16(OAD_CONN_INTERVAL),
                  Conversion.loUint16(OAD_CONN_INTERVAL), Conversion.hiUint16(OAD_CONN_INTERVAL), 0, 0,
                  Conversion.loUint16(OAD_SUPERVISION_TIMEOUT), Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT),
                  0x00000002 };
          ccCharacteristic.setValue(value);
          ccCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
          boolean status = mService.writeCharacteristic(ccCharacteristic);
          if (status) {
            mService.waitIdle(GATT_WRITE_TIMEOUT);
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "write connection parameters for other f/w  " + value, null).build());
          } else {
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "write connection parameters for other f/w failed ", null).build());
          }
        } else {
          preparingGecko = true;
          label1.setText(getString(R.string.preparing_gecko_failed));
          label2.setText(getString(R.string.restart_your_phone_try_again));
          EasyTracker.getInstance(context).send(
              MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                  "ccCharacteristic not found, restart phone ", null).build());
        }
      } else {
        preparingGecko = true;
        label1.setText(getString(R.string.preparing_gecko_failed));
        label2.setText(getString(R.string.restart_your_phone_try_again));
        EasyTracker.getInstance(context).send(
            MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                "ccService not found, restart phone ", null).build());
      }
    }
  }

  /**
   * Stops the reconnect loop and offers a retry through the upgrade button, whose click starts
   * again from the OTA mode write.
   */
  private void upgradeFailed() {
    handler.removeCallbacks(connectionHandler);
    label1.setText(getString(R.string.unable_to_upgrade_gecko_since_disconnected));
    label2.setText(getString(R.string.retry_now_retry_later));
    label4.setText(getString(R.string.gecko_next_phone));
    label3.setVisibility(View.INVISIBLE);
    upgrade_btn.setVisibility(View.VISIBLE);
    upgrade_btn.setText(getString(R.string.retry));
    progressIndicator.setVisibility(View.INVISIBLE);
  }

  /**
   * Picks the image for the slot the target is not running: a target reporting 'A' gets the _B
   * file, and any other type gets _A. It needs mTargImgHdr.imgType from the OAD notification;
   * while that is null, nothing is loaded.
   */
  protected void updateFirmware() {
    progressIndicator.setVisibility(View.VISIBLE);
    label3.setVisibility(View.VISIBLE);

    boolean loaded = false;
    if (mTargImgHdr.imgType != null) {
      FW_FILE_A = latestFirmware + "_A.bin";
      FW_FILE_B = latestFirmware + "_B.bin";
      EasyTracker.getInstance(context).send(
          MapBuilder.createEvent("connovate", getString(R.string.upgrade),
              "08. Current image is : " + mTargImgHdr.imgType, null).build());
      // For example, a target version of 2 is even, so imgType is A and the B image is sent.
      if (mTargImgHdr.imgType.equals('A')) {
        LogUtils.d("connovate", "Upgrade :- mTargetImageHeader :: A ");
        loaded = loadFile(FW_FILE_B, true);
        EasyTracker.getInstance(context).send(
            MapBuilder.createEvent("connovate", getString(R.string.upgrading_gecko),
                "09. new image selected for upgrade : " + FW_FILE_B, null).build());
      } else {
        loaded = loadFile(FW_FILE_A, true);
        LogUtils.d("connovate", "Upgrade :-  mTargetImageHeader :: B ");
        EasyTracker.getInstance(context).send(
            MapBuilder.createEvent("connovate", getString(R.string.upgrading_gecko),
                "09. new image selected for upgrade : " + FW_FILE_A, null).build());
      }
    }
    // A running transfer is stopped rather than restarted, so a second call acts as cancel.
    if (mProgramming) {
      stopProgramming();
    } else if (loaded) {
      startProgramming();
    } else {
      // Without the target's image header or the image file there is nothing to send.
      upgradeFailed();
    }
  }

  /**
   * Reads the asset into mFileBuffer and parses the header from it. The version comes from bytes 5
   * and 4, the length from bytes 7 and 6, and the image id from bytes 8 to 11. Returns false only
   * when opening or reading throws IOException.
   */
  private boolean loadFile(String filepath, boolean isAsset) {
    LogUtils.d("connovate", "Upgrade :- loadFile " + filepath);
    InputStream stream = null;
    try {
      // Only assets are opened, and every call in this class passes true.
      if (isAsset) {
        stream = this.getAssets().open(filepath);
      }
      // One read may return part of the image only; reading goes on until it ends.
      int n = 0, read;
      while (n < mFileBuffer.length && (read = stream.read(mFileBuffer, n, mFileBuffer.length - n)) > 0)
        n += read;
      stream.close();
    } catch (IOException e) {
      LogUtils.d("connovate", "Upgrade ::- File Open Failed  ");
      EasyTracker.getInstance(context).send(
          MapBuilder.createEvent("connovate", getString(R.string.upgrading_gecko),
              "10. Opening Filed from assets folder failed ", null).build());
      return false;
    }
    mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
    mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
    // The low bit of the version selects the slot: version 7 is odd and gives B, and version 6
    // gives A.
    mFileImgHdr.imgType = (mFileImgHdr.ver & 0x01) == 1 ? 'B' : 'A';
    // Bytes 0 to 3 of the file are not parsed here.
    System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE, mFileImgHdr.uid, 0, 4);
    LogUtils.d("connovate", "Upgrade :- Image new mFileImgHdr.imgType :: " + mFileImgHdr.imgType);
    LogUtils.d("connovate", "Upgrade :- Image current mTargImgHdr.imgType :: " + mTargImgHdr.imgType);
    // The length counts 4-byte words, and one 16-byte block goes out every 20 ms, so the estimate
    // is len × 20 × 4 / 16 / 1000 seconds. For example, len 4096 gives 327680 / 16 = 20480, then
    // 20 s after integer division.
    mEstDuration = mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE / OAD_BLOCK_SIZE / 1000;
    // displayStats also re-checks the link. If the link dropped, it resets progress and offers the
    // button again.
    displayStats();
    return true;
  }

  /**
   * While connected, shows elapsed seconds against the estimate, for example 8/20 sec after 8000
   * ms. When not connected, it cancels the Timer and offers the upgrade button again.
   */
  private void displayStats() {
    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
    if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
      LogUtils.d("connovate", "Upgrade :- displayStats");
      // Whole seconds, so the first 999 ms show 0.
      int sec = mProgInfo.iTimeElapsed / 1000;
      int kbs = 0;
      if (sec > 0) {
        kbs = mProgInfo.iBytes / sec;
      }
      upgrade_back.setVisibility(View.INVISIBLE);
      label3.setText("Time Remaining : " + sec + "/" + mEstDuration + " sec");
      LogUtils.d("connovate", "Upgrade :- displayStats mEstDuration " + mEstDuration + "  " + sec);
    } else {
      progressIndicator.setProgress(0);
      if (mTimer != null) {
        mTimer.cancel();
        mTimer = null;
      }
      label1.setText(getString(R.string.upgrade_gecko));
      upgrade_btn.setVisibility(View.VISIBLE);
      LogUtils.d("connovate", "Upgrade :- displayStats gecko disconnected ");
    }
  }

  /**
   * Sends the 12-byte header (version, length, 4-byte id, then four zero bytes) to
   * OAD_CHARACTERISTIC. It then starts ProgTimerTask at a fixed 20 ms rate with no initial delay,
   * so blocks begin right after the header write call returns.
   */
  private void startProgramming() {
    startedProgramming = true;
    upgrade_back.setText(getString(R.string.cancel));
    upgrade_back.setVisibility(View.VISIBLE);
    if ((mService != null) && (mService.getBtGatt() != null)) {
      // Set before the Timer starts, because ProgTimerTask sends only while it is true.
      mProgramming = true;
      byte[] buf = new byte[OAD_IMG_HDR_SIZE + 4];
      buf[0] = Conversion.loUint16(mFileImgHdr.ver);
      buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
      buf[2] = Conversion.loUint16(mFileImgHdr.len);
      buf[3] = Conversion.hiUint16(mFileImgHdr.len);
      System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
      BluetoothGattService oad_service = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);
      BluetoothGattCharacteristic oadCharacteristic =
          oad_service.getCharacteristic(GattInfo.OAD_CHARACTERISTIC);
      oadCharacteristic.setValue(buf);
      mService.writeCharacteristic(oadCharacteristic);
      // reset derives nBlocks from mFileImgHdr.len, so loadFile must have run first.
      mProgInfo.reset();
      // A new Timer replaces any earlier one. stopProgramming cancels the old Timer but leaves the
      // reference set.
      mTimer = null;
      mTimer = new Timer();
      mTimerTask = new ProgTimerTask();
      mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
    }
  }

  /**
   * Runs on the Timer thread and sends block iBlocks: its index as two bytes, then 16 file bytes
   * from offset iBytes. For example, block 3 carries bytes 48 to 63. The counters advance only
   * when the write call succeeded and the link is still up, so a failed write resends the same
   * block next tick. Once all nBlocks are sent, the next tick clears mProgramming and finishes the
   * transfer on the UI thread.
   */
  private void onBlockTimer() {
    if ((mProgInfo.iBlocks < mProgInfo.nBlocks) && (mService != null) && (mService.getBtGatt() != null)) {
      mProgramming = true;
      mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
      mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
      System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
      BluetoothGattService oad_service = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);
      BluetoothGattCharacteristic oadCharacteristic =
          oad_service.getCharacteristic(GattInfo.OAD2_CHARACTERISTIC);
      if (oadCharacteristic != null) {
        oadCharacteristic.setValue(mOadBuffer);
        boolean success = mService.writeCharacteristic(oadCharacteristic);
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
        if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
          if (success) {
            mProgInfo.iBlocks++;
            mProgInfo.iBytes += OAD_BLOCK_SIZE;
            // Integer percent: block 512 of 1024 gives 50.
            progressIndicator.setProgress((mProgInfo.iBlocks * 100) / mProgInfo.nBlocks);
          } else {
            // Did we get disconnected?
            if (mService.getBtGatt() == null) {
              mProgramming = false;
            }
          }
        } else {
          // On a dropped link only the Timer is cancelled here. The GATT-disconnect broadcast then
          // ends the transfer through stopProgramming, because startedProgramming is set.
          if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
          }
          LogUtils.d("Hollis", "Upgrade :- device disconnected ");
        }
      } else {
        // Without the block characteristic nothing is sent and the counters stay unchanged; only a
        // toast is shown on the UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, "BLE Failure, please restart your phone.", Toast.LENGTH_LONG).show();
          }
        });
      }
    } else {
      mProgramming = false;
    }
    // Counted on every tick, whether or not a block was sent, so elapsed time equals ticks × 20
    // ms.
    mProgInfo.iTimeElapsed += PKT_INTERVAL;
    // displayStats and stopProgramming touch views, so they run through runOnUiThread.
    if (!mProgramming) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          displayStats();
          stopProgramming();
        }
      });
    }
  }

  /**
   * On each tick it counts mTick and sends an analytics event. While mProgramming is set it sends
   * one block, and every 20th tick (400 ms at 20 ms per tick) it refreshes the stats on the UI
   * thread.
   */
  private class ProgTimerTask extends TimerTask {

    @Override
    public void run() {
      LogUtils.d("connovate", "Upgrade :- ProgTimerTask");
      mProgInfo.mTick++;
      EasyTracker.getInstance(context).send(
          MapBuilder.createEvent("connovate", getString(R.string.upgrade), "10. started upgrading", null).build());
      if (mProgramming) {
        onBlockTimer();
        if ((mProgInfo.mTick % 20) == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              displayStats();
            }
          });
        }
      }
    }
  }

  /**
   * Ends the transfer and judges it by the counters alone. If iBlocks equals nBlocks, every block
   * was sent and verification starts a second later; anything else shows the retry screen. Called
   * from the final tick, from the updateFirmware toggle, and from a GATT disconnect during the
   * transfer.
   */
  private void stopProgramming() {
    startedProgramming = false;
    if (mTimer != null) {
      mTimer.cancel();
      // purge drops the cancelled tasks from the Timer's queue.
      mTimer.purge();
    }
    if (mTimerTask != null) {
      mTimerTask.cancel();
      mTimerTask = null;
    }
    mProgramming = false;
    if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
      LogUtils.d("connovate", "Upgrade :- programing completed ");
      upgrade_back.setText(getString(R.string.done));
      progressIndicator.setVisibility(View.INVISIBLE);
      label1.setText(getString(R.string.start_verification));
      label2.setVisibility(View.INVISIBLE);
      label3.setVisibility(View.INVISIBLE);
      label4.setText(getString(R.string.gecko_next_phone));
      // geckoState then counts verifyingGecko down once per second.
      handler.postDelayed(geckoState, 1000);
      EasyTracker.getInstance(context).send(
          MapBuilder.createEvent("connovate", getString(R.string.upgrade),
              "11. Start verification for ota success ", null).build());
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
      LogUtils.d("connovate", "Upgrade :- programing cancelled ");
      EasyTracker.getInstance(context).send(
          MapBuilder.createEvent("connovate", getString(R.string.upgrade), "12. upgrade cancelled ", null).build());
    }
  }

  /**
   * super finishes the activity. The link is dropped first when a transfer or a failed preparation
   * left it in a special state, and the home screen then replaces the task.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if ((mProgramming || preparingGecko || getImageFailed)) {
      if (mService != null) {
        mService.disconnect(device);
      }
    }
    Intent i = new Intent(context, HomeScreen.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
    finish();
  }

  /**
   * Once bound, it stops the service's scan and hands the service this activity's Handler.
   * onDestroy undoes both.
   */
  private final ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
      mService = ((BluetoothLeService.LocalBinder) service).getService();
      if (mService != null) {
        mService.scanLeDevice(false);
        mService.setUpgradeHandler(handler);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      mService = null;
    }
  };

  /**
   * Routes BluetoothLeService broadcasts to the upgrade steps. Notifications fill the target
   * header, and write confirmations advance from OTA mode to connection parameters to disconnect.
   * Disconnects start the reconnect loop, service discovery requests the image header, and reads
   * carry the firmware string.
   */
  private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      LogUtils.d("connovate", "Upgrade ::- inside gatt update receiver, action: " + action);
      if ("com.ixritro.gecko.ACTION_DATA_NOTIFY".equals(action)) {
        // Notification
        byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
        String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
        // The OAD notification carries the target's version at bytes 0 and 1 and its length at
        // bytes 2 and 3. The low version bit names the running slot, which updateFirmware reads.
        if (GattInfo.OAD_CHARACTERISTIC.toString().equals(uuidStr)) {
          mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
          mTargImgHdr.imgType = (mTargImgHdr.ver & 0x01) == 1 ? 'B' : 'A';
          mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
          LogUtils.d("connovate", "Upgrade :- " + mTargImgHdr.ver + " " + mTargImgHdr.imgType + " "
              + mTargImgHdr.len);
          EasyTracker
              .getInstance(context)
              .send(
                  MapBuilder
                      .createEvent("connovate", getString(R.string.read_image_information),
                          "Received image notification " + mTargImgHdr.ver + " " + mTargImgHdr.imgType + " "
                              + mTargImgHdr.len, null).build());
        }
      } else if ("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)) {
        // A missing status extra counts as success.
        int status =
            intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
        String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
        LogUtils.d("connovate", "Upgrade :- uuid " + uuid);
        if (status == BluetoothGatt.GATT_SUCCESS) {
          if (GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString().equals(uuid)) {
            // A confirmed OTA mode write leads, one second later, to writing the connection
            // parameters.
            handler.postDelayed(setConnectionparams, 1000);
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "02. OTA mode written successfully", null).build());
          } else if (GattInfo.CONNECTION_CONTROL_CHARACTERISTIC.toString().equals(uuid)) {
            LogUtils.d("connovate", "Upgrade :- ccc ");
            // A confirmed parameter write marks the step done and disconnects a second later. The
            // following disconnect broadcast then starts the reconnect loop.
            connectionParameterSet = true;
            handler.postDelayed(disconnectHandler, 1000);
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "03. connection parameters written successfully & sent disconnect request", null).build());
          }
        } else {
          LogUtils.d("connovate", "Upgrade ::- Write failed: " + status);
          Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
        }
      } else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            LogUtils.d("connovate", "Upgrade :- gatt disconnected ");
            label3.setVisibility(View.INVISIBLE);
            // The upgrade button comes back only when no later step is under way or finished.
            if (!connectionParameterSet && !otaComplete && !preparingGecko && !otaFailed) {
              upgrade_btn.setVisibility(View.VISIBLE);
            }
            // A disconnect during the transfer ends it. stopProgramming shows retry unless all
            // blocks were already sent.
            if (startedProgramming) {
              startedProgramming = false;
              stopProgramming();
            }
            // Restarts the 59-second countdown, and connectionHandler then asks to connect every
            // second.
            if (connectionParameterSet && !preparingGecko) {
              connectionTimer = 59;
              if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                handler.postDelayed(connectionHandler, 1000);
              }
              EasyTracker
                  .getInstance(context)
                  .send(
                      MapBuilder
                          .createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                              "04. Gecko disconnected, send connect request after setting connection parameters",
                              null).build());
            }
          }
        });
      } else if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
        LogUtils.d("connovate", "Upgrade :- gatt connected ");
      } else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Any service discovery ends all three reconnect loops.
            handler.removeCallbacks(connectionHandler);
            handler.removeCallbacks(connectionHandlerBeforeOta);
            handler.removeCallbacks(connectionHandlerAfterOta);
            upgrade_btn.setVisibility(View.INVISIBLE);
            label3.setVisibility(View.INVISIBLE);
            if (!otaComplete) {
              // Reconnected after the parameter write. A second later, getTargetImage clears the
              // flag and requests the image header.
              if (connectionParameterSet) {
                LogUtils.d("connovate", "Upgrade :- services discovered connectionParameterSet ");
                label1.setText(getString(R.string.upgrading_gecko));
                label2.setText(getString(R.string.new_version) + " " + latestFirmware);
                label4.setText(getString(R.string.gecko_next_phone));
                handler.postDelayed(getTargetImage, 1000);
                EasyTracker
                    .getInstance(context)
                    .send(
                        MapBuilder
                            .createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                                "05. Gecko connected", null).build());
              }
              // Reached after connectionHandlerBeforeOta or connectionHandlerAfterOta has run.
              // Before OTA it offers the upgrade again as a retry.
              if (connectState) {
                connectState = false;
                LogUtils.d("connovate", "Upgrade :- services discovered connectState ");
                label1.setVisibility(View.VISIBLE);
                label2.setVisibility(View.VISIBLE);
                label3.setVisibility(View.VISIBLE);
                label4.setVisibility(View.VISIBLE);
                label1.setText(getString(R.string.new_version_available));
                label2.setText(getString(R.string.new_version) + " " + latestFirmware);
                label3.setText(getString(R.string.current_version) + " " + currentFirmware);
                label4.setText(getString(R.string.gecko_next_phone));
                upgrade_btn.setVisibility(View.VISIBLE);
                upgrade_btn.setText(getString(R.string.retry));
              }
            }
          }
        });
      } else if ("com.ixritro.gecko.ACTION_DATA_READ".equals(action)) {
        LogUtils.d("connovate", "Upgrade :- Read Firmware ");
        // Read characteristic
        String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
        byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
        // The after-OTA reconnect loop stops once any read arrives.
        onCharacteristicsRead(uuidStr, value);
        handler.removeCallbacks(connectionHandlerAfterOta);
      }
    }
  };

  /**
   * Reposts itself each second, decrements connectionTimer and asks the service to connect.
   * Starting from 59, the label reads 00:58 first, and the loop gives up with upgradeFailed on its
   * 59th run. Service discovery removes it on success.
   */
  private Runnable connectionHandler = new Runnable() {
    @Override
    public void run() {
      LogUtils.d("connovate", "Upgrade :- gatt connectionHandler ");
      // Reposted first, so the removeCallbacks below must cancel this pending copy when the count
      // ends.
      handler.postDelayed(connectionHandler, 1000);
      label3.setVisibility(View.VISIBLE);
      label1.setText(getString(R.string.gecko_disconnected));
      label2.setText(getString(R.string.please_shake_gecko));
      label4.setText(getString(R.string.gecko_next_phone));
      upgrade_back.setVisibility(View.VISIBLE);
      connectionTimer--;
      label3.setText("00:" + connectionTimer);
      upgrade_btn.setVisibility(View.INVISIBLE);
      if (mService != null) {
        mService.connect(device);
      }
      LogUtils.d("connovate", "Upgrade :- connectionHandler " + connectionTimer);
      if (connectionTimer == 0) {
        upgradeFailed();
        handler.removeCallbacks(connectionHandler);
      }
    }
  };

  /**
   * Drops the link that the parameter write was confirmed on. The resulting disconnect broadcast
   * drives the next step.
   */
  private Runnable disconnectHandler = new Runnable() {
    @Override
    public void run() {
      LogUtils.d("connovate", "Upgrade :- disconnectHandler ");
      if (mService != null) {
        mService.disconnect(device);
      }
    }
  };

  /**
   * Verification after all blocks are sent: counts verifyingGecko down from 25 once per second
   * while waiting for the device to drop the link. A drop before zero switches to
   * timerForConnection. Still connected at zero means upgrade failed, and the device is
   * disconnected; disconnected at zero also leads to timerForConnection. It sets otaComplete,
   * which changes later broadcast handling and onStart.
   */
  private Runnable geckoState = new Runnable() {
    @Override
    public void run() {
      BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
      connectionParameterSet = false;
      connectState = false;
      startedProgramming = false;
      otaComplete = true;
      // Reposted before the checks, and each ending branch removes it again.
      handler.postDelayed(geckoState, 1000);
      label1.setVisibility(View.INVISIBLE);
      verifyingGecko--;
      label2.setVisibility(View.VISIBLE);
      label2.setText(getString(R.string.verifying_gecko));
      label3.setVisibility(View.VISIBLE);
      progressIndicator.setVisibility(View.INVISIBLE);
      label3.setText(verifyingGecko + " sec");
      if (verifyingGecko == 0) {
        handler.removeCallbacks(geckoState);
        handler.removeCallbacks(connectionHandler);
        verifyingGecko = 25;
        if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
          if (!connectionParameterSet) {
            otaFailed = true;
            label1.setVisibility(View.VISIBLE);
            label2.setVisibility(View.VISIBLE);
            label3.setVisibility(View.INVISIBLE);
            upgrade_btn.setVisibility(View.VISIBLE);
            upgrade_back.setVisibility(View.VISIBLE);
            label1.setText(getString(R.string.upgrade_failed));
            label2.setText(getString(R.string.unable_toverify));
            label3.setText(getString(R.string.retry_now_retry_later));
            label4.setText(getString(R.string.gecko_next_phone));
            upgrade_btn.setText(getString(R.string.retry));
            if (mService != null) {
              mService.disconnect(bluetoothDevice.getAddress());
            }
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.upgrade), "14. verifying gecko failed", null)
                    .build());
          }
        } else {
          label1.setVisibility(View.INVISIBLE);
          label2.setVisibility(View.VISIBLE);
          label3.setVisibility(View.INVISIBLE);
          label4.setVisibility(View.VISIBLE);
          upgrade_btn.setVisibility(View.INVISIBLE);
          upgrade_back.setVisibility(View.VISIBLE);
          label2.setText(getString(R.string.gecko_dsiconnected_shake_to_connect));
          label4.setText(getString(R.string.gecko_next_phone));
          handler.postDelayed(timerForConnection, 1000);
          EasyTracker
              .getInstance(context)
              .send(
                  MapBuilder
                      .createEvent("connovate", getString(R.string.upgrade),
                          "14. gecko disconnected ota successful, connect gecko and read firmware version", null)
                      .build());
        }
      } else {
        // Early drop: stop counting, reset the counter for next time, and wait for reconnection.
        if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) != BluetoothGatt.STATE_CONNECTED) {
          handler.removeCallbacks(geckoState);
          handler.removeCallbacks(connectionHandler);
          label1.setVisibility(View.INVISIBLE);
          label2.setVisibility(View.VISIBLE);
          label3.setVisibility(View.INVISIBLE);
          label4.setVisibility(View.VISIBLE);
          upgrade_btn.setVisibility(View.INVISIBLE);
          upgrade_back.setVisibility(View.INVISIBLE);
          label2.setText(getString(R.string.gecko_dsiconnected_shake_to_connect));
          label4.setText(getString(R.string.gecko_next_phone));
          handler.postDelayed(timerForConnection, 1000);
          verifyingGecko = 25;
          EasyTracker
              .getInstance(context)
              .send(
                  MapBuilder.createEvent("connovate", getString(R.string.upgrade),
                      "13. verifying for ota success ", null).build());
        }
      }
    }
  };

  /**
   * Posted by getTargetImageInfo a second after the header request, so the notification that fills
   * mTargImgHdr can arrive first.
   */
  private Runnable startUpdate = new Runnable() {
    @Override
    public void run() {
      updateFirmware();
    }
  };

  /**
   * Counts timerForconn down from 30 once per second after verification, and on each run also
   * schedules connectionHandlerAfterOta to keep asking for a connection. Once connected, it stops
   * counting and reads the firmware version two seconds later. At zero it reads if connected, or
   * reports that the version could not be confirmed if disconnected.
   */
  private Runnable timerForConnection = new Runnable() {
    @Override
    public void run() {
      LogUtils.d("connovate", "Upgrade :- timerForConnection ");
      timerForconn--;
      BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
      // Both are reposted before the checks. The connected branch removes only this Runnable and
      // leaves the reconnect loop to the services-discovered or read broadcast.
      handler.postDelayed(timerForConnection, 1000);
      handler.postDelayed(connectionHandlerAfterOta, 1000);
      EasyTracker.getInstance(context).send(
          MapBuilder.createEvent("connovate", getString(R.string.upgrade), "15. Timer for connection started ", null)
              .build());
      label2.setVisibility(View.VISIBLE);
      label3.setVisibility(View.VISIBLE);
      label4.setVisibility(View.VISIBLE);
      label2.setText(getString(R.string.gecko_dsiconnected_shake_to_connect));
      label3.setText(timerForconn + " sec ");
      if (timerForconn == 0) {
        handler.removeCallbacks(timerForConnection);
        handler.removeCallbacks(connectionHandlerAfterOta);
        timerForconn = 30;
        if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
          handler.postDelayed(readFirmwareVersion, 2000);
        } else if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_DISCONNECTED) {
          label2.setVisibility(View.VISIBLE);
          label3.setVisibility(View.VISIBLE);
          label4.setVisibility(View.INVISIBLE);
          upgrade_btn.setVisibility(View.INVISIBLE);
          upgrade_back.setVisibility(View.VISIBLE);
          label2.setText(getString(R.string.not_able_to_confirm_theVersion));
          label3.setText(getString(R.string.proceed_with_gecko));
          EasyTracker
              .getInstance(context)
              .send(
                  MapBuilder.createEvent("connovate", getString(R.string.upgrade),
                      "17. Unable to confirm the firmware version ", null).build());
        }
      } else {
        if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
          label1.setVisibility(View.VISIBLE);
          label2.setVisibility(View.VISIBLE);
          label3.setVisibility(View.VISIBLE);
          label1.setText(getString(R.string.updating_current_version_server));
          label2.setText(getString(R.string.almost_done_please_wait));
          label3.setText(getString(R.string.new_version) + " " + latestFirmware);
          upgrade_btn.setVisibility(View.INVISIBLE);
          upgrade_back.setVisibility(View.INVISIBLE);
          handler.removeCallbacks(timerForConnection);
          handler.postDelayed(readFirmwareVersion, 2000);
          timerForconn = 30;
          EasyTracker.getInstance(context).send(
              MapBuilder.createEvent("connovate", getString(R.string.upgrade),
                  "16. Gecko connected, trying to read firmware version ", null).build());
        } else if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothGatt.STATE_DISCONNECTED) {

        }
      }
    }
  };

  /**
   * Retry loop for when the upgrade button is tapped while disconnected. Every two seconds it asks
   * the service to connect and sets connectState, so the next service discovery offers the upgrade
   * again. It has no count limit; service discovery or onDestroy removes it.
   */
  private Runnable connectionHandlerBeforeOta = new Runnable() {
    @Override
    public void run() {
      LogUtils.d("connovate", "Upgrade :- gatt connectionHandlerBeforeOta ");
      connectState = true;
      label1.setVisibility(View.VISIBLE);
      label2.setVisibility(View.VISIBLE);
      label1.setText(getString(R.string.gecko_disconnected));
      label2.setText(getString(R.string.please_shake_gecko));
      if (mService != null) {
        mService.connect(device);
      }
      handler.postDelayed(connectionHandlerBeforeOta, 2000);
    }
  };

  /**
   * The same loop after OTA, without UI changes. It is removed by service discovery or by the
   * firmware read broadcast.
   */
  private Runnable connectionHandlerAfterOta = new Runnable() {
    @Override
    public void run() {
      LogUtils.d("connovate", "Upgrade :- gatt connectionHandlerAfterOta ");
      connectState = true;
      if (mService != null) {
        mService.connect(device);
      }
      handler.postDelayed(connectionHandlerAfterOta, 2000);
    }
  };

  /**
   * Clears connectionParameterSet first, so later disconnects do not restart the parameter
   * reconnect loop.
   */
  private Runnable getTargetImage = new Runnable() {
    @Override
    public void run() {
      connectionParameterSet = false;
      getTargetImageInfo();
    }
  };

  /**
   * Posted one second after the OTA mode write is confirmed.
   */
  private Runnable setConnectionparams = new Runnable() {
    @Override
    public void run() {
      setConnectionParameters();
    }
  };

  /**
   * Enables OAD notifications and then makes two writes. Each step waits for the service to go
   * idle, and any failure stops the chain. Only full success posts startUpdate a second later. A
   * missing service or GATT object sets getImageFailed and leaves only Back.
   */
  private void getTargetImageInfo() {
    LogUtils.d("Hollis", "Upgrade :- getTargetImageInfo ");
    if ((mService != null) && (mService.getBtGatt() != null)) {
      BluetoothGattService oadService = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);
      if (oadService != null) {
        BluetoothGattCharacteristic oadCharacteristic =
            oadService.getCharacteristic(GattInfo.OAD_CHARACTERISTIC);
        boolean success = enableNotification(oadCharacteristic, true);
        // Writing 0 and then 1 asks the target to report its image header
        if (success) {
          success = writeCharacteristic(oadCharacteristic, (byte) 0);
        }
        if (success) {
          success = writeCharacteristic(oadCharacteristic, (byte) 1);
        }
        if (success) {
          handler.postDelayed(startUpdate, 1000);
        }
        if (!success) {
          Toast.makeText(this, "Failed to get target info", Toast.LENGTH_LONG).show();
          EasyTracker.getInstance(this).send(
              MapBuilder.createEvent("connovate", getString(R.string.read_image_information),
                  "06. Failed to get Target Image information", null).build());
        }
      } else {
        getImageFailed = true;
        label1.setText(getString(R.string.upgrade_failed));
        label2.setText(getString(R.string.restart_your_phone_try_again));
        upgrade_back.setVisibility(View.VISIBLE);
        upgrade_back.setText(R.string.back);
        EasyTracker.getInstance(context).send(
            MapBuilder.createEvent("connovate", getString(R.string.read_image_information),
                "06. OAD service not found, restart phone", null).build());
      }
    } else {
      getImageFailed = true;
      label1.setText(getString(R.string.upgrade_failed));
      label2.setText(getString(R.string.restart_your_phone_try_again));
      upgrade_back.setVisibility(View.VISIBLE);
      upgrade_back.setText(R.string.back);
      EasyTracker
          .getInstance(context)
          .send(
              MapBuilder.createEvent("connovate", getString(R.string.read_image_information),
                  "06. Failed to get Target image information, BluetoothGatt = null", null).build());
    }
  }

  /**
   * Returns true only if both the write call and the wait for idle succeed, and false when the
   * service is not bound.
   */
  private boolean writeCharacteristic(BluetoothGattCharacteristic c, byte v) {
    boolean success = false;
    if (mService != null) {
      // Set value
      success = mService.writeCharacteristic(c, v);
      if (success) {
        success = mService.waitIdle(GATT_WRITE_TIMEOUT);
        EasyTracker.getInstance(this).send(
            MapBuilder.createEvent("connovate", getString(R.string.read_image_information),
                "07. Write OTA data " + v, null).build());
      } else {
        EasyTracker.getInstance(this).send(
            MapBuilder.createEvent("connovate", getString(R.string.read_image_information),
                "07. Writing OTA data Failed " + v, null).build());
      }
    }
    return success;
  }

  /**
   * Returns true only if both the notification change and the following wait for idle succeed, and
   * false when the service is not bound.
   */
  private boolean enableNotification(BluetoothGattCharacteristic c, boolean enable) {
    boolean success = false;
    if (mService != null) {
      success = mService.setCharacteristicNotification(c, enable);
      if (success) {
        success = mService.waitIdle(GATT_WRITE_TIMEOUT);
      }
    }
    return success;
  }

  /**
   * Header fields used for both the file and the target. imgType stays null until filled, which
   * tells updateFirmware whether the target has reported.
   */
  private class ImgHdr {
    public short ver;
    public short len;
    public Character imgType;
    public byte[] uid = new byte[4]; // User-defined Image Identification
  }

  /**
   * Transfer counters, reset by startProgramming and advanced by onBlockTimer. iBytes always
   * equals iBlocks × 16, since both are reset and advanced together.
   */
  private class ProgInfo {
    public int iBytes = 0; // Number of bytes programmed
    public short iBlocks = 0; // Number of blocks programmed
    public short nBlocks = 0; // Total number of blocks
    /**
     * Milliseconds, advanced by 20 on each tick.
     */
    public int iTimeElapsed = 0;
    public int mTick = 0;

    public void reset() {
      iBytes = 0;
      iBlocks = 0;
      iTimeElapsed = 0;
      mTick = 0;
      // The length counts 4-byte words and a block holds four of them, so len 4096 gives 1024
      // blocks, which is 16384 bytes.
      nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
    }
  }

  /**
   * First preparation step: writes the single byte 0x06 without response to the alert
   * configuration characteristic of GECKO_PROFILE. Its confirmation in mGattUpdateReceiver posts
   * setConnectionparams. A missing service or characteristic sets preparingGecko and shows the
   * restart message; with no service or GATT object, nothing happens.
   */
  public void writeOTAProfile() {
    if ((mService != null) && (mService.getBtGatt() != null)) {
      BluetoothGattService profileService = mService.getBtGatt().getService(GattInfo.GECKO_PROFILE);
      if (profileService == null) {
        LogUtils.d("connovate", "Upgrade ::- BluetoothLeService writeProfile service not found!");
        preparingGecko = true;
        label1.setText(getString(R.string.preparing_gecko_failed));
        label2.setText(getString(R.string.restart_your_phone_try_again));
        EasyTracker.getInstance(this).send(
            MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                "Gecko profile service not found, restart phone", null).build());
        return;
      } else {
        BluetoothGattCharacteristic profileCharacteristic =
            profileService.getCharacteristic(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION);
        if (profileCharacteristic == null) {
          LogUtils.d("connovate", "Upgrade ::- BluetoothLeService writeProfile charateristic not found!");
          preparingGecko = true;
          label1.setText(getString(R.string.preparing_gecko_failed));
          label2.setText(getString(R.string.restart_your_phone_try_again));
          EasyTracker
              .getInstance(this)
              .send(
                  MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                      "Gecko profile characteristic not found, restart phone ", null).build());
          return;
        } else {
          byte[] value = new byte[1];
          value[0] = (byte) 0x06;
          profileCharacteristic.setValue(value);
          profileCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
          boolean status = mService.writeCharacteristic(profileCharacteristic);
          LogUtils.d("connovate", "Upgrade ::- BluetoothLeService writeOTAProfile() - status=" + status);
          if (status) {
            mService.waitIdle(GATT_WRITE_TIMEOUT);
            EasyTracker.getInstance(this).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "01. writing ota mode on Gecko 6", null).build());
          } else {
            EasyTracker.getInstance(this).send(
                MapBuilder.createEvent("connovate", getString(R.string.preparing_gecko_for_upgrade),
                    "writing ota mode on Gecko failed ", null).build());
          }
        }
      }
    }
  }

  /**
   * Handles only the firmware version read. A string without FSF is taken as the new firmware and
   * sent to the server when online; a string containing FSF shows upgrade failed. Either way the
   * trimmed string is stored under FirmwareVersion, and any exception only prints its trace.
   */
  private void onCharacteristicsRead(String uuidStr, byte[] firmwareRevisionString) {
    LogUtils.d("connovate", "Upgrade :- Read Firmware onCharacteristicsRead ");

    if (uuidStr.equals(GattInfo.FIRMWARE_VERSION_UUID.toString())) {
      LogUtils.d("connovate", "Upgrade ::- SetupGeckoScanList :- Read Firmware FIRMWARE_VERSION_UUID ");

      try {
        // trim removes leading and trailing characters up to space, including zero bytes padding
        // the value.
        String firmwareValue = new String(firmwareRevisionString, "UTF-8").trim();
        LogUtils.d("connovate", "Upgrade ::- FirmwareString  value = " + firmwareValue);
        if (!firmwareValue.contains("FSF")) {
          label1.setVisibility(View.VISIBLE);
          label2.setVisibility(View.VISIBLE);
          label3.setVisibility(View.VISIBLE);
          upgrade_btn.setVisibility(View.INVISIBLE);
          label1.setText(getString(R.string.updating_current_version_server));
          label2.setText(getString(R.string.almost_done_please_wait));
          label3.setText(getString(R.string.new_version) + " " + firmwareValue);
          if (InternetStatus.getInstance(context).isOnline(context)) {
            deviceUpdate(firmwareValue);
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.upgrade),
                    "18. new firmware on Gecko " + firmwareValue, null).build());
          } else {
            LogUtils.d("connovate", "Upgrade :- No active network connection ");
            label1.setText(getString(R.string.unable_to_update_server));
            label2.setText(getString(R.string.internet_connection_failed));
            label4.setText(getString(R.string.turn_on_bt));
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", getString(R.string.upgrade),
                    "19. updating to server failed, check internet connection ", null).build());
          }
        } else {
          label1.setText(getString(R.string.upgrade_failed));
          label2.setText(getString(R.string.retry_now_retry_later));
          EasyTracker.getInstance(context).send(
              MapBuilder.createEvent("connovate", getString(R.string.upgrade), "20. Upgrade failed, retry again ",
                  null).build());
        }

        edit.putString("FirmwareVersion", firmwareValue);
        edit.commit();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Builds a PUT to the device's basic.json endpoint, with the stored access token and the
   * firmware as parameters. restartLoader replaces any earlier load under DEVICE_UPDATE, so each
   * call sends a new request.
   */
  protected void deviceUpdate(String firmware) {

    Uri deviceUpdateUri =
        Uri.parse(ServerApi.DEVICE_UPDATE + device + "/basic.json?");
    LogUtils.d("connovate", "Upgrade :- uri " + deviceUpdateUri);
    // Null when no token was stored, and the request is still sent.
    String token = preferences.getString("accessToken", null);
    Bundle params = new Bundle();
    params.putString("suppress_response_codes", "0");
    params.putString("api_key", token);
    params.putString("firmware_version", firmware);
    LogUtils.d("connovate", "Upgrade :- device " + device + " firmware " + firmware);
    Bundle args = new Bundle();

    args.putParcelable(ARGS_URI, deviceUpdateUri);
    args.putParcelable(ARGS_PARAMS, params);

    getSupportLoaderManager().restartLoader(DEVICE_UPDATE, args, this);

  }

  /**
   * Returns a PUT RESTLoader only for DEVICE_UPDATE with both args present, and null otherwise.
   */
  @Override
  public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
    if (args != null) {
      if (args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
        Uri action = args.getParcelable(ARGS_URI);
        Bundle params = args.getParcelable(ARGS_PARAMS);
        switch (id) {
          case DEVICE_UPDATE:
            return new RESTLoader(context, RESTLoader.HTTPVerb.PUT, action, params);
          default:
            break;
        }
      }
    }
    return null;
  }

  /**
   * A JSON status of 200 updates the database. Other statuses show the server's message as a
   * toast. A null body shows the offline text and moves to BtOnOff after two seconds, and a parse
   * error only prints its trace.
   */
  @Override
  public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
    String json = data.getData();
    int id = loader.getId();
    // Destroyed before parsing, so the next deviceUpdate starts a fresh loader.
    getSupportLoaderManager().destroyLoader(DEVICE_UPDATE);
    try {
      LogUtils.d("connovate", " Upgrade RESULT  " + json);
      if (json != null) {
        JSONObject updateObj = new JSONObject(json);
        // status and message are both read before the branch, so a reply lacking either one throws
        // and ends in the catch.
        int status = updateObj.getInt("status");
        String message = updateObj.getString("message");
        if (status == 200) {
          switch (id) {
            case DEVICE_UPDATE:
              getDataFromJson(json);
              break;
            default:
              break;
          }
        } else {
          Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
      } else {
        label1.setText(getString(R.string.unable_to_update_server));
        label2.setText(getString(R.string.internet_connection_failed));
        label4.setText(getString(R.string.turn_on_bt));
        handler.postDelayed(startProfileScreen, 2000);
      }
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  @Override
  public void onLoaderReset(Loader<RESTLoader.RESTResponse> restResponseLoader) {

  }

  /**
   * Replaces the task with BtOnOff for this device address.
   */
  private Runnable startProfileScreen = new Runnable() {
    @Override
    public void run() {
      Bundle bundle = new Bundle();
      bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
      final Intent i =
          new Intent(context, BtOnOff.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtras(bundle);
      startActivity(i);
      finish();
    }
  };

  /**
   * Takes data.firmware_version from the reply and stores it as both the current and the latest
   * firmware of this device, then moves on after two seconds. On a parse error only a log line is
   * written and the screen stays.
   */
  @SuppressWarnings("static-access")
  private void getDataFromJson(String json) {
    label1.setVisibility(View.VISIBLE);
    label2.setVisibility(View.VISIBLE);
    label3.setVisibility(View.INVISIBLE);
    label4.setVisibility(View.INVISIBLE);
    upgrade_back.setVisibility(View.INVISIBLE);
    label1.setText(getString(R.string.your_gecko_is_up_to_date));
    String firmwareVersion;
    // Fetched before parsing, and the same record is then written back with updateBLDevice.
    Device deviceInstance = mBLEDeviceDataSource.getBLEDevice(device);
    try {
      JSONObject reply = new JSONObject(json);
      JSONObject dataObj = reply.getJSONObject("data");
      firmwareVersion = dataObj.getString("firmware_version");
      label2.setText(getString(R.string.new_version) + " " + firmwareVersion);
      String latest_version = dataObj.getString("latest_version");
      deviceInstance.setLatestFirmwareVersion(firmwareVersion);
      deviceInstance.setFirmWareVersion(firmwareVersion);
      mBLEDeviceDataSource.updateBLDevice(deviceInstance);
      handler.postDelayed(startProfileScreen, 2000);
    } catch (JSONException e) {
      LogUtils.d("connovate", "Upgrade ::- Failed to parse JSON.");
    }
  }

  /**
   * Posted two seconds after the device reconnects. onCharacteristicsRead handles firmware version
   * reads that arrive as ACTION_DATA_READ.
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
   * Watches the adapter state. Turning Bluetooth off cancels any transfer Timer and sends the user
   * to the home screen; turning it on is only logged.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          case BluetoothAdapter.STATE_ON:
            LogUtils.d("connovate", "Upgrade :- Bluetooth on");
            break;
          case BluetoothAdapter.STATE_OFF:
            LogUtils.d("connovate", "Upgrade :- Bluetooth off");
            if (mTimer != null) {
              mTimer.cancel();
              mTimer = null;
            }
            EasyTracker.getInstance(context).send(
                MapBuilder.createEvent("connovate", "Bluetooth turned OFF ", null, null).build());
            LogUtils.d("connovate", "Upgrade ::- mReceiver starting home screen");
            Intent intent1 = new Intent(Upgrade.this,
                HomeScreen.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
            finish();
            break;
        }
      }
    }
  };

}

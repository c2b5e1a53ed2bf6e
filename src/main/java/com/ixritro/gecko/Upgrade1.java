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
import android.database.SQLException;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.callera.util.LogUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class Upgrade1 extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {

	/**
	 * Upper limit for one image: loadFile reads at most 0x40000 = 262144 bytes into mFileBuffer,
	 * which is enough for 16384 blocks of 16 bytes.
	 */
	private static final int FILE_BUFFER_SIZE = 0x40000;


	/**
	 * Data bytes per OAD block; with the 4-byte flash word below, ProgInfo.reset counts len / (16
	 * / 4) = len / 4 blocks.
	 */
	private static final int OAD_BLOCK_SIZE = 16;
	private static final int HAL_FLASH_WORD_SIZE = 4;

	/**
	 * Both values are written little-endian into the connection-control characteristic; 10 becomes
	 * bytes 0x0A,0x00 and 100 becomes 0x64,0x00.
	 */
	private static final short OAD_CONN_INTERVAL = 10;
	private static final short OAD_SUPERVISION_TIMEOUT = 100;
	/**
	 * Passed to mService.waitIdle after each setup write so the next GATT operation starts only
	 * after the previous one settles.
	 */
	private static final int GATT_WRITE_TIMEOUT = 100;

	// Max parms
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	/**
	 * The file header fields sit before this offset; loadFile copies the 4 user-ID bytes from
	 * offset 8, and startProgramming sends 8 + 4 = 12 bytes.
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;

	// File transfer parms
	private static final int PKT_INTERVAL = 20; // in ms
	/**
	 * Delay between writing the image header in startProgramming and sending block 0.
	 */
	private static final int FIRST_WRITE_INTERVAL = 20;
	/**
	 * Delay before the next block once a block write is acknowledged on KitKat or newer; a failed
	 * block write is also retried after this delay, whatever the version.
	 */
	private static final int BLOCK_WRITE_INTERVAL = 10; //Less interval for version >= 4.4
	/**
	 * Longer gap between acknowledged blocks on releases older than KitKat.
	 */
	private static final int BLOCK_WRITE_INTERVAL_LOWER_VERSION = 40;

	private ProgressBar progressIndicator ;
	private Button upgrade_btn;
	private Button upgrade_back;
	private Button start_upgrade_btn;
	private TextView connectionStateTxt;
	private TextView label1, label2, label3, label4,mLearnMoreTxt;
	private AnimationDrawable upgradeAnimation;
	private ImageView mUpgradeImageView;
	private LinearLayout upgrade_top_back;

	/**
	 * Read from the "HomeScreen" extra; startSettings uses it to choose between the home screen
	 * and the Settings screen when the user backs out before starting.
	 */
	private boolean isToHomeScreen;
	private int profile_type;
	private String device;
	private SharedPreferences preferences;
	/**
	 * Editor kept for onFirmwareRead, which commits the version string read back from the device.
	 */
	private SharedPreferences.Editor edit;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private BluetoothLeService mService;
	/**
	 * Singleton data source; opened in onCreate and closed in onDestroy.
	 */
	private BLEDeviceDataSource mBLEDeviceDataSource;
	/**
	 * Stored device record; it supplies current and latest firmware, the image download URLs,
	 * release notes and the user name.
	 */
	private Device deviceDb;



	/**
	 * Upgrade states in the order the normal flow sets them: INITIALIZED on the upgrade click,
	 * OTA_MODE_WRITTEN and CONN_PARAMS_SET on write acknowledgements, FOUND_TARGET_INFO on the
	 * header notification, FW_WRITE_STARTED in updateFirmware and FW_WRITE_FINISHED in writeBlock.
	 * Any value other than UN_INITIALIZED makes back actions ask for confirmation.
	 */
	private static final int UN_INITIALIZED = 1;
	private static final int INITIALIZED = 2;
	private static final int OTA_MODE_WRITTEN = 3;
	private static final int CONN_PARAMS_SET = 4;
	private static final int FOUND_TARGET_INFO = 5;
	private static final int FW_WRITE_STARTED = 6;
	private static final int FW_WRITE_FINISHED = 7;
	private int mStatus = UN_INITIALIZED;

	// argument keys
	private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";
	/**
	 * Bundle keys that carry the URI and the request parameters from deviceUpdate into
	 * onCreateLoader.
	 */
	private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";

	//loader id
	private static final int DEVICE_UPDATE = 0;

	/**
	 * Set in the download task's onPreExecute and cleared only when both image files exist after
	 * it ends, so a failed download leaves it true and startUpdate keeps waiting until its retry
	 * limit.
	 */
	private boolean isDownloadingFirmware=false;
	/**
	 * File names are filled in by updateFirmware from latestFirmware just before one of them is
	 * loaded.
	 */
	private String FW_FILE_A=null;
	private String FW_FILE_B=null;
	private String currentFirmware;
	private String latestFirmware;

	private ProgTimerTask mTimerTask;
	private Timer mTimer;
	/**
	 * Background looper for ServiceHandler, so writeBlock and its GATT calls run off the UI
	 * thread.
	 */
	private HandlerThread mThread;
	private static final int WRITE_NEXT_BLOCK = 1;
	private ServiceHandler mServiceHandler;
	/**
	 * Block counters for the current transfer; startProgramming resets them once the image header
	 * write is accepted.
	 */
	private ProgInfo mProgInfo = new ProgInfo();
	/**
	 * Created while the activity is constructed, so it posts to the main thread; it drives every
	 * delayed step, the reconnect and the abort watchdog.
	 */
	private Handler handler = new Handler();
	/**
	 * Filled from the first OAD notification after getTargetImageInfo clears isInitialized; its
	 * imgType chooses which file to flash.
	 */
	private ImgHdr mTargImgHdr = new ImgHdr();
	/**
	 * Holds the loaded image; writeBlock copies 16 bytes from offset iBytes on each call.
	 */
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * Reused for each block as a 2-byte little-endian block index followed by 16 data bytes, so
	 * only one block is prepared at a time.
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	/**
	 * Header parsed by loadFile from the image file and sent to the target by startProgramming.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	private IntentFilter mIntentFilter;
	/**
	 * Counts the 1-second waits startUpdate makes while the download is still running; reset to 0
	 * whenever a target header arrives.
	 */
	private int countToCheckDownloadStatus=0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		EasyTracker.getInstance(this).activityStart(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		edit=preferences.edit();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bluetooth address of the device; used both as the database key and as the GATT target.
		device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");
		isToHomeScreen=bundle.getBoolean("HomeScreen",false);
		profile_type=bundle.getInt("profile");
		LogUtils.d("connovate","Upgrade :- device "+device+" profile_type "+profile_type);

		label1 = ((TextView) findViewById(R.id.label1));
		label2 = ((TextView) findViewById(R.id.label2));
		label3 = ((TextView) findViewById(R.id.label3));
		label4 = ((TextView) findViewById(R.id.label4));
		progressIndicator = (ProgressBar) findViewById(R.id.downloadUpdateProgress);
		upgrade_btn = (Button) findViewById(R.id.update_btn);
		upgrade_back = (Button) findViewById(R.id.update_back);
		start_upgrade_btn = (Button) findViewById(R.id.start_update_btn);
		connectionStateTxt = (TextView) findViewById(R.id.connection_state_txt);
		mLearnMoreTxt = (TextView) findViewById(R.id.learn_more);
		mUpgradeImageView = (ImageView)findViewById(R.id.upgrade_imageView);
		upgradeAnimation = (AnimationDrawable) mUpgradeImageView.getBackground();
		upgrade_top_back = (LinearLayout) findViewById(R.id.upgrade_top_back);

		upgrade_back.setOnClickListener(this);
		upgrade_top_back.setOnClickListener(this);

		upgrade_btn.setOnClickListener(this);
		start_upgrade_btn.setOnClickListener(this);
		connectionStateTxt.setOnClickListener(this);
		mLearnMoreTxt.setOnClickListener(this);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// On an SQLException a toast is shown and finish is called, but finish only schedules the
		// close, so the rest of onCreate still runs.
		mBLEDeviceDataSource=BLEDeviceDataSource.getInstance(getApplicationContext());
		try {
			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			LogUtils.d("connovate","Unable to open database");
			Toast.makeText(getApplicationContext(),R.string.unable_to_open_database,Toast.LENGTH_LONG).show();
			finish();
		}
		// The two versions decide both the screen shown by setViewsData and whether an image
		// download starts at the end of onCreate.
		deviceDb = mBLEDeviceDataSource.getBLEDevice(device);
		currentFirmware = deviceDb.getFirmware();
		latestFirmware = deviceDb.getLatestFirmwareVersion();


		initIntentFilter();
		// Unregistered either by cancelUpgrade, which also nulls the field, or by onDestroy, whose
		// null check keeps it from being unregistered twice.
		registerReceiver(mGattUpdateReceiver, mIntentFilter);

		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		// The service arrives later, in onServiceConnected, which is why every use of mService is
		// guarded by a null check.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// A disabled adapter only triggers the system request to enable it; the upgrade button
		// later checks isEnabled again.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(enableIntent);
		}
		if (!InternetStatus.getInstance(this).isOnline(this)) {
			CustomAlertDialog alertDialog = new CustomAlertDialog(this,getResources().getString(R.string.internet_message),getResources().getString(R.string.enable_wifi) );
			alertDialog.buildCustomAlertDialog();
		}
		// Register for broadcasts when a device is discovered
		final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// ACTION_FOUND is registered as well, but mReceiver acts only on adapter state changes.
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);

		setViewsData();

		// Foreground priority keeps the block-writing thread responsive during the transfer.
		mThread = new HandlerThread("Upgrade1", Process.THREAD_PRIORITY_FOREGROUND);
		mThread.start();
		mServiceHandler = new ServiceHandler(mThread.getLooper());

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}

		// Downloads only when an upgrade is due and at least one image is missing; for example,
		// with latest "V2" and both V2_A.bin and V2_B.bin already stored, nothing is fetched.
		if (!currentFirmware.equals(latestFirmware) && !isFirmwareFileExists()) {
			downloadFirmware();
		}
	}

	/**
	 * On connect, stops the service's LE scanning and hands it the main handler; onDestroy undoes
	 * both.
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
	 * True only when both images for latestFirmware exist in the app's private files directory,
	 * named with an "_A.bin" and a "_B.bin" suffix.
	 */
	private boolean isFirmwareFileExists()
	{
		String fileNameB = latestFirmware + "_B.bin";
		String fileNameA = latestFirmware + "_A.bin";
		File myFileA = getBaseContext().getFileStreamPath(fileNameA);
		File myFileB = getBaseContext().getFileStreamPath(fileNameB);
		if(myFileA.exists() && myFileB.exists()){
			return true;
		}else
			return false;
	}

	/**
	 * Cancels any timer-driven block writing when the activity leaves the foreground.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}

	/**
	 * Releases the database, returns the service to scanning, drops every pending main-thread
	 * post, unregisters whichever receivers are still registered, stops the block thread and
	 * unbinds.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBLEDeviceDataSource!=null)
			mBLEDeviceDataSource.close();

		if(mService != null){
			mService.clearUpgradeHandler();
			mService.scanLeDevice(true);
			mService = null;
		}

		if(handler != null)
			handler.removeCallbacksAndMessages(null);

		if(mGattUpdateReceiver != null)
			unregisterReceiver(mGattUpdateReceiver);

		if(mReceiver!=null)
			unregisterReceiver(mReceiver);

		if (mThread != null) {
			// Quitting the looper also discards any queued WRITE_NEXT_BLOCK message.
			mThread.quit();
		}

		unbindService(mServiceConnection);

	}

	/**
	 * Reconnects to the device and shows the reconnect prompt. It is posted 1 s after the upgrade
	 * click when the device is not connected, 2 s after a disconnect and 1 s after the adapter
	 * turns back on once writing has finished. It removes its own pending posts first, so several
	 * posts lead to only one reconnect.
	 */
	private Runnable connectionHandler = new Runnable() {

		public void run() {
			LogUtils.d("connovate", "Upgrade :- gatt connectionHandler ");
			handler.removeCallbacks(connectionHandler);
			if(mService != null)
				mService.connect(device);

			label3.setVisibility(View.VISIBLE);
			// After a finished write the label is left as it is, so the verification text stays
			// while the device reconnects.
			if(mStatus != FW_WRITE_FINISHED)
				label1.setText(getString(R.string.gecko_disconnected));
			label4.setText(getString(R.string.gecko_next_phone));
			upgrade_back.setVisibility(View.VISIBLE);
			upgrade_btn.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Asks the service to drop the GATT link to this device.
	 */
	private Runnable disconnectHandler = new Runnable() {
		@Override
		public void run() {
			LogUtils.d("connovate","Calling disconnect from Upgrade :- disconnectHandler ");
			if(mService != null)
				mService.disconnect(device);
		}
	};

	/**
	 * Turns the Bluetooth adapter off; the matching STATE_OFF broadcast would then post
	 * enableAdapter.
	 */
	private Runnable disableAdapter = new Runnable() {

		public void run() {
			LogUtils.d("connovate", "switching off ble :- disableAdapter ");
			if(bluetoothAdapter != null)
				bluetoothAdapter.disable();
		}
	};

	/**
	 * Turns the adapter back on; posted 1 s after mReceiver sees STATE_OFF.
	 */
	private Runnable enableAdapter = new Runnable() {

		public void run() {
			LogUtils.d("connovate", "switching on ble :- disableAdapter ");
			if (bluetoothAdapter != null)
				bluetoothAdapter.enable();
		}
	};

	/**
	 * Posted 2 s after the OTA mode write is acknowledged, so the connection parameters are
	 * written as a separate, later step.
	 */
	private Runnable setConnectionparams = new Runnable() {

		public void run() {
			setConnectionParameters();
		}
	};

	/**
	 * Posted after the connection parameters are acknowledged, or after services are rediscovered
	 * in that state, to request the target image header.
	 */
	private Runnable getTargetImage = new Runnable() {
		
		public void run() {
			getTargetImageInfo();
		}
	};

	/**
	 * Watchdog posted for 60 s after a connect, a failed block write or a finished transfer, and
	 * removed when the expected next event arrives.
	 */
	private Runnable abortUpgrade = new Runnable() {

		public void run() {
			LogUtils.d("connovate", "Upgrade ::- aborting upgrade");
			cancelUpgrade();
		}
	};

	/**
	 * Posted 3 s after the target header arrives. While the download runs it re-posts itself every
	 * second; its run with the count at 10, about 13 s after the header, cancels the upgrade.
	 * Otherwise it loads and flashes the image.
	 */
	private Runnable startUpdate = new Runnable() {
		public void run() {
			if (isDownloadingFirmware) {
				if (countToCheckDownloadStatus < 10) {
					countToCheckDownloadStatus++;
					label1.setText(getString(R.string.downloading_firmware));
					handler.postDelayed(startUpdate, 1000);
				} else {
					cancelUpgrade();
				}
			} else {
				updateFirmware();
			}
		}
	};

	/**
	 * Posted 2 s after services are rediscovered following a finished write; the reply comes back
	 * as ACTION_DATA_READ.
	 */
	private Runnable readFirmwareVersion = new Runnable(){

		@Override
		public void run() {
			if(mService != null)
				mService.ReadFirmwareVersion();
		}
	};

	/**
	 * Turns the service's broadcasts into the next upgrade step. Each branch matches one action
	 * string from initIntentFilter, checks mStatus or the characteristic UUID, and posts the next
	 * step with a delay instead of calling it directly.
	 */
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			LogUtils.d("connovate", "Upgrade ::- inside gatt update receiver, action: " + action);

			// ------------------------------------------------------------------------------------
			// Notification
			if ("com.ixritro.gecko.ACTION_DATA_NOTIFY".equals(action)) {

				// Notification payload from the OAD characteristic; only the first four bytes are
				// read.
				byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
				String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");

				LogUtils.d("connovate", "Upgrade ::- received notification for: " + uuidStr);

				if (uuidStr.equals(GattInfo.OAD_CHARACTERISTIC.toString())) {

					// Only the first notification after getTargetImageInfo is accepted; later ones
					// are ignored until that method clears the flag again.
					if (mTargImgHdr.isInitialized == false) {
						// Read image version and length
						mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
						// Bytes are little-endian, and the lowest bit of the version picks the
						// slot: for value {0x05,0x00,0x00,0x7C}, ver is 5, which is odd, so 'B',
						// and len is 0x7C00 = 31744.
						mTargImgHdr.imgType = (mTargImgHdr.ver & 1) == 1 ? 'B' : 'A';
						mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
						mTargImgHdr.isInitialized = true;
						LogUtils.d("connovate", "Upgrade :- received target FW version: " + mTargImgHdr.ver + " " + mTargImgHdr.imgType + " " + mTargImgHdr.len);
						mStatus = FOUND_TARGET_INFO;
						countToCheckDownloadStatus=0;
						// The 3 s delay lets startUpdate find out whether the image download is
						// still running before any file is opened.
						handler.postDelayed(startUpdate,3000);
					}
				}
			}

			// ------------------------------------------------------------------------------------
			// Write
			else if ("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)) {

				// A missing status extra is taken as success.
				int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
				String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				LogUtils.d("connovate", "Upgrade :- uuid " + uuid);
				// Any failed write, whether setup or block, ends the whole upgrade.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					LogUtils.d("connovate", "Write failed: " + status + " , for UUID: " + uuid);
					Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
					cancelUpgrade();
				} else if (GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION.toString().equals(uuid)) {
					// Make sure OAD mode has been configured
					LogUtils.d("connovate", "Upgrade :- wrote OTA mode successfully, setting connection params");
					// Only the write status is checked here; the OTA mode byte itself is written
					// with no-response type in writeOTAProfile.
					mStatus = OTA_MODE_WRITTEN;
					handler.postDelayed(setConnectionparams, 2000);
				} else if (GattInfo.CONNECTION_CONTROL_CHARACTERISTIC.toString().equals(uuid)) {
					// Make sure connection parameters have been set
					LogUtils.d("connovate", "Upgrade :- wrote connection params successfully");
					// Reaching this state clears the watchdog and any pending reconnect before the
					// header request is queued for 3 s later.
					mStatus = CONN_PARAMS_SET;
					handler.removeCallbacks(abortUpgrade);
					handler.removeCallbacks(connectionHandler);
					handler.postDelayed(getTargetImage, 3000);
					if (isDownloadingFirmware) {
						label1.setText(getString(R.string.downloading_firmware));
					} else {
						label1.setText(getString(R.string.upgrading_gecko));
					}
					label2.setText(getString(R.string.new_version) +" "+ latestFirmware);
					label4.setText(getString(R.string.gecko_next_phone));
				} else if (GattInfo.OAD2_CHARACTERISTIC.toString().equals(uuid)) {
					// Block written, schedule the next one
					LogUtils.d("connovate", "Upgrade :- block " + mProgInfo.iBlocks + " wrote with status " + status);

					// The next block is queued only after the previous block's write is
					// acknowledged, so at most one block write is outstanding.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						mServiceHandler.sendEmptyMessageDelayed(WRITE_NEXT_BLOCK, BLOCK_WRITE_INTERVAL);
					} else {
						mServiceHandler.sendEmptyMessageDelayed(WRITE_NEXT_BLOCK, BLOCK_WRITE_INTERVAL_LOWER_VERSION);
					}
				}

			}

			// ------------------------------------------------------------------------------------
			// Disconnected
			else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A disconnect clears the watchdog; the device is unpaired only after a finished
				// write, and a reconnect follows in 2 s if Bluetooth is on.
				handler.removeCallbacks(abortUpgrade);
				LogUtils.d("connovate", "Upgrade ::- device disconnected, current status: " + mStatus);
				if (mStatus == CONN_PARAMS_SET) {
					// Device disconnected while writing image
				} else if (mStatus == FW_WRITE_FINISHED) {
					// Device disconnected after firmware written

				}
				if (mStatus == FW_WRITE_FINISHED)
					mService.removeBond(device);

				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
					handler.postDelayed(connectionHandler, 2000);
				}
			}

			// ------------------------------------------------------------------------------------
			// Connected
			else if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
				// Every connect arms a 60 s abort that is cleared only by service discovery, a
				// data read or a later disconnect or setup step.
				int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
				LogUtils.d("connovate", "Upgrade ::- device connected, current upgrade status: " + mStatus + " , current gatt status: " + status);
				handler.removeCallbacks(connectionHandler);
				handler.removeCallbacks(abortUpgrade);
				handler.postDelayed(abortUpgrade, 60000);
			}

			// ------------------------------------------------------------------------------------
			// Services Discovered
			else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

				LogUtils.d("connovate", "Upgrade ::- device services discovered, current status: " + mStatus);
				// Discovery after a reconnect resumes the flow: in CONN_PARAMS_SET it asks for the
				// target header again, and in FW_WRITE_FINISHED it reads the firmware version.
				handler.removeCallbacks(abortUpgrade);
				handler.removeCallbacks(connectionHandler);

				if (mStatus == CONN_PARAMS_SET) {
					handler.postDelayed(getTargetImage, 2000);
					label1.setText(getString(R.string.upgrading_gecko));
					label2.setText(getString(R.string.new_version) +" "+ latestFirmware);
					label4.setText(getString(R.string.gecko_next_phone));
				} else if (mStatus == FW_WRITE_FINISHED) {
					handler.postDelayed(readFirmwareVersion, 2000);
				}
			}


			else if( "com.ixritro.gecko.ACTION_DATA_READ".equals(action))
			{
				// Clears the post-write watchdog; only a read of the firmware-version
				// characteristic is acted on.
				handler.removeCallbacks(abortUpgrade);
				String uuidStr = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				byte[] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
				LogUtils.d("connovate", "Upgrade :- action read "+action);
				if( uuidStr.equals(GattInfo.FIRMWARE_VERSION_UUID.toString())){
					LogUtils.d("connovate", "Upgrade ::- Read Firmware FIRMWARE_VERSION_UUID ");
					onFirmwareRead(uuidStr, value);
				}
			}

		}
	};


	/**
	 * Keeps the adapter on during the upgrade: STATE_OFF turns it back on after 1 s, and STATE_ON
	 * after a finished write reconnects after 1 s.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					LogUtils.d("connovate", "Upgrade :- Bluetooth off");
					handler.postDelayed(enableAdapter, 1000);
					break;
				case BluetoothAdapter.STATE_ON:
					LogUtils.d("connovate", "Upgrade :- Bluetooth on" );
					if(mStatus == FW_WRITE_FINISHED)
						handler.postDelayed(connectionHandler, 1000);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Before the upgrade starts, back leaves directly; after that it asks for confirmation first.
	 */
	@Override
	public void onBackPressed() {
		if(mStatus!=UN_INITIALIZED)
		{
			showCancelDialog();
		}else{
			startSettings();
		}
	}

	/**
	 * Confirming goes straight to the home screen in a new task without calling cancelUpgrade, so
	 * cleanup happens in onDestroy; the negative button only closes the dialog.
	 */
	private void showCancelDialog(){
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.cancel_upgrade))
				.setMessage(getString(R.string.cancel_ota_message))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						Bundle bundle=new Bundle();
						bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
						Intent i = new Intent(Upgrade1.this, HomeScreen.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtras(bundle);
						startActivity(i);
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {}
				}).show();
	}

	/**
	 * The six service actions handled by mGattUpdateReceiver.
	 */
	private void initIntentFilter(){
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_DATA_NOTIFY");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_DATA_WRITE");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_DATA_READ");
		mIntentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
	}

	/**
	 * Shows the up-to-date screen, with every button hidden, when the stored versions match;
	 * otherwise it shows both versions, the upgrade button and the release-notes link.
	 */
	private void setViewsData() {
		if (deviceDb!=null && currentFirmware.equals(latestFirmware)) {
			label1.setText(getString(R.string.your_gecko_is_up_to_date));
			label2.setText(getString(R.string.current_version) +" "+ currentFirmware);
			label4.setText(getString(R.string.gecko_next_phone));
			label3.setVisibility(View.INVISIBLE);
			label4.setVisibility(View.INVISIBLE);
			upgrade_btn.setVisibility(View.INVISIBLE);
			progressIndicator.setVisibility(View.GONE);
			mLearnMoreTxt.setVisibility(View.GONE);
			upgrade_back.setVisibility(View.INVISIBLE);
			upgrade_back.setText(getString(R.string.back));
		} else {
			label1.setText(getString(R.string.new_version_available));
			label2.setText(getString(R.string.new_version) +" "+ latestFirmware);
			label3.setText(getString(R.string.current_version) +" "+ currentFirmware);
			label4.setText(getString(R.string.gecko_next_phone));
			upgrade_back.setText(getString(R.string.back));
			upgrade_btn.setText(getString(R.string.upgrade));
			upgrade_btn.setVisibility(View.VISIBLE);
			progressIndicator.setVisibility(View.GONE);
			mLearnMoreTxt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the single byte 0x6 to the alert-configuration characteristic of the profile service
	 * without a response, then waits for idle. A missing service or characteristic, or a rejected
	 * write, cancels the upgrade; a missing service handle skips the write and also cancels.
	 */
	private void writeOTAProfile() {
		boolean status = false;

		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService profileService = mService.getBtGatt().getService(GattInfo.GECKO_PROFILE);
			if (profileService != null) {
				BluetoothGattCharacteristic profileCharacteristic = profileService
						.getCharacteristic(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION);
				if (profileCharacteristic != null) {

					byte[] value = new byte[1];
					value[0] = (byte) 0x6;
					profileCharacteristic.setValue(value);
					profileCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					status = mService.writeCharacteristic(profileCharacteristic);
					LogUtils.d("connovate", "BluetoothLeService writeOTAProfile() - status: " + status);
					if (status) {
						mService.waitIdle(GATT_WRITE_TIMEOUT);
					}
				} else {
					LogUtils.d("connovate", "Upgrade ::- writeProfile charateristic not found!");
				}
			} else {
				LogUtils.d("connovate", "Upgrade ::- writeProfile service not found!");
			}
		}

		if (!status) {
			LogUtils.d("connovate", "Upgrade ::- writing OTA profile failed");
			cancelUpgrade();
		}
	}

	/**
	 * Used when the current firmware string contains "FSF". It writes 8 bytes to the
	 * connection-control characteristic of the profile service: the interval twice, two zero
	 * slave-latency bytes and the timeout, each little-endian, so
	 * {0x0A,0x00,0x0A,0x00,0x00,0x00,0x64,0x00}.
	 */
	private void setConnectionParametersForFsf() {
		LogUtils.d("connovate","Upgrade :- setting conn params for Fsf FW");
		boolean status = false;

		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService ccService = mService.getBtGatt().getService(GattInfo.GECKO_PROFILE);
			if (ccService != null) {
				BluetoothGattCharacteristic ccCharacteristic = ccService
						.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
				if (ccCharacteristic != null) {

					byte[] value = new byte[8];

					value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
					value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);
					value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
					value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);
					value[4] = 0x00; // Slave latency
					value[5] = 0x00;
					value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
					value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);

					ccCharacteristic.setValue(value);
					status = mService.writeCharacteristic(ccCharacteristic);
					if (status) {
						mService.waitIdle(GATT_WRITE_TIMEOUT);
					} else {
						LogUtils.d("connovate","Upgrade :- setConnectionParametersForFsf write failed");
					}
				} else {
					LogUtils.d("connovate","Upgrade :- setConnectionParametersForFsf ccCharacteristic not found");
				}
			} else {
				LogUtils.d("connovate","Upgrade :- setConnectionParametersForFsf ccService not found");
			}
		}

		if (!status) {
			LogUtils.d("connovate","Upgrade ::- setting conn params failed");
			cancelUpgrade();
		}
	}

	/**
	 * Same 8-byte layout, but on the main device service, with a ninth byte that is 0x05 for one
	 * exact firmware string and 0x02 for every other, written with response. Any missing piece or
	 * failed write cancels the upgrade.
	 */
	private void setNormalConnectionParameters() {
		LogUtils.d("connovate","Upgrade :- setting conn params for normal FW ");
		boolean status = false;

		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService ccService = mService.getBtGatt().getService(GattInfo.GECKO_SERVICE);
			if (ccService != null) {
				BluetoothGattCharacteristic ccCharacteristic = ccService
						.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);
				if (ccCharacteristic != null) {
					byte[] value;
					if (!TextUtils.isEmpty(currentFirmware) && currentFirmware.equals("GTAG2_P_02.03.07")) {
						value = new byte[9];
						value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);
						value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);
						value[4] = 0x00; // Slave latency
						value[5] = 0x00;
						value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
						value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);
						value[8] = 0x05;
						ccCharacteristic.setValue(value);
					} else {
						value = new byte[9];
						value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);
						value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
						value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);
						value[4] = 0x00; // Slave latency
						value[5] = 0x00;
						value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
						value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);
						value[8] = 0x02;
						ccCharacteristic.setValue(value);
					}
					ccCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					status = mService.writeCharacteristic(ccCharacteristic);
					if (status) {
						mService.waitIdle(GATT_WRITE_TIMEOUT);
					} else {
						LogUtils.d("connovate","Upgrade :- setConnectionParameters write failed");
					}
				} else {
					LogUtils.d("connovate","Upgrade :- setConnectionParameters ccCharacteristic not found");
				}
			} else {
				LogUtils.d("connovate","Upgrade :- setConnectionParameters ccService not found");
			}
		}

		if (!status) {
			LogUtils.d("connovate","Upgrade ::- setting conn params failed");
			cancelUpgrade();
		}

	}

	/**
	 * Checks the live GATT state through BluetoothManager rather than the service, and cancels
	 * when the device is not connected; the "FSF" substring in the stored version picks the
	 * parameter format.
	 */
	private void setConnectionParameters() {
		LogUtils.d("connovate", "Upgrade ::- starting connection params write");
		final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
		if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			if (currentFirmware.contains("FSF")){
				setConnectionParametersForFsf();
			}else {
				setNormalConnectionParameters();
			}
		} else {
			cancelUpgrade();
		}
	}

	/**
	 * Enables notifications on the OAD characteristic and then writes 0 and then 1 to it, waiting
	 * for idle after each step; each step runs only if the one before it succeeded. The header
	 * comes back through the ACTION_DATA_NOTIFY branch, and a missing service or any failed step
	 * cancels the upgrade.
	 */
	private void getTargetImageInfo() {
		LogUtils.d("connovate", "Upgrade :- getTargetImageInfo ");
		boolean status = false;
		// A retry asks for the target's header again, so its answer is taken anew.
		mTargImgHdr.isInitialized = false;

		if (mService != null && mService.getBtGatt() != null) {
			BluetoothGattService oadService = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);
			if (oadService != null) {
				BluetoothGattCharacteristic oadCharacteristic = oadService.getCharacteristic(GattInfo.OAD_CHARACTERISTIC);
				status = enableNotification(oadCharacteristic, true);
				if(status) {
					status = writeCharacteristic(oadCharacteristic, (byte)0);
				} if (status) {
					status = writeCharacteristic(oadCharacteristic, (byte)1);
				} if (!status) {
					Toast.makeText(this, "Failed to get target info", Toast.LENGTH_LONG).show();
				}
			}
		}

		if (!status) {
			LogUtils.d("connovate", "Upgrade ::- getting target image info failed");
			cancelUpgrade();
		}
	}

	/**
	 * Stops everything on the main handler, including the watchdog and pending reconnects, unpairs
	 * the device and unregisters both receivers. Nulling the receivers makes a second call, or
	 * onDestroy, skip them. The failure text mentions the internet when the download is still
	 * running.
	 */
	private void cancelUpgrade() {

		handler.removeCallbacksAndMessages(null);
		if (mService != null)
			mService.removeBond(device);
		if(mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
			mGattUpdateReceiver = null;
		}
		if(mReceiver!=null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer.purge();
		}

		if(mTimerTask != null)
			mTimerTask.cancel();

		label1.setText(getString(R.string.upgrade_failed));
		if (isDownloadingFirmware)
			label2.setText(getString(R.string.internet_connection_failed));
		else
			label2.setText(getString(R.string.restart_app_try_again));

		label4.setVisibility(View.INVISIBLE);
		progressIndicator.setVisibility(View.INVISIBLE);
		upgradeAnimation.stop();
		upgrade_back.setVisibility(View.VISIBLE);
		upgrade_back.setText(R.string.back);
	}

	/**
	 * Returns true only when the notification setting is accepted and the service then reports
	 * idle within the timeout.
	 */
	private boolean enableNotification(BluetoothGattCharacteristic c, boolean enable) {
		boolean ok = false;

		if (mService != null) {
			ok = mService.setCharacteristicNotification(c, enable);
			if( ok ) {
				ok = mService.waitIdle(GATT_WRITE_TIMEOUT);
			}
		}

		return ok;
	}

	/**
	 * Same rule as enableNotification, for a one-byte characteristic write.
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic c, byte v) {
		boolean ok = false;

		if (mService != null) {
			ok = mService.writeCharacteristic(c, v);
			if( ok ) {
				ok = mService.waitIdle(GATT_WRITE_TIMEOUT);
			}
		}

		return ok;
	}

	/**
	 * Runs on mThread, so writeBlock touches views only through runOnUiThread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtils.d("connovate", "!msg received by service handler: " + msg.what);
			switch (msg.what) {
			case WRITE_NEXT_BLOCK:
				writeBlock();
				break;

			default:
				break;
			}
		}
	};

	/*
	 * Downloads both FW image files and writes them to the app's private data directory
	 */
	public class FirmWareDownloadAsync extends AsyncTask<Void, Void, Void> {
		/**
		 * Response streams for the A and B image URLs.
		 */
		InputStream isA;
		InputStream isB;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LogUtils.d("connovate", "FirmWareDownloadAsync ::- onPreExecute");
			// Runs on the UI thread before the background work, so the flag is already true when
			// any later startUpdate checks it.
			isDownloadingFirmware = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			LogUtils.d("connovate", "FirmWareDownloadAsync ::- doInBackground");

			try {
				long startTime = System.currentTimeMillis();
                // Both URLs come from the device record; a malformed URL or a connection error
                // ends up in the catch block below.
                URL urlA = new URL(deviceDb.getImageA());
                URL urlB = new URL(deviceDb.getImageB());
				URLConnection urlConnA = urlA.openConnection();
				URLConnection urlConnB = urlB.openConnection();

				LogUtils.d("connovate", "FirmWareDownloadAsync ::- doInBackground..........");
				isA = urlConnA.getInputStream();
				isB = urlConnB.getInputStream();
				String fileNameB = latestFirmware+"_B.bin";
				String fileNameA = latestFirmware+"_A.bin";
				// Both output files are created here but written only after both downloads are
				// fully held in memory.
				FileOutputStream outputStreamA = openFileOutput(fileNameA, Context.MODE_PRIVATE);
				FileOutputStream outputStreamB = openFileOutput(fileNameB, Context.MODE_PRIVATE);

				BufferedInputStream bisA = new BufferedInputStream(isA);
				// Each stream is read one byte at a time into a growing buffer that starts at 50
				// bytes.
				ByteArrayBuffer bafA = new ByteArrayBuffer(50);
				int currentA;
				while ((currentA = bisA.read()) != -1) {
					bafA.append((byte) currentA);
				}

				BufferedInputStream bisB = new BufferedInputStream(isB);
				ByteArrayBuffer bafB = new ByteArrayBuffer(50);
				int currentB;
				while ((currentB = bisB.read()) != -1) {
					bafB.append((byte) currentB);
				}

				outputStreamA.write(bafA.toByteArray());
				outputStreamB.write(bafB.toByteArray());

				isA.close();
				outputStreamA.close();

				isB.close();
				outputStreamB.close();

				LogUtils.d("connovate", "FirmWareDownloadAsync download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
			} catch (Exception e) {
				e.printStackTrace();
				// A download cut short leaves no image behind, so it is neither flashed nor
				// taken as done.
				deleteFile(latestFirmware + "_A.bin");
				deleteFile(latestFirmware + "_B.bin");
			}
			return null;
		}

		/**
		 * Runs on the UI thread; the flag is cleared only when both files exist, so after a failed
		 * download startUpdate keeps waiting and cancelUpgrade then shows the internet-failure
		 * text.
		 */
		@Override
		protected void onPostExecute(Void result) {
			LogUtils.d("connovate", "FirmWareDownloadAsync ::- onPostExecute");
			if (isFirmwareFileExists()) {
				isDownloadingFirmware = false;
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Starts the download task; onCreate calls this only when an image file is missing.
	 */
	public void downloadFirmware() {
		new FirmWareDownloadAsync().execute();
	}



	/**
	 * Flashes the image for the slot the target is not running: a target reporting 'A' gets the B
	 * file, and any other type gets the A file. It does nothing while imgType is null, and when
	 * loadFile fails the upgrade has already been cancelled.
	 */
	protected void updateFirmware() {
		label1.setText(getString(R.string.upgrading_gecko));
		progressIndicator.setVisibility(View.VISIBLE);
		upgradeAnimation.start();
		label3.setVisibility(View.VISIBLE);
		/*
		 * Determine the type of firmware image and proceed accordingly.
		 */
		if (mTargImgHdr.imgType != null) {
			FW_FILE_A = latestFirmware+"_A.bin";
			FW_FILE_B = latestFirmware+"_B.bin";
			if (mTargImgHdr.imgType.equals('A')) {
				LogUtils.d("connovate", "Upgrade :- loading FW file :: B ");
				if(!loadFile(FW_FILE_B, false)) {
					return;
				}
			} else {
				LogUtils.d("connovate", "Upgrade :- loading FW file :: A ");
				if(!loadFile(FW_FILE_A, false)) {
					return;
				}
			}
			mStatus = FW_WRITE_STARTED;
			startProgramming();
		}
	}

	/**
	 * Writes a 12-byte header to the OAD characteristic: version and length little-endian, the 4
	 * user-ID bytes, and 4 bytes left at zero. On acceptance it resets the counters and queues
	 * block 0 after 20 ms without waiting for an acknowledgement; a rejected write or a missing
	 * service cancels the upgrade.
	 */
	private void startProgramming() {

		upgrade_back.setText(getString(R.string.cancel));
		upgrade_back.setVisibility(View.VISIBLE);
		boolean status = false;

		if (mService != null && mService.getBtGatt() != null) {
			byte[] buf = new byte[OAD_IMG_HDR_SIZE + 4];
			buf[0] = Conversion.loUint16(mFileImgHdr.ver);
			buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
			buf[2] = Conversion.loUint16(mFileImgHdr.len);
			buf[3] = Conversion.hiUint16(mFileImgHdr.len);
			System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4); // User ID

			BluetoothGattService oadService = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);
			if (oadService != null) {
				BluetoothGattCharacteristic oadCharacteristic = oadService.getCharacteristic(GattInfo.OAD_CHARACTERISTIC);
				if (oadCharacteristic != null) {
					oadCharacteristic.setValue(buf);
					status = mService.writeCharacteristic(oadCharacteristic);
					if (status) {
						LogUtils.d("connovate", "Upgrade ::- startProgramming, wrote version and length successfully");
						// Reset local params
						mProgInfo.reset();
						mServiceHandler.sendEmptyMessageDelayed(WRITE_NEXT_BLOCK, FIRST_WRITE_INTERVAL);
					}
				}
			}
		}

		if (!status) {
			LogUtils.d("connovate", "Upgrade ::- startProgramming, writing version and length failed");
			cancelUpgrade();
		}
	}

	/**
	 * Called on mThread, once per acknowledged block. It sends block iBlocks with the data at
	 * offset iBytes and advances both counters only when the write is accepted. For example, with
	 * iBlocks at 3 the buffer starts 0x03,0x00, followed by file bytes 48 to 63. A rejected write
	 * is retried after 10 ms.
	 */
	public void writeBlock()
	{
		LogUtils.d("connovate", "Upgrade :- writing block");
		mProgInfo.mTick++;
		if( mProgInfo.iBlocks < mProgInfo.nBlocks && mService != null && mService.getBtGatt() != null) {
			LogUtils.d("connovate", "Upgrade writing block, byte no.: " + mProgInfo.iBytes + " , block no. : " + mProgInfo.iBlocks + " , total blocks: " + mProgInfo.nBlocks);
			// Prepare block
			mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

			boolean success = false;

			// Send block
			BluetoothGattService oadService = mService.getBtGatt().getService(GattInfo.OAD_SERVICE_UUID);
			if(oadService != null) {
				BluetoothGattCharacteristic oadCharacteristic = oadService.getCharacteristic(GattInfo.OAD2_CHARACTERISTIC);
				if(oadCharacteristic != null) {
					oadCharacteristic.setValue(mOadBuffer);
					success = mService.writeCharacteristic(oadCharacteristic);
					if(success) {
						LogUtils.d("connovate", "Upgrade ::- writeBlocks block written successfully , fail count: "+mProgInfo.mFailCount);
						mProgInfo.iBlocks++;
						mProgInfo.iBytes += OAD_BLOCK_SIZE;
						runOnUiThread(new Runnable() {
							public void run() {
								// Both counters are promoted to int, so 3968 of 7936 blocks gives
								// 396800 / 7936 = 50 percent without overflow.
								progressIndicator.setProgress(mProgInfo.iBlocks * 100/ mProgInfo.nBlocks);
							}
						});
					} else {
						mServiceHandler.sendEmptyMessageDelayed(WRITE_NEXT_BLOCK, BLOCK_WRITE_INTERVAL);
						mProgInfo.mFailCount++;
					}
				}
			}

			if(!success) {
				LogUtils.d("connovate", "Upgrade ::- writeBlocks block writing failed");
				// Each failed attempt posts another 60 s abort, and the next accepted write
				// removes all of them.
				handler.postDelayed(abortUpgrade, 60000); // give the write a minute to recover before aborting
			} else {
				handler.removeCallbacks(abortUpgrade);
			}
		} else {
			// All blocks transferred.
			// Cancel periodic timer
			mStatus = FW_WRITE_FINISHED;

			// Reached when all blocks are sent, or when the service or GATT handle is gone;
			// mStatus is set to FW_WRITE_FINISHED in both cases.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}

			runOnUiThread(new Runnable() {
				public void run() {
					// Equal counters mean the whole image went out: the watchdog restarts for 60 s
					// while the device reboots and reconnects. Otherwise a retry button is
					// offered.
					if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
						handler.removeCallbacks(abortUpgrade);
						handler.postDelayed(abortUpgrade, 60000);
						LogUtils.d("connovate", "Upgrade ::- all blocks wrote successfully");
						upgrade_back.setText(getString(R.string.cancel));
						progressIndicator.setVisibility(View.INVISIBLE);
						label1.setText(getString(R.string.start_verification));
						label3.setVisibility(View.INVISIBLE);
						label4.setText(getString(R.string.gecko_next_phone));
					} else {
						label1.setVisibility(View.VISIBLE);
						label2.setVisibility(View.VISIBLE);
						label1.setText(getString(R.string.upgrade_failed));
						label2.setText(getString(R.string.please_retry_again));
						label3.setVisibility(View.INVISIBLE);
						progressIndicator.setVisibility(View.INVISIBLE);
						upgradeAnimation.stop();
						upgrade_btn.setVisibility(View.VISIBLE);
						upgrade_btn.setText(getString(R.string.retry));
						upgrade_back.setText(getString(R.string.back));
					}
				}
			});
		}
		// Adds a fixed 20 ms per call, whatever the delay before the call actually was.
		mProgInfo.iTimeElapsed += PKT_INTERVAL;
	}


		/**
		 * Load the firmware file
		 *
		 * @param filepath - Path to file
		 * @param isAsset - read from the app assets instead of private files
		 * @return true if the file was read, false otherwise
		 */
		private boolean loadFile(String filepath,boolean isAsset) {
			// A single read of up to 262144 bytes; a missing file or a read error cancels the
			// upgrade and returns false.
			LogUtils.d("connovate", "Upgrade :- loading FW file "+filepath);
			InputStream is;
			try {
				if(isAsset) {
					is = getAssets().open(filepath);
				} else {
					File myFile = getBaseContext().getFileStreamPath(filepath);
					if(!myFile.exists()){
						LogUtils.d("connovate", "loadFile myFile "+myFile+ " is not found So reading assets");
						cancelUpgrade();
						return false;
					}
					LogUtils.d("connovate", "loadFile myFile "+myFile);
					is = new FileInputStream(myFile);
				}
				// Header fields are parsed from whatever this read filled, so version bytes
				// [4]=0x04,[5]=0x00 give ver 4, which is even, so type 'A'.
				is.read(mFileBuffer, 0, mFileBuffer.length);
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
				cancelUpgrade();
				return false;
			}

			// Get file image header values
			mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
			mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);
			mFileImgHdr.imgType = (mFileImgHdr.ver & 1) == 1 ? 'B' : 'A';
			System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE, mFileImgHdr.uid, 0, 4);

			LogUtils.d("connovate", "Upgrade :- Image new mFileImgHdr.imgType :: " +mFileImgHdr.imgType);
			LogUtils.d("connovate", "Upgrade :- Image current mTargImgHdr.imgType :: " +mTargImgHdr.imgType);
			return true;
		}

		/**
		 * imgType is a boxed Character so that null can mean "not yet known", which updateFirmware
		 * checks before choosing a file.
		 */
		private class ImgHdr {
			short ver;
			short len;
			Character imgType;
			boolean isInitialized = false;
			// User-defined Image Identification bytes
			byte[] uid = new byte[4];
		}

		/**
		 * Transfer counters; iBlocks and nBlocks are shorts, so the block count must fit in 16
		 * bits.
		 */
		private class ProgInfo {
			int iBytes = 0;
			short iBlocks = 0;
			short nBlocks = 0;
			int iTimeElapsed = 0;
			int mTick = 0;
			int mFailCount = 0;

			void reset() {
				iBytes = 0;
				iBlocks = 0;
				iTimeElapsed = 0;
				mTick = 0;
				mFailCount = 0;
				// The header length counts 4-byte words: len 31744 gives 31744 / (16 / 4) = 7936
				// blocks, which is 126976 bytes.
				nBlocks = (short)(mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
			}
		}

	/**
	 * Decodes the version characteristic as trimmed UTF-8. A string without "FSF" is taken as the
	 * upgraded firmware and reported to the server when online; one with "FSF" shows the failure
	 * text. The string is saved to preferences in both cases, and decoding errors are only
	 * printed.
	 */
	private void onFirmwareRead(String uuidStr,byte[] value){
		try {
			String firmwareValue = new String(value, "UTF-8").trim();
			LogUtils.d("connovate", "Upgrade ::- FirmwareString  value = " + firmwareValue);
			if(!firmwareValue.contains("FSF")){
				label1.setVisibility(View.VISIBLE);
				label2.setVisibility(View.VISIBLE);
				label3.setVisibility(View.VISIBLE);
				upgrade_btn.setVisibility(View.INVISIBLE);
				label1.setText(getString(R.string.updating_current_version_server));
				label2.setText(getString(R.string.almost_done_please_wait));
				label3.setText(getString(R.string.new_version)+" "+firmwareValue);

				if (InternetStatus.getInstance(this).isOnline(this)) {
					deviceUpdate(firmwareValue);
				} else {
					LogUtils.d("connovate", "Upgrade :- No active network connection ");
					label1.setText(getString(R.string.unable_to_update_server));
					label2.setText(getString(R.string.internet_connection_failed));
					label4.setText(getString(R.string.turn_on_bt));
				}
			}else{
				label1.setText(getString(R.string.upgrade_failed));
				label2.setText(getString(R.string.retry_now_retry_later));
			}
			edit.putString("FirmwareVersion",firmwareValue);
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds a PUT to the device path followed by "/basic.json?", with the stored access token,
	 * the version and the app type as parameters, and restarts the loader so any earlier request
	 * with this id is replaced.
	 */
	private void deviceUpdate(String firmware) {
		// Report the firmware version read from the device to the server.
		Uri deviceUpdateUri = Uri.parse(ServerApi.DEVICE_UPDATE + device + "/basic.json" + "?");
		LogUtils.d("connovate","Upgrade :- FW version validating uri "+deviceUpdateUri);
		final String token = preferences.getString("accessToken", null);
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("api_key", token);
		params.putString("firmware_version", firmware);
		params.putString("app_type","android");
		LogUtils.d("connovate","Upgrade :- device "+ device +" firmware "+ firmware);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, deviceUpdateUri);
		args.putParcelable(ARGS_PARAMS, params);
		getSupportLoaderManager().restartLoader(DEVICE_UPDATE, args, this);
	}



	/**
	 * Returns a PUT loader only for DEVICE_UPDATE when both argument keys are present, and null
	 * otherwise.
	 */
	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		if (args != null
				&& args.containsKey(ARGS_URI) && args.containsKey(ARGS_PARAMS)) {
			Uri action = args.getParcelable(ARGS_URI);
			Bundle params = args.getParcelable(ARGS_PARAMS);
			switch (id) {
			case DEVICE_UPDATE:
				return new RESTLoader(this, RESTLoader.HTTPVerb.PUT, action, params);
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Destroys the loader first so it cannot redeliver a result. A 200 status stores the version
	 * and returns home, any other status shows the server message and stays on this screen, and an
	 * empty body shows the offline text and returns home after 1 s.
	 */
	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {

		final String json = data.getData();
		int id = loader.getId();
		getSupportLoaderManager().destroyLoader(DEVICE_UPDATE);
		upgradeAnimation.stop();
		try {
			LogUtils.d("connovate", " Upgrade response from server for FW validation: " + json);
			if (!TextUtils.isEmpty(json)) {
				final JSONObject updateObj = new JSONObject(json);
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
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			} else {
				label1.setText(getString(R.string.unable_to_update_server));
				label2.setText(getString(R.string.internet_connection_failed));
				label4.setText(getString(R.string.turn_on_bt));
				handler.postDelayed(startHomeScreen,1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> restResponseLoader) {

	}


	/**
	 * Expects {"data":{"firmware_version":...}}; it shows that version, saves it to the device
	 * record and returns home after 1 s. A parse error leaves the up-to-date label showing.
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
			JSONObject jsonObject = new JSONObject(json);
			String firmwareVersion=jsonObject.getJSONObject("data").getString("firmware_version");
			label2.setText(getString(R.string.new_version)+" "+firmwareVersion);
			deviceInstance.setFirmWareVersion(firmwareVersion);
			mBLEDeviceDataSource.updateBLDevice(deviceInstance);
			handler.postDelayed(startHomeScreen,1000);
		} catch (JSONException e) {
			LogUtils.d("connovate","Upgrade ::- Failed to parse JSON.");
		}
	}


	/**
	 * The upgrade button sets INITIALIZED and writes OTA mode at once when the device is
	 * connected; otherwise it posts a reconnect after 1 s. With Bluetooth off it only asks the
	 * user to enable it, and mStatus stays UN_INITIALIZED.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upgrade_top_back:
			if(mStatus!= UN_INITIALIZED){
				showCancelDialog();
			}else{
				startSettings();
			}
			break;
		case R.id.learn_more:{
			if (deviceDb!=null){
				LogUtils.d("connovate","Upgrade ::- getFirmWareReleaseNote "+deviceDb.getFirmWareReleaseNote());
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
				builder.setMessage(deviceDb.getFirmWareReleaseNote());
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				builder.create();
				builder.show();
			}
		}
		break;
		case R.id.update_btn:
			upgrade_btn.setVisibility(View.INVISIBLE);
			mLearnMoreTxt.setVisibility(View.GONE);
			progressIndicator.setVisibility(View.INVISIBLE);
			upgradeAnimation.start();

			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				mStatus = INITIALIZED;
				final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(device);
				if (bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
					label1.setText(getString(R.string.preparing_gecko_for_upgrade));
					label2.setText(getString(R.string.new_version) +" "+ latestFirmware);
					label4.setText(getString(R.string.gecko_next_phone));
					upgrade_back.setVisibility(View.VISIBLE);
					upgrade_btn.setVisibility(View.INVISIBLE);
					writeOTAProfile();
				} else {
					handler.postDelayed(connectionHandler, 1000);
				}
			} else {
				label1.setText(getString(R.string.gecko_disconnected));
				Toast.makeText(getApplicationContext(), getString(R.string.enable_bluetooth), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.update_back:
			if(mStatus!= UN_INITIALIZED){
				showCancelDialog();
			}else{
				startSettings();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The Settings route finishes first and then starts Settings in a cleared task, passing the
	 * profile, the address and the stored user name.
	 */
	private void startSettings() {
		if(isToHomeScreen){
			Intent i = new Intent(Upgrade1.this, HomeScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}else{
			finish();
			Bundle bundle = new Bundle();
			bundle.putInt("profile",profile_type);
			bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
			bundle.putString("GeckoName", deviceDb.getUserName());
			Intent i = new Intent(Upgrade1.this, Settings.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	/**
	 * Posted 1 s after the server exchange ends; opens the home screen for this device in a
	 * cleared task.
	 */
	private Runnable startHomeScreen = new Runnable() {
		@Override
		public void run() {
			Bundle bundle = new Bundle();
			bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
			Intent i = new Intent(Upgrade1.this, HomeScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(bundle);
			startActivity(i);
			finish();
		}
	};

	/**
	 * Runs writeBlock on the Timer's own thread rather than on mThread.
	 */
	private class ProgTimerTask extends TimerTask {

		@Override
		public void run() {
			writeBlock();
		}
	}

}

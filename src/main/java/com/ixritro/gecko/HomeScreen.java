/*
 * Lists the signed-in user's tags from a local database. Each row shows a masked thumbnail, the
 * GATT connection state, a find-me icon and tap actions that pick a profile, upgrade or
 * server-update step by comparing firmware versions. Every server call packs a URI and a parameter
 * Bundle under ARGS_URI and ARGS_PARAMS. onCreateLoader picks the HTTP verb by loader id, and
 * onLoadFinished parses the JSON status and dispatches on the same id. The bound
 * BluetoothLeService and two broadcast receivers report connection and firmware events, most of
 * which end in a delayed displayListView that swaps a fresh cursor into the adapter. Removing a
 * tag runs as a chain: server DELETE, local cleanup, then whichever comes first of an
 * ACTION_DATA_WRITE broadcast or a 3 second timer disconnects and unbonds it.
 */
package com.ixritro.gecko;

import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callera.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Home screen that lists the user's tags from the local database, shows each one's Bluetooth
 * connection state, and runs the server calls for the device list, device delete, location
 * history, lost/found and firmware update through one loader callback. The adapter methods at
 * the bottom are empty stubs; the list itself is backed by MyCursorAdapter.
 */
public class HomeScreen extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>,
		View.OnClickListener {

	/**
	 * Taken from mBluetoothManager in onCreate and fetched again on every getView call, so it
	 * always holds the adapter of the latest lookup.
	 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; null until the binding
	 * completes, so calls guarded by a null check do nothing before then.
	 */
	private BluetoothLeService mService = null;
	private BluetoothManager mBluetoothManager = null;
	/**
	 * findMe is assigned on each getView call, so it refers to the find-me icon of the row built
	 * last; long-click handlers, dialogs and updateFindMeImage act on that row's icon.
	 */
	private ImageView home_screen_user_profile, home_screen_add, findMe;
	/**
	 * home_delete is likewise reassigned per row and points at the delete label of the row built
	 * last.
	 */
	private TextView home_delete, mGeckoStoreLink;
	/**
	 * Static, and set in onCreate from the default shared preferences; it carries the user id,
	 * access token, stored firmware version, hasDevice and syncwithserver flags read throughout.
	 */
	private static SharedPreferences preferences;
	private static BLEDeviceDataSource mBLEDeviceDataSource;
	/**
	 * Registration ids from the last device-list response, without duplicates; cleared and rebuilt
	 * by getDevicesFromJson and compared against the local list to find devices to delete.
	 */
	private ArrayList<String> registrationId = new ArrayList<String>();
	/**
	 * Queue of registration ids whose location history is still to be fetched; the head is removed
	 * after each request is sent.
	 */
	private ArrayList<String> deviceId = new ArrayList<String>();
	/**
	 * layoutItem and layoutDelete are reassigned per row like findMe, so the long-press and delete
	 * dialogs toggle the panels of the row built last.
	 */
	private LinearLayout no_geckos, layoutItem, layoutDelete;
	private ArrayList<String> deviceNameListFromDB = new ArrayList<String>();
	/**
	 * getUserDevicesProgressDialog covers the device-list and update requests and is dismissed
	 * when any response arrives; deleteDeviceDialog stays up until the tag is disconnected or the
	 * server reports failure.
	 */
	private ProgressDialog getUserDevicesProgressDialog, deleteDeviceDialog;
	private CustomAlertDialog alertDialog;
	private ListView myGeckoList;
	private MyCursorAdapter mAdapter;
	private static SharedPreferences.Editor edit;
	private Context mContext;
	/**
	 * Address of the tag being removed, set in deleteDevice and read both when the delete response
	 * arrives and when the disconnect and unbond finally run.
	 */
	private String deleteDevice = null;
	private boolean hasDevice = false;
	/**
	 * Remote device for the address of the row bound last in getView; the profile button,
	 * deviceUpdate, updateDeviceInformationOnDB, RemoveDevice and logout all read it.
	 */
	private BluetoothDevice btDevice = null;
	/**
	 * True between a confirmed delete response and the disconnect step; whichever of
	 * ACTION_DATA_WRITE or displayDefaultScreen runs first resets it, so the other does nothing.
	 */
	private Boolean disconnectingDevice = false;
	/**
	 * Registration id of the latest location-history request; getLocationHistory labels every
	 * stored location with it.
	 */
	private String bluetoothDevice;
	/**
	 * Lost/found page counter, advanced after each lost/found response and reset to 1 when a page
	 * comes back empty.
	 */
	private int page = 1;
	/**
	 * Firmware values of the row bound last in getView, read from its database record; the click
	 * handlers and find-me icon compare against these shared fields.
	 */
	private String currentFirmware = null, latestFirmware = null;
	private boolean mEnableBleDialogShown = false;
	/**
	 * handleMessage does nothing, so this handler serves to post the delayed runnables below; the
	 * service also receives it through setHomeScreenHandler, and onDestroy clears everything
	 * pending.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
		}
	};

	/**
	 * Bundle keys under which every request passes its URI and parameter Bundle to onCreateLoader,
	 * which returns null unless both are present.
	 */
	private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
	private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";
	/**
	 * Loader ids; onCreateLoader maps each to an HTTP verb and onLoadFinished maps each to its
	 * response handler.
	 */
	private static final int LOADER_OWN_DEVICES = 1,
			LOADER_DELETE_DEVICE = 2, LOADER_LOCATION_HISTORY = 3,
			LOADER_LOST_FOUND = 4, LOADER_DEVICE_UPDATE = 5;

	public HomeScreen() {
	}

	/**
	 * Wires the header views, opens the local database, binds and starts the BLE service,
	 * registers both receivers, syncs with the server only when the flag allows, builds the list,
	 * and finally asks to enable Bluetooth if it is off.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		LogUtils.d("acmetech", "HomeScreen :- onCreate ");
		mContext = HomeScreen.this;
		home_screen_user_profile = (ImageView) findViewById(R.id.home_screen_user_profile);
		home_screen_add = (ImageView) findViewById(R.id.home_screen_add);
		mGeckoStoreLink = (TextView) findViewById(R.id.gecko_store_link);
		mGeckoStoreLink.setOnClickListener(this);
		home_screen_user_profile.setOnClickListener(this);
		home_screen_add.setOnClickListener(this);
		no_geckos = (LinearLayout) findViewById(R.id.home_no_geckos);
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		edit = preferences.edit();
		myGeckoList = (ListView) findViewById(R.id.my_device_list);
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = mBluetoothManager.getAdapter();

		// getInstance returns the data source kept in a static field, so the adapter and all
		// callbacks share it.
		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(HomeScreen.this);
		// If open throws, a toast shows and finish() is requested; finish only schedules the close
		// and does not return from onCreate, so the setup below still runs.
		try {
			mBLEDeviceDataSource.open();
		} catch (Exception ex) {
			LogUtils.d("acmetech", "Unable to open database");
			Toast.makeText(mContext, R.string.unable_to_open_database,
					Toast.LENGTH_LONG).show();
			finish();
		}
		// Being offline at start only shows a dialog; setup continues and the server sync below is
		// still attempted.
		if (!InternetStatus.getInstance(mContext).isOnline(mContext)) {
			alertDialog = new CustomAlertDialog(mContext,
					getResources().getString(R.string.internet_message),
					getResources().getString(R.string.enable_wifi));
			alertDialog.buildCustomAlertDialog();
		}
		// Binding delivers mService through onServiceConnected; also starting it keeps the service
		// running after this activity unbinds in onDestroy, until something stops it.
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		startService(new Intent(mContext, BluetoothLeService.class));
		// mGattUpdateReceiver gets the service's connection and data broadcasts, mReceiver gets
		// adapter on/off changes; both are unregistered in onDestroy.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);

		// syncwithserver defaults to true, so the first run fetches the device list and then
		// stores false; later creates rely on the local database only. After logoutFromAccount
		// clears all preferences the flag reads true again.
		if (preferences.getBoolean("syncwithserver", true)) {
			getDataFromServer();
			edit.putBoolean("syncwithserver", false);
			edit.commit();
		}
		// Builds the list from the database immediately; when the server reply lands, displayList
		// swaps a newer cursor into the same adapter.
		initializeList();
		// With Bluetooth off, the wait dialog is dropped and an activity for the custom ENABLE_BT
		// action is started to ask the user to turn it on.
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				if (getUserDevicesProgressDialog != null)
					getUserDevicesProgressDialog.dismiss();
				Intent enableIntent = new Intent(
						"com.ixritro.gecko.action.ENABLE_BT");
				enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(enableIntent);
				mEnableBleDialogShown = true;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtils.d("acmetech", "HomeScreen :- onStop ");
		// Dismissing here keeps the wait dialog from outliving the visible window.
		if (getUserDevicesProgressDialog != null)
			getUserDevicesProgressDialog.dismiss();
		// The data source is closed on every stop. getInstance returns a shared instance; its
		// helper opens the database again at the next query.
		if (mBLEDeviceDataSource != null)
			mBLEDeviceDataSource.close();
	}

	/**
	 * True when a user id above 0 is stored and the data source returns a non-null list for it; no
	 * data source or id 0 gives false. onBackPressed uses it to decide whether to stop the
	 * service.
	 */
	private boolean hasDeviceInList() {
		int id = preferences.getInt("id", 0);
		if (mBLEDeviceDataSource == null || id <= 0)
			return false;
		List<Device> devices = mBLEDeviceDataSource.getAlldeviceForUserId(id);
		if (devices != null)
			return true;
		else
			return false;
	}

	/**
	 * Tears down what onCreate set up: the wait dialog, both receivers, the service binding and
	 * any pending runnables.
	 */
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.d("acmetech", "HomeScreen :- onDestroy ");
		hasDevice = false;
		if (getUserDevicesProgressDialog != null)
			getUserDevicesProgressDialog.dismiss();
		if (mGattUpdateReceiver != null)
			unregisterReceiver(mGattUpdateReceiver);
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		// The binding made in onCreate is released even when onServiceConnected never ran or the
		// service disconnected.
		unbindService(mServiceConnection);
		// Removes every pending runnable, such as displayList, displayDefaultScreen and
		// updateFindMeImage, so none touches views after destruction.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * A SHOW_NOTIFICATION intent delivered to the running activity is forwarded with all its
	 * extras to AlertDevice; other actions are ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String action = intent.getAction();
		if ("com.ixritro.gecko.action.SHOW_NOTIFICATION".equals(action)) {
			Intent notifyPhone = new Intent(HomeScreen.this, AlertDevice.class);
			notifyPhone.putExtras(intent.getExtras());
			notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// SINGLE_TOP lets an AlertDevice already on top receive the intent instead of stacking
			// a second copy.
			notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(notifyPhone);

		}
	}

	/**
	 * Queries the tags of the stored user id, stores the hasDevice flag, toggles between the list
	 * and the empty panel, then creates the adapter. With no user id or no data source the cursor
	 * stays null, both views keep their layout visibility and the adapter starts empty.
	 */
	private void initializeList() {
		int id = preferences.getInt("id", 0);
		Cursor cursor = null;
		try {
			if (mBLEDeviceDataSource != null && id > 0) {
				List<Device> devices = mBLEDeviceDataSource
						.getAlldeviceForUserId(id);
				if (devices != null) {
					cursor = mBLEDeviceDataSource.fetchDeviceListByUserId(id);
					edit.putBoolean("hasDevice", true);
					edit.commit();
					myGeckoList.setVisibility(View.VISIBLE);
					no_geckos.setVisibility(View.INVISIBLE);

				} else {
					edit.putBoolean("hasDevice", false);
					edit.commit();
					myGeckoList.setVisibility(View.INVISIBLE);
					no_geckos.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Four columns but only three view ids: the base adapter binds from and to by index, so
		// bt_userid has no view to fill.
		String[] from = new String[] { "bt_address", "bt_user_name",
				"bt_photo", "bt_userid" };
		int[] to = new int[] { R.id.home_screen_gecko_address,
				R.id.home_screen_gecko_name, R.id.profile_image };

		mAdapter = new MyCursorAdapter(mContext, R.layout.home_screen_list_item,
				cursor, from, to, 0);
		myGeckoList.setAdapter(mAdapter);
		// The wait dialog closes as soon as the local list has rows, without waiting for the
		// server reply.
		if ((cursor != null) && (cursor.getCount() > 0))
			if (getUserDevicesProgressDialog != null)
				getUserDevicesProgressDialog.cancel();
	}

	/**
	 * Binds each tag row: the base class fills the address, name and profile text from the cursor,
	 * and getView adds the masked thumbnail, connection label, find-me icon and all click
	 * handlers.
	 */
	private class MyCursorAdapter extends SimpleCursorAdapter {
		private Context ctx;

		public MyCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			LogUtils.d("acmetech", "HomeScreen :- MyCursorAdapter ");
			ctx = context;
			mCursor = c;
		}

		/**
		 * Called for every visible row; besides the row views it overwrites the activity fields
		 * findMe, home_delete, layoutItem, layoutDelete, btDevice, currentFirmware and
		 * latestFirmware with this row's values.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// FirmwareVersion holds the version read from the tag over GATT or copied from the
			// server list; it is read once here and captured by the click handlers below.
			String GeckoFirmware = preferences.getString(
					"FirmwareVersion", null);
			LogUtils.d("acmetech", "HomeScreen :- GeckoFirmware "
					+ GeckoFirmware);
			// The base call binds the cursor columns first, so address already holds this row's
			// bt_address when it is read below.
			final View view = super.getView(position, convertView, parent);

			final ImageView iv = (ImageView) view.findViewById(R.id.image);
			findMe = (ImageView) view
					.findViewById(R.id.home_find_me_image);
			final ImageView connectionStateImage = (ImageView) view
					.findViewById(R.id.connection_state_image);
			final TextView address = (TextView) view
					.findViewById(R.id.home_screen_gecko_address);
			final TextView connectionState = (TextView) view
					.findViewById(R.id.home_screen_connection_state);
			final TextView imageTxt = (TextView) view
					.findViewById(R.id.profile_image);
			final LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.info_layout);

			home_delete = (TextView) view.findViewById(R.id.home_delete);
			LogUtils.d("acmetech", "HomeScreen :- position is " + position);
			LogUtils.d("acmetech", "HomeScreen :- profile is "
					+ imageTxt.getText().toString());
			layoutItem = (LinearLayout) view.findViewById(R.id.layout_items);
			layoutDelete = (LinearLayout) view.findViewById(R.id.layout_delete);
			// The row's database record is looked up by the bound address; when found, its
			// firmware fields become the shared currentFirmware and latestFirmware.
			Device deviceDb = mBLEDeviceDataSource
					.getBLEDevice(address.getText().toString());
			if (mBLEDeviceDataSource != null && deviceDb != null) {
				currentFirmware = deviceDb.getFirmware();
				latestFirmware = deviceDb.getLatestFirmwareVersion();
				LogUtils.d("acmetech",
						"HomeScreen :- profile " + deviceDb.getProfile());
			}
			btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
					address.getText().toString());
			// The thumbnail comes from a shared thumbnail table indexed by the saved
			// background_img_index, default 0; an offline row swaps it for the disconnected key
			// image below.
			int imageIndex = preferences.getInt("background_img_index",
					0);
			Bitmap original = BitmapFactory.decodeResource(getResources(),
					com.callera.util.Constants.thumbNails[imageIndex]);
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = mBluetoothManager.getAdapter();
			BluetoothDevice bluetoothdevice = bluetoothAdapter
					.getRemoteDevice(address.getText().toString());
			// Connection state is taken from BluetoothManager for the GATT profile, not from the
			// service.
			int connState = mBluetoothManager.getConnectionState(
					bluetoothdevice, BluetoothProfile.GATT);
			// When the system reports the link connected but the service holds no GATT object, the
			// service gets a reConnect call for this device before the row is marked connected.
			if (bluetoothAdapter.isEnabled()
					&& connState == BluetoothProfile.STATE_CONNECTED) {
				if (mService != null) {
					if (mService.getBtGatt() == null) {
						LogUtils.d("acmetech",
								"HomeScreen BluetoothProfile.STATE_CONNECTED gatt object null");
						mService.reConnect(bluetoothdevice);
					}
				}
				connectionStateImage
						.setBackgroundResource(R.drawable.gecko_connected);
				connectionState
						.setText(getResources().getString(R.string.connected));

			} else if (connState == BluetoothProfile.STATE_DISCONNECTED
					|| !bluetoothAdapter.isEnabled()) {

				// Offline or Bluetooth off: the label reads lost when the tag is in the lost list,
				// tap to connect when the adapter is on, and disconnected otherwise. A state such
				// as connecting matches neither branch and leaves the label as laid out.
				connectionStateImage
						.setBackgroundResource(R.drawable.gecko_offline);
				original = BitmapFactory.decodeResource(getResources(),
						R.drawable.prof_key_disconnected);
				if (mBLEDeviceDataSource
						.checkDevicePresentInLostDeviceList(btDevice
								.getAddress())) {
					connectionState.setText(getResources().getString(
							R.string.lost));

				} else if (bluetoothAdapter.isEnabled()) {
					connectionState.setText(getResources().getString(
							R.string.tap_to_connect));
				} else {
					connectionState.setText(getResources().getString(
							R.string.disconnected));
				}
			}

			// The photo is scaled to the mask's size and drawn, then the mask is drawn over it in
			// DST_IN mode, which keeps photo pixels only where the mask is opaque; a round opaque
			// mask, for example, gives a round thumbnail with transparent corners.
			Bitmap mask = BitmapFactory.decodeResource(getResources(),
					R.drawable.mask_for_taglist);

			original = Bitmap.createScaledBitmap(original, mask.getWidth(),
					mask.getHeight(), true);

			// The result needs an alpha channel, hence ARGB_8888, so the masked-out area stays
			// transparent.
			Bitmap result = Bitmap.createBitmap(mask.getWidth(),
					mask.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(result);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			mCanvas.drawBitmap(original, 0, 0, null);
			mCanvas.drawBitmap(mask, 0, 0, paint);
			paint.setXfermode(null);

			iv.setImageBitmap(result);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// Tapping the label asks the service to connect to this row's address; before the
			// service binds, the tap does nothing.
			connectionState.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String device = address.getText().toString();
					if (mService != null) {
						LogUtils.d("acmetech",
								"HomeScreen :- Connecting disconnected device: "
										+ device);
						mService.connect(device);

					}
				}
			});

			// A long press shows the delete panel and hides the find-me icon, using the panel
			// fields of the row bound last.
			layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					layoutDelete.setVisibility(View.VISIBLE);
					home_delete.setVisibility(View.VISIBLE);
					layoutItem.setVisibility(View.VISIBLE);
					findMe.setVisibility(View.GONE);
					return true;
				}
			});

			// Tapping the row routes by three values: the stored tag firmware, the record's latest
			// version and the current version. Each branch below handles one combination; anything
			// left falls through to opening the profile screen when a profile is stored.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bluetoothdevice != null && deviceDb != null) {
						LogUtils.d("acmetech",
								"HomeScreen :- layout GeckoFirmware "
										+ GeckoFirmware
										+ " deviceDb.getLatestFirmwareVersion() "
										+ deviceDb.getLatestFirmwareVersion()
										+ " currentFirmware "
										+ currentFirmware);

						// Stored equals latest but current differs: e.g. stored 2.0, latest 2.0,
						// current 1.9 asks whether to sync with the server, and yes sends the
						// update.
						if (GeckoFirmware != null
								&& GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& !GeckoFirmware.equals(currentFirmware)) {
							new AlertDialog.Builder(ctx)
									.setTitle(getString(R.string.app_name))
									.setMessage(
											getString(R.string.gecko_data_sync_server))
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// deviceUpdate sends the PUT; its response later
													// opens the profile screen through
													// updateDeviceInformationOnDB.
													deviceUpdate();
												}
											})
									.setNegativeButton(
											getString(R.string.no),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();

						} else if (GeckoFirmware != null
								&& GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& GeckoFirmware.equals(currentFirmware)) {
							// All three versions equal, e.g. 2.0, 2.0, 2.0: the profile screen
							// opens for this address and stored profile.
							LogUtils.d(
									"acmetech",
									"HomeScreen ::- layout clicked , Device address: "
											+ bluetoothdevice.getAddress()
											+ " , device profile: "
											+ deviceDb.getProfile()
											+ "gecko FW: " + GeckoFirmware
											+ " , device FW: "
											+ deviceDb
													.getLatestFirmwareVersion()
											+ " , current FW: "
											+ currentFirmware);
							if (bluetoothdevice != null
									&& deviceDb.getProfile() != null) {
								startProfileScreen(
										bluetoothdevice.getAddress(),
										deviceDb.getProfile());
							} else {
								// Without a stored profile, the list is redrawn after 1 second
								// instead of opening a screen.
								mHandler.postDelayed(displayList, 1000);
							}

						} else if (GeckoFirmware != null
								&& !GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& GeckoFirmware.equals(currentFirmware)
								&& GeckoFirmware.contains("FSF")) {
							// Stored equals current, differs from latest and contains FSF: a
							// connected tag is offered the upgrade screen, a disconnected one only
							// gets a notice.
							if (mBluetoothManager.getConnectionState(
									bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
								new AlertDialog.Builder(HomeScreen.this)
										.setTitle(getString(R.string.tag))
										.setMessage(
												getString(R.string.looks_gecko_not_update_fsf))
										.setPositiveButton(
												getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														// Upgrade1 receives the address and profile 1; this
														// activity finishes once it is started.
														Bundle bundle = new Bundle();
														bundle.putString(
																"com.ixritro.gecko.EXTRA_ADDRESS",
																bluetoothdevice
																		.getAddress());
														bundle.putInt("profile",
																1);
														Intent i = new Intent(
																mContext,
																Upgrade1.class);
														// setFlags replaces any earlier flags, and
														// CLEAR_TASK takes effect only together with the
														// NEW_TASK added next, giving Upgrade1 a fresh task.
														i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
														i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														i.putExtras(bundle);
														startActivity(i);
														finish();
													}
												}).show();
							} else {
								new AlertDialog.Builder(HomeScreen.this)
										.setTitle(getString(R.string.tag))
										.setMessage(
												getString(R.string.looks_gecko_not_updated))
										.setPositiveButton(
												getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												}).show();
							}

						} else if (GeckoFirmware != null
								&& !GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& GeckoFirmware.equals(currentFirmware)
								&& !GeckoFirmware.contains("FSF")) {

							// Stored equals current, differs from latest and has no FSF: the
							// profile screen opens without any upgrade step.
							LogUtils.d(
									"acmetech",
									"HomeScreen ::- layout clicked , device address: "
											+ bluetoothdevice.getAddress()
											+ " , Device profile: "
											+ deviceDb.getProfile()
											+ "gecko FW: " + GeckoFirmware
											+ " , device FW: "
											+ deviceDb
													.getLatestFirmwareVersion()
											+ " , current FW: "
											+ currentFirmware);
							if (bluetoothdevice != null
									&& deviceDb.getProfile() != null) {
								startProfileScreen(
										bluetoothdevice.getAddress(),
										deviceDb.getProfile());
							} else {
								mHandler.postDelayed(displayList, 1000);
							}

						} else if (GeckoFirmware == null
								&& !currentFirmware.contains("FSF")
								&& mBluetoothManager.getConnectionState(
										bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {

							// No firmware stored yet, the tag is disconnected and its current
							// version has no FSF: the profile screen opens.
							LogUtils.d(
									"acmetech",
									"HomeScreen ::- layout clicked , device address: "
											+ bluetoothdevice.getAddress()
											+ " , device profile: "
											+ deviceDb.getProfile()
											+ "Gecko FW: " + GeckoFirmware
											+ " , device FW: "
											+ deviceDb
													.getLatestFirmwareVersion()
											+ " , current FW: "
											+ currentFirmware);
							if (bluetoothdevice != null
									&& deviceDb.getProfile() != null) {
								startProfileScreen(
										bluetoothdevice.getAddress(),
										deviceDb.getProfile());
							} else {
								mHandler.postDelayed(displayList, 1000);
							}

						} else if (GeckoFirmware == null
								&& currentFirmware.contains("FSF")
								&& mBluetoothManager.getConnectionState(
										bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
							// No firmware stored yet, the tag is disconnected and its current
							// version contains FSF: only a notice is shown.
							new AlertDialog.Builder(HomeScreen.this)
									.setTitle(getString(R.string.tag))
									.setMessage(
											getString(R.string.looks_gecko_not_updated))
									.setPositiveButton(
											getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();

						} else if (bluetoothdevice != null
								&& deviceDb.getProfile() != null) {
							// Any remaining combination, such as no stored firmware while
							// connected, opens the profile screen when a profile is stored.
							startProfileScreen(bluetoothdevice.getAddress(),
									deviceDb.getProfile());
						}

					}

				}
			});

			// Same long-press behaviour as the info layout.
			iv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					layoutDelete.setVisibility(View.VISIBLE);
					home_delete.setVisibility(View.VISIBLE);
					layoutItem.setVisibility(View.VISIBLE);
					findMe.setVisibility(View.GONE);
					return true;
				}
			});

			// Same routing as the row tap, except that the final fallback is absent, so a
			// combination matching none of the cases does nothing.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bluetoothdevice != null) {
						LogUtils.d("acmetech",
								"HomeScreen :- layout GeckoFirmware "
										+ GeckoFirmware
										+ " deviceDb.getLatestFirmwareVersion() "
										+ deviceDb.getLatestFirmwareVersion()
										+ " currentFirmware "
										+ currentFirmware);

						if (GeckoFirmware != null
								&& GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& !GeckoFirmware.equals(currentFirmware)) {
							new AlertDialog.Builder(ctx)
									.setTitle(getString(R.string.app_name))
									.setMessage(
											getString(R.string.gecko_data_sync_server))
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													deviceUpdate();
												}
											})
									.setNegativeButton(
											getString(R.string.no),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();

						} else if (GeckoFirmware != null
								&& GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& GeckoFirmware.equals(currentFirmware)) {
							LogUtils.d("acmetech",
									"HomeScreen ::- Device address is :;- "
											+ bluetoothdevice.getAddress());
							LogUtils.d("acmetech",
									"HomeScreen ::- layout clicked");
							if (bluetoothdevice != null
									&& deviceDb.getProfile() != null) {
								startProfileScreen(
										bluetoothdevice.getAddress(),
										deviceDb.getProfile());
							} else {
								mHandler.postDelayed(displayList, 1000);
							}

						} else if (GeckoFirmware != null
								&& !GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& GeckoFirmware.equals(currentFirmware)
								&& GeckoFirmware.contains("FSF")) {
							if (mBluetoothManager.getConnectionState(
									bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
								new AlertDialog.Builder(HomeScreen.this)
										.setTitle(getString(R.string.tag))
										.setMessage(
												getString(R.string.looks_gecko_not_update_fsf))
										.setPositiveButton(
												getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														Bundle bundle = new Bundle();
														bundle.putString(
																"com.ixritro.gecko.EXTRA_ADDRESS",
																bluetoothdevice
																		.getAddress());
														bundle.putInt("profile",
																1);
														Intent i = new Intent(
																mContext,
																Upgrade1.class);
														i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
														i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														i.putExtras(bundle);
														startActivity(i);
														finish();
													}
												}).show();
							} else {
								new AlertDialog.Builder(HomeScreen.this)
										.setTitle(getString(R.string.tag))
										.setMessage(
												getString(R.string.looks_gecko_not_updated))
										.setPositiveButton(
												getString(R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												}).show();
							}
						} else if (GeckoFirmware != null
								&& !GeckoFirmware.equals(deviceDb
										.getLatestFirmwareVersion())
								&& GeckoFirmware.equals(currentFirmware)
								&& !GeckoFirmware.contains("FSF")) {

							if (bluetoothdevice != null
									&& deviceDb.getProfile() != null) {
								startProfileScreen(
										bluetoothdevice.getAddress(),
										deviceDb.getProfile());
							} else {
								mHandler.postDelayed(displayList, 1000);
							}

						} else if (GeckoFirmware == null
								&& !currentFirmware.contains("FSF")
								&& mBluetoothManager.getConnectionState(
										bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {

							if (bluetoothdevice != null
									&& deviceDb.getProfile() != null) {
								startProfileScreen(
										bluetoothdevice.getAddress(),
										deviceDb.getProfile());
							} else {
								mHandler.postDelayed(displayList, 1000);
							}

						} else if (GeckoFirmware == null
								&& currentFirmware.contains("FSF")
								&& mBluetoothManager.getConnectionState(
										bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
							new AlertDialog.Builder(HomeScreen.this)
									.setTitle(getString(R.string.tag))
									.setMessage(
											getString(R.string.looks_gecko_not_updated))
									.setPositiveButton(
											getString(R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						}

					}

				}
			});
			// State is read again for the find-me icon, which shows only when the adapter is on
			// and the tag connected. When current and latest firmware match, the icon gets its off
			// image; otherwise its laid-out image remains.
			connState = mBluetoothManager.getConnectionState(bluetoothdevice,
					BluetoothProfile.GATT);
			if (bluetoothAdapter.isEnabled()
					&& connState == BluetoothProfile.STATE_CONNECTED) {

				if (currentFirmware.equals(latestFirmware)) {
					findMe.setImageDrawable(getResources().getDrawable(
							R.drawable.find_tag_off));
				}
				findMe.setVisibility(View.VISIBLE);
			} else {
				findMe.setVisibility(View.GONE);
			}
			
			// With firmware up to date, a tap sends FindMe(2) through the service, shows the
			// active image and disables the icon, and updateFindMeImage restores it 8 seconds
			// later. Otherwise Upgrade1 opens with OTASCREEN 2, profile 1 and a HomeScreen flag.
			findMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentFirmware.equals(latestFirmware)) {
						mService.FindMe(2);
						findMe.setImageDrawable(getResources().getDrawable(R.drawable.find_tag));
						findMe.setEnabled(false);
						mHandler.postDelayed(updateFindMeImage, 8000);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS",
								bluetoothdevice.getAddress());
						bundle.putInt("OTASCREEN", 2);
						bundle.putInt("profile", 1);
						bundle.putBoolean("HomeScreen", true);
						Intent i = new Intent(mContext, Upgrade1.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtras(bundle);
						startActivity(i);
						finish();
					}
				}

			});

			// Delete starts the confirmation chain in RemoveDevice for this row's address.
			home_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RemoveDevice(bluetoothdevice.getAddress());
				}
			});
			return view;
		}
	}

	/**
	 * Handles the three header views registered in onCreate; any other id is ignored.
	 */
	@Override
	public void onClick(View v) {
		Bundle mBundle;
		Intent i;
		switch (v.getId()) {
		// The profile button passes the last bound row's address when there is one, then replaces
		// this task with UserProfile.
		case R.id.home_screen_user_profile:
			mBundle = new Bundle();
			if (btDevice != null) {
				mBundle.putString("com.ixritro.gecko.EXTRA_ADDRESS",
						btDevice.getAddress());
			}
			i = new Intent(HomeScreen.this, UserProfile.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(mBundle);
			startActivity(i);
			finish();
			break;

		case R.id.home_screen_add:
			onClickAddButton();
			break;

		// The store page opens in whichever app handles ACTION_VIEW for that address.
		case R.id.gecko_store_link:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/"));
			startActivity(browserIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Only one tag is allowed: while hasDevice is set, the user is told to remove the current one
	 * first. Otherwise the BLE service is stopped and the setup flow replaces this task.
	 */
	private void onClickAddButton() {

		if (preferences.getBoolean("hasDevice", false)) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.tag))
					.setMessage(getString(R.string.remove_added_gecko))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		} else {
			stopService(new Intent(this, BluetoothLeService.class));
			Intent intent = new Intent(mContext, SetupGeckoShakeGecko.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * These action strings must match what BluetoothLeService broadcasts; an action missing here
	 * never reaches mGattUpdateReceiver.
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
	 * Requests the user's device list with GET, sending the access token as api_key;
	 * getDevicesFromJson later reads a latest_version object from each entry.
	 */
	private void getDataFromServer() {
		getUserDevicesProgressDialog = new ProgressDialog(mContext);
		getUserDevicesProgressDialog.setMessage(getResources().getString(
				R.string.please_wait));
		// Cancelable, so back closes the dialog while the request keeps running.
		getUserDevicesProgressDialog.setCancelable(true);
		getUserDevicesProgressDialog.show();

		String access_token = preferences.getString("accessToken", null);
		Uri devicesOwnUri = Uri.parse(ServerApi.DEVICES_OWN);

		Bundle params = new Bundle();
		params.putString("force_latest_version", "true");
		params.putString("app_type", "android");
		params.putString("api_key", access_token);
		params.putString("suppress_response_codes", "0");
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, devicesOwnUri);
		args.putParcelable(ARGS_PARAMS, params);
		// initLoader reuses an existing loader with this id rather than starting a new one;
		// onLoadFinished destroys it, so the next call sends a fresh request.
		getSupportLoaderManager().initLoader(LOADER_OWN_DEVICES, args, this);
	}

	/**
	 * On connect, gives mHandler to the service and, if no firmware version is stored yet, asks
	 * the tag for it; the answer arrives later as ACTION_DATA_READ.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
			if (mService != null) {
				mService.setHomeScreenHandler(mHandler);
				String firmWare = preferences.getString(
						"FirmwareVersion", null);
				// isEmpty covers both null and an empty string, so either one triggers a read.
				if (TextUtils.isEmpty(firmWare)) {
					boolean status = mService.ReadFirmwareVersion();
					LogUtils.d("acmetech",
							"HomeScreen ::- FW read status: " + status);
				}
			}
		}

		// Android calls this only when the service connection is lost unexpectedly, not on
		// unbindService.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService.clearHomeScreenHandler();
			mService = null;
		}
	};

	/**
	 * Every connection event redraws the list after 500 ms here plus 200 ms in
	 * geckoConnectionState, about 700 ms in total.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
				LogUtils.d("acmetech",
						"HomeScreen ::- ACTION_GATT_CONNECTED");
				mHandler.postDelayed(geckoConnectionState, 500);
			} else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
				LogUtils.d("acmetech",
						"HomeScreen ::- ACTION_GATT_DISCONNECTED");
				mHandler.postDelayed(geckoConnectionState, 500);
				// During a delete, a disconnect also closes the general wait dialog.
				if (disconnectingDevice) {
					if (getUserDevicesProgressDialog != null)
						getUserDevicesProgressDialog.dismiss();
				}
			} else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				LogUtils.d("acmetech",
						"HomeScreen ::- ACTION_GATT_SERVICES_DISCOVERED");
				mHandler.postDelayed(geckoConnectionState, 500);
				String firmWare = preferences.getString(
						"FirmwareVersion", null);

				// After service discovery a missing firmware version is requested again, since the
				// read at bind time may have come before the tag was ready.
				if (TextUtils.isEmpty(firmWare)) {
					boolean status = mService.ReadFirmwareVersion();
					LogUtils.d("acmetech", "HomeScreen ::- FW read status: "
							+ status);
				}

			} else if ("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)) {
				// The write that follows a confirmed delete completes it: the 3 second
				// displayDefaultScreen fallback is cancelled, the tag is disconnected and
				// unbonded, its notification cleared and the list redrawn.
				if (disconnectingDevice) {
					disconnectingDevice = false;
					if (deleteDeviceDialog != null
							&& deleteDeviceDialog.isShowing()) {
						deleteDeviceDialog.dismiss();
					}
					LogUtils.d("acmetech",
							"!Calling disconnect from HomeScreen mGattUpdateReceiver");
					mHandler.removeCallbacks(displayDefaultScreen);
					if (mService != null) {
						mService.disconnect(deleteDevice);
						mService.removeBond(deleteDevice);
						cancelNotification();
					}
					displayListView();
				}
			} else if ("com.ixritro.gecko.ACTION_DATA_READ".equals(action)) {
				String uuidStr = intent
						.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
				byte[] value = intent
						.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
				LogUtils.d("acmetech", "HomeScreen ::- action read " + action);
				// Only the firmware characteristic is handled; its bytes are decoded as UTF-8 and
				// trimmed, then stored as FirmwareVersion for getView and the click routing.
				if (uuidStr.equals(GattInfo.FIRMWARE_VERSION_UUID.toString())) {
					try {
						// Store the firmware version read from the tag
						String firmwareString = new String(value, "UTF-8")
								.trim();
						LogUtils.d("acmetech",
								"HomeScreen ::- firmwareString  value = "
										+ firmwareString);
						edit.putString("FirmwareVersion",
								firmwareString).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Bluetooth turning off forces a redraw so every row shows offline; turning it on triggers no
	 * redraw here.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A missing state extra reads as ERROR and matches neither case.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					LogUtils.d("acmetech", "HomeScreen :- Bluetooth off");
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				case BluetoothAdapter.STATE_ON:
					LogUtils.d("acmetech", "HomeScreen :- Bluetooth on");
					if (mAdapter != null) {

					}
					break;
				}
			}
		}
	};

	/**
	 * Restores the find-me icon 8 seconds after a find-me tap and enables it again.
	 */
	private Runnable updateFindMeImage = new Runnable() {
		@Override
		public void run() {
			findMe.setImageDrawable(getResources().getDrawable(R.drawable.find_tag_off));
			findMe.setEnabled(true);
		}	
	};
	
	/**
	 * Adds 200 ms on top of the receiver's 500 ms delay before redrawing the list.
	 */
	private Runnable geckoConnectionState = new Runnable() {
		@Override
		public void run() {
			mHandler.postDelayed(displayList, 200);
		}
	};

	private Runnable disableBle = new Runnable() {
		@Override
		public void run() {
			showDisableBleDialog();
		}
	};

	private Runnable displayList = new Runnable() {
		@Override
		public void run() {
			displayListView();
		}
	};

	/**
	 * Same query and visibility logic as initializeList, but swaps the new cursor into the
	 * existing adapter instead of building another one. swapCursor hands back the previous cursor
	 * without closing it, so closing temp here releases it.
	 */
	private void displayListView() {
		int id = preferences.getInt("id", 0);
		Cursor cursor = null;
		try {

			if (mBLEDeviceDataSource != null && id > 0) {
				List<Device> devices = mBLEDeviceDataSource
						.getAlldeviceForUserId(id);
				if (devices != null) {
					cursor = mBLEDeviceDataSource.fetchDeviceListByUserId(id);
					edit.putBoolean("hasDevice", true);
					edit.commit();
					myGeckoList.setVisibility(View.VISIBLE);
					no_geckos.setVisibility(View.INVISIBLE);
				} else {
					edit.putBoolean("hasDevice", false);
					edit.commit();
					myGeckoList.setVisibility(View.INVISIBLE);
					no_geckos.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] from = new String[] { "bt_address", "bt_user_name",
				"bt_photo", "bt_userid" };

		int[] to = new int[] { R.id.home_screen_gecko_address,
				R.id.home_screen_gecko_name, R.id.profile_image };

		if (mAdapter != null) {
			Cursor temp = mAdapter.swapCursor(cursor);
			mAdapter.notifyDataSetChanged();
			if (temp != null)
				temp.close();
		}
		if ((cursor != null) && (cursor.getCount() > 0))
			if (getUserDevicesProgressDialog != null)
				getUserDevicesProgressDialog.cancel();
	}

	/**
	 * Fallback that completes a delete 3 seconds after the server confirms it, unless an
	 * ACTION_DATA_WRITE has already done so; the disconnectingDevice check makes it a no-op in
	 * that case.
	 */
	private Runnable displayDefaultScreen = new Runnable() {
		@Override
		public void run() {
			if (disconnectingDevice) {
				disconnectingDevice = false;
				if (deleteDeviceDialog != null && deleteDeviceDialog.isShowing()) {
					deleteDeviceDialog.dismiss();
				}
				LogUtils.d("acmetech",
						"!Calling disconnect from HomeScreen mGattUpdateReceiver");
				if (mService != null) {
					mService.disconnect(deleteDevice);
					mService.removeBond(deleteDevice);
					cancelNotification();
				}
				displayListView();
			}

		}
	};

	/**
	 * When this user has no tag, scanning and the service are stopped on leaving; with a tag, the
	 * started service keeps running after the activity closes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (mService != null && !hasDeviceInList()) {
			mService.forceStopScan();
			mService.stop();
		}
		finish();
	}

	/**
	 * Empty adapter stubs that report no items. The activity no longer implements ListAdapter:
	 * that interface's getAutofillOptions clashes with the Context method of the same name in the
	 * framework it is built against. It is never set on a list.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return false;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 0;
	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * Builds a RESTLoader only when both bundle keys are present. The verb comes from the id: GET
	 * for device list, location history and lost/found, DELETE for delete, PUT for update. Any
	 * other id or missing keys gives null.
	 */
	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		if ((args != null) && args.containsKey(ARGS_URI)
				&& args.containsKey(ARGS_PARAMS)) {
			Uri action = args.getParcelable(ARGS_URI);
			Bundle params = args.getParcelable(ARGS_PARAMS);
			switch (id) {
			case LOADER_OWN_DEVICES:
				return new RESTLoader(mContext, RESTLoader.HTTPVerb.GET, action,
						params);
			case LOADER_LOCATION_HISTORY:
				return new RESTLoader(mContext, RESTLoader.HTTPVerb.GET, action,
						params);
			case LOADER_DELETE_DEVICE:
				return new RESTLoader(mContext, RESTLoader.HTTPVerb.DELETE,
						action, params);
			case LOADER_LOST_FOUND:
				return new RESTLoader(mContext, RESTLoader.HTTPVerb.GET, action,
						params);
			case LOADER_DEVICE_UPDATE:
				return new RESTLoader(mContext, RESTLoader.HTTPVerb.PUT, action,
						params);
			}
		}
		return null;
	}

	/**
	 * Every request ends here. The body carries status and message: 200 dispatches by id, 404
	 * still completes a delete locally, 401 ends the session on delete and only toasts otherwise,
	 * and any other status shows the server message.
	 */
	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader,
			RESTLoader.RESTResponse data) {
		int id = loader.getId();
		// getData is the raw body; an empty one leads to the connection-failed toast below.
		String json = data.getData();

		if (getUserDevicesProgressDialog != null)
			getUserDevicesProgressDialog.dismiss();
		if (id == LOADER_DELETE_DEVICE) {
			getSupportLoaderManager().destroyLoader(LOADER_DELETE_DEVICE);
		}
		LogUtils.d("acmetech", "HomeScreen ::- id: " + id + " , response: "
				+ json);
		// The four non-delete loaders are destroyed on every response, whichever one finished, so
		// a later initLoader or restartLoader with these ids sends a new request instead of
		// redelivering this result.
		getSupportLoaderManager().destroyLoader(LOADER_OWN_DEVICES);
		getSupportLoaderManager().destroyLoader(LOADER_DEVICE_UPDATE);
		getSupportLoaderManager().destroyLoader(LOADER_LOCATION_HISTORY);
		getSupportLoaderManager().destroyLoader(LOADER_LOST_FOUND);

		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject obj = new JSONObject(json);
				// getInt and getString throw when status or message is missing; the catch below
				// turns that into the wrong-response toast.
				int status = obj.getInt("status");
				String message = obj.getString("message");
				if (status == 200) {
					switch (id) {
					case LOADER_OWN_DEVICES:
						getDevicesFromJson(json);
						// refresh the list rows
						myGeckoList.invalidateViews();

						// data must parse as an array again here; an empty array still redraws the
						// list after 200 ms.
						String dataStr = obj.getString("data");
						JSONArray dataArray = new JSONArray(dataStr);
						if (dataArray.length() == 0) {

						}
						mHandler.postDelayed(displayList, 200);

						break;

					case LOADER_DEVICE_UPDATE:
						// The PUT reply updates the stored firmware and then opens the profile
						// screen.
						updateDeviceInformationOnDB(json);
						break;

					case LOADER_LOCATION_HISTORY:
						getLocationHistory(json);
						// The location history is fetched one device at a time: each response
						// takes the next id off the deviceId queue. With a single device, the
						// request from getDevicesFromJson is the only one made.
						if (deviceId != null && deviceId.size() > 0) {
							deviceLostHistory(deviceId.get(0));
							deviceId.remove(0);
						}

						if (deviceId.size() == 0) {
						}
						break;

					case LOADER_LOST_FOUND:
						getLostFoundDevices(json);
						String lostdataStr = obj.getString("data");
						JSONArray lostdataArray = new JSONArray(lostdataStr);
						// page moves on with each lost/found reply and resets on an empty one:
						// starting at 1, two replies with data raise it to 3, and an empty third
						// sets it back to 1 and destroys the loader.
						page = page + 1;
						if (lostdataArray.length() == 0) {
							page = 1;
							getSupportLoaderManager().destroyLoader(
									LOADER_LOST_FOUND);
						}
						break;

					case LOADER_DELETE_DEVICE:
						// On a confirmed delete, profile 10 with value 0 is written to the tag,
						// the per-tag preferences are cleared, and the row and all location
						// history are removed locally. disconnectingDevice then lets the next
						// ACTION_DATA_WRITE or the 3 second fallback finish the removal.
						mService.writeProfile(10, 0);
						edit.putBoolean("hasDevice", false);
						edit.remove("FirmwareVersion");
						edit.remove("GeckoName");
						edit.remove("phoneAlert");
						edit.remove("show_HID_help");
						edit.commit();
						// A data field is required: if it is missing, getString throws, the local
						// cleanup below is skipped and the wrong-response toast appears.
						obj.getString("data");
						if (mBLEDeviceDataSource != null) {
							mBLEDeviceDataSource.deleteDevice(deleteDevice);
							mBLEDeviceDataSource.deleteLocationHistory();
						}
						disconnectingDevice = true;
						mHandler.postDelayed(displayDefaultScreen, 3000);
						break;
					}
				} else if (status == 404) {
					switch (id) {
					// A 404 on delete is handled as already gone on the server: the same local
					// cleanup and disconnect chain run.
					case LOADER_DELETE_DEVICE:
						mService.writeProfile(10, 0);
						if (mBLEDeviceDataSource != null) {
							mBLEDeviceDataSource.deleteDevice(deleteDevice);
							mBLEDeviceDataSource.deleteLocationHistory();
						}
						edit.putBoolean("hasDevice", false);
						edit.remove("FirmwareVersion");
						edit.remove("GeckoName");
						edit.remove("phoneAlert");
						edit.remove("show_HID_help");
						edit.commit();
						disconnectingDevice = true;
						mHandler.postDelayed(displayDefaultScreen, 3000);
						break;
					}
				} else if (status == 401) {
					switch (id) {
					// An expired session during delete closes the delete dialog and offers a
					// logout.
					case LOADER_DELETE_DEVICE:
						if (deleteDeviceDialog != null
								&& deleteDeviceDialog.isShowing()) {
							deleteDeviceDialog.dismiss();
						}
						sessionExpired();
						break;
					default:
						Toast.makeText(getApplicationContext(),
								getString(R.string.session_expired),
								Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					// Any other status closes a pending delete dialog and shows the server's
					// message text.
					if (deleteDeviceDialog != null
							&& deleteDeviceDialog.isShowing()) {
						deleteDeviceDialog.dismiss();
					}
					Toast.makeText(getApplicationContext(), message,
							Toast.LENGTH_SHORT).show();
				}

			} else {
				if (deleteDeviceDialog != null
						&& deleteDeviceDialog.isShowing()) {
					deleteDeviceDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(),
						R.string.internet_connection_failed, Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception pe) {
			pe.printStackTrace();
			Toast.makeText(getApplicationContext(),
					R.string.wrong_response_server, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Handles the PUT response. Because latest_version can come back as the literal string "null",
	 * it is compared to "null" as text. The reported firmware is stored as the current one, and in
	 * that case also as the latest. Then the profile screen opens for btDevice.
	 */
	private void updateDeviceInformationOnDB(String json) {
		Device deviceInstance = Device.getInstance();
		JSONArray array;
		String registration_id;
		String firmware_Version;
		String latest_version;
		JSONObject latestVersion;
		String latestFirmwareVersion;
		String URL_A;
		String URL_B;
		try {
			JSONObject obj = new JSONObject(json);
			JSONObject dataObj = obj.getJSONObject("data");

			registration_id = dataObj.getString("registration_id");
			firmware_Version = dataObj.getString("firmware_version");
			deviceInstance.setFirmWareVersion(firmware_Version);
			if (dataObj.getString("latest_version") == null
					|| dataObj.getString("latest_version").equals("null")) {
				deviceInstance.setLatestFirmwareVersion(firmware_Version);

			} else {
				latest_version = dataObj.getString("latest_version");
				// latest_version is a nested JSON object given as text; its image_url array holds
				// entries with either image_a_url or image_b_url, and each URL found is stored on
				// the Device instance.
				latestVersion = new JSONObject(latest_version);
				latestFirmwareVersion = latestVersion.getString("latest_firmware_version");
				LogUtils.d("acmetech",
						"HomeScreen :-getDataFromJson "
								+ latestFirmwareVersion);
				array = new JSONArray(latestVersion.getString("image_url"));
				deviceInstance.setLatestFirmwareVersion(latestFirmwareVersion);
				for (int i = 0; i < array.length(); i++) {
					JSONObject urlObject = array.getJSONObject(i);
					if (urlObject.has("image_a_url")) {
						URL_A = urlObject.getString("image_a_url");
						deviceInstance.setImageA(URL_A);
						LogUtils.d("acmetech",
								"HomeScreen :- updateDeviceInformationOnDB URL_A "
										+ URL_A);
					} else if (urlObject.has("image_b_url")) {
						URL_B = urlObject.getString("image_b_url");
						deviceInstance.setImageB(URL_B);
						LogUtils.d("acmetech",
								"HomeScreen :-updateDeviceInformationOnDB URL_B "
										+ URL_B);
					}
				}
			}
			// The registration id serves as the BT address key that updateBLDeviceFirmware matches
			// on.
			deviceInstance.setBTAddress(registration_id);
			mBLEDeviceDataSource.updateBLDeviceFirmware(deviceInstance);
			LogUtils.d("acmetech",
					"HomeScreen ::- Device address is :;- "
							+ btDevice.getAddress());
			LogUtils.d("acmetech", "HomeScreen ::- layout clicked");
			// The record is read back after the update, and its profile picks the screen for
			// btDevice, the row bound last.
			Device device = mBLEDeviceDataSource.getBLEDevice(btDevice
					.getAddress());
			if (device != null && btDevice != null) {
				startProfileScreen(btDevice.getAddress(),
						device.getProfile());
			}
		} catch (JSONException e) {
			LogUtils.d("acmetech", "Failed to parse JSON.");
		}
	}

	/**
	 * Replaces the stored location history. deleteLocationHistory runs first, then each entry with
	 * both coordinates present is stored under the id of the current request and the stored user
	 * id.
	 */
	private void getLocationHistory(String json) {
		try {
			if (mBLEDeviceDataSource != null) {
				mBLEDeviceDataSource.deleteLocationHistory();
				LogUtils.d("acmetech", "HomeScreen :- getLocationHistory ");
				int userId = preferences.getInt("id", 0);
				// One DeviceLocation instance is refilled for every entry and passed to
				// addDeviceLocation each time.
				DeviceLocation deviceLocation = DeviceLocation.getInstance();
				JSONObject reply = new JSONObject(json);
				JSONArray data_array = new JSONArray(reply.getString("data"));
				for (int j = 0; j < data_array.length(); j++) {
					JSONObject jobj = data_array.getJSONObject(j);
					// Coordinates that come back as JSON null read as the text null and are
					// skipped; getDouble would throw on them.
					if (!jobj.getString("lattitude").equals("null")
							&& !jobj.getString("longitude")
									.equals("null")) {

						deviceLocation.setDeviceId(bluetoothDevice);
						deviceLocation.setLatitude(jobj
								.getDouble("lattitude"));
						deviceLocation.setLongitutde(jobj
								.getDouble("longitude"));
						deviceLocation.setDate(jobj.getString("updated_at"));
						deviceLocation.setUserId(userId);
						mBLEDeviceDataSource.addDeviceLocation(deviceLocation);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {

	}

	/**
	 * Merges the server device list into the local database. Each entry's settings text is
	 * unescaped and its latest firmware data read. A device already stored is updated, and a new
	 * one is added only when the user has no stored devices. Local devices the server no longer
	 * lists are deleted, then the location-history queue starts.
	 */
	private void getDevicesFromJson(String json) {
		String access_token = preferences.getString("accessToken",
				null);
		int id = preferences.getInt("id", 0);
		String settings = null;

		try {
			LogUtils.d("acmetech",
					"HomeScreen:: json is " + json);
			if (mBLEDeviceDataSource != null && id > 0) {
				List<Device> deviceListFromDb = mBLEDeviceDataSource
						.getAlldeviceForUserId(id);
				JSONObject reply = (JSONObject) new JSONTokener(json)
						.nextValue();
				JSONArray deviceArray = reply.getJSONArray("data");
				// Cleared first so only the ids in this reply count when deciding which local
				// devices to delete.
				registrationId.clear();
				for (int i = 0; i < deviceArray.length(); i++) {
					Device device = Device.getInstance();
					JSONObject jobj = deviceArray.getJSONObject(i);
					if (!registrationId.contains(jobj
							.getString("registration_id"))) {
						registrationId.add(jobj
								.getString("registration_id"));
					}
					settings = jobj.getString("settings");
					LogUtils.d("acmetech",
							"HomeScreen ::- settings " + settings);
					// The steps turn the settings text into its inner JSON members:
					// {"v":"{\"x\":1}"} becomes {"v":{\"x\":1}}, then {"v":{"x":1}} once
					// backslashes go, and substring drops the outer braces, leaving "v":{"x":1}.
					settings = settings.replaceAll("\"\\{", "\\{");
					settings = settings.replaceAll("\\}\"", "\\}");
					settings = settings.replace("\\", "");
					settings = settings.replace("\\", "");
					settings = settings.replaceAll("\\}\"", "\\}");
					LogUtils.d("acmetech",
							"HomeScreen :: gecko settings " + settings);
					// Dropping the first and last character needs at least two characters; a
					// shorter settings value throws and aborts the whole merge through the catch
					// below.
					settings = settings.substring(1, settings.length() - 1);
					LogUtils.d(
							"acmetech",
							"HomeScreen :: remove first and last char "
									+ settings);
					// latest_version must be an object whose image_url array has at least two
					// entries: index 0 is read for image_b_url and index 1 for image_a_url. Fewer
					// entries, or the keys at other indexes, throw and stop the loop.
					JSONObject latestFirmwareObject = jobj.getJSONObject("latest_version");
					JSONArray imgUrlArray = latestFirmwareObject
							.getJSONArray("image_url");
					String latestFirmWareVersion = latestFirmwareObject
							.getString("latest_firmware_version");
					String mReleaseNote = latestFirmwareObject.getString("release_notes");

					LogUtils.d("acmetech", "img-----------" + latestFirmwareObject.getString("latest_firmware_version"));
					LogUtils.d("acmetech", "img-----------" + imgUrlArray.getJSONObject(0).getString("image_b_url"));
					LogUtils.d("acmetech", "img-----------" + imgUrlArray.getJSONObject(1).getString("image_a_url"));

					// Matching is a substring test on the list's toString, so a registration id
					// appearing anywhere in that text counts as already stored.
					if (deviceListFromDb != null
							&& deviceListFromDb.toString().contains(
									jobj.getString("registration_id"))) {
						LogUtils.d("acmetech",
								"HomeScreen:: registartion id is "
										+ jobj.getString("registration_id"));
						LogUtils.d("acmetech",
								"HomeScreen:: list from db "
										+ deviceListFromDb.toString());
						Device deviceDb = mBLEDeviceDataSource
								.getBLEDevice(jobj
										.getString("registration_id"));
						// Battery, TX power and phone alert are copied from the stored record only
						// when it exists and its battery is non-zero.
						if (deviceDb != null && deviceDb.getBattery() != 0) {
							device.setPhoneAlert(deviceDb.getPhoneAlert());
							device.setBattery(deviceDb.getBattery());
							device.setTxPower(deviceDb.getTxPower());
						}
						device.setBTAddress(jobj
								.getString("registration_id"));
						device.setUserName(jobj.getString("name"));
						device.setModel(jobj.getString("model_no"));
						device.setPhoto(jobj.getString("image"));
						if (deviceDb != null) {
							device.setProfile(deviceDb.getProfile());
						}
						device.setFirmWareVersion(jobj.getString("firmware_version"));
						device.setSettings(settings);
						device.setImageA(imgUrlArray.getJSONObject(1).getString("image_a_url"));
						device.setImageB(imgUrlArray.getJSONObject(0).getString("image_b_url"));
						device.setLatestFirmwareVersion(latestFirmWareVersion);
						device.setFirmWareReleaseNote(mReleaseNote);
						mBLEDeviceDataSource.updateBLDevice(device);
					} else {
						// A new device starts with battery 100, TX power -6 and phone alert 0 and
						// takes its profile from the server; addBLEDevice is skipped whenever the
						// user already has a stored device list.
						device.setBTAddress(jobj
								.getString("registration_id"));
						device.setUserName(jobj.getString("name"));
						device.setPhoneAlert(0);
						device.setFirmWareVersion(jobj.getString("firmware_version"));
						device.setHardwareVersion(jobj.getString("hardware_version"));
						device.setModel(jobj.getString("model_no"));
						device.setPhoto(jobj.getString("image"));
						device.setBattery(100);
						device.setTxPower(-6);
						device.setAccessToken(access_token);
						device.setUserId(id);
						device.setProfile(jobj.getString("profile"));
						device.setSettings(settings);
						device.setImageA(imgUrlArray.getJSONObject(1).getString("image_a_url"));
						device.setImageB(imgUrlArray.getJSONObject(0).getString("image_b_url"));
						device.setLatestFirmwareVersion(latestFirmWareVersion);
						device.setFirmWareReleaseNote(mReleaseNote);
						if (mBLEDeviceDataSource.getAlldeviceForUserId(id) == null)
							mBLEDeviceDataSource.addBLEDevice(device);
					}
					// The entry's firmware fills FirmwareVersion only when nothing is stored, so
					// an existing value is never overwritten here.
					if (TextUtils.isEmpty(preferences.getString(
							"FirmwareVersion", ""))) {
						edit.putString("FirmwareVersion", jobj.getString("firmware_version"));
						edit.commit();
					}
				}// for
				LogUtils.d("acmetech",
						"HomeScreen:: registerId list " + registrationId);
				if (registrationId == null) {
					mBLEDeviceDataSource.deleteAll();
					edit.remove("FirmwareVersion");
					edit.commit();
				}
				// Delete devices from the local db that the server no longer
				// lists
				if (deviceListFromDb != null) {
					// A local device counts as matched when any server registration id equals its
					// BT address; unmatched ones are deleted, disconnected and clear the stored
					// firmware version.
					for (int i = 0; i < deviceListFromDb.size(); i++) {
						boolean matched = false;
						for (int j = 0; j < registrationId.size(); j++) {
							if (registrationId.get(j)
									.equals(deviceListFromDb.get(i).getBTAddress())) {
								matched = true;
							}
						}
						if (matched == false) {
							LogUtils.d("acmetech",
									"HomeScreen ::- id to delete is :"
											+ deviceListFromDb.get(i).getBTAddress());
							mBLEDeviceDataSource
									.deleteDevice(deviceListFromDb.get(i).getBTAddress());
							mService.disconnect(deviceListFromDb.get(i).getBTAddress());
							edit.remove("FirmwareVersion");
							edit.commit();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d("acmetech", "Failed to parse JSON.");
		}

		// Runs even when parsing failed, using whatever ids were collected. With an empty queue
		// and ids A and B, both are queued, A is requested at once and removed, and B waits for
		// A's reply in onLoadFinished.
		if (registrationId != null && deviceId != null) {
			for (int p = 0; p < registrationId.size(); p++) {
				deviceId.add(registrationId.get(p));
			}
			if (deviceId != null && deviceId.size() > 0) {
				deviceLostHistory(registrationId.get(0));
				deviceId.remove(0);
			}
		}
	}

	/**
	 * setCancelable(false) leaves the only button as the way out, and that button kills the app
	 * process.
	 */
	private void showDisableBleDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.restart_app))
				.setMessage(getString(R.string.restart_bt_app))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						}).show();
	}

	/**
	 * Removal needs the network: offline shows the Wi-Fi dialog and stops. Confirming moves on to
	 * checkConnectionState; declining hides the delete panel and shows find-me again only if the
	 * tag is connected.
	 */
	private void RemoveDevice(final String device) {
		LogUtils.d("acmetech", "HomeScreen :- RemoveDevice");
		if (InternetStatus.getInstance(mContext).isOnline(mContext)) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.remove_gecko))
					.setMessage(getString(R.string.do_you_want_to_remove_device))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									checkConnectionState(device);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									layoutDelete.setVisibility(View.GONE);
									layoutItem.setVisibility(View.VISIBLE);
									home_delete.setVisibility(View.GONE);
									// The connection check uses btDevice, the row bound last, not
									// the address passed in.
									BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(btDevice.getAddress());
									if (bluetoothAdapter.isEnabled() && mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
										findMe.setVisibility(View.VISIBLE);
									}
								}
							}).show();

		} else {
			alertDialog = new CustomAlertDialog(mContext,
					getResources().getString(R.string.internet_message),
					getResources().getString(R.string.enable_wifi));
			alertDialog.buildCustomAlertDialog();
		}
	}

	/**
	 * A connected tag is deleted at once; otherwise a second confirmation about removing it while
	 * disconnected comes first, and declining restores the row panels.
	 */
	private void checkConnectionState(final String device) {
		LogUtils.d("acmetech", "HomeScreen :- checkConnectionState "
				+ device);
		final BluetoothDevice bluetoothDevice = bluetoothAdapter
				.getRemoteDevice(device);
		if (bluetoothAdapter.isEnabled()
				&& mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
			deleteDevice(device);
		} else {

			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.remove_gecko))
					.setMessage(
							getString(R.string.do_you_want_to_remove_device_on_disconnection))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									deleteDevice(device);
									LogUtils.d("acmetech",
											"HomeScreen :- deleteDevice "
													+ device);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									layoutDelete.setVisibility(View.GONE);
									layoutItem.setVisibility(View.VISIBLE);
									findMe.setVisibility(View.GONE);
									home_delete.setVisibility(View.GONE);
								}
							}).show();
		}

	}

	/**
	 * Shows a cancelable wait dialog, remembers the address for the response handler and sends
	 * DELETE with the id both in the path and in the params. restartLoader discards any earlier
	 * delete loader, so every delete sends its own request.
	 */
	private void deleteDevice(String device) {

		LogUtils.d("acmetech", "HomeScreen :- deleteDevice " + device);
		deleteDeviceDialog = new ProgressDialog(mContext);
		deleteDeviceDialog.setMessage(getResources().getString(
				R.string.deleting_device_wait));
		deleteDeviceDialog.setCancelable(true);
		deleteDeviceDialog.show();
		deleteDevice = device;
		Uri deleteDeviceUri = Uri.parse(ServerApi.DEVICE_DELETE + device
				+ ".json?");

		String token = preferences.getString("accessToken", null);

		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("registration_id", device);
		params.putString("api_key", token);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, deleteDeviceUri);
		args.putParcelable(ARGS_PARAMS, params);
		LogUtils.d("acmetech", "HomeScreen :- deleteDevice URL"
				+ deleteDeviceUri.getQuery());
		getSupportLoaderManager().restartLoader(LOADER_DELETE_DEVICE, args,
				HomeScreen.this);
	}

	/**
	 * Requests the first page of 20 locations for one tag and records its id for
	 * getLocationHistory. restartLoader is used because the same loader id serves each queued
	 * device in turn.
	 */
	private void deviceLostHistory(String device) {
		LogUtils.d("acmetech", "HomeScreen :- deviceLostHistory " + device);
		bluetoothDevice = device;
		Uri locationHistoryUri = Uri.parse(ServerApi.LOCATION_HISTORY + device
				+ "/location_history.json?");

		String token = preferences.getString("accessToken", null);
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("registration_id", device);
		params.putInt("page", 1);
		params.putInt("size", 20);
		params.putString("api_key", token);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, locationHistoryUri);
		args.putParcelable(ARGS_PARAMS, params);
		getSupportLoaderManager().restartLoader(LOADER_LOCATION_HISTORY, args,
				HomeScreen.this);
	}

	/**
	 * Sends a PUT for btDevice with the stored latest firmware as firmware_version; without a
	 * stored record it only shows a toast. The dialog is not cancelable, so it stays until
	 * onLoadFinished dismisses it.
	 */
	protected void deviceUpdate() {
		String latest_firmware = null;
		Device deviceDb = mBLEDeviceDataSource.getBLEDevice(btDevice
				.getAddress());
		if (deviceDb != null) {
			getUserDevicesProgressDialog = new ProgressDialog(mContext);
			getUserDevicesProgressDialog.setMessage(getResources().getString(
					R.string.please_wait));
			getUserDevicesProgressDialog.setCancelable(false);
			getUserDevicesProgressDialog.show();

			latest_firmware = deviceDb.getLatestFirmwareVersion();
			Uri deviceUpdateUri = Uri.parse(ServerApi.DEVICE_UPDATE
					+ btDevice.getAddress() + "/basic.json?");

			String token = preferences.getString("accessToken", null);

			Bundle params = new Bundle();
			params.putString("suppress_response_codes", "0");
			params.putString("firmware_version", latest_firmware);
			params.putString("api_key", token);
			params.putString("app_type", "android");
			LogUtils.d("acmetech", "HomeScreen :- device "
					+ btDevice.getAddress()
					+ " latest firmware " + latest_firmware);
			Bundle args = new Bundle();
			args.putParcelable(ARGS_URI, deviceUpdateUri);
			args.putParcelable(ARGS_PARAMS, params);
			getSupportLoaderManager().initLoader(LOADER_DEVICE_UPDATE, args,
					this);
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.failed_to_read_device_data, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Requests one page of 10 lost/found records; onLoadFinished advances or resets page after
	 * each reply.
	 */
	private void LostFoundDevicesList(int pageNo) {

		Uri lostFoundUri = Uri.parse(ServerApi.DEVICE_LOST_FOUND);

		String token = preferences.getString("accessToken", null);
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putInt("page", pageNo);
		params.putInt("size", 10);
		params.putString("api_key", token);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, lostFoundUri);
		args.putParcelable(ARGS_PARAMS, params);
		getSupportLoaderManager().restartLoader(LOADER_LOST_FOUND, args,
				HomeScreen.this);

	}

	/**
	 * Records that have coordinates and status lost are added to the lost list; status found
	 * removes the tag from the list when present. Other statuses are skipped.
	 */
	private void getLostFoundDevices(String json) {
		String time;
		DeviceLostFound deviceLost = DeviceLostFound.getInstance();
		try {
			JSONObject reply = new JSONObject(json);
			JSONArray data_array = new JSONArray(reply.getString("data"));
			if (data_array.length() > 0) {
				for (int j = 0; j < data_array.length(); j++) {
					JSONObject jobj = data_array.getJSONObject(j);
					// JSON null coordinates come back as the text null, so those records are
					// skipped.
					if (!jobj.getString("lost_lattitude")
							.equals("null")
							&& !jobj.getString("lost_longitude")
									.equals("null")
							&& jobj.getString("lost_lattitude") != null
							&& jobj.getString("lost_longitude") != null) {

						if (jobj.getString("status").equals("lost")) {

							deviceLost.setDeviceId(jobj
									.getString("registration_id"));
							deviceLost.setLostLatitude(jobj
									.getDouble("lost_lattitude"));
							deviceLost.setLostLongitutde(jobj
									.getDouble("lost_longitude"));
							time = jobj.getString("lost_on");
							deviceLost.setLostDate(time);
							mBLEDeviceDataSource.addLostDevice(deviceLost);
						} else if (jobj.getString("status").equals("found")) {
							if (mBLEDeviceDataSource
									.checkDevicePresentInLostDeviceList(jobj
											.getString("registration_id"))) {
								mBLEDeviceDataSource
										.deleteFoundDevice(jobj
												.getString("registration_id"));
							}
						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * isFinishing guards against showing a dialog for an activity that is closing; OK leads to the
	 * logout.
	 */
	public void sessionExpired() {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.tag))
					.setMessage(getString(R.string.session_expired))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									logoutFromAccount();
								}
							}).show();
		}
	}

	/**
	 * Disconnects the last bound tag, stops scanning, clears location history and every
	 * preference, so syncwithserver reads true again on the next login. It then opens Login with
	 * fb_session in a new task.
	 */
	private void logoutFromAccount() {

		if (mService != null && btDevice.getAddress() != null) {
			LogUtils.d("acmetech",
					"!Calling disconnect from HomeScreen logoutFromAccount");
			mService.disconnect(btDevice.getAddress());
		}
		if (mService != null)
			mService.scanLeDevice(false);
		if (mBLEDeviceDataSource != null) {
			mBLEDeviceDataSource.deleteLocationHistory();
		}
		edit = preferences.edit();
		edit.clear();
		edit.commit();

		finish();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fb_session", true);
		Intent i = new Intent(mContext, Login.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * A dslr_camera tag opens ProfileCamera with profile 8; any other tag opens ProfileKey.
	 */
	private void startProfileScreen(String address, String profile) {
		Bundle mBundle = new Bundle();
		mBundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", address);

		Intent intent;

		if ("dslr_camera".equals(profile)) {
			mBundle.putInt("profile", 8);
			intent = new Intent(HomeScreen.this, ProfileCamera.class);
		} else {
			intent = new Intent(HomeScreen.this, ProfileKey.class);
		}
		// finish only marks this activity to close; the intent below still starts normally.
		finish();

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(mBundle);

		startActivity(intent);

	}

	/**
	 * Cancels this app's notification with id 0; called once a deleted tag has been disconnected.
	 */
	public void cancelNotification() {
		((NotificationManager) getApplicationContext().getSystemService(
				Context.NOTIFICATION_SERVICE)).cancel(0);
	}

}

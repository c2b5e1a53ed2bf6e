/*
 * Lets the user rename the stored tag whose address arrives in the "address" extra. onCreate opens
 * the database and loads that Device. A changed name is sent to the server as a PUT through a
 * RESTLoader. On status 200 the new name is written to the local database, and mButtonClicked
 * decides whether the profile screen or the home path follows. A 401 leads through a dialog to a
 * full logout, and other failures still take the home path. That path diverts to Upgrade1 whenever
 * the stored firmware differs from the latest version.
 */
package com.ixritro.gecko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.callera.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeGeckoName extends FragmentActivity implements
		View.OnClickListener, TextWatcher,
		LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, MessageBar.OnMessageClickListener {

	/**
	 * Keys for the URI and the parameter bundle inside the loader args; onCreateLoader builds a
	 * loader only when both are present.
	 */
	private static final String ARGS_URI = "com.connovate.gecko.ARGS_URI";
	private static final String ARGS_PARAMS = "com.connovate.gecko.ARGS_PARAMS";
	private String mAddress;
	private EditText mGeckoName;
	private ImageView mClearName;
	private BLEDeviceDataSource mBLEDeviceDataSource;
	private static final int LOADER_DEVICE_UPDATE = 1;
	private SharedPreferences preferences;
	private SharedPreferences.Editor edit;
	private Device mBleDevice;
	/**
	 * Holds the id of the control that started the server update; after success only
	 * R.id.change_profile leads to the profile screen, and any other value takes the home path.
	 */
	private int mButtonClicked;
	private ProgressBar mProgressBar;
	private TextView mUpdatingServer;
	/**
	 * The two firmware strings are compared in startHomeScreen to choose between HomeScreen and
	 * Upgrade1.
	 */
	private String currentFirmware;
	private String latestFirmware;
	private MessageBar mMessageBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_gecko_name);

		mAddress = getIntent().getStringExtra("address");
		mGeckoName = (EditText) findViewById(R.id.gecko_name);
		mClearName = (ImageView) findViewById(R.id.clear_name);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mUpdatingServer = (TextView) findViewById(R.id.updating_server);

		mGeckoName.addTextChangedListener(this);

		mClearName.setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);

		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		edit = preferences.edit();
		mBLEDeviceDataSource = BLEDeviceDataSource
				.getInstance(getApplicationContext());
		try {
			// When the database cannot be opened, the screen closes before any device lookup
			// happens.
			mBLEDeviceDataSource.open();
		} catch (Exception e) {
			LogUtils.d("connovate", "Unable to open database");
			Toast.makeText(getApplicationContext(),
					R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mBleDevice = mBLEDeviceDataSource.getBLEDevice(mAddress);
		// A tag that is not stored cannot be named either, so the screen closes at once.
		if (mBleDevice == null) {
			finish();
			return;
		}
		mGeckoName.setText(mBleDevice.getUserName());

		if (mBLEDeviceDataSource != null && mBleDevice != null) {
			currentFirmware = mBleDevice.getFirmware();
			latestFirmware = mBleDevice.getLatestFirmwareVersion();
		}

		mGeckoName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// hide virtual keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mGeckoName.getWindowToken(), 0);
				// The keyboard is hidden for every editor action, but only DONE with non-empty
				// text starts an update; unlike the done button, this path does not call
				// validate().
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (!TextUtils.isEmpty(mGeckoName.getText().toString())) {
						mButtonClicked = R.id.done;
						deviceUpdate();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.enter_valid_name, Toast.LENGTH_SHORT)
								.show();
					}
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});

	}

	/**
	 * The back key is swallowed, so the screen is left only through the home, profile or logout
	 * navigation.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onDestroy() {
		// This closes the database that onCreate opened.
		super.onDestroy();
		if (mBLEDeviceDataSource != null) {
			mBLEDeviceDataSource.close();
		}
	}

	private void deviceUpdate() {
		mProgressBar.setVisibility(View.VISIBLE);
		mUpdatingServer.setVisibility(View.VISIBLE);
		// The address is appended to the update endpoint; for example, address "AA:BB" gives
		// DEVICE_UPDATE + "AA:BB/basic.json?".
		Uri deviceUpdateUri = Uri.parse(ServerApi.DEVICE_UPDATE
				+ mAddress + "/basic.json?");
		// The stored access token is sent as api_key; it is null if no token was saved.
		String token = preferences.getString("accessToken", null);
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("name", mGeckoName.getText().toString());
		params.putString("profile", "key_chain");
		params.putString("api_key", token);
		params.putString("app_type", "android");
		LogUtils.d("connovate", "Profilekey :- device " + mAddress);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, deviceUpdateUri);
		args.putParcelable(ARGS_PARAMS, params);
		// restartLoader discards any earlier loader with the same id, so each call issues a fresh
		// request.
		getSupportLoaderManager().restartLoader(LOADER_DEVICE_UPDATE, args,
				this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear_name:
			mGeckoName.setText("");
			break;
		case R.id.change_profile:
			if (!TextUtils.isEmpty(mGeckoName.getText().toString())) {
				// An unchanged name skips the server and opens the profile screen at once.
				if (TextUtils.equals(mGeckoName.getText().toString(),
						mBleDevice.getUserName())) {
					startProfileScreen();
				} else {
					mButtonClicked = R.id.change_profile;
					deviceUpdate();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.enter_valid_name,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.done:
			// The done button needs non-empty text that also passes UserInputValidation.isName
			// before anything happens.
			if (!TextUtils.isEmpty(mGeckoName.getText().toString())
					&& validate(mGeckoName)) {
				if (TextUtils.equals(mGeckoName.getText().toString(),
						mBleDevice.getUserName())) {
					startHomeScreen();
				} else {
					mButtonClicked = R.id.done;
					deviceUpdate();
				}
			}
			break;
		}

	}

	private boolean validate(EditText editText) {
		return UserInputValidation.isName(ChangeGeckoName.this, editText);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The clear icon is visible only while the field holds text.
		if (TextUtils.isEmpty(s)) {
			mClearName.setVisibility(View.INVISIBLE);
		} else {
			mClearName.setVisibility(View.VISIBLE);
		}
	}

	private void startHomeScreen() {
		if (currentFirmware.equals(latestFirmware)) {
			Intent i = new Intent(ChangeGeckoName.this, HomeScreen.class);
			// CLEAR_TASK is set here without NEW_TASK, unlike the Upgrade1 branch.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", mAddress);
			// Upgrade1 receives OTASCREEN 2, profile 1 and HomeScreen true along with the address.
			bundle.putInt("OTASCREEN", 2);
			bundle.putInt("profile", 1);
			bundle.putBoolean("HomeScreen", true);
			Intent i = new Intent(ChangeGeckoName.this, Upgrade1.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(bundle);
			startActivity(i);
			finish();
		}
	}

	private void startProfileScreen() {
		// The activity is finished before the profile chooser is started with the address, profile
		// 1 and changeProfile true.
		finish();
		Bundle bundle = new Bundle();
		bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", mAddress);
		bundle.putInt("profile", 1);
		bundle.putBoolean("changeProfile", true);
		Intent i = new Intent(this, SetupGeckoChooseProfile.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	public void onMessageClick(Parcelable token) {
		// clicks on the MessageBar message are ignored in this activity
	}

	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		RESTLoader loader = null;

		// Returns null when args lack either key, so only deviceUpdate's bundle produces a
		// request.
		if (args != null && args.containsKey(ARGS_URI)
				&& args.containsKey(ARGS_PARAMS)) {
			final Uri action = args.getParcelable(ARGS_URI);
			final Bundle params = args.getParcelable(ARGS_PARAMS);
			loader = new RESTLoader(this, RESTLoader.HTTPVerb.PUT, action, params);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
		// A null body is handled below as a connectivity failure.
		String json = data.getData();
		int id = loader.getId();
		// The loader is released once its result is read, so the next deviceUpdate starts a new
		// one.
		getSupportLoaderManager().destroyLoader(LOADER_DEVICE_UPDATE);
		JSONObject updateObj;
		try {
			LogUtils.d("connovate", " ProfileKey RESULT  " + json);
			if (json != null) {
				updateObj = new JSONObject(json);
				// Status comes from the JSON body; a missing "status" or "message" throws
				// JSONException and takes the connectivity-failure path.
				int status = updateObj.getInt("status");
				String message = updateObj.getString("message");
				if (status == 200) {
					switch (id) {
					case LOADER_DEVICE_UPDATE:
						// The local name changes only after the server reports 200.
						if (mBleDevice != null) {
							mBleDevice.setUserName(mGeckoName.getText()
									.toString());
							mBLEDeviceDataSource.updateBLDevice(mBleDevice);
						}

						if (mButtonClicked == R.id.change_profile) {
							startProfileScreen();
						} else {
							startHomeScreen();
						}
						break;
					}
				} else if (status == 401) {
					sessionExpired();
				} else {
					// For any other status the server message is shown, and the home path follows
					// without saving the name locally.
					mMessageBar.show(message, " X ");
					startHomeScreen();
				}
			} else {
				ToastMessageForInternetConnectivity(
						getString(R.string.title_activity_registration),
						getString(R.string.internet_connection_failed));
				startHomeScreen();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastMessageForInternetConnectivity(
					getString(R.string.title_activity_registration),
					getString(R.string.internet_connection_failed));
			startHomeScreen();
		}
	}

	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {
		// do nothing
	}

	/**
	 * Confirming the dialog is the only way this screen logs out after a 401.
	 */
	public void sessionExpired() {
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

	/**
	 * Closes any open Facebook session, deletes the stored location history and clears all default
	 * preferences, including the token and user id. It then opens Login with fb_session true on a
	 * cleared task.
	 */
	private void logoutFromAccount() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			session.close();
		}

		if (mBLEDeviceDataSource != null) {
			mBLEDeviceDataSource.deleteLocationHistory();
		}

		edit = preferences.edit();
		edit.clear();
		edit.commit();
		finish();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fb_session", true);
		Intent i = new Intent(ChangeGeckoName.this, Login.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);

		startActivity(i);
	}

	/**
	 * Only the message reaches the MessageBar; the title argument is not shown.
	 */
	public void ToastMessageForInternetConnectivity(String title, String message) {
		mMessageBar.show(message, " X ");
	}
}

/*
 * Shows and edits the signed-in user's name and email, loaded from default SharedPreferences in
 * onStart, and sends edits or a notification unregister to the server through RESTLoader requests.
 * onCreate opens the shared device database and binds BluetoothLeService; while bound, the
 * service's scan is paused and it holds this screen's handler, and onDestroy restores both before
 * unbinding. Save, change-password and logout clicks lead into updateUserProfile or
 * unregisterForNotification, which pack a URI and parameters under ARGS_URI and ARGS_PARAMS and
 * restart a loader; onCreateLoader picks PUT or POST by loader id and onLoadFinished dispatches on
 * the JSON status. Logout ends in logoutFromAccount, which wipes stored data and opens Login in a
 * new task.
 */
package com.ixritro.gecko;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.callera.util.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class UserProfile extends FragmentActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>,
		MessageBar.OnMessageClickListener {

	private LinearLayout user_profile_back;
	private TextView user_profile_change_pwd, user_profile_txt_back,
			user_profile_logout, user_profile_save;
	private EditText user_profile_email_id, user_profile_name;
	private Context context;
	private ProgressDialog userProfileDialog;
	private TextView user_profile_about, user_profile_help;

	/**
	 * Bundle keys that carry the request URI and parameters from the request builders to
	 * onCreateLoader; both must be present or no loader is created.
	 */
	private final static String ARGS_URI = "com.ixritro.gecko.ARGS_URI";
	private final static String ARGS_PARAMS = "com.ixritro.gecko.ARGS_PARAMS";

	/**
	 * Loader ids: onCreateLoader maps 1 to a PUT and 2 to a POST, and onLoadFinished branches on
	 * them, so they must stay distinct within this activity's loader manager.
	 */
	private final static int LOADER_USER_PROFILE_UPDATE = 1;
	private final static int LOADER_UNREGISTER_NOTIFICATIONS = 2;

	/**
	 * Static fields shared by every instance; preferences is assigned in onStart, so the watchers
	 * and click handlers that read it depend on onStart having run.
	 */
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor edit;
	private static BLEDeviceDataSource blueToothDataSource;

	private ActivityManager aManager;
	private Dialog alert;
	private AlertDialog.Builder alertDialogBuilder;

	private MessageBar mMessageBar;
	private Handler handler = new Handler();
	/**
	 * Set in onServiceConnected and cleared on disconnect or logout; while null, no service calls
	 * are made.
	 */
	private BluetoothLeService mService = null;
	private String device = null;
	/**
	 * True when the save button started the update, so onLoadFinished stays on this screen; false
	 * when the update came from the change-password dialog, so success continues to
	 * ChangePassword.
	 */
	private boolean saveClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		context = this;

		// The address extra is passed on to ChangePassword and used by logoutFromAccount to
		// disconnect; it stays null when the activity starts without extras.
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");
			LogUtils.d("connovate", "UserProfile :- device " + device);
		}

		aManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		user_profile_back = (LinearLayout) findViewById(R.id.user_profile_back);
		user_profile_change_pwd = (TextView) findViewById(R.id.user_profile_change_pwd);
		user_profile_txt_back = (TextView) findViewById(R.id.user_profile_txt_back);
		user_profile_logout = (TextView) findViewById(R.id.user_profile_logout);
		user_profile_email_id = (EditText) findViewById(R.id.user_profile_email);
		user_profile_name = (EditText) findViewById(R.id.user_profile_name);
		user_profile_save = (TextView) findViewById(R.id.user_profile_save);
		user_profile_about = (TextView) findViewById(R.id.user_profile_about);
		user_profile_help = (TextView) findViewById(R.id.user_profile_help);

		user_profile_back.setOnClickListener(this);
		user_profile_change_pwd.setOnClickListener(this);
		user_profile_txt_back.setOnClickListener(this);
		user_profile_logout.setOnClickListener(this);
		user_profile_save.setOnClickListener(this);
		user_profile_about.setOnClickListener(this);
		user_profile_help.setOnClickListener(this);
		findViewById(R.id.user_profile_change_pwd_img)
				.setOnClickListener(this);

		user_profile_email_id.addTextChangedListener(emailTextWatcher);
		user_profile_name.addTextChangedListener(nameTextWatcher);

		blueToothDataSource = BLEDeviceDataSource
				.getInstance(getApplicationContext());

		// On failure a toast is shown and finish() is requested, but finish() does not return from
		// onCreate, so the service binding below still happens.
		try {
			blueToothDataSource.open();
		} catch (SQLException e) {
			LogUtils.d("connovate", "Unable to open database");
			Toast.makeText(context, R.string.unable_to_open_database,
					Toast.LENGTH_LONG).show();
			finish();
		}

		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; mService is only set later in
		// onServiceConnected, so nothing in onCreate can use it yet.
		bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);

		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);

	}

	@Override
	protected void onStart() {

		super.onStart();
		// Preferences are re-read on each start; setText fires the watchers, which compare against
		// the same stored values, so restoring unchanged text does not reveal the save button.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String name = preferences.getString("name", null);
		String email = preferences.getString("email", null);

		// Missing or empty stored values leave the field untouched.
		if (!TextUtils.isEmpty(name)) {
			user_profile_name.setText(name);
		}

		if (!TextUtils.isEmpty(email)) {
			user_profile_email_id.setText(email);
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Scanning was paused on connect; it is resumed here before unbinding so leaving this
		// screen restores background scanning, unless a logout has stopped the service.
		if (mService != null) {
			mService.clearUserProfileHandler();
			mService.scanLeDevice(true);
		}

		if (blueToothDataSource != null) {
			blueToothDataSource.close();
		}

		unbindService(mServiceConnection);

	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast works because the service returns its LocalBinder in-process; scanning
			// stays paused and the handler registered for as long as this screen is bound.
			mService = ((BluetoothLeService.LocalBinder) service).getService();
			if (mService != null) {
				mService.scanLeDevice(false);
				mService.setUserProfileHandler(handler);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;

		}
	};

	public void onClick(View view) {

		switch (view.getId()) {
		// The arrow clears the whole task before opening HomeScreen, whereas the text back below
		// uses CLEAR_TOP, which only removes activities above an existing HomeScreen.
		case R.id.user_profile_back:
			Intent i = new Intent(context, HomeScreen.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;
		case R.id.user_profile_txt_back:
			Intent homeIntent = new Intent(context, HomeScreen.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
			finish();
			break;
		case R.id.user_profile_save:

			// Invalid input sends nothing and leaves saveClicked unchanged.
			if (validate()) {

				// The keyboard is hidden before the progress dialog from updateUserProfile
				// appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(user_profile_name.getWindowToken(),
						0);

				saveClicked = true;
				updateUserProfile();
			}

			break;
		case R.id.user_profile_change_pwd:
			changePassword();
			break;

		case R.id.user_profile_change_pwd_img:
			changePassword();
			break;

		case R.id.user_profile_logout:
			// Online, the server is asked to stop notifications and logout follows in
			// onLoadFinished; offline, the local logout runs at once.
			if (InternetStatus.getInstance(context).isOnline(context)) {
				unregisterForNotification();
			} else {
				logoutFromAccount();
			}
			break;

		case R.id.user_profile_about:
			Toast.makeText(
					context,
					"App Name: " + getString(R.string.app_name) + " \n"
							+ " App version: "
							+ getString(R.string.app_version),
					Toast.LENGTH_LONG).show();
			break;

		case R.id.user_profile_help:
			String url = "https://helpdesk.example/hc/en-us";
			// Opens the help page in whichever app handles ACTION_VIEW for that URI.
			Intent intentHelp = new Intent(Intent.ACTION_VIEW);
			intentHelp.setData(Uri.parse(url));
			startActivity(intentHelp);
			break;
		}

	}

	/**
	 * Empties stored data through the data source, then clears default preferences; commit writes
	 * synchronously, so the cleared state is saved before Login starts.
	 */
	private void clearApplicationData() {
		blueToothDataSource.clearAllData();

		edit = preferences.edit();
		edit.clear();
		edit.commit();

	}

	/**
	 * On API 18 and below deletes each entry of the app's data directory (the cache directory's
	 * parent) except lib; on newer versions ActivityManager.clearApplicationUserData wipes the
	 * app's data instead.
	 */
	private void clearAppData() {

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			File cache = getCacheDir();
			File appDir = new File(cache.getParent());
			if (appDir.exists()) {
				String[] children = appDir.list();
				for (String s : children) {
					if (!s.equals("lib")) {
						deleteDir(new File(appDir, s));
						LogUtils.d(
								"TAG",
								"**************** File /data/data/APP_PACKAGE/"
										+ s + " DELETED *******************");
					}
				}
			}
		} else {
			aManager.clearApplicationUserData();
		}

	}

	/**
	 * Depth-first delete: children go first because File.delete fails on a non-empty directory,
	 * and the first child that fails stops the walk with false. For dir holding a/b.txt the order
	 * is b.txt, a, dir.
	 */
	private boolean deleteDir(File dir) {

		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	private void changePassword() {

		edit = preferences.edit();
		String name = preferences.getString("name", null);
		String email = preferences.getString("email", null);
		// Unchanged fields lead straight to ChangePassword; edited fields first offer to save
		// them, and a Yes then continues there through onLoadFinished with saveClicked set false.
		if (name.equals(user_profile_name.getText().toString())
				&& email.equals(user_profile_email_id.getText().toString())) {
			 // The address is added only when known, so ChangePassword receives no address key
			 // otherwise.
			 Bundle mBundle = new Bundle();
			 if (device != null) {
			 mBundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
			 }
			 finish();
			 Intent i = new Intent(context, ChangePassword.class);
			 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 i.putExtras(mBundle);
			 startActivity(i);
		} else {
			// An invalid edit neither prompts nor navigates; the Yes handler validates again
			// before sending.
			if (validate()) {
				alertDialogBuilder = new AlertDialog.Builder(context);
				alertDialogBuilder
						.setMessage(R.string.save_changes)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										if (validate()) {

											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(
													user_profile_name
															.getWindowToken(), 0);

											// False makes a successful save in onLoadFinished
											// continue to ChangePassword.
											saveClicked = false;
											updateUserProfile();
										}

									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// No discards the edits and goes straight to
										// ChangePassword without saving.
										Bundle mBundle = new Bundle();
										if (device != null) {
											mBundle.putString(
													"com.ixritro.gecko.EXTRA_ADDRESS",
													device);
										}
										finish();
										Intent i = new Intent(context,
												ChangePassword.class);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										i.putExtras(mBundle);
										startActivity(i);

									}
								});
				alert = alertDialogBuilder.create();
				alert.show();
			}
		}
	}

	private boolean validate() {
		// Both validators run before the results are combined, so the name is checked even when
		// the email fails.
		boolean isValidEmail = UserInputValidation.isEmailAddress(context,
				(EditText) findViewById(R.id.user_profile_email));
		boolean isValidName = UserInputValidation.isUserName(context,
				(EditText) findViewById(R.id.user_profile_name));

		return isValidEmail && isValidName;
	}

	private TextWatcher emailTextWatcher = new TextWatcher() {

		// Shows save once the email differs from the stored one; nothing hides it again, so typing
		// back to the stored value leaves save visible.
		public void afterTextChanged(Editable s) {

			LogUtils.d("connovate",
					"UserProfile :- emailTextWatcher " + s.toString());

			String email = preferences.getString("email", null);

			if (!email.equals(s.toString())) {
				user_profile_save.setVisibility(View.VISIBLE);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	private TextWatcher nameTextWatcher = new TextWatcher() {

		// Same rule as the email watcher, applied to the stored name.
		public void afterTextChanged(Editable s) {

			String name = preferences.getString("name", null);

			if (!name.equals(s.toString())) {
				user_profile_save.setVisibility(View.VISIBLE);
			}

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	private void updateUserProfile() {

		// The dialog cannot be cancelled and stays until onLoadFinished dismisses it.
		userProfileDialog = new ProgressDialog(context);
		userProfileDialog.setMessage(getResources().getString(
				R.string.please_wait));
		userProfileDialog.setCancelable(false);
		userProfileDialog.show();

		Uri uri = Uri.parse(ServerApi.EDIT_USER_PROFILE);

		String access_token = preferences.getString("accessToken", null);

		String s = user_profile_name.getText().toString();

		// The UTF-8 round trip only feeds a debug log; new String(bytes) decodes with the platform
		// default charset, and the request uses the raw field text.
		try {
			byte[] utf8Bytes = s.getBytes("UTF-8");
			String roundTrip = new String(utf8Bytes);
			LogUtils.d("connovate", "UserProfile :- updateUserProfile " + roundTrip);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		// Sent fields: suppress_response_codes "0", name, email, and api_key holding the stored
		// access token, or null if none is stored.
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("name", ((EditText) findViewById(R.id.user_profile_name))
				.getText().toString());
		params.putString("email",
				((EditText) findViewById(R.id.user_profile_email)).getText()
						.toString());
		params.putString("api_key", access_token);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, uri);
		args.putParcelable(ARGS_PARAMS, params);

		// restartLoader, not initLoader, so each save sends a new request even if a loader with
		// this id already holds a result.
		getSupportLoaderManager().restartLoader(LOADER_USER_PROFILE_UPDATE,
				args, this);

	}

	private void unregisterForNotification() {

		userProfileDialog = new ProgressDialog(context);
		userProfileDialog.setMessage(getResources().getString(
				R.string.please_wait));
		userProfileDialog.setCancelable(false);
		userProfileDialog.show();

		String access_token = preferences.getString("accessToken", null);
		// app_id defaults to 0 when never stored; it goes both into the path and into the id
		// parameter.
		int app_id = preferences.getInt("app_id", 0);

		// For app_id 42 the URI is UNREGISTER_APP_NOTIFICATION followed by
		// "42/unregister_notifications.json?".
		Uri uri = Uri.parse(ServerApi.UNREGISTER_APP_NOTIFICATION + app_id
				+ "/unregister_notifications.json?");

		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putInt("id", app_id);
		params.putString("api_key", access_token);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, uri);
		args.putParcelable(ARGS_PARAMS, params);
		LogUtils.d("connovate", "UserProfile ::- app_id " + app_id);

		getSupportLoaderManager().restartLoader(
				LOADER_UNREGISTER_NOTIFICATIONS, args, this);
	}

	/**
	 * Returns null when args lack either key or the id is unknown; the two known ids give a PUT
	 * for profile edits and a POST for unregistering.
	 */
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		Uri action;
		Bundle params;

		if (args != null && args.containsKey(ARGS_URI)
				&& args.containsKey(ARGS_PARAMS)) {
			action = args.getParcelable(ARGS_URI);
			params = args.getParcelable(ARGS_PARAMS);
		} else {
			return null;
		}

		switch (id) {
		case LOADER_USER_PROFILE_UPDATE:
			return new RESTLoader(context, RESTLoader.HTTPVerb.PUT, action, params);

		case LOADER_UNREGISTER_NOTIFICATIONS:
			return new RESTLoader(context, RESTLoader.HTTPVerb.POST, action, params);
		}

		return null;
	}

	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {

		String jsonStr = data.getData();
		JSONObject jsonObject;
		int loaderId = loader.getId();
		int status;

		// The progress dialog is dismissed before any branch, so no outcome leaves it showing.
		if (userProfileDialog != null && userProfileDialog.isShowing()) {
			userProfileDialog.dismiss();
		}

		LogUtils.d("connovate", "UserProfile ::- RESULT" + jsonStr);

		try {
			// A null body counts as a network failure: a profile update only reports it, while
			// unregister logs out anyway before the report.
			if (null == jsonStr) {

				switch (loaderId) {

				case LOADER_USER_PROFILE_UPDATE:

					break;

				case LOADER_UNREGISTER_NOTIFICATIONS:
					getSupportLoaderManager().destroyLoader(
							LOADER_UNREGISTER_NOTIFICATIONS);
					logoutFromAccount();
					break;

				default:
					break;

				}

				ToastMessageForNetConnectivity(getString(R.string.user_profile),
						getString(R.string.internet_connection_failed));

				// Both loaders are destroyed whichever one ran, so neither keeps the failed
				// result.
				getSupportLoaderManager().destroyLoader(
						LOADER_USER_PROFILE_UPDATE);

				getSupportLoaderManager().destroyLoader(
						LOADER_UNREGISTER_NOTIFICATIONS);

			} else {

				// The body must be a JSON object with an integer status and a string message; a
				// missing field throws JSONException, and a non-object body fails the cast and
				// reaches the general catch.
				jsonObject = (JSONObject) new JSONTokener(jsonStr).nextValue();

				status = jsonObject.getInt("status");
				String message = jsonObject.getString("message");

				// 200 is success for either loader; 401 means an expired session; 404 and 402 are
				// handled only for unregister, so for an update they do nothing; any other status
				// shows the server's message.
				if (status == 200) {

					switch (loaderId) {
					case LOADER_USER_PROFILE_UPDATE:

						// The server's returned name and email, not the typed text, are stored in
						// preferences, the User singleton and the database.
						JSONObject dataObj = jsonObject.getJSONObject("data");
						String name = dataObj.getString("name");
						String email = dataObj.getString("email");

						// These conversions only feed debug logs.
						byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));

						LogUtils.d("connovate", "UserProfile :- str " + nameBytes);

						byte[] utf8Bytes;
						String roundTrip;
						utf8Bytes = name.getBytes("UTF-8");
						roundTrip = new String(utf8Bytes, "UTF-8");

						LogUtils.d("connovate",
								"UserProfile :- roundTrip " + roundTrip);

						edit = preferences.edit();
						edit.putString("name", name);
						edit.putString("email", email);
						edit.commit();

						User user = User.getInstance();
						user.setUserName(name);
						user.setEmail(email);
						blueToothDataSource.updateUser(user);

						if (!saveClicked) {
							Bundle mBundle = new Bundle();
							if (device != null) {
								mBundle.putString(
										"com.ixritro.gecko.EXTRA_ADDRESS",
										device);
							}

							finish();
							Intent i = new Intent(context, ChangePassword.class);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtras(mBundle);
							startActivity(i);
						}
						// Reset so the next result continues to ChangePassword unless save is
						// clicked again.
						saveClicked = false;
						// The message bar is shown even after finish() in the change-password
						// case.
						mMessageBar.show(
								getString(R.string.user_data_updated_successfully),
								" X ");

						getSupportLoaderManager().destroyLoader(
								LOADER_USER_PROFILE_UPDATE);

						break;

					case LOADER_UNREGISTER_NOTIFICATIONS:

						getSupportLoaderManager().destroyLoader(
								LOADER_UNREGISTER_NOTIFICATIONS);
						logoutFromAccount();
						break;

					}
				} else if (status == 401) {

					// A profile update asks the user to confirm in a dialog before logging out;
					// unregister logs out directly.
					switch (loaderId) {
					case LOADER_USER_PROFILE_UPDATE:
						sessionExpired();
						break;

					case LOADER_UNREGISTER_NOTIFICATIONS:
						logoutFromAccount();
						break;
					}

				} else if (status == 404) {

					switch (loaderId) {

					case LOADER_UNREGISTER_NOTIFICATIONS:
						getSupportLoaderManager().destroyLoader(
								LOADER_UNREGISTER_NOTIFICATIONS);
						logoutFromAccount();
						break;

					}

				} else if (status == 402) {

					switch (loaderId) {

					case LOADER_UNREGISTER_NOTIFICATIONS:
						getSupportLoaderManager().destroyLoader(
								LOADER_UNREGISTER_NOTIFICATIONS);
						logoutFromAccount();
						break;

					}
				} else {
					
					ToastMessageForNetConnectivity(getString(R.string.user_profile), message);

				}

			}

		} catch (JSONException e) {

			// JSON errors destroy only the loader that produced them, and for unregister still log
			// out.
			e.printStackTrace();
			getSupportLoaderManager().destroyLoader(loaderId);
			ToastMessageForNetConnectivity(getString(R.string.user_profile),
					getString(R.string.internet_connection_failed));
			if (loaderId == LOADER_UNREGISTER_NOTIFICATIONS)
				logoutFromAccount();
		} catch (Exception e) {
			// Any other exception, such as a failed cast, is only printed; the dialog was already
			// dismissed.
			e.printStackTrace();

		}

	}

	public void onLoaderReset(Loader<RESTLoader.RESTResponse> restResponseLoader) {

	}

	@Override
	public void onBackPressed() {

		// super finishes this activity first, then HomeScreen opens in a cleared task like the
		// back arrow.
		super.onBackPressed();

		Intent i = new Intent(context, HomeScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	public void ToastMessageForNetConnectivity(String title, String message) {

		// The title argument is not used; only the message is shown.
		mMessageBar.show(message, " X ");

	}

	@Override
	public void onMessageClick(Parcelable token) {
	}

	/**
	 * Encodes s as UTF-8 and reads those bytes back as ISO-8859-1, one char per byte: "é" (bytes
	 * C3 A9) becomes the two-char string "Ã©". Returns null only if UTF-8 is unsupported.
	 */
	public static String convertToUTF8(String s) {
		try {
			return new String(s.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public void sessionExpired() {
		// OK dismisses the dialog and runs the full logout.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.tag))
				.setMessage(getString(R.string.session_expired))
				.setPositiveButton(getString(R.string.ok),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								logoutFromAccount();
							}
						}).show();
	}

	/**
	 * Order: close the Session, disconnect the bound device, delete location history, clear
	 * preferences and stored data, stop the service, then finish and open Login with fb_session
	 * true in a new cleared task.
	 */
	private void logoutFromAccount() {

		Session session = Session.getActiveSession();
		// Only an open session is closed, and its cached token is cleared first.
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			session.close();
		}

		// Disconnect needs both a bound service and a known address; otherwise it is skipped.
		if (mService != null && device != null) {
			LogUtils.d("connovate",
					"!Calling disconnect from UserProfile logoutFromAccount");
			mService.disconnect(device);
		}
		if (blueToothDataSource != null) {
			blueToothDataSource.deleteLocationHistory();
		}
		edit = preferences.edit();
		edit.clear();
		edit.commit();

		clearApplicationData();

		if (mService != null) {
			mService.scanLeDevice(false);
			mService.clearUserProfileHandler();
			mService.stop();
			// The stopped service is not used again, so onDestroy does not restart its scan.
			mService = null;
		}

		
		finish();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fb_session", true);
		Intent i = new Intent(context, Login.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		startActivity(i);

	}

}

/*
 * Sign-in screen that logs a user in with email and password or with a Facebook session, then
 * chains server calls until it opens the home screen. When the BLE service connects, the activity
 * stops scanning, opens the device database and wipes the database and the default shared
 * preferences. Every server call builds a Bundle holding a URI and form parameters, and
 * onCreateLoader turns it into a POST RESTLoader; onLoadFinished then dispatches on the loader id.
 * A successful login stores the token and user, starts app registration, reads back the app id,
 * starts GCM registration in the background and opens HomeScreen. The static preferences and
 * editor are assigned in onStart, and every later step writes through them.
 */
package com.ixritro.gecko;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.callera.util.LogUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as its own click listener, as the callbacks for all four REST loaders, and as the listener
 * for MessageBar clicks.
 */
public class Login extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, MessageBar.OnMessageClickListener {

	private BluetoothAdapter mBtAdapter;
	private CustomAlertDialog alertDialog;
	private BluetoothManager mBluetoothManager;
	private BluetoothLeService mService = null;
	/**
	 * Static, so the nested callbacks and the next activity instance share it. It is set and
	 * opened when the service connects and closed in onDestroy, and it stays null until the
	 * service connects.
	 */
	private static BLEDeviceDataSource mBLEDeviceDataSource;
	/**
	 * Static progress dialog shown while a login chain runs. It is dismissed on each failure path
	 * and when the home screen starts.
	 */
	private static ProgressDialog userLoginProgressDialog;
	/**
	 * Editor that every step writes through and commits. It is reassigned before clears so that a
	 * fresh editor is used.
	 */
	private static SharedPreferences.Editor edit;
	/**
	 * Default shared preferences, assigned in onStart. clearApplicationData and every request
	 * builder read it, so they depend on onStart having run.
	 */
	private static SharedPreferences preferences;
	private Context context;
	private Dialog dialog;
	private Button sign_in;
	private EditText email;
	private EditText password;
	private TextView forgot_password;
	private TextView create_new_account;
	private ImageView signin_fb;
	/**
	 * Read from the launch intent extras. When true, onStart closes the Facebook session and
	 * clears its token.
	 */
	private boolean fb_session;
	private TextView mloginDisclaimer;

	private MessageBar mMessageBar;
	/**
	 * Bundle keys for loader arguments. onCreateLoader builds nothing unless both keys are
	 * present.
	 */
	private static final String ARGS_URI = "com.connovate.ble.gecko.ARGS_URI";
	private static final String ARGS_PARAMS = "com.connovate.ble.gecko.ARGS_PARAMS";

	/**
	 * Loader ids. onLoadFinished uses them to decide which step of the chain a response belongs
	 * to.
	 */
	private static final int LOADER_LOGIN = 0;
	private static final int LOADER_REGISTER_APP = 1;
	private static final int LOADER_REGISTER_NOTIFICATION = 2;
	private static final int LOADER_LOGIN_WITH_FACEBOOK = 3;

	/**
	 * Registered on the active Facebook session in onCreate and onStart, and removed in onDestroy
	 * and onBackPressed.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Assigned in onStart and read by the background task in register().
	 */
	static GoogleCloudMessaging gcm;
	/**
	 * Written by the register() background thread once GCM returns a registration id.
	 */
	private String app_token = null;

	/**
	 * Passed to the BLE service as its login handler when the service connects, and detached from
	 * it in onDestroy.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
		};
	};

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Runs once the bindService call from onCreate completes. It stops scanning and the
		// service's own work before the local data is wiped.
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
			if (mService != null) {
				mService.scanLeDevice(false);
				mService.setLoginHandler(handler);
				mService.stop();
			}

			// Opens the singleton device database. If opening throws, the activity shows an error
			// and finishes, but clearApplicationData below still runs.
			mBLEDeviceDataSource = BLEDeviceDataSource
					.getInstance(getApplicationContext());
			try {
				mBLEDeviceDataSource.open();
			} catch (Exception e) {
				LogUtils.d("connovate", "Unable to open database");
				Toast.makeText(context, R.string.unable_to_open_database,
						Toast.LENGTH_LONG).show();
				finish();

			}
			// Wipes the whole database and every default preference, so each visit to this screen
			// starts with no stored user, token or app token.
			clearApplicationData();
		}

		// Clearing the reference makes onDestroy skip clearLoginHandler once the service has gone.
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};

	/**
	 * Sets up the views, binds the BLE service and prepares the Facebook session. It reads the
	 * fb_session extra last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		LogUtils.d("connovate", "Login :- onCreate");
		context = this;

		/*----get system service and initiate bluetooth adapter----*/
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Adapter taken from the system Bluetooth manager.
		mBtAdapter = mBluetoothManager.getAdapter();

		/*----get widget ids----*/
		forgot_password = (TextView) findViewById(R.id.forgot_password);
		sign_in = (Button) findViewById(R.id.user_sign_in);
		create_new_account = (TextView) findViewById(R.id.create_new_account);
		email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.login_password);
		signin_fb = (ImageView) findViewById(R.id.signin_fb);
		mloginDisclaimer = (TextView) findViewById(R.id.login_disclaimer);

		mloginDisclaimer.setOnClickListener(this);
		forgot_password.setOnClickListener(this);
		sign_in.setOnClickListener(this);
		signin_fb.setOnClickListener(this);
		create_new_account.setOnClickListener(this);

		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The connection callback above
		// arrives later, not during onCreate.
		Intent bindIntent = new Intent(this, BluetoothLeService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

		// Warns when offline at startup but keeps building the screen, so the user can retry once
		// connected.
		if (!(InternetStatus.getInstance(context).isOnline(context))) {
			alertDialog = new CustomAlertDialog(context, getResources()
					.getString(R.string.internet_message), getResources()
					.getString(R.string.enable_wifi));
			alertDialog
					.buildCustomAlertDialog();
		}

		/* login to server after password is entered */
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Hides the keyboard for any editor action, but logs in only on IME_ACTION_GO.
			// Returning false lets the default action handling continue.
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				if (actionId == EditorInfo.IME_ACTION_GO) {
					LoginRegisteredUser();
				}
				return false;
			}
		});

		// Reuses an existing active session. Otherwise it restores one from saved state, falling
		// back to a new session, and makes it active.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback,
						savedInstanceState);
			}

			if (session == null) {
				session = new Session(context);
			}

			Session.setActiveSession(session);
			// A session with a cached token (CREATED_TOKEN_LOADED) is opened without UI, so
			// statusCallback can start the Facebook login path on its own.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			}
		}

		// getExtras() returns null when the intent carries no extras, so the launching code must
		// always supply the fb_session flag.
		Intent i = getIntent();
		fb_session = i.getExtras().getBoolean("fb_session");
		LogUtils.d("connovate", "Login :- fb_session " + fb_session);
	}

	/**
	 * Assigns the preferences, editor and GCM instance that every later step uses. It then
	 * attaches the Facebook callback and logs out if the launch requested it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		gcm = GoogleCloudMessaging.getInstance(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		edit = preferences.edit();
		LogUtils.d("connovate", "Login :- onStart");
		// Assumes onCreate has already set an active session.
		Session.getActiveSession().addCallback(statusCallback);

		if (fb_session == true) {
			Logout();
		}

	}

	/**
	 * Teardown order: detach the Facebook callback before closing the session and clearing its
	 * token, detach the service handler, dismiss dialogs, close the database, then unbind.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.d("connovate", "Login :- onDestroy");

		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}

		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}

		if (mService != null)
			mService.clearLoginHandler();
		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		if (dialog != null) {
			dialog.dismiss();
		}

		if (userLoginProgressDialog != null
				&& userLoginProgressDialog.isShowing())
			userLoginProgressDialog.dismiss();

		if (mBLEDeviceDataSource != null)
			mBLEDeviceDataSource.close();

		unbindService(mServiceConnection);
	}

	/**
	 * A token stored without a GCM app token means the login chain did not finish. Example: login
	 * returned 200 but register() had not stored app_token yet, so every preference is cleared.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}

		String token = preferences.getString("accessToken", null);
		String app_token = preferences.getString("app_token", null);
		if (token != null && app_token == null) {
			edit = preferences.edit();
			edit.clear();
			edit.commit();
		}
	}

	/**
	 * Closes the active session and clears its cached token. It relies on an active session
	 * existing.
	 */
	private void Logout() {
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {

			/* close the session */
			Session.getActiveSession().close();
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Dispatches on the clicked view id to start Facebook login, password login, account recovery,
	 * registration or the disclaimer page.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.signin_fb:
			Session session = Session.getActiveSession();

			/*
			 * if session is closed then start new session otherwise check for
			 * existing session
			 */
			if (!session.isOpened() && !session.isClosed()) {

				/* start Facebook Login */
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback)
						.setPermissions(
								Arrays.asList("email", "basic_info",
										"user_about_me", "user_hometown",
										"user_birthday", "user_location")));
			} else {
				// statusCallback receives the result of either open call.
				Session.openActiveSession(this, true, statusCallback);
			}

			break;

		// Hides the keyboard, then runs the same login path as the GO editor action.
		case R.id.user_sign_in:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
			LoginRegisteredUser();
			break;

		// Moves to password recovery and finishes this activity, so back does not return here.
		case R.id.forgot_password:
			Intent i = new Intent(context, ForgotPassword.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			break;

		// Moves to registration and finishes this activity.
		case R.id.create_new_account:

			Intent j = new Intent(context, Registration1.class);
			startActivity(j);
			finish();

			break;

		// Opens the privacy policy page in a browser through ACTION_VIEW.
		case R.id.login_disclaimer:

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.iubenda.com/privacy-policy/536323"));

			startActivity(browserIntent);

			break;

		}

	}

	/**
	 * Sends nothing unless both fields validate. When online it shows the blocking progress dialog
	 * before starting the login loader; when offline it shows the alert instead.
	 */
	private void LoginRegisteredUser() {
		if (validate()) {
			/*
			 * check for internet, and send login details to server to get all
			 * devices Name on server and alert dialog is displayed on the
			 * screen
			 */
			if (InternetStatus.getInstance(context).isOnline(context)) {
				userLoginProgressDialog = new ProgressDialog(context);
				userLoginProgressDialog.setMessage(getResources().getString(
						R.string.please_wait));
				userLoginProgressDialog.setCancelable(false);
				userLoginProgressDialog.show();

				getDataFromServer();

			} else {
				alertDialog = new CustomAlertDialog(context, getResources()
						.getString(R.string.internet_message), getResources()
						.getString(R.string.tag));
				alertDialog
						.buildCustomAlertDialog();
			}
		} else {
			LogUtils.d("USER LOGIN PAGE", "NO VALID INPUT");
		}
	}

	/**
	 * Returns null unless args holds both keys. All four ids build the same POST RESTLoader and
	 * differ only in the URI and parameters their callers put in args.
	 */
	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		if (args != null && args.containsKey(ARGS_URI)
				&& args.containsKey(ARGS_PARAMS)) {
			Uri action = args.getParcelable(ARGS_URI);
			Bundle params = args.getParcelable(ARGS_PARAMS);
			// Starting REST requests for each time Loader needed.
			switch (id) {
			case LOADER_LOGIN:
				return new RESTLoader(context, RESTLoader.HTTPVerb.POST, action,
						params);
			case LOADER_REGISTER_APP:
				return new RESTLoader(context, RESTLoader.HTTPVerb.POST, action,
						params);

			case LOADER_REGISTER_NOTIFICATION:
				return new RESTLoader(context, RESTLoader.HTTPVerb.POST, action,
						params);

			case LOADER_LOGIN_WITH_FACEBOOK:
				return new RESTLoader(context, RESTLoader.HTTPVerb.POST, action,
						params);
			default:
				break;
			}
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
		// The response must be a JSON object with an int "status" and a string "message"; any
		// other body closes the progress dialog and shows the connection failure. A null or empty
		// body is treated as a network failure, and every login loader is destroyed.
		String json = data.getData();
		int id = loader.getId();

		try {
			LogUtils.d("connovate", " UserLoginPage RESULT for loader " + id);

			if (json != null && !json.isEmpty()) {
				JSONObject loginobj = new JSONObject(json);
				int status = loginobj.getInt("status");
				String message = loginobj.getString("message");

				// A 200 advances the chain: a login response goes to getDataFromJson, a
				// register-app response to GetRegisteredData, and a notification response to the
				// home screen.
				if (status == 200) {
					switch (id) {
					case LOADER_LOGIN:
						getDataFromJson(json);
						getSupportLoaderManager().destroyLoader(
								LOADER_LOGIN);
						break;

					case LOADER_REGISTER_APP:
						GetRegisteredData(json);
						getSupportLoaderManager().destroyLoader(
								LOADER_REGISTER_APP);
						break;

					case LOADER_REGISTER_NOTIFICATION:
						getRegisterForNotificationData();
						getSupportLoaderManager()
								.destroyLoader(LOADER_REGISTER_NOTIFICATION);
						break;

					case LOADER_LOGIN_WITH_FACEBOOK:
						// Destroyed before parsing here, unlike LOADER_LOGIN. The order has no
						// effect on the stored data.
						getSupportLoaderManager()
								.destroyLoader(LOADER_LOGIN_WITH_FACEBOOK);
						getDataFromJson(json);
						break;

					default:
						break;
					}

				} else {

					// A 401 shows the server message only for the password login loader. For the
					// other ids it only closes the dialog.
					if (status == 401) {
						if (userLoginProgressDialog != null
								&& userLoginProgressDialog.isShowing())
							userLoginProgressDialog.dismiss();

						switch (id) {
						case LOADER_LOGIN:
							showToast(message);
							getSupportLoaderManager().destroyLoader(
									LOADER_LOGIN);

							break;

						}

					} else if (status == 400) {
						if (userLoginProgressDialog != null
								&& userLoginProgressDialog.isShowing())
							userLoginProgressDialog.dismiss();

						switch (id) {
						case LOADER_REGISTER_NOTIFICATION:
							showToast(getString(R.string.try_again));
							getSupportLoaderManager().destroyLoader(
									LOADER_REGISTER_NOTIFICATION);

							break;

						}

					} else {
						if (userLoginProgressDialog != null
								&& userLoginProgressDialog.isShowing())
							userLoginProgressDialog.dismiss();
						showToast(message);
					}

				}
			} else {
				// An empty or null body destroys all four loaders, so none of them redelivers a
				// stale result.
				if (userLoginProgressDialog != null
						&& userLoginProgressDialog.isShowing())
					userLoginProgressDialog.dismiss();

				showToast(getString(R.string.internet_connection_failed));

				getSupportLoaderManager().destroyLoader(LOADER_LOGIN);
				getSupportLoaderManager().destroyLoader(LOADER_REGISTER_APP);
				getSupportLoaderManager().destroyLoader(
						LOADER_REGISTER_NOTIFICATION);
				getSupportLoaderManager().destroyLoader(
						LOADER_LOGIN_WITH_FACEBOOK);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (userLoginProgressDialog != null
					&& userLoginProgressDialog.isShowing())
				userLoginProgressDialog.dismiss();
			showToast(getString(R.string.internet_connection_failed));
			getSupportLoaderManager().destroyLoader(id);
		}

	}

	/**
	 * The activity holds no references to the loader data, so nothing is released on reset.
	 */
	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> restResponseLoader) {
		/*-------nothing to do----------*/
	}

	/**
	 * Both validators are called before the && is evaluated, so both fields are checked even when
	 * the email fails.
	 */
	private boolean validate() {
		boolean email_result = UserInputValidation.isEmailAddress(context,
				(EditText) findViewById(R.id.login_email));
		boolean password_result = UserInputValidation.isPassword(context,
				(EditText) findViewById(R.id.login_password));

		return email_result && password_result;

	}

	/**
	 * Sends the typed email and password to the login endpoint. restartLoader replaces any
	 * previous login loader, so each attempt sends a fresh request instead of returning a cached
	 * result.
	 */
	private void getDataFromServer() {
		Uri loginUri = Uri.parse(ServerApi.LOGIN_USER_API);
		String login = ((EditText) findViewById(R.id.login_email)).getText()
				.toString();
		String password = ((EditText) findViewById(R.id.login_password))
				.getText().toString();

		LogUtils.d("connovate", "UserLogin login " + login);

		Bundle params = new Bundle();
		params.putInt("suppress_response_codes", 0);
		params.putString("login", login);
		params.putString("password", password);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, loginUri);
		args.putParcelable(ARGS_PARAMS, params);

		getSupportLoaderManager().restartLoader(LOADER_LOGIN, args, this);

	}

	private void getDataFromJson(String json) {
		try {
			// Expects data.authentication_token, id, name and email; a missing field aborts the
			// chain, closes the progress dialog and shows the connection failure. The app id is
			// reset to 0 here, so the check below always takes the RegisterApp branch.
			JSONObject data = new JSONObject(json).getJSONObject("data");
			String token = data.getString("authentication_token");
			int id = data.getInt("id");
			String name = data.getString("name");
			String email = data.getString("email");

			// Persists the session data that RegisterApp, RegisterForNotification and register()
			// read back from preferences.
			edit.putString("accessToken", token);
			edit.putInt("id", id);
			edit.putString("name", name);
			edit.putString("email", email);
			edit.commit();

			// Mirrors the same values into the shared User singleton before it is written to the
			// database.
			User user = User.getInstance();
			user.setAccessToken(token);
			user.setUserName(name);
			user.setEmail(email);
			user.setUserId(id);
			user.setAppId(0);

			LogUtils.d("connovate", "Login :- userID " + id);

			// The database write is skipped when the service has not connected yet and the data
			// source is still null.
			if (mBLEDeviceDataSource != null)
				mBLEDeviceDataSource.updateOrInsertUser(user);

			if (user != null && user.getAppId() == 0) {
				LogUtils.d("connovate",
						"UserLoginPage ::-  user_id.getAppId  "
								+ user.getAppId());
				RegisterApp();
			} else {
				RegisterForNotification();
			}

		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d("connovate", "Login ::- getDataFromJson Failed to parse JSON.");
			if (userLoginProgressDialog != null
					&& userLoginProgressDialog.isShowing())
				userLoginProgressDialog.dismiss();
			showToast(getString(R.string.internet_connection_failed));
		}
	}

	/**
	 * Registers this device with the server using the access token saved by getDataFromJson as
	 * api_key. The response arrives in onLoadFinished under LOADER_REGISTER_APP.
	 */
	private void RegisterApp() {
		Uri registerAppUri = Uri.parse(ServerApi.REGISTER_APP);
		String token = preferences.getString("accessToken", null);

		// The Wi-Fi MAC address is read only for logging and is not sent.
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		String macAddress = wInfo.getMacAddress();
		LogUtils.d("connovate", "UserLoginPage ::- mac address "
				+ macAddress);

		Bundle params = new Bundle();
		params.putString("name", getResources().getString(R.string.tag));
		// device_code is the platform ANDROID_ID. The name, software version, device model and
		// device version come from string resources.
		params.putString("device_code", android.provider.Settings.Secure.getString(
				getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		params.putString("software_version",
				getResources().getString(R.string.software_version));
		params.putString("device_model",
				getResources().getString(R.string.device_model));
		params.putString("device_version",
				getResources().getString(R.string.device_version));
		params.putString("api_key", token);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, registerAppUri);
		args.putParcelable(ARGS_PARAMS, params);

		getSupportLoaderManager().restartLoader(LOADER_REGISTER_APP, args, this);

	}

	/**
	 * Looks up the stored user id in the local database and continues only if that user row
	 * exists.
	 */
	private void RegisterForNotification() {
		String token = preferences.getString("accessToken", null);
		int user_id = preferences.getInt("id", 0);
		String app_token = preferences.getString("app_token", null);

		// Relies on GetRegisteredData having written the new app id to this row.
		User active_user = mBLEDeviceDataSource.getUserWithUserId(user_id);
		if (active_user != null) {
			// Copies the app id into preferences, because the register() background task reads
			// app_id from there, not from the database.
			edit.putInt("app_id", active_user.getAppId());
			edit.commit();

			int app_id = preferences.getInt("app_id", 0);
			LogUtils.d("connovate", "UserLoginPage ::- app_id is " + app_id);
			Uri registerNotificationApp = Uri
					.parse(ServerApi.REGISTER_APP_NOTIFICATION + app_id
							+ "/register_notifications.json?");

			Bundle params = new Bundle();
			params.putInt("id", app_id);
			params.putString("notification_type",
					getResources().getString(R.string.notification_type));
			if (!TextUtils.isEmpty(app_token))
				params.putString("registration_id", app_token);
			params.putString("api_key", token);

			Bundle args = new Bundle();
			args.putParcelable(ARGS_URI, registerNotificationApp);
			args.putParcelable(ARGS_PARAMS, params);

			// Starts GCM registration in the background, then opens the home screen straight away
			// without waiting for it to finish.
			register();

			getRegisterForNotificationData();
		}

	}

	private void GetRegisteredData(String json) {

		try {
			JSONObject response = (JSONObject) new JSONTokener(json)
					.nextValue();
			JSONObject app = response.getJSONObject("data")
					.getJSONObject("app");
			// Expects data.app.id. On a parse error the progress dialog closes and the connection
			// failure is shown.
			int app_id = app.getInt("id");
			LogUtils.d("connovate", "UserLogin :- app_id " + app_id);
			// After updateUser writes the app id, RegisterForNotification reads it back through
			// getUserWithUserId.
			User user = User.getInstance();
			user.setAppId(app_id);
			mBLEDeviceDataSource.updateUser(user);
			RegisterForNotification();

		} catch (final JSONException e) {
			LogUtils.d("connovate", "Failed to parse JSON.");
			if (userLoginProgressDialog != null
					&& userLoginProgressDialog.isShowing())
				userLoginProgressDialog.dismiss();
			showToast(getString(R.string.internet_connection_failed));
		}

	}

	/**
	 * Final step of every successful chain: it closes the dialog, marks the user active, records
	 * whether devices exist, then opens HomeScreen and finishes.
	 */
	private void getRegisterForNotificationData() {
		if (userLoginProgressDialog != null
				&& userLoginProgressDialog.isShowing())
			userLoginProgressDialog.dismiss();

		edit.putBoolean("active_user", true);
		edit.commit();

		// hasDevice is set only when a non-zero user id is stored and the device query returns a
		// non-null result.
		int userId = preferences.getInt("id", 0);
		if (mBLEDeviceDataSource != null && userId != 0)
			if (mBLEDeviceDataSource.getAlldeviceForUserId(userId) != null) {
				edit.putBoolean("hasDevice", true);
				edit.commit();
			}

		LogUtils.d("connovate", "Login ::- getRegisterForNotificationData starting home screen");
		Intent intent = new Intent(context, HomeScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		finish();

	}

	/**
	 * Dismisses the generic dialog when the screen is hidden. The progress dialog is dismissed
	 * only in onDestroy and the request paths.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (dialog != null) {
			dialog.dismiss();
		}

		LogUtils.d("connovate", "Login :- onStop");

	}

	/**
	 * Messages appear in the MessageBar with an " X " action rather than as a Toast.
	 */
	public void showToast(String message) {

		mMessageBar.show(message, " X ");

	}

	/**
	 * Clicks on MessageBar messages need no handling here.
	 */
	@Override
	public void onMessageClick(Parcelable token) {

	}

	/* facebook integration */

	/* inner class for facebook login session */
	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Runs on every state change of the session it is attached to. It acts only when the
		 * active session is open with a token, replacing any visible progress dialog before
		 * fetching the Graph user.
		 */
		@Override
		public void call(Session session, SessionState state, Exception ex) {

			LogUtils.d("connovate", "Login :- SessionStatusCallback session active : "
					+ session.isOpened());

			if (Session.getActiveSession() != null) {
				if (Session.getActiveSession().isOpened()) {

					if (Session.getActiveSession().getAccessToken() != null) {

						if (userLoginProgressDialog != null
								&& userLoginProgressDialog.isShowing())
							userLoginProgressDialog.dismiss();

						userLoginProgressDialog = new ProgressDialog(context);
						userLoginProgressDialog.setMessage(getResources()
								.getString(R.string.please_wait));
						userLoginProgressDialog.setCancelable(false);
						userLoginProgressDialog.show();

						processSessionStatus(Session.getActiveSession());

					}
				}

			}

		}

	}

	/**
	 * Requests the current Graph user asynchronously. An email on the profile leads to
	 * LoginWithFacebook; a user without an email has the callback removed, the dialog closed and
	 * the session closed with its token cleared. A null user leaves everything as it is.
	 */
	public void processSessionStatus(final Session session) {
		// handled Facebook session status change by checking for active session
		if (session != null && session.isOpened()) {

			// A request is sent out to get info about user
			// After a request is processed the call back function will be
			// called
			Request.newMeRequest(session,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {

							// Log in with the Facebook e-mail, or close the
							// session when none is given

							if (user != null) {

								LogUtils.d("connovate", "Login :-name " + user.getName());

								LogUtils.d("connovate", "Login :-username "
										+ user.getUsername());

								if (user.asMap().get("email") != null
										&& user.asMap().get("email").toString() != null) {
									LogUtils.d("connovate", "Login :-email "
											+ user.asMap().get("email")
													.toString());

									LoginWithFacebook(user.asMap().get("email")
											.toString());
								}

								else {
									if (session != null)
										session.removeCallback(statusCallback);

									if (userLoginProgressDialog != null
											&& userLoginProgressDialog
													.isShowing())
										userLoginProgressDialog.dismiss();

									if (session != null) {
										session.close();
										session.closeAndClearTokenInformation();
									}
								}

							}

						}
					}).executeAsync();
		}
	}

	/**
	 * Forwards the result of the Facebook login activity to the session, which completes the open
	 * and fires statusCallback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	/**
	 * Saves the session so the restoreSession branch in onCreate can rebuild it after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	/**
	 * Posts the Facebook access token and email to the server. The reply is handled in
	 * onLoadFinished under LOADER_LOGIN_WITH_FACEBOOK, through the same getDataFromJson path as a
	 * password login.
	 */
	protected void LoginWithFacebook(String email) {

		LogUtils.d("connovate", "Login :- LoginWithFacebook " + email);

		Uri FbloginUri = Uri.parse(ServerApi.LOGIN_WITH_FACEBOOK);

		Bundle params = new Bundle();
		params.putInt("suppress_response_codes", 0);
		params.putString("access_token", Session.getActiveSession()
				.getAccessToken());
		params.putString("email", email);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, FbloginUri);
		args.putParcelable(ARGS_PARAMS, params);

		getSupportLoaderManager().restartLoader(LOADER_LOGIN_WITH_FACEBOOK,
				args, this);

	}

	/**
	 * Off the main thread, it gets a GCM registration id for the project number and stores it as
	 * app_token. It then posts it to the notification endpoint with the app_id and accessToken
	 * read from preferences.
	 */
	private void register() {
		new AsyncTask<Object, Object, Boolean>() {

			@SuppressWarnings("deprecation")
			@Override
			protected Boolean doInBackground(Object... params) {

				try {
					if (gcm != null) {
						app_token = gcm.register(getString(R.string.project_number));
						LogUtils.d("connovate", "Login :- registrationId received");
						edit.putString("app_token", app_token);
						edit.commit();
						HttpResponse response;
						int app_id = preferences.getInt("app_id", 0);
						String token = preferences.getString("accessToken",
								null);
						Bundle parameters = new Bundle();
						parameters.putInt("id", app_id);
						parameters.putString("notification_type", getResources()
								.getString(R.string.notification_type));
						parameters.putString("registration_id", app_token);
						parameters.putString("api_key", token);

						HttpPost request = new HttpPost(
								ServerApi.REGISTER_APP_NOTIFICATION + app_id
										+ "/register_notifications.json?");
						// Parameters are form-encoded as UTF-8 through the same paramsToList
						// helper that RESTLoader uses.
						final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
								RESTLoader.paramsToList(parameters), "UTF-8");
						request.setEntity(formEntity);

						HttpParams httpParameters = new BasicHttpParams();
						HttpProtocolParams.setContentCharset(httpParameters,
								"UTF-8");
						HttpProtocolParams.setHttpElementCharset(httpParameters,
								"UTF-8");
						// The same 15000 ms limit applies to connecting and to waiting for data.
						int timeout = 15000; // 15 seconds
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, timeout);
						HttpConnectionParams.setSoTimeout(httpParameters,
								timeout);

						final HttpClient httpclient = new DefaultHttpClient(
								httpParameters);

						response = httpclient.execute(request);

						String responseMsg = EntityUtils.toString(
								response.getEntity(), "UTF-8");
						StatusLine responseStatus = response.getStatusLine();
						// A response without a status line logs code 0.
						int responseCode = responseStatus != null ? responseStatus
								.getStatusCode() : 0;
						LogUtils.d(
								"connovate",
								"!registration id response, status code: "
										+ responseCode);

					}

				} catch (IOException ex) {
					// Network errors are only logged. The task returns true in every case, and no
					// onPostExecute consumes the result.
					LogUtils.d("Login :- Registration Error", ex.getMessage());

				}

				return true;
			}

		}.execute(null, null, null);

	}

	/**
	 * Requires mBLEDeviceDataSource to be set and preferences to be assigned in onStart. It
	 * removes every database row and every default preference key.
	 */
	private void clearApplicationData() {
		mBLEDeviceDataSource.clearAllData();
		edit = preferences.edit();
		edit.clear();
		edit.commit();

	}

	/**
	 * Deletes depth first and stops at the first child that fails, returning false. Example: for a
	 * directory holding one file, the file is deleted first, then the now-empty directory through
	 * the final delete call.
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

}

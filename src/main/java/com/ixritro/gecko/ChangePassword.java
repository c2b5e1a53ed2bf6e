/*
 * A screen where a signed-in user sets a new password: Done checks that the two fields match, then
 * sends them with the stored access token as a PUT through a RESTLoader, and onLoadFinished acts
 * on the JSON status it gets back. A 200 reply clears the location history, the default
 * preferences and the app's data files, disconnects the device through the bound
 * BluetoothLeService, and restarts the app at Login. A 401 opens a session-expired dialog, and
 * logoutFromAccount takes the same route to Login. Any other reply shows the server message in the
 * MessageBar. onCreate binds the service and opens the data source, and onDestroy undoes both.
 */
package com.ixritro.gecko;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.callera.util.LogUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChangePassword extends FragmentActivity implements
		View.OnClickListener,LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, MessageBar.OnMessageClickListener  {

	/**
	 * Bundle keys for the loader arguments; onCreateLoader builds a loader only when both are
	 * present.
	 */
	private static final String ARGS_URI = "com.ixritro.gecko.ARGS_URI";
	private static final String ARGS_PARAMS = "com.ixritro.gecko.ARGS_PARAMS";
	/**
	 * The same id is used by restartLoader in changePassword and by every destroyLoader in
	 * onLoadFinished.
	 */
	private static final int LOADER_CHANGE_PASSWORD = 1;

	private EditText mPassword, mConfirmPassword;
	private TextView change_pwd_done;
	private LinearLayout change_pwd_back;
	private TextView change_pwd_txt_back;
	private Context context;
	private ProgressDialog changePasswordDialog;
	private MessageBar mMessageBar;
	/**
	 * Static, so all instances share it; it is fetched with getInstance and opened in onCreate,
	 * and closed in onDestroy.
	 */
	private static BLEDeviceDataSource bLEDeviceDataSource;
	/**
	 * The tag's Bluetooth address from the launching intent; it stays null without extras, and the
	 * disconnect steps are then skipped.
	 */
	private String device;
	private SharedPreferences preferences;
	/**
	 * Created once in onCreate and reused on the success path; logoutFromAccount takes a fresh
	 * editor.
	 */
	private SharedPreferences.Editor edit;
	private ActivityManager aManager;
	private CustomAlertDialog alertDialog;
	/**
	 * Null until binding completes and again after the service disconnects, so every use checks
	 * for null first.
	 */
	private BluetoothLeService mService = null;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Binding is asynchronous, so a reply that arrives before this runs finds mService
			// null and skips the disconnect.
			mService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		edit = preferences.edit();
		aManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		/** Get the bundle */
		Intent i = getIntent();
		// Extras are null when the screen is started without them, leaving device null.
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			device = bundle
					.getString("com.ixritro.gecko.EXTRA_ADDRESS");
			LogUtils.d(Debug.LOG_TAG, "ChangePassword :- device " + device);

		}

		change_pwd_back = (LinearLayout) findViewById(R.id.change_pwd_back);
		change_pwd_done = (TextView) findViewById(R.id.change_pwd_done);
		change_pwd_txt_back = (TextView) findViewById(R.id.change_pwd_txt_back);
		change_pwd_back.setOnClickListener(this);
		change_pwd_done.setOnClickListener(this);
		change_pwd_txt_back.setOnClickListener(this);
		mPassword = (EditText) findViewById(R.id.change_pwd_password);
		mConfirmPassword = (EditText) findViewById(R.id.change_pwd_confirm_password);
		
		Intent bindIntent = new Intent(ChangePassword.this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
		// onDestroy.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		

		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);

		bLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
		
		// If the open fails, finish() ends the screen, but onDestroy still runs, closes the source
		// and unbinds the service.
		try {
			bLEDeviceDataSource.open();
		} catch (Exception e) {
			LogUtils.d(Debug.LOG_TAG, "Unable to open database");
			Toast.makeText(context, R.string.unable_to_open_database,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bLEDeviceDataSource!=null){
			bLEDeviceDataSource.close();
		}
		unbindService(mServiceConnection);
	}
	
	/**
	 * Back key press event  
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this screen, then UserProfile starts as the only activity
		// in a new task.
		super.onBackPressed();
		Intent i = new Intent(context, UserProfile.class);
		/*
		 * clear task and new task make the new activity the only activity in a new task
		 * */
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * click event on view
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_pwd_back:

			// This branch does not call finish(); FLAG_ACTIVITY_CLEAR_TASK removes the old task,
			// this screen included.
			Intent i = new Intent(context, UserProfile.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;

		case R.id.change_pwd_txt_back:

			Intent intent = new Intent(context, UserProfile.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			break;

		case R.id.change_pwd_done:

			// validate marks the failing field itself; when offline, a dialog is shown and nothing
			// is sent.
			if (validate()) {
				if (InternetStatus.getInstance(context).isOnline(context)) {

					changePassword();

				} else {
					alertDialog = new CustomAlertDialog(
							context,
							getResources().getString(R.string.internet_message),
							getResources().getString(R.string.enable_wifi));
					alertDialog.buildCustomAlertDialog();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * user change password 
	 */
	private void changePassword() {

		// Not cancelable, so it stays up until onLoadFinished dismisses it.
		changePasswordDialog = new ProgressDialog(context);
		changePasswordDialog.setMessage(getResources().getString(
				R.string.please_wait));
		changePasswordDialog.setCancelable(false);
		changePasswordDialog.show();

		// Null when no token is stored; it is sent as api_key unchanged.
		String token = preferences.getString("accessToken", null);

		// User change password manually
		Uri changePasswordUri = Uri.parse(ServerApi.CHANGE_PASSWORD);
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");
		params.putString("password", mPassword.getText().toString());
		params.putString("password_confirmation", mConfirmPassword.getText()
				.toString());
		params.putString("api_key", token);

		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, changePasswordUri);
		args.putParcelable(ARGS_PARAMS, params);
		// restartLoader drops any earlier loader with this id, so each Done tap sends a new
		// request with the current fields.
		getSupportLoaderManager().restartLoader(LOADER_CHANGE_PASSWORD, args, this);

	}
	

	/**
	 * validation
	 * @return
	 */
	private boolean validate() {

		// Both checks run before the result is combined, so each field gets its own error marker.
		boolean password = UserInputValidation.isPassword(context, mPassword);
		boolean confirm_password = UserInputValidation.isPassword(context,
				mConfirmPassword);

		if (password && confirm_password) {

			String pwd = mPassword.getText().toString();
			String confirm_pwd = mConfirmPassword.getText().toString();

			// For example, "abc123" and "abc124" each pass isPassword but differ, so only the
			// confirm field is marked and false is returned.
			if (pwd.equals(confirm_pwd)) {

				return true;
			} else {

				// set error to confirm password field of 'Does not match with password'
				mConfirmPassword.setError("Does not match with password");
				return false;
			}
		}
		return false;
	}
	
	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {

		RESTLoader restLoader = null;
		// Returns null when either key is missing; changePassword always supplies both.
		if (args != null && args.containsKey(ARGS_URI)
				&& args.containsKey(ARGS_PARAMS)) {
			Uri uri = args.getParcelable(ARGS_URI);
			Bundle params = args.getParcelable(ARGS_PARAMS);
			// The change is sent as a PUT.
			restLoader = new RESTLoader(this, RESTLoader.HTTPVerb.PUT, uri, params);
		}
		return restLoader;
	}

	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {

		// A null body means the request produced no data and is reported as a connection failure
		// below.
		String json = data.getData();

		// The dialog is dismissed before the JSON is parsed, so a malformed body still clears it;
		// it then shows the connection failure.
		if (changePasswordDialog != null && changePasswordDialog.isShowing()) {
			changePasswordDialog.dismiss();
		}

		try {
			LogUtils.d(Debug.LOG_TAG, " changePassword RESULT  " + json);
			if (json != null) {
				JSONObject obj = new JSONObject(json);
				// getInt and getString throw JSONException when a key is missing, which lands in
				// the catch below.
				int status = obj.getInt("status");
				String message = obj.getString("message");

				if (status == 200) {
					// Destroying the loader keeps the finished result from being delivered again.
					getSupportLoaderManager().destroyLoader(LOADER_CHANGE_PASSWORD);
					mMessageBar.show(
							getString(R.string.password_changed_successfully),
							" X ");
					if(bLEDeviceDataSource!=null){
						bLEDeviceDataSource.deleteLocationHistory();
					}
					// Clears every default preference, the access token included.
					edit.clear();
					edit.commit();

					if(mService!=null && device != null){
						LogUtils.d(Debug.LOG_TAG, "!Calling disconnect from ChangePassword onLoadFinished");
						// The device is disconnected and the service stopped only when both are
						// known.
						mService.disconnect(device);
						mService.stop();	
					}
					// Deletes the app's files after the preferences are committed, then the screen
					// closes.
					clearApplicationData();
					finish();
					Bundle bundle = new Bundle();
					// Login receives fb_session set to true.
					bundle.putBoolean("fb_session", true);
					Intent i = new Intent(context, Login.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtras(bundle);
					startActivity(i);
				} else if (status == 401) {

					// On 401 the loader is left alive; the dialog's OK button leads to logout.
					sessionExpired();
					
				}else {
					ToastMessageForNetConnectivity(
							getString(R.string.change_password), message);
				}
			} else {
				getSupportLoaderManager().destroyLoader(LOADER_CHANGE_PASSWORD);
				ToastMessageForNetConnectivity(
						getString(R.string.change_password),
						getString(R.string.internet_connection_failed));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed body is reported the same way as a missing one.
			getSupportLoaderManager().destroyLoader(LOADER_CHANGE_PASSWORD);
			ToastMessageForNetConnectivity(getString(R.string.change_password),
					getString(R.string.internet_connection_failed));
		}
	}

	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {
	}
	
	/**
	 * Shows the message in the message bar
	 * 
	 * @param tagName
	 * @param message
	 */
	public void ToastMessageForNetConnectivity(String tagName, String message) {
		// tagName is ignored; only the message is shown.
		mMessageBar.show(message, " X ");
	}

	@Override
	public void onMessageClick(Parcelable token) {
	}

	/**
	 * clearApplicationData - clear application data
	 */
	private void clearApplicationData() {
		File cache = getCacheDir();
		// The cache directory's parent is the app's private data directory, whose entries are
		// deleted one by one.
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				// The lib entry is kept; everything else is removed.
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
                    LogUtils.d("TAG", "**************** File /data/data/APP_PACKAGE/" + s +" DELETED *******************");
				}
			}
		}
	}

	/**
	 * Deletes a file or a directory with its contents
	 * @param dir - file dir
	 * @return true if everything was deleted
	 */
	private boolean deleteDir(File dir) {
		// Children are deleted depth first, because File.delete fails on a non-empty directory;
		// the first failure stops the walk and returns false, and clearApplicationData ignores the
		// result.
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
	
	/**
	 * Called on a 401 reply; the OK button dismisses the dialog and logs out.
	 */
	public void sessionExpired() {
		/**
		 * it will popup a dialog saying that the session has expired. ok- it
		 * will redirect the user to the login screen again incase session
		 * expires of the user
		 * */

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
	private void logoutFromAccount() {

		// An open Facebook session is closed and its token information cleared.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {

			session.closeAndClearTokenInformation();
			session.close();

		}

		if (mService != null) {
			// Scanning is turned off before the stored state is wiped.
			mService.scanLeDevice(false);
		}
		if(bLEDeviceDataSource!=null){
			bLEDeviceDataSource.deleteLocationHistory();
		}
		edit = preferences.edit();
		edit.clear();
		edit.commit();

		// Unlike the success path, this disconnects without stopping the service and leaves the
		// app files in place.
		if(mService!=null && device != null){
			LogUtils.d(Debug.LOG_TAG, "!Calling disconnect from ChangePassword logoutFromAccount");
			mService.disconnect(device);
		}
		finish();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fb_session", true);
		Intent i = new Intent(context, Login.class);
		/*
		 * FLAG_ACTIVITY_CLEAR_TASK It will remove all the previous activities from the stack, and make the new activity as the only activity in the task.
		 * */ 
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		/*
		 * FLAG_ACTIVITY_NEW_TASK It will put the new activity in a new task.
		 * */ 
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		startActivity(i);

	}

}

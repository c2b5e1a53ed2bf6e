/*
 * Runs the password-reset screen: the user enters an email, and on the keyboard Done action or the
 * reset button the input is validated, connectivity is checked, and a POST carrying the email and
 * the stored access token is started through a RESTLoader. onLoadFinished parses the JSON reply,
 * dismisses the progress dialog and reports the outcome in the MessageBar. A status of 200
 * schedules a return to Login after two seconds. The back link, the cancel text and the Back key
 * all finish this screen and start Login with fb_session set to false. The preferences field is
 * filled in onStart, so forgetPassword can only run after onStart.
 */
package com.ixritro.gecko;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callera.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgotPassword extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, MessageBar.OnMessageClickListener {
	private EditText email;
	private LinearLayout forgot_password_back;
	private Button forgot_password;
	private TextView forgot_password_cancel;
	private Context context;
	/**
	 * Keys for the loader arguments bundle; onCreateLoader builds a request only when both keys
	 * are present.
	 */
	private static final String ARGS_URI = "com.ixritro.gecko.ARGS_URI";
	private static final String ARGS_PARAMS = "com.ixritro.gecko.ARGS_PARAMS";
	/**
	 * Loader id used both to restart the request and to route its result in onLoadFinished.
	 */
	private static final int LOADER_FORGOT_PASSWORD = 1;
	Dialog progressDialog;
	private Dialog dialog;
	private CustomAlertDialog alertDialog;

	private ProgressDialog forgetPasswordDialog;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor edit;
	/**
	 * Posts the delayed return to Login; onDestroy clears it so it cannot fire after the screen is
	 * gone.
	 */
	private Handler toastHandler = new Handler();
	private MessageBar mMessageBar;
	private static final String STATE_MESSAGEBAR = "com.ixritro.gecko.ForgotPassword.messageBar";
	private static final String STATE_COUNT = "com.ixritro.gecko.ForgotPassword.count";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		context = this;

		forgot_password_back = (LinearLayout) findViewById(R.id.forgot_password_back);
		forgot_password_cancel = (TextView) findViewById(R.id.forgot_passowrd_cancel);
		forgot_password = (Button) findViewById(R.id.forget_password_button);
		email = (EditText) findViewById(R.id.forget_password_email);
		forgot_password_back.setOnClickListener(this);
		forgot_password_cancel.setOnClickListener(this);
		forgot_password.setOnClickListener(this);
		mMessageBar = new MessageBar(this);
		mMessageBar.setOnClickListener(this);
		
		// Hides the keyboard for any editor action, but sends the request only for
		// IME_ACTION_DONE; returning false lets the default handling of the action run as well.
		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				InputMethodManager imm = (InputMethodManager) ForgotPassword.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (validate()) {
						boolean isOnline = InternetStatus.getInstance(
								ForgotPassword.this).isOnline(
								ForgotPassword.this);

						// Offline input is not sent; instead a CustomAlertDialog is built from the
						// internet_message and enable_wifi strings.
						if (isOnline) {
							forgetPassword();

						} else {
							alertDialog = new CustomAlertDialog(
									ForgotPassword.this,
									getResources().getString(
											R.string.internet_message),
									getResources().getString(
											R.string.enable_wifi));
							alertDialog.buildCustomAlertDialog();
						}
					} else {
						LogUtils.d("USER LOGIN PAGE", "NO VALID INPUT");
					}

				}
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onClick(View view) {

		Bundle bundle = new Bundle();
		switch (view.getId()) {
		case R.id.forgot_password_back:
			finish();
			// Every exit from this screen passes fb_session as false to Login.
			bundle.putBoolean("fb_session", false);
			Intent intent = new Intent(this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			startActivity(intent);

			break;

		case R.id.forget_password_button:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
			if (validate()) {
				boolean isOnline = InternetStatus.getInstance(this).isOnline(
						this);

				if (isOnline) {
					forgetPassword();

				} else {
					alertDialog = new CustomAlertDialog(
							this,
							getResources().getString(R.string.internet_message),
							getResources().getString(R.string.enable_wifi));
					alertDialog.buildCustomAlertDialog();
				}
			} else {
				LogUtils.d("USER LOGIN PAGE", "NO VALID INPUT");
			}

			break;
		case R.id.forgot_passowrd_cancel:
			finish();
			bundle.putBoolean("fb_session", false);
			Intent intent1 = new Intent(this, Login.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.putExtras(bundle);
			startActivity(intent1);

			break;

		default:
			break;
		}

	}
	
	private void forgetPassword() {
		// The dialog cannot be cancelled, so the user waits until onLoadFinished or onDestroy
		// dismisses it.
		forgetPasswordDialog = new ProgressDialog(this);
		forgetPasswordDialog.setMessage(getResources()
				.getString(R.string.please_wait));

		forgetPasswordDialog.setCancelable(false);
		forgetPasswordDialog.show();
		// Read from the preferences loaded in onStart; when no token is stored, api_key is sent as
		// null.
		String accessToken = preferences.getString("accessToken", null);
		Uri uri = Uri.parse(ServerApi.FORGET_PASSWORD);
		Bundle params = new Bundle();
		params.putString("suppress_response_codes", "0");

		EditText emailview = (EditText) findViewById(R.id.forget_password_email);

		String emailId = emailview.getText().toString();
		params.putString("login", emailId);
		params.putString("api_key", accessToken);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_URI, uri);
		args.putParcelable(ARGS_PARAMS, params);
		// restartLoader discards any earlier loader with this id, so each tap sends a new request
		// instead of reusing a cached result.
		getSupportLoaderManager().restartLoader(LOADER_FORGOT_PASSWORD, args, this);
	}

	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		// Returns null when the arguments lack the URI or the parameter bundle, so only calls made
		// by forgetPassword create a loader.
		RESTLoader loader = null;
		if (args != null && args.containsKey(ARGS_URI)
				&& args.containsKey(ARGS_PARAMS)) {
			Uri action = args.getParcelable(ARGS_URI);
			Bundle bundle = args.getParcelable(ARGS_PARAMS);
			loader = new RESTLoader(this, RESTLoader.HTTPVerb.POST, action,
					bundle);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
		int responseCode = data.getCode();
		String json = data.getData();
		int id = loader.getId();
		// Dismissed before parsing so the wait dialog closes on every outcome, including a parse
		// failure.
		if (forgetPasswordDialog != null && forgetPasswordDialog.isShowing()) {
			forgetPasswordDialog.dismiss();
		}
		LogUtils.d("connovate", "forgetPassword ::- RESULT"+ json);
		try {
			// A null body is treated as a connection failure and shown in the message bar.
			if (json != null) {
				JSONTokener tokener = new JSONTokener(json);
				// The reply must be a JSON object with an integer status and a string message;
				// anything else throws and is handled by the outer catch.
				JSONObject finalResult = (JSONObject) tokener.nextValue();

				int update_status = finalResult.getInt("status");
				String update_message = finalResult.getString("message");
				if (update_status == 200) {
					try {

						// Destroying the loader on success keeps its cached result from being
						// delivered again, for example after the activity is recreated.
						this.getSupportLoaderManager().destroyLoader(
								LOADER_FORGOT_PASSWORD);
						switch (id) {

						case LOADER_FORGOT_PASSWORD:
							String resetSuccessMsg = getString(R.string.please_check_the_email);
							String result = finalResult.getString("data");
							// Keeps the success message visible for two seconds before loginScreen
							// returns to Login.
							toastHandler.postDelayed(loginScreen, 2000);
							ToastMessage(resetSuccessMsg,
									getString(R.string.please_check_the_email));
							break;

						default:
							break;
						}
					} catch (JSONException exception) {
						exception.printStackTrace();

					}

				} else if (update_status == 404) {

					switch (id) {

					case LOADER_FORGOT_PASSWORD:
						showToast(update_message, update_status);

						break;

					default:
						break;
					}
				} else {
					// Other statuses toast the server's message; showToast then adds a message-bar
					// entry only for status 0, so a status such as 500 shows just the toast.
					Toast toast = Toast.makeText(this, update_message,
							Toast.LENGTH_SHORT);
					toast.show();
					showToast(getString(R.string.password_reset_failed), update_status);

				}

			} else {
				
				mMessageBar.show(getString(R.string.internet_connection_failed), " X ");
				this.getSupportLoaderManager().destroyLoader(LOADER_FORGOT_PASSWORD);
			}

		} catch (Exception e) {
			// Catches JSON errors and a reply that is not an object alike, reporting a general
			// reset failure.
			e.printStackTrace();
			mMessageBar.show(getString(R.string.password_reset_failed), " X ");
			this.getSupportLoaderManager().destroyLoader(LOADER_FORGOT_PASSWORD);
		}
	}

	/**
	 * Finishes this screen and opens Login in a new task; run from toastHandler after a successful
	 * reset.
	 */
	private Runnable loginScreen = new Runnable() {

		@Override
		public void run() {
			finish();
			Bundle bundle = new Bundle();
			bundle.putBoolean("fb_session", false);
			Intent intent = new Intent(ForgotPassword.this, Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			startActivity(intent);

		}
	};

	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> arg0) {

	}

	/**
	 * Delegates the email check on the input field to UserInputValidation.isEmailAddress.
	 */
	private boolean validate() {
		return UserInputValidation.isEmailAddress(this,
				(EditText) findViewById(R.id.forget_password_email));
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (dialog != null) {
			dialog.dismiss();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fb_session", false);
		Intent intent = new Intent(this, Login.class);
		// Unlike the back link, the Back key also clears the task, so Login starts with no
		// activities beneath it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending loginScreen so a destroyed screen does not start Login.
		toastHandler.removeCallbacksAndMessages(null);
		if (forgetPasswordDialog != null)
			forgetPasswordDialog.dismiss();
		if(alertDialog!=null)
		{
			alertDialog.dismiss();
		}
	}

	/**
	 * Maps a status to message-bar text: 404 and 0 both show the wrong_email string, and every
	 * other code shows nothing.
	 */
	public void showToast(String msg, int statuscode) {
		switch (statuscode) {
		
		case 404:
			ToastMessage(getString(R.string.password_reset_failed),
					getString(R.string.wrong_email));
			break;

		case 0:
			ToastMessageForInternetConnectivity(getString(R.string.password_reset_failed),
					getString(R.string.wrong_email));
			break;
			
		default:
			break;
		}

	}

	/**
	 * Only the description reaches the message bar; the title argument is ignored.
	 */
	public void ToastMessage(String title, String description) {
		
		mMessageBar.show(description," X ");
	
	}
	
	public void ToastMessageForInternetConnectivity(String title, String description) {
		
		mMessageBar.show(description," X ");
	
	}

	@Override
	public void onMessageClick(Parcelable arg0) {
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// Used to get the message bar state(visible/invisible) 
		// after activity is recreated
		super.onRestoreInstanceState(inState);
		mMessageBar.onRestoreInstanceState(inState.getBundle(STATE_MESSAGEBAR));

	}
}

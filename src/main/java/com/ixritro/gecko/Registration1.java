/*
 * Runs account sign-up for the app, either from a four-field form or from a Facebook login, and
 * chains three server steps: create or log in the user to get an authentication token and user id,
 * register this device as an app to get an app id, then register a GCM push id for that app. Each
 * HTTP step is posted as a Message whose obj is a Bundle holding the target Uri under ARGS_URI and
 * form fields under ARGS_PARAMS; ServiceHandler runs it on a background HandlerThread and, on
 * success, calls the next step directly from that thread. Progress lives in the default
 * SharedPreferences under "accessToken", "id", "app_id" and "app_token", and the Register button
 * and the keyboard Go action read the first two to decide which step to resume. A LoaderManager
 * path in onLoadFinished handles the same four request ids with its own status table. The flow
 * ends by flagging the user active and opening HomeScreen.
 */
package com.ixritro.gecko;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritro.gecko.RESTLoader.RESTResponse;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.callera.util.LogUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This Activity provides the interface to register on Gecko cloud, using name, email id, password and confirm password.
 */

public class Registration1 extends FragmentActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>, MessageBar.OnMessageClickListener {

    /**
     * Created while the activity is constructed, so it posts to the main thread; it is handed to
     * BluetoothLeService only when mService is set, and its pending messages and callbacks are
     * dropped in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * computation and network operation thread running in a seperate thread
     */
    private HandlerThread mThread;
    /**
     * Handler used to send messages to the background handler thread
     */
    private ServiceHandler mServiceHandler;
    /**
     * Password of the current user
     */
    private EditText password;
    /**
     * Register button
     */
    private Button register;
    /**
     * Email id
     */
    private EditText email;
    /**
     * Username or name of the gecko user.
     */
    private EditText username;
    /**
     * Bluetooth Low Energy Service broadcasting the data
     */
    private BluetoothLeService mService = null;
    /**
     * Used to show the messages.
     */
    private MessageBar mMessageBar;
    /**
     * Dialog used to tell about internet connectivity is missing.
     */
    private CustomAlertDialog mAlertDialog;

    /**
     * Value of the registering user confirm password
     */
    private EditText confirmPassword;
    /**
     * Context of this activity
     */
    private Context context;
    /**
     * used to keep data store in local mode
     */
    private static SharedPreferences preferences;
    /**
     * shared preference editor
     */
    private static SharedPreferences.Editor edit;
    /**
     * ProgressDialog to indicate register progress
     */
    private ProgressDialog registerProgressDialog;
    /**
     * Request to register the user
     */
    private static final int LOADER_REGISTER_USER = 0;
    /**
     * Loader to load app id
     */
    private static final int LOADER_REGISTER_APP = 1;
    /**
     * Loader to load Registration id of app
     */
    private static final int LOADER_REGISTER_NOTIFICATION = 2;
    /**
     * LOADER_LOGIN_WITH_FACEBOOK
     */
    private static final int LOADER_LOGIN_WITH_FACEBOOK = 3;
    /**
     * Facebook sign in button
     */
    private ImageView registration_signin_fb;
    /**
     * Login Button
     */
    private TextView mHaveAccount;
    /**
     * Disclaimer text
     */
    private TextView mRegistrationDisclaimer;
    /**
     * GoogleCLoudMessaging instance
     */
    static GoogleCloudMessaging gcm;
    /**
     * Application token for gcm
     */
    private String app_token = null;
    /**
     * BLEDeviceDataSource instance
     */
    private static BLEDeviceDataSource mBLEDeviceDataSource;
    /**
     * Bundle key for REST loader uri
     */
    private static final String ARGS_URI = "com.ixritro.gecko.ARGS_URI";
    /**
     * Bundle key for REST loader uri params
     */
    private static final String ARGS_PARAMS = "com.ixritro.gecko.ARGS_PARAMS";

    /**
     * Callback for listening active session request
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * Binds views and listeners, opens the database, prepares the Facebook session and finally
     * starts the background thread, so mServiceHandler exists before any user action can send a
     * request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.registration);
        // Kept for dialogs, toasts and intents created later inside listeners, callbacks and
        // background Runnables where this would refer to another object.
        context = this;

        register = (Button) findViewById(R.id.user_register_register);
        username = (EditText) findViewById(R.id.registration_name);
        email = (EditText) findViewById(R.id.registration_email_id);
        password = (EditText) findViewById(R.id.registration_password);
        confirmPassword = (EditText) findViewById(R.id.registration_confirm_password);
        registration_signin_fb = (ImageView) findViewById(R.id.registration_signin_fb);
        mHaveAccount = (TextView) findViewById(R.id.have_account);
        mRegistrationDisclaimer = (TextView) findViewById(R.id.registration_disclaimer);
        mHaveAccount.setOnClickListener(this);
        mRegistrationDisclaimer.setOnClickListener(this);
        register.setOnClickListener(this);
        // Errors from every path end up in this bar through ToastMessage; the activity is its
        // click listener via onMessageClick.
        mMessageBar = new MessageBar(this);
        mMessageBar.setOnClickListener(this);
        /**
         * On click listener to facebook login button.
         */
        registration_signin_fb.setOnClickListener(this);

        // Stored in a static field that every step uses to read and write the registration
        // progress keys.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /**
         * Internet connectivity is checked , if its not available allow user to enable it.
         */
        if (!InternetStatus.getInstance(context).isOnline(context)) {
            // Shown only when the device is offline at creation time; registerUser builds a new
            // one if still offline on submit, and onPause dismisses it.
            mAlertDialog = new CustomAlertDialog(context, getResources().getString(R.string.internet_message),
                    getResources().getString(R.string.enable_wifi));
            mAlertDialog.buildCustomAlertDialog();
        }
        /**
         * Getting Database data source instance.
         */
        mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
        // If the database cannot be opened the activity shows a toast and calls finish(), which
        // only schedules closing, so the rest of onCreate still runs.
        try {
            mBLEDeviceDataSource.open();
        } catch (SQLException e1) {
            LogUtils.d("gecko", "Unable to open database");
            Toast.makeText(context, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
            finish();
        }

        /**
         * Delete any stored access tokens and app id when the input changes.
         */
        username.addTextChangedListener(textWatcher);
        // Every change to any of the four fields runs textWatcher, which resets accessToken and
        // app_id, so a later submit always restarts from registerUser rather than reusing an
        // earlier token.
        email.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);
        confirmPassword.addTextChangedListener(textWatcher);

        /**
         * Supporting soft go key action.
         */
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden for any editor action, not only Go.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                // Same three-way choice as the Register button: no token and no app id starts user
                // registration; a token without an app id resumes app registration; both present
                // resumes notification registration. A zero token with a non-zero app id matches
                // no branch and nothing happens.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String token = preferences.getString("accessToken", null);
                    int app_id = preferences.getInt("app_id", 0);
                    /**
                     * If user not authenticated, get access token
                     */
                    if (token == null && app_id == 0) {
                        registerUser();
                    } else if (token != null && app_id == 0) {
                        /**
                         * Register application and get app id
                         */
                        RegisterApp();
                    }
                    /**
                     * If app id and token exist register Notification id.
                     */
                    else if (token != null && app_id != 0) {
                        RegisterForNotification();
                    }
                }
                // Returning false leaves the action unconsumed so the framework's default handling
                // still runs.
                return false;
            }
        });

        /**
         * Handler used to receive broadcast messages from the BluetoothLeService service.
         */
        if (mService != null) {
            // The service gets the main-thread handler so its messages reach this screen;
            // onDestroy clears it again.
            mService.setRegistrationHandler(handler);
        }
        
        /**
         * Check if there is any active session for current logged in user. If there is no any active session and its in CREATED_TOKEN_LOADED
         * (meaning we have previously logged in with facebook in our application) to facebook, register the callback
        */
        Session session = Session.getActiveSession();
        // Only when no process-wide active session exists: a session is restored from the saved
        // state if possible, else a fresh one is made and set active. If it already holds a cached
        // token, opening it for read makes statusCallback fire and the Facebook login continue
        // without a tap.
        if(session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(context);
            }
            Session.setActiveSession(session);
            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }        
        
        // Background-priority thread whose Looper serves mServiceHandler; onDestroy quits it.
        mThread = new HandlerThread("Registration1", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        // Messages are handled one at a time on this thread, so two submits queue their HTTP
        // requests instead of running them in parallel.
        mServiceHandler = new ServiceHandler(mThread.getLooper());
    }

    /**
     * The GCM instance is stored in a static field on each start; register() skips push
     * registration when it is still null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        /**
         * GoogleCloudMessaging instance for supporting push messages from server.
         */
        gcm = GoogleCloudMessaging.getInstance(this);

    }

    /**
     * The token is read once when the click arrives and is used only by the Register branch.
     */
    public void onClick(View view) {
        String token = preferences.getString("accessToken", null);
        switch (view.getId()) {
            /**
             * Login with facebook and get access token.
             */
            case R.id.registration_signin_fb:
                // The session was set active in onCreate. A session that is neither opened nor
                // closed is opened with a permission list that includes "email", which
                // processSessionStatus needs; any other state goes through openActiveSession with
                // the login UI allowed.
                Session session = Session.getActiveSession();
                if (!session.isOpened() && !session.isClosed()) {
                    session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback)
                            .setPermissions(
                                    Arrays.asList("email", "basic_info", "user_about_me", "user_hometown",
                                            "user_birthday", "user_location")));
                } else {
                    Session.openActiveSession(this, true, statusCallback);
                }
                break;

            /**
             * Registering new user with email id and password.
             */
            case R.id.user_register_register:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                // Picks the step to resume from token and app id, with the same rules as the
                // keyboard Go action.
                int app_id  =preferences.getInt("app_id", 0);

                /**
                 * If user not authenticated, get access token
                 */
                if (token == null && app_id == 0) {
                    registerUser();
                } else if (token != null && app_id == 0) {
                    /**
                     * Register application and get app id
                     */
                    RegisterApp();
                }
                /**
                 * If app id and token exist register Notification id.
                 */
                else if (token != null && app_id != 0) {
                    RegisterForNotification();
                }

                break;
            /**
             * Existing User who has to login to the application can use here.
             */
            case R.id.have_account:
                // Passes fb_session false to Login, clears activities above it and finishes this
                // one so registration is not left on the back stack.
                Bundle bundle = new Bundle();
                bundle.putBoolean("fb_session", false);
                Intent intent = new Intent(context, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.registration_disclaimer:
                // Opens the privacy policy page in whatever app handles ACTION_VIEW for that
                // address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.iubenda.com/privacy-policy/536323"));
                startActivity(browserIntent);
                break;
        }
    }

 
    /**
     * Method calls userInfo api and return user information through call back and register user on our srever and login for facebook user
     * @param session
     */
    private void processSessionStatus(Session session) {
        // Only an opened session is used; the /me request runs asynchronously. When the profile
        // carries an email, login continues on the server with that email; without one, the
        // callback is detached, the dialog dismissed and the session closed with its token
        // cleared, so the next tap asks for login again. A null user leaves everything as it was.
        if (session != null && session.isOpened()) {
            // make request to the /me API
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {                       
                            LogUtils.d("gecko", "Registration :-" + "name " + user.getName());
                            LogUtils.d("gecko", "Registration :-" + "username " + user.getUsername());
                            LogUtils.d("gecko", "Registration :-" + "email " + user.asMap().get("email"));
                            LogUtils.d("gecko", "Registration :-" + "map " + user.asMap());
     
                        /**
                         * if no email id is available, close the facebook session
                         */
                        if(user.asMap().get("email")!=null)
                            LoginWithFacebook(user.asMap().get("email").toString());
                        else {
                            // The callback is removed before closing so the state change caused by
                            // closing the session below is not delivered to statusCallback.
                            if (Session.getActiveSession() != null) {
                                Session.getActiveSession().removeCallback(statusCallback);
                            }
                            if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                                registerProgressDialog.dismiss();
                            }

                            /**
                             * closed and delete token for active facebook session
                             */
                            Session session = Session.getActiveSession();
                            if (session != null) {
                                session.closeAndClearTokenInformation();
                            }                            
                        }
                    }
                }
            }).executeAsync();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result of the Facebook login activity to the active session, which finishes
        // opening it and then calls statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        LogUtils.d("gecko", "Registration :- " + "accessToken present "
                + (Session.getActiveSession().getAccessToken() != null));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saves the session into the bundle so restoreSession in onCreate can rebuild it after the
        // activity is recreated.
        Session.saveSession(session, outState);
    }

    /**
     * If the given email exists on Geckocloud server login is allowed else registration will happened and login process will continue
     * @param email - user facebook registered email
     */
    protected void LoginWithFacebook(String email) {
        // Sends the Facebook access token and the profile email to the Facebook login endpoint; on
        // a 200 reply the background handler passes the body to getDataFromJson, so this path
        // joins the form path at the token-storing step.
        LogUtils.d("gecko", "Registration :- " + "LoginWithFacebook " + email);

        Uri FbloginUri = Uri.parse(ServerApi.LOGIN_WITH_FACEBOOK);               
        Bundle params = new Bundle();
        params.putInt("suppress_response_codes", 0);
        params.putString("access_token", Session.getActiveSession().getAccessToken());
        params.putString("email", email);
        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, FbloginUri);
        args.putParcelable(ARGS_PARAMS, params);
        // obtainMessage sets what to the request id and obj to the args bundle; the ServiceHandler
        // case with the same id handles it.
        mServiceHandler.obtainMessage(LOADER_LOGIN_WITH_FACEBOOK, args).sendToTarget();
    }

    /**
     * Calls the function to register the user, checks for email field first
     */
    private void registerUser() {
        // A new cancelable dialog is created on every call but shown only once a request is
        // actually sent, so a failed validation or an offline device shows no progress.
        LogUtils.d("gecko", "Registration ::- registerUser");

        registerProgressDialog = new ProgressDialog(context);
        registerProgressDialog.setMessage(getResources().getString(R.string.please_wait));
        registerProgressDialog.setCancelable(true);

        // Validation runs first so an offline device still gets field errors before the
        // connectivity alert.
        if (validate()) {
            if (InternetStatus.getInstance(context).isOnline(context)) {
                /**
                 * retrieve data from server
                 */
                getDataFromServer();

            } else {
                mAlertDialog = new CustomAlertDialog(context, getResources().getString(R.string.internet_message),
                        getResources().getString(R.string.enable_wifi));
                mAlertDialog.buildCustomAlertDialog();
            }
        }
    }

    /**
     * Validate username, email, password, confirmpassword
     * 
     * @return true if all fields are valid and the passwords match
     */
    private boolean validate() {
        // All four validators are called before their results are combined, so each field is
        // checked even when an earlier one fails. The password comparison runs only when all four
        // pass.
        boolean isUserNameValid = UserInputValidation.isUserName(context, (EditText) findViewById(R.id.registration_name));
        boolean isEmailValid = UserInputValidation.isEmailAddress(context, (EditText) findViewById(R.id.registration_email_id));
        boolean isPasswordValid = UserInputValidation.isPassword(context, (EditText) findViewById(R.id.registration_password));
        boolean isConfirmPasswordValid = UserInputValidation.isPassword(context,
                (EditText) findViewById(R.id.registration_confirm_password));

        /**
         * if all fields are valid then enter if condition
         */
        if (isUserNameValid && isEmailValid && isPasswordValid && isConfirmPasswordValid) {
            String password = ((EditText) findViewById(R.id.registration_password)).getText().toString();
            String confirmPassword = ((EditText) findViewById(R.id.registration_confirm_password)).getText().toString();

            // Exact, case-sensitive comparison: "Secret1" and "secret1" differ, so the confirm
            // field gets an error and false is returned.
            if (password.equals(confirmPassword)) {
                return true;
            } else {
                ((EditText) findViewById(R.id.registration_confirm_password)).setError("Does not match with password");
                return false;
            }

        }

        return false;
    }

    /**
     * Builds url with the required parameters and sends the request to the background handler.
     */
    private void getDataFromServer() {
        // Shown before the request is queued; every outcome path either dismisses or cancels it.
        registerProgressDialog.show();

        Uri registerUrl = Uri.parse(ServerApi.REGISTER_USER_API);

        Bundle params = new Bundle();
        // Field values are read at send time, so the request carries what is on screen when
        // Register is pressed.
        params.putString("suppress_response_codes", "0");
        params.putString("name", ((EditText) findViewById(R.id.registration_name)).getText().toString());
        params.putString("email", ((EditText) findViewById(R.id.registration_email_id)).getText().toString());
        params.putString("password", ((EditText) findViewById(R.id.registration_password)).getText().toString());
        params.putString("password_confirmation", ((EditText) findViewById(R.id.registration_confirm_password)).getText().toString());

        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, registerUrl);
        args.putParcelable(ARGS_PARAMS, params);
        // Handled on the background thread by the LOADER_REGISTER_USER case.
        mServiceHandler.obtainMessage(LOADER_REGISTER_USER, args).sendToTarget();
    }

    /**
     * Registers the given terminal application with Gecko server.
     */
    private void RegisterApp() {

        // Second step: needs the accessToken stored by getDataFromJson and sends it as api_key.
        // When called from getDataFromJson it runs on whatever thread that was, which for the form
        // and Facebook paths is the background thread.
        LogUtils.d("gecko", "Registration ::- RegisterApp");
        Uri registerAppUri = Uri.parse(ServerApi.REGISTER_APP);

        /**
         * Get token stored earlier.
         */
        String token = preferences.getString("accessToken", null);

        /**
         * Get mac address of the device
         */
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String macAddress = wInfo.getMacAddress();

        LogUtils.d("gecko", "UserRegistrationPage ::- mac address " + macAddress);
        LogUtils.d("gecko", "UserRegistrationPage ::- token present " + (token != null));

        Bundle params = new Bundle();
        params.putString("name", getResources().getString(R.string.tag));
        // The device is identified by Settings.Secure.ANDROID_ID; name, software version, model
        // and device version come from fixed string resources.
        params.putString("device_code", android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));
        params.putString("software_version", getResources().getString(R.string.software_version));
        params.putString("device_model", getResources().getString(R.string.device_model));
        params.putString("device_version", getResources().getString(R.string.device_version));
        params.putString("api_key", token);

        Bundle args = new Bundle();
        args.putParcelable(ARGS_URI, registerAppUri);
        args.putParcelable(ARGS_PARAMS, params);
        // Handled by the LOADER_REGISTER_APP case, whose success path calls GetRegisteredData.
        mServiceHandler.obtainMessage(LOADER_REGISTER_APP, args).sendToTarget();
    }

    /**
     * Stores the app id of the active user and registers for push notifications.
     */
    private void RegisterForNotification() {

        // Third step: reads the user row stored by GetRegisteredData using the saved user id (0
        // when missing) and copies its app id into preferences. Without a matching row nothing
        // happens at all, so the screen stays where it is. The GCM request itself is made by
        // register(), which builds its own parameters after obtaining a fresh registration id.
        LogUtils.d("gecko", "Registration ::- RegisterForNotification");
        String token = preferences.getString("accessToken", null);
        int user_id = preferences.getInt("id", 0);

        User active_user = mBLEDeviceDataSource.getUserWithUserId(user_id);

        if (active_user != null) {
            SharedPreferences.Editor edit = preferences.edit();
            // commit() writes synchronously, so the read just below sees the value.
            edit.putInt("app_id", active_user.getAppId());
            edit.commit();

            int app_id = preferences.getInt("app_id", 0);
            String app_token = preferences.getString("app_token", null);

            LogUtils.d("gecko", "UserRegistrationPage ::- app_id is " + app_id);

            // The app id is put into the path: with app id 42 the address is
            // REGISTER_APP_NOTIFICATION followed by "42/register_notifications.json?".
            Uri registerNotificationApp = Uri.parse(ServerApi.REGISTER_APP_NOTIFICATION + app_id + "/register_notifications.json?");
            Bundle params = new Bundle();
            params.putInt("id", app_id);
            params.putString("notification_type", getResources().getString(R.string.notification_type));
            if (app_token != null) {
                params.putString("registration_id", app_token);
            }
            params.putString("api_key", token);

            Bundle args = new Bundle();
            args.putParcelable(ARGS_URI, registerNotificationApp);
            args.putParcelable(ARGS_PARAMS, params);
            /**
             * Finish registration and register with GCM in the background
             */
            getRegisterForNotificationData();
            // Runs after the screen switch has been set up; the push registration continues in an
            // AsyncTask whose outcome this screen does not wait for.
            register();
        }
    }

    /**
     * Returns null when the bundle lacks either key; otherwise a RESTLoader that POSTs the params
     * to the Uri.
     */
    @Override
    public Loader<RESTResponse> onCreateLoader(int id, Bundle bundle) {

        LogUtils.d("gecko", "Registration ::- onCreateLoader , bundle " + bundle);
        RESTLoader loader = null;
        if (bundle != null && bundle.containsKey(ARGS_URI) && bundle.containsKey(ARGS_PARAMS)) {
            Uri action = bundle.getParcelable(ARGS_URI);
            Bundle params = bundle.getParcelable(ARGS_PARAMS);

            loader = new RESTLoader(context, RESTLoader.HTTPVerb.POST, action, params);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<RESTResponse> loader, RESTResponse data) {
        // Decisions use the "status" field inside the JSON body. 200 continues the chain per
        // request id; 422 applies only to user registration; 400 only to notification
        // registration; 500 or an empty body shows a generic failure and destroys three loaders;
        // any other status passes the server message to showToast.
        String json = data.getData();
        int id = loader.getId();

        try {
            LogUtils.d("gecko", " Registration onLoadFinished  " + id);

            if (json != null && !json.isEmpty()) {
                JSONObject jobj = new JSONObject(json);
                // Missing "status" or "message" keys throw JSONException, which is only printed,
                // so the progress dialog stays as it is.
                int status = jobj.getInt("status");
                String message = jobj.getString("message");

                if (status == 200) {

                    switch (id) {
                    // Destroying a loader after its result is used means a later initLoader with
                    // the same id builds a new loader instead of delivering this cached result
                    // again.
                    case LOADER_REGISTER_USER:
                        getDataFromJson(json);
                        /** Destroy register user loader in all scenarios */
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
                        break;

                    case LOADER_REGISTER_APP:
                        GetRegisteredData(json);
                        /** Destroy register with app loader in all scenarios */
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_APP);
                        break;

                    case LOADER_REGISTER_NOTIFICATION:
                        getRegisterForNotificationData();

                        /**
                         * Destroy registration for notification loader in all scenarios
                         */
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_APP);
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_NOTIFICATION);
                        break;

                    case LOADER_LOGIN_WITH_FACEBOOK:
                        // The Facebook loader is destroyed before parsing so a repeat attempt
                        // starts a new request.
                        getSupportLoaderManager().destroyLoader(LOADER_LOGIN_WITH_FACEBOOK);
                        getDataFromJson(json);
                        break;
                    }
                } else if (status == 422) {
                    switch (id) {
                    // 422 means the email is already taken; showToast replaces the server message
                    // with a fixed string for that status.
                    case LOADER_REGISTER_USER:
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
                        if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                            registerProgressDialog.dismiss();
                        }
                        showToast(message, status);
                        break;

                    }
                } else if (status == 400) {
                    if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                        registerProgressDialog.dismiss();
                    }

                    switch (id) {
                    case LOADER_REGISTER_NOTIFICATION:
                        showToast(getString(R.string.try_again), status);
                        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_NOTIFICATION);
                        break;
                    }
                } else if (status == 500) {
                    if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                        registerProgressDialog.dismiss();
                    }
                    // Status 0 is passed so showToast displays the given string rather than
                    // treating it as a 500.
                    showToast(getString(R.string.internet_connection_failed), 0);

                    // Destroy loaders in all scenarios
                    getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
                    getSupportLoaderManager().destroyLoader(LOADER_REGISTER_APP);
                    getSupportLoaderManager().destroyLoader(LOADER_REGISTER_NOTIFICATION);
                } else {
                    if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                        registerProgressDialog.dismiss();
                    }
                    // showToast only displays something for 0, 400, 422 and 500, so another status
                    // here dismisses the dialog without a message.
                    showToast(message, status);

                }
            } else {
                if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                    registerProgressDialog.dismiss();
                }
                showToast(getString(R.string.internet_connection_failed), 0);
                // Destroy loaders in all scenarios
                getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
                getSupportLoaderManager().destroyLoader(LOADER_REGISTER_APP);
                getSupportLoaderManager().destroyLoader(LOADER_REGISTER_NOTIFICATION);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds no references to loader data, so reset only logs.
     */
    @Override
    public void onLoaderReset(Loader<RESTResponse> restResponseLoader) {
        LogUtils.d("gecko", " Registration onLoaderReset  ");
    }

    /**
     * Stores the user data returned by the server and registers the app
     * @param json string from server
     */
    private void getDataFromJson(String json) {
        // Expects a body shaped like
        // {"data":{"authentication_token":…,"id":…,"name":…,"email":…}}; all four are stored
        // before moving to app registration. A missing key throws JSONException, which cancels the
        // dialog and shows a generic failure.
        String token = null;
        String name = null;
        String email = null;
        int userId = 0;
        try {

            JSONObject data = (JSONObject) new JSONTokener(json).nextValue();
            data = data.getJSONObject("data");

            token = data.getString("authentication_token");
            userId = data.getInt("id");
            name = data.getString("name");
            email = data.getString("email");

            /**
             * Store fetched data in the shared preference.
             */
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("accessToken", token);
            edit.putInt("id", userId);
            edit.putString("name", name);
            edit.putString("email", email);
            // Committed before RegisterApp because that method reads accessToken back from
            // preferences rather than taking it as an argument.
            edit.commit();

            /**
             * Get app_id for particular mobile.
             */
            RegisterApp();

        } catch (JSONException e) {
            LogUtils.d("gecko", "Failed to parse JSON.");
            // May run on the background thread, so the dialog and message bar are touched through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (registerProgressDialog != null) {
                        registerProgressDialog.cancel();
                    }
                    showToast(getString(R.string.internet_connection_failed), 0);
                }
            });
        }
    }

    /**
     * Stores the user with the returned app id in the database and registers for notifications
     * @param json - json string from server end
     */
    private void GetRegisteredData(String json) {
        int app_id = 0;
        try {
            // Expects the app id at data.app.id in the body.
            JSONObject app = (JSONObject) new JSONTokener(json).nextValue();
            app = app.getJSONObject("data");
            app = app.getJSONObject("app");
            app_id = app.getInt("id");
            LogUtils.d("gecko", "UserRegistration :- " + "app_id " + app_id);

            /**
             * Read the stored token and user id.
             */
            String token = preferences.getString("accessToken", null);
            int user_id = preferences.getInt("id", 0);

            User user = User.getInstance();
            user.setAccessToken(token);
            user.setUserName(((EditText) findViewById(R.id.registration_name)).getText().toString());
            user.setEmail(((EditText) findViewById(R.id.registration_email_id)).getText().toString());
            user.setPassword(((EditText) findViewById(R.id.registration_password)).getText().toString());
            user.setConfirmPassword(((EditText) findViewById(R.id.registration_confirm_password)).getText().toString());
            user.setUserId(user_id);
            // The user id and token come from preferences, the other fields from the form; with
            // the Facebook path the form fields may be empty.
            user.setAppId(app_id);

            // store the fetched user information into the database
            mBLEDeviceDataSource.addLEUser(user);

            // register for notifications
            RegisterForNotification();

        } catch (JSONException e) {
            LogUtils.d("gecko", "Failed to parse JSON.");
            // Same failure handling as getDataFromJson: cancel the dialog and show the generic
            // message on the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (registerProgressDialog != null) {
                        registerProgressDialog.cancel();
                    }
                    showToast(getString(R.string.internet_connection_failed), 0);
                }
            });
        }
    }

    /**
     * Marks the user as active and moves on to the home screen.
     */
    private void getRegisterForNotificationData() {

        // Final step of every successful path. Sets first_launch to false in this activity's
        // private preferences file, which getPreferences keeps apart from the default one, and
        // sets active_user true in the default preferences.
        if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
            registerProgressDialog.dismiss();
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref.getBoolean(getString(R.string.first_launch), true)) {
            // do first-launch tasks
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.first_launch), false);
            editor.commit();
        }

        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("active_user", true);
        edit.commit();

        // check for facebook is opened or not
        if (!Session.getActiveSession().isOpened()) {
            // A closed Facebook session means the form path: a congratulations dialog appears and
            // HomeScreen opens only after OK. An opened session goes straight to HomeScreen.
            new AlertDialog.Builder(this).setTitle(getString(R.string.congratulations))
                    .setMessage(getString(R.string.part_of_gecko_team))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Registration1.this.finish();
                            Intent intent = new Intent(context, HomeScreen.class);
                            // CLEAR_TASK together with NEW_TASK empties the existing task, so back
                            // from HomeScreen cannot return to registration.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        } else {
            finish();
            Intent intent = new Intent(context, HomeScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed here so the alert window does not outlive the visible activity.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Quitting the HandlerThread drops queued messages, but a request already being handled
        // runs until its handler returns. The data source instance is static and is closed here.
        super.onDestroy();
        if (mService != null) {
            mService.clearRegistrationHandler();
        }
        if (registerProgressDialog != null) {
            registerProgressDialog.dismiss();
        }
        handler.removeCallbacksAndMessages(null);
        mThread.quit();
        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.close();
        }
        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_USER);
        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_APP);
        getSupportLoaderManager().destroyLoader(LOADER_REGISTER_NOTIFICATION);
    }

    @Override
    public void onBackPressed() {
        // super runs first and finishes the activity. If a token exists but GCM has not stored an
        // app_token yet, every key in the default preferences is cleared, not only the token: with
        // token "abc" and no app_token, id, name, email and app_id are removed as well.
        super.onBackPressed();
        String token = preferences.getString("accessToken", null);
        String app_token = preferences.getString("app_token", null);

        /**
         * If any interuption during user registration, delete access token if there is no app_token.
         */
        if (token != null && app_token == null) {
            edit = preferences.edit();
            edit.clear();
            edit.commit();
        }
    }

    /**
     * showToast for error message display
     * @param message show user specified message
     * @param status error status
     */
    public void showToast(String message, int status) {
        // Maps a status to the text shown: 422 always shows the fixed "email already taken" string
        // and ignores the message; 500, 400 and 0 show the message as given; any other status
        // shows nothing.
        switch (status) {
        case 422:
            ToastMessage(getString(R.string.title_activity_registration), getString(R.string.email_already_taken));
            break;
        case 500:
            ToastMessage(getString(R.string.title_activity_registration), message);
            break;

        case 400:
            ToastMessage(getString(R.string.title_activity_registration), message);
            break;

        case 0:
            ToastMessage(getString(R.string.title_activity_registration), message);
            break;
        }
    }

    /**
     * ToastMessage is used to provide toast to users
     * @param title Message tag line
     * @param message Message to display in toast
     */
    public void ToastMessage(String title, String message) {
        // Shows the message in the MessageBar with " X " as its action label.
        mMessageBar.show(message, " X ");
    }

    /**
     * Tapping the message bar action has no effect on the registration flow.
     */
    @Override
    public void onMessageClick(Parcelable token) {
    }

    /**
     * textWatcher is used to delete the access token if the email and password fields are entered again
     */
    private TextWatcher textWatcher = new TextWatcher() {
        // Only onTextChanged does work; the other two callbacks are required by the interface.
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Runs on every change, including text set by code. Writing null for accessToken removes
        // the key, and app_id goes back to 0, so the next submit starts again at registerUser;
        // app_token is left untouched.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            edit = preferences.edit();
            edit.putString("accessToken", null);
            edit.putInt("app_id", 0);
            edit.commit();
        }
    };

    /**
     * Runs on mThread. Each case POSTs a UTF-8 url-encoded form built by RESTLoader.paramsToList,
     * reads the whole body, and uses the JSON "status" field; the HTTP status code is only logged.
     * A 200 continues the chain on this thread; other outcomes cancel the dialog and show a
     * message through runOnUiThread. Messages with any other what value are ignored.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            LogUtils.d("gecko", "!msg received by service mHandler: " + msg.what);
            switch (msg.what) {
            case LOADER_REGISTER_USER:
                try {
                    String json;
                    Bundle bundle = (Bundle) msg.obj;
                    Uri action = bundle.getParcelable(ARGS_URI);
                    Bundle params = bundle.getParcelable(ARGS_PARAMS);

                    HttpParams httpParameters = new BasicHttpParams();
                    HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
                    HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
                    // 15000 ms apply separately to connecting and to each socket read, so a slow
                    // reply can take longer than 15 s in total.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost request = new HttpPost();
                    request.setURI(new URI(action.toString()));
                    if (params != null) {
                        LogUtils.d("gecko", "Registration ::- loader_search , params " + params.keySet());

                        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(RESTLoader.paramsToList(params), HTTP.UTF_8);
                        request.setEntity(formEntity);
                    }

                    HttpResponse response = httpclient.execute(request);
                    json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    // The HTTP code is logged only; the JSON body decides what happens next.
                    int statusCode = response.getStatusLine().getStatusCode();
                    LogUtils.d("gecko", "Registration ::- loader_search response, code: " + statusCode);

                    // A body that is not a JSON object throws here and ends in the catch block
                    // with the generic failure message.
                    JSONObject jobj = new JSONObject(json);
                    final int status = jobj.getInt("status");
                    final String message = jobj.getString("message");
                    // On 200 the user data is stored and RegisterApp queues the next message to
                    // this same handler, which runs after this one returns.
                    if (status == 200) {
                        /**
                         * Parse and store the returned user data
                         * ***/
                        getDataFromJson(json);

                    } else if (status == 422) {
                        // status and message are final so the Runnable can capture them; 422 shows
                        // the fixed "email already taken" text.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (registerProgressDialog != null) {
                                    registerProgressDialog.cancel();
                                }
                                showToast(message, status);
                            }
                        });

                    } else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (registerProgressDialog != null) {
                                    registerProgressDialog.cancel();
                                }
                                showToast(getString(R.string.internet_connection_failed), 0);
                            }
                        });

                } catch (Exception e) {
                    // Catching Exception covers network errors, a malformed Uri and JSON parsing
                    // failures alike; all show the generic failure.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (registerProgressDialog != null) {
                                registerProgressDialog.cancel();
                            }
                            showToast(getString(R.string.internet_connection_failed), 0);
                        }
                    });
                }
                break;

            // Same request setup as user registration; on 200 GetRegisteredData stores the user
            // row and moves on to notification registration on this thread.
            case LOADER_REGISTER_APP: // register the app in the background
                try {
                    String json;
                    Bundle bundle = (Bundle) msg.obj;
                    Uri action = bundle.getParcelable(ARGS_URI);
                    Bundle params = bundle.getParcelable(ARGS_PARAMS);

                    HttpParams httpParameters = new BasicHttpParams();
                    HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
                    HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost request = new HttpPost();
                    request.setURI(new URI(action.toString()));
                    if (params != null) {
                        LogUtils.d("gecko", "Registration ::- loader_search , params " + params.keySet());
                        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(RESTLoader.paramsToList(params), HTTP.UTF_8);
                        request.setEntity(formEntity);
                    }

                    HttpResponse response = httpclient.execute(request);
                    json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    int statusCode = response.getStatusLine().getStatusCode();
                    LogUtils.d("gecko", "Registration ::- loader_search response, code: " + statusCode);

                    JSONObject jobj = new JSONObject(json);
                    final int status = jobj.getInt("status");
                    final String message = jobj.getString("message");
                    // Only 200 continues; every other status, including 422, shows the generic
                    // failure.
                    if (status == 200) {
                        // Parse and store the returned app data
                        GetRegisteredData(json);
                    } else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (registerProgressDialog != null) {
                                    registerProgressDialog.cancel();
                                }
                                showToast(getString(R.string.internet_connection_failed), 0);
                            }
                        });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (registerProgressDialog != null) {
                                registerProgressDialog.cancel();
                            }
                            showToast(getString(R.string.internet_connection_failed), 0);
                        }
                    });
                }
                break;

            // Facebook login uses the same request setup; a 200 reply goes through
            // getDataFromJson, exactly like form registration.
            case LOADER_LOGIN_WITH_FACEBOOK:
                try {
                    String json;
                    Bundle bundle = (Bundle) msg.obj;
                    Uri action = bundle.getParcelable(ARGS_URI);
                    Bundle params = bundle.getParcelable(ARGS_PARAMS);

                    HttpParams httpParameters = new BasicHttpParams();
                    HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
                    HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                    HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost request = new HttpPost();
                    request.setURI(new URI(action.toString()));
                    if (params != null) {
                        LogUtils.d("gecko", "Registration ::- loader_search , params " + params.keySet());
                        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(RESTLoader.paramsToList(params), HTTP.UTF_8);
                        request.setEntity(formEntity);
                    }

                    HttpResponse response = httpclient.execute(request);
                    json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    int statusCode = response.getStatusLine().getStatusCode();
                    LogUtils.d("gecko", "Registration ::- loader_search response, code: " + statusCode);

                    JSONObject jobj = new JSONObject(json);
                    final int status = jobj.getInt("status");
                    final String message = jobj.getString("message");
                    if (status == 200) {
                        // Parse and store the returned user data
                        getDataFromJson(json);
                    } else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (registerProgressDialog != null) {
                                    registerProgressDialog.cancel();
                                }
                                showToast(getString(R.string.internet_connection_failed), 0);
                            }
                        });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (registerProgressDialog != null) {
                                registerProgressDialog.cancel();
                            }
                            showToast(getString(R.string.internet_connection_failed), 0);
                        }
                    });
                }
                break;
            } // end switch

        } // end handleMessage
    } // end ServiceHandler class

    /**
     * Runs push registration off the main thread: gcm.register blocks until GCM returns a
     * registration id for the configured project number, which is saved as app_token and posted
     * with the app id, notification type and access token. The server reply is only logged, only
     * IOException is caught, and no onPostExecute is overridden, so the returned value has no
     * effect.
     */
    private void register() {

        LogUtils.d("gecko", "Registration ::- register");

        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... args) {
                LogUtils.d("gecko", "Registration ::- doInBackground");
                try {
                    if (gcm != null) {

                        // Once app_token is saved, onBackPressed no longer clears the stored
                        // preferences.
                        app_token = gcm.register(getString(R.string.project_number));
                        LogUtils.d("gecko", "Registration :- " + "registrationId received " + (app_token != null));

                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("app_token", app_token);
                        edit.commit();

                        int app_id = preferences.getInt("app_id", 0);
                        String token = preferences.getString("accessToken", null);

                        Bundle params = new Bundle();
                        params.putInt("id", app_id);
                        params.putString("notification_type", getResources().getString(R.string.notification_type));
                        params.putString("registration_id", app_token);
                        params.putString("api_key", token);

                        /**
                         * Create a new HttpClient and Post Header
                         */
                        HttpPost request = new HttpPost(ServerApi.REGISTER_APP_NOTIFICATION + app_id
                                + "/register_notifications.json?");
                        // The app id and access token are read from preferences at this moment,
                        // after RegisterForNotification wrote the app id.
                        LogUtils.d("gecko", "RESTLoader :- mParams " + params.keySet());

                        /** Convert bundle to String */
                        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(RESTLoader.paramsToList(params), HTTP.UTF_8);
                        /** Set entity */
                        request.setEntity(formEntity);

                        /**
                         * set charset
                         */
                        HttpParams httpParameters = new BasicHttpParams();
                        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
                        HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);

                        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                        HttpConnectionParams.setSoTimeout(httpParameters, 15000);

                        HttpClient httpclient = new DefaultHttpClient(httpParameters);
                        HttpResponse response = httpclient.execute(request);

                        String responseMsg = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

                        StatusLine responseStatus = response.getStatusLine();
                        // A missing status line is logged as 0.
                        int statusCode = responseStatus != null ? responseStatus.getStatusCode() : 0;

                        LogUtils.d("gecko", "!registration id response, status code: " + statusCode + " , response msg: "
                                + responseMsg);

                    }
                } catch (IOException ex) {
                    LogUtils.d("Registration Error", ex.getMessage());
                }
                // Returns true whether or not the request succeeded.
                return true;
            }
        }.execute(null, null, null);

    }

    /**
     * Called on each state change of the session it is attached to; work starts only when the
     * active session is opened and has an access token.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        public void call(Session session, SessionState state, Exception exception) {
            LogUtils.d("gecko", "Registration :- SessionStatusCallback accessToken present : "
                    + (session.getAccessToken() != null));
            LogUtils.d("gecko", "Registration :- SessionStatusCallback session active : " + session.isOpened());

            // Checks the process-wide active session rather than the session argument.
            if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()
                    && Session.getActiveSession().getAccessToken() != null) {

                if (registerProgressDialog != null && registerProgressDialog.isShowing()) {
                    registerProgressDialog.dismiss();
                }
                // Any dialog already showing is replaced with a non-cancelable one, so it cannot
                // be dismissed while the profile and server login run; it is closed by the
                // no-email path, a failure Runnable or getRegisterForNotificationData.
                registerProgressDialog = new ProgressDialog(context);
                registerProgressDialog.setMessage(getResources().getString(R.string.please_wait));
                registerProgressDialog.setCancelable(false);
                registerProgressDialog.show();
                // making request to /me API
                processSessionStatus(Session.getActiveSession());
            }
        }
    }
}

package com.ixritro.gecko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.callera.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Screen that shows this device's stored locations on a map next to the phone's own position. It
 * is its own Play services connection, failure and location listener.
 */
public class LocationUpdate extends FragmentActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener, GooglePlayServicesClient.ConnectionCallbacks, LocationListener,

GooglePlayServicesClient.OnConnectionFailedListener {
	/* ************* GLOBAL VARIABLES ************** */
	private LocationClient mLocationClient;
	/**
	 * Request code passed both to the resolution activity and to the error dialog, so either
	 * result comes back under the same code.
	 */
	private static final int PLAY_SERVICES_REQUEST = 0;
	private LocationRequest mLocationRequest;
	private GoogleMap map;
	private Context mContext;
	private String geckoName;
	private int profile;
	private String device;
	private LocationManager mLocManager;
	private LinearLayout map_back;
	private TextView map_txt_back;
	private static BLEDeviceDataSource mBLEDeviceDataSource =null;
	private Switch locationHistory;
	private GoogleMap allMap;
	private TextView profile_key_gecko_name;

	/* ***********************************
	 * onCreate() 
	 * Initialize all view here , also create instance 
	 * for LocationRequest , LocationClient.
	 * **********************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras bundle is read without a null check, so the starting intent must carry the
		// address, profile and name extras.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_update);
		mContext = this;

		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		// The address extra is later used as the key for every location lookup in the data source,
		// so an absent extra makes those lookups run with null.
		device = bundle.getString("com.ixritro.gecko.EXTRA_ADDRESS");
		// Only profile 1 has a screen to return to in startProfileScreen; any other value leaves
		// the return intent null.
		profile = bundle.getInt("profile");
		geckoName = bundle.getString("GeckoName");

		/* *************** LOCATION MANAGER **********************/
		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		/* **** FIND VIEW BY ID ****/
		map_back = (LinearLayout) findViewById(R.id.map_back);
		map_txt_back = (TextView) findViewById(R.id.map_txt_back);
		profile_key_gecko_name = (TextView) findViewById(R.id.profile_key_gecko_name);
		profile_key_gecko_name.setText(geckoName);

		locationHistory = (Switch) findViewById(R.id.location_history);


		/* Action to be taken on onClick , call respective class method from here */
		map_back.setOnClickListener(this);
		map_txt_back.setOnClickListener(this);
		locationHistory.setOnCheckedChangeListener(this);
		// map and allMap are taken from the same fragment, so clearing one clears the markers
		// drawn through the other.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();

		/* Creaing instance */
		allMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
				.getMap();

		/* open database object*/
		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
		// When the database cannot be opened the activity finishes, but onCreate keeps going and
		// still builds and connects the location client.
		try {

			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			LogUtils.d("connovate", "Unable to open database");
			Toast.makeText(mContext, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
			finish();
		}

		// This class passes itself as all three callbacks, so onConnected and onConnectionFailed
		// arrive here.
		mLocationClient = new LocationClient(this, this, this);

		mLocationRequest = LocationRequest.create();
		// Low power priority, so fixes come mostly from network sources rather than GPS.
		mLocationRequest
		.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		// connect() returns at once. getLastLocation is only read after the one-second delays
		// below, once isConnected() is true.
		mLocationClient.connect();
	} // ENDS HERE ONCREATE();


	/* ****************************************
	 * onClick() 
	 * This method is overriden on Onclick listener,
	 * Action is taken Onclick here
	 * ****************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.map_back:
			startProfileScreen(device, profile);
			break;
		case R.id.map_txt_back:
			startProfileScreen(device, profile);
			break;
		}
	}

	
	/**********************************
	 *  public void startProfileScreen(String device , int profile)
	 * starts previous activity depending upon requested from
	 * device - Device address
	 * profile - which profile is currently activated
	 **********************************/
	private void startProfileScreen(String device, int profile) {
		// finish() is called before the intent is built, so this screen closes even if the later
		// start call throws.
		finish();
		Bundle bundle = new Bundle();
		Intent i = null;
		bundle.putInt("profile", profile);
		bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", device);
		// Only profile 1 picks a target. Any other profile leaves i null and the setFlags call
		// below throws.
		switch (profile) {
		
		case 1:
			i = new Intent(mContext, ProfileKey.class);
			break;
		default:
			break;

		}

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		startActivity(i);
	}

	 /* ***********************************************
	  *  onStart()
	  * this method gets called @startActivity called,  
	  * checks for currentlocation or last location of device
	  * and place a marker as respectively
	  * ***********************************************/
	Handler mHandler =new Handler();
	/**
	 * Set from the last stored device location before the lastLocation and locHistory runnables
	 * run. Both of them use it as the camera target.
	 */
	private LatLng lastDeviceLocation =null;
	/**
	 * Each start schedules one drawing pass one second later. The delay gives the client time to
	 * connect.
	 */
	protected void onStart() {
		super.onStart();

		// The data source is used on this line before the null check on the next line, so that
		// check only guards loc.
		DeviceLocation loc = mBLEDeviceDataSource.getLastDeviceLocation(device);
		if(mBLEDeviceDataSource != null && loc !=null) {
			// The coordinates are doubles, so String.valueOf never gives "null" here and this
			// check only passes.
			if((!String.valueOf(loc.getLongitutde()).equals("null")) && !String.valueOf(loc.getLatitude()).equals("null")){ 

				lastDeviceLocation = new LatLng(loc.getLatitude(), loc.getLongitutde());
				mHandler.postDelayed(lastLocation,1000);
			}
		}
		else {
			mHandler.postDelayed(location,1000);
		}

	} // ENDS HERE ONSTART();


	// shows the current location together with the device's last stored location
	private Runnable lastLocation =new Runnable() {

		// Draws the phone's fix and the stored last device location, then centres the camera on
		// the device location at zoom 18.
		@Override
		public void run() {
			Location currentLocation =null;  

			if (mLocationClient.isConnected()) {
				currentLocation = mLocationClient
						.getLastLocation();

			}

			// With no fix, nothing is drawn. The settings prompt shows only when both GPS and
			// network providers are off.
			if (currentLocation != null) {
				allMap.clear();

				double  latitude  = currentLocation.getLatitude();
				double  longitude = currentLocation.getLongitude();
				LatLng  currentLatLng = new LatLng(latitude, longitude);
				LogUtils.d("connovate","LocationUpdate :- latitude "+ currentLatLng.latitude);
				LogUtils.d("connovate","LocationUpdate :- longitude "+currentLatLng.longitude);
				map.addMarker(new MarkerOptions().position(currentLatLng).title("current location").icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker_pin_map_gps)));
				map.addMarker(new MarkerOptions().position(lastDeviceLocation).title("Last location"));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastDeviceLocation,18));
				map.animateCamera(CameraUpdateFactory.zoomTo(18),1000,null);

			} else {

				if(!mLocManager.isProviderEnabled(
						LocationManager.GPS_PROVIDER) && !mLocManager.isProviderEnabled(
								LocationManager.NETWORK_PROVIDER)) {
					showSettingsAlert();

				}
			}
		}
	};

	/**
	 * Draws only the phone's own position. Used when there is no stored device location.
	 */
	private Runnable location = new Runnable() {

		@Override
		public void run() {

			Location currentLocation = null;  

			if (mLocationClient.isConnected()) {
				currentLocation = mLocationClient
						.getLastLocation();

			}

			if (currentLocation != null) {
				allMap.clear();

				double  latitude  = currentLocation.getLatitude();
				double  longitude = currentLocation.getLongitude();
				LatLng  currentLatLng = new LatLng(latitude, longitude);
				LogUtils.d("connovate","LocationUpdate :- location latitude "+ currentLatLng.latitude);
				LogUtils.d("connovate","LocationUpdate :- location longitude "+currentLatLng.longitude);
				map.addMarker(new MarkerOptions().position(currentLatLng).title("current location").icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker_pin_map_gps)));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,18));
				map.animateCamera(CameraUpdateFactory.zoomTo(18),1000,null);

			} else {

				if(!mLocManager.isProviderEnabled(
						LocationManager.GPS_PROVIDER) && !mLocManager.isProviderEnabled(
								LocationManager.NETWORK_PROVIDER)) {
					showSettingsAlert();

				}
			}

		}
	};

	/**
	 * Draws the phone's position plus one marker per stored device location, each titled with its
	 * "lat,lng" pair.
	 */
	private Runnable locHistory = new Runnable() {

		@Override
		public void run() {

			Location currentLocation = null;  

			if (mLocationClient.isConnected()) {
				currentLocation = mLocationClient
						.getLastLocation();

			}

			if (currentLocation != null) {
				// Clears through map, then draws through allMap. This only works because both
				// refer to the same fragment's map.
				map.clear();

				double  latitude  = currentLocation.getLatitude();
				double  longitude = currentLocation.getLongitude();
				LatLng  currentLatLng = new LatLng(latitude, longitude);
				allMap.addMarker(new MarkerOptions().position(currentLatLng).title("current location").icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker_pin_map_gps)));
				List<DeviceLocation> devLocs =mBLEDeviceDataSource.getAllDeviceLocation(device);
				if (devLocs !=null) {
					for( int i=0;i<devLocs.size();i++) {
						LatLng allLocations = new LatLng(devLocs.get(i).getLatitude(), devLocs.get(i).getLongitutde());

						allMap.addMarker(new MarkerOptions().position(allLocations).title(devLocs.get(i).getLatitude()+","+devLocs.get(i).getLongitutde()));					}

				}

				// Centres on lastDeviceLocation, which is only set when a last stored location existed
				// as the screen started; else on the phone's position.
				allMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastDeviceLocation != null ? lastDeviceLocation : currentLatLng,18));
				allMap.animateCamera(CameraUpdateFactory.zoomTo(18),100,null);

			} else {
				if(!mLocManager.isProviderEnabled(
						LocationManager.GPS_PROVIDER) && !mLocManager.isProviderEnabled(
								LocationManager.NETWORK_PROVIDER)) {

					showSettingsAlert();
				}
			}

		}
	};

	/* ****************************************
	 * onDestroy() 
	 * Called When activity needs to be kill ,  
	 * Release all system resources here and 
	 * performs last clean-up.
	 *******************************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops any pending drawing runnables so none of them touch the map after the activity is
		// destroyed.
		if (mHandler != null){
			mHandler.removeCallbacksAndMessages(null);
		
		}
		if (mBLEDeviceDataSource !=null) {
			mBLEDeviceDataSource.close();
			
		}

		if (mLocationClient !=null) {

			if (mLocationClient.isConnected()) {
				// Updates are removed only while connected; removing them while disconnected would
				// throw.
				mLocationClient.removeLocationUpdates(this);
			}

			mLocationClient.disconnect();
			
		}
	}// ENDS HERE ON DESTROY();
	
	
	/* ++++++++++++++++++++++++++++++++++++++++++++++++
	 * onBackPressed()
	 * Initiates Previous Activity on Back Pressed,
	 * depending on the profile
	 * ++++++++++++++++++++++++++++++++++++++++++++++++*/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super already finishes this activity. The profile screen is then started again as a new
		// task.
		startProfileScreen(device,profile);

	} 

	/*&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&
	 * onCheckedChanged()
	 * @param buttonView,and isChecked
	 * Switch used to add Histrocal Locations of 
	 * found devices.
	 * &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&*/
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {

		case R.id.location_history :

			LogUtils.d("connovate","LocationUpdate :- onCheckedChanged ");
			LogUtils.d("connovate","LocationUpdate :-  switch state"+ locationHistory.isChecked());
			if (locationHistory.isChecked()) {

				LogUtils.d("connovate","LocationUpdate :- onCheckedChanged true");

				// Fetches the whole location list only to test it for null. The handler fetches it
				// again.
				if(mBLEDeviceDataSource != null && mBLEDeviceDataSource.getAllDeviceLocation(device) !=null) {
					
					mHandler.postDelayed(locHistory,1000);
				}
				else{

					mHandler.postDelayed(location,1000);
				}
				// Cancels a pending last-location pass so the history drawing is not drawn over by
				// it.
				mHandler.removeCallbacks(lastLocation);
			}

			else { 
				// As in onStart, the data source is used here before the null check that follows.
				DeviceLocation lastDevLoc =mBLEDeviceDataSource.getLastDeviceLocation(device);
				if(mBLEDeviceDataSource != null && lastDevLoc  !=null) { 
					
					if ((!String.valueOf(lastDevLoc.getLongitutde()).equals("null")) && !String.valueOf(lastDevLoc.getLatitude()).equals("null")){ 
						lastDeviceLocation = new LatLng(lastDevLoc.getLatitude(), lastDevLoc.getLongitutde());
						mHandler.postDelayed(lastLocation,1000);
				  }
				}
				else{ 
					
					mHandler.postDelayed(location,1000);
				}
				// Cancels a pending history pass so it cannot redraw markers after the switch is
				// turned off.
				mHandler.removeCallbacks(locHistory);
			}
			break;
		}
	}// ENDS HERE ONCHECKED();
	/* ==============================================
	 * 
	 * onConnectionFailed() starts a resolution for the result
	 * if one exists, otherwise shows an error dialogue
	 * ==============================================*/
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Google Play services can resolve some errors it detects.
		if (result.hasResolution()) {
			// The resolution activity reports back under PLAY_SERVICES_REQUEST, and that result is
			// not handled here.
			try {
				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(this, PLAY_SERVICES_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			// If no resolution is available, display a dialog to the user
			// with the error.
			int errorCode = result.getErrorCode();
			// Get the error dialog from Google Play services

			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(

					errorCode,

					this,

					PLAY_SERVICES_REQUEST);

			if (errorDialog != null) {

				// Create a new DialogFragment for the error dialog
				ErrorDialogFragment errorFragment =

						new ErrorDialogFragment();

				// Set the dialog in the DialogFragment

				errorFragment.setDialog(errorDialog);

				// Show the error dialog in the DialogFragment
				errorFragment.show(getSupportFragmentManager(), "Location Updates");
			}
		}
	}

	/* =====================================
	 * ErrorDialogFragment extends DialogFragment class
	 * Displays Error Dialog
	 *  ===================================*/
	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * Holds the Play services error dialog. It must be set with setDialog before show().
		 */
		private Dialog mDialog = null;

		/* **** CONSTRUCTOR ******/
		public ErrorDialogFragment() {
			super();
		}

		/* Set the Dialog to Display */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		/* Return a Dialog to Display */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns whatever was set. When the fragment is recreated without setDialog, this is
			// null.
			return mDialog;

		}
	} 
	
	/* =============================================
	 * onConnected()
	 * start receiving location
	 * update @requestLocationUpdate
	 *  ============================================*/
	@Override
	public void onConnected(Bundle dataBundle) {
		// Starts updates as soon as the client connects, and onLocationChanged stops them after
		// the first fix.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}
	/* =====================================
	 * On Disconnect() method is called On 
	 * location service Disconnection
	 *  =====================================*/
	@Override
	public void onDisconnected() {


	}
	/* =====================================
	 * onLocationChanged() , this method is called on 
	 * location change , 
	 * @param - location - location changed 
	 *  =====================================*/
	@Override
	public void onLocationChanged(Location location) {

		
		// Only one update is wanted: it warms up the fix that getLastLocation later returns.
		mLocationClient.removeLocationUpdates(this);

	}

	/* *****************************************
	 * public void showSettingsAlert()
	 * calls only in action 
	 * setting dialogue creation for 
	 * enabling  GPS and location Services
	 ******************************************/
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(LocationUpdate.this);

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.tag));

		// Setting Dialog Message
		alertDialog.setMessage(getString(R.string.enable_gps));

		// On pressing Settings button
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

			}
		});

		// Showing Alert Message
		alertDialog.show();

	}

}

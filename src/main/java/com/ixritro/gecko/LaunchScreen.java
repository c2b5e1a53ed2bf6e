/*
 * Runs the app's entry screen: onCreate opens the device database and sets up a four-image pager,
 * and each onStart shows the splash and posts afterSplash one second later. afterSplash sends
 * users with a stored access token and a non-zero app_id to HomeScreen, first marking hasDevice
 * when the database returns devices for the stored user id. Everyone else sees the welcome pager,
 * whose Get Started button opens Login. onResume and onPause also write default preference values.
 */
package com.ixritro.gecko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.callera.util.LogUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The initial launch screen: shows a splash, then either opens the home
 * screen for a logged-in user or shows the welcome pager.
 */
public class LaunchScreen extends Activity implements View.OnClickListener{


	private Context mContext;
	private TextView mButtonGetStarted;
	private Handler handler = new Handler();
	/**
	 * Shared device database, opened in onCreate and closed in onDestroy.
	 */
	private static BLEDeviceDataSource mBLEDeviceDataSource;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor edit;
	private BluetoothLeService mService = null;
	private String app_token = null;
	static GoogleCloudMessaging gcm;
	private float lastX;
	private LinearLayout splashScreen;
	private LinearLayout welcomeScreen;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.launch_screen);
		mContext = LaunchScreen.this;	
		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		edit = preferences.edit();
		splashScreen = (LinearLayout)findViewById(R.id.splash_screen);
		welcomeScreen = (LinearLayout)findViewById(R.id.welcome_screen);
		mButtonGetStarted = (TextView) findViewById(R.id.get_started);
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		viewPager.setAdapter(adapter);

		CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);
		
		mButtonGetStarted.setOnClickListener(this);
		
		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
		try {
			// If the database cannot be opened, the user is told and the activity finishes.
			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			LogUtils.d("connovate", "Unable to open database");
			Toast.makeText(mContext, R.string.unable_to_open_database, Toast.LENGTH_LONG).show();
			this.finish();
		}
		if (mService != null) {
			mService.setLaunchHandler(handler);
		}
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		splashScreen.setVisibility(View.VISIBLE);
		handler.postDelayed(afterSplash, 1000);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// getPreferences is private to this activity, so this first_launch flag is kept apart from
		// the default preferences; it turns false at the first pause and stays false.
		SharedPreferences sharedPref = LaunchScreen.this.getPreferences(Context.MODE_PRIVATE);
		if(sharedPref.getBoolean(getString(R.string.first_launch), true)){
			SharedPreferences.Editor editor = sharedPref.edit();
			editor .putBoolean(getString(R.string.first_launch), false);
			editor.commit();

		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		edit = preferences.edit();
		// phoneAlert is set to "0" only when it is absent, so an existing value is kept, while
		// syncwithserver is set to true on every resume.
		String phoneAlert = preferences.getString("phoneAlert", null);
		if(phoneAlert == null)
			edit.putString("phoneAlert", "0");
		edit.putBoolean("syncwithserver", true);

		edit.commit();
	}
	
	@Override 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_started:
			welcomeScreen.setVisibility(View.GONE);
			Bundle bundle = new Bundle();
			bundle.putBoolean("fb_session", false);
			Intent intent = new Intent(mContext,Login.class);
			 // CLEAR_TOP with NEW_TASK, followed by finishing this screen, leaves Login in front
			 // without the launch screen beneath it.
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  intent.putExtras(bundle);
			startActivity(intent);
			LaunchScreen.this.finish();
			break;

		default:
			break;
		}
	}


	private class ImagePagerAdapter extends PagerAdapter {

		/**
		 * The number of slides sets the page count, and the indicator follows the pager set up in
		 * onCreate.
		 */
		private int[] mImages = new int[] { R.drawable.start_slide_01,
				R.drawable.start_slide_02, R.drawable.start_slide_03, R.drawable.start_slide_04 };

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches its
			// view by identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(LaunchScreen.this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(mImages[position]);

			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}

	}
	@Override
	protected void onStop() {
		super.onStop();
		// onStart posts the splash again, so a screen left before it ends routes once on return.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		if(mBLEDeviceDataSource!=null)
		mBLEDeviceDataSource.close();
		if (mService != null) {
			mService.clearLaunchHandler();
		}
	}
	
	Runnable afterSplash = new Runnable() {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					String accessToken = preferences.getString("accessToken", null);
					int id = preferences.getInt("app_id",0);
					splashScreen.setVisibility(View.GONE);
					if (accessToken != null && id != 0) {
						int user_id = preferences.getInt("id", 0);
						// Any non-null result for the stored user id sets hasDevice, which is
						// never set false here; a user id of 0 skips the check.
						if (mBLEDeviceDataSource != null && user_id != 0 && mBLEDeviceDataSource.getAlldeviceForUserId(user_id) != null) {
							edit.putBoolean("hasDevice", true);
							edit.commit();
						}
						// The splash is shown again so it stays on screen until homeScreen starts
						// HomeScreen.
						splashScreen.setVisibility(View.VISIBLE);
						handler.post(homeScreen);
					} else {
						welcomeScreen.setVisibility(View.VISIBLE);
					}

				}
			});

		}
	};
	
	private Runnable homeScreen = new Runnable() {

		@Override
		public void run() {
			LogUtils.d("connovate", "LaunchScreen ::- homeScreen starting home screen");
			Intent intent = new Intent(mContext, HomeScreen.class);
			// Clears any activities above an existing HomeScreen, and finishing this screen keeps
			// Back from returning to the splash.
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			LaunchScreen.this.finish();
		}
	};

}

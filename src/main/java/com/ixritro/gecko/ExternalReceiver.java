/*
 * Handles a broadcast whose "default" extra holds a JSON message about a found device. onReceive
 * sets the ringer to normal, opens the shared device database and parses the nested "data" object.
 * It then calls deleteFoundDevice when the id is in the lost-device list, and finally either posts
 * a notification (app in background) or starts AlertDevice directly (app in foreground). Both
 * outcomes need a device stored locally under the payload's registration id;
 * isApplicationSentToBackground chooses between them.
 */
package com.ixritro.gecko;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.callera.util.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Receives push messages reporting that a lost device has been found.
 */
public class ExternalReceiver extends BroadcastReceiver {
	/**
	 * Static and reassigned on each broadcast from the default preferences.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor edit;
	private AudioManager audioManager;
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Passed to AlertDevice as device_notify_id; the notification posted by ShowFoundNotification
	 * uses id 0 instead.
	 */
	private int mRandomNotificationID = 1232;
	/**
	 * Static, and replaced on each onReceive by the instance that BLEDeviceDataSource.getInstance
	 * returns for the application context.
	 */
	private static BLEDeviceDataSource mBLEDeviceDataSource;
	private Device mBLEDevice = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.d("connovate", "ExternalReceiver :- onReceive");
		// The intent must carry extras; a missing "default" key yields null, which skips all
		// parsing below.
		String str_default = intent.getExtras().getString("default");
		LogUtils.d("connovate", "ExternalReceiver :- str_default "
				+ str_default);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// The ringer is set to normal before any alert, so the notification sound is not muted
			// by silent or vibrate mode.
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(context
				.getApplicationContext());
		try {
			// A failed open only shows a toast; processing continues with the same data source.
			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			Toast.makeText(context, R.string.unable_to_open_database,
					Toast.LENGTH_LONG).show();
		}

		try {
			// An empty or null payload ends the broadcast with no alert. Any missing key or
			// non-numeric coordinate throws JSONException, which is caught below and abandons the
			// message after a stack trace.
			if (str_default != null && (!str_default.isEmpty())) {
				JSONObject obj = new JSONObject(str_default);
				LogUtils.d("connovate", "EXTERNAL RECCEIVER obj " + obj);
				// The "data" field is itself a JSON string, so it is parsed a second time; the key
				// names read below must match the sender's exactly.
				JSONObject dataObj = new JSONObject(obj.getString("data"));
				String id = dataObj.getString("registration_id");
				String alert = dataObj.getString("alert");
				double latitude = dataObj.getDouble("lattitude");
				double longitude = dataObj.getDouble("longitude");
				mBLEDevice = mBLEDeviceDataSource.getBLEDevice(id);
				if (mBLEDeviceDataSource != null
						&& mBLEDeviceDataSource.checkDevicePresentInLostDeviceList(id)) {
					mBLEDeviceDataSource.deleteFoundDevice(id);
				}
				// An id with no local device record gets neither the notification nor the alert
				// screen, even though the lost-list check above has already run.
				if (mBLEDeviceDataSource != null && mBLEDevice != null && isApplicationSentToBackground(context))
				{
					ShowFoundNotification(context,latitude,longitude);
				}else if ((mBLEDeviceDataSource != null && mBLEDevice != null && !isApplicationSentToBackground(context)))
				{
					Intent notifyPhone = new Intent(context, AlertDevice.class);
					Bundle b = new Bundle();
					b.putString("device_address", mBLEDevice.getBTAddress());
					b.putString("device_user_name", mBLEDevice.getUserName());
					notifyPhone.putExtra("tag_message", alert);
					b.putInt("device_notify_id", mRandomNotificationID);
					// This reason tells AlertDevice that this is a found-device alert rather than a
					// connection alert.
					b.putInt("alert_reason", Alert.GECKO_FOUND_NOTIFICATION);
					notifyPhone.putExtras(b);
					// NEW_TASK is needed because a receiver's context has no activity task;
					// SINGLE_TOP reuses an AlertDevice already on top.
					notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(notifyPhone);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports true only when the app's process is not in the foreground; with no such process
	 * listed, the app counts as foreground.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	    if (processes != null) {
	        for (ActivityManager.RunningAppProcessInfo process : processes) {
	            if (process.processName.equals(context.getPackageName())) {
	                // Only the first process named after the package decides; any importance other
	                // than foreground, such as visible or service, counts as background.
	                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	            }
	        }
	    }

	    return false;
	}

	private void ShowFoundNotification(Context context,double latitude,double longitude) {
		if (mBLEDeviceDataSource != null && mBLEDevice != null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent i = new Intent(context, LaunchScreen.class);

			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, flags);
			notification = new Notification.Builder(context)
					.setTicker(mBLEDevice.getUserName() + " Found")
					.setContentTitle("Your Gecko \"" + mBLEDevice.getUserName() + "\" is")
					.setContentText("found at location: "+latitude+","+longitude)
					.setSmallIcon(R.drawable.signin_gecko)
					.setContentIntent(pIntent).build();
			// The sound is a resource URI built from the package name and a fixed numeric resource
			// id.
			notification.sound = Uri.parse("android.resource://"
					+ context.getPackageName() 
					+ "/2131034113");
			// Assignment replaces any flags the builder set; auto-cancel removes the notification
			// once it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// Id 0 is used every time, so a newer found notification replaces the earlier one
			// instead of adding a second.
			notificationManager.notify(0, notification);
		}
	}

}

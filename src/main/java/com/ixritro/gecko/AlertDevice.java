/*
 * Shows a full-screen alert for a tag over the lock screen and plays a bundled sound until the
 * alert is dismissed. onCreate reads the address, notification id, reason code, message and
 * reminder fields from the launching intent. onStart then opens the device data source, looks up
 * the device and builds the layout, which wires the dismiss button and a dismiss broadcast
 * receiver and fills in the text. onNewIntent reuses the open activity for later alerts, closing
 * it when the reason is DEVICE_CONNECTED. onStop tears down the receiver, database and player and
 * always ends the alert.
 */
package com.ixritro.gecko;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.callera.util.LogUtils;

/**
 * Displays an alert for a Gecko tag on the device.
 * Plays a sound until the user hits the dismiss button.
 */

public class AlertDevice extends Activity {

    /**
     * Opened in onStart, then closed and set to null in onStop; onNewIntent refreshes mDevice only
     * while this is non-null.
     */
    private BLEDeviceDataSource mBLEDeviceDataSource;

    private AudioManager audioManager;
    private TelephonyManager telephonyManager;

    /**
     * Looked up by mDeviceAddress; setMessage reads its user name, so it must be set before
     * setMessage runs.
     */
    private Device mDevice = null; //Device object
    /**
     * -1 means the intent carried no id, and dismissAlert then skips cancelling.
     */
    private int mRandomNotifyID;    //Unique id of notification.
    private MediaPlayer mMediaPlayer;

    /**
     * An Alert reason code that selects the text in setMessage and decides in onStart and
     * onNewIntent whether the alert closes itself.
     */
    private int mDisconnectReason;


    // Address of the device the alert is for.
    private String mDeviceAddress;

    /**
     * Shown verbatim, and only for GECKO_FOUND_NOTIFICATION.
     */
    private String foundalert = null;

    /**
     * Filled only for the two pill reasons, ALARM_NOTIFICATION and ALARM_TIME_NOTIFICATION.
     */
    private String reminderName;

    private String reminderTime;

    //    -----------------------Receiver to dismiss the alert by click on dismiss button in notification bar ----------------------
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter also matches PHONE_ALERT_KILLED, but only the dismiss action is acted on
            // here.
            if (action.equals(Alert.PHONE_ALERT_DISMISS_ACTION)) {
                dismissAlert(false);
            }
        }
    };

    /**
     * Passing true skips the notification cancel; every call in this class passes false.
     */
    private void dismissAlert(boolean killed) {
        LogUtils.d("connovate", "dismissAlert ::- Alarm dismissed by user" + killed);
        if (!killed) {
            NotificationManager nm = getNotificationManager();
            if (mRandomNotifyID != -1) {
                nm.cancel(mRandomNotifyID);
            }
        }
        finish();
    }


    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogUtils.d("connovate", " AlertDevice : onCreate");

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
        }

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // MediaPlayer.create returns a prepared player, so start() can follow without prepare().
        mMediaPlayer = MediaPlayer.create(this, R.raw.galaxy_s4);

        // Both channels get the music stream's maximum volume index.
        mMediaPlayer.setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // While a call is in progress the player stays silent; onNewIntent may start it later for
        // a tag alert.
        if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
            mMediaPlayer.start();
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the fields keep Java defaults, so the reason is 0, which matches no
        // branch in setMessage, and the notify id is 0 rather than -1.
        if (extras != null) {
            mDeviceAddress =
                    extras.getString(Alert.DEVICE_ADDRESS);

            mRandomNotifyID =
                    extras.getInt(Alert.DEVICE_NOTIFY_ID, -1);

            mDisconnectReason =
                    extras.getInt(Alert.PHONE_ALERT_REASON, Alert.DEVICE_OUT_OF_RANGE);

            foundalert =
                    extras.getString(Alert.MESSAGE);

            // Reminder extras are read only for the pill reasons; for other reasons they stay
            // null.
            if (mDisconnectReason == Alert.ALARM_NOTIFICATION || mDisconnectReason == Alert.ALARM_TIME_NOTIFICATION) {
                reminderName =
                        extras.getString(Alert.REMINDER_NAME);

                reminderTime =
                        extras.getString(Alert.REMINDER_TIME);
            }
        }

        LogUtils.d("connovate", "AlertDevice :- reminderName " + reminderName + " " + reminderTime);

        LogUtils.d("connovate", "AlertDevice:::-----------:- Device" + mDeviceAddress);

        LogUtils.d("connovate", "AlertDevice :- mDisconnectReason " + mDisconnectReason);

        final Window win = getWindow();

        // These flags let the alert appear over the lock screen and dismiss a non-secure keyguard.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // These flags wake the screen and keep it on while the alert is visible.
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        // A touch outside the window does not close the alert; the dismiss button, the broadcast
        // or onStop must end it.
        setFinishOnTouchOutside(false);
    }

    /**
     * Called once from onStart, after the device lookup, because setMessage needs mDevice.
     */
    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        setContentView(inflater.inflate(R.layout.alert_device, null));

        // Set the "dismiss" button to stop the sound and dismiss the alert.
        findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
                        mMediaPlayer.stop();
                    }
                    dismissAlert(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LogUtils.d("connovate", "AlertDevice : Receiver broadcast register");
        // Register to receive alert killed and dismiss broadcasts.
        IntentFilter filter = new IntentFilter(Alert.PHONE_ALERT_KILLED);
        filter.addAction(Alert.PHONE_ALERT_DISMISS_ACTION);
        // Unregistered in onStop whenever mReceiver is non-null.
        registerReceiver(mReceiver, filter);

        setMessage();
    }


    /**
     * Sets the message of the alert dialog box for the particular alert.
     */
    private void setMessage() {

        String alertMessage = mDevice.getUserName();

        TextView alertMessageView = (TextView) findViewById(R.id.alertMessage);

        LogUtils.d("connovate", "Alert Device :: Tag is :" + alertMessage);

        // A null name becomes empty, so the text then starts with a space, as in " " plus the
        // disconnected string.
        if (alertMessage == null) {
            alertMessage = "";
        }

        if (mDisconnectReason == Alert.DEVICE_DISCONNECTED) {
            alertMessageView.setText(alertMessage + " "
                    + getResources().getString(R.string.tag_disconnected));
        } else if (mDisconnectReason == Alert.DEVICE_OUT_OF_RANGE) {
            // Out of range shows the same text as a disconnect.
            alertMessageView.setText(alertMessage + " "
                    + getResources().getString(R.string.tag_disconnected));
        } else if (mDisconnectReason == Alert.ALERT_FROM_TAG) {
            alertMessageView.setText(alertMessage + " "
                    + getResources().getString(R.string.findGecko));
        } else if (mDisconnectReason == Alert.DOOR_MOTION_DETECTED) {
            alertMessageView.setText(alertMessage + " - "
                    + getResources().getString(R.string.motion_detected));
        } else if (mDisconnectReason == Alert.GECKO_FOUND_NOTIFICATION) {
            // The device name is ignored here, and with no message the view keeps its previous
            // text.
            if (foundalert != null) {
                alertMessageView.setText(foundalert);
            }
        } else if (mDisconnectReason == Alert.ALARM_NOTIFICATION) {
            // For example, tag name "Tag", reminder "Vitamin" and time "8:00" give "Tag - Vitamin
            // <not-taken text> : 8:00".
            alertMessageView.setText(alertMessage + " - "
                    + reminderName + " "
                    + getResources().getString(R.string.looks_like_pill_not_taken) + " "
                    + ":" + " " + reminderTime);
        } else if (mDisconnectReason == Alert.ALARM_TIME_NOTIFICATION) {
            alertMessageView.setText(alertMessage + " - "
                    + reminderName + " "
                    + getResources().getString(R.string.its_time_to_take_pill) + " "
                    + ":" + " " + reminderTime);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the address, notification id and reason are replaced; the message and reminder
        // fields keep their values from onCreate.
        mDeviceAddress = intent.getStringExtra(Alert.DEVICE_ADDRESS);

        mRandomNotifyID = intent.getIntExtra(Alert.DEVICE_NOTIFY_ID, -1);

        mDisconnectReason = intent.getIntExtra(Alert.PHONE_ALERT_REASON, Alert.DEVICE_OUT_OF_RANGE);

        LogUtils.d("connovate", "AlertDevice :: onNewIntent message received : " + mDisconnectReason);

        if (mDisconnectReason == Alert.DEVICE_CONNECTED) {
            LogUtils.d("connovate", "AlertDevice:- Device in range or connected again");
            try {
                if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
                    mMediaPlayer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            // Only a tag alert restarts the sound; other reasons just refresh the text.
            if (mDisconnectReason == Alert.ALERT_FROM_TAG) {
                if (audioManager != null && audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                }
            }
        }

        // After onStop the data source is null, so the previous mDevice is kept.
        if (mBLEDeviceDataSource != null) {
            mDevice = mBLEDeviceDataSource.getBLEDevice(mDeviceAddress);
        }

        // Runs even after finish() on a reconnect, because finish() does not stop execution here.
        setMessage();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected void onStart() {
        super.onStart();

        mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());

        try {
            mBLEDeviceDataSource.open();
        } catch (SQLException sqlException) {
            LogUtils.d("connovate", "AlertReceiver :- Sql Exception occured to open database");
            // Returning here skips updateLayout, so no layout, dismiss button or receiver is set
            // up; the receiver is dropped so that onStop does not unregister it.
            mReceiver = null;
            return;
        }

        // Uses the address read in onCreate, which always runs before onStart.
        mDevice = mBLEDeviceDataSource.getBLEDevice(mDeviceAddress);

        // The default here is DEVICE_CONNECTED, unlike onCreate's DEVICE_OUT_OF_RANGE, so an
        // intent without a reason closes the alert at once.
        int notificationType =
                getIntent().getIntExtra(Alert.PHONE_ALERT_REASON, Alert.DEVICE_CONNECTED);

        if (notificationType == Alert.DEVICE_CONNECTED) {
            LogUtils.d("connovate", "AlertDevice:- Device in range or connected again");

            if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
                mMediaPlayer.stop();
            }
            // finish() only schedules closing; updateLayout below still runs.
            finish();
        }
        updateLayout();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();

        // The sound stops whenever the activity leaves the foreground.
        if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
            mMediaPlayer.stop();
        }
    }

    protected void onStop() {
        super.onStop();

        // mReceiver is null only after the open failed in onStart, when nothing was registered.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);

        // Close the database.
        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.close();
            // Setting this to null stops onNewIntent from querying a closed source.
            mBLEDeviceDataSource = null;
        }

        if (mMediaPlayer != null) {
            // After release() the player cannot be started again by onNewIntent.
            mMediaPlayer.release();
        }

        // Leaving the visible state always cancels the notification and finishes, so the alert
        // never survives being hidden.
        dismissAlert(false);
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Turns alarm broadcasts about a paired Bluetooth LE device into alerts for the user. It reads the
 * device address, alert reason and reminder details from the intent, then looks the device up in
 * the local database. Depending on the reason, on whether the app's process is in the foreground
 * and, for reminders, on the device's pill box profile, it may open the AlertDevice screen or post
 * a system notification. The private notification builders read the device and reason that
 * onReceive stores in fields, so they only work after that lookup has succeeded. Disconnection
 * notifications are rate limited through a timestamp kept in the default shared preferences.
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

import com.callera.util.LogUtils;

import java.util.List;

/**
 * Instance fields carry the state of the broadcast being handled from onReceive into the
 * notification helpers. The preference handle and its editor are static and are reassigned on
 * every handled broadcast.
 */
public class AlertReceiver extends BroadcastReceiver {
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private BLEDeviceDataSource mBLEDeviceDataSource;
    /**
     * Device row found for the broadcast's address. Every helper reads its address and user name,
     * so it has to be set and non-null before any of them runs.
     */
    private Device mBLEDevice;
    /**
     * Holds the notification most recently built by a helper; each call replaces it.
     */
    private Notification mNotification;

    private Context mContext;
    /**
     * Sent as the notify id extra to the alert screen and to each notification's tap target, while
     * the notifications themselves are posted under id 0.
     */
    private int mRandomNotificationID = 1232;
    private String mDeviceAddress;
    /**
     * Alert code taken from the intent. It selects the branch in onReceive and is forwarded as the
     * reason extra by every screen launch and notification.
     */
    private int reason;
    /**
     * Static, so it is shared by all receiver instances. It is fetched again on each handled
     * broadcast and used to read and write the last disconnection time.
     */
    private static SharedPreferences mSharedPrefs;
    private static SharedPreferences.Editor edit;

    /**
     * Reminder details, set only for the two reminder reasons and used in the reminder
     * notifications and the time-to-take screen launch.
     */
    private String reminderName = null;
    private String reminderTime = null;
    /**
     * Reminder id, -1 when the extra is missing; it is only logged.
     */
    private int id;
    /**
     * Gate for the time-to-take branch. A missing extra reads as false, and that alert is then
     * dropped.
     */
    private boolean reminder_status;

    /**
     * Runs the whole alert flow: check the action, read the extras, open the database, find the
     * device, then pick one outcome from the reason and the foreground state. Each early return
     * (wrong action, database error, no address, unknown device) leaves no alert. For a handled
     * action, though, the ringer mode has already been changed by then.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept in a field because the time-to-take branch uses it; it is the same context passed
        // in.
        mContext = context;
        // Only the two alarm action strings get through. Any other action, including the killed
        // one, returns at once with no side effects.
        if (!"alert_killed".equals(intent.getAction())
                && ("com.connovate.ble.gecko.ALARM_ALERT".equals(intent.getAction())
                || "com.connovate.ble.gecko.ALARLM_ACTION".equals(intent.getAction()))) {

            // Preferences and the editor are taken first because the disconnection branch both
            // reads and writes the last-shown time through them.
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            edit = mSharedPrefs.edit();
            // The access token is only checked for null, and only by the time-to-take reminder
            // branch.
            String mAuthToken = mSharedPrefs.getString("accessToken", null);
            LogUtils.d("connovate", " AlertReceiver : Received Alert Action broadcast Message " + intent.getAction());
            // Every handled broadcast puts the ringer back to normal mode before the device is
            // even found, so alert sounds are not silenced. If the service is null this step is
            // skipped.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }

            // A missing address leaves this null, and then nothing beyond the ringer change and
            // logging happens.
            mDeviceAddress = intent.getStringExtra("device_address");
            // When no reason is supplied this defaults to out of range, which matches no branch
            // below. Such a broadcast only looks up the device and closes system dialogs.
            reason = intent.getIntExtra("alert_reason", Alert.DEVICE_OUT_OF_RANGE);
            LogUtils.d("connovate", "AlertReceiver :- reason " + reason);
            // reminder alerts carry the reminder's name and time
            if (reason == Alert.ALARM_NOTIFICATION) {
                // This reason carries only the reminder name and time. The id and status are read
                // only for the time-to-take reason.
                reminderName = intent.getStringExtra("reminder_name");
                reminderTime = intent.getStringExtra("reminder_time");
            } else if (reason == Alert.ALARM_TIME_NOTIFICATION) {
                reminderName = intent.getStringExtra("reminder_name");
                reminderTime = intent.getStringExtra("reminder_time");
                id = intent.getIntExtra("reminder_id", -1);
                reminder_status = intent.getBooleanExtra("reminder_status", false);
                LogUtils.d("connovate", "AlertReceiver :- reminder_status " + reminder_status);
            }

            // Data source built on the application context rather than the receiver's context. It
            // is opened here before the lookup below.
            mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(context.getApplicationContext());
            try {
                mBLEDeviceDataSource.open();
            } catch (SQLException sqlException) {

                LogUtils.d("connovate", "AlertReceiver :- Sql Exception occured to open database");
                // A database that cannot be opened ends the broadcast without any alert.
                return;

            }
            if (mDeviceAddress != null) {
                mBLEDevice = mBLEDeviceDataSource.getBLEDevice(mDeviceAddress);

                // Unknown addresses, or a row without an address, end here silently. Every later
                // path dereferences this device, so the check has to come before them.
                if (mBLEDevice == null || mBLEDevice.getBTAddress() == null) {
                    return;
                }
                // Dismisses open system dialogs such as the notification shade, so the alert
                // screen or notification is in view. It runs before any reason is checked.
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDialogs);

                LogUtils.d("connovate", "AlertReceive : Start Service to play ringtone ");
                // In the foreground, every reason except the two reminder ones opens
                // AlertDevice here. The activity receives the device address, name, notification
                // id and reason.
                if (!(isApplicationSentToBackground(context))
                        && reason != Alert.ALARM_NOTIFICATION && reason != Alert.ALARM_TIME_NOTIFICATION) {
                    // The launch carries address, user name, notify id and reason, but no reminder
                    // details. NEW_TASK is needed because a receiver's context has no activity
                    // task, and SINGLE_TOP hands the intent to an AlertDevice already on top
                    // instead of stacking a second one.
                    Intent notifyPhone = new Intent(context, AlertDevice.class);
                    Bundle extras = new Bundle();
                    extras.putString("device_address", mBLEDevice.getBTAddress());
                    extras.putString("device_user_name", mBLEDevice.getUserName());
                    extras.putInt("device_notify_id", mRandomNotificationID);
                    extras.putInt("alert_reason", reason);
                    notifyPhone.putExtras(extras);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(notifyPhone);

                } else if (reason == Alert.DEVICE_DISCONNECTED && isApplicationSentToBackground(context)) { // app in background and device is disconneted
                    // Falling back to ten minutes (600000 ms) before now lets the first
                    // disconnection pass the check below.
                    long defaultDiscTime = System.currentTimeMillis() - (600000L);
                    long lastDiscNoti = mSharedPrefs.getLong("last_disconnection_shown", defaultDiscTime);
                    LogUtils.d("connovate", "lastDiscNoti: " + lastDiscNoti + " defaultDiscTime: " + defaultDiscTime);
                    // Shows at most one disconnection notification per ten minutes. With the last
                    // one at T, a disconnect at T plus 4 minutes is dropped and one at T plus 10
                    // minutes is shown. Dropped disconnects do not move the timestamp.
                    if(System.currentTimeMillis() >= (600000L+lastDiscNoti)){
                        ShowNotification(context, context.getString(R.string.disconnected));
                        // The time is stored only after a notification is actually shown. commit
                        // writes synchronously, so the next broadcast reads the new value.
                        edit.putLong("last_disconnection_shown", System.currentTimeMillis());
                        edit.commit();
                    }
                }
                // app in foreground and device is reconnected
                else if (reason == Alert.DEVICE_CONNECTED && !isApplicationSentToBackground(context)){
                    Intent notifyPhone = new Intent(context, AlertDevice.class);
                    Bundle extras = new Bundle();
                    extras.putString("device_address", mBLEDevice.getBTAddress());
                    extras.putString("device_user_name", mBLEDevice.getUserName());
                    extras.putInt("device_notify_id", mRandomNotificationID);
                    extras.putInt("alert_reason", reason);
                    notifyPhone.putExtras(extras);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                else if (reason == Alert.ALERT_FROM_TAG && !isApplicationSentToBackground(context)) {
                    Intent notifyPhone = new Intent(context, AlertDevice.class);
                    Bundle extras = new Bundle();
                    extras.putString("device_address", mBLEDevice.getBTAddress());
                    extras.putString("device_user_name", mBLEDevice.getUserName());
                    extras.putInt("device_notify_id", mRandomNotificationID);
                    extras.putInt("alert_reason", reason);
                    notifyPhone.putExtras(extras);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(notifyPhone);
                } else if (reason == Alert.ALERT_FROM_TAG && isApplicationSentToBackground(context)) {
                    // In the background, a tag alert and a detected motion each produce one
                    // notification with a fixed text appended to the device's user name.
                    ShowNotification(context, context.getString(R.string.findGecko));
                } else if (reason == Alert.DOOR_MOTION_DETECTED && !isApplicationSentToBackground(context)) {
                    Intent notifyPhone = new Intent(context, AlertDevice.class);
                    Bundle extras = new Bundle();
                    extras.putString("device_address", mBLEDevice.getBTAddress());
                    extras.putString("device_user_name", mBLEDevice.getUserName());
                    extras.putInt("device_notify_id", mRandomNotificationID);
                    extras.putInt("alert_reason", reason);
                    notifyPhone.putExtras(extras);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(notifyPhone);
                } else if (reason == Alert.DOOR_MOTION_DETECTED && isApplicationSentToBackground(context)) {
                    ShowNotification(context, context.getString(R.string.motion_detected));
                } else if (reason == Alert.ALARM_NOTIFICATION && isApplicationSentToBackground(context) && mBLEDevice.getProfile().equals(BLEDeviceDatabase.PILLBOX_PROFILE)) {
                    // A background pill box reminder posts a notification titled with the user
                    // name and reminder name. Its tap target carries no reminder extras.
                    ShowNotificationForAlarm(context, context.getString(R.string.pill_box_alarm), reminderName, reminderTime);
                } else if (reason == Alert.ALARM_NOTIFICATION && !isApplicationSentToBackground(context) && mBLEDevice.getProfile().equals(BLEDeviceDatabase.PILLBOX_PROFILE)) {
                    // A foreground pill box reminder opens the alert screen without reminder name
                    // or time. A device with any other profile gets nothing for this reason.
                    Intent notifyPhone = new Intent(context, AlertDevice.class);
                    Bundle extras = new Bundle();
                    extras.putString("device_address", mBLEDevice.getBTAddress());
                    extras.putString("device_user_name", mBLEDevice.getUserName());
                    extras.putInt("device_notify_id", mRandomNotificationID);
                    extras.putInt("alert_reason", reason);
                    notifyPhone.putExtras(extras);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(notifyPhone);
                } else if (reason == Alert.ALARM_TIME_NOTIFICATION && mBLEDevice.getProfile().equals(BLEDeviceDatabase.PILLBOX_PROFILE) && mAuthToken != null && reminder_status) {
                    // Reached only for a pill box device with a stored access token and a true
                    // reminder status; if any of these fails, the due reminder is dropped.
                    LogUtils.d("connovate", "AlertReceiver :- ALARM_TIME_NOTIFICATION " + id);
                    // In the background a pill box notification carrying the reminder is posted.
                    // In the foreground the alert screen opens and, unlike the other launches,
                    // also receives the reminder name and time.
                    if (isApplicationSentToBackground(mContext))
                        showNotificationForPillbox(mContext, mContext.getString(R.string.its_time_to_take_pill), reminderName, reminderTime);
                    else {
                        Intent notifyPhone = new Intent(context, AlertDevice.class);
                        Bundle extras = new Bundle();
                        extras.putString("device_address", mBLEDevice.getBTAddress());
                        extras.putString("device_user_name", mBLEDevice.getUserName());
                        extras.putString("reminder_name", reminderName);
                        extras.putString("reminder_time", reminderTime);
                        extras.putInt("device_notify_id", mRandomNotificationID);
                        extras.putInt("alert_reason", reason);
                        notifyPhone.putExtras(extras);
                        notifyPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notifyPhone.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mContext.startActivity(notifyPhone);
                    }
                }
            }
        }
    }

    /**
     * Posts the generic device alert. Ticker and text are the user name, a space and mText: a
     * device named Keys with the motion string gives "Keys " followed by that string. Tapping
     * sends the implicit SHOW_NOTIFICATION action with the device extras and clears any existing
     * task first.
     */
    private void ShowNotification(Context mContext, String mText) {
        LogUtils.d("connovate", "AlertReceiver ::- ShowNotification , msg: " + mText);
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent("com.ixritro.gecko.action.SHOW_NOTIFICATION");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString("device_address", mBLEDevice.getBTAddress());
        extras.putString("device_user_name", mBLEDevice.getUserName());
        extras.putInt("device_notify_id", mRandomNotificationID);
        extras.putInt("alert_reason", reason);
        notificationIntent.putExtras(extras);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the pending intent left by an earlier
        // notification for the same action. The tap then carries these new extras, since extras
        // play no part in intent matching.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mNotification = new Notification.Builder(mContext)
                .setTicker(mBLEDevice.getUserName() + " " + mText)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mBLEDevice.getUserName() + " " + mText).setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pIntent).build();
        // Plays a packaged raw sound instead of the default one, through an android.resource URI
        // built from the package name and the resource id.
        mNotification.sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.bigger_sound);
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // Fixed id 0 means each new alert replaces the last one posted by any of these helpers, so
        // only the latest stays in the shade.
        notificationManager.notify(0, mNotification);
    }

    /**
     * Same layout and tap target as ShowNotification, but it adds the system default sound to the
     * notification defaults instead of the packaged sound.
     */
    private void ShowNotificationForConnection(Context mContext, String mText) {
        LogUtils.d("connovate", "AlertReceiver ::- ShowNotificationForConnection , msg: " + mText);
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent("com.ixritro.gecko.action.SHOW_NOTIFICATION");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putString("device_address", mBLEDevice.getBTAddress());
        extras.putString("device_user_name", mBLEDevice.getUserName());
        extras.putInt("device_notify_id", mRandomNotificationID);
        extras.putInt("alert_reason", reason);
        notificationIntent.putExtras(extras);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mNotification = new Notification.Builder(mContext)
                .setTicker(mBLEDevice.getUserName() + " " + mText)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mBLEDevice.getUserName() + " " + mText).setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pIntent).build();
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, mNotification);
    }

    /**
     * Notification for a due reminder, titled "user name - reminder name" with text "msgType:
     * reminderTime". A device Box with reminder Vitamin D at 08:00 gives the title "Box - Vitamin
     * D" and the time-to-take string followed by ": 08:00". Its tap target also carries reminder
     * name and time.
     */
    private void showNotificationForPillbox(Context mContext, String msgType, String reminderName, String reminderTime) {
        LogUtils.d("connovate", "AlertReceiver ::- showNotificationForPillbox , msg: " + msgType);
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent("com.ixritro.gecko.action.SHOW_NOTIFICATION");
        Bundle extras = new Bundle();
        extras.putString("device_address", mBLEDevice.getBTAddress());
        extras.putString("device_user_name", mBLEDevice.getUserName());
        extras.putString("reminder_name", reminderName);
        extras.putString("reminder_time", reminderTime);
        extras.putInt("device_notify_id", mRandomNotificationID);
        extras.putInt("alert_reason", reason);
        notificationIntent.putExtras(extras);
        // Uses SINGLE_TOP here rather than CLEAR_TASK, so a tap can reuse an activity already on
        // top instead of clearing the task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mNotification = new Notification.Builder(mContext)
                .setTicker(mContext.getString(R.string.app_name))
                .setContentTitle(mBLEDevice.getUserName() + " - " + reminderName)
                .setContentText(msgType + ": " + reminderTime).setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pIntent).build();
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, mNotification);
    }

    /**
     * Same title and text layout as the pill box notification, but its tap target carries only the
     * device extras and clears the task first.
     */
    private void ShowNotificationForAlarm(Context mContext, String msgType, String reminderName, String reminderTime) {
        LogUtils.d("connovate", "AlertReceiver ::- showNotificationForAlarm , msg: " + msgType);
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent("com.ixritro.gecko.action.SHOW_NOTIFICATION");
        Bundle extras = new Bundle();
        extras.putString("device_address", mBLEDevice.getBTAddress());
        extras.putString("device_user_name", mBLEDevice.getUserName());
        extras.putInt("device_notify_id", mRandomNotificationID);
        extras.putInt("alert_reason", reason);
        notificationIntent.putExtras(extras);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mNotification = new Notification.Builder(mContext)
                .setTicker(mContext.getString(R.string.app_name))
                .setContentTitle(mBLEDevice.getUserName() + " - " + reminderName)
                .setContentText(msgType + ": " + reminderTime).setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pIntent).build();
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, mNotification);
    }

    /**
     * Returns true only when the app's process is not in the foreground, that is when none of its
     * screens shows. With no such process listed, the app is treated as being in the foreground.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list can be null, and then the loop is skipped.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly after the package counts; the app's processes with
                // other names are not checked.
                if (process.processName.equals(context.getPackageName())) {
                    LogUtils.d("connovate","AlertReceiver ::- isApplicationSentToBackground , importance: "+process.importance);
                    // Any importance other than foreground counts as background, visible included.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

}

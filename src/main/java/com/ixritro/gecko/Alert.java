package com.ixritro.gecko;

/**
 * Intent actions, intent extra keys and alert reason codes shared by the alert components.
 */
public class Alert {

    // Action for alerts coming from a tag.
    public static final String TAG_ALERT_ACTION = "com.connovate.ble.gecko.TAG_ALERT";

    // Action for alarm alerts.
    public static final String ALARM_ACTION = "com.connovate.ble.gecko.ALARLM_ACTION";

    // Action for phone alarm alerts.
    public static final String PHONE_ALERT_ACTION = "com.connovate.ble.gecko.ALARM_ALERT";


    // Action sent when a phone alarm alert is done.
    public static final String PHONE_ALERT_DONE_ACTION = "com.connovate.ble.gecko.ALARM_DONE";

    // Action sent when a phone alarm alert is dismissed.
    public static final String PHONE_ALERT_DISMISS_ACTION = "com.connovate.ble.gecko.ALARM_DISMISS";

    // Extra holding the address of the device the alert is for.
    public static final String DEVICE_ADDRESS = "device_address";
    /**
     * Extra key for a device URI. Nothing in the alert activity reads it.
     */
    public static final String DEVICE_URI = "device_uri";
    // Extra holding the id of the notification belonging to the alert.
    public static final String DEVICE_NOTIFY_ID = "device_notify_id";

    // Extra holding the alert configured for a tag.
    public static final String DEVICE_ALERT = "tag_alert";

    // Extra telling whether the device should vibrate on a tag alert.
    public static final String DEVICE_VIBRATE = "device_vibrate";

    // Extra holding the user name of the device.
    public static final String DEVICE_USER_NAME = "device_user_name";

    // Extra holding the tag name of the device.
    public static final String DEVICE_TAG_NAME = "device_tag_name";

    // Extra holding the reminder name.
    public static final String REMINDER_NAME = "reminder_name";

    // Extra holding the reminder time.
    public static final String REMINDER_TIME = "reminder_time";

    // Extra holding the reminder status.
    public static final String REMINDER_STATUS = "reminder_status";

    // Alert reason: a reminder whose pill looks not taken.
    public static final int ALARM_NOTIFICATION = 32;

    // Alert reason: it is time to take a pill.
    public static final int ALARM_TIME_NOTIFICATION = 33;

    // Alert reason: alert raised from the tag.
    public static final int ALERT_FROM_TAG = 30;

    // Alert reason: the tag is connected.
    public static final int DEVICE_CONNECTED = 10;

    // Alert reason: the tag is disconnected.
    public static final int DEVICE_DISCONNECTED = 11;

    // Alert reason: the tag is in range.
    public static final int DEVICE_IN_THE_RANGE = 20;

    // Alert reason: the tag is out of range.
    public static final int DEVICE_OUT_OF_RANGE = 21;

    // Alert reason: motion detected by a door sensor.
    public static final int DOOR_MOTION_DETECTED = 22;

    // Alert reason: a Gecko has been found.
    public static final int GECKO_FOUND_NOTIFICATION = 23;

    // Extra holding the message to show to the user.
    public static final String MESSAGE = "tag_message";

//------------------------------------------Phone Alerts------------------------------------------


    // Keys used for phone alerts.
    public static final String PHONE_ALERT_KILLED = "alert_killed";
    /**
     * Extra key that marks a phone alert as killed. The alert activity also registers it as a
     * broadcast action.
     */
    public static final String PHONE_ALERT_KILLED_TIMEOUT = "alert_killed_timeout";
    /**
     * Extra key for the alert reason, one of the int codes above. The alert activity uses it to
     * choose the message text and whether to close.
     */
    public static final String PHONE_ALERT_REASON = "alert_reason";

    // This string is used to indicate a SYSTEM TIME OUT.
    public static final String SYSTEM_TIME_OUT = "Retry again";
//------------------------------------------Database Tags------------------------------------------

    public static final String UID = "reminder_uid";

    /**
     * Database key for a reminder id. It is kept apart from UID, which uses the key
     * "reminder_uid".
     */
    public static final String ID = "reminder_id";
}

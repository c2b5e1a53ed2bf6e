/*
 * Holds the table and column names, status codes and profile strings that the database helper and
 * the rest of the app use to build SQL and compare device data. It has no behaviour of its own.
 * Changing a name here changes the schema the helper creates, so existing files need the helper's
 * version raised, and the upgrade then drops every table.
 */
package com.ixritro.gecko;

public class BLEDeviceDatabase {

    /* Table name */
    public static final String BT_TABLE_NAME = "BLEDeviceTable";
    /* Table column names */
    public static final String BT_ID = "_id";

    /**
     * Device table columns. The address column is the primary key, so there is one row per
     * Bluetooth address.
     */
    public static final String BT_ADDRESS = "bt_address";
    public static final String BT_TAG_NAME = "bt_tag_name";
    public static final String BT_USER_NAME = "bt_user_name";
    public static final String BT_PHOTO = "bt_photo";
    public static final String BT_PHONE_ALERT = "bt_phone_alert";
    public static final String BT_FIRMWARE_REVISION = "bt_firmware_revision";
    public static final String BT_HARDWARE_REVISION = "bt_hardware_revision";
    public static final String BT_MODEL = "bt_model";
    public static final String BT_TX_POWER = "bt_tx_power";
    public static final String BT_BATTERY = "bt_battery";
    public static final String BT_ACCESS_TOKEN = "bt_access_token";
    public static final String BT_USER_ID = "bt_userid";
    public static final String BT_PROFILE = "bt_profile";
    public static final String BT_SETTINGS = "bt_gesture_list";
    public static final String BT_LATEST_FIRMWARE_VERSION = "bt_latest_firmware_version";
    public static final String BT_IMAGE_A = "bt_image_a";
    public static final String BT_IMAGE_B = "bt_image_b";
    public static final String BT_RELEASE_NOTE = "bt_release_note";

    /**
     * User table columns. That table reuses the device table's user name column name as its
     * primary key.
     */
    public static final String BT_USER_TABLE = "BLEUserTable";
    public static final String BT_USERID = "BLEUserId";
    public static final String BT_APP_ID = "BLEUserAppId";
    public static final String BT_AUTH_TOKEN = "BLEUserAuthToken";
    public static final String BT_EMAIL = "BLEUserEmail";

    /**
     * Location table columns. It keys users through BT_USER_ID ("bt_userid"), not BT_USERID, which
     * belongs to the user table.
     */
    public static final String BT_DEVICE_LOCATION = "BLEUserDeviceLocation";
    public static final String BT_DEVICE_REGISTRATION_ID = "BLEdeviceid";
    public static final String BT_LATITUDE = "BLEDeviceLat";
    public static final String BT_LONGITUDE = "BLEDeviceLong";
    public static final String BT_DATE = "BLEDeviceDate";
    public static final String BT_LOCATION_ID = "BLELocationId";

    /*Lost Found Table*/
    public static final String BT_LOST_DEVICE = "BLELostTable";

    /**
     * Lost device columns. The lost device id is that table's primary key.
     */
    public static final String BT_LOST_DEVICE_ID = "bt_lost_device_id";
    public static final String BT_LOST_LATITUDE = "bt_lost_latitude";
    public static final String BT_LOST_LONGITUDE = "bt_lost_longitude";
    public static final String BT_LOST_STATUS = "bt_lost_Status";
    public static final String BT_LOST_USER_ID = "bt_lost_user_id";
    public static final String BT_LOST_DATE = "bt_lost_date";

    /**
     * Integer codes: disconnected 0, connected 1, phone alert on 1, phone alert off 0.
     */
    public static final int BT_DISCONNECTED = 0;
    public static final int BT_CONNECTED = 1;
    public static final int PHONE_ALERT_ON = 1;
    public static final int PHONE_ALERT_OFF = 0;


    public static final String PHOTO = "0";
    public static final String MODEL = "GTAG2";

    public static final String HARDWARE_REVISION = "";
    public static final String FIRMWARE_REVISION = "";


    /**
     * Profile strings. AlertReceiver compares a device's profile against PILLBOX_PROFILE with
     * equals, so the exact text matters.
     */
    public static final String MOTION_PROFILE = "motion";
    public static final String KEYCHAIN_PROFILE = "key_chain";

    public static final String PILLBOX_PROFILE = "pill_box";

    public static final String BT_FLAG = "flag";


    /* Geofence Table Column name */
    public static final String BT_GEOFENCE_TABLE = "BLEGeofence";
    /**
     * Geofence table column names.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_RADIUS = "radius";
    public static final String KEY_STATE = "in_out";
}

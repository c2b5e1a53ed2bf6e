/*
 * Shared values for the app: preference keys, intent action strings, sensitivity levels, image
 * file names and day-of-week numbers. The fields that are not final, such as the firmware strings
 * and ALARM_INTERVAL, are public statics that any code can change at runtime.
 */
package com.ixritro.gecko;

public class Constants {

	public static final String LAST_LOC_UPDATE = "last_location_update";
	public static final String LAST_DISCONNECTION_SHOWN = "last_disconnection_shown";
	public static final String LAST_KILL_TIME = "last_kill_time";
	public static final String ACTION_ENABLE_BT = "com.ixritro.gecko.action.ENABLE_BT";
	public static final String ACTION_SHOW_NOTIFICATION = "com.ixritro.gecko.action.SHOW_NOTIFICATION";
	/**
	 * Higher sensitivity has the smaller number: LOW is 35, MEDIUM 12 and HIGH 9.
	 */
	public static final int SENSITIVITY_LOW = 35;
	public static final int SENSITIVITY_MEDIUM = 12;
	public static final int SENSITIVITY_HIGH = 9;
	
	public static String MODEL = "GTAG2";
	public static String INTERFACE_MODEL = "gecko_profile";
	public static String KEY_CHAIN_IMAGE = "key.png";
	public static String DOOR_MOTION_IMAGE = "door1.png";
	public static String DSLR_CAMERA = "camera1.png";
	public static String PET = "pet.png";
	public static String PILLBOX = "pillbox.png";
	/**
	 * Both firmware values start null until code assigns them.
	 */
	public static String CURRENT_FIRMWARE = null;
	public static String LATEST_FIRMWARE = null;
	public static int ALARM_INTERVAL = 15;
	public static int profile_value;
	
	/* Days of the week */
	public static final int SUNDAY = 1;
	public static final int MONDAY = 2;
	public static final int TUESDAY = 3;
	public static final int WEDNESDAY = 4;
	public static final int THURSDAY = 5;
	public static final int FRIDAY = 6;
	public static final int SATURDAY = 7;
	
}

package com.ixritro.gecko;

/**
 * The server's calls. The base address is the system property gecko.server, by default a server
 * on this machine.
 */
public class ServerApi {

	public static final String BASE = System.getProperty("gecko.server", "http://localhost:8089/");

	public static final String LOGIN_USER_API = BASE + "api/v1/users/login.json?";
	public static final String LOGIN_WITH_FACEBOOK = BASE + "api/v1/users/facebook_login.json?";
	public static final String REGISTER_USER_API = BASE + "api/v1/users.json?";
	public static final String REGISTER_APP = BASE + "api/v1/apps.json?";
	public static final String REGISTER_APP_NOTIFICATION = BASE + "api/v1/apps/";
	public static final String UNREGISTER_APP_NOTIFICATION = BASE + "api/v1/apps/";
	public static final String FORGET_PASSWORD = BASE + "api/v1/users/password.json?";
	public static final String CHANGE_PASSWORD = BASE + "api/v1/users/change_password.json?";
	public static final String EDIT_USER_PROFILE = BASE + "api/v1/users/profile.json?";
	public static final String DEVICES_OWN = BASE + "api/v1/devices.json?";
	public static final String DEVICE_REGISTRATION = BASE + "api/v1/devices/register.json?";
	public static final String DEVICE_EMAIL = BASE + "api/v1/devices/email.json?";
	public static final String DEVICE_UPDATE = BASE + "api/v1/devices/";
	public static final String DEVICE_DELETE = BASE + "api/v1/devices/";
	public static final String LOCATION_HISTORY = BASE + "api/v1/devices/";
	public static final String DEVICE_LOST = BASE + "api/v1/devices/";
	public static final String LOCATION_UPDATE = BASE + "api/v1/devices/";
	public static final String DEVICE_FOUND = BASE + "api/v1/devices/";
	public static final String DEVICE_LOST_FOUND = BASE + "api/v1/devices/lost_found.json?";
}

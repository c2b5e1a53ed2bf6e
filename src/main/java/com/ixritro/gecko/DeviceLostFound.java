/*
 * Holds one device record: a user id, a device id, and a lost and a found position with a date
 * string for each, shared through a lazily created static instance. Callers reach the shared
 * object through getInstance, which calls initInstance on first use; the public constructor can
 * still make separate instances. Until set, the coordinates are 0.0 and the ids and dates are 0 or
 * null, and every setter stores its value without checks.
 */
package com.ixritro.gecko;

public class DeviceLostFound {

	/**
	 * Created on the first getInstance or initInstance call and kept for the life of the process,
	 * so every caller of getInstance sees the same values.
	 */
	private static DeviceLostFound deviceLostFoundInstance;
	private int _userId = 0;
	private String _deviceId;
	/**
	 * The lost pair is kept apart from the found pair below, so a single record can carry both
	 * positions at once.
	 */
	private double lost_latitude = 0.0, lost_logitude = 0.0;
	private double found_latitude = 0.0, found_logitude = 0.0;
	/**
	 * Dates are plain strings stored exactly as given; nothing here parses them or checks a
	 * format.
	 */
	private String lost_on, found_on;

	public DeviceLostFound() {
		 _userId = 0;
		 _deviceId = null;
		 lost_latitude = 0.0;
		 lost_logitude = 0.0;
		 found_latitude = 0.0;
		 found_logitude = 0.0;
		 lost_on = null;
		 found_on = null;
	}

	public static void initInstance() {
		if (deviceLostFoundInstance == null) {
			deviceLostFoundInstance = new DeviceLostFound();
		}
	}

	public static DeviceLostFound getInstance() {
		if (deviceLostFoundInstance == null) {
			initInstance();
		}
		return deviceLostFoundInstance;
	}

	public int getUserId() {
		return _userId;
	}

	public void setUserId(int userid) {
		this._userId = userid;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	public void setDeviceId(String deviceId) {
		this._deviceId = deviceId;
	}

	public double getLostLongitutde() {
		return lost_logitude;
	}

	public void setLostLongitutde(double longitude) {
		this.lost_logitude = longitude;
	}

	public double getLostLatitude() {
		return lost_latitude;
	}

	public void setLostLatitude(double latitude) {
		this.lost_latitude = latitude;
	}

	public String getLostDate() {
		return lost_on;
	}

	public void setLostDate(String date) {
		this.lost_on = date;
	}

	public double getFoundLongitutde() {
		return found_logitude;
	}

	public void setFoundLongitutde(double longitude) {
		this.found_logitude = longitude;
	}

	public double getFoundLatitude() {
		return found_latitude;
	}

	public void setFoundLatitude(double latitude) {
		this.found_latitude = latitude;
	}

	public String getFoundDate() {
		return found_on;
	}

	public void setFoundDate(String date) {
		this.found_on = date;
	}
}

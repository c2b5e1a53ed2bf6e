/*
 * Holds one location sample for a device: device id, user id, latitude, longitude and a date
 * string. getInstance gives a lazily created shared instance, and the four-argument constructor
 * turns a java.sql.Date into text.
 */
package com.ixritro.gecko;

import java.sql.Date;

public class DeviceLocation {

    private static DeviceLocation deviceLocationInstance;
    private int id;
    private int _userId = 0;
    private String _deviceId;
    private double _logitude = 0.0, _latitude = 0.0;
    private String _date;

    /**
     * _date is left null here.
     */
    public DeviceLocation() {
        id = -1;
        _userId = 0;
        _deviceId = null;
        _latitude = 0.0;
        _logitude = 0.0;
    }


    /**
     * Latitude and longitude are unboxed, so null for either throws NullPointerException; a
     * java.sql.Date is stored in its toString form, yyyy-mm-dd, and a null date stays null.
     */
    public DeviceLocation(String deviceid, Double latitude, Double longitude, Date date) {
        id = -1;
        _deviceId = deviceid;
        _latitude = latitude;
        _logitude = longitude;
        _date = date == null ? null : date.toString();
    }

    public static void initInstance() {
        // Creates the shared instance only on the first call.
        if (deviceLocationInstance == null) {
            // Create the instance
            deviceLocationInstance = new DeviceLocation();
        }
    }

    public static DeviceLocation getInstance() {
        // Return the instance
        if (deviceLocationInstance != null) {
            return deviceLocationInstance;
        } else {
            initInstance();
            return deviceLocationInstance;
        }
    }

    public int getUserId() {
        return _userId;
    }

    public void setUserId(int userid) {
        _userId = userid;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public void setDeviceId(String deviceId) {
        _deviceId = deviceId;
    }

    public double getLongitutde() {
        return _logitude;
    }

    public void setLongitutde(double longitude) {
        _logitude = longitude;
    }

    public double getLatitude() {
        return _latitude;
    }

    public void setLatitude(double latitude) {
        _latitude = latitude;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }


    @Override
    public String toString() {
        return "DeviceLocation [_userId=" + _userId + ", _deviceId="
                + _deviceId + ", _logitude=" + _logitude + ", _latitude="
                + _latitude + ", _date=" + _date + "]";
    }

}

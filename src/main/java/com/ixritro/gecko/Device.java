/*
 * Holds one tag's details (name, address, firmware, battery, settings and firmware images) and
 * passes them between screens as a Parcelable. writeToParcel and the private Parcel constructor
 * must handle the same fields in the same order, since the parcel stores values without names. A
 * shared instance is created lazily by getInstance. Several setters ignore null so that an
 * existing value is kept.
 */
package com.ixritro.gecko;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable{
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static Device deviceInstance;
	/**
	 * Neither written nor read by the parcel code, so a copy rebuilt from a parcel has 0; only the
	 * default constructor sets it to -1.
	 */
	private int mID;

	/** device details */
	private String _codeName, _bdId, _devicename,_imagePath,
			_firmwareVersion, _hardwareversion, _model;
	/**
	 * _deviceId is not parcelled either and keeps 0 in a rebuilt copy.
	 */
	private int _battery = 0, _deviceId = 0, _userId = 0, mStatus, mPhoneAlert,
			mTxPower;
	private String _accessToken = "", _profile_setting = null,
			_gesture_list = null;
	/** Firmware */
	private String latest_firmware_version = null, image_a = null,
			image_b = null, mReleaseNote = null;

	/**
	 * Parcel - can't pass non-parcelable type objects to the new intent.
	 * Function:- send the multiple devices details to next activity
	 */
	public  static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>()
	{
		// Rebuilds a Device through the private constructor, which reads the fields in write
		// order.
		public Device createFromParcel(Parcel in)
		{
			return new Device(in);
		}

		public Device[] newArray(int size)
		{
			return new Device[size];
		}
	};

	/**
	 * Constructor default
	 */
	public Device()
	{
		mID = -1;
		_codeName = null;
		_bdId = null;
		_devicename = null;
		
		_imagePath = null;
		_firmwareVersion = null;
		_hardwareversion = null;
		_model = null;
		_battery = 0;
		mTxPower = 0;
		_userId = 0;
		_profile_setting = null;
		_gesture_list = null;
		latest_firmware_version = null;
		image_a = null;
		image_b = null;
		mReleaseNote = null;
	}

	/**
	 * Constructor reading the device details from a parcel
	 */
	private Device(Parcel in)
	{
		// The read order matches writeToParcel field for field, strings and ints mixed; moving one
		// read would shift every later value into the wrong field.
		_codeName = in.readString();
		_bdId = in.readString();
		_devicename = in.readString();

		_imagePath = in.readString();
		mPhoneAlert = in.readInt();

		_firmwareVersion = in.readString();
		_hardwareversion = in.readString();
		mTxPower = in.readInt();
		_accessToken = in.readString();

		_battery = in.readInt();
		_userId = in.readInt();
		mStatus = in.readInt();
		_model = in.readString();
		_profile_setting = in.readString();
		_gesture_list = in.readString();

		latest_firmware_version = in.readString();
		image_a = in.readString();
		image_b = in.readString();
		mReleaseNote = in.readString();
	}

	/**
	 * The other fields keep their declared defaults, for example _accessToken is "" and the ints
	 * are 0.
	 */
	public Device(String btaddress) {
		_bdId = btaddress;
	}
	
	public Device(String tagName, String btaddress ){
		
		_codeName = tagName;
		_bdId = btaddress;
	}
	
	public Device(String tagName, String btaddress, String userName, int status ){
		this._codeName = tagName;
		this._bdId = btaddress;
		this._devicename = userName; 
		this.mStatus = status;
		this.mPhoneAlert = 0;
	}

	public static void initInstance() {
		// Creates the shared instance only on the first call, so later calls leave it unchanged.
		if (deviceInstance == null) {
			// Create the instance
			deviceInstance = new Device();
		}
	}

	public static Device getInstance() {
		// Return the instance
		if (deviceInstance != null) {
			return deviceInstance;
		} else {
			initInstance();
			return deviceInstance;
		}
	}

	public int getUserId() {
		return _userId;
	}

	public void setUserId(int id) {
		_userId = id;
	}

	public String getTAGName() {
		return _codeName;
	}

	public void setTAGName(String tagName) {
		// A null argument keeps the old value; setModel, setProfile, setSettings and the
		// firmware-image setters store null as given.
		if (tagName != null)
			_codeName = tagName;
	}

	public String getBTAddress() {
		return _bdId;
	}

	public void setBTAddress(String btAddress) {
		if (btAddress != null)
			_bdId = btAddress;
	}

	public String getUserName() {
		return _devicename;
	}

	public void setUserName(String userName) {
		if (userName != null)
			_devicename = userName;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {

		mStatus = status;
	}

	public String getFirmware() {
		return _firmwareVersion;
	}

	public void setFirmWareVersion(String firmware) {
		if (firmware != null)
			_firmwareVersion = firmware;
	}

	public String getHardware() {
		return _hardwareversion;
	}

	public void setHardwareVersion(String hardware) {
		if (hardware != null)
			_hardwareversion = hardware;
	}

	public String getModel() {

		return _model;
	}

	public void setModel(String Model) {
		this._model = Model;
	}

	public int getPhoneAlert() {
		return mPhoneAlert;
	}

	public void setPhoneAlert(int phonealert) {

		mPhoneAlert = phonealert;
	}

	
	public String getPhoto() {
		return _imagePath;
	}
	
	public void setPhoto(String photo) {
		if (photo != null)
			_imagePath = photo;
	}

	public int getTxPower() {
		return mTxPower;
	}

	public void setTxPower(int txPower) {
		this.mTxPower = txPower;
	}

	public int getBattery() {
		return _battery;
	}

	public void setBattery(int battery) {
		this._battery = battery;
	}

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String access_token) {
		_accessToken = access_token;
	}

	public String getProfile() {
		return _profile_setting;
	}

	public void setProfile(String profileSettings) {
		_profile_setting = profileSettings;
	}

	public String getSettings() {
		return _gesture_list;
	}

	public void setSettings(String gestureList) {
		_gesture_list = gestureList;
	}

	public String getImageA() {
		return image_a;
	}

	public void setImageA(String image_a) {
		this.image_a = image_a;
	}

	public String getImageB() {
		return image_b;
	}

	public void setImageB(String image_b) {
		this.image_b = image_b;
	}

	public String getLatestFirmwareVersion() {
		return latest_firmware_version;
	}

	public void setLatestFirmwareVersion(String latestFirmware) {
		this.latest_firmware_version = latestFirmware;
	}

	public String getFirmWareReleaseNote() {
		return mReleaseNote;
	}

	public void setFirmWareReleaseNote(String mReleaseNote) {
		this.mReleaseNote = mReleaseNote;
	}

	@Override
	public String toString() {
		// mReleaseNote is left out of this text.
		return "Device [mID=" + mID + ", _codeName=" + _codeName + ", _bdId="
				+ _bdId + ", _devicename=" + _devicename + ", mStatus="
				+ mStatus + ", _imagePath=" + _imagePath + ", mPhoneAlert="
				+ mPhoneAlert + ", _firmwareVersion=" + _firmwareVersion
				+ ", _hardwareversion=" + _hardwareversion + ", _model="
				+ _model + ", mTxPower=" + mTxPower + ", _battery=" + _battery
				+ ", _deviceId=" + _deviceId + ", _userId=" + _userId
				+ ", _accessToken=" + _accessToken + ", _profile_setting="
				+ _profile_setting + ", _gesture_list=" + _gesture_list
				+ ", latest_firmware_Version=" + latest_firmware_version
				+ ", image_a=" + image_a + ", image_b=" + image_b + "]";
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The writes follow the order the Parcel constructor reads; any change must be made in
		// both places.
		out.writeString(_codeName);
		out.writeString(_bdId);
		out.writeString(_devicename);

		out.writeString(_imagePath);
		out.writeInt(mPhoneAlert);

		out.writeString(_firmwareVersion);
		out.writeString(_hardwareversion);
		out.writeInt(mTxPower);
		out.writeString(_accessToken);

		out.writeInt(_battery);
		out.writeInt(_userId);
		out.writeInt(mStatus);
		out.writeString(_model);

		out.writeString(_profile_setting);
		out.writeString(_gesture_list);

		out.writeString(latest_firmware_version);
		out.writeString(image_a);
		out.writeString(image_b);
		out.writeString(mReleaseNote);
	}
}

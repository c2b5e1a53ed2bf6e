/*
 * Stores and reads Bluetooth LE device records, user accounts, device location history and a
 * lost-device list in four SQLite tables, all reached through one shared BLEDeviceDatabaseHelper.
 * Callers get the single instance from getInstance. Each public method asks the helper for a
 * writable database, runs one query, insert, update or delete, and turns result rows into Device,
 * User or DeviceLocation objects through the private cursor mappers. Those mappers read columns by
 * fixed position, so the projection arrays near the top and the index constants at the bottom must
 * stay in step. clear() drops the instance and its helper, and the next getInstance call builds
 * both again.
 */
package com.ixritro.gecko;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.callera.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceDataSource {

    /**
     * Created by the first getInstance call and set back to null by clear(). It is read and
     * written without locking.
     */
    private static BLEDeviceDataSource mDB = null;
    /**
     * Owns the SQLite connection for every method. It is built from the application context, so
     * the instance keeps only that context. After clear() it is null, and only the methods that
     * test it for null then return their default result.
     */
    private BLEDeviceDatabaseHelper mBLEDatabaseHelper;

    // Database fields
    private static final String[] BLEDeviceColumn = {
            "_id",
            "bt_tag_name",
            "bt_address",
            "bt_user_name",
            "bt_photo",
            "bt_phone_alert",
            "bt_firmware_revision",
            "bt_hardware_revision",
            "bt_model",
            "bt_tx_power",
            "bt_battery",
            "bt_access_token",
            "bt_userid",
            "bt_profile",
            "bt_gesture_list",
            "bt_latest_firmware_version",
            "bt_image_a",
            "bt_image_b",
            "bt_release_note"
    };

    /**
     * Projection for BLEUserTable. cursorToBLEUser reads it by position: 1 user name, 2 email, 3
     * BLEUserId, 4 BLEUserAppId, 5 auth token, with _id at 0 left unread.
     */
    private static final String[] BLEUserColumn = {
            "_id",
            "bt_user_name",
            "BLEUserEmail",
            "BLEUserId",
            "BLEUserAppId",
            "BLEUserAuthToken"
    };

    /**
     * Projection for BLEUserDeviceLocation. cursorToDeviceLocation reads positions 1 to 5: device
     * id, latitude, longitude, user id and date.
     */
    private static final String[] BLEDeviceLocationColumn = {
            "_id",
            "BLEdeviceid",
            "BLEDeviceLat",
            "BLEDeviceLong",
            "bt_userid",
            "BLEDeviceDate"
    };

    /**
     * Projection for BLELostTable. Its order matches the BLE_LOST_FOUND_* constants 0 to 4.
     */
    private static final String[] BLELostFoundColumn = {"_id",
            "bt_lost_device_id",
            "bt_lost_latitude",
            "bt_lost_longitude",
            "bt_lost_date"
    };

    /**
     * The context is used only when the instance is first built. Later calls return the same
     * object and ignore their argument. For example, a call after clear() builds a new instance
     * with a new helper from whatever context is passed then.
     */
    public static BLEDeviceDataSource getInstance(Context pContext) {
        if(mDB == null){
            mDB = new BLEDeviceDataSource(pContext);
        }
        return mDB;
    }

    /**
     * Only getInstance can call this. A new instance has no helper yet, so one is always created
     * here from the application context.
     */
    private BLEDeviceDataSource(Context pContext) {
        if (mBLEDatabaseHelper == null) {
            mBLEDatabaseHelper = new BLEDeviceDatabaseHelper(pContext.getApplicationContext());
        }
    }

    /**
     * Has an empty body. Each method opens its database on demand through getWritableDatabase
     * instead.
     */
    public void open() throws SQLException {
    }

    /**
     * Closes the helper's open database but keeps the helper, so a later getWritableDatabase call
     * on this instance opens the database again.
     */
    public void close() {
        if(mBLEDatabaseHelper != null) {
            mBLEDatabaseHelper.close();
        }
    }

    /**
     * Clears the static reference first, so the next getInstance builds a fresh instance. Then it
     * closes the database and drops the helper, which makes this old instance unusable by the
     * methods that do not check the helper for null.
     */
    public void clear(){
        mDB = null;
        close();
        mBLEDatabaseHelper = null;
    }

    /**
     * Deletes every row from all four tables but keeps the tables. Each delete commits on its own,
     * because no transaction wraps them.
     */
    public void clearAllData() {

        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        mSqlDatabase.delete("BLEDeviceTable", null, null);
        mSqlDatabase.delete("BLEUserTable", null, null);
        mSqlDatabase.delete("BLEUserDeviceLocation", null, null);
        mSqlDatabase.delete("BLELostTable", null, null);
    }

    /**
     * Returns the first device row whose bt_address equals pAddress exactly, mapped through
     * cursorToBLEDevice. It returns null when the address is null, no row matches, or any
     * exception occurs, because the exception is printed and swallowed.
     */
    public Device getBLEDevice(String pAddress) {
        Device bleDevice = null;
        LogUtils.d("connovate", "BLEDeviceDataSource:getBLEDevice :- address :- "+pAddress);
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();

        if (mSqlDatabase != null && pAddress != null) {
            Cursor mCursor = null;
            try {

                // Locks the database object, as getAlldeviceForUserId does, so those two reads do
                // not run at the same time on the same database object.
                synchronized (mSqlDatabase) {
                    String mselectString = "bt_address = ?";
                    mCursor = mSqlDatabase.query("BLEDeviceTable",
                            BLEDeviceColumn, mselectString, new String[]{pAddress}, null, null, null);
                    // An empty result skips the mapping, so bleDevice stays null.
                    if (mCursor != null && mCursor.getCount() > 0) {
                        // You must always call moveToFirst() when using a Cursor. This method
                        // places the "read position" to the first entry in the results set.
                        // If we don't call this, we'll get a CursorIndexOutOfBoundsException
                        // when calling methods like getString() and getInt()
                        mCursor.moveToFirst();
                        bleDevice = cursorToBLEDevice(mCursor);
                        mCursor.close();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        return bleDevice;
    }

    /**
     * Adds a device only if no row has its address yet. It returns -1 for a null device or a
     * failed insert, 0 when the address is already stored (nothing is changed), and otherwise the
     * new row id. For example, adding the same device twice gives a row id and then 0. Use
     * updateBLDevice to change a stored row.
     */
    public long addBLEDevice(Device pDevice) {
        long mRowId=-1;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();

        if (pDevice != null) {
            if (mSqlDatabase != null) {
                Cursor mCursor = null;
                try {

                    String mselectString = "bt_address = ?";
                    // String.valueOf turns a null address into the text "null", so the check then
                    // matches only a row whose address is that literal text.
                    mCursor = mSqlDatabase.query("BLEDeviceTable",
                            BLEDeviceColumn, mselectString, new String[]{String.valueOf(pDevice.getBTAddress())}, null, null, null);
                    // moveToFirst returns false only for an empty result, which means the address
                    // is new.
                    if (mCursor != null && !mCursor.moveToFirst()) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("bt_address", pDevice.getBTAddress());
                        initialValues.put("bt_tag_name", pDevice.getTAGName());
                        initialValues.put("bt_user_name", pDevice.getUserName());
                        initialValues.put("bt_photo", pDevice.getPhoto());
                        initialValues.put("bt_phone_alert", pDevice.getPhoneAlert());
                        initialValues.put("bt_firmware_revision", pDevice.getFirmware());
                        initialValues.put("bt_hardware_revision", pDevice.getHardware());
                        initialValues.put("bt_model", pDevice.getModel());
                        // _id is filled with the user id, the same value stored in bt_userid. It
                        // is not a key: bt_address is, so each address keeps its own row.
                        initialValues.put("_id", pDevice.getUserId());
                        initialValues.put("bt_tx_power", pDevice.getTxPower());
                        initialValues.put("bt_battery", pDevice.getBattery());
                        initialValues.put("bt_access_token", pDevice.getAccessToken());
                        initialValues.put("bt_userid", pDevice.getUserId());
                        initialValues.put("bt_profile", pDevice.getProfile());
                        initialValues.put("bt_gesture_list", pDevice.getSettings());
                        initialValues.put("bt_latest_firmware_version", pDevice.getLatestFirmwareVersion());
                        initialValues.put("bt_image_a", pDevice.getImageA());
                        initialValues.put("bt_image_b", pDevice.getImageB());
                        initialValues.put("bt_release_note", pDevice.getFirmWareReleaseNote());
                        // insert returns -1 if SQLite rejects the row, and that value is passed
                        // back to the caller.
                        mRowId = mSqlDatabase.insert("BLEDeviceTable", null, initialValues);
                    } else {
                        // The stored row is left as it is. Callers can tell this case from a
                        // failure because it returns 0, not -1.
                        mRowId = 0;
                    }
                } catch (SQLException e){
                    e.printStackTrace();
                }finally {
                    mCursor.close();
                }
            }
            // Logged whenever the device is non-null, even when the database was null and mRowId
            // is still -1.
            LogUtils.d("connovate", "insert id is : " + mRowId);
        }
        return mRowId;
    }

    /**
     * Removes every device row with this exact address and returns how many were removed, or 0 for
     * a null address. The lost-device list is not touched; deleteFoundDevice handles that table.
     */
    public int deleteDevice(String pBTAddress) {
        int mDeleteRow = 0;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        LogUtils.d("connovate", "BLEDeviceDataSource:deleteBLEDevice() ::- Delete device");
        LogUtils.d("connovate", "BT Address:: " + pBTAddress);
        if (mSqlDatabase != null && pBTAddress != null) {
            String mselectString = "bt_address = ?";
            mDeleteRow = mSqlDatabase.delete("BLEDeviceTable", mselectString, new String[]{pBTAddress});
        }
        return mDeleteRow;
    }

    /**
     * Empties only BLEDeviceTable. Users, locations and lost entries stay.
     */
    public int deleteAll() {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        return mSqlDatabase.delete("BLEDeviceTable", null, null);
    }

    /**
     * Overwrites the row whose bt_address equals the device's address. bt_address is written back
     * with the same value, so the match key never changes. Tag name, hardware revision, access
     * token, user id and _id are not written, so they keep their stored values. Returns the number
     * of rows changed: 0 when nothing matched or the device is null.
     */
    public int updateBLDevice(Device pDevice) {
        int updatevalue = 0;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        LogUtils.d("connovate", "BLEDeviceDataSource :: updateStatusBLEDevice function");
        if (mSqlDatabase != null && pDevice != null) {
            LogUtils.d("connovate", "BLEDeviceDataSource :: updateStatusBLEDevice function  called " + pDevice);
            ContentValues updateUserValues = new ContentValues();
            updateUserValues.put("bt_address", pDevice.getBTAddress());
            updateUserValues.put("bt_user_name", pDevice.getUserName());
            updateUserValues.put("bt_photo", pDevice.getPhoto());
            updateUserValues.put("bt_model", pDevice.getModel());
            updateUserValues.put("bt_phone_alert", pDevice.getPhoneAlert());
            updateUserValues.put("bt_tx_power", pDevice.getTxPower());
            updateUserValues.put("bt_battery", pDevice.getBattery());
            updateUserValues.put("bt_profile", pDevice.getProfile());
            updateUserValues.put("bt_tx_power", pDevice.getTxPower());
            updateUserValues.put("bt_gesture_list", pDevice.getSettings());
            updateUserValues.put("bt_firmware_revision", pDevice.getFirmware());
            updateUserValues.put("bt_latest_firmware_version", pDevice.getLatestFirmwareVersion());
            updateUserValues.put("bt_image_a", pDevice.getImageA());
            updateUserValues.put("bt_image_b", pDevice.getImageB());
            updateUserValues.put("bt_release_note", pDevice.getFirmWareReleaseNote());
            String mselectString = "bt_address = ?";
            updatevalue = mSqlDatabase.update("BLEDeviceTable", updateUserValues, mselectString,
                    new String[]{String.valueOf(pDevice.getBTAddress())});
        }
        return updatevalue;
    }

    /**
     * Changes only the firmware revision and latest firmware version of the row matched by
     * address. Every other column is left as it is. Returns the count of updated rows.
     */
    public int updateBLDeviceFirmware(Device pDevice) {
        int updatevalue = 0;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        LogUtils.d("connovate", "BLEDeviceDataSource :: updateBLDeviceFirmware function");
        if (mSqlDatabase != null && pDevice != null) {
            LogUtils.d("connovate", "BLEDeviceDataSource :: updateStatusBLEDevice function  called " + pDevice);
            ContentValues updateUserValues = new ContentValues();
            updateUserValues.put("bt_address", pDevice.getBTAddress());
            updateUserValues.put("bt_firmware_revision", pDevice.getFirmware());
            updateUserValues.put("bt_latest_firmware_version", pDevice.getLatestFirmwareVersion());

            String mselectString = "bt_address = ?";
            updatevalue = mSqlDatabase.update("BLEDeviceTable", updateUserValues, mselectString,
                    new String[]{String.valueOf(pDevice.getBTAddress())});
        }
        return updatevalue;
    }

    /**
     * Adds a user only if no row has the same bt_user_name. It returns -1 for a null user or on an
     * error, 0 when the name is already stored, and otherwise the new row id. A null name is
     * searched as the text "null".
     */
    public long addLEUser(User pUser) {
        long mRowId = -1;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        if (pUser != null) {
            LogUtils.d("connovate", "BleDeviceDataSource ::- addLEUser " + pUser);
            if (mSqlDatabase != null) {
                String mselectUserString = "bt_user_name = ?";
                Cursor mCursor = null;
                try {
                    mCursor = mSqlDatabase.query("BLEUserTable",
                            BLEUserColumn, mselectUserString, new String[]{String.valueOf(pUser.getUserName())}, null, null, null);
                    // An empty result means the name is new, so all five user fields are written.
                    // _id is left for the table to fill.
                    if (mCursor != null && !mCursor.moveToFirst()) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("bt_user_name", pUser.getUserName());
                        initialValues.put("BLEUserEmail", pUser.getEmail());
                        initialValues.put("BLEUserAuthToken", pUser.getAccessToken());
                        initialValues.put("BLEUserId", pUser.getUserId());
                        initialValues.put("BLEUserAppId", pUser.getAppId());

                        mRowId = mSqlDatabase.insert("BLEUserTable", null, initialValues);
                        LogUtils.d("connovate", "BleDeviceDataSource ::- addLEUser BT_APP_ID " + pUser.getAppId());
                        LogUtils.d("connovate", "BleDeviceDataSource ::- addLEUser BT_USER_ID " + pUser.getUserId());
                    } else {
                        mRowId = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mCursor.close();
                }
            }
        }
        return mRowId;
    }

    /**
     * Matches on bt_user_name and writes the name back unchanged. In effect it changes only the
     * app id and auth token; email and BLEUserId keep their stored values. Returns the number of
     * rows updated.
     */
    public int updateUser(User pUser) {
        int updatevalue = 0;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        LogUtils.d("connovate", "BLEDeviceDataSource :: updateUser function");
        if (mSqlDatabase != null && pUser != null) {
            ContentValues updateUserValues = new ContentValues();
            updateUserValues.put("BLEUserAppId", pUser.getAppId());
            updateUserValues.put("bt_user_name", pUser.getUserName());
            updateUserValues.put("BLEUserAuthToken", pUser.getAccessToken());
            LogUtils.d("connovate", "updateUser :: getAppId" + pUser.getAppId());
            String msUserName = "bt_user_name = ?";
            updatevalue = mSqlDatabase.update("BLEUserTable", updateUserValues, msUserName,
                    new String[]{String.valueOf(pUser.getUserName())});
        }
        return updatevalue;
    }

    /**
     * Upsert keyed by email, whereas addLEUser and updateUser key by user name. It writes all five
     * fields to the row with this email. If no row has that email, it inserts the same values as a
     * new row. Two rows can therefore share a name when their emails differ. Neither result is
     * returned.
     */
    public void updateOrInsertUser(User pUser){
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        LogUtils.d("connovate", "BLEDeviceDataSource :: updateUser function");
        if (mSqlDatabase != null && pUser != null) {
            ContentValues updateUserValues = new ContentValues();
            updateUserValues.put("bt_user_name", pUser.getUserName());
            updateUserValues.put("BLEUserEmail", pUser.getEmail());
            updateUserValues.put("BLEUserAuthToken", pUser.getAccessToken());
            updateUserValues.put("BLEUserId", pUser.getUserId());
            updateUserValues.put("BLEUserAppId", pUser.getAppId());
            LogUtils.d("connovate", "updateUser :: getAppId" + pUser.getAppId());
            String msUserEmail = "BLEUserEmail = ?";
            int updatevalue = mSqlDatabase.update("BLEUserTable", updateUserValues, msUserEmail,
                    new String[]{String.valueOf(pUser.getEmail())});
            // update returns 0 only when no row matched the email, which is the case that needs an
            // insert.
            if(updatevalue == 0){
                mSqlDatabase.insert("BLEUserTable", null, updateUserValues);
            }
        }
    }

    /**
     * Returns true when at least one device row has this exact address. It returns false for a
     * null address, no match, or an SQLException.
     */
    public boolean checkBLEDevicePresent(String pAddress) {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        if (pAddress != null && mSqlDatabase != null) {
            String mselectString = "bt_address = ?";
            Cursor mCursor = null;
            try {
                mCursor = mSqlDatabase.query("BLEDeviceTable",
                        BLEDeviceColumn, mselectString, new String[]{pAddress}, null, null, null);
                if (mCursor != null && mCursor.moveToFirst()) {
                    mCursor.close();
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        return false;
    }

    /**
     * An id of 0 is treated as no user and returns false at once. Negative ids are still looked
     * up, unlike in checkBLEUserPresent.
     */
    public boolean checkUserPresent(int pUserId) {
        LogUtils.d("connovate", "BLEDeviceDataSource :- checkUserPresent " + pUserId);
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        if (pUserId != 0 && mSqlDatabase != null) {
            // The int is placed into the text in double quotes. For example, 42 gives the
            // selection BLEUserId = "42".
            String mselectString = "BLEUserId = \"" + pUserId + "\"";
            Cursor mCursor = null;
            try {
                mCursor = mSqlDatabase.query("BLEUserTable",
                        BLEUserColumn, mselectString, null, null, null, null);
                LogUtils.d("connovate", "BLEDeviceDataSource :- checkUserPresent cursor " + mCursor);
                if (mCursor != null && mCursor.moveToFirst()) {
                    mCursor.close();
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }finally {
                mCursor.close();
            }
        }
        return false;
    }

    /**
     * Returns every device row in the order the table returns them. It returns null, not an empty
     * list, when the table is empty, the database is null, or an exception occurs, so callers must
     * check for null.
     */
    public List<Device> getAllBLEDevice() {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();

        List<Device> mDeviceList = new ArrayList<Device>();
        LogUtils.d("connovate", "BLEDeviceDatasource ::- getAllDevices ");
        if (mSqlDatabase != null) {
            Cursor cursor = null;
            try {
                cursor = mSqlDatabase.query("BLEDeviceTable", BLEDeviceColumn, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // moveToFirst already placed the cursor on row one. Each pass maps the current
                    // row and then steps forward until the cursor is past the last row.
                    while (!cursor.isAfterLast()) {
                        Device bledevice = cursorToBLEDevice(cursor);
                        mDeviceList.add(bledevice);
                        LogUtils.d("connovate", "bledevice in getAllDevice method " + bledevice.getBTAddress());
                        cursor.moveToNext();
                    }
                    cursor.close();
                    return mDeviceList;
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns an open cursor that the caller must close. Its projection has only five columns: _id
     * 0, bt_address 1, bt_user_name 2, bt_photo 3, bt_userid 4. Those positions differ from
     * BLEDeviceColumn, so cursorToBLEDevice cannot read this cursor. SQL errors are thrown to the
     * caller.
     */
    public Cursor fetchDeviceListByUserId(int pUserId) throws SQLException {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        Cursor mCursor;
        // Any negative id lists every device. For example, -1 returns all rows, while 0 returns
        // only rows whose bt_userid is 0.
        if (pUserId < 0) {
            mCursor = mSqlDatabase.query("BLEDeviceTable", new String[]{"_id",
                    "bt_address", "bt_user_name", "bt_photo", "bt_userid"
            }, null, null, null, null, null);
        } else {
            // Only this user's rows; the distinct flag on the query drops duplicate rows.
            String msUserID = "bt_userid = ?";
            mCursor = mSqlDatabase.query(true, "BLEDeviceTable", new String[]{"_id",
                            "bt_address", "bt_user_name", "bt_photo", "bt_userid"},
                    msUserID, new String[]{String.valueOf(pUserId)}, null, null, null, null);
        }
        if (mCursor != null) {
            // The result of moveToFirst is ignored. An empty cursor is still returned, and callers
            // should check getCount or isAfterLast before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Builds a new Device from the cursor's current row. The cursor must be on a row and must have
     * been queried with BLEDeviceColumn, because every field is read by its position in that
     * array. For example, position 2 is bt_address and position 12 is bt_userid. _id at position 0
     * is not read.
     */
    private Device cursorToBLEDevice(Cursor cursor) {
        Device bleDevice = new Device();

        bleDevice.setTAGName(cursor.getString(BLE_TAG_NAME_COLUMN_INDEX));
        bleDevice.setBTAddress(cursor.getString(BLE_ADDRESS_COLUMN_INDEX));
        bleDevice.setUserName(cursor.getString(BLE_USER_NAME_COLUMN_INDEX));
        bleDevice.setPhoto(cursor.getString(BLE_PHOTO_COLUMN_INDEX));
        bleDevice.setPhoneAlert(cursor.getInt(BLE_PHONE_ALERT_COLUMN_INDEX));
        bleDevice.setFirmWareVersion(cursor.getString(BLE_FIRMWARE_REVISION_COLUMN_INDEX));
        bleDevice.setHardwareVersion(cursor.getString(BLE_HARDWARE_REVISION_COLUMN_INDEX));
        bleDevice.setModel(cursor.getString(BLE_MODEL_COLUMN_INDEX));
        bleDevice.setTxPower(cursor.getInt(BLE_TX_POWER_COLUMN_INDEX));
        bleDevice.setBattery(cursor.getInt(BLE_BATTERY_COLUMN_INDEX));
        bleDevice.setAccessToken(cursor.getString(BLE_ACCESS_TOKEN_INDEX));
        // Reads position 12, which is bt_userid, not the _id column.
        bleDevice.setUserId(cursor.getInt(BLE_USER_ID));
        bleDevice.setProfile(cursor.getString(BLE_PROFILE_SETTING_COLUMN_INDEX));
        bleDevice.setSettings(cursor.getString(BLE_GESTURE_LIST_COLUMN_INDEX));
        bleDevice.setLatestFirmwareVersion(cursor.getString(BLE_LATEST_FIRMWARE_VERSION_COLUMN_INDEX));
        bleDevice.setImageA(cursor.getString(BLE_IMAGE_A_COLUMN_INDEX));
        bleDevice.setImageB(cursor.getString(BLE_IMAGE_B_COLUMN_INDEX));
        bleDevice.setFirmWareReleaseNote(cursor.getString(BLE_RELEASE_NOTE_COLUMN_INDEX));

        return bleDevice;
    }

    /**
     * Returns the first user whose BLEUserId equals userId, or null when userId is 0, no row
     * matches, or an SQLException occurs. Only position 0 of the result is mapped.
     */
    public User getUserWithUserId(int userId) {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        User bleUser = null;
        LogUtils.d("connovate", "BLEDeviceDataSource:getBLEDevice :- appid :- "+userId);
        if (mSqlDatabase != null && userId != 0) {
            Cursor mCursor = null;
            try{
                String mselectString = "BLEUserId = \"" + userId + "\"";
                mCursor = mSqlDatabase.query("BLEUserTable",
                        BLEUserColumn, mselectString, null, null, null, null);

                if (mCursor != null && mCursor.getCount() > 0) {
                    // You must always call moveToFirst() when using a Cursor. This method
                    // places the "read position" to the first entry in the results set.
                    // If we don't call this, we'll get a CursorIndexOutOfBoundsException
                    // when calling methods like getString() and getInt()
                    mCursor.moveToFirst();
                    bleUser = cursorToBLEUser(mCursor);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }finally {
                mCursor.close();
            }
        }
        return bleUser;
    }

    /**
     * Accepts only positive ids, so 0 and any negative value return false without a query. Any
     * exception is printed and yields false.
     */
    public boolean checkBLEUserPresent(int pUserId) {
        LogUtils.d("connovate", "Bledevicedatasource ::- checkBLEUserPresent " + pUserId);
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        if (pUserId > 0 && mSqlDatabase != null) {
            String mselectString = "BLEUserId = \"" + pUserId + "\"";
            Cursor mCursor = null;
            try {
                mCursor = mSqlDatabase.query("BLEUserTable",
                        BLEUserColumn, mselectString, null, null, null, null);

                LogUtils.d("connovate", "Bledevicedatasource ::- checkBLEUserPresent USer is present in mSqlDatabase" + mCursor);
                if (mCursor != null && mCursor.moveToFirst()) {
                    // The finally block runs before this return completes, so the cursor is closed
                    // even on the true path.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Maps by the BLEUserColumn positions: name 1, email 2, user id 3, app id 4, token 5. The
     * cursor must be on a row. The log lines print name, email and both ids, but not the token.
     */
    private User cursorToBLEUser(Cursor cursor) {
        User bleUser = new User();

        bleUser.setUserId(cursor.getInt(BLE_USERID_COLUMN_INDEX));
        bleUser.setUserName(cursor.getString(BLE_USER_COLUMN_INDEX));
        bleUser.setEmail(cursor.getString(BLE_EMAIL_COLUMN_INDEX));
        bleUser.setAppId(cursor.getInt(BLE_APP_ID_COLUMN_INDEX));
        bleUser.setAccessToken(cursor.getString(BLE_AUTH_TOKEN_COLUMN_INDEX));

        LogUtils.d("connovate", "************");
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : Name:- " + bleUser.getUserName());
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : Address:- " + bleUser.getEmail());
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : Id:- " + bleUser.getUserId());
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : APP_Id:- " + bleUser.getAppId());
        LogUtils.d("connovate", " *************************************** ");

        return bleUser;
    }

    /**
     * It returns -1 for a null location or on an SQLException, 0 when the guard query finds a row,
     * and otherwise the new row id.
     */
    public long addDeviceLocation(DeviceLocation pDeviceLocation) {
        long mRowId=-1;
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();

        if (pDeviceLocation != null) {
            if (mSqlDatabase != null) {
                Cursor mCursor = null;
                try {
                    // The selection is just the column name "_id", so only rows whose _id is
                    // non-zero count. A new location is inserted only when this query finds no
                    // row. Otherwise nothing is written and 0 is returned. No insert writes _id,
                    // so it is null in every row and each location is stored.
                    mCursor = mSqlDatabase.query("BLEUserDeviceLocation",
                            BLEDeviceLocationColumn, "_id", null, null, null, null);
                    if (mCursor != null && !mCursor.moveToFirst()) {
                        ContentValues initialValues = new ContentValues();
                        initialValues.put("BLEdeviceid", pDeviceLocation.getDeviceId());
                        initialValues.put("BLEDeviceLat", pDeviceLocation.getLatitude());
                        initialValues.put("BLEDeviceLong", pDeviceLocation.getLongitutde());
                        initialValues.put("bt_userid", pDeviceLocation.getUserId());
                        initialValues.put("BLEDeviceDate", pDeviceLocation.getDate());
                        mRowId = mSqlDatabase.insert("BLEUserDeviceLocation", null, initialValues);
                    } else {
                        mRowId = 0;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    mCursor.close();
                }
            }
            LogUtils.d("connovate", "insert id is : " + mRowId);
        }
        return mRowId;
    }

    /**
     * Reads positions 1 to 5 of BLEDeviceLocationColumn. Latitude and longitude are read as
     * doubles and the user id as an int. _id is not read.
     */
    private DeviceLocation cursorToDeviceLocation(Cursor cursor) {
        DeviceLocation bleDeviceLocation = new DeviceLocation();

        bleDeviceLocation.setDeviceId(cursor.getString(BLE_DEVICE_REGISTRATION_COLUMN_INDEX));
        bleDeviceLocation.setLatitude(cursor.getDouble(BLE_LATITUDE_COLUMN_INDEX));
        bleDeviceLocation.setLongitutde(cursor.getDouble(BLE_LONGITUDE_COLUMN_INDEX));
        bleDeviceLocation.setUserId(cursor.getInt(BLE_LOCATION_USER_ID_COLUMN_INDEX));
        bleDeviceLocation.setDate(cursor.getString(BLE_DATECOLUMN_INDEX));

        LogUtils.d("connovate", "************");
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : Name:- " + bleDeviceLocation.getDeviceId());
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : Address:- " + bleDeviceLocation.getLatitude());
        LogUtils.d("connovate", "BLEDeviceDataSource:- cursorToBLEUser : Address:- " + bleDeviceLocation.getLongitutde());
        LogUtils.d("connovate", " *************************************** ");

        return bleDeviceLocation;
    }

    /**
     * Returns every location stored for this device id, sorted by BLEDeviceDate descending. If
     * dates are stored as text, this is text order, which matches time order only when the date
     * format sorts that way. It returns null, not an empty list, when nothing matches or on an
     * SQLException. A null id is searched as the text "null".
     */
    public List<DeviceLocation> getAllDeviceLocation(String deviceid) {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();

        List<DeviceLocation> mDeviceLocationList = new ArrayList<DeviceLocation>();
        if (mSqlDatabase != null) {
            Cursor cursor = null;
            try {
                cursor = mSqlDatabase.query("BLEUserDeviceLocation", BLEDeviceLocationColumn,
                        "BLEdeviceid = ?", new String[]{String.valueOf(deviceid)}, null, null,
                        "BLEDeviceDate DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        DeviceLocation location = cursorToDeviceLocation(cursor);
                        mDeviceLocationList.add(location);
                        cursor.moveToNext();
                    }
                    return mDeviceLocationList;
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when deviceid is null, no location exists for it, or an SQLException occurs.
     */
    public DeviceLocation getLastDeviceLocation(String deviceid){
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        DeviceLocation bleDeviceLocation = null;

        if (mSqlDatabase != null && deviceid != null) {
            Cursor mCursor = null;
            try{
                // The newest row by the date order of getAllDeviceLocation; among rows of the same
                // date, the one stored last.
                String mselectString = "BLEdeviceid = ?";
                mCursor = mSqlDatabase.query("BLEUserDeviceLocation",
                        BLEDeviceLocationColumn, mselectString, new String[]{deviceid}, null, null,
                        "BLEDeviceDate DESC, rowid DESC");

                // Only the first row of the ordered result is mapped; the other rows are ignored.
                if (mCursor != null && mCursor.moveToFirst()) {
                    bleDeviceLocation = cursorToDeviceLocation(mCursor);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        return bleDeviceLocation;
    }

    /**
     * Returns null when the helper has been cleared, when no device has this exact bt_userid, or
     * on an error. Like fetchDeviceListByUserId, this is an exact match.
     */
    public List<Device> getAlldeviceForUserId(int mUserId) {
        // Guards against an instance whose helper was dropped by clear().
        if(mBLEDatabaseHelper != null) {
            SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
            if (mSqlDatabase != null) {
                List<Device> user_devices;
                Cursor cursor = null;
                try {
                    // Locks the same database object that getBLEDevice locks.
                    synchronized (mSqlDatabase) {
                        cursor = mSqlDatabase.query("BLEDeviceTable", BLEDeviceColumn,
                                "bt_userid = \"" + mUserId + "\"", null, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                user_devices = new ArrayList<>();
                                while (!cursor.isAfterLast()) {
                                    Device userdevice = cursorToBLEDevice(cursor);
                                    user_devices.add(userdevice);
                                    cursor.moveToNext();
                                }
                                // Each Device was built from values read out of the cursor, so the
                                // list stays usable after finally closes the cursor.
                                return user_devices;
                            } else {
                                cursor.close();
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Keeps one lost entry per device id. It returns -1 when the helper was cleared, the input is
     * null, or an SQLException occurs, 0 when the id is already listed, and otherwise the new row
     * id. An existing entry keeps its first coordinates and date. To record new ones, remove it
     * with deleteFoundDevice and then add it again.
     */
    public long addLostDevice(DeviceLostFound deviceLostFound) {
        long mRowId = -1;

        if(mBLEDatabaseHelper != null) {
            SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();

            if (deviceLostFound != null) {
                if (mSqlDatabase != null) {
                    Cursor mCursor = null;
                    try {
                        // String.valueOf makes a null device id the text "null" in the duplicate
                        // check.
                        mCursor = mSqlDatabase.query("BLELostTable", BLELostFoundColumn, "bt_lost_device_id = ?", new String[]{String.valueOf(deviceLostFound.getDeviceId())}, null, null, null);
                        if (mCursor != null && !mCursor.moveToFirst()) {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("bt_lost_device_id", deviceLostFound.getDeviceId());
                            initialValues.put("bt_lost_latitude", deviceLostFound.getLostLatitude());
                            initialValues.put("bt_lost_longitude", deviceLostFound.getLostLongitutde());
                            initialValues.put("bt_lost_date", deviceLostFound.getLostDate());
                            mRowId = mSqlDatabase.insert("BLELostTable", null, initialValues);
                        } else {
                            mRowId = 0;
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        mCursor.close();
                    }
                }
                LogUtils.d("connovate", "insert id is : " + mRowId);
            }
        }
        return mRowId;
    }

    /**
     * Compares the given value with bt_lost_device_id, the column addLostDevice fills from
     * getDeviceId(). A device is found only when both sides use the same identifier form. Returns
     * false when the helper was cleared, the value is null, or nothing matches.
     */
    public boolean checkDevicePresentInLostDeviceList(String pAddress) {
        if(mBLEDatabaseHelper != null) {
            SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
            if (pAddress != null && mSqlDatabase != null) {
                String mselectString = "bt_lost_device_id = ?";
                Cursor mCursor = null;
                try {
                    mCursor = mSqlDatabase.query("BLELostTable",
                            BLELostFoundColumn, mselectString, new String[]{pAddress}, null, null, null);
                    if (mCursor != null && mCursor.moveToFirst()) {
                        mCursor.close();
                        return true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    mCursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Removes the lost entries for this id and returns how many were deleted. It returns 0 when
     * the helper was cleared or the id is null.
     */
    public int deleteFoundDevice(String pBTAddress) {
        int mDeleteRow = 0;
        if(mBLEDatabaseHelper != null) {
            SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
            LogUtils.d("connovate", "BLEDeviceDataSource: deleteFoundDevice ::- Delete device");
            LogUtils.d("connovate", "deleteFoundDevice BT Address:: " + pBTAddress);
            if (mSqlDatabase != null && pBTAddress != null) {
                String mselectString = "bt_lost_device_id = ?";
                mDeleteRow = mSqlDatabase.delete("BLELostTable", mselectString, new String[]{pBTAddress});

            }
        }
        return mDeleteRow;
    }

    /**
     * Deletes the location history of every device at once, not just one device.
     */
    public int deleteLocationHistory() {
        SQLiteDatabase mSqlDatabase = mBLEDatabaseHelper.getWritableDatabase();
        return mSqlDatabase.delete("BLEUserDeviceLocation", null, null);
    }

    /**
     * Each group of constants indexes its own projection array, so the same number means a
     * different column in each table. For example, 2 is bt_address in BLEDeviceColumn,
     * BLEUserEmail in BLEUserColumn and BLEDeviceLat in BLEDeviceLocationColumn.
     */
    private static final int BLE_ID_COLUMN_INDEX=0;
    private static final int BLE_DEVICE_LOCATION_ID=0;
    private static final int BLE_ADDRESS_COLUMN_INDEX= 2;
    private static final int BLE_LATITUDE_COLUMN_INDEX=2;
    private static final int BLE_TAG_NAME_COLUMN_INDEX=1;
    private static final int BLE_DEVICE_REGISTRATION_COLUMN_INDEX=1;
    private static final int BLE_EMAIL_COLUMN_INDEX=2;
    private static final int BLE_LONGITUDE_COLUMN_INDEX=3;
    private static final int BLE_DATECOLUMN_INDEX=5;
    private static final int BLE_USER_NAME_COLUMN_INDEX= 3;
    private static final int BLE_APP_ID_COLUMN_INDEX = 4;
    private static final int BLE_USER_COLUMN_INDEX = 1;
    /**
     * BLEUserId sits at position 3 of BLEUserColumn, while bt_userid is at position 4 of the
     * location projection, hence the two separate constants.
     */
    private static final int BLE_USERID_COLUMN_INDEX= 3;
    private static final int BLE_LOCATION_USER_ID_COLUMN_INDEX=4;
    private static final int BLE_PHOTO_COLUMN_INDEX= 4;
    private static final int BLE_AUTH_TOKEN_COLUMN_INDEX = 5;
    private static final int BLE_LOST_FOUND_ID = 0;
    private static final int BLE_LOST_FOUND_DEVICE_ID_COLUMN_INDEX = 1;
    private static final int BLE_LOST_FOUND_LATITUDE_COLUMN_INDEX = 2;
    private static final int BLE_LOST_FOUND_LONGITUDE_COLUMN_INDEX = 3;
    private static final int BLE_LOST_FOUND_DATE_COLUMN_INDEX = 4;

    /**
     * Positions 5 to 18 continue BLEDeviceColumn in order. A new device column added to that array
     * at the end needs one new constant here. One inserted in the middle shifts every later index.
     */
    private static final int BLE_PHONE_ALERT_COLUMN_INDEX = 5;
    private static final int BLE_FIRMWARE_REVISION_COLUMN_INDEX = 6;
    private static final int BLE_HARDWARE_REVISION_COLUMN_INDEX = 7;
    private static final int BLE_MODEL_COLUMN_INDEX = 8;
    private static final int BLE_TX_POWER_COLUMN_INDEX = 9;
    private static final int BLE_BATTERY_COLUMN_INDEX = 10;
    /**
     * Listed out of order: 11 is bt_access_token and 12 is bt_userid in BLEDeviceColumn.
     */
    private static final int BLE_USER_ID = 12;
    private static final int BLE_ACCESS_TOKEN_INDEX = 11;
    private static final int BLE_PROFILE_SETTING_COLUMN_INDEX = 13;
    private static final int BLE_GESTURE_LIST_COLUMN_INDEX = 14;
    private static final int BLE_LATEST_FIRMWARE_VERSION_COLUMN_INDEX = 15;
    private static final int BLE_IMAGE_A_COLUMN_INDEX = 16;
    private static final int BLE_IMAGE_B_COLUMN_INDEX = 17;
    private static final int BLE_RELEASE_NOTE_COLUMN_INDEX = 18;
}

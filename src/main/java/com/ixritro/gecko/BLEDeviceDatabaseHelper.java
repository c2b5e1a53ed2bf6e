/*
 * Creates and upgrades the app's SQLite file through SQLiteOpenHelper. onCreate runs four CREATE
 * TABLE statements built from the BLEDeviceDatabase names, and an upgrade drops those tables and
 * recreates them empty. Any schema change therefore needs DATABASE_VERSION raised and costs all
 * stored devices, users, locations and lost device rows. The database handed to onCreate is kept
 * so that close can release it as well.
 */
package com.ixritro.gecko;

import static com.ixritro.gecko.BLEDeviceDatabase.*;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callera.util.LogUtils;

public class BLEDeviceDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "bletagdatabase.db";
    /**
     * Raising this runs onUpgrade on existing installs, which wipes every table. Lowering it makes
     * opening fail, because no downgrade is handled.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * Set only in onCreate, so it stays null when the file already existed at open.
     */
    private SQLiteDatabase mDatabase;

    /*Device Table */
    private static final String BLE_TABLE_CREATE = "create table " + BT_TABLE_NAME + " ( " + BT_ID + " integer , " + BT_TAG_NAME + " varchar, "
            + BT_ADDRESS + " varchar primary key, " + BT_USER_NAME + " varchar, " + BT_PHOTO + " varchar , " + BT_PHONE_ALERT + " integer, "
            + " " + BT_FIRMWARE_REVISION + " varchar , " + BT_HARDWARE_REVISION + " varchar, " + BT_MODEL + " varchar, " + BT_TX_POWER + " varchar, "
            + BT_BATTERY + " integer, " + BT_ACCESS_TOKEN + " varchar, " + BT_USER_ID + " varchar, " + BT_PROFILE + " varchar, " + BT_SETTINGS + " varchar, "
            + BT_LATEST_FIRMWARE_VERSION + " varchar, " + BT_IMAGE_A + " varchar, " + BT_IMAGE_B + " varchar, " + BT_RELEASE_NOTE + " varchar " + " );";
    /*User Table*/
    private static final String BLE_USER_TABLE_CREATE = "create table " + BT_USER_TABLE + " ( " + BT_ID + " integer , " + BT_USER_NAME + " varchar primary key, " + BT_EMAIL + " varchar , "
            + BT_USERID + " integer , " + BT_APP_ID + " varchar , " + BT_AUTH_TOKEN + " varchar " + " " + " );";
    /*User Device Location*/
    private static final String BLE_TABLE_CREATE_LOCATION = "create table " + BT_DEVICE_LOCATION + " ( " + BT_ID + " integer , " + BT_DEVICE_REGISTRATION_ID + " varchar , "
            + BT_LATITUDE + " varchar , " + BT_LONGITUDE + " varchar , " + BT_USER_ID + " integer , " + BT_DATE + " varchar " + " " + " );";
    /*Lost Find Device Table*/
    private static final String BLE_LOST_FOUND_TABLE = "create table " + BT_LOST_DEVICE + " ( " + BT_ID + " integer , " + BT_LOST_DEVICE_ID + " varchar primary key, "
            + BT_LOST_LATITUDE + " varchar, " + " " + BT_LOST_LONGITUDE + " varchar, " + " " + BT_LOST_DATE + " varchar " + " " + " );";

    /**
     * Neither opens nor creates the file; onCreate or onUpgrade run on the first request for a
     * database.
     */
    public BLEDeviceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqlDatabase) {
        LogUtils.d("connovate", "BLETagDatabaseHelper ::- Create table statement:-" + BLE_TABLE_CREATE);
        try {
            // The statements run in this order. A failure is rethrown, so the framework's
            // transaction around onCreate is rolled back and the database is not opened.
            sqlDatabase.execSQL(BLE_TABLE_CREATE);
            sqlDatabase.execSQL(BLE_USER_TABLE_CREATE);
            sqlDatabase.execSQL(BLE_TABLE_CREATE_LOCATION);
            sqlDatabase.execSQL(BLE_LOST_FOUND_TABLE);
        } catch (SQLException sqlexception) {
            LogUtils.d("connovate", "BLETagDatabaseHelper ::- unable to create database :-" + DATABASE_NAME);
            sqlexception.printStackTrace();
            throw sqlexception;
        }
        mDatabase = sqlDatabase;

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        LogUtils.d("connovate", "BLETagDatabaseHelper ::- Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        try {
            // IF EXISTS keeps tables missing from an older schema from failing the drop.
            db.execSQL("DROP TABLE IF EXISTS " + BT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + BT_USER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BT_DEVICE_LOCATION);
            db.execSQL("DROP TABLE IF EXISTS " + BT_LOST_DEVICE);
        } catch (SQLException sqlexception) {
            // After a failure the same drops are tried once more before the exception is rethrown.
            db.execSQL("DROP TABLE IF EXISTS " + BT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + BT_USER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BT_DEVICE_LOCATION);
            db.execSQL("DROP TABLE IF EXISTS " + BT_LOST_DEVICE);
            sqlexception.printStackTrace();
            throw sqlexception;
        }
        // Recreates all four tables, empty, at the current schema.
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        if (null != mDatabase) {
            mDatabase.close();
        }
        super.close();
    }

}

/*
 * Keeps a Bluetooth LE device connected from a foreground Android service and offers GATT reads
 * and writes to the app's screens, which bind through LocalBinder. onStartCommand opens the device
 * store and starts a repeating cycle on the main-thread handler: startScanning scans for 5 s, then
 * stopScanning pauses for 3 s. Each scan result from a stored address for the signed-in user posts
 * connectDevice, which bonds first and then opens an autoconnect GATT, retrying every 4 s.
 * mGattCallbacks holds the single BluetoothGatt and target address that all helpers share. Screens
 * register Handlers whose presence pauses scanning, connecting or timers. onCreate must run before
 * onStartCommand, which reads the preferences it loads.
 */
package com.ixritro.gecko;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.callera.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Also acts as the Play services connection and location listener, so the LocationClient built in
 * onCreate reports back to this instance.
 */
public class BluetoothLeService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, LocationListener, GooglePlayServicesClient.OnConnectionFailedListener{

    /**
     * Most scan and connect paths fetch this again from the system service before use, but
     * disconnect, numConnectedDevices and refreshGattObj read it as stored.
     */
    public BluetoothManager mBluetoothManager = null;
    protected BluetoothAdapter mBtAdapter = null;
    /**
     * Stays null until onStartCommand or isScanAllowed assigns the singleton. The scan callback
     * and initialize skip their device lookups while it is null.
     */
    protected BLEDeviceDataSource mBLEDeviceDataSource;
    /**
     * Set just before each GATT write or descriptor write queued through this class. checkGatt
     * refuses new work while it is set, and waitIdle polls it. The scan callback clears it.
     * Volatile, so a thread polling in waitIdle sees a change made on another thread.
     */
    protected volatile boolean mBusy = false;
    /**
     * Budget in milliseconds for waitIdle. waitIdle(100) allows at most 9 sleeps of 10 ms, about
     * 90 ms.
     */
    protected static final int GATT_WRITE_TIMEOUT = 100;
    /**
     * Created when the service object is built, which puts it on the main thread, so every
     * runnable posted below runs there one at a time.
     */
    protected Handler handler = new Handler();
    /**
     * These screen handlers are only ever tested for null in this class. A non-null upgrade
     * handler stops the lost-found broadcasts, battery reads, alarm profile writes, scan starts
     * and scan-driven connects.
     */
    protected Handler upgradeHandler = null;
    protected Handler homeScreenHandler = null;
    protected Handler setupGeckoHandler = null;
    protected Handler userProfileHandler = null;
    protected Handler loginHandler = null;
    protected Handler registrationHandler = null;
    protected Handler launchHandler = null;
    protected Handler pillboxProfileHandler = null;
    /**
     * -1 until a bond state is known. It is updated by the bond broadcast for the target address
     * and by each connectDevice run.
     */
    protected int mBondState = -1;
    protected SharedPreferences mSharedPrefs;
    protected SharedPreferences.Editor mEditor;
    /**
     * Set to true when the camera or music phone-stage profile write is built in writeProfile.
     */
    protected boolean mHIDCameraProfile = false;
    protected boolean mHIDMusicProfile = false;
    protected AudioManager mAudioManager;
    /**
     * Device handed to reConnect. It is read by refreshGattObj when that runnable runs.
     */
    private BluetoothDevice mReConnectDevice = null;
    /**
     * Owns the shared BluetoothGatt and the target address. It is passed to every connectGatt
     * call, so read and write results for this service arrive there.
     */
    protected BluetoothGattCallbackImpl mGattCallbacks = new BluetoothGattCallbackImpl(this);
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Partial lock, acquired in onCreate and released in onDestroy. It keeps the CPU running with
     * the screen off so the handler's timers still fire.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Application context, used for the notification builder and for scan broadcasts, which
     * outlive any one screen.
     */
    private Context mContext;
    
    // Camera profile will be disabled after 5 minutes if it's not disabled manually 
    private static final int CAMERA_PROFILE_TIMEOUT = 300000;
    
    /**
     * One binder per service. Every bind gets the same instance.
     */
    private final IBinder binder = new LocalBinder();
    
    /**
     * Low-power request, built in onCreate. It is used once the location client reports
     * onConnected.
     */
    private LocationRequest mLocationRequest;
    protected LocationClient mLocationClient;

    
    /**
     * Screens register here and unregister with the matching clear method. Because only nullness
     * is checked, holding a handler is how a screen pauses background behaviour while it runs.
     */
    public void setUpgradeHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setUpgradeHandler function " );
        upgradeHandler  = mHandler;
    }
    
    public void clearUpgradeHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearUpgradeHandler function");
        upgradeHandler  = null;
    }
    
    /**
     * Registered by the home screen; cleared on service creation like every other handler.
     */
    public void setHomeScreenHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setHomeScreenHandler function " );
        homeScreenHandler  = mHandler;
    }
    
    public void clearHomeScreenHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearHomeScreenHandler function");
        homeScreenHandler  = null;
    }
    
    /**
     * Shares its name with the field it sets. While that field is non-null, isScanAllowed returns
     * false, so the next startScanning run calls forceStopScan and the scan cycle ends until
     * something posts startScanning again.
     */
    public void setupGeckoHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setupGeckoHandler function " );
        setupGeckoHandler  = mHandler;
    }
    
    public void clearsetupGeckoHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearsetupGeckoHandler function");
        setupGeckoHandler  = null;
    }
    
    /**
     * A non-null user profile handler makes startScanning and stopScanning leave the scanner
     * alone, but their timers keep re-posting.
     */
    public void setUserProfileHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setUserProfileHandler function " );
        userProfileHandler  = mHandler;
    }
    
    public void clearUserProfileHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearUserProfileHandler function");
        userProfileHandler  = null;
    }
    
    /**
     * A non-null login, launch or registration handler stops scan results from triggering
     * connectDevice; scanning itself continues.
     */
    public void setLoginHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setLoginHandler function " );
        loginHandler  = mHandler;
    }
    
    public void clearLoginHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearLoginHandler function ");
        loginHandler  = null;
    }
    
    public void setRegistrationHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setRegistrationHandler function " );
        registrationHandler  = mHandler;
    }
    
    public void clearRegistrationHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearRegistrationHandler function ");
        registrationHandler  = null;
    }
    
    public void setLaunchHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setLaunchHandler function " );
        launchHandler  = mHandler;
    }
    
    public void clearLaunchHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearLaunchHandler function ");
        launchHandler  = null;
    }
    
    /**
     * Only cleared in this class; no scan or connect condition here tests it.
     */
    public void setPillBoxHandler(Handler mHandler){
        LogUtils.d("connovate", "BluetoothLeService :- setPillBoxHandler function " );
        pillboxProfileHandler  = mHandler;
    }
    
    public void clearPillBoxHandler(){
        LogUtils.d("connovate", "BluetoothLeService :- clearPillBoxHandler function ");
        pillboxProfileHandler  = null;
    }

    /**
     * Checks in order adapter, GATT object, then mBusy, logging the first one that fails. Returns
     * true only when all three allow a new operation.
     */
    private boolean checkGatt() {
        boolean result = false;
        LogUtils.d("connovate", "BluetoothLeService inside checkGatt");

        if (mBtAdapter == null) {
            LogUtils.d("connovate", "BluetoothLeService BluetoothAdapter not initialized");
        } else if (mGattCallbacks.mBluetoothGatt == null) {
            LogUtils.d("connovate", "BluetoothLeService BluetoothGatt not initialized");
        } else if (mBusy) {
            LogUtils.d("connovate", "BluetoothLeService LeService busy");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * In-process binding: the LocalBinder hands callers this service object directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d("connovate", "BluetoothLeService inside onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.d("connovate", "BluetoothLeService inside onUnbind");
        killProcess(BluetoothLeService.class.getSimpleName());
        return true;        
    }
    
    /**
     * Reuses an existing manager and fetches the adapter again. Returns false when either system
     * object is missing, before any device work.
     */
    private boolean initialize() {
        LogUtils.d("connovate", "BluetoothLeService inside initialize");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtils.d("connovate", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBtAdapter = mBluetoothManager.getAdapter();
        if (mBtAdapter == null) {
            LogUtils.d("connovate", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        
        // Disconnect the user's first stored device
        if(mBLEDeviceDataSource != null){
            // Defaults to user id 0 when no "id" is stored.
            int userId = mSharedPrefs.getInt("id", 0);
            List<Device> deviceList = mBLEDeviceDataSource.getAlldeviceForUserId(userId);
            if(deviceList != null && !deviceList.isEmpty()){
                disconnect(deviceList.get(0).getBTAddress());
            }
        }
        return true; 
    }

    /**
     * Startup order matters: preferences load before anything reads them, then the Bluetooth
     * receiver registers, the service goes foreground, location starts, and finally every screen
     * handler is cleared so a new instance begins unpaused.
     */
    @Override
    public void onCreate() {
        LogUtils.d("connovate", "BluetoothLeService inside onCreate");
        super.onCreate();
        
        // Reset so a bond state from an earlier instance can't gate connectDevice.
        mBondState = -1; 

        PowerManager pm = (PowerManager)
                getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
        mAudioManager =  (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mSharedPrefs.edit();
        
        mContext = getApplicationContext();
        
        // ACTION_FOUND is registered too, but mReceiver acts only on adapter state and bond state
        // changes, so those intents fall through.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED );
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        
        Intent intent = new Intent(this, LaunchScreen.class);
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK makes a tap on the
        // notification open LaunchScreen in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its extras
        // instead of creating another.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification noti = new NotificationCompat.Builder(mContext)
        .setContentTitle(getResources().getString(R.string.app_name))
        .setContentText("Connection Manager")
        .setSmallIcon(R.drawable.app_icon)
        .setContentIntent(pIntent)
        .build();
        // Notification id 1 keeps the service in the foreground, which lowers the chance that the
        // system kills it while scanning.
        startForeground(1, noti);
        
        mLocationClient = new LocationClient(this, this, this);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // Connects asynchronously; location updates are requested only in onConnected.
        mLocationClient.connect();
        
        initialize();
        
        clearsetupGeckoHandler();
        
        clearHomeScreenHandler();
        clearLaunchHandler();
        clearLoginHandler();
        clearPillBoxHandler();
        clearRegistrationHandler();
        clearUpgradeHandler();
        clearUserProfileHandler();
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on every start request, including the restart START_STICKY asks for, when the
        // intent may be null.
        killProcess(BluetoothLeService.class.getSimpleName());
        LogUtils.d("connovate", "BluetoothLeService inside onStartCommand start id "+startId+": "+intent);
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
        // Open failures are logged and ignored, so later calls run against a store that may not be
        // open.
        try{
            mBLEDeviceDataSource.open();
        }catch(Exception sqlException){
            LogUtils.d("connovate", "BluetoothLeService: OnCreate :-Unable to open database");
        }
        // Null until a user has signed in. The 30-minute lost-found timer (1800000 ms) starts only
        // with a token and no upgrade in progress.
        String token = mSharedPrefs.getString("accessToken", null);
        if(upgradeHandler == null && token != null){
            // Removing before posting keeps repeated start commands from stacking several timers.
            handler.removeCallbacks(getLostFoundList);
            handler.postDelayed(getLostFoundList, 1800000);
        }
        // Starts the scan cycle at once. START_STICKY asks the system to recreate the service if
        // it is killed.
        handler.post(startScanning);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d("connovate", "BluetoothLeService onDestroy() called");
        // The store is closed, cleared and dropped, in that order, before the GATT teardown.
        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.close();
            mBLEDeviceDataSource.clear();
            mBLEDeviceDataSource = null;
        }
        // Asks the callback object to close before the GATT reference is dropped a few lines
        // below.
        mGattCallbacks.close();
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        if(wakeLock != null){
            wakeLock.release();
        }
        // Removes location updates only while connected, because LocationClient calls need a live
        // connection. disconnect runs in either case.
        if(mLocationClient != null){
            if(mLocationClient.isConnected()){
                mLocationClient.removeLocationUpdates(this);
            }
            mLocationClient.disconnect();
        }
        
        mGattCallbacks.mBluetoothGatt = null;
        mBluetoothManager = null;
        mBtAdapter = null;
        // Every self-rescheduling runnable that could post again is removed, the connect retry
        // and battery timer too. The profile retries are not removed here.
        handler.removeCallbacks(startScanning);
        handler.removeCallbacks(stopScanning);
        handler.removeCallbacks(getLostFoundList);
        handler.removeCallbacks(connectDevice);
        handler.removeCallbacks(refreshBateryStatus);
    }

    /**
     * Releases the store and GATT at once. onDestroy, which follows stopSelf, repeats the GATT
     * close, and its null check skips the store.
     */
    public void stop() {
        stopSelf();
        if (mBLEDeviceDataSource != null) {
            mBLEDeviceDataSource.close();
            mBLEDeviceDataSource.clear();
            mBLEDeviceDataSource = null;
        }
        mGattCallbacks.close();
    }
    
    private void killProcess(String from){
    }
    
    /**
     * Returns false while setup is in progress, while the adapter is off, or when any stored
     * device of any user is already GATT-connected. A null adapter falls to the device check.
     * Example: with stored devices A and B and only B connected, the loop reaches B, breaks, and
     * returns false. Along the way it attaches a GATT object to a bonded, connected device when
     * none is held.
     */
    private boolean isScanAllowed(){
    	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
    	boolean scan = true;
        if(setupGeckoHandler != null){
            scan = false;
            LogUtils.d("connovate", "BluetoothLeService ::- app is in setup process, cancelling the scan");
        }else if(mBtAdapter != null && !mBtAdapter.isEnabled()){
            scan = false;
            LogUtils.d("connovate", "BluetoothLeService ::- Ble is disabled, cancelling the scan");
        }else{
            // Also reassigns the shared store field, so a later scan callback finds it even if
            // onStartCommand has not run.
            mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(getApplicationContext());
            LogUtils.d("connovate", "BluetoothLeService ::- Ble device instance: " + mBLEDeviceDataSource);
            if(mBLEDeviceDataSource != null){
                List <Device> devices = mBLEDeviceDataSource.getAllBLEDevice();
                if(devices != null){
                    for(int i = 0; i < devices.size(); i++){
                        Device device = devices.get(i);
                        if(device != null){
                            String address = device.getBTAddress();
                            BluetoothDevice bluetoothdevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                            // Asks the system about link state, not this service's own GATT
                            // object, so a link kept up by the OS still counts as connected.
                            if(mBluetoothManager.getConnectionState(bluetoothdevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED){
                                // If Gecko is in connected state but BluetoothGatt object is null update that object
                                if(bluetoothdevice != null && mGattCallbacks.mBluetoothGatt == null && bluetoothdevice.getBondState() == BluetoothDevice.BOND_BONDED){
                                    LogUtils.d("connovate", "BluetoothLeService ::- Gecko is connected, updating gatt object");
                                    // autoConnect true lets the system reattach to a link that is
                                    // already up without a new scan.
                                    mGattCallbacks.mBluetoothGatt = bluetoothdevice.connectGatt(this, true, mGattCallbacks);
                                }
                                LogUtils.d("connovate", "BluetoothLeService ::- Gecko is connected, cancelling the scan bondstate:- " + bluetoothdevice.getBondState());
                                scan = false;
                                break;
                            }
                        }
                    }
                }
            }
            
        }
        return scan;
    }

    /**
     * Only works for clients in the same process, since it returns the service object itself.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
        	LogUtils.d("connovate", "BluetoothLeService inside getService");
            return BluetoothLeService.this;
        }
    }
    
	/**
	 * Sends a one-byte value, for example b = 0x05 gives {0x05}. mBusy is set before the call and
	 * is not reset here on either outcome.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte b) {
        boolean result = false;
        if (checkGatt()) {
            byte[] val = new byte[1];
            val[0] = b;
            characteristic.setValue(val);
            mBusy = true;
            result = mGattCallbacks.mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }
    
	/**
	 * Encodes true as {0x01} and false as {0x00}, then writes like the byte overload.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, boolean b) {
        boolean result = false;
        if (checkGatt()) {
            byte[] val = new byte[1];
            val[0] = (byte)(b?1:0);
            characteristic.setValue(val);
            mBusy = true;
            result = mGattCallbacks.mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Writes whatever value and write type the caller already set on the characteristic.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        if (checkGatt()) {
            mBusy = true;
            result = mGattCallbacks.mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return result;
    }

    /**
     * Skips checkGatt entirely, so it writes even while mBusy is set. The caller must make sure a
     * GATT object is held, because there is no null check.
     */
    public boolean writeCharacteristicWithoutWait(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        mBusy = true;
        result = mGattCallbacks.mBluetoothGatt.writeCharacteristic(characteristic);
        return result;
    }

    /**
     * Reports 0 when no GATT object is held, and also before service discovery has filled the
     * list.
     */
    public int  getNumServices() {
        return mGattCallbacks.mBluetoothGatt == null ? 0 : mGattCallbacks.mBluetoothGatt.getServices().size();
    }

    // Returns a list of GATT services offered by the remote device. 
	public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when no GATT object is held.
        return mGattCallbacks.mBluetoothGatt == null ? null : mGattCallbacks.mBluetoothGatt.getServices();
    }

    /**
     * Two steps are needed. The local enable only routes incoming notifications to the callback;
     * writing the client configuration descriptor is what tells the remote device to send them.
     * Returns true only when that descriptor write is queued. A missing descriptor returns false
     * even though the local step succeeded.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean result = false;
        LogUtils.d("connovate", "setCharacteristicNotification");
        if (checkGatt()) {
            if (!mGattCallbacks.mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                LogUtils.d("connovate", "BluetoothLeService setCharacteristicNotification failed");
            } else {
                BluetoothGattDescriptor clientConfig =
                        characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
                if (clientConfig != null) {
                    if (enable) {
                        LogUtils.d("connovate", "BluetoothLeService enable notification");
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        LogUtils.d("connovate", "BluetoothLeService disable notification");
                        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    mBusy = true;
                    result = mGattCallbacks.mBluetoothGatt.writeDescriptor(clientConfig);
                }
            }
        }
        return result;
    }

    /**
     * Compares the locally cached descriptor bytes and makes no remote read. It returns false
     * while checkGatt fails, including when mBusy is set, and before any value was cached.
     */
    public boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
        boolean result = false;
        if (checkGatt()) {
            BluetoothGattDescriptor clientConfig =
                    characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (clientConfig != null) {
                // The descriptor's bytes are compared with the enable value.
                if (java.util.Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                    result = true;
            }
        }
        return result;
    }

    // Connects to the GATT server hosted on the Bluetooth LE device. 
	public void connect(final String address) {
        if (mBtAdapter == null || !mBtAdapter.isEnabled() || TextUtils.isEmpty(address)) {
            LogUtils.d("connovate", "BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        // Only the target address changes here; the bond and GATT work happens in connectDevice on
        // the handler thread.
        mGattCallbacks.mBluetoothDeviceAddress = address;
        handler.post(connectDevice);
    }

    // Removes bond from the Bluetooth LE device.
	public void removeBond(final String address) {
        if (mBtAdapter == null) {
            LogUtils.d("connovate", "BluetoothLeService removeBond: BluetoothAdapter not initialized");
            return;
        }
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            LogUtils.d("connovate", "BluetoothLeService removeBond");
            try {   
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (NoSuchMethodException e) {
                LogUtils.d("connovate", "BluetoothLeService removeBond: NoSuchMethodException");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                LogUtils.d("connovate", "BluetoothLeService removeBond: InvocationTargetException");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                LogUtils.d("connovate", "BluetoothLeService removeBond: IllegalAccessException");
                e.printStackTrace();
            }
        }
    }
    
    /** Disconnects from the Bluetooth LE device.
     *  With autoconnect: If the device is connected, cancels connection as always. 
     *  If autoconnect has been called on the device, and it is offline, stops the 
     *  waiting-for-connection state, as well as waiting-for-scan state.
     */
    public void disconnect(String address) {
        if (mBtAdapter == null) {
            LogUtils.d("connovate", "BluetoothLeService disconnect: BluetoothAdapter not initialized");
            return;
        }
        // The system's GATT link state decides whether to disconnect; the held GATT object only
        // decides whether there is anything to call.
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        int connectionState = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
        if (mGattCallbacks.mBluetoothGatt != null) {
            LogUtils.d("connovate", "BluetoothLeService disconnect");
            if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnects the link but keeps the BluetoothGatt object, so the callback object
                // still holds it afterwards.
                mGattCallbacks.mBluetoothGatt.disconnect();
                LogUtils.d("connovate", "BluetoothLeService :- disconnect function called");
            } else {
                LogUtils.d("connovate", "BluetoothLeService Attempt to disconnect in state: " +
                              connectionState);
            }
        }
    }
    
    /**
     * Counts every GATT-connected device the system knows, not just stored ones, but reports 0
     * whenever this service holds no GATT object. The scan callback connects only when this is 0.
     */
    public int numConnectedDevices() {
        int numConnections = 0;
        List<BluetoothDevice> devList;
        if (mGattCallbacks.mBluetoothGatt != null) {
            devList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            if (devList != null) {
                numConnections = devList.size();
            } else {
                numConnections = 0;
            }
        }
        return numConnections;
    }
    
    /**
     * Returns null when no manager has been fetched yet.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devList = null;
        if (mBluetoothManager != null) {
            devList = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        } 
        return devList;
    }
    
    public BluetoothGatt getBtGatt() {
        return mGattCallbacks.mBluetoothGatt;
    }
    
    public BluetoothManager getBtManager() {
        return mBluetoothManager;
    }

    /**
     * Divides the budget by 10 and pre-decrements. waitIdle(100) runs i = 9 down to 1, up to 9
     * sleeps of 10 ms, and returns true if mBusy cleared while i was above 0. If mBusy never
     * clears, i ends at 0 and the result is false. Budgets under 20 ms, such as 15, give i = 1, so
     * the loop never runs and the result is false even when idle. The calling thread blocks while
     * it waits.
     */
    public boolean waitIdle(int i) {
        i /= 10;
        while (--i > 0) {
            if (mBusy)
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            else
                break;
        }
        return i > 0;
    }
    
    // Force Stop Scan
    public void forceStopScan(){
    	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        if(mBtAdapter != null && mBtAdapter.isEnabled()){
        	mBtAdapter.stopLeScan(mLeScanCallback);
            handler.removeCallbacks(startScanning);
            handler.removeCallbacks(stopScanning);
        }
    }
    
 // Force Start Scan
    public void forceStartScan(){
    	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        if(mBtAdapter != null && mBtAdapter.isEnabled()){
        	mBtAdapter.startLeScan(mLeScanCallback);
            handler.removeCallbacks(startScanning);
            handler.removeCallbacks(stopScanning);
        }
    }

    /**
     * Broadcasts action_SCAN_STATUS with EXTRA_STATUS true or false so screens can follow the
     * scanner. With the adapter off it neither changes the scan nor broadcasts.
     */
    public void scanLeDevice(final boolean enable) {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        if(mBtAdapter != null && mBtAdapter.isEnabled()){
            if (enable) {
                mBtAdapter.startLeScan(mLeScanCallback);
                Intent intent = new Intent("com.ixritro.gecko.action_SCAN_STATUS");
                intent.putExtra("com.ixritro.gecko.EXTRA_STATUS", true);
                sendBroadcast(intent);
            } else {
                mBtAdapter.stopLeScan(mLeScanCallback);
                Intent intent = new Intent("com.ixritro.gecko.action_SCAN_STATUS");
                intent.putExtra("com.ixritro.gecko.EXTRA_STATUS", false);
                sendBroadcast(intent);
            }
        }
    }
    
    
    /**
     * Registered in onCreate and unregistered in onDestroy. Bluetooth turning on restarts the scan
     * cycle, which may have stopped while the adapter was off.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("connovate", "BluetoothLeService inside onReceive");
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    LogUtils.d("connovate", "BluetoothLeService :- Bluetooth off");
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogUtils.d("connovate", "BluetoothLeService :- Bluetooth on");
                    handler.post(startScanning);
                    break;
                }
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                 LogUtils.d("connovate", "BluetoothLeService :- ACTION_BOND_STATE_CHANGED");
                 // The bond broadcast always carries the device; its address is compared to the
                 // current target address.
                 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                 int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                 LogUtils.d("connovate", "Device:- "+device.getAddress());
                 LogUtils.d("connovate", "mGattCallbacks.mBluetoothDeviceAddress:- "+mGattCallbacks.mBluetoothDeviceAddress);
                 LogUtils.d("connovate", "Bond state:- "+bondState);
                 LogUtils.d("connovate", "Previous Bond state:- "+intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1));
                 // A null target address never matches, so bond changes for other devices leave
                 // mBondState untouched.
                 if (device.getAddress().equals(mGattCallbacks.mBluetoothDeviceAddress)) {
                     LogUtils.d("connovate", "bond device matches");
                     mBondState = bondState; 
                     
                     // After successful bonding, connect
                     if(mBondState == BluetoothDevice.BOND_BONDED){
                    	  LogUtils.d("connovate", "BluetoothLeService :- ACTION_BOND_STATE_CHANGED Bonded");
                          // Connects right away after bonding, instead of waiting for the next 4 s
                          // retry.
                          handler.post(connectDevice);
                     }
                 }
                }
        }
    };
    
    /**
     * Only queues the read; the firmware string arrives later in mGattCallbacks. Returns true when
     * the read was queued, and false when there is no GATT object or no service or characteristic.
     */
    public boolean ReadFirmwareVersion() {
    	LogUtils.d("connovate", "BluetoothLeService :- ReadFirmwareVersion");
        boolean result = false;
        boolean status = false;
        if (mGattCallbacks.mBluetoothGatt != null) {
            BluetoothGattService DeviceInfoService;
            DeviceInfoService = mGattCallbacks.mBluetoothGatt.getService(GattInfo.DEVICE_INFORMATION);
            if (DeviceInfoService == null) {
            	LogUtils.d("connovate", "BluetoothLeService :- Device info service not found!");
                return result;
            }
            BluetoothGattCharacteristic FirmwareCharacteristic = DeviceInfoService.getCharacteristic(GattInfo.FIRMWARE_VERSION_UUID);
            if (FirmwareCharacteristic == null) {
            	LogUtils.d("connovate", "BluetoothLeService :- FirmwareCharacteristic charateristic not found!");
                return result;
            }
            status = mGattCallbacks.mBluetoothGatt.readCharacteristic(FirmwareCharacteristic);
            LogUtils.d("connovate", "BluetoothLeService :- FirmwareVersion reading status: "+status);
        }
        result = status; 
        return result;
    }
    
    /**
     * Each retry is its own Runnable so writeProfile can re-post exactly the failed combination
     * and removeCallbacks can target one of them.
     */
    private Runnable writeProfileShipment = new Runnable() {
        @Override
        public void run() {
            writeProfile(10, 0);
        }
    };
    
    private Runnable writeProfileKeyChain = new Runnable() {
        @Override
        public void run() {
            writeProfile(1, 0);
        }
    };
    
    private Runnable writeProfileCamera = new Runnable() {
        @Override
        public void run() {
            writeProfile(14, 1);
        }
    };
    
    private Runnable writeProfileMusic = new Runnable() {
        @Override
        public void run() {
            writeProfile(14, 3);
        }
    };
    
    private Runnable writeProfileCameraSecond = new Runnable() {
        @Override
        public void run() {
            writeProfile(14, 2);
        }
    };
    
    private Runnable writeProfileMusicSecond = new Runnable() {
        @Override
        public void run() {
            writeProfile(14, 4);
        }
    };
    
    /**
     * Posted after a successful camera immediate-alert write. After 300000 ms (5 minutes) it
     * writes profile type 1, the same frame as writeProfileKeyChain.
     */
    private Runnable cameraTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            writeProfile(1, 0);
        }
    };
    
    /**
     * Builds a three-byte frame [type, b1, b2]. Type 14 takes b1 and b2 from hidState; type 10 has
     * fixed bytes; any other type, or 14 with hidState outside 1 to 4, leaves b1 and b2 at zero.
     * For example, writeProfile(1, 0) sends {0x01, 0x00, 0x00}. Nothing is written without the
     * profile service and characteristic.
     */
    public void writeProfile(int ProfileType, int hidState){
        LogUtils.d("connovate", "BluetoothLeService ::writeProfile "+ProfileType+" hidState: "+hidState);
        if (mGattCallbacks.mBluetoothGatt != null) {
            BluetoothGattService geckoService;
            geckoService = mGattCallbacks.mBluetoothGatt.getService(GattInfo.GECKO_PROFILE);
            if (geckoService == null) {
                LogUtils.d("connovate", "BluetoothLeService writeProfile service not found!");
            }else{
                BluetoothGattCharacteristic geckoCharactersitic = geckoService.getCharacteristic(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION);
                if (geckoCharactersitic == null) {
                    LogUtils.d("connovate", "BluetoothLeService writeProfile charateristic not found!");
                }else{
                    final byte[] value = new byte[3];
                    value[0] = (byte) (ProfileType);
                    if(ProfileType == 14){
                        switch(hidState){
                        case 1: // Camera Profile phone stage
                            value[1] = 0x00;
                            value[2] = (byte)0xE9;
                            mHIDCameraProfile = true;
                            break;
                        case 2: // Camera profile immediate alert
                            value[1] = 0x03;
                            value[2] = (byte)0xEA;
                            break;
                        case 3: // Music Profile phone stage
                            value[1] = 0x00;
                            value[2] = (byte)0xB0;
                            mHIDMusicProfile = true;
                            break;
                        case 4: // Music profile immediate alert
                            value[1] = 0x03;
                            value[2] = (byte)0xB5;
                            break;
                        }
                    }else if(ProfileType == 10){
                        value[1] = 0x00;
                        value[2] = (byte)0xE9;
                    }
                    geckoCharactersitic.setValue(value);
                    // Write without response, so the status only says the write was queued. mBusy
                    // is not touched.
                    geckoCharactersitic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    boolean status = mGattCallbacks.mBluetoothGatt.writeCharacteristic(geckoCharactersitic);
                    // A failed queue is retried after 100 ms with the same arguments, again and
                    // again until it succeeds. Combinations without a matching runnable, such as
                    // type 3 or 14 with hidState 0, are not retried.
                    if(!status){
                        if(ProfileType == 10){
                            handler.postDelayed(writeProfileShipment, 100);
                        }else if(ProfileType == 1){
                            handler.postDelayed(writeProfileKeyChain, 100);
                        }else if(ProfileType == 14 && hidState == 1){
                            handler.postDelayed(writeProfileCamera, 100);
                        }else if(ProfileType == 14 && hidState == 2){
                            handler.postDelayed(writeProfileCameraSecond, 100);
                        }else if(ProfileType == 14 && hidState == 3){
                            handler.postDelayed(writeProfileMusic, 100);
                        }else if(ProfileType == 14 && hidState == 4){
                            handler.postDelayed(writeProfileMusicSecond, 100);
                        }
                    }else{
                        // Start timer of 5 min for camera profile 
                        if(ProfileType == 14 && hidState == 2){
                            handler.postDelayed(cameraTimeOutRunnable, CAMERA_PROFILE_TIMEOUT);
                        }else{
                            handler.removeCallbacks(cameraTimeOutRunnable);
                        }
                    }
                    LogUtils.d("connovate", "BluetoothLeService writeProfile() - status="+status);
                }
            }
        }
    }
    
    /**
     * Cancels a pending revert to the key chain profile, for callers ending camera mode
     * themselves.
     */
    public void removeCameraTimeOutCallback(){
        handler.removeCallbacks(cameraTimeOutRunnable);
    }
    
    /**
     * Same lookup and queued read as ReadFirmwareVersion, aimed at the hardware revision
     * characteristic.
     */
    public boolean ReadHardwareVersion() {
    	LogUtils.d("connovate", "BluetoothLeService :- ReadHardwareVersion");
        boolean result = false;
        boolean status = false;
        if (mGattCallbacks.mBluetoothGatt != null) {
            BluetoothGattService DeviceInfoService;
            DeviceInfoService = mGattCallbacks.mBluetoothGatt.getService(GattInfo.DEVICE_INFORMATION);
            if (DeviceInfoService == null) {
                LogUtils.d("connovate", "Device info service not found!");
                return result;
            }
            BluetoothGattCharacteristic hardwareCharacteristic = DeviceInfoService
                    .getCharacteristic(GattInfo.HARDWARE_VERSION_UUID);
            if (hardwareCharacteristic == null) {
                LogUtils.d("connovate", "HardwareRevisionString charateristic not found!");
                return result;
            }
            status = mGattCallbacks.mBluetoothGatt.readCharacteristic(hardwareCharacteristic);
            LogUtils.d("connovate", "HardwareRevisionString reading status: "+status);
        }
        result = status; 
        return result;
    }
    
    /**
     * Any exception during the lookup or read is caught and reported as false.
     */
    public  boolean ReadBatteryLevel(){
    	LogUtils.d("connovate", "BluetoothLeService :- ReadBatteryLevel");
        boolean status = false;
        try{
            if (mGattCallbacks.mBluetoothGatt != null) {
                BluetoothGattService BatteryLevelService = mGattCallbacks.mBluetoothGatt
                        .getService(GattInfo.BATTERY_UUID);
                if (BatteryLevelService == null) {
                    LogUtils.d("connovate", "Battey service not found!");
                    return status;
                }
                BluetoothGattCharacteristic batteryLevel = BatteryLevelService
                        .getCharacteristic(GattInfo.BATTERY_LEVEL_UUID);
                if (batteryLevel == null) {
                    LogUtils.d("connovate", "Battery Level charateristic not found!");
                    return status;
                }
                status = mGattCallbacks.mBluetoothGatt.readCharacteristic(batteryLevel);
                LogUtils.d("connovate", "Battery level reading status: "+status);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return status;
    }
    
    /**
     * Queues a read of the Tx power level; the value arrives in mGattCallbacks.
     */
    public boolean ReadTxPower(){
        boolean status = false;
            if (mGattCallbacks.mBluetoothGatt != null) {
                BluetoothGattService TxPowerService = 
                        mGattCallbacks.mBluetoothGatt.getService( GattInfo.TX_POWER_UUID );
                if (TxPowerService == null) {
                    LogUtils.d("connovate", "Tx power service not found!");
                    return status;
                }
                BluetoothGattCharacteristic TxPowerLevel = 
                        TxPowerService.getCharacteristic(GattInfo.TX_POWER_LEVEL_UUID);
                if (TxPowerLevel == null) {
                    LogUtils.d("connovate", "Tx power Level charateristic not found!");
                    return status;
                }
                status = mGattCallbacks.mBluetoothGatt.readCharacteristic(TxPowerLevel);
                LogUtils.d("connovate", "Tx power reading status: "+status);
            }
    
        return status;
    }
    
    /**
     * Sends the alert level as one byte, keeping its low eight bits: 2 gives {0x02} and 258 also
     * gives {0x02}. Write without response, with no mBusy handling.
     */
    public  void FindMe(int alertlevel){
    	LogUtils.d("connovate", "!BluetoothLeService ::writeIasAlertLevel ");
        if (mGattCallbacks.mBluetoothGatt != null) {
            BluetoothGattService alertService = mGattCallbacks.mBluetoothGatt.getService(GattInfo.IMMEDIATE_ALERT_UUID);
            if (alertService == null) {
            	LogUtils.d("connovate", "Immediate Alert service not found!");
                return;
            }
            BluetoothGattCharacteristic alertLevel = alertService.getCharacteristic(GattInfo.ALERT_LEVEL_UUID);
            if (alertLevel == null) {
            	LogUtils.d("connovate", "Immediate Alert Level charateristic not found!");
                return;
            }
            byte[] value = new byte[1];
            value[0] = (byte) alertlevel;
            alertLevel.setValue(value);
            alertLevel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean status = mGattCallbacks.mBluetoothGatt.writeCharacteristic(alertLevel);
            LogUtils.d("connovate", "writeIasAlertLevel() - status=" + status);
        }

    }
    
	 /**
	  * With a GATT object held, the result is true only if the descriptor write was queued and
	  * mBusy cleared within waitIdle's roughly 90 ms window.
	  */
	 public boolean enableNotificationForTxPower(boolean enable) {
	     boolean result = false;
	     if (mGattCallbacks.mBluetoothGatt != null) {
	         BluetoothGattService txPowerService = mGattCallbacks.mBluetoothGatt
	                 .getService(GattInfo.TX_POWER_UUID);
	         if (txPowerService == null) {
	         	LogUtils.d("connovate", "Tx power service not found for notification!");
	            return result;
	         }
	         BluetoothGattCharacteristic txPowerCharacteristic = txPowerService
	                 .getCharacteristic(GattInfo.TX_POWER_LEVEL_UUID);
	         if (txPowerCharacteristic == null) {
	         	LogUtils.d("connovate", "Tx power charateristic not found for notification!");
	            return result;
	         }
	         // When notifications are already in the requested state, result stays false and
	         // nothing is written. With no GATT object the method reports the requested state as
	         // success.
	         if (isNotificationEnabled(txPowerCharacteristic) != enable) {
	        	 result= setCharacteristicNotification(txPowerCharacteristic, enable);
	             if (result)
	                 result = waitIdle(GATT_WRITE_TIMEOUT);
	         }
	     }else {
	    	 result= enable;
	    }
	     return result;
	 }
	 
	 
	 /**
	  * Writes a one-byte level to the Tx power characteristic; the int keeps only its low eight
	  * bits.
	  */
	 public void WriteTxPower(int iAlertLevel){
	     if (mGattCallbacks.mBluetoothGatt != null) {
	         BluetoothGattService TxService = mGattCallbacks.mBluetoothGatt
	                     .getService( GattInfo.TX_POWER_UUID ); 
	         if (TxService == null) {
	         	LogUtils.d("connovate", "BluetoothLeService :- Tx Alert service not found!");
	            return;
	         }
	         BluetoothGattCharacteristic TxLevel = TxService
	        		 .getCharacteristic(GattInfo.TX_POWER_LEVEL_UUID);
	         if (TxLevel == null) {
		         LogUtils.d("connovate", "BluetoothLeService :- Tx Alert Level charateristic not found!");
		         return;
	         }
	         byte[] value = new byte[1];
	         value[0] = (byte) iAlertLevel;
	         TxLevel.setValue(value);
	         TxLevel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	         boolean status = mGattCallbacks.mBluetoothGatt.writeCharacteristic(TxLevel);
	         LogUtils.d("connovate", "BluetoothLeService :- WriteTxPower() - status=" + status);
	     }
	 }
	 
	 /**
	  * The write status is neither returned nor logged.
	  */
	 public void writeSensitivity(int sensitivityValue){
		    if (mGattCallbacks.mBluetoothGatt != null) {
		        BluetoothGattService geckoService = mGattCallbacks.mBluetoothGatt
		                    .getService( GattInfo.GECKO_SERVICE ); 
		        if (geckoService == null) {
		        	 LogUtils.d("connovate", "BluetoothLeService :- BluetoothGattService not found!");
		           return;
		        }
		        BluetoothGattCharacteristic geckoCharacteristic = geckoService
		       		 .getCharacteristic(GattInfo.SENSITIVITY_UUID);
		        if (geckoCharacteristic == null) {
			        LogUtils.d("connovate", "BluetoothLeService :- BluetoothGattCharacteristic not found!");
			        return;
		        }
		        // Seven-byte frame with a fixed header. Byte 4 is 0x04 for high, 0x0C for medium and
		        // 0x23 for low sensitivity. Any other input leaves byte 4 at zero.
		        byte[] value = new byte[7];
		        value[0] = 0x0D;
		        value[1] = 0x00;
		        value[2] = 0x02;
		        value[3] = 0x10;
		        switch(sensitivityValue){
		        case Constants.SENSITIVITY_HIGH:
		        	value[4] = 0x04;
			        break;
		        case Constants.SENSITIVITY_MEDIUM:
		        	value[4] = 0x0C;
			        break;
		        case Constants.SENSITIVITY_LOW:
		        	value[4] = 0x23;
			        break;
		        }
		        value[5] = 0x00;
		        value[6] = 0x00;
		        geckoCharacteristic.setValue(value);
		        geckoCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		        mGattCallbacks.mBluetoothGatt.writeCharacteristic(geckoCharacteristic);
		    }
	 }
	 
	 /**
	  * Queues a read of the sensitivity characteristic that writeSensitivity writes.
	  */
	 public boolean ReadSensitivity(){
	        boolean status = false;
	            if (mGattCallbacks.mBluetoothGatt != null) {
	                BluetoothGattService geckoService = 
	                		mGattCallbacks.mBluetoothGatt.getService( GattInfo.GECKO_SERVICE );
	                if (geckoService == null) {
	                    LogUtils.d("connovate", "gecko service not found!");
	                    return status;
	                }
	                BluetoothGattCharacteristic geckoCharacteristic = 
	                		geckoService.getCharacteristic(GattInfo.SENSITIVITY_UUID);
	                if (geckoCharacteristic == null) {
	                    LogUtils.d("connovate", "sensitivity charateristic not found!");
	                    return status;
	                }
	                status = mGattCallbacks.mBluetoothGatt.readCharacteristic(geckoCharacteristic);
	                LogUtils.d("connovate", "sensitivity reading status: "+status);
	            }
	    
	        return status;
	    }

	/**
	 * Queues an RSSI read; the value arrives in mGattCallbacks. Returns false when no GATT object
	 * is held.
	 */
	public boolean readRssi(){
		boolean status = false;
		if(mGattCallbacks.mBluetoothGatt != null){
			 status = mGattCallbacks.mBluetoothGatt.readRemoteRssi();
		}
		return status;
	}

    @Override
    public void onLocationChanged(Location arg0) {
    }
    

	@Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
	}
	

    /**
     * Runs once the Play services client connects; from then on low-power fixes come to
     * onLocationChanged.
     */
    @Override
    public void onConnected(Bundle arg0) {
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    @Override
    public void onDisconnected() {
    }
    
    /**
     * Stops the scan only when no upgrade, setup or profile screen is active, so a screen's own
     * scan keeps running, then schedules the next start in 3 s. With the adapter off nothing is
     * re-posted and the cycle ends until the Bluetooth-on broadcast.
     */
    private Runnable stopScanning = new Runnable() {
        @Override
        public void run() {
        	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = mBluetoothManager.getAdapter();
            if(mBtAdapter != null && mBtAdapter.isEnabled()){
                if(upgradeHandler == null && setupGeckoHandler == null && userProfileHandler == null){
                	LogUtils.d("connovate", "BluetoothLeService :- stopScanning ");
                    scanLeDevice(false);
                }
                handler.removeCallbacks(stopScanning);
                handler.postDelayed(startScanning, 3000);
            }
        }
    };
    
    /**
     * The scan starts only for a signed-in user with no blocking screen, but the stop is scheduled
     * for 5 s in any case. The cycle keeps ticking every 8 s even while signed out. When
     * isScanAllowed says no, forceStopScan ends the cycle instead.
     */
    protected Runnable startScanning = new Runnable() {
        @Override
        public void run() {
        	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = mBluetoothManager.getAdapter();
            
            boolean scan = isScanAllowed();
            LogUtils.d("connovate", "BluetoothLeService ::- bluetooth scan status: " + scan);
            
            if (!scan) {
            	forceStopScan();
            }else{
            	String token = mSharedPrefs.getString("accessToken", null);
            	if(mBtAdapter != null && mBtAdapter.isEnabled()){
            		 if(upgradeHandler == null && setupGeckoHandler == null && userProfileHandler == null && token != null){
                     	LogUtils.d("connovate", "BluetoothLeService :- startScanning ");
                         scanLeDevice(true);
                     }
                     handler.removeCallbacks(startScanning);
                     handler.postDelayed(stopScanning, 5000);
            	}
            	
            }
        }
    };
    
    /**
     * Stores the device and defers the work to refreshGattObj on the handler thread.
     */
    public void reConnect(BluetoothDevice device){
        mReConnectDevice = device;
        handler.post(refreshGattObj);
    }
    
    /**
     * Attaches a GATT object only when the system reports this device connected and none is held.
     * In every other case it does nothing.
     */
    public Runnable refreshGattObj = new Runnable() {
        @Override
        public void run() {
            if(mReConnectDevice != null && mBluetoothManager.getConnectionState(mReConnectDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED && mGattCallbacks.mBluetoothGatt == null){
            	LogUtils.d("connovate", "BluetoothLeService ::- Gecko "+mReConnectDevice.getAddress()+" is already connected just updating gatt object");
                mGattCallbacks.mBluetoothGatt = mReConnectDevice.connectGatt(BluetoothLeService.this, true, mGattCallbacks);
            }
        }
    };
    
    /**
     * Needs an adapter and a target address. createBond only starts bonding; the outcome arrives
     * as ACTION_BOND_STATE_CHANGED, which mReceiver turns into a connectDevice post on
     * BOND_BONDED.
     */
    public void createBond() {
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mGattCallbacks.mBluetoothDeviceAddress);
        boolean mStatus = device.createBond();
        if (mStatus == true) {
        	LogUtils.d("connovate", "BluetoothLeService :- createBond success "+device.toString());
        } 
    }
    
    /**
     * Retries until the target is connected with a GATT object held. Example for an unbonded
     * device: the first run calls createBond, creates no GATT and re-posts in 4 s. The bond
     * broadcast then posts an immediate run, which opens the autoconnect GATT. Later runs keep
     * re-posting until the system reports STATE_CONNECTED. An empty address or disabled adapter
     * ends the retries.
     */
    protected Runnable connectDevice = new Runnable() {
        @Override
        public void run() {
        	mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = mBluetoothManager.getAdapter();
            
            if (!TextUtils.isEmpty(mGattCallbacks.mBluetoothDeviceAddress) && (mBluetoothManager != null) && (mBtAdapter != null) && mBtAdapter.isEnabled()) {
                BluetoothDevice device = mBtAdapter.getRemoteDevice(mGattCallbacks.mBluetoothDeviceAddress);
                // 0 equals BluetoothProfile.STATE_DISCONNECTED, so a null device counts as
                // disconnected and is retried.
                int connectionState = 0;
                if (device != null) {
                    connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                    mBondState = device.getBondState();
                    LogUtils.d("connovate", "BluetoothLeService connectDevice connectionState " + connectionState);
                    // Starts bonding only when none is in progress or done, so a retry during
                    // BOND_BONDING doesn't start a second one.
                    if(mBondState != BluetoothDevice.BOND_BONDING && mBondState != BluetoothDevice.BOND_BONDED){
                        createBond();
                    }
                    // A bonded device gets a new autoconnect GATT when the link is neither up nor
                    // coming up, or when no GATT object is held. The new BluetoothGatt replaces
                    // the one held, which is closed, so each retry keeps a single client.
                    if ((mBondState == BluetoothDevice.BOND_BONDED)
                        && ((connectionState != BluetoothProfile.STATE_CONNECTED && connectionState != BluetoothProfile.STATE_CONNECTING) || mGattCallbacks.mBluetoothGatt == null)) {
                        LogUtils.d("connovate", "BluetoothLeService Create a new GATT connection. mBondState"+mBondState);
                        if (mGattCallbacks.mBluetoothGatt != null)
                            mGattCallbacks.mBluetoothGatt.close();
                        mGattCallbacks.mBluetoothGatt = device.connectGatt(BluetoothLeService.this, true, mGattCallbacks);
                    }
                }
                // Removing first leaves at most one pending copy, even when the bond broadcast and
                // scan callback also post this runnable.
                handler.removeCallbacks(connectDevice);
                // Retry until connected with a GATT object
                if(connectionState != BluetoothProfile.STATE_CONNECTED || mGattCallbacks.mBluetoothGatt == null){
                	LogUtils.d("connovate", "BluetoothLeService resend connectDevice callback after 4sec");
                    handler.postDelayed(connectDevice, 4000);
                }
            }
        }
    };
    
    /**
     * Every result is broadcast as ACTION_DEVICE_DISCOVERED, whether or not it is a stored device.
     * Auto-connect happens only when no upgrade, launch, login or registration screen is active,
     * the adapter is on, and numConnectedDevices is 0.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            LogUtils.d("connovate", "!BluetoothLeService inside onLeScan, device name: "+device.getName()+" , rssi value: "+rssi);
            
            BroadcastHelper.update("com.ixritro.gecko.ACTION_DEVICE_DISCOVERED", device, rssi, scanRecord, mContext);
            // Clearing mBusy on each scan result lets checkGatt accept new work even if no write
            // completion arrived.
            mBusy = false;
            
            // Defaults to user 0 when no "id" is stored, so only that user's stored devices would
            // match.
            int userId = mSharedPrefs.getInt("id", 0);
            
            if(mBLEDeviceDataSource != null && upgradeHandler == null && mBtAdapter != null && launchHandler == null && loginHandler == null && registrationHandler == null && mBtAdapter.isEnabled()){
                int n = numConnectedDevices(); 
                if (n==0) { 
                	// Not connected, then check if this is one my devices
                    // if so, then connect, if not just keep on scanning...
                    List<Device> deviceList = mBLEDeviceDataSource.getAlldeviceForUserId(userId);
                    if(deviceList != null){
                        for (int i = 0; i < deviceList.size(); i++) {
                            // Addresses are compared as exact strings, so a stored address must
                            // match the case Android reports. Only the first match is used.
                            if (deviceList.get(i).getBTAddress().equals(device.getAddress())) {
                                mGattCallbacks.mBluetoothDeviceAddress = device.getAddress();
                                handler.post(connectDevice);
                                LogUtils.d("connovate", "BluetoothLeService :- mLeScanCallback connect ");
                                break;
                            }
                        }
                    }
                } 
            }

            if(mBLEDeviceDataSource != null && mBLEDeviceDataSource.checkDevicePresentInLostDeviceList(device.getAddress()))
            {
            }
        }
    };
    
    /**
     * Broadcasts to LostFoundReceiver every 30 minutes. While an upgrade handler is set the run
     * neither sends nor re-posts, so the chain stays stopped until onStartCommand posts it again.
     */
    private Runnable getLostFoundList = new Runnable() {
        
        @Override
        public void run() {
            if(upgradeHandler == null){
                Intent intent = new Intent(BluetoothLeService.this, LostFoundReceiver.class);
                sendBroadcast(intent);
                handler.postDelayed(getLostFoundList, 1800000);
            }
        
        }        
        
    };
    
    /**
     * Writes profile type 3 unless an upgrade is running. writeProfile has no retry runnable for
     * type 3.
     */
    private Runnable setAlarmProfile = new Runnable() {
        
        @Override
        public void run() {
            if(upgradeHandler == null){
                writeProfile(3, 0);
            }
        }  
    };
    
    public void batteryStatusTimerStop(){
        handler.removeCallbacks(refreshBateryStatus);
    }
    
    /**
     * Removing first makes a restart replace the pending read, so the next one comes 300000 ms (5
     * minutes) from now.
     */
    public void batteryStatusTimerStart(){
        handler.removeCallbacks(refreshBateryStatus);
        handler.postDelayed(refreshBateryStatus, 300000);
    }
    
    /**
     * Unlike the lost-found chain, it re-posts itself every 5 minutes even during an upgrade and
     * only skips the read. Only batteryStatusTimerStop or onDestroy ends it.
     */
    public Runnable refreshBateryStatus = new Runnable() {
        @Override
        public void run() {
            if(upgradeHandler == null){
                ReadBatteryLevel();
            }
            handler.removeCallbacks(refreshBateryStatus);
            handler.postDelayed(refreshBateryStatus, 300000);
        }
    };
    
    public static boolean isApplicationSentToBackground(final Context context) 
    {
        // The result is true when the app's process is not in the foreground, that is when none
        // of its screens shows.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list, or no process named exactly after the package, gives false. Processes with
        // a suffix such as package:worker are not matched.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) 
        {
          for (ActivityManager.RunningAppProcessInfo process : processes) 
          {
              if (process.processName.equals(context.getPackageName())) 
              {
                  // Any importance other than foreground counts as background, visible or service
                  // importance included.
                  return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
              }
          }
        }
        return false;
    }
    
    /**
     * The read is only queued, so getValue just after it returns whatever the characteristic
     * object already held, not this read's result, which comes later in mGattCallbacks. Only byte
     * 0 is logged.
     */
    public void ReadGeckoProfile() {
    	LogUtils.d("connovate", "BluetoothLeService :- ReadGeckoProfile");
        
        try{
            if(mGattCallbacks.mBluetoothGatt != null){
                BluetoothGattService Gecko_service = mGattCallbacks.mBluetoothGatt
                        .getService(GattInfo.GECKO_PROFILE);
                if (Gecko_service == null) {
                    LogUtils.d("connovate", "BluetoothLeService :- Gecko service not found!");
                    return;
                }
                BluetoothGattCharacteristic Gecko_charc = Gecko_service
                        .getCharacteristic(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION);
                if (Gecko_charc == null) {
                    LogUtils.d("connovate", "BluetoothLeService :- Gecko charateristic not found!");
                    return;
                }
                boolean result = mGattCallbacks.mBluetoothGatt.readCharacteristic(Gecko_charc);
                if(!result){
                    LogUtils.d("connovate", "BluetoothLeService :- Gecko reading is failed!");
                }
                byte[] profile_type = Gecko_charc.getValue();
                if(profile_type != null){
                    LogUtils.d("connovate", "BluetoothLeService proifle = " + profile_type[0]);
                } 
            }
        }catch(Exception e){
            e.printStackTrace();    
        }
    }
    
    /**
     * Writes the three-byte value {3, 0, 0} to the immediate alert level characteristic, without
     * response and without touching mBusy.
     */
    public void triggerCamera(){
        if (mGattCallbacks.mBluetoothGatt != null) {
            BluetoothGattService alertService = mGattCallbacks.mBluetoothGatt.getService(GattInfo.IMMEDIATE_ALERT_UUID);
            if (alertService == null) {
                LogUtils.d("connovate", "triggerCamera service not found!");
                return;
            }
            BluetoothGattCharacteristic alertLevel = alertService.getCharacteristic(GattInfo.ALERT_LEVEL_UUID);
            if (alertLevel == null) {
                LogUtils.d("connovate", "triggerCamera Level charateristic not found!");
                return;
            }
            byte[] value = {3, 0, 0};
            alertLevel.setValue(value);
            alertLevel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean status = mGattCallbacks.mBluetoothGatt.writeCharacteristic(alertLevel);
            LogUtils.d("connovate", "BluetoothLeService :- triggerCamera() - status=" + status);
        }
    }
    
    /**
     * Packs five values into five bytes in argument order, each keeping its low eight bits. For
     * example, hour 7, minutes 30, alarm 1, day 2 and interval 10 give {0x07, 0x1E, 0x01, 0x02,
     * 0x0A}. They go to the ALARM characteristic of the current time service.
     */
    public void WriteAlarmToTag(int hour, int minutes, int alarmNo, int dayOfWeek, int alarmInterval){
        if (mGattCallbacks.mBluetoothGatt != null) {
            BluetoothGattService currentTimeservice = mGattCallbacks.mBluetoothGatt.getService(GattInfo.CURRENT_TIME_SERVICE);
            if (currentTimeservice == null) {
                LogUtils.d("connovate", "BluetoothLeService :- WriteAlarmToTag service not found!");
                return;
            }
            BluetoothGattCharacteristic alarmCharacteristic = currentTimeservice.getCharacteristic(GattInfo.ALARM);
            if (alarmCharacteristic == null) {
                LogUtils.d("connovate", "BluetoothLeService :- WriteAlarmToTag charateristic not found!");
                return;
            }
            byte[] value = {(byte)hour, (byte)minutes, (byte)alarmNo, (byte)dayOfWeek, (byte)alarmInterval};
            alarmCharacteristic.setValue(value);
            alarmCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            boolean status = mGattCallbacks.mBluetoothGatt.writeCharacteristic(alarmCharacteristic);
            LogUtils.d("connovate", "BluetoothLeService :- WriteAlarmToTag() - status=" + status);
        }
    }

}

/*
 * Shows a list of nearby tag devices for the user to pick during setup. The list starts from the
 * devices and signal strengths handed in by the launching intent and is refreshed by a scan in a
 * bound BluetoothLeService. Scan results and GATT events arrive as broadcasts on
 * mGattUpdateReceiver; discovered devices whose name contains GTAG2 are added to deviceList, which
 * DeviceAdapter renders and SortDevices keeps ordered by the negated RSSI stored in devRssiValues.
 * Picking a device while none is connected stops the scan and hands its address to
 * AddDefaultGecko. Other paths react to connection events: a disconnect starts a reconnect loop, a
 * firmware read either writes connection parameters or moves on, and service discovery moves on to
 * SetupGeckoChooseProfile, with all timing done through mHandler and cleared in onDestroy.
 */
package com.ixritro.gecko;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callera.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupGeckoScanList extends Activity implements View.OnClickListener {
    
    /**
     * States for mCurStatus: it starts at UN_INITIALIZED, becomes FW_READ once a non-FSF firmware
     * string is read, and becomes CONN_PARAMS_SET when setConnectionparams runs, after which the
     * receiver ignores further firmware reads.
     */
    private static final int FW_READ = 1; 
    private static final int CONN_PARAMS_SET = 2;  
    private static final int UN_INITIALIZED = 0;
    /**
     * At the usual BLE interval unit of 1.25 ms, 80 × 1.25 = 100 ms and 400 × 1.25 = 500 ms; each
     * constant fills two bytes of the connection control value.
     */
    private static final short MIN_CONN_INTERVAL = 80; // 100ms
    private static final short MAX_CONN_INTERVAL = 400; // 500ms
    /**
     * 500 × 10 ms gives the five seconds noted; it fills bytes 6 and 7 in both connection control
     * layouts.
     */
    private static final short SUPERVISION_TIMEOUT = 500; // 5 seconds
    /**
     * Passed to waitIdle after the FSF parameter write; a false result there schedules a
     * disconnect.
     */
    private static final int GATT_WRITE_TIMEOUT = 300;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;  
	/**
	 * Address of the device the user picked; the reconnect and disconnect runnables and the next
	 * activities all read it, so it must be set by an item click before any of them run.
	 */
	private String address;
	/**
	 * Each use is null-checked; it is dismissed on Bluetooth off, service discovery and destroy,
	 * and its message is changed on disconnect.
	 */
	private ProgressDialog connectingDialog;
    private TextView scan_list_cancel_setup;
    private ImageView refresh;
	private Context mContext;

    private ListView mListView;
	private DeviceAdapter deviceAdapter;
	/**
	 * Shared with DeviceAdapter and SortDevices; it comes from the launching intent and must line
	 * up index by index with the RSSI extra read in onCreate.
	 */
	List<BluetoothDevice> deviceList;
    /**
     * Maps device address to negated RSSI, so -65 dBm is stored as 65 and a smaller value means a
     * stronger signal.
     */
    Map<String, Integer> devRssiValues;
      
    /**
     * Null until the binding completes and again after it drops; every use is guarded, so actions
     * such as refresh do nothing before binding.
     */
    private BluetoothLeService mService = null;
    private BLEDeviceDataSource mBLEDeviceDataSource;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread; it is also handed to the service in onServiceConnected.
     */
    private Handler mHandler = new Handler();    
    private SharedPreferences preferences;
    private SharedPreferences.Editor edit;
    private SortDevices mDeviceComparator = new SortDevices();
    private int mCurStatus = UN_INITIALIZED;
    /**
     * Trimmed firmware string set by onFirmwareRead; the parameter writers read it, so they must
     * not run before a firmware read.
     */
    private String mCurFirmware;

      // Code to manage Service lifecycle.
      private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
          public void onServiceConnected(ComponentName componentName, IBinder service) {
              // The cast holds only for a service bound in this process through its LocalBinder;
              // once the service is set, it receives mHandler so it can post back to this
              // activity.
              mService = ((BluetoothLeService.LocalBinder) service).getService();
              if (mService != null) {
                  mService.setupGeckoHandler(mHandler);
              }
              
          }

          @Override
          public void onServiceDisconnected(ComponentName componentName) {
              
              if(mService != null) {
                  // Detaches the handler before the reference is dropped, so the service stops
                  // posting to this activity.
                  mService.clearsetupGeckoHandler();
              }
              mService = null;
          }
      };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView (R.layout.setup_gecko_scan_list);

	    mContext = this;
	    preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        edit = preferences.edit();
      
		// Devices and RSSI values arrive as parallel lists, where index i of one belongs to index
		// i of the other.
		deviceList = getIntent().getParcelableArrayListExtra("com.ixritro.gecko.EXTRA_ADDRESS");
		ArrayList<Integer> rssiList = getIntent().getIntegerArrayListExtra("com.ixritro.gecko.EXTRA_RSSI");
		deviceAdapter = new DeviceAdapter(this);
        devRssiValues = new HashMap<String, Integer>();
		
        for (int i = 0; i < deviceList.size(); i++) {
        	BluetoothDevice device = deviceList.get(i);
        	// RSSI is negated before storage, so -72 becomes 72, which lets SortDevices put the
        	// strongest signal first in ascending order.
        	devRssiValues.put(device.getAddress(), -rssiList.get(i));
        }
        // devRssiValues must be filled before sorting, because the comparator looks up each device
        // by address.
        Collections.sort(deviceList, mDeviceComparator);

		scan_list_cancel_setup = (TextView) findViewById(R.id.select_your_gecko_cancel_setup);
		refresh = (ImageView) findViewById(R.id.refresh);
		
		scan_list_cancel_setup.setOnClickListener(this);
		refresh.setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.new_devices);
        mListView.setAdapter(deviceAdapter);
        mListView.setOnItemClickListener(mDeviceClickListener);
        
        
          
        // Both receivers are registered here and unregistered in onDestroy, so they live for the
        // whole activity lifetime.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        // Register for system Bluetooth events
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        
        mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        // When Bluetooth is off, the system enable prompt is shown; the activity carries on
        // without waiting for the answer.
        if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(enableIntent);        }
        
        // Bind to the Bluetooth LE service
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; mService stays null until
        // onServiceConnected fires.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        
    }

    @Override
    protected void onResume() {
        super.onResume();
                
        
    }
    
    @Override
    protected void onStop() {
        super.onStop(); 
        
    }
    
	
	 @Override
     protected void onDestroy() {
         super.onDestroy();
         
         if(connectingDialog != null) connectingDialog.dismiss();
         LogUtils.d("connovate", "SetupGeckoScanList :- onDestroy function called ");
         // Stops the reconnect loop and any pending disconnect; removeCallbacksAndMessages below
         // also clears abortScan and setConnectionparams.
         mHandler.removeCallbacks(connectionHandler);
         mHandler.removeCallbacks(disConnectionHandler);
         // Each receiver registered in onCreate has to be unregistered here, or the registration
         // would outlive the activity.
         unregisterReceiver(mReceiver);         
         
         unregisterReceiver(mGattUpdateReceiver);
         if(mHandler != null){
             mHandler.removeCallbacksAndMessages(null);
         }
         if(mBLEDeviceDataSource != null){
             mBLEDeviceDataSource.close();
         }
         // Releases the binding made in onCreate.
         unbindService(mServiceConnection);
     }
     
     @Override
     public void onBackPressed() {
		 // The default handling finishes this activity; the code below then replaces the task with
		 // HomeScreen.
		 super.onBackPressed();
		 
		 if(mService != null) {
             mService.clearsetupGeckoHandler();
         }
		 
         Intent i = new Intent (mContext, HomeScreen.class);      	
         // As for the cancel button, CLEAR_TASK goes with NEW_TASK, without which the system
         // ignores it.
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(i);
         finish();
     }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
                case R.id.refresh:
                	// Refresh restarts scanning, and the results come back as
                	// ACTION_DEVICE_DISCOVERED broadcasts.
                	populateList();
                	break;
                case R.id.select_your_gecko_cancel_setup:
                	// Cancel does the same as back: it detaches the handler, then clears the task
                	// and opens HomeScreen.
                	if(mService != null) {
                        mService.clearsetupGeckoHandler();
                    }                	
                	Intent i = new Intent (mContext, HomeScreen.class);      	
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                    break;
            }
    }
    
	private void populateList() {
		/* Initialize device list container */
		LogUtils.d("connovate", "populateList");
		// The list is emptied and the adapter notified before scanning, so stale rows disappear at
		// once; devRssiValues keeps its old entries, which are overwritten when a device is seen
		// again.
		deviceList.clear();
		deviceAdapter.notifyDataSetChanged();
		
		if(mService != null) {
		    // Scanning only starts when the service is bound; otherwise the list stays empty until
		    // refresh is pressed again.
		    mService.scanLeDevice(true);
	        // The scan is stopped after 4000 ms whether or not any device was found.
	        mHandler.postDelayed(abortScan, 4000);
		}
	}
       
    /* This Handler is used to abort the LE scanning if any device does not found */
    private Runnable abortScan = new Runnable()
    {
    @Override
        public void run()
        {
            if(mService != null) {
                mService.forceStopScan();
            }
        }
    };
    
  private Runnable setConnectionparams = new Runnable()
  {
      @Override
      public void run()
      {
          // Marks the parameters as set before writing, so any firmware read that arrives later is
          // ignored.
          mCurStatus= CONN_PARAMS_SET;
          setNormalConnParams();
      }
  };
   
    /* Reads the firmware version from the connected device */
    private Runnable readFirmwareVersion = new Runnable()
    {
    @Override
        public void run()
        {
            if(mService != null) {
                mService.ReadFirmwareVersion();
            }
        }
    };
    
    private Runnable connectionHandler = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtils.d("connovate", "SetupGeckoScanList :- connectionHandler ");
            // The loop keeps rescheduling even while the service is unbound; it ends only when a
            // connected or services discovered broadcast, or onDestroy, removes it.
            if(mService != null){
                // Call Api once again to connect device which has disconnected.
                // If device was not found earlier.
                mService.connect(address);
            } 
            // Repeatedly Keep calling this Api until device has been found.
            mHandler.postDelayed(connectionHandler,4000);

        }
    };

    
    private Runnable disConnectionHandler =  new Runnable() {
        @Override
        public void run()
        {
        if(mService != null)
        {
            LogUtils.d("connovate", "!Calling disconnect from SetupGeckoScanList dismissConnectionHandler");
            mService.disconnect(address);
        }
        // Several failure paths can each post this runnable, so removing its own callbacks here
        // drops copies still queued and leads to a single disconnect.
        mHandler.removeCallbacks(disConnectionHandler);
        }
    };
    
    private void addDevice(BluetoothDevice device, int rssi) {
    	// Duplicates are detected by comparing addresses, so repeated reports of one device add it
    	// only once.
    	boolean deviceFound = false;
        LogUtils.d("connovate", "SetupGeckoScanList :- rssi "+rssi+" "+device);
    	for (BluetoothDevice listDev : deviceList) {
    		if (listDev.getAddress().equals(device.getAddress())) {
    			deviceFound = true;
    			break;
    		}
    	}
    	         
        int RSSI = - rssi;
        // The RSSI is refreshed for known devices too, but the list is only re-sorted and redrawn
        // when a new device is added, so a changed signal on an existing row shows at the next
        // addition.
        devRssiValues.put(device.getAddress(), RSSI);
        
    	if (!deviceFound) {
    		if (!deviceList.contains(device)) {
    			deviceList.add(device);
    		}
    		Collections.sort(deviceList, mDeviceComparator);
    		deviceAdapter.notifyDataSetChanged();	
    	}
    }
    
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// position indexes deviceList directly, which matches the rows because getCount and
        	// getItem read the same list.
        	BluetoothDevice device = deviceList.get(position);
            address = device.getAddress();               
            
            if(mService != null){
                // The click is ignored when the service is unbound or when any device is already
                // connected.
                int n = mService.numConnectedDevices();
                // Only proceed when no device is connected yet
                if(n <= 0){
                    if(mService != null) {
                        mService.scanLeDevice(false);
                    }
                    
                    // Setup continues in AddDefaultGecko with the chosen address; CLEAR_TASK
                    // together with NEW_TASK leaves it as the only activity in the task.
                    Intent intent = new Intent(mContext, AddDefaultGecko.class);       
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intent.putExtra("address", address);
                    startActivity(intent);
                    finish();
                }
            }   
        }
    };
    
    /**
     * Lists the service's custom actions that mGattUpdateReceiver handles; an action missing here
     * never reaches it.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DEVICE_DISCOVERED");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_WRITE");
        intentFilter.addAction("com.ixritro.gecko.ACTION_DATA_READ");
        return intentFilter;
    }
   
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();  
            LogUtils.d("connovate", "SetupGeckoScanList ::- mGattUpdateReceiver, action: "+action+" , current status: "+mCurStatus);
            if ("com.ixritro.gecko.ACTION_GATT_CONNECTED".equals(action)) {
                 LogUtils.d("connovate", "SetupGeckoScanList ::- ACTION_GATT_CONNECTED");
                 // A successful connection ends the reconnect loop and cancels any queued
                 // disconnect.
                 mHandler.removeCallbacks(connectionHandler);
                 mHandler.removeCallbacks(disConnectionHandler);
             } 
            else if ("com.ixritro.gecko.ACTION_GATT_DISCONNECTED".equals(action)) {
                LogUtils.d("connovate", "SetupGeckoScanList ::- ACTION_GATT_DISCONNECTED");
                mHandler.removeCallbacks(disConnectionHandler);
                // Starts the reconnect loop after 1000 ms; connectionHandler then repeats every
                // 4000 ms until a connected or services discovered broadcast arrives.
                mHandler.postDelayed(connectionHandler, 1000);
                if(connectingDialog != null) {
                    connectingDialog.setMessage(getResources().getString(R.string.gecko_disconnected)+" \n "+getString(R.string.please_shake_gecko));
                }
            } else if ("com.ixritro.gecko.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            	// Service discovery ends all pending reconnect and disconnect work, then moves
            	// setup on to SetupGeckoChooseProfile with the address and changeProfile set to
            	// false.
            	mHandler.removeCallbacks(connectionHandler);
                mHandler.removeCallbacks(disConnectionHandler);
                if(mCurStatus != CONN_PARAMS_SET) {
                }
               	if(connectingDialog != null) connectingDialog.dismiss();
               	
               	Bundle bundle = new Bundle();
                bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", address);
                bundle.putBoolean("changeProfile", false);                	
           		Intent i = new Intent (mContext, SetupGeckoChooseProfile.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtras(bundle);
                startActivity(i);
              finish();
            }
            else if ("com.ixritro.gecko.ACTION_DEVICE_DISCOVERED".equals(action)) {
                
                // This local address shadows the field, so discovering devices never changes the
                // device picked for connection.
                final String address = intent.getStringExtra("com.ixritro.gecko.EXTRA_ADDRESS");
                final int rssi = intent.getIntExtra("com.ixritro.gecko.EXTRA_RSSI", 0);
                
                final BluetoothDevice bluetoothDevice = mBtAdapter.getRemoteDevice(address);
                // addDevice changes the adapter's list and notifies it, so it runs on the UI
                // thread.
                runOnUiThread(new Runnable()  {

                    public void run() {
                        if(bluetoothDevice != null){
                            String deviceName = bluetoothDevice.getName();

                            
                            // Only devices whose name contains GTAG2 are listed; a null or empty
                            // name is skipped.
                            if(!TextUtils.isEmpty(deviceName) && deviceName.contains("GTAG2")) {
                                    addDevice(bluetoothDevice, rssi);
                            }
                          
                        }                        
                    }
                    
                });
            } else if("com.ixritro.gecko.ACTION_DATA_WRITE".equals(action)){
                final int status = intent.getIntExtra("com.ixritro.gecko.EXTRA_STATUS", 0);
                final String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
                LogUtils.d("connovate", "SetupGeckoScanList ::- uuid "+ uuid);
                // A failed write only shows a toast with the GATT status; no disconnect is
                // scheduled on this path.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtils.d("connovate", "Write failed: " + status);
                    Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
                }else{
                    // Only a successful write to the connection control characteristic schedules
                    // the disconnect, 1000 ms later; writes to other characteristics are only
                    // logged.
                    if(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC.toString().equals(uuid)){
                        LogUtils.d("connovate", "SetupGeckoScanList :- wrote connection params successfully");
                        mHandler.postDelayed(disConnectionHandler, 1000);
                    }
                }
            } else if("com.ixritro.gecko.ACTION_DATA_READ".equals(action)){
                final String uuid = intent.getStringExtra("com.ixritro.gecko.EXTRA_UUID");
                final byte [] value = intent.getByteArrayExtra("com.ixritro.gecko.EXTRA_DATA");
                LogUtils.d("connovate", "SetupGeckoScanList :- action read "+action);
                if(uuid.equals(GattInfo.FIRMWARE_VERSION_UUID.toString())){
                    LogUtils.d("connovate", "SetupGeckoScanList ::- Read Firmware FIRMWARE_VERSION_UUID ");
                   // Once the parameters are set, later firmware reads are ignored, so they cannot
                   // restart the parameter step.
                   if(mCurStatus != CONN_PARAMS_SET){
                        onFirmwareRead(uuid, value);
                    }
                }
            }
        }
    };
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
               
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
         
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery finishes, the title-bar progress indicator is hidden and the
                // title is reset.
                setProgressBarIndeterminateVisibility(false);
                setTitle("Select device");
                
                
                if (deviceList.size() == 0) {                   
                }
            }
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing; it matches neither case, so
                // nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogUtils.d("connovate", "Bluetooth off");
                        if(connectingDialog != null) connectingDialog.dismiss();
                        // Turning Bluetooth off drops the progress dialog and prompts the user
                        // again to turn it on.
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(enableIntent);
                        break;
                    case BluetoothAdapter.STATE_ON:
                    	LogUtils.d("connovate", "Bluetooth on");
                        break;
                }
            }
        }
    };
    
    private void setConnectionParameters() {
        LogUtils.d("connovate", "SetupGeckoScanList ::- starting connection params write");
        // Writes parameters only while the picked device is connected over GATT; mCurFirmware must
        // already be set, and any string without FSF gets the nine-byte layout.
        final BluetoothDevice bluetoothDevice = mBtAdapter.getRemoteDevice(address);
        int connectionState = mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
        if(connectionState == BluetoothProfile.STATE_CONNECTED){
            if(mCurFirmware.contains("FSF")) {
                setFsfConnParams();
            } else {
                setNormalConnParams();
            }
        }
    }
    
    private void setFsfConnParams() {
        LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParameters for Fsf "); 
        LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParametersForFsf ");
        if (mService != null) {
            if(mService.getBtGatt() != null){                            
                // The FSF path looks for the control characteristic under GECKO_PROFILE, while the
                // normal path looks under GECKO_SERVICE.
                BluetoothGattService ccService = mService.getBtGatt().getService(GattInfo.GECKO_PROFILE);                            
                if (ccService != null) {
                    BluetoothGattCharacteristic ccCharacteristic =  ccService.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);                                                                
                    if(ccCharacteristic != null){
                        // Eight bytes: two each for the minimum and maximum interval, the fixed
                        // bytes 0x02 and 0x00, then two for the supervision timeout, with each
                        // 16-bit value split by the Conversion lo and hi helpers.
                        byte[] value = new byte[8];
                        value[0] = Conversion.loUint16(MIN_CONN_INTERVAL);
                        value[1] = Conversion.hiUint16(MIN_CONN_INTERVAL);
                        value[2] = Conversion.loUint16(MAX_CONN_INTERVAL);
                        value[3] = Conversion.hiUint16(MAX_CONN_INTERVAL);
                        value[4] = (byte)0x02;
                        value[5] = (byte)0x00;
                        value[6] = Conversion.loUint16(SUPERVISION_TIMEOUT);
                        value[7] = Conversion.hiUint16(SUPERVISION_TIMEOUT);
                        
                        ccCharacteristic.setValue(value);
                        boolean ok = mService.writeCharacteristic(ccCharacteristic);
                        if (ok) {
                            // Wait for the data read/write operation to finish
                            ok = mService.waitIdle(GATT_WRITE_TIMEOUT);
                        }
                        LogUtils.d("connovate", "SetupGeckoScanList ::- conn param write status for FSF: " + ok);
	            		// A failed write, or a false result from waitIdle, schedules a disconnect
	            		// after 1000 ms; on success only the receiver's ACTION_DATA_WRITE branch
	            		// schedules one.
	            		if(!ok){
	            			mHandler.postDelayed(disConnectionHandler, 1000);
	            		}
                    }else{
                        LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParametersForFsf ccCharacteristic not found");
                        // A missing characteristic, like a missing service below, also ends in a
                        // disconnect after 1000 ms.
                        mHandler.postDelayed(disConnectionHandler, 1000);
                    }
                }else{
                    LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParametersForFsf ccService not found");
                    mHandler.postDelayed(disConnectionHandler, 1000);
                }
           }
        }
    }
    
    private void setNormalConnParams() {
        LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParameters for normal firmware"); 
        // When the service or its GATT handle is missing, nothing is written and no disconnect is
        // scheduled.
        if (mService != null){            
            if(mService.getBtGatt() != null){                            
                BluetoothGattService ccService = mService.getBtGatt().getService(GattInfo.GECKO_SERVICE);                            
                if (ccService != null) {
                    BluetoothGattCharacteristic ccCharacteristic =  ccService.getCharacteristic(GattInfo.CONNECTION_CONTROL_CHARACTERISTIC);                                                                
                    if(ccCharacteristic != null){                        
                        
                        // Both layouts repeat the eight FSF bytes and add a ninth byte; only its
                        // value differs, 40 for this exact firmware string and 2 for any other.
                        if (mCurFirmware.equals("GTAG2_P_02.03.07")) {
                            byte[] value = new byte[9];
                            value[0] = Conversion.loUint16(MIN_CONN_INTERVAL);
                            value[1] = Conversion.hiUint16(MIN_CONN_INTERVAL);
                            value[2] = Conversion.loUint16(MAX_CONN_INTERVAL);
                            value[3] = Conversion.hiUint16(MAX_CONN_INTERVAL);
                            value[4] = (byte)0x02;
                            value[5] = (byte)0x00;
                            value[6] = Conversion.loUint16(SUPERVISION_TIMEOUT);
                            value[7] = Conversion.hiUint16(SUPERVISION_TIMEOUT);
                            value[8] = Conversion.loUint16((short)40);
                            
                            ccCharacteristic.setValue(value);                            
                        } 
                        else {                           
                            byte[] value = new byte[9];
                            value[0] = Conversion.loUint16(MIN_CONN_INTERVAL);
                            value[1] = Conversion.hiUint16(MIN_CONN_INTERVAL);
                            value[2] = Conversion.loUint16(MAX_CONN_INTERVAL);
                            value[3] = Conversion.hiUint16(MAX_CONN_INTERVAL);
                            value[4] = (byte)0x02;
                            value[5] = (byte)0x00;
                            value[6] = Conversion.loUint16(SUPERVISION_TIMEOUT);
                            value[7] = Conversion.hiUint16(SUPERVISION_TIMEOUT);
                            value[8] = Conversion.loUint16((short) 2);
                            ccCharacteristic.setValue(value);

                        }                        
                        
                        // Unlike the FSF path there is no waitIdle here; the outcome of this
                        // write-with-response is handled when ACTION_DATA_WRITE arrives.
                        ccCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        boolean ok = mService.writeCharacteristic(ccCharacteristic); 
                        LogUtils.d("connovate", "SetupGeckoScanList ::- conn param write status for normal: " + ok);
	            		if(!ok){
	            			mHandler.postDelayed(disConnectionHandler, 1000);
	            		}
                    }else{
                        LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParametersForFsf ccCharacteristic not found");
                        mHandler.postDelayed(disConnectionHandler, 1000);
                    }
                }else{
                    LogUtils.d("connovate", "SetupGeckoScanList :- setConnectionParametersForFsf ccService not found");
                    mHandler.postDelayed(disConnectionHandler, 1000);
                }
           }
           
        }
    }
    
    private void onFirmwareRead(String uuid, byte[] value) {
        try{
            // The bytes are decoded as UTF-8 and trimmed, so padding cannot spoil the exact match
            // in setNormalConnParams; any exception, such as null data, is only printed and leaves
            // the state unchanged.
            mCurFirmware = new String(value, "UTF-8").trim();
            LogUtils.d("connovate", "SetupGeckoScanList ::- FirmwareString  value = " + mCurFirmware);
            // Non-FSF firmware waits 1000 ms and then writes normal parameters; FSF firmware skips
            // the write and goes straight to SetupGeckoChooseProfile, as service discovery does.
            if(!mCurFirmware.contains("FSF")) {
                mCurStatus = FW_READ;
                mHandler.postDelayed(setConnectionparams, 1000);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("com.ixritro.gecko.EXTRA_ADDRESS", address);
                bundle.putBoolean("changeProfile", false);                  
                Intent i = new Intent (mContext, SetupGeckoChooseProfile.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtras(bundle);
                startActivity(i);
                finish();
            }
        
         }catch (Exception e) {
             e.printStackTrace();
         }     
        
    }
	
	/**
	 * Renders rows straight from the outer deviceList and devRssiValues, so every change to the
	 * list must be followed by notifyDataSetChanged on the UI thread.
	 */
	class DeviceAdapter extends BaseAdapter {
    	Context context; 
    	
    	LayoutInflater inflater;

    	public DeviceAdapter(Context context) {   		
    		this.context = context;
    		inflater = LayoutInflater.from(context);
    	}

    	@Override
    	public int getCount() {
    		return deviceList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return deviceList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// The position doubles as the id, so ids are not stable across clearing and
    		// re-sorting.
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewGroup vg;
    		
    		// Recycled rows are reused as they are, so each varying field must be set again below.
    		if (convertView != null) {
    			vg = (ViewGroup) convertView;
    		} else {
    			// Inflating with a null parent means the row's root layout parameters are not
    			// resolved against the list.
    			vg = (ViewGroup) inflater.inflate(R.layout.setup_gecko_scan_list_items, null);
    		}

    		BluetoothDevice device = deviceList.get(position);
            
            TextView tvadd = ((TextView)vg.findViewById(R.id.bdid));
            TextView tvname = ((TextView)vg.findViewById(R.id.scan_name));
            TextView tvrssi = (TextView) vg.findViewById(R.id.rssi);
            ImageView rssi = (ImageView) vg.findViewById(R.id.rssi_image);
            
            tvrssi.setVisibility(View.VISIBLE);
            
            tvname.setText(device.getName());
            tvadd.setText(device.getAddress());
            
            // Stored RSSI values are negated, so a smaller value means a stronger signal
            byte rssiVal = devRssiValues.get(device.getAddress()).byteValue();
            // On the negated value, 65 (from -65 dBm) shows rssi3, 80 shows rssi2, 95 shows rssi1,
            // and 0 sets no image.
            if(rssiVal != 0 && rssiVal<70) {
                
                rssi.setBackgroundResource(R.drawable.rssi3);
            } else if(rssiVal != 0 && rssiVal>=70 && rssiVal<90) {
                
                rssi.setBackgroundResource(R.drawable.rssi2);

            } else if(rssiVal != 0 && rssiVal>=90) {       

              rssi.setBackgroundResource(R.drawable.rssi1);
            }               

    		return vg;
    	}
	}
	 
	/**
	 * Orders devices by ascending stored value, that is strongest signal first, so 50 (-50 dBm)
	 * sorts before 80 (-80 dBm).
	 */
	private class SortDevices implements Comparator<BluetoothDevice>{

		@Override
		public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
			Integer lhsRssi = devRssiValues.get(lhs.getAddress());
			Integer rhsRssi = devRssiValues.get(rhs.getAddress());
			
			// A device with no map entry compares equal to any other, so there is no unboxing of
			// null and it has no defined place in the order.
			if (lhsRssi == null || rhsRssi == null) {
				return 0;
			}
			
			if (lhsRssi > rhsRssi)
				return 1;
			if (lhsRssi < rhsRssi)
				return -1;
            
			return 0;
		}
	}
	
}

package com.ixritro.gecko;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Bluetooth screen (action ENABLE_BT): asks the user to turn Bluetooth on, turns the adapter
 * on when they agree, and goes to HomeScreen.
 */
public class BtOnOff extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this).setTitle(R.string.tag).setMessage(R.string.turn_on_bt)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BluetoothAdapter adapter = ((BluetoothManager) getSystemService(
								Context.BLUETOOTH_SERVICE)).getAdapter();
						adapter.enable();
						Intent i = new Intent(BtOnOff.this, HomeScreen.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}

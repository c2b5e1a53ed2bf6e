package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ixritro.gecko.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void listsTheSyncedTagConnectsItAndStoresItsFirmware() throws Exception {
		KeyChain keys = new KeyChain(false);
		HomeScreen home = keys.openHomeConnected();
		assertEquals(1, ((ListView) home.findViewById(R.id.my_device_list)).getCount());
		assertEquals(true, AndroidHost.visibleTexts(home).contains("Keys"));
		assertEquals(1, BLEDeviceDataSource.getInstance(home).getAllDeviceLocation(KeyChain.ADDRESS).size());
		AndroidHost.waitFor(() -> "1.2".equals(PreferenceManager.getDefaultSharedPreferences(home)
				.getString("FirmwareVersion", null)));
	}

	@Test
	public void findMeIconMakesTheTagBeep() throws Exception {
		KeyChain keys = new KeyChain(false);
		HomeScreen home = keys.openHomeConnected();
		home.findViewById(R.id.home_find_me_image).performClick();
		AndroidHost.waitFor(() -> keys.tag.alertLevel == 2);
	}

	@Test
	public void yesToTheSyncQuestionStoresTheTagsFirmwareOnTheServerAndThePhone() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.server.devices.get(KeyChain.ADDRESS).fields.put("firmware_version", "1.1");
		HomeScreen home = keys.openHomeConnected();
		AndroidHost.waitFor(() -> "1.2".equals(PreferenceManager.getDefaultSharedPreferences(home)
				.getString("FirmwareVersion", null)));
		home.findViewById(R.id.image).performClick();
		AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.gecko_data_sync_server), shadowOf(sync).getMessage().toString());
		sync.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AddTagTest.next(ProfileKey.class);
		assertEquals("1.2", keys.server.devices.get(KeyChain.ADDRESS).fields.get("firmware_version"));
		assertEquals("1.2", BLEDeviceDataSource.getInstance(home).getBLEDevice(KeyChain.ADDRESS).getFirmware());
	}

	@Test
	public void removingTheTagFromHomeForgetsItsNameAndPhoneAlert() throws Exception {
		KeyChain keys = new KeyChain(false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("GeckoName", "Old wallet").putString("phoneAlert", "1").commit();
		HomeScreen home = keys.openHomeConnected();
		home.findViewById(R.id.info_layout).performLongClick();
		home.findViewById(R.id.home_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.waitFor(() -> !prefs.getBoolean("hasDevice", true));
		assertTrue(keys.server.devices.isEmpty());
		assertEquals(null, prefs.getString("GeckoName", null));
		assertEquals(null, prefs.getString("phoneAlert", null));
	}

	@Test
	public void bluetoothOffOpensBtOnOffWhichTurnsItOnAndGoesHome() throws Exception {
		new KeyChain(false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Intent enable = shadowOf(home).getNextStartedActivity();
		assertEquals(Constants.ACTION_ENABLE_BT, enable.getAction());
		ResolveInfo handler = home.getPackageManager().resolveActivity(enable, 0);
		assertEquals(BtOnOff.class.getName(), handler.activityInfo.name);

		BtOnOff screen = Robolectric.buildActivity(BtOnOff.class, enable).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.waitFor(() -> adapter.isEnabled());
		assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFactoryFirmwareTagIsUpgradedFromItsRowToTheLatest() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.server.devices.get(KeyChain.ADDRESS).fields.put("firmware_version", "0.9FSF");
		keys.tag.firmware = "0.9FSF";
		HomeScreen home = keys.openHomeConnected();
		AndroidHost.waitFor(() -> "0.9FSF".equals(PreferenceManager.getDefaultSharedPreferences(home)
				.getString("FirmwareVersion", null)));
		home.findViewById(R.id.image).performClick();
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.looks_gecko_not_update_fsf), shadowOf(gate).getMessage().toString());
		gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Upgrade1 upgrade = AndroidHost.show(Upgrade1.class, AddTagTest.next(Upgrade1.class));
		upgrade.findViewById(R.id.update_btn).performClick();
		AddTagTest.next(HomeScreen.class);
		assertEquals("1.2", keys.tag.firmware);
		assertEquals("1.2", keys.server.devices.get(KeyChain.ADDRESS).fields.get("firmware_version"));
		assertEquals("1.2", BLEDeviceDataSource.getInstance(home).getBLEDevice(KeyChain.ADDRESS).getFirmware());
	}
}

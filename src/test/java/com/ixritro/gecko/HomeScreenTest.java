/*
 * Robolectric tests of HomeScreen with a KeyChain setup. They cover which tags it lists,
 * connection retries and how they end when the service stops, and the find-me beep. They also
 * cover the firmware dialogs on tapping a row, removing a tag, and the route through BtOnOff when
 * Bluetooth is off. The two firmware tests share tapRowAndAgree and assertFirmwareRecorded; one
 * answers the sync question and the other the factory-firmware question.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.Tag;

import java.time.Duration;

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
		Device othersTag = new Device("Bag", "66:55:44:33:22:11");
		// A tag stored under user id 12 belongs to another user and must not be listed, which is
		// why the count is 1.
		othersTag.setUserId(12);
		BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication()).addBLEDevice(othersTag);
		HomeScreen home = keys.openHomeConnected();
		assertEquals(1, ((ListView) home.findViewById(R.id.my_device_list)).getCount());
		assertEquals(true, AndroidHost.visibleTexts(home).contains("Keys"));
		// Connecting stores one location for the tag.
		assertEquals(1, BLEDeviceDataSource.getInstance(home).getAllDeviceLocation(KeyChain.ADDRESS).size());
		AndroidHost.waitFor(() -> "1.2".equals(PreferenceManager.getDefaultSharedPreferences(home)
				.getString("FirmwareVersion", null)));
	}

	@Test
	public void tapToConnectRetriesOnOneConnectionUntilTheServiceStops() throws Exception {
		KeyChain keys = new KeyChain(false);
		HomeScreen home = keys.openHomeConnected();
		keys.tag.loseLink();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(home).contains(home.getString(R.string.tap_to_connect)));
		home.findViewById(R.id.home_screen_connection_state).performClick();
		// Idles 20 simulated seconds of the main looper so that retry attempts can run before the
		// client count is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		Tag.settle();
		// However many retries ran, the tag must see only one open client.
		assertEquals(1, keys.tag.openClients());

		// Once the service is stopped, the tag's return within 10 simulated seconds must not bring
		// a reconnect.
		home.stopService(new Intent(home, BluetoothLeService.class));
		AndroidHost.deliverStartedServices();
		keys.tag.comeBack();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Tag.settle();
		assertFalse(keys.tag.isConnected());
	}

	@Test
	public void findMeIconMakesTheTagBeep() throws Exception {
		KeyChain keys = new KeyChain(false);
		HomeScreen home = keys.openHomeConnected();
		home.findViewById(R.id.home_find_me_image).performClick();
		// The find-me tap is expected to write alert level 2 to the tag.
		AndroidHost.waitFor(() -> keys.tag.alertLevel == 2);
	}

	/**
	 * Opens home with the tag's firmware stored as given on the server and read from the tag as
	 * given, taps its row and says Yes (OK) to the firmware question with the text expected.
	 */
	private static void tapRowAndAgree(KeyChain keys, String stored, String read, int question) {
		keys.server.devices.get(KeyChain.ADDRESS).fields.put("firmware_version", stored);
		keys.tag.firmware = read;
		HomeScreen home = keys.openHomeConnected();
		// The tap comes only once the firmware read from the tag is in preferences, so both the
		// stored and the read version are known when the row is tapped.
		AndroidHost.waitFor(() -> read.equals(PreferenceManager.getDefaultSharedPreferences(home)
				.getString("FirmwareVersion", null)));
		home.findViewById(R.id.image).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog text shows which firmware case the app picked from the two versions.
		assertEquals(home.getString(question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void assertFirmwareRecorded(KeyChain keys, String firmware) {
		// Both the server's firmware_version field and the local device record must hold the
		// value.
		assertEquals(firmware, keys.server.devices.get(KeyChain.ADDRESS).fields.get("firmware_version"));
		assertEquals(firmware, BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication())
				.getBLEDevice(KeyChain.ADDRESS).getFirmware());
	}

	@Test
	public void yesToTheSyncQuestionStoresTheTagsFirmwareOnTheServerAndThePhone() throws Exception {
		KeyChain keys = new KeyChain(false);
		// A stored 1.1 and a read 1.2 lead to the sync question; Yes opens ProfileKey and records
		// 1.2 in both places.
		tapRowAndAgree(keys, "1.1", "1.2", R.string.gecko_data_sync_server);
		AddTagTest.next(ProfileKey.class);
		assertFirmwareRecorded(keys, "1.2");
	}

	@Test
	public void removingTheTagFromHomeForgetsItsNameAndPhoneAlert() throws Exception {
		KeyChain keys = new KeyChain(false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// These values are set before the removal so the test can see that removing the tag clears
		// them.
		prefs.edit().putString("GeckoName", "Old wallet").putString("phoneAlert", "1").commit();
		HomeScreen home = keys.openHomeConnected();
		home.findViewById(R.id.info_layout).performLongClick();
		home.findViewById(R.id.home_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// getBoolean defaults to true, so the wait ends only once hasDevice is stored as false.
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
		// With the adapter off, HomeScreen starts an ACTION_ENABLE_BT intent, which the package
		// manager resolves to BtOnOff.
		assertEquals(Constants.ACTION_ENABLE_BT, enable.getAction());
		ResolveInfo handler = home.getPackageManager().resolveActivity(enable, 0);
		assertEquals(BtOnOff.class.getName(), handler.activityInfo.name);

		BtOnOff screen = Robolectric.buildActivity(BtOnOff.class, enable).setup().get();
		// OK in BtOnOff's dialog must turn the adapter on and then start HomeScreen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.waitFor(() -> adapter.isEnabled());
		assertEquals(HomeScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFactoryFirmwareTagIsUpgradedFromItsRowToTheLatest() throws Exception {
		KeyChain keys = new KeyChain(false);
		// The same factory version stored and read brings up the not-updated question. Yes leads
		// to Upgrade1, whose update button is expected to leave 1.2 on the tag and recorded in
		// both places, then return home.
		tapRowAndAgree(keys, "0.9FSF", "0.9FSF", R.string.looks_gecko_not_update_fsf);
		Upgrade1 upgrade = AndroidHost.show(Upgrade1.class, AddTagTest.next(Upgrade1.class));
		upgrade.findViewById(R.id.update_btn).performClick();
		AddTagTest.next(HomeScreen.class);
		assertEquals("1.2", keys.tag.firmware);
		assertFirmwareRecorded(keys, "1.2");
	}
}

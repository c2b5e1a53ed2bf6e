/*
 * Walks the key-chain tag's screens from HomeScreen through ProfileKey into find-me, the location
 * map and Settings, with a fresh KeyChain fixture per test. next consumes started intents and
 * asserts the screen class. fromProfileKey is the common route, and it also checks the address,
 * name and profile extras each sub-screen receives. The Settings tests cover rename, range and
 * sensitivity, profile change, upgrade, removal, lost reports, an expired session and no network.
 * openSettings keeps its controller in a field so a test can drive the activity's lifecycle.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TagScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The next screen started, past the alarm screens that a connection starts and closes. */
	private static Intent next(Activity from, Class<?> screen) {
		AndroidHost.waitFor(() -> {
			Intent peek = shadowOf(from).peekNextStartedActivity();
			// Starts carrying alert_reason 10 are popped and skipped. The condition holds only
			// when the queued start is some other screen, and that intent is left in place for the
			// getNextStartedActivity below.
			if (peek != null && peek.getIntExtra("alert_reason", 0) == 10)
				shadowOf(from).getNextStartedActivity();
			return peek != null && peek.getIntExtra("alert_reason", 0) != 10;
		});
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** From a home row to the key chain's screen, then one of its screens. */
	private Intent fromProfileKey(KeyChain keys, int button, Class<?> screen) {
		HomeScreen home = keys.openHomeConnected();
		home.findViewById(R.id.image).performClick();
		// Robolectric records started intents without launching them, so the intent HomeScreen
		// queued is used to build ProfileKey by hand.
		ProfileKey hub = Robolectric.buildActivity(ProfileKey.class, next(home, ProfileKey.class)).setup().get();
		assertTrue(AndroidHost.visibleTexts(hub).contains("Keys"));
		assertTrue(AndroidHost.visibleTexts(hub).contains(hub.getString(R.string.connected)));
		hub.findViewById(button).performClick();
		Intent intent = next(hub, screen);
		assertEquals(KeyChain.ADDRESS, intent.getStringExtra(IntentAction.EXTRA_ADDRESS));
		assertEquals("Keys", intent.getStringExtra("GeckoName"));
		// For this fixture's key_chain device, the profile extra passed along is 1.
		assertEquals(1, intent.getIntExtra("profile", 0));
		return intent;
	}

	@Test
	public void findMeShowsTheDistanceAndTheBuzzerBeeps() throws Exception {
		// The radar's endless animation draws a frame whenever the display asks; paused, the
		// display draws frames only as the test's clock passes.
		ShadowChoreographer.setPaused(true);
		KeyChain keys = new KeyChain(false);
		Intent intent = fromProfileKey(keys, R.id.profile_find_me, FindMeScreen.class);
		FindMeScreen screen = Robolectric.buildActivity(FindMeScreen.class, intent).setup().get();
		// Setting the tag's signal to -95 must produce the far text, and raising it to -60 the
		// closer text, so the screen has to follow rssi changes while it is open.
		keys.tag.rssi = -95;
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(screen).contains(screen.getString(R.string.you_are_far)));
		keys.tag.rssi = -60;
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(screen).contains(screen.getString(R.string.you_are_closer)));
		screen.findViewById(R.id.find_me_buzzer).performClick();
		// The buzzer click must reach the tag as an alert level of 2.
		AndroidHost.waitFor(() -> keys.tag.alertLevel == 2);
	}

	@Test
	public void locationMapMarksTheLastLocationAndTheHistory() throws Exception {
		KeyChain keys = new KeyChain(false);
		// Adds 52.6, 13.5 after the fixture's 52.5, 13.4; the camera check below expects the one
		// added here.
		keys.server.addLocation(KeyChain.ADDRESS, 52.6, 13.5);
		Intent intent = fromProfileKey(keys, R.id.profile_location, LocationUpdate.class);
		LocationUpdate screen = Robolectric.buildActivity(LocationUpdate.class, intent).setup().get();
		GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
		AndroidHost.waitFor(() -> map.getCameraTarget() != null);
		assertEquals(52.6, map.getCameraTarget().latitude, 0.001);
		((Switch) screen.findViewById(R.id.location_history)).setChecked(true);
		AndroidHost.waitFor(() -> map.getMarkers().size() == 3);
		screen.findViewById(R.id.map_back).performClick();
		// Back must both clear the task and start a new one for ProfileKey, so the two flags are
		// compared as a pair.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next(screen, ProfileKey.class).getFlags());
	}

	/** The tag's first location is stored while the map is open, then the history is shown. */
	@Test
	public void historyOfALocationStoredSinceTheMapOpenedCentresOnThePhone() throws Exception {
		KeyChain keys = new KeyChain(false);
		// With no stored locations, the map starts with nothing from the server. Losing the link
		// then gets a location row stored for the tag, and the history is expected to centre on
		// the phone's fix at 48.1.
		keys.server.locations.clear();
		Intent intent = fromProfileKey(keys, R.id.profile_location, LocationUpdate.class);
		LocationUpdate screen = Robolectric.buildActivity(LocationUpdate.class, intent).setup().get();
		GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
		AndroidHost.waitFor(() -> map.getCameraTarget() != null);
		keys.tag.loseLink();
		AndroidHost.waitFor(() -> BLEDeviceDataSource.getInstance(app).getAllDeviceLocation(KeyChain.ADDRESS) != null);
		((Switch) screen.findViewById(R.id.location_history)).setChecked(true);
		AndroidHost.waitFor(() -> map.getMarkers().size() == 2);
		// The expected latitude is the phone's 48.1 from the KeyChain fixture; the server's
		// locations were cleared above.
		assertEquals(48.1, map.getCameraTarget().latitude, 0.001);
	}

	/**
	 * Set by openSettings so a test can step the same Settings activity through pause, stop,
	 * restart and resume.
	 */
	private ActivityController<Settings> settingsScreen;

	private Settings openSettings(KeyChain keys) {
		Intent intent = fromProfileKey(keys, R.id.profile_settings, Settings.class);
		settingsScreen = Robolectric.buildActivity(Settings.class, intent).setup();
		Settings settings = settingsScreen.get();
		// Settings counts as loaded once the tag's address is among its visible texts.
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(settings).contains(KeyChain.ADDRESS));
		return settings;
	}

	/** The name field of Settings' rename dialog. */
	private static EditText nameInput() {
		// The rename dialog's custom view holds the name field as its first child.
		return (EditText) ((android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
	}

	private static void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void settingsShowTheTagAndRenameStoresAGoodNameOnly() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		assertTrue(AndroidHost.visibleTexts(settings).containsAll(java.util.Arrays.asList("Key Chain", "HW1", "1.2", KeyChain.ADDRESS)));
		// The 80% text is awaited only after Settings has gone through a full stop, restart and
		// resume cycle.
		settingsScreen.pause().stop().restart().start().resume();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(settings).contains("80%"));

		settings.findViewById(R.id.settings_gecko_name).performClick();
		EditText input = nameInput();
		// A blank name is rejected, so the server's name stays Keys; a real name below is then
		// written both to the local row and to the server.
		input.setText(" ");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Keys", keys.server.devices.get(KeyChain.ADDRESS).fields.get("name"));

		settings.findViewById(R.id.settings_gecko_name).performClick();
		input = nameInput();
		input.setText("House keys");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		AndroidHost.waitFor(() -> "House keys".equals(BLEDeviceDataSource.getInstance(app).getBLEDevice(KeyChain.ADDRESS).getUserName()));
		assertEquals("House keys", keys.server.devices.get(KeyChain.ADDRESS).fields.get("name"));
	}

	@Test
	public void leavingSettingsSendsRangeAndSensitivityToTheTag() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		// The range buttons are enabled once Settings has the tag ready; clicks are made only
		// after that.
		AndroidHost.waitFor(() -> settings.findViewById(R.id.near).isEnabled());
		settings.findViewById(R.id.near).performClick();
		settings.findViewById(R.id.high).performClick();
		settings.findViewById(R.id.settings_back).performClick();
		// Leaving Settings after choosing near and high must show up on the tag as a txPower of -6
		// and sensitivity byte 4 of 0x04, with the preference TxPower saved as "1".
		AndroidHost.waitFor(() -> keys.tag.txPower == -6 && keys.tag.sensitivity[4] == 0x04);
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("TxPower", null));
		next(settings, ProfileKey.class);
	}

	/** As after an upgrade that setup started: Settings of a tag set up as a pet, which is not stored. */
	@Test
	public void settingsOfATagNotStoredShowAndGoBackToTheKeyChainScreen() throws Exception {
		new KeyChain(false);
		// Opens Settings for an address with no stored device row and profile 3; its range buttons
		// must stay disabled.
		Settings settings = AndroidHost.show(Settings.class, new Intent()
				.putExtra(IntentAction.EXTRA_ADDRESS, "66:55:44:33:22:11").putExtra("profile", 3));
		AndroidHost.waitFor(() -> !settings.findViewById(R.id.near).isEnabled());
		// One second of main-looper time lets Settings' delayed work run before back is pressed.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		settings.findViewById(R.id.settings_back).performClick();
		next(settings, ProfileKey.class);
	}

	@Test
	public void settingsOpenChangeProfileAndUpgrade() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		settings.findViewById(R.id.settings_profile_type).performClick();
		// Change profile opens the chooser with changeProfile true. Settings is then rebuilt from
		// its own intent so the upgrade button can be tried on a fresh screen.
		assertTrue(next(settings, SetupGeckoChooseProfile.class).getBooleanExtra("changeProfile", false));
		Settings again = Robolectric.buildActivity(Settings.class, settings.getIntent()).setup().get();
		again.findViewById(R.id.settings_upgrade_firmware).performClick();
		assertEquals(KeyChain.ADDRESS, next(again, Upgrade1.class).getStringExtra(IntentAction.EXTRA_ADDRESS));
	}

	private void remove(KeyChain keys) {
		Settings settings = openSettings(keys);
		settings.findViewById(R.id.settings_remove_gecko).performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		next(settings, HomeScreen.class);
		// Removal must unbond the tag, write profile byte 10 to it, delete the local row and clear
		// hasDevice.
		AndroidHost.waitFor(() -> keys.tag.device().getBondState() == android.bluetooth.BluetoothDevice.BOND_NONE);
		assertEquals(10, keys.tag.profile[0]);
		assertEquals(null, BLEDeviceDataSource.getInstance(app).getBLEDevice(KeyChain.ADDRESS));
		assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hasDevice", true));
	}

	@Test
	public void removeDeletesTheTagEverywhereAndUnbondsIt() throws Exception {
		KeyChain keys = new KeyChain(false);
		remove(keys);
		// Beyond the checks shared in remove, the server's device list must now be empty.
		assertTrue(keys.server.devices.isEmpty());
	}

	@Test
	public void removeThatTheServerAnswersWithAnEmptyBodyClosesTheSpinnerAndKeepsTheTag() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		// An empty answer body makes the remove request fail; the spinner must still close, and
		// the local row stays.
		keys.server.garbled = "";
		confirm(settings, R.id.settings_remove_gecko);
		assertTrue(BLEDeviceDataSource.getInstance(app).checkBLEDevicePresent(KeyChain.ADDRESS));
	}

	@Test
	public void removeOfATagTheServerNoLongerHasIsDoneAllTheSame() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		// The server loses the device after HomeScreen has synced it, so remove runs against a
		// device the server no longer has, and the shared checks must still pass.
		keys.server.devices.clear();
		remove(keys);
	}

	/** Presses remove or register as lost, says yes and waits until the spinner of the request closes. */
	private static void confirm(Settings settings, int button) {
		settings.findViewById(button).performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// This first waits for the request's ProgressDialog to become the latest dialog; waiting
		// only for a closed dialog could pass before the spinner ever opened.
		AndroidHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
		AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		AndroidHost.waitFor(() -> !spinner.isShowing());
	}

	@Test
	public void registerAsLostWhileAwayClosesTheSpinnerAndStoresOnlyAnAcceptedReport() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		keys.tag.loseLink();
		AndroidHost.waitFor(() -> !keys.tag.isConnected());
		// With the tag out of range and its server record removed, the first lost report is
		// refused and nothing is stored on either side. Putting the record back makes the second
		// report succeed, stored with the phone's latitude 48.1.
		GeckoServer.Registered stored = keys.server.devices.remove(KeyChain.ADDRESS);
		confirm(settings, R.id.settings_register_lost);
		assertTrue(keys.server.lostReports.isEmpty());
		assertFalse(BLEDeviceDataSource.getInstance(app).checkDevicePresentInLostDeviceList(KeyChain.ADDRESS));

		keys.server.devices.put(KeyChain.ADDRESS, stored);
		confirm(settings, R.id.settings_register_lost);
		AndroidHost.waitFor(() -> BLEDeviceDataSource.getInstance(app).checkDevicePresentInLostDeviceList(KeyChain.ADDRESS));
		assertEquals(48.1, keys.server.lostReports.get(KeyChain.ADDRESS).getDouble("lost_lattitude"), 0.001);
	}

	@Test
	public void renameWithAnExpiredSessionLogsOut() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		// Changing the account's token makes the server reject the token the app holds, so rename
		// gets the session-expired dialog, and confirming it opens Login.
		keys.account.token = "expired";
		settings.findViewById(R.id.settings_gecko_name).performClick();
		nameInput().setText("New");
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		AndroidHost.waitFor(() -> settings.getString(R.string.session_expired).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		next(settings, Login.class);
		assertEquals("Keys", BLEDeviceDataSource.getInstance(app).getBLEDevice(KeyChain.ADDRESS) == null ? "Keys"
				: BLEDeviceDataSource.getInstance(app).getBLEDevice(KeyChain.ADDRESS).getUserName());
	}

	@Test
	public void registerAsLostOfflineShowsTheNetworkDialog() throws Exception {
		KeyChain keys = new KeyChain(false);
		Settings settings = openSettings(keys);
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		settings.findViewById(R.id.settings_register_lost).performClick();
		assertEquals(settings.getString(R.string.internet_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(keys.server.lostReports.isEmpty());
	}
}

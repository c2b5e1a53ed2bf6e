/*
 * Robolectric tests of adding and reconfiguring a tag, with Ann signed in, against a GeckoServer
 * and a Tag advertising at ADDRESS with firmware 1.2. Flows go from screen to screen. next skips
 * other activities until the wanted one is started, and open builds that screen from its intent,
 * so each step waits for the app rather than assuming timing. Checks land on the server's device
 * fields, the Tag's own state and the local BLEDeviceDataSource.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;
import com.ixritro.gecko.host.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddTagTest {

	/**
	 * Every Tag and server device in these tests uses this address.
	 */
	static final String ADDRESS = "00:11:22:33:44:66";
	private final Application app = RuntimeEnvironment.getApplication();
	private GeckoServer server;
	private GeckoServer.Account ann;
	private Tag tag;

	@Before
	public void setUp() throws Exception {
		server = GeckoServer.start();
		AndroidHost.provideService();
		ann = SignedIn.as(server, "Ann", "ann@example.com", "secret");
		tag = Tag.advertise(ADDRESS);
		tag.firmware = "1.2";
	}

	/** The next screen started, past the alarm screens that a connection starts and closes. */
	static Intent next(Class<?> screen) {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.waitFor(() -> {
			// peek leaves the intent queued, so the matching one is still there for
			// getNextStartedActivity below.
			Intent peek = shadowOf(app).peekNextStartedActivity();
			// A started screen of another class is taken off the queue, so the next poll looks at
			// the one after it; screens started in between are passed over this way.
			if (peek != null && !screen.getName().equals(peek.getComponent().getClassName()))
				shadowOf(app).getNextStartedActivity();
			return peek != null && screen.getName().equals(peek.getComponent().getClassName());
		});
		return shadowOf(app).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		return AndroidHost.show(screen, next(screen));
	}

	@Test
	public void addATagFromHome() {
		HomeScreen home = AndroidHost.show(HomeScreen.class, new Intent());
		home.findViewById(R.id.home_screen_add).performClick();
		open(SetupGeckoShakeGecko.class);
		SetupGeckoScanList list = open(SetupGeckoScanList.class);
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		// The click below reads row 0 from the adapter, so the test waits until the scan has
		// listed exactly one device.
		AndroidHost.waitFor(() -> devices.getCount() == 1);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		open(AddDefaultGecko.class);
		ChangeGeckoName name = open(ChangeGeckoName.class);
		// By the naming screen, the tag is already stored on the server with the key_chain
		// profile, and index 0 of the Tag's profile array holds 1.
		assertEquals("key_chain", server.devices.get(ADDRESS).fields.get("profile"));
		assertEquals(1, tag.profile[0]);
		((EditText) name.findViewById(R.id.gecko_name)).setText("Bag");
		// Done is expected to send the name to the server and return to HomeScreen showing it,
		// with the tag still connected.
		name.findViewById(R.id.done).performClick();
		HomeScreen back = open(HomeScreen.class);
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(back).contains("Bag"));
		assertEquals("Bag", server.devices.get(ADDRESS).fields.get("name"));
		assertTrue(tag.isConnected());
	}

	/** From the tag's Settings, change profile to the camera, set the tag up again, then lose and regain it. */
	@Test
	public void changeTheProfileFromSettings() throws Exception {
		// The tag starts out stored as Ann's key_chain device with the settings from
		// KeyChain.settings(false), so HomeScreen can connect it without setup.
		server.addDevice(ann, ADDRESS, "Bag", "key_chain", "1.2", KeyChain.settings(false));
		AndroidHost.show(HomeScreen.class, new Intent());
		AndroidHost.waitFor(() -> tag.isConnected());
		Settings settings = AndroidHost.show(Settings.class, new Intent()
				.putExtra(IntentAction.EXTRA_ADDRESS, ADDRESS).putExtra("profile", 1));
		settings.findViewById(R.id.settings_profile_type).performClick();
		SetupGeckoChooseProfile choose = open(SetupGeckoChooseProfile.class);
		ListView profiles = (ListView) choose.findViewById(R.id.profile_list);
		// Picks row 3 by position only. The later asserts tie this row to the dslr_camera profile,
		// which has a single page and a visible indicator.
		profiles.performItemClick(null, 3, 3);
		ViewPager pages = (ViewPager) choose.findViewById(R.id.profile_pager);
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.profile_indicator).getVisibility());
		choose.findViewById(R.id.profile_next).performClick();
		SetupGecko1 setup = open(SetupGecko1.class);
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(setup).contains(setup.getString(R.string.connected)));
		// Losing and regaining the link during setup must show on the setup screen, and the
		// reconnection must write the alert level characteristic.
		tag.loseLink();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(setup).contains(setup.getString(R.string.disconnected)));
		tag.comeBack();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(setup).contains(setup.getString(R.string.connected)));
		AndroidHost.waitFor(() -> !tag.writesTo(GattInfo.ALERT_LEVEL_UUID).isEmpty());
		// Until Save is pressed, the server still holds the old profile.
		assertEquals("key_chain", server.devices.get(ADDRESS).fields.get("profile"));

		// Saving with an empty name is refused with an error on the name field.
		setup.findViewById(R.id.setup_gecko_save_gecko).performClick();
		assertNotNull(((EditText) setup.findViewById(R.id.setup_gecko_name)).getError());
		((EditText) setup.findViewById(R.id.setup_gecko_name)).setText("Studio remote");
		setup.findViewById(R.id.setup_gecko_save_gecko).performClick();
		open(HomeScreen.class);
		assertEquals("dslr_camera", server.devices.get(ADDRESS).fields.get("profile"));
		assertEquals("Studio remote", server.devices.get(ADDRESS).fields.get("name"));
		// After the save, the local store must agree with the server on both profile and name.
		BLEDeviceDataSource stored = BLEDeviceDataSource.getInstance(app);
		assertEquals("dslr_camera", stored.getBLEDevice(ADDRESS).getProfile());
		assertEquals("Studio remote", stored.getBLEDevice(ADDRESS).getUserName());

		tag.loseLink();
		// After the link is lost, the stored profile is expected to go back to key_chain.
		AndroidHost.waitFor(() -> stored.getBLEDevice(ADDRESS).getProfile().equals("key_chain"));
		tag.comeBack();
		AndroidHost.waitFor(() -> tag.isConnected());
		// No assertion follows the press and the trivial wait, so this part fails only if
		// something they run throws.
		tag.press(8);
		Tag.settle();
		AndroidHost.waitFor(() -> true);
	}

	@Test
	public void theNamingScreenOfATagThatIsNotStoredCloses() {
		ChangeGeckoName name = AndroidHost.show(ChangeGeckoName.class, new Intent().putExtra("address", ADDRESS));
		// A naming screen for an address with no stored device finishes right away.
		assertTrue(name.isFinishing());
	}

	@Test
	public void aTagOwnedByAnotherAccountIsRefused() throws Exception {
		server.addDevice(server.addAccount("Bob", "bob@example.com", "x"), ADDRESS, "Bob's", "key_chain", "1.2", "{}");
		AndroidHost.show(HomeScreen.class, new Intent()).findViewById(R.id.home_screen_add).performClick();
		open(SetupGeckoShakeGecko.class);
		SetupGeckoScanList list = open(SetupGeckoScanList.class);
		ListView devices = (ListView) list.findViewById(R.id.new_devices);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		AddDefaultGecko add = open(AddDefaultGecko.class);
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(add).contains(add.getString(R.string.device_already_registered)));
		// Adding Bob's tag ends in device_already_registered, and the device keeps Bob as its
		// owner.
		assertEquals(server.accounts.get("bob@example.com").id, server.devices.get(ADDRESS).ownerId);
	}

	@Test
	public void noTagFoundLetsTheUserScanAgain() {
		// The tag is out of reach before the scan, so the shake screen shows its scan-again
		// button. After comeBack, a tap on that button leads to the scan list.
		tag.loseLink();
		AndroidHost.show(HomeScreen.class, new Intent()).findViewById(R.id.home_screen_add).performClick();
		SetupGeckoShakeGecko shake = open(SetupGeckoShakeGecko.class);
		AndroidHost.waitFor(() -> shake.findViewById(R.id.shake_scan_again).getVisibility() == View.VISIBLE);
		tag.comeBack();
		shake.findViewById(R.id.shake_scan_again).performClick();
		open(SetupGeckoScanList.class);
	}
}

/*
 * Tests the firmware upgrade screen for a tag on 1.0 while the server offers 1.2. setUp signs in,
 * registers the device and opens HomeScreen. It then waits in order for the connection, for
 * version 1.2 to appear as latest in the device row, and for the tag's profile byte to read 1,
 * before calling Tag.settle. Tests then open Upgrade1 as Settings would. They check a full
 * upgrade, missing or truncated images, a link lost mid-transfer and no network.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;
import com.ixritro.gecko.host.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	private GeckoServer server;
	private Tag tag;

	@Before
	public void setUp() throws Exception {
		server = GeckoServer.start();
		AndroidHost.provideService();
		GeckoServer.Account ann = SignedIn.as(server, "Ann", "ann@example.com", "secret");
		// Firmware 1.0 here, unlike the KeyChain fixture's 1.2, so the server's 1.2 is newer and
		// an upgrade is offered.
		server.addDevice(ann, KeyChain.ADDRESS, "Keys", "key_chain", "1.0", KeyChain.settings(false));
		tag = Tag.advertise(KeyChain.ADDRESS);
		AndroidHost.show(HomeScreen.class, new Intent());
		AndroidHost.waitFor(() -> tag.isConnected());
		BLEDeviceDataSource db = BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication());
		AndroidHost.waitFor(() -> "1.2".equals(db.getBLEDevice(KeyChain.ADDRESS).getLatestFirmwareVersion()));
		// On connecting, the service puts the new tag's shipment profile back to the key chain.
		AndroidHost.waitFor(() -> tag.profile[0] == 1);
		Tag.settle();
	}

	/** Upgrade1 as Settings' upgrade opens it. */
	private Upgrade1 openUpgrade() {
		return AndroidHost.show(Upgrade1.class, new Intent().putExtra(IntentAction.EXTRA_ADDRESS, KeyChain.ADDRESS)
				.putExtra("OTASCREEN", 2).putExtra("profile", 1).putExtra("HomeScreen", false));
	}

	@Test
	public void upgradesTheTagAndRecordsTheNewVersionInItsOwnRow() {
		BLEDeviceDataSource db = BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication());
		// Renaming the row first shows that the upgrade changes only the firmware in the tag's own
		// row and keeps its name.
		Device renamed = db.getBLEDevice(KeyChain.ADDRESS);
		renamed.setUserName("House keys");
		db.updateBLDevice(renamed);
		Upgrade1 upgrade = openUpgrade();
		assertEquals(true, AndroidHost.visibleTexts(upgrade).toString().contains("1.2"));
		upgrade.findViewById(R.id.update_btn).performClick();
		// The upgrade ends by starting HomeScreen; after that, the tag, the server record and the
		// local row must all report 1.2.
		AddTagTest.next(HomeScreen.class);
		assertEquals("1.2", tag.firmware);
		assertEquals("1.2", server.devices.get(KeyChain.ADDRESS).fields.get("firmware_version"));
		assertEquals("1.2", db.getBLEDevice(KeyChain.ADDRESS).getFirmware());
		assertEquals("House keys", db.getBLEDevice(KeyChain.ADDRESS).getUserName());
	}

	private static boolean shows(Upgrade1 upgrade, int text) {
		return AndroidHost.visibleTexts(upgrade).contains(upgrade.getString(text));
	}

	@Test
	public void withoutTheFirmwareImagesTheUpgradeFails() {
		// With no images served, the screen shows upgrade_failed and the tag stays on 1.0.
		server.servesImages = false;
		Upgrade1 upgrade = openUpgrade();
		upgrade.findViewById(R.id.update_btn).performClick();
		AndroidHost.waitFor(() -> shows(upgrade, R.string.upgrade_failed));
		assertEquals("1.0", tag.firmware);
	}

	@Test
	public void anImageCutShortIsNotKeptAndTheUpgradeFails() {
		// A truncated image must be deleted rather than kept as 1.2_A.bin, and the tag stays on
		// 1.0.
		server.cutsImages = true;
		Upgrade1 upgrade = openUpgrade();
		upgrade.findViewById(R.id.update_btn).performClick();
		AndroidHost.waitFor(() -> shows(upgrade, R.string.upgrade_failed));
		assertEquals("1.0", tag.firmware);
		assertFalse(upgrade.getFileStreamPath("1.2_A.bin").exists());
	}

	@Test
	public void losingTheTagMidTransferEndsInFailure() {
		Upgrade1 upgrade = openUpgrade();
		upgrade.findViewById(R.id.update_btn).performClick();
		// The link is dropped only after more than three block writes, so the loss happens
		// mid-transfer.
		AndroidHost.waitFor(() -> tag.writesTo(GattInfo.OAD2_CHARACTERISTIC).size() > 3);
		tag.loseLink();
		// A block write still on its way when the link drops gets no answer: then the screen
		// says the tag is gone instead of failing at the next block.
		AndroidHost.waitFor(() -> shows(upgrade, R.string.upgrade_failed)
				|| shows(upgrade, R.string.gecko_disconnected));
		assertEquals("1.0", tag.firmware);
		// Neither the tag nor the server record moves past 1.0.
		assertEquals("1.0", server.devices.get(KeyChain.ADDRESS).fields.get("firmware_version"));
	}

	@Test
	public void offlineShowsTheNetworkDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a network, Upgrade1 shows the network dialog as soon as it opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		Upgrade1 upgrade = openUpgrade();
		assertEquals(upgrade.getString(R.string.internet_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

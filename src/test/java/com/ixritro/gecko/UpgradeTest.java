package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;
import com.ixritro.gecko.host.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	private GeckoServer server;
	private Tag tag;

	@Before
	public void setUp() throws Exception {
		server = GeckoServer.start();
		AndroidHost.provideService();
		GeckoServer.Account ann = SignedIn.as(server, "Ann", "ann@example.com", "secret");
		server.addDevice(ann, KeyChain.ADDRESS, "Keys", "key_chain", "1.0", KeyChain.settings(false));
		tag = Tag.advertise(KeyChain.ADDRESS);
		AndroidHost.show(HomeScreen.class, new Intent());
		AndroidHost.waitFor(() -> tag.isConnected());
	}

	/** Upgrade1 as Settings' upgrade opens it. */
	private Upgrade1 openUpgrade() {
		return AndroidHost.show(Upgrade1.class, new Intent().putExtra(IntentAction.EXTRA_ADDRESS, KeyChain.ADDRESS)
				.putExtra("OTASCREEN", 2).putExtra("profile", 1).putExtra("HomeScreen", false));
	}

	@Test
	public void upgradesTheTagAndRecordsTheNewVersionInItsOwnRow() {
		BLEDeviceDataSource db = BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication());
		Device renamed = db.getBLEDevice(KeyChain.ADDRESS);
		renamed.setUserName("House keys");
		db.updateBLDevice(renamed);
		Upgrade1 upgrade = openUpgrade();
		assertEquals(true, AndroidHost.visibleTexts(upgrade).toString().contains("1.2"));
		upgrade.findViewById(R.id.update_btn).performClick();
		AddTagTest.next(HomeScreen.class);
		assertEquals("1.2", tag.firmware);
		assertEquals("1.2", server.devices.get(KeyChain.ADDRESS).fields.get("firmware_version"));
		assertEquals("1.2", db.getBLEDevice(KeyChain.ADDRESS).getFirmware());
		assertEquals("House keys", db.getBLEDevice(KeyChain.ADDRESS).getUserName());
	}
}

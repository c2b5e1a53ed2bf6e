/*
 * Covers the lost-and-found flows around a stored tag. One test checks the receiver that copies
 * the server's lost list into the local database, and another checks a push whose found alert
 * clears a local lost report. Two more check the camera screen, whose shutter mode rewrites the
 * tag's profile only while the tag is connected. Each test first builds a KeyChain, so a server, a
 * signed-in user and an advertising tag exist. lost seeds a local lost report with fixed
 * coordinates 1.0, 2.0.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixritro.gecko.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LostFoundTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A second address that is not registered to the account; it appears only as an entry in the
	 * server's lost list.
	 */
	private static final String OTHER = "66:55:44:33:22:11";

	private static DeviceLostFound lost(String address) {
		DeviceLostFound report = new DeviceLostFound();
		report.setDeviceId(address);
		report.setLostLatitude(1.0);
		report.setLostLongitutde(2.0);
		return report;
	}

	@Test
	public void lostFoundReceiverMirrorsTheServersList() throws Exception {
		KeyChain keys = new KeyChain(false);
		BLEDeviceDataSource db = BLEDeviceDataSource.getInstance(app);
		// The local list starts with ADDRESS marked lost, while the server lists ADDRESS as found
		// and OTHER as lost. After the broadcast, the local list must gain OTHER and drop ADDRESS,
		// which checks both directions of the sync.
		db.addLostDevice(lost(KeyChain.ADDRESS));
		keys.server.lostReports.put(KeyChain.ADDRESS, new JSONObject().put("registration_id", KeyChain.ADDRESS)
				.put("status", "found").put("lost_lattitude", 1.0).put("lost_longitude", 2.0).put("lost_on", "today"));
		keys.server.lostReports.put(OTHER, new JSONObject().put("registration_id", OTHER)
				.put("status", "lost").put("lost_lattitude", 3.0).put("lost_longitude", 4.0).put("lost_on", "today"));
		app.sendBroadcast(new Intent(app, LostFoundReceiver.class));
		AndroidHost.waitFor(() -> db.checkDevicePresentInLostDeviceList(OTHER));
		AndroidHost.waitFor(() -> !db.checkDevicePresentInLostDeviceList(KeyChain.ADDRESS));
	}

	@Test
	public void foundPushShowsTheAlertAndForgetsTheLostReport() throws Exception {
		new KeyChain(false);
		BLEDeviceDataSource db = BLEDeviceDataSource.getInstance(app);
		Robolectric.buildActivity(HomeScreen.class).setup();
		// Waits until HomeScreen has synced the tag into the database, so the device row exists
		// before the push arrives.
		AndroidHost.waitFor(() -> db.getBLEDevice(KeyChain.ADDRESS) != null);
		db.addLostDevice(lost(KeyChain.ADDRESS));
		String data = new JSONObject().put("registration_id", KeyChain.ADDRESS).put("alert", "Your Keys were found")
				.put("lattitude", 48.1).put("longitude", 11.6).toString();
		// Mimics a push delivery: the payload is a JSON string under data, nested inside the JSON
		// string of the default extra, so it is encoded twice.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("default", new JSONObject().put("data", data).toString()));
		AndroidHost.waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			// Each poll pops one started intent, so starts with other reasons are drained until
			// the one with alert_reason 23 appears.
			return next != null && next.getIntExtra("alert_reason", 0) == 23;
		});
		assertFalse(db.checkDevicePresentInLostDeviceList(KeyChain.ADDRESS));
	}

	/** A camera tag, stored and in range; its home row opens ProfileCamera. */
	private static ProfileCamera openCameraFromHome(KeyChain keys) {
		// Setting the server's profile field before HomeScreen syncs makes the home row open
		// ProfileCamera, whose profile extra then reads 8.
		keys.server.devices.get(KeyChain.ADDRESS).fields.put("profile", "dslr_camera");
		keys.openHomeConnected().findViewById(R.id.image).performClick();
		Intent intent = AddTagTest.next(ProfileCamera.class);
		assertEquals(8, intent.getIntExtra("profile", 0));
		return Robolectric.buildActivity(ProfileCamera.class, intent).setup().get();
	}

	@Test
	public void cameraShutterModeWritesTheCameraProfileWhileConfiguring() throws Exception {
		KeyChain keys = new KeyChain(false);
		ProfileCamera camera = openCameraFromHome(keys);
		AndroidHost.waitFor(() -> true);
		camera.findViewById(R.id.profile_camera_mode).performClick();
		AndroidHost.waitFor(() -> {
			ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
			return started != null && started.requestCode == 1
					&& ConfiguringGeckoDialog.class.getName().equals(started.intent.getComponent().getClassName());
		});
		AndroidHost.waitFor(() -> "camera".equals(BLEDeviceDataSource.getInstance(app).getBLEDevice(KeyChain.ADDRESS).getProfile()));
		// After the mode change, the tag's first profile byte reads 14, and at least two writes
		// have reached the alert configuration characteristic.
		assertEquals(14, keys.tag.profile[0]);
		assertTrue(keys.tag.writesTo(GattInfo.GECKO_PROFILE_ALERT_CONFIGURATION).size() >= 2);
	}

	@Test
	public void cameraShutterModeWithTheTagAwayConfiguresNothing() throws Exception {
		KeyChain keys = new KeyChain(false);
		ProfileCamera camera = openCameraFromHome(keys);
		// Once the link is lost and the screen shows disconnected, the click must not start
		// ConfiguringGeckoDialog. The loop below drains every started-for-result intent and checks
		// that none of them is that dialog.
		keys.tag.loseLink();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(camera).contains(camera.getString(R.string.disconnected)));
		camera.findViewById(R.id.profile_camera_mode).performClick();
		AndroidHost.waitFor(() -> true);
		for (ShadowActivity.IntentForResult started; (started = shadowOf(camera).getNextStartedActivityForResult()) != null;)
			assertFalse(ConfiguringGeckoDialog.class.getName().equals(started.intent.getComponent().getClassName()));
	}
}

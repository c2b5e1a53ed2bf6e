/*
 * Robolectric tests of what a connected KeyChain tag triggers: button presses, link loss and
 * return, emergency presses, alerts for unknown tags and the boot receiver. A test opens home
 * connected and acts on keys.tag. It then waits for the result in the started activities, the
 * notification manager, the server's locations and sentEmails, or the local store. The phoneAlert
 * preference and the app's foreground state are set by hand before the event to choose which
 * outcome is expected.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixritro.gecko.host.AndroidHost;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The next alarm screen started for that reason; other screens started meanwhile pass. */
	private Intent nextAlert(int reason) {
		// Screens that are not the wanted alarm are taken off the queue while polling, so a home
		// screen or an alarm with another reason cannot block the wait.
		AndroidHost.waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedActivity();
			if (next != null && !isAlert(next, reason))
				shadowOf(app).getNextStartedActivity();
			return next != null && isAlert(next, reason);
		});
		return shadowOf(app).getNextStartedActivity();
	}

	private static boolean isAlert(Intent intent, int reason) {
		// getIntExtra defaults to 0, so an intent with no alert_reason never matches the nonzero
		// reasons these tests ask for.
		return AlertDevice.class.getName().equals(intent.getComponent().getClassName())
				&& intent.getIntExtra("alert_reason", 0) == reason;
	}

	private void phoneAlert(String value) {
		// commit writes at once, so the value is in place before the tag event that follows.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phoneAlert", value).commit();
	}

	/** As on current Android: the task list holds only the app's own task, its process runs behind. */
	private void sendAppToBackground() {
		ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
		own.topActivity = new ComponentName(app, HomeScreen.class);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, new String[] { app.getPackageName() });
		// The task list still shows HomeScreen on top. This importance, foreground service rather
		// than foreground, is what puts the app behind.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(own));
		shadowOf(am).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void buttonPressSoundsTheAlarmAndDismissStopsIt() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		keys.tag.press(1);
		Intent alert = nextAlert(30);
		AlertDevice screen = Robolectric.buildActivity(AlertDevice.class, alert).setup().get();
		// The first visible text of the alarm screen is expected to begin with the tag's name,
		// Keys.
		assertTrue(AndroidHost.visibleTexts(screen).get(0).startsWith("Keys"));
		screen.findViewById(R.id.dismiss).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void buttonPressInBackgroundPostsANotification() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		sendAppToBackground();
		keys.tag.press(1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidHost.waitFor(() -> shadowOf(notifications).getNotification(0) != null);
		// In the background, the press yields a notification whose content intent carries the
		// SHOW_NOTIFICATION action.
		assertEquals("com.ixritro.gecko.action.SHOW_NOTIFICATION",
				shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void linkLossWithPhoneAlertAlertsSendsLocationAndReturnClosesIt() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		phoneAlert("1");
		keys.tag.loseLink();
		Intent alert = nextAlert(11);
		// Two location records are expected; the test waits for the second, sent on link loss, and
		// reads its lattitude key as the server stores it.
		AndroidHost.waitFor(() -> keys.server.locations.get(KeyChain.ADDRESS).size() == 2);
		assertEquals(48.1, keys.server.locations.get(KeyChain.ADDRESS).get(1).getDouble("lattitude"), 0.001);
		AndroidHost.waitFor(() -> BLEDeviceDataSource.getInstance(app).getAllDeviceLocation(KeyChain.ADDRESS).size() == 2);

		ActivityController<AlertDevice> screen = Robolectric.buildActivity(AlertDevice.class, alert).setup();
		keys.tag.comeBack();
		Intent back = nextAlert(10);
		// Delivering the return alert to the open alarm screen as a new intent must close it.
		screen.newIntent(back);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void linkLossOfAPetTagWithLocationUpdateSendsTheLocation() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.server.devices.get(KeyChain.ADDRESS).fields.put("profile", "pet");
		// A pet profile with Location_Update on is expected to send the location on link loss,
		// with no phoneAlert set.
		keys.server.devices.get(KeyChain.ADDRESS).fields.put("settings", "{\"Location_Update\":{\"status\":\"true\"}}");
		keys.openHomeConnected();
		keys.tag.loseLink();
		AndroidHost.waitFor(() -> keys.server.locations.get(KeyChain.ADDRESS).size() == 2);
		assertEquals("pet", BLEDeviceDataSource.getInstance(app).getBLEDevice(KeyChain.ADDRESS).getProfile());
	}

	@Test
	public void linkLossWithPhoneAlertOffStaysQuiet() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		phoneAlert("0");
		keys.tag.loseLink();
		AndroidHost.waitFor(() -> keys.server.locations.get(KeyChain.ADDRESS).size() == 2);
		Intent next;
		// Drains every started activity; none may be an alarm for the link loss.
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			assertTrue(!isAlert(next, 11));
	}

	@Test
	public void emergencyPressWithEmergencyOnSendsTheEmailWithThePosition() throws Exception {
		// The true flag is the setup this test pairs with emergency on; the next test pairs the
		// false flag with emergency off.
		KeyChain keys = new KeyChain(true);
		keys.openHomeConnected();
		keys.tag.press(8);
		AndroidHost.waitFor(() -> !keys.server.sentEmails.isEmpty());
		Map<String, String> email = keys.server.sentEmails.get(0);
		assertEquals("help@example.com", email.get("recipient"));
		assertEquals("emergency_alert", email.get("email_type"));
		// Here the latitude travels as the string 48.1, unlike the number read from the location
		// record.
		assertEquals("48.1", email.get("latitude"));
	}

	@Test
	public void emergencyPressWithEmergencyOffSendsNoEmail() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		keys.tag.press(8);
		// Waiting for the press's alarm first gives the press time to be handled before the email
		// list is checked.
		nextAlert(30);
		assertTrue(keys.server.sentEmails.isEmpty());
	}

	@Test
	public void alertForAnUnknownTagIsIgnored() throws Exception {
		new KeyChain(false);
		// The broadcast goes straight to AlertReceiver, with an address that no stored tag has.
		app.sendBroadcast(new Intent(Alert.PHONE_ALERT_ACTION).setClass(app, AlertReceiver.class)
				.putExtra("device_address", "66:55:44:33:22:11").putExtra("alert_reason", 30));
		AndroidHost.waitFor(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bootStartsTheServiceForASignedInUserWithATag() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.openHomeConnected();
		AndroidHost.deliverStartedServices();
		// The receiver is called directly with a boot intent instead of through a broadcast.
		new BLEDeviceInitReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
	}
}

package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TagScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Intent next(Activity from, Class<?> screen) {
		AndroidHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** From a home row to the key chain's screen, then one of its screens. */
	private Intent fromProfileKey(KeyChain keys, int button, Class<?> screen) {
		HomeScreen home = keys.openHomeConnected();
		home.findViewById(R.id.image).performClick();
		ProfileKey hub = Robolectric.buildActivity(ProfileKey.class, next(home, ProfileKey.class)).setup().get();
		assertTrue(AndroidHost.visibleTexts(hub).contains("Keys"));
		assertTrue(AndroidHost.visibleTexts(hub).contains(hub.getString(R.string.connected)));
		hub.findViewById(button).performClick();
		Intent intent = next(hub, screen);
		assertEquals(KeyChain.ADDRESS, intent.getStringExtra(IntentAction.EXTRA_ADDRESS));
		assertEquals("Keys", intent.getStringExtra("GeckoName"));
		assertEquals(1, intent.getIntExtra("profile", 0));
		return intent;
	}

	@Test
	public void findMeShowsTheDistanceAndTheBuzzerBeeps() throws Exception {
		KeyChain keys = new KeyChain(false);
		Intent intent = fromProfileKey(keys, R.id.profile_find_me, FindMeScreen.class);
		FindMeScreen screen = Robolectric.buildActivity(FindMeScreen.class, intent).setup().get();
		keys.tag.rssi = -95;
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(screen).contains(screen.getString(R.string.you_are_far)));
		keys.tag.rssi = -60;
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(screen).contains(screen.getString(R.string.you_are_closer)));
		screen.findViewById(R.id.find_me_buzzer).performClick();
		AndroidHost.waitFor(() -> keys.tag.alertLevel == 2);
	}

	@Test
	public void locationMapMarksTheLastLocationAndTheHistory() throws Exception {
		KeyChain keys = new KeyChain(false);
		keys.server.addLocation(KeyChain.ADDRESS, 52.6, 13.5);
		Intent intent = fromProfileKey(keys, R.id.profile_location, LocationUpdate.class);
		LocationUpdate screen = Robolectric.buildActivity(LocationUpdate.class, intent).setup().get();
		GoogleMap map = ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
		AndroidHost.waitFor(() -> map.getCameraTarget() != null);
		assertEquals(52.6, map.getCameraTarget().latitude, 0.001);
		((Switch) screen.findViewById(R.id.location_history)).setChecked(true);
		AndroidHost.waitFor(() -> map.getMarkers().size() == 3);
	}
}

/*
 * Builds the shared fixture for tag tests: a running fake server with a signed-in account, one
 * registered key-chain device with a stored location, a tag advertising at the same address, and a
 * last-known GPS fix for the phone. The constructor sets these up in order, because the device
 * needs the account and the tag and phone location must exist before any screen opens.
 * openHomeConnected then drives HomeScreen until it shows the connected text.
 */
package com.ixritro.gecko;

import android.location.Location;
import android.location.LocationManager;

import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;
import com.ixritro.gecko.host.Tag;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A signed-in user whose key-chain tag is stored on the server and in range of the phone. */
class KeyChain {

	/**
	 * One address ties together the server's device row, its stored location and the advertised
	 * tag, and tests look each of them up by it.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	static String settings(boolean emergency) {
		// The value under key 8 is itself a JSON string, hence the doubled escapes; only its
		// status flag changes with the emergency argument.
		return "{\"1\":\"Find my phone\",\"4\":{\"status\":\"true\"},\"8\":\"{\\\"action\\\":\\\"Emergency Call\\\",\\\"status\\\":\\\""
				+ emergency + "\\\",\\\"email\\\":\\\"help@example.com\\\"}\"}";
	}

	final GeckoServer server;
	final GeckoServer.Account account;
	final Tag tag;

	KeyChain(boolean emergency) throws Exception {
		server = GeckoServer.start();
		AndroidHost.provideService();
		account = SignedIn.as(server, "Ann", "ann@example.com", "secret");
		server.addDevice(account, ADDRESS, "Keys", "key_chain", "1.2", settings(emergency));
		server.addLocation(ADDRESS, 52.5, 13.4);
		tag = Tag.advertise(ADDRESS);
		tag.firmware = "1.2";
		// The phone's fix at 48.1, 11.6 differs from the server's stored 52.5, 13.4, so tests can
		// tell which source a screen or report used.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.1);
		here.setLongitude(11.6);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Opens HomeScreen, which syncs the tag from the server; the service connects it. */
	HomeScreen openHomeConnected() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(home).contains(home.getString(R.string.connected)));
		return home;
	}
}

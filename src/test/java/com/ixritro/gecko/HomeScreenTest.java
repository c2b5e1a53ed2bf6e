package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
public class HomeScreenTest {

	static final String ADDRESS = "00:11:22:33:44:55";
	static final String KEY_SETTINGS = "{\"1\":\"Find my phone\",\"8\":\"{\\\"action\\\":\\\"Emergency Call\\\","
			+ "\\\"status\\\":\\\"false\\\",\\\"email\\\":\\\"help@example.com\\\"}\"}";

	private GeckoServer server;
	private SharedPreferences prefs;
	private Tag tag;

	@Before
	public void setUp() throws Exception {
		server = GeckoServer.start();
		AndroidHost.provideService();
		GeckoServer.Account ann = SignedIn.as(server, "Ann", "ann@example.com", "secret");
		server.addDevice(ann, ADDRESS, "Keys", "key_chain", "1.2", KEY_SETTINGS);
		server.addLocation(ADDRESS, 52.5, 13.4);
		tag = Tag.advertise(ADDRESS);
		tag.firmware = "1.2";
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void listsTheSyncedTagAndConnectsIt() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.my_device_list);
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(home).contains("Keys"));
		assertEquals(1, BLEDeviceDataSource.getInstance(home).getAllDeviceLocation(ADDRESS).size());
		AndroidHost.waitFor(() -> tag.isConnected());
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(home).contains(home.getString(R.string.connected)));
		AndroidHost.waitFor(() -> "1.2".equals(prefs.getString("FirmwareVersion", null)));
		assertTrue(list.getCount() == 1);
	}
}

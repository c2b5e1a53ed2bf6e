package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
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
			Intent peek = shadowOf(app).peekNextStartedActivity();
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
		AndroidHost.waitFor(() -> devices.getCount() == 1);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		open(AddDefaultGecko.class);
		ChangeGeckoName name = open(ChangeGeckoName.class);
		assertEquals("key_chain", server.devices.get(ADDRESS).fields.get("profile"));
		assertEquals(1, tag.profile[0]);
		((EditText) name.findViewById(R.id.gecko_name)).setText("Bag");
		name.findViewById(R.id.done).performClick();
		HomeScreen back = open(HomeScreen.class);
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(back).contains("Bag"));
		assertEquals("Bag", server.devices.get(ADDRESS).fields.get("name"));
		assertTrue(tag.isConnected());
	}
}

/*
 * Drives Login's email and social sign-in against the fake server and checks each outcome. A good
 * login stores the token, app id and user row and opens HomeScreen. A wrong password, a non-JSON
 * answer, a bad email, no network or a social account without an email all leave Login open. setUp
 * starts the server with one known account and the service before building Login, so every test
 * begins signed out. signIn fills both fields and clicks, and it is the single entry point for the
 * email path.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private GeckoServer server;
	private Login login;

	@Before
	public void setUp() throws Exception {
		server = GeckoServer.start();
		server.addAccount("Ann", "ann@example.com", "secret");
		AndroidHost.provideService();
		login = Robolectric.buildActivity(Login.class,
				new Intent().putExtra("fb_session", false)).setup().get();
	}

	private void signIn(String email, String password) {
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.user_sign_in).performClick();
	}

	@Test
	public void logsInRegistersTheAppAndOpensHome() {
		signIn("ann@example.com", "secret");
		// Sign-in runs asynchronously, so this waits until a start is queued; peek leaves the
		// intent in place for the assertion below to consume.
		AndroidHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeScreen.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(server.accounts.get("ann@example.com").token, prefs.getString("accessToken", null));
		// 0 is the default returned when no app id was stored, so a nonzero value proves that
		// registration wrote one.
		int appId = prefs.getInt("app_id", 0);
		assertNotEquals(0, appId);
		assertNotNull(BLEDeviceDataSource.getInstance(login).getUserWithUserId(prefs.getInt("id", 0)));
		// The server's list for the new app id fills asynchronously, after the screen change, so
		// it is awaited separately.
		AndroidHost.waitFor(() -> !server.apps.get(appId).isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		signIn("ann@example.com", "wrong");
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(login).contains("Invalid e-mail or password."));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anAnswerThatIsNotJsonClosesTheSpinner() {
		// With garbled set, the server answers with this non-JSON body, so the parse fails. The
		// test expects the progress dialog to close and the connection-failed text to show, with
		// no screen started.
		server.garbled = "<html>502 Bad Gateway</html>";
		signIn("ann@example.com", "secret");
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(login).contains(login.getString(R.string.internet_connection_failed)));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyOrMalformedEmailIsRefused() {
		// An empty email gets the enter_valid_email error, and one without an @ gets an error too.
		// Neither reaches the server, so no app is registered.
		signIn("", "secret");
		EditText email = (EditText) login.findViewById(R.id.login_email);
		assertEquals(login.getString(R.string.enter_valid_email), email.getError().toString());
		signIn("ann.example.com", "secret");
		assertNotNull(email.getError());
		assertTrue(server.apps.isEmpty());
	}

	@Test
	public void offlineShowsTheNetworkDialog() {
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Login shows the network dialog at once without sending any
		// request, so no wait is needed before the assertion.
		shadowOf(cm).setActiveNetworkInfo(null);
		signIn("ann@example.com", "secret");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.internet_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void facebookAccountWithEmailLogsIn() {
		// Request.setAccount sets the profile that the social sign-in returns. This one has an
		// email, so the server gains an account for it and HomeScreen opens.
		Request.setAccount(new GraphUser("Bob", "bob", "bob@example.com"));
		login.findViewById(R.id.signin_fb).performClick();
		AndroidHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(HomeScreen.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(server.accounts.get("bob@example.com"));
	}

	@Test
	public void facebookAccountWithoutEmailClosesTheSession() {
		// Without an email, the sign-in cannot go on: the social session is closed and no screen
		// is started.
		Request.setAccount(new GraphUser("Bob", "bob", null));
		login.findViewById(R.id.signin_fb).performClick();
		AndroidHost.waitFor(() -> Session.getActiveSession().isClosed());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}

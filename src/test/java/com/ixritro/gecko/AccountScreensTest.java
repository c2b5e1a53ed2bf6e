/*
 * Robolectric tests of the account screens against a GeckoServer started for each test. They cover
 * sign-up, refused sign-ups, forgotten password, profile edit, password change, logout and an
 * expired session. Each test drives the screens through their views and waits for asynchronous
 * results with AndroidHost.waitFor. It then checks the server's records, the default shared
 * preferences and the next activity started. Screens are chained by hand: the intent one screen
 * starts is read through its shadow and used to build the next.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixritro.gecko.host.AndroidHost;
import com.ixritro.gecko.host.GeckoServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * Started anew in setUp; tests read its accounts map, passwordResets list and apps map to see
	 * what the app sent.
	 */
	private GeckoServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = GeckoServer.start();
		AndroidHost.provideService();
		// The same default preferences the screens use, where the tests expect accessToken, app_id
		// and name to be written.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Peeks until an intent is queued before taking it, since the start can come after the click
	 * returns. Taking it removes it from the queue, so a later call sees the one after.
	 */
	private static String nextScreen(Activity activity) {
		AndroidHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Login's "create a new account" opens the sign-up screen and closes Login. */
	private Registration1 fillRegistration(String email, String confirmation) {
		ActivityController<Login> login = Robolectric.buildActivity(Login.class,
				new Intent().putExtra("fb_session", false)).setup();
		login.get().findViewById(R.id.create_new_account).performClick();
		// The intent Login starts is read back and used to build Registration1, so any extras
		// Login put on it reach the sign-up screen.
		Intent signUp = shadowOf(login.get()).getNextStartedActivity();
		// Login's lifecycle is run through to destroy before the sign-up screen is built, so only
		// Registration1 is live for the rest of the test.
		login.pause().stop().destroy();
		Registration1 screen = Robolectric.buildActivity(Registration1.class, signUp).setup().get();
		type(screen, R.id.registration_name, "Cleo");
		type(screen, R.id.registration_email_id, email);
		type(screen, R.id.registration_password, "pw1");
		type(screen, R.id.registration_confirm_password, confirmation);
		// Only the click happens here; callers check its outcome themselves. The mismatch check is
		// read right away, while server answers are waited for.
		screen.findViewById(R.id.user_register_register).performClick();
		return screen;
	}

	@Test
	public void signUpRegistersTheAppAndOpensHome() {
		Registration1 screen = fillRegistration("cleo@example.com", "pw1");
		// String.valueOf turns a null message into the text "null", so the wait keeps polling
		// instead of failing before the dialog has its message.
		AndroidHost.waitFor(() -> screen.getString(R.string.part_of_gecko_team).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(HomeScreen.class.getName(), nextScreen(screen));
		// The server account for the address must hold the typed password, and the stored
		// accessToken must equal that account's token.
		assertEquals("pw1", server.accounts.get("cleo@example.com").password);
		assertEquals(server.accounts.get("cleo@example.com").token, prefs.getString("accessToken", null));
		// The default of 0 makes a missing app_id fail this check.
		assertTrue(prefs.getInt("app_id", 0) != 0);
	}

	@Test
	public void signUpRefusesMismatchAndTakenEmail() {
		Registration1 screen = fillRegistration("cleo@example.com", "other");
		// A mismatched confirmation must stop the sign-up before any account is made; the check
		// runs right after the click with no wait.
		assertTrue(server.accounts.isEmpty());
		assertEquals("Does not match with password",
				((EditText) screen.findViewById(R.id.registration_confirm_password)).getError().toString());

		server.addAccount("Cleo", "cleo@example.com", "x");
		Registration1 taken = fillRegistration("cleo@example.com", "pw1");
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(taken).contains(taken.getString(R.string.email_already_taken)));
		// With the address already taken, no next screen may be started.
		assertNull(shadowOf(taken).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordKnownEmailGoesBackToLogin() {
		server.addAccount("Ann", "ann@example.com", "secret");
		ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		type(screen, R.id.forget_password_email, "ann@example.com");
		screen.findViewById(R.id.forget_password_button).performClick();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(screen).contains(screen.getString(R.string.please_check_the_email)));
		assertEquals(Login.class.getName(), nextScreen(screen));
		// The reset request must carry the typed address as its first entry.
		assertEquals("ann@example.com", server.passwordResets.get(0));
	}

	@Test
	public void forgotPasswordUnknownEmailSaysSo() {
		ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class).setup().get();
		type(screen, R.id.forget_password_email, "nobody@example.com");
		screen.findViewById(R.id.forget_password_button).performClick();
		AndroidHost.waitFor(() -> AndroidHost.visibleTexts(screen).contains(screen.getString(R.string.wrong_email)));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void profileEditShowsSaveAndUpdatesServerAndPrefs() {
		SignedIn.as(server, "Ann", "ann@example.com", "secret");
		UserProfile screen = Robolectric.buildActivity(UserProfile.class).setup().get();
		assertEquals("Ann", ((EditText) screen.findViewById(R.id.user_profile_name)).getText().toString());
		type(screen, R.id.user_profile_name, "Anna");
		// Changing the name is what makes the save button visible.
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.user_profile_save).getVisibility());
		screen.findViewById(R.id.user_profile_save).performClick();
		AndroidHost.waitFor(() -> "Anna".equals(prefs.getString("name", null)));
		assertEquals("Anna", server.accounts.get("ann@example.com").name);
	}

	@Test
	public void changePasswordLogsOutAndTheNewOneLogsIn() {
		SignedIn.as(server, "Ann", "ann@example.com", "secret");
		ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
		type(screen, R.id.change_pwd_password, "fresh");
		type(screen, R.id.change_pwd_confirm_password, "fresh");
		screen.findViewById(R.id.change_pwd_done).performClick();
		assertEquals(Login.class.getName(), nextScreen(screen));
		// The password change ends the session: Login opens and the stored accessToken is gone.
		assertNull(prefs.getString("accessToken", null));

		// A new Login, this time with fb_session true, proves the new password works against the
		// server.
		Login login = Robolectric.buildActivity(Login.class, new Intent().putExtra("fb_session", true)).setup().get();
		type(login, R.id.login_email, "ann@example.com");
		type(login, R.id.login_password, "fresh");
		login.findViewById(R.id.user_sign_in).performClick();
		assertEquals(HomeScreen.class.getName(), nextScreen(login));
	}

	@Test
	public void logoutUnregistersClearsDataAndOpensLogin() {
		GeckoServer.Account ann = SignedIn.as(server, "Ann", "ann@example.com", "secret");
		// A push id is put in the app list under key 99, so the logout's unregister shows as that
		// list emptying.
		server.apps.get(99).add("push-id");
		UserProfile screen = Robolectric.buildActivity(UserProfile.class).setup().get();
		screen.findViewById(R.id.user_profile_logout).performClick();
		assertEquals(Login.class.getName(), nextScreen(screen));
		assertTrue(server.apps.get(99).isEmpty());
		assertNull(prefs.getString("accessToken", null));
		// The local user row for the account's id must be deleted too.
		assertNull(BLEDeviceDataSource.getInstance(screen).getUserWithUserId(ann.id));
	}

	@Test
	public void expiredSessionShowsSessionExpiredAndLogsOut() {
		SignedIn.as(server, "Ann", "ann@example.com", "secret");
		// With the account's token changed on the server, the save is expected to end in the
		// session_expired dialog. That dialog's OK opens Login with the token cleared.
		server.accounts.get("ann@example.com").token = "expired";
		UserProfile screen = Robolectric.buildActivity(UserProfile.class).setup().get();
		type(screen, R.id.user_profile_name, "Anna");
		screen.findViewById(R.id.user_profile_save).performClick();
		AndroidHost.waitFor(() -> screen.getString(R.string.session_expired).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class.getName(), nextScreen(screen));
		assertNull(prefs.getString("accessToken", null));
	}
}

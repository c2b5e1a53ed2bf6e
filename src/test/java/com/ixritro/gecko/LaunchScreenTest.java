/*
 * Checks where LaunchScreen sends the user after its splash. With empty preferences it shows the
 * welcome pager, and its get-started button opens Login. A stored access token and app id send it
 * straight to HomeScreen instead. Each test advances the main looper by one second so the splash's
 * delayed step runs.
 */
package com.ixritro.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

	@Test
	public void newUserSeesWelcomePagerThenLogin() {
		ActivityController<LaunchScreen> controller = Robolectric.buildActivity(LaunchScreen.class).setup();
		LaunchScreen activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
		// Idling one second of main-looper time lets the delayed switch from splash to welcome
		// screen run; before that, the splash is the visible screen.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_screen).getVisibility());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());

		activity.findViewById(R.id.get_started).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// Login replaces the launch screen, so the launch activity finishes rather than staying on
		// the back stack.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loggedInUserGoesHome() {
		// A stored access token together with an app id is what makes LaunchScreen treat the user
		// as logged in and skip the welcome pager.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("accessToken", "token").putInt("app_id", 3).commit();
		LaunchScreen activity = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
	}
}

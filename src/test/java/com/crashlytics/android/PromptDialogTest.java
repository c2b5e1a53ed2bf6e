/*
 * Robolectric tests that construct p with a Crashlytics instance, the activity, a listener, five
 * texts and an aQ, call its run method, and inspect the dialog Robolectric recorded last. They
 * check the title, that the dialog cannot be cancelled, which buttons show for each pair of flags,
 * and that clicks reach the listener in click order.
 */
package com.crashlytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.crashlytics.android.internal.aQ;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Does the Crashlytics host's part: runs the crash-report prompt p on an activity. */
@RunWith(RobolectricTestRunner.class)
public class PromptDialogTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Collects the button ids the listener receives, in the order it receives them.
	 */
	private final List<Integer> pressed = new ArrayList<Integer>();
	private final X texts = new X("Crash report", "Send the report?", "Later", "Send", "Never");

	/**
	 * Each call builds a new p and runs it, so every call yields a new dialog; the two flags go to
	 * aQ as given.
	 */
	private AlertDialog show(boolean negative, boolean positive) {
		new p(new Crashlytics(), activity, pressed::add, texts, new aQ(negative, positive)).run();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsTheMessageAndEveryEnabledButtonReachesTheListener() {
		AlertDialog dialog = show(true, true);
		assertEquals("Crash report", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		// Each button is clicked on its own dialog, one click per dialog, so the list should end
		// up holding the three ids in this order.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		show(true, true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		show(true, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper tasks so that listener calls posted by the clicks have landed
		// before the list is compared.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_POSITIVE), pressed);
	}

	@Test
	public void optionsOffLeaveOnlyTheNeutralButton() {
		AlertDialog dialog = show(false, false);
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}
}

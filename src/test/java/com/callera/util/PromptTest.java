/*
 * Robolectric tests of the Prompt activity's address input. A valid address sent by the OK button
 * or by the keyboard's Done action comes back as the "email" extra. An empty or malformed address
 * leaves an error on the input and keeps the activity open. Cancel finishes with no result data.
 */
package com.callera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixritro.gecko.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {

	/**
	 * JUnit makes a new test instance for each method, so each test gets its own freshly set-up
	 * Prompt and input field.
	 */
	private final Prompt prompt = Robolectric.buildActivity(Prompt.class).setup().get();
	private final EditText input = (EditText) prompt.findViewById(R.id.dialogInpuit);

	@Test
	public void okAndDoneWithAValidAddressReturnIt() {
		input.setText("me@example.com");
		prompt.findViewById(R.id.ok).performClick();
		// The OK path is expected to report result code 3, not RESULT_OK.
		assertEquals(3, shadowOf(prompt).getResultCode());
		assertEquals("me@example.com", shadowOf(prompt).getResultIntent().getStringExtra("email"));

		// A second Prompt is built so that the Done action is checked on an activity the OK click
		// has not already answered.
		Prompt done = Robolectric.buildActivity(Prompt.class).setup().get();
		EditText field = (EditText) done.findViewById(R.id.dialogInpuit);
		field.setText("you@example.com");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("you@example.com", shadowOf(done).getResultIntent().getStringExtra("email"));
		assertTrue(done.isFinishing());
	}

	@Test
	public void emptyOrMalformedAddressIsRefused() {
		prompt.findViewById(R.id.ok).performClick();
		assertNotNull(input.getError());
		input.setText("not an address");
		prompt.findViewById(R.id.ok).performClick();
		assertNotNull(input.getError());
		assertFalse(prompt.isFinishing());
	}

	@Test
	public void cancelReturnsNothing() {
		prompt.findViewById(R.id.cancel).performClick();
		assertTrue(prompt.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
		assertNull(shadowOf(prompt).getResultIntent());
	}
}

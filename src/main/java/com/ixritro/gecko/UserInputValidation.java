/*
 * Each public check reads the field's current text and reduces it to one verdict. It hands that
 * verdict to check, which sets the field's error to the given string resource when the text is
 * refused. On acceptance check clears the error with null, and it returns the verdict so the
 * caller can branch on it.
 */
package com.ixritro.gecko;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of the text the user typed. A refused field gets an error text; an empty field is
 * always refused.
 */
public class UserInputValidation {

	public static boolean isEmailAddress(Context context, EditText field) {
		return check(context, field, Patterns.EMAIL_ADDRESS.matcher(text(field)).matches(),
				R.string.enter_valid_email);
	}

	public static boolean isEmergencyEmailAddress(Context context, EditText field) {
		return isEmailAddress(context, field);
	}

	public static boolean isPassword(Context context, EditText field) {
		return check(context, field, !TextUtils.isEmpty(text(field)), R.string.enter_valid_password);
	}

	public static boolean isUserName(Context context, EditText field) {
		return isName(context, field);
	}

	public static boolean isName(Context context, EditText field) {
		// Trimming first means a name of only spaces is refused. isPassword does not trim, so a
		// password made of spaces passes.
		return check(context, field, text(field).trim().length() > 0, R.string.enter_valid_name);
	}

	private static String text(EditText field) {
		return field.getText().toString();
	}

	private static boolean check(Context context, EditText field, boolean valid, int error) {
		field.setError(valid ? null : context.getString(error));
		return valid;
	}
}

/* Stand-in for Play Services' error dialog helper: a plain dialog naming the error code. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

	/**
	 * Never null here, unlike Play Services.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Location services error " + errorCode)
				.create();
	}
}

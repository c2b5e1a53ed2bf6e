/*
 * Stand-in for the Crashlytics crash-report library (a crash-report service that cannot be had
 * here): start does nothing; access$4800 is the dp-to-pixel helper that the prompt p calls.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	/**
	 * Does nothing here, while the real library starts crash reporting.
	 */
	public static void start(Context context) {
	}

	static int access$4800(Crashlytics crashlytics, float density, int dp) {
		return (int) (dp * density + 0.5f);
	}
}

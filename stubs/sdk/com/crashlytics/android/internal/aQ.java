/* Stand-in for Crashlytics' prompt options (see p): d shows the negative, f the positive button. */
package com.crashlytics.android.internal;

public class aQ {

	public final boolean d;
	public final boolean f;

	public aQ(boolean d, boolean f) {
		this.d = d;
		this.f = f;
	}
}

/* Stand-in for Crashlytics' prompt listener (see p): told which DialogInterface button was pressed. */
package com.crashlytics.android;

interface u {
	void a(int button);
}

/* Stand-in for Crashlytics' positive button listener of the prompt p: it tells p's listener. */
package com.crashlytics.android;

import android.content.DialogInterface;

class s implements DialogInterface.OnClickListener {

	private final p prompt;

	s(p prompt) {
		this.prompt = prompt;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		prompt.a.a(DialogInterface.BUTTON_POSITIVE);
	}
}

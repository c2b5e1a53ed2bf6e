/* Stand-in for Crashlytics' neutral button listener of the prompt p: it tells p's listener. */
package com.crashlytics.android;

import android.content.DialogInterface;

class q implements DialogInterface.OnClickListener {

	private final p prompt;

	q(p prompt) {
		this.prompt = prompt;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		prompt.a.a(DialogInterface.BUTTON_NEUTRAL);
	}
}

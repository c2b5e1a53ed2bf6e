package com.ixritro.gecko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * The no-network dialog: the message, a button (labelled with the second text) that opens the
 * phone's network settings, and Cancel.
 */
public class CustomAlertDialog {

	private final Context context;
	private final String message;
	private final String second;
	private AlertDialog dialog;

	public CustomAlertDialog(Context context, String message, String second) {
		this.context = context;
		this.message = message;
		this.second = second;
	}

	public void buildCustomAlertDialog() {
		dialog = new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(second, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}
}

/*
 * Shows a short toast centred horizontally near the bottom of the screen.
 */
package com.callera.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {
	
	public static void middleBottom(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		// The y offset of 300 pixels raises the toast above the bottom edge.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 300);
		toast.show();
	}
}

package com.callera.util;

public class LogUtils {
	
	/**
	 * Does nothing, so the message is never written anywhere.
	 */
	public static void d(String tag, String message) {
		// logging is disabled
	}

}

/*
 * Holds the logging tag and a flag that turns app debugging off.
 */
package com.ixritro.gecko;

public class Debug {

	/* The Logging Tag */
	public static final String LOG_TAG = "connovate";

	public static final boolean DEBUG_APP = false;
}

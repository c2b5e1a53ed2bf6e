/*
 * Callback type for a timer, reporting each tick with a count and a final timeout.
 */
package com.callera.util;

public abstract class CustomTimerCallback {
	protected abstract void onTick(int c);
	protected abstract void onTimeout();
}

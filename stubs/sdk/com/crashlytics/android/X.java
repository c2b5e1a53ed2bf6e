/* Stand-in for Crashlytics' prompt texts (see p): title, message and the three button labels. */
package com.crashlytics.android;

class X {

	private final String title;
	private final String message;
	private final String neutral;
	private final String positive;
	private final String negative;

	X(String title, String message, String neutral, String positive, String negative) {
		this.title = title;
		this.message = message;
		this.neutral = neutral;
		this.positive = positive;
		this.negative = negative;
	}

	String a() {
		return title;
	}

	String b() {
		return message;
	}

	String c() {
		return neutral;
	}

	String d() {
		return positive;
	}

	String e() {
		return negative;
	}
}

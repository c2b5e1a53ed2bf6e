/*
 * Stand-in for the Facebook SDK 3 "me" request: it answers the Facebook account that a caller set
 * with setAccount (none by default), on the main thread, as the SDK's callback does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static GraphUser account;

	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	/** Sets the account that the "me" request answers; null for none. */
	public static void setAccount(GraphUser user) {
		account = user;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	/**
	 * Unlike the SDK, makes no Graph API network call.
	 */
	public void executeAsync() {
		final GraphUser user = account;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(user, new Response());
			}
		});
	}
}

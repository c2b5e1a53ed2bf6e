/*
 * Stand-in for the Facebook SDK 3 session (a sign-in service that cannot be had here): it holds
 * only the members the app calls. Opening a session opens it with a made-up token, as if the user
 * had agreed; no network is used.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps one static active session and a list of status callbacks, which setState calls in turn on
 * the caller's thread. Unlike the Facebook SDK, openForRead skips the login screen and the OPENING
 * state and goes straight to OPENED with a random token, and restoreSession always gives null.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
	}

	public SessionState getState() {
		return state;
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null && !callbacks.contains(request.callback))
			callbacks.add(request.callback);
		accessToken = UUID.randomUUID().toString();
		setState(SessionState.OPENED);
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public void close() {
		if (!isClosed())
			setState(SessionState.CLOSED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, null);
	}
}

/*
 * Reproduces the state a finished login leaves, without driving the Login screen. It adds the
 * account on the server, writes the token, id, app id 99, name and email to the default
 * preferences, gives the server an empty app list under 99, and stores a matching user row in the
 * local database.
 */
package com.ixritro.gecko;

import android.preference.PreferenceManager;

import com.ixritro.gecko.host.GeckoServer;

import org.robolectric.RuntimeEnvironment;

/** A user signed in as Login leaves them: the prefs and the user row it writes. */
class SignedIn {

	static GeckoServer.Account as(GeckoServer server, String name, String email, String password) {
		GeckoServer.Account account = server.addAccount(name, email, password);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("accessToken", account.token).putInt("id", account.id).putInt("app_id", 99)
				.putString("name", name).putString("email", email).commit();
		server.apps.put(99, new java.util.ArrayList<String>());
		User user = new User();
		user.setUserId(account.id);
		user.setUserName(name);
		user.setEmail(email);
		user.setAccessToken(account.token);
		user.setAppId(99);
		BLEDeviceDataSource.getInstance(RuntimeEnvironment.getApplication()).updateOrInsertUser(user);
		return account;
	}
}

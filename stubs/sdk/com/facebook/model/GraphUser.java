/* Stand-in for the Facebook SDK 3 user object: a name, a user name and its fields as a map. */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's GraphUser is an interface.
 */
public class GraphUser {

	private final Map<String, Object> fields = new HashMap<String, Object>();

	public GraphUser(String name, String username, String email) {
		fields.put("name", name);
		fields.put("username", username);
		if (email != null)
			fields.put("email", email);
	}

	public String getName() {
		return (String) fields.get("name");
	}

	public String getUsername() {
		return (String) fields.get("username");
	}

	public Map<String, Object> asMap() {
		return fields;
	}
}

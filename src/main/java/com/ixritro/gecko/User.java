package com.ixritro.gecko;

/**
 * The signed-in user: the process keeps one instance, and the database keeps a row a user.
 */
public class User {

	private static User instance;

	private String userName;
	private String email;
	private String accessToken;
	private String password;
	private String confirmPassword;
	private int userId;
	private int appId;

	public static synchronized User getInstance() {
		if (instance == null)
			instance = new User();
		return instance;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}
}

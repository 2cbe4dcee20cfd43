package com.dorlatec.iitgo.rdesktop;

/**
 * The saved login of one computer: its user name and password.
 */
class LoginInfo {
	final String userName;
	final String password;

	LoginInfo(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	void fillWithLoginInfo(ScreenParams params) {
		params.userName = userName;
		params.password = password;
	}

	/**
	 * Clears the credentials, so that those of the previous computer are not reused.
	 */
	static void cleanLoginInfo(ScreenParams params) {
		params.userName = null;
		params.password = null;
	}
}

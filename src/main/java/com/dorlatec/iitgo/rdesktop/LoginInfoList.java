/*
 * Stores one user name and password per certificate id in a private preferences file, as two keys:
 * the id plus ".user" and the id plus ".password".
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved logins of the computers, keyed by the computer's certificate id, kept in the app's
 * preferences across restarts.
 */
class LoginInfoList {
	private static final String PREFS_NAME = "login_info";
	private static final String USER = ".user";
	private static final String PASSWORD = ".password";

	private final SharedPreferences prefs;

	LoginInfoList(Context ctx) {
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	LoginInfo findLoginInfo(String certificate) {
		// A login exists only if its password key does; a null id always finds nothing.
		if (certificate == null || !prefs.contains(certificate + PASSWORD)) {
			return null;
		}
		return new LoginInfo(prefs.getString(certificate + USER, null),
				prefs.getString(certificate + PASSWORD, null));
	}

	void saveLoginInfo(String certificate, ScreenParams params) {
		if (certificate == null) {
			return;
		}
		// commit writes synchronously, so the login is on disk when this returns; a null user name
		// or password removes that key instead.
		prefs.edit()
				.putString(certificate + USER, params.userName)
				.putString(certificate + PASSWORD, params.password)
				.commit();
	}

	void deleteLoginInfo(String certificate) {
		prefs.edit().remove(certificate + USER).remove(certificate + PASSWORD).commit();
	}
}

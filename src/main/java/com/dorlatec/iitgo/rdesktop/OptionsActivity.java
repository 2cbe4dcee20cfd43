/*
 * Shows the options screen built from the options XML and moves its values to and from the
 * session's Options object. The activity itself only sets up the screen, reports foreground and
 * background changes to the holder passed in its intent, and returns a refresh request or a
 * cancel. The static loadOptions and saveOptions copy between the default shared preferences and
 * Options. loadOptions also pushes a changed pixel format, monitor or sound setting to a connected
 * session.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorlatec.iitgo.R;

import java.io.IOException;

/**
 * The session's options. rdesktop reads them back through loadOptions(); the special keys and the
 * refresh come back as the activity's result.
 */
public class OptionsActivity extends PreferenceActivity {

	/**
	 * The class's hash code masked to 16 bits, so the request code is never negative and fits in 0
	 * to 65535.
	 */
	public static final int REQUEST_CODE = OptionsActivity.class.hashCode() & 0xffff;

	/** -1 when sound may not be switched on (a shared session), else 0. */
	public static int soundCheckboxEnabled = 0;

	/** The special keys, in the order rdesktop.onActivityResult knows them. */
	public static String[] specKeys = {"Ctrl+Alt+Del", "Alt+Tab", "Ctrl+Esc", "Alt+Esc", "Alt+Backspace"};

	public static SessionManager.WebLogin webLogin;

	private static final int FEATURE_SOUND = 0x20000;

	private RemoteAH activityHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
		activityHolder = (RemoteAH) getIntent().getParcelableExtra("com.dorlatec.activityHolder");
		Parcelable saveAccount = getIntent().getParcelableExtra("com.dorlatec.saveAccount");
		webLogin = saveAccount == null ? null : SessionManager.WebLogin.createFromAccountState(this, saveAccount);
		int features = getIntent().getIntExtra("com.dorlatec.featuresMask", 0);
		// Sound can be switched on only when no shared session has disabled it and the feature
		// mask from the intent has bit 0x20000 set.
		findPreference("sound").setEnabled(soundCheckboxEnabled != -1 && (features & FEATURE_SOUND) != 0);
		findPreference("refresh").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Refresh ends the screen at once, with an extra that the caller reads from the
				// result.
				setResult(RESULT_OK, new Intent().putExtra("com.dorlatec.iitgo.Refresh", true));
				finish();
				return true;
			}
		});
		// Back returns to the session; leaving the app from here is a cancel.
		setResult(RESULT_OK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (activityHolder != null) {
			try {
				// Reports through the remote holder that this screen is in front; a failed remote
				// call is only logged.
				activityHolder.setInBackground(false);
			} catch (RemoteException e) {
				Log.d(Config.TAG, "", e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (activityHolder != null) {
			try {
				activityHolder.setInBackground(true);
			} catch (RemoteException e) {
				Log.d(Config.TAG, "", e);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Replaces the OK result set in onCreate, so leaving the app by Home comes back as a
		// cancel.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Once per new viewer: the defaults of the options screen.
	 */
	public static void initOptions(rdesktop activity) {
		// With readAgain false, the XML defaults are applied only the first time, so later choices
		// are kept.
		PreferenceManager.setDefaultValues(activity, R.xml.options, false);
		soundCheckboxEnabled = 0;
	}

	/**
	 * Copies the stored options into the session's options and applies what changed.
	 */
	public static void loadOptions(final rdesktop activity) {
		final Options options = activity.options;
		if (options == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean sixteenBit = readIntPreference(prefs, "color_depth", 16) == 16;
		boolean jpeg = prefs.getBoolean("jpeg", options.useJpegCompression);
		// Computed before the fields below are overwritten, because it compares the stored choice
		// with the current ones; any stored depth other than 16 counts as 32-bit.
		boolean formatChanged = sixteenBit != options.sixteenBitColors || jpeg != options.useJpegCompression;
		options.eightBitColors = false;
		options.sixteenBitColors = sixteenBit;
		options.useJpegCompression = jpeg;
		options.slowSpeedBooster = prefs.getBoolean("slow_speed_booster", options.slowSpeedBooster);
		options.bestView = prefs.getBoolean("best_view", options.bestView);
		options.disconnectOnBackground = prefs.getBoolean("disconnect_on_background", options.disconnectOnBackground);
		options.hw_keyboard = prefs.getBoolean("hw_keyboard", options.hw_keyboard);
		options.shareDesktop = prefs.getBoolean("share_desktop", options.shareDesktop);
		options.hostCursorIsShowing = prefs.getBoolean("host_cursor", options.hostCursorIsShowing);
		final render vc = activity.vc;
		if (formatChanged && vc != null && vc.rfb != null) {
			// The format change is only stored in changeFormatAction under its lock, for code that
			// takes it later; it is not run here.
			synchronized (options.changeFormatSync) {
				options.changeFormatAction = new Runnable() {
					public void run() {
						try {
							vc.setPixelFormat();
						} catch (IOException e) {
							Log.w(Config.TAG, e);
						}
						vc.setEncodings();
					}
				};
			}
		}
		int monitor = readIntPreference(prefs, "monitor", 1);
		if (vc != null && vc.rfb != null && monitor != options.selectedMonitor) {
			options.setMonitor(vc, monitor);
		}
		// A disabled checkbox forces sound off even if it was stored on. The session is told only
		// when the value changed and a connection exists.
		boolean sound = prefs.getBoolean("sound", options.soundEnabled) && soundCheckboxEnabled != -1;
		if (sound != options.soundEnabled) {
			options.soundEnabled = sound;
			if (vc != null && vc.rfb != null) {
				options.enableSound(sound);
			}
		}
	}

	/**
	 * Stores the session's options.
	 */
	public static void saveOptions(rdesktop activity) {
		final Options options = activity.options;
		if (options == null) {
			return;
		}
		// color_depth is stored as the text "16" or "32", the form a list preference keeps, which
		// readIntPreference parses back.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("sound", options.soundEnabled)
				.putString("color_depth", options.sixteenBitColors ? "16" : "32")
				.putBoolean("jpeg", options.useJpegCompression)
				.putBoolean("slow_speed_booster", options.slowSpeedBooster)
				.putBoolean("best_view", options.bestView)
				.putBoolean("disconnect_on_background", options.disconnectOnBackground)
				.putBoolean("hw_keyboard", options.hw_keyboard)
				.putBoolean("share_desktop", options.shareDesktop)
				.putBoolean("host_cursor", options.hostCursorIsShowing)
				.commit();
	}

	/**
	 * An int preference that may be stored as an Integer or as a String (ListPreference).
	 */
	public static int readIntPreference(SharedPreferences prefs, String key, int defValue) {
		// getAll avoids the ClassCastException that getInt would throw on a text value. For
		// example, "32" gives 32, while "abc" or a missing key gives defValue.
		Object value = prefs.getAll().get(key);
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return defValue;
			}
		}
		return defValue;
	}
}

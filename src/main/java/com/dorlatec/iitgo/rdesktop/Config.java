/*
 * Holds app-wide switches; domobile makes ComputerState hide url and certificate and skip parsing,
 * and TAG, the log tag, is not assigned in this class.
 */
package com.dorlatec.iitgo.rdesktop;

public final class Config {

	public static final String projectScreensCreator = IITScreenCreator.class.getName();
	
	public static final int DEBUG = 0;

	public static final boolean soundSupported = true;
	public static final boolean cseEnabled = true;
	public static final boolean useBackgroundWhenTablet = true;
	public static final boolean UIPORT = false;
	public static final boolean PORT = false;
	public static final boolean URLJDK = true;
	public static final boolean useJapaneseMoreKbd = true;
	public static boolean useJapaneseKeybar = false;
	public static boolean domobile = false;
	public static String TAG;
	public static final boolean TEMP_9_5_SOUND_FIX = true;
}

package com.dorlatec.iitgo.rdesktop;

/**
 * Creates a set of screens for UIScreens. getCreator(className) makes the creator of that class
 * (the project's screens); getCreator(null) gives the creator of the common screens.
 */
class ScreenCreator {

	static ScreenCreator getCreator(String className) {
		if (className == null) {
			return new ScreenCreator();
		}
		try {
			return (ScreenCreator) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create screen creator " + className, e);
		}
	}

	/**
	 * Creates the common screens.
	 */
	void createScreens(final UIScreens ctx) {
	}
}

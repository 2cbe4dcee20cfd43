package com.dorlatec.iitgo.rdesktop;

public final class ThrowableCompat {

    /**
     * Calls Throwable.addSuppressed through reflection; does nothing where it is not available.
     */
	public static void addSuppressed(final Throwable t1, final Throwable t2) {
		try {
			// Any reflection failure is swallowed, leaving t1 unchanged.
			Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class).invoke(t1, t2);
		} catch (final Exception ex) {
		}
	}

}

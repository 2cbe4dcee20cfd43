package com.dorlatec.iitgo.rdesktop;

/**
 * Exception thrown by OpenGL utility classes.
 */
class GLException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public GLException(String message) {
        super(message);
    }
}

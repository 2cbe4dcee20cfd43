/*
 * IOException subtype that carries only a message.
 */
package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;

class AudioException extends IOException {
    public AudioException(String msg) {
        super(msg);
    }
}

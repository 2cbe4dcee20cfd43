/*
 * Callback taking a command id that may throw IOException.
 */
package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;

@FunctionalInterface
interface CommandConsumer {
    void accept(int idCommand) throws IOException;
}

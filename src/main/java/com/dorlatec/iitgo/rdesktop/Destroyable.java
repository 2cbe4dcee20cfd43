/*
 * Lets an object report whether it has been destroyed.
 */
package com.dorlatec.iitgo.rdesktop;

interface Destroyable {
    boolean isDestroyed();
}

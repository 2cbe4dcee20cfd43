/*
 * Marks groups that scale their own children, so scaleViewGroup skips recursing.
 */
package com.dorlatec.iitgo.rdesktop;

interface ScaledLayoutMarker {
}

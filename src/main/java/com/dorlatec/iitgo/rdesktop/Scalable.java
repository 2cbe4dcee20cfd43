/*
 * Implemented by views that scaleViewGroup hands its scale factor to.
 */
package com.dorlatec.iitgo.rdesktop;

interface Scalable {
	void scale(float factor);
}

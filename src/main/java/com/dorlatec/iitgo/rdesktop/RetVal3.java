/*
 * Callback interface that receives three result values, of separate types, in one call.
 */
package com.dorlatec.iitgo.rdesktop;

interface RetVal3<T1, T2, T3> {
	void setValues(T1 val1, T2 val2, T3 val3);
}

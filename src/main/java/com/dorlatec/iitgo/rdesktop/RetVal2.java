/*
 * Callback interface that receives two result values, of separate types, in one call.
 */
package com.dorlatec.iitgo.rdesktop;

interface RetVal2<T1, T2> {
	void setValues(T1 val1, T2 val2);
}

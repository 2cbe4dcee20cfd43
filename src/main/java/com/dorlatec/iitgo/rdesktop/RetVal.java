/*
 * Callback interface that receives one result value of type T.
 */
package com.dorlatec.iitgo.rdesktop;

interface RetVal<T>{
	void setValue(T value);
}

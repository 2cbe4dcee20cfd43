/*
 * Holds a single public int flag, m_locked, which starts at 1.
 */
package com.dorlatec.iitgo.util;

public class RDCOMMMutex {
	public int m_locked;
	
	public RDCOMMMutex() 
	{
		m_locked = 1;
	}
}

/*
 * Serializable date-time value with separate integer fields down to microseconds.
 */
package com.torbenix.p2p;

import java.io.Serializable;

public class OWSP_DateTime implements Serializable
{
	public int m_year;
	public int m_month;  
	public int m_day; 
	public int m_hour; 
	public int m_minute; 
	public int m_second; 
	public int m_microsecond; 
}

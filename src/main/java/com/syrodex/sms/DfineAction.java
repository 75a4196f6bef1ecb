/*
 * Holds a shared string constant named for TCP.
 */
package com.syrodex.sms;

public class DfineAction 
{
	public static final String TAG_TCP = "TCP";
}

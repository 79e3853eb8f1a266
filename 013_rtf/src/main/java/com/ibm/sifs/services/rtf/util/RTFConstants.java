/*
 * Holds fixed string values for table columns; the private constructor prevents instances.
 */
package com.ibm.sifs.services.rtf.util;

public class RTFConstants 
{
	public static final String COLUMN_VALUE_PARTY_STATUS = "deactivated";
	public static final String COLUMN_VALUE_REMOVED = "Removed";
	public static final String COLUMN_VALUE_EMPTY = "";
	
	private RTFConstants() 
	{
	}
}

/*
 * Gives one shared query manager whose SQL text comes from the rtfSQL resource bundle, loaded once
 * when the class is initialized.
 */
package com.ibm.sifs.services.rtf.util;

import com.ibm.sifs.services.common.util.SIDB2QueryManager;

import java.util.ResourceBundle;

public class RTFQueryManager extends SIDB2QueryManager
{
	private static RTFQueryManager SINGLE_INSTANCE = new RTFQueryManager();
	
	private RTFQueryManager() 
	{
		super(ResourceBundle.getBundle("com.ibm.sifs.services.rtf.util.rtfSQL"));		
	}
	
	public static RTFQueryManager getInstance() 
	{
		return SINGLE_INSTANCE;
	}
}

/*
 * Supplies one shared query manager whose SQL texts come from the ecommDISQL resource bundle,
 * loaded once at class initialisation; callers fetch queries by key.
 */
package com.ibm.sifs.service.util;

import com.ibm.sifs.services.common.util.SIDB2QueryManager;

import java.util.ResourceBundle;

public class EcommDIQueryManager extends SIDB2QueryManager {

	private static EcommDIQueryManager SINGLE_INSTANCE = new EcommDIQueryManager();
	
	private EcommDIQueryManager()
	{
		super(ResourceBundle.getBundle("com.ibm.sifs.service.util.ecommDISQL"));
	}
	
	public static EcommDIQueryManager getInstance()
	{
		return SINGLE_INSTANCE;
	}
}

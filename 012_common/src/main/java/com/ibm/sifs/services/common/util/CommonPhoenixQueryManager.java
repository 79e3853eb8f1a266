/*
 * Singleton that returns Phoenix SQL text by key from the siCommonPhoenixSQL resource bundle; if
 * the bundle is absent, class initialization fails.
 */
package com.ibm.sifs.services.common.util;

import java.util.ResourceBundle;

public class CommonPhoenixQueryManager extends QueryFileManager {

	private static CommonPhoenixQueryManager SINGLE_INSTANCE = new CommonPhoenixQueryManager();
	
		
	private CommonPhoenixQueryManager(){
		super(ResourceBundle.getBundle("com.ibm.sifs.services.util.siCommonPhoenixSQL")); 
	}
	
	public static CommonPhoenixQueryManager getInstance(){
		return SINGLE_INSTANCE;
	}
		
}

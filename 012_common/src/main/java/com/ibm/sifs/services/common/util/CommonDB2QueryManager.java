/*
 * Singleton that returns DB2 SQL text by key from the siCommonDB2SQL resource bundle, which is
 * loaded once when the class initializes.
 */
package com.ibm.sifs.services.common.util;

import java.util.ResourceBundle;

public class CommonDB2QueryManager extends QueryFileManager {

	private static CommonDB2QueryManager SINGLE_INSTANCE = new CommonDB2QueryManager();
	
		
	private CommonDB2QueryManager(){
		super(ResourceBundle.getBundle("com.ibm.sifs.services.util.siCommonDB2SQL")); 
	}
	
	public static CommonDB2QueryManager getInstance(){
		return SINGLE_INSTANCE;
	}
		
}

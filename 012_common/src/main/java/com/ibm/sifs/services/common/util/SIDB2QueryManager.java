/*
 * Returns query text looked up by key in a ResourceBundle that a subclass supplies at
 * construction; getQuery throws MissingResourceException when the key is absent.
 */
package com.ibm.sifs.services.common.util;

import java.util.ResourceBundle;

public abstract class SIDB2QueryManager {
	private ResourceBundle queriesPropertiesFile = null;
	
	protected SIDB2QueryManager(ResourceBundle queriesPropertiesFile){
		this.queriesPropertiesFile = queriesPropertiesFile;
	}
	
	public String getQuery(String key) {
		return queriesPropertiesFile.getString(key);
	}
}

/*
 * Base for the query managers: holds one resource bundle and returns the query string for a key,
 * throwing MissingResourceException when the key is absent.
 */
package com.ibm.sifs.services.common.util;

import java.util.ResourceBundle;

public abstract class QueryFileManager {
	private ResourceBundle queriesPropertiesFile = null;
	
	protected QueryFileManager(ResourceBundle queriesPropertiesFile){
		this.queriesPropertiesFile = queriesPropertiesFile;
	}
	
	public String getQuery(String key){
		return queriesPropertiesFile.getString(key);
	}
}

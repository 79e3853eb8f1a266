/*
 * Loads application settings once, when the class is first used. Defaults come from the
 * siJNDIConfiguration resource bundle, and then any JNDI entry with the same name replaces its
 * default. After that, every lookup only reads the resulting map, and the typed helpers convert
 * the text to Boolean or Integer. A JNDI entry whose name is missing from the bundle is never
 * read.
 */
package com.ibm.sifs.services.common.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SIJNDIManager {
	private static Logger LOG = Logger.getLogger(SIJNDIManager.class.getName());

	private static Map<String, String> PROPERTIES;

	static {
		// The bundle must load first, because its keys are the only names queried in JNDI.
		PROPERTIES = new Hashtable<>();
		//read default values configured in siJNDIConfiguration.properties files
        readResourceBundleintoMap();  
        //read JNDI variables configured in Liberty.
        readJNDIintoMap();
    }
	
	private SIJNDIManager() {
		// Making it Manager class by having private constructor
	}
	
	public static String getValue(String key){
		return PROPERTIES.get(key);
	}
	
	/**
	 * A missing key gives false, and any text other than true, in any letter case, also gives
	 * false.
	 */
	public static Boolean getBooleanValue(String key) {
		String valueStr = getValue(key);
		if (valueStr != null) {
			return Boolean.valueOf(valueStr);
		}
		return false;
	}
	
	/**
	 * A missing key gives null, and non-numeric text throws NumberFormatException.
	 */
	public static Integer getIntValue(String key) {
		String valueStr = getValue(key);
		if (valueStr != null) {
			return Integer.valueOf(valueStr);
		}
		return null;
	}
	
	private static void readResourceBundleintoMap() {
		ResourceBundle localizedConfigFile = null;
		try {
			localizedConfigFile = ResourceBundle.getBundle("com.ibm.sifs.services.util.siJNDIConfiguration");
		} catch (MissingResourceException e) {
			LOG.log(Level.SEVERE,"Configuration File com.ibm.sifs.services.util.siJNDIConfiguration is missing.");
			// This is thrown during static initialization, so it surfaces as
			// ExceptionInInitializerError and leaves the class unusable in this class loader.
			throw new RuntimeException("Configuration File com.ibm.sifs.services.util.siJNDIConfiguration is missing.", e);
		}
		if (localizedConfigFile != null) {
			Enumeration<String> enumeration = localizedConfigFile.getKeys();
			while(enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				PROPERTIES.put(key, (String) localizedConfigFile.getObject(key));
			}
		}	
	}
	
	private static void readJNDIintoMap() {
		Map<String, String> jndiMap = getJNDIVariables(PROPERTIES.keySet());
		if (jndiMap != null) {
			if (jndiMap.size() > 0) {
				PROPERTIES.putAll((jndiMap));	
			} else {
				LOG.log(Level.WARNING, "No JNDI variables are configured in Liberty. Application will use default values.");
			}
 		} else {
 			LOG.log(Level.SEVERE, "Error while loading JNDI properties from Liberty.");
 		}
	}

	private static Map<String, String> getJNDIVariables(Set<String> keySet) {
		try {
			Map<String, String> jndiProperties = new Hashtable<>();
			Context context = new InitialContext();
			String jndiValue = null;
			for (String key : keySet) {
				jndiValue = getlookupValue(context, key);
				// Hashtable rejects null values, so keys without a JNDI binding are skipped and
				// keep their bundle default.
				if (null != jndiValue) {
					jndiProperties.put(key, jndiValue);
				}
			}
			context.close();
			return jndiProperties;
		} catch (NamingException exception) {
			// A failure while creating or closing the context discards any values already found
			// and returns null, so every default stays in place.
			LOG.log(Level.SEVERE,"Error while loading JNDI properties into map.", exception);
			return null;
		}
	}

	private static String getlookupValue(Context context, String key) {
		String value = null;
		try {
			// A binding that is not a String, such as a boolean or number entry, is kept as its text.
			Object lookedUp = context.lookup(key);
			value = (lookedUp != null) ? String.valueOf(lookedUp) : null;
		} catch (NamingException e) {
			// A failed lookup is logged and yields null, so that key keeps its default while the
			// remaining keys are still looked up.
			LOG.log(Level.SEVERE, "The lookup failed for Naming:"+ key, e);
		}
		return value;
	}

	
}

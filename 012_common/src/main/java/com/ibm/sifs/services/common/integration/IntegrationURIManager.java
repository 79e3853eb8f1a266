/*
 * Builds a key-to-URI map once, when the class is initialized, from the uriConfiguration resource
 * bundle. Every value is prefixed with the RMS_SERVICES_HOST_PORT value from SIJNDIManager, and
 * getValue only reads that map.
 */
package com.ibm.sifs.services.common.integration;

import com.ibm.sifs.services.common.util.SIJNDIManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationURIManager {
	
	private static Logger LOG = Logger.getLogger(IntegrationURIManager.class.getName());
	private static Map<String,String>PROPERTIES = new Hashtable<String,String>();

	static {
		readResourceBundleintoMap();
	}
	
	private IntegrationURIManager() {
		
	}

	
	private static void readResourceBundleintoMap()
	{
		ResourceBundle configFile =null;
		// A missing bundle is logged and rethrown as a RuntimeException, which during static
		// initialization makes the class fail to load.
		try {
			configFile = ResourceBundle.getBundle("com.ibm.sifs.services.integration.uriConfiguration");
		}
		catch (MissingResourceException e) {
			LOG.log(Level.SEVERE, "Configuration File " + "com.ibm.sifs.services.integration.uriConfiguration" + " is missing.");
				throw new RuntimeException("Configuration File " + "com.ibm.sifs.services.integration.uriConfiguration" + " is missing.",e);
		}
		
		if(configFile != null)
		{
			String rmsHostAndPort = SIJNDIManager.getValue("RMS_SERVICES_HOST_PORT");
			Enumeration<String> enumeration = configFile.getKeys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				String value = (String) configFile.getObject(key);
				// This is plain concatenation, so host "h:9080" and value "/rules" give
				// "h:9080/rules"; the bundle values must supply any separator.
				value = rmsHostAndPort + value;
				PROPERTIES.put(key, value);
			}	
		}	
	}
	
	public static String getValue(String key)
	{
		// Returns null for a key that is not in the bundle.
		return PROPERTIES.get(key);
	}
	

}

package com.ibm.sifs.voice.services.util;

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

/**
 *
 * Utility to load the propertyFile property file and load them into the
 * PROPERTIES map. This class can then be used to get any variable from the
 * PROPERTIES map
 * 
 * This is configured to look for JNDI setting first, so that these will
 * override the default properies set in the propertyFile. If property is not
 * found as JNDI it will use the defaults
 * 
 */
public class SIFSCloud9AdaptorConfigurationManager {
	private static final String CLASS_NAME = SIFSCloud9AdaptorConfigurationManager.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Filled once by the static block below. Hashtable rejects null values, which is why JNDI
	 * results are null-checked before being put.
	 */
	private static Map<String, String> PROPERTIES = new Hashtable<String, String>();

	static {
		// Order matters: the bundle loads first and JNDI then overwrites the same keys. Only keys
		// already in the bundle are looked up in JNDI, so a setting that exists only in JNDI is
		// never read.
		readResourceBundleintoMap();
		readJNDIintoMap();

	}

	private SIFSCloud9AdaptorConfigurationManager() {

	}

	/**
	 * Get value from property map
	 * 
	 * @param key
	 * @return
	 */
	public static String getValue(String key) {
		// Returns null for a key absent from the bundle.
		return PROPERTIES.get(key);
	}

	/**
	 * Load all keys from property bundle and put into PROPERTIES map
	 */
	private static void readResourceBundleintoMap() {
		ResourceBundle localizedConfigFile = null;
		String key;
		try {
			localizedConfigFile = ResourceBundle
					.getBundle("com.ibm.sifs.voice.services.util.sifsCloud9AdaptorConfiguration");

		} catch (MissingResourceException e) {
			LOG.log(Level.SEVERE,
					"Configuration File com.ibm.sifs.voice.services.util.sifsCloud9AdaptorConfiguration is missing.");
			// Thrown from the static initializer, so the class fails to load and every later use
			// of it fails too.
			throw new RuntimeException(
					"Configuration File com.ibm.sifs.voice.services.util.sifsCloud9AdaptorConfiguration is missing.", e);
		}

		if (localizedConfigFile != null) {
			// put the key/value pairs from the property file into the PROPERTIES map
			Enumeration<String> enumeration = localizedConfigFile.getKeys();
			while (enumeration.hasMoreElements()) {
				key = enumeration.nextElement();
				// The cast assumes every bundle value is a String; any other object throws
				// ClassCastException.
				PROPERTIES.put(key, (String) localizedConfigFile.getObject(key));
			}
		}

	}

	private static void readJNDIintoMap() {
		// Null means the InitialContext could not be created. An empty map means no key resolved.
		Map<String, String> jndiMap = getJNDIVariables(PROPERTIES.keySet());
		if (jndiMap != null) {
			if (jndiMap.size() > 0) {
				PROPERTIES.putAll(jndiMap);
			} else {
				LOG.log(Level.WARNING, "No JNDI variables are configured in WAS. Application will use default values.");
			}
		} else {
			LOG.log(Level.SEVERE, "Error while loading JNDI properties from WAS.");
		}

	}

	/**
	 * Get the value for a key using the InitialContext and return the values as a
	 * Map
	 * 
	 * @param keySet
	 * @return
	 */
	private static Map<String, String> getJNDIVariables(final Set<String> keySet) {
		Map<String, String> jndiProperties = null;
		Context context = null;

		try {

			jndiProperties = new Hashtable<>();
			context = new InitialContext();

			String jndiValue = null;
			for (String key : keySet) {

				// A failed lookup for one key is logged and skipped and does not stop the
				// remaining keys.
				jndiValue = getlookupValue(context, key);
				if (null != jndiValue) {
					jndiProperties.put(key, jndiValue);
				}
			}
		} catch (NamingException exception) {
			LOG.log(Level.SEVERE, "Error while loading JNDI properties into map.", exception);
			return null;
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					LOG.log(Level.WARNING, "Error while closing JNDI context.", e);
				}
			}
		}
		return jndiProperties;
	}

	/**
	 * @param context
	 * @param key
	 * @return
	 */
	private static String getlookupValue(Context context, String key) {
		String value = null;
		try {
			// A bound object that is not a String, such as a boolean or number entry, is kept as
			// its text.
			Object lookedUp = context.lookup(key);
			value = (lookedUp != null) ? String.valueOf(lookedUp) : null;
		} catch (NamingException e) {
			LOG.log(Level.SEVERE, "The lookup failed for Naming:"+key, e);
		}
		return value;
	}

}

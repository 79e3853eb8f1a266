/*
 * Loads a comma-separated list of unsupported audio file extensions from a resource bundle into a
 * static set once, when the class is initialized, and answers whether a given extension is outside
 * that set.
 */
package com.ibm.sifs.voice.services.util;

import java.util.HashSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioExtensionUtility {
	
	
	private static final String CLASS_NAME = AudioExtensionUtility.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	private static final String PROPERTKEY = "unsupportedAudioFileExt";
	private static final String DELIMITTER = ",";
	private static HashSet<String> UNSUPPORTED_EXTENSIONS = new HashSet<String>();
	
	
	static  {
		
		readResourceBundleintoSet();
		
	}
	
	private AudioExtensionUtility() {
		
	}
	
	private static void readResourceBundleintoSet(){
		ResourceBundle localizedConfigarationFile;
		try {
			localizedConfigarationFile = ResourceBundle
					.getBundle("com.ibm.sifs.voice.services.util.unsupportedAudioFileExtension");
		} catch (MissingResourceException e) {
			
			LOG.log(Level.SEVERE,
					"Configuration File com.ibm.sifs.voice.services.util.unsupportedAudioFileExtension is missing.");
			
			// Thrown from the static initializer, so the class fails to initialize and any later
			// use of it raises an error.
			throw new RuntimeException("Configuration File com.ibm.sifs.voice.services.util.unsupportedAudioFileExtension is missing.", e);
		}

		if (localizedConfigarationFile != null) {
			// Entries are not trimmed or case-folded, so a value of "wma, aiff" stores "wma" and "
			// aiff", and "aiff" would still count as supported. If the key is absent, getObject
			// throws MissingResourceException, which is not caught here.
			String[] extensions = ((String) localizedConfigarationFile
					.getObject(PROPERTKEY)).split(DELIMITTER);
			for (String ex : extensions) {
				LOG.log(Level.FINE,"Unsupported file format= "+ ex);
                 UNSUPPORTED_EXTENSIONS.add(ex);
				}
		}

	}
	
	public static boolean hasAudioFileExtensionSupported(String extn){
		// Matching is exact and case-sensitive, so "WMA" passes when only "wma" is listed, and a
		// null extension is never in the set.
		if(UNSUPPORTED_EXTENSIONS.contains(extn)){
			return false;
		}
		return true;
	}

}

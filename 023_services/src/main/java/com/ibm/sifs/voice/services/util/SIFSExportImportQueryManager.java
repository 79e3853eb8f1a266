/*
 * Supplies one shared SIDB2QueryManager built from the sifsVoiceDataServiceSQL resource bundle.
 * The instance is created eagerly when the class loads, and getInstance always returns it.
 */
package com.ibm.sifs.voice.services.util;

import com.ibm.sifs.services.common.util.SIDB2QueryManager;

import java.util.ResourceBundle;

/*
 * This class provides the singleton instance for SIFSExportImportQueryManager.
 */
public class SIFSExportImportQueryManager extends SIDB2QueryManager {

	private static SIFSExportImportQueryManager SINGLE_INSTANCE = new SIFSExportImportQueryManager();

	private SIFSExportImportQueryManager() {
		super(ResourceBundle.getBundle("com.ibm.sifs.voice.services.util.sifsVoiceDataServiceSQL"));
	}

	public static SIFSExportImportQueryManager getInstance() {
		return SINGLE_INSTANCE;
	}
}

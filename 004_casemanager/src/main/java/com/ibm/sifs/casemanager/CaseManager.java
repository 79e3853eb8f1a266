package com.ibm.sifs.casemanager;

import java.util.Properties;

/**
 * Callers must handle both a false result and a thrown Exception.
 */
public interface CaseManager {
	
	/**
	 * Enrol a single case into the Case Manager.
	 */
	public boolean registerCase(String caseId, Properties caseData) throws Exception;

}

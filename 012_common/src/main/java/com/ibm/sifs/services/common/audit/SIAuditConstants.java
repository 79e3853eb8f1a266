/*
 * Holds the shared JSON key names, the audit route configuration and the thread pool that posts
 * audit records. The bundle and its key list load when the class is first used. The keys are the
 * regular expressions that SIAudit matches requests against.
 */
package com.ibm.sifs.services.common.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SIAuditConstants {

	private SIAuditConstants() {
		// Hide the constructor
	}
	
	/**
	 * Written as productId into every entry by SIAuditAction.getJSON.
	 */
	public static final int PRODUCT_ID_VALUE = 3;
	

	//Audit constants

	public static final String DB_ID = "db_id";
	public static final String PRODUCT_ID = "productId";
	public static final String LEVEL = "level";
	public static final String TYPE = "type";
	public static final String SUB_TYPE = "subtype";
	public static final String TIME = "time";
	public static final String DB_LOG_TIME = "db_log_timestamp";
	public static final String PAYLOAD = "payload";
	public static final String UID = "uid";

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"; //$NON-NLS-1$

	public static final int DEFAULT_NO_OF_THREADS = 20;

	// Load the properties file with the audit configuration data
	public static ResourceBundle AUDIT_PROPERTIES_FILE = ResourceBundle.getBundle("com.ibm.sifs.services.util.auditConfiguration");
	
	// Get list of keys from the audit configuration file
	public static ArrayList<String> AUDIT_PROPERTIES_KEYS = Collections.list(AUDIT_PROPERTIES_FILE.getKeys());
	
	/**
	 * Fixed pool of 20 threads shared by every audit post; extra records wait in the pool's queue
	 * rather than starting new threads.
	 */
	public static final ExecutorService SI_EXECUTOR_SERVICE = Executors.newFixedThreadPool(
			DEFAULT_NO_OF_THREADS, new ThreadFactory() {
				int counter = 0;

				// Synchronised so that two threads created at once never get the same number;
				// names run "Audit Thread No: 1", "Audit Thread No: 2", and so on.
				public synchronized Thread newThread(Runnable r) {
					counter++;
					return new Thread(r, "Audit Thread No: " + counter);
				}
			});

}

/*
 * Registers an alert as a case. It parses the alert JSON string, builds the case message with
 * AlertService, loads the URL, user name and decoded password from the given Properties into
 * AlertServiceConfig's static fields, and then publishes the case. Any path that doesn't end in a
 * successful publish throws, so true is the only value returned normally.
 */
package com.ibm.sifs.cm.actiance;

import com.ibm.sifs.actiance.service.AlertService;
import com.ibm.sifs.actiance.service.AlertServiceConfig;
import com.ibm.sifs.casemanager.CaseManager;

import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ActianceCaseManagerImpl implements CaseManager {

	private static final String CLASS_NAME = ActianceCaseManagerImpl.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	public static final String KEY_CASEMANAGER_URL = "CASEMANAGER_URL";

	public static final String KEY_CASEMANAGER_USER = "CASEMANAGER_USER";

	public static final String KEY_CASEMANAGER_PASSWORD = "CASEMANAGER_PASSWORD";

	/**
	 * A null or empty message, a null case message or a failed POST all end in the "Case not
	 * registered successfully" exception. Every exception is logged at SEVERE and rethrown.
	 */
	public boolean registerCase(String alertMessage, Properties properties) throws Exception {

		LOG.entering(CLASS_NAME, "Inside registerCase");

		boolean success = false;
		try {

			if (alertMessage != null && alertMessage.length() > 0) {

				JSONObject jsonObject = new JSONObject(alertMessage);
				if (jsonObject != null) {
					String caseMessage = AlertService.prepareAlertCaseMessage(jsonObject);

					LOG.log(Level.FINE, "Actiance Case to be registered " + caseMessage);

					if (caseMessage != null) {

						AlertServiceConfig config = new AlertServiceConfig();
						// The static configuration must be written before publishAlert runs,
						// because publishAlert reads only the static fields.
						AlertServiceConfig.setSERVICE_URL(properties.getProperty(KEY_CASEMANAGER_URL));
						AlertServiceConfig.setSERVICE_AUTH_USER_NAME(properties.getProperty(KEY_CASEMANAGER_USER));

						// The password property is stored Base64-encoded
						final String encodedPassword = properties.getProperty(KEY_CASEMANAGER_PASSWORD);
						// Invalid Base64 throws IllegalArgumentException, and a missing property
						// reaches decode as null and throws; either one is logged and rethrown.
						// The decoded bytes are read with the platform's default charset.
						final String password = new String(Base64.getDecoder().decode(encodedPassword));
						AlertServiceConfig.setSERVICE_AUTH_PASSWORD(password);

						success = AlertService.publishAlert(config, caseMessage);

					}
				}
			}
			if (!success) {
				throw new Exception("Case not registered successfully");
			}
		} catch (Exception e) {

			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw e;

		}
		return success;
	}

}

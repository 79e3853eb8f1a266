/*
 * Prepares and hands off alerts to a pluggable case manager. createCaseManagerJSON parses an alert
 * JSON and enriches it in place with the source description, each involved party's email and
 * phone, and, for each communication evidence, a reference id and UTC epoch timestamp. It then
 * returns the alert wrapped under alert. registerCase passes a JSON string to a CaseManager
 * implementation whose class name and properties file path come from JNDI. getEpochTime turns the
 * communication timestamp text into milliseconds. Neither public method calls the other.
 */
package com.ibm.sifs.services.util;

import com.ibm.sifs.casemanager.CaseManager;
import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.dao.AlertDBService;
import com.ibm.sifs.services.dao.PartyDBService;
import com.ibm.sifs.services.pojo.Communication;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIFSCaseManagerUtil {

	private static final String CLASS_NAME = SIFSCaseManagerUtil.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATETIME_FORMAT_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String POLICY_VALUE = "Usecase";
	private static final String POLICY_TYPE = "Alert";
	private static final String TEXT_PLAIN = "text/plain";
	private static final String PRIMARY = "primary";
	private static final String INITIATOR = "initiator";
	private static final String PARTICIPANT = "participant";
	private static final String PARTICIPANT_ID = "Participant_";
	private static final String INTERNAL = "internal";
	
	/**
	 * Returns the configured CaseManager's answer. It returns false if the JNDI lookup, reading
	 * the properties file, loading the class, or the call itself throws, because every exception
	 * is logged and absorbed here.
	 */
	public static boolean registerCase(Connection con, String json) throws Exception {
		LOG.entering(CLASS_NAME, "registerCase");
		try{
			LOG.log(Level.FINE, "Invoking Case Manager with JSON: " + json);
			String className = SIJNDIManager.getValue("CASEMANAGER_FULL_CLASSNAME");
			String propertiesFileName = SIJNDIManager.getValue("CASEMANAGER_PROP_LOC");
			Properties properties = new Properties();
			// try-with-resources closes the stream even when load fails. A missing file raises
			// FileNotFoundException, which ends in the false result.
			try (FileInputStream propertiesStream = new FileInputStream(new File(propertiesFileName))) {
				properties.load(propertiesStream);
			}
			// The case manager implementation is configured by class name
			CaseManager caseManager = (CaseManager)Class.forName(className).newInstance();
			return caseManager.registerCase(json, properties);
		}
		catch (Exception exceptionObj)
        {
            LOG.log(Level.SEVERE, "Error while preparing the case message", exceptionObj);
            return false;
        }
	}
	
	/**
	 * Converts text to epoch milliseconds, or returns null for null or empty input. For example,
	 * text ending in .500 takes the SSS pattern and adds 500 ms to the whole-second value.
	 */
	private static Long getEpochTime(String stringTime) throws ParseException{
		Long epochTime = null;
		String datePattern = null;
		if(stringTime != null && stringTime.length() > 0){
			// Any dot anywhere selects the millisecond pattern. Text that does not start in the
			// chosen pattern's shape throws ParseException.
			if(stringTime.contains(".")){
				datePattern = DATETIME_FORMAT_SSS;
			}else{
				datePattern = DATETIME_FORMAT;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
			// Without this, the parse would use the JVM's default zone and shift the result by
			// that zone's offset.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date parsedDate = sdf.parse(stringTime);
			epochTime = parsedDate.getTime();
		}
		return epochTime;
	}
	
	/**
	 * Enriches the alert object in place and returns a new JSON string holding only the alert key.
	 * Each enrichment step runs against the database.
	 */
	public static String createCaseManagerJSON(String inputJSON) throws Exception {
		LOG.entering(CLASS_NAME, "createCaseManagerJSON");
		JSONObject returnObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(inputJSON);
			JSONObject alertJSONObject = jsonObject.getJSONObject(DashboardConstants.ALERT);
			// The result is discarded. The call only requires alertid to exist and convert to
			// long; otherwise JSONException is raised and rethrown below.
			alertJSONObject.getLong(DashboardConstants.ALERT_ID);
			String source = alertJSONObject.getString(DashboardConstants.ALERT_SOURCE);
			String description = AlertDBService.getAlertSourceDescription(source);
			
			alertJSONObject.put(DashboardConstants.ALERT_SOURCE_DESCRIPTION, description);
			
			// optJSONArray gives null when the key is absent or not an array, so such alerts skip
			// party enrichment.
			JSONArray parties = alertJSONObject.optJSONArray(DashboardConstants.INVOLVED_PARTIES);
			if(parties != null && parties.length() > 0){
				for(int i = 0; i < parties.length(); i++){
					JSONObject partyObj = parties.getJSONObject(i);
					// Parties without partyid are left unchanged.
					if(partyObj.has(DashboardConstants.PARTY_ID)){
						long partyId = partyObj.getLong(DashboardConstants.PARTY_ID);
						// A connection is opened and closed for each party, and both contact
						// lookups share it.
						try (Connection connection = SIDB2Connection.getConnection()) {
							String email = PartyDBService.getPartyEmailContact(connection, partyId);
							partyObj.put(DashboardConstants.PARTY_EMAIL, email);
							String phone = PartyDBService.getPartyPhoneContact(connection, partyId);
							partyObj.put(DashboardConstants.PARTY_PHONE, phone);
						}
					}
				}
			}
			JSONArray evidences = alertJSONObject.optJSONArray(DashboardConstants.EVIDENCES);
			if(evidences != null && evidences.length() > 0){
				for(int i = 0; i < evidences.length(); i++){
					JSONObject evidencObj = (JSONObject)evidences.get(i);
					if(evidencObj.has(DashboardConstants.COMMID)){
						String commId = evidencObj.getString(DashboardConstants.COMMID);
						Communication comm = AlertDBService.getCommMappingDetails(commId);
						// Evidence with no communication mapping keeps its original fields.
						if(comm != null){
							evidencObj.put("referenceid", comm.getReferenceId());
							// The timestamp is parsed as UTC text, so its epoch value depends on
							// getEpochTime's patterns.
							evidencObj.put("timestamp", getEpochTime(comm.getCommunicationTimestamp().toString()));
						}
					}
				}
			}
			returnObject.put(DashboardConstants.ALERT, alertJSONObject);
		}catch(SQLException | SIException | JSONException | ParseException exceptionObj){
			LOG.log(Level.SEVERE, "Error while preparing the case message", exceptionObj);
			throw exceptionObj;
		}
		return returnObject.toString();
	}
	
}

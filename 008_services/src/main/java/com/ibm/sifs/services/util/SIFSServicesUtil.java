/*
 * Static helpers for the services layer: one builds an Alert from a JSON string that holds an
 * "alert" object, three check input strings against regex patterns from SIFSSolrConstants and
 * throw SIException on a mismatch, and two merge or de-duplicate JSONArray contents. The methods
 * share no state beyond the logger, so they can be called in any order.
 */
package com.ibm.sifs.services.util;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.pojo.Alert;
import com.ibm.sifs.solr.util.SIFSSolrConstants;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIFSServicesUtil {
	
	private static final String CLASS_NAME = SIFSServicesUtil.class.getName();
	
	private static final Logger LOG = Logger.getLogger(CLASS_NAME); 
	
	private SIFSServicesUtil(){
		
	}
	
	/**
	 * Reads the fields from the nested "alert" object. getLong and getDouble throw JSONException
	 * when alertid, alertsourceid, assignedtoid, alertscore or modelid is missing or not numeric,
	 * while type, status, startdate and enddate fall back to null when absent.
	 */
	public static Alert createAlertFromJSON(String jsonContent) throws IOException, ParseException{
		LOG.entering(CLASS_NAME, "createAlertFromJSON");
		JSONObject jsonObject = new JSONObject(jsonContent);
		JSONObject alertJSONObject = jsonObject.getJSONObject("alert");
		long alertId= alertJSONObject.getLong("alertid");
		String alertType=alertJSONObject.optString("type",null);
		long alertSourceId=alertJSONObject.getLong("alertsourceid");
		String alertStatus=alertJSONObject.optString("status",null);
		long assignedToPartyId=alertJSONObject.getLong("assignedtoid");
		double alertScore=alertJSONObject.getDouble("alertscore");
		Date alertStartDate=SIDBUtil.parseToDate(alertJSONObject.optString("startdate",null));
		Date alertEndDate=SIDBUtil.parseToDate(alertJSONObject.optString("enddate",null));
		long riskModelId=alertJSONObject.getLong("modelid");
		
		Alert alert = new Alert();
		alert.setAlertId(alertId);
		alert.setAlertType(alertType);
		alert.setAlertSourceId(alertSourceId);
		alert.setAlertStatus(alertStatus);
		alert.setAssignedToPartyId(assignedToPartyId);
		alert.setAlertScore(alertScore);
		alert.setAlertStartDate(alertStartDate);
		alert.setAlertEndDate(alertEndDate);
		alert.setRiskModelId(riskModelId);
		return alert;
	}
	
    /**
     * A null input passes without a check; any other value must match the whole pattern, because
     * matches() is used rather than find().
     */
    public static void validateToContainOnlyAlphaNumeric(String inputText) throws SIException{
    	if(inputText!=null)
    		if(!SIFSSolrConstants.REGEX_PATTERN_ONLY_ALPHA_NUMERIC.matcher(inputText).matches())
    			throw new SIException("Validation error. Value can have only alphanumeric characters.");
    }
    
    public static void validateNotToHaveSpecialCharacters(String inputText) throws SIException{
    	if(inputText!=null)
    		if(!SIFSSolrConstants.REGEX_PATTERN.matcher(inputText).matches())
    			throw new SIException("Validation error. Value can only have alphanumeric characters "
    					+ "or _|#&@.:,*!$= as special characters.");
    }
    
    /**
     * A null list passes, and so does any null entry, because the per-value check skips null; the
     * first entry that fails throws, and the rest are not checked.
     */
    public static void validateFilterValues(List<String> filterValueList) throws SIException{
    	if(filterValueList!=null){
    		for(String filterValue:filterValueList)
    			validateToContainOnlyAlphaNumeric(filterValue);
    	}
    }
    
    // Appends every element of targetArray to destinationArray
    public static void concatArray(JSONArray targetArray, JSONArray destinationArray){
    	// Each element is appended as its string form.
    	for(int i=0;i<targetArray.length();i++){
    		destinationArray.put(String.valueOf(targetArray.get(i))); 
    	}
    }
    
    // Returns the distinct string values of targetArray
    public static JSONArray getDistinctArray(JSONArray targetArray){
    	// The HashSet keeps one copy of each string, so ["a","b","a"] yields two entries; the
    	// output order follows the set's iteration, not the input order.
    	Set<String> set = new HashSet<String>();
    	for(int i=0;i<targetArray.length();i++){
    		set.add(targetArray.getString(i)); 
    	}
    	
    	JSONArray distinctArray = new JSONArray(set);
    	return distinctArray;
    }
}

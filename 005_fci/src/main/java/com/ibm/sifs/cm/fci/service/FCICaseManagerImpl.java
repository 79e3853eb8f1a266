/*
 * Turns an alert JSON message into an FCI assessment XML and posts it over REST. registerCase
 * first obtains a token through RestClientUtil, and only when one is returned builds the message
 * and posts it with that token. The builder maps the alert and its involved parties onto Person,
 * Event, Property, ResultData and ResultProperty objects, then hands them to AssessmentMessage for
 * serialization. The same people list feeds both ResultData and AssessmentMessage, which keeps the
 * party reference ids and the party result objects in step.
 */
package com.ibm.sifs.cm.fci.service;

import com.ibm.sifs.casemanager.CaseManager;
import com.ibm.sifs.cm.fci.pojo.AssessmentMessage;
import com.ibm.sifs.cm.fci.pojo.Event;
import com.ibm.sifs.cm.fci.pojo.Person;
import com.ibm.sifs.cm.fci.pojo.Property;
import com.ibm.sifs.cm.fci.pojo.ResultData;
import com.ibm.sifs.cm.fci.pojo.ResultProperty;
import com.ibm.sifs.cm.fci.util.RestClientUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCICaseManagerImpl implements CaseManager {
    private static final String CLASS_NAME = FCICaseManagerImpl.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Returns false without building or sending anything when no token is obtained, and true once
     * the post call returns; exceptions from parsing the alert propagate to the caller.
     */
    public boolean registerCase(String alertMsg, Properties props) throws Exception {
        final String methodName = "registerCase";
        LOG.entering(CLASS_NAME, methodName);
        LOG.log(Level.FINE, "FCI case to be registered for: " + alertMsg);
        String authCookieCache = RestClientUtil.getJWTToken(props);
        if (authCookieCache != null) {
            String postJson = getCaseRegistrationMessage(alertMsg, props);
            LOG.log(Level.FINE, "FCI case assessement message: " + postJson);
            RestClientUtil.postAssesmentMessage(postJson, props, authCookieCache);
            return true;
        } else {
            LOG.log(Level.SEVERE, "No Auth token created!!");
            return false;
        }
    }

    /**
     * The input must be a JSON object holding an "alert" object with alertid, type, timestamp (as
     * a string), alertscore and sourcedescription; a missing key throws JSONException.
     * involvedparties is optional, but each entry needs partyname, partyid and phone. email and
     * role may be absent.
     */
    private String getCaseRegistrationMessage(String alert, Properties props) throws JSONException, ParseException {
        final String methodName = "getCaseRegistrationMessage";
        // Holds the role of the party being read; each loop pass sets it again from that entry.
        String role = null;
        LOG.entering(CLASS_NAME, methodName);
        // Both settings are read without defaults, so a missing key leaves the system name or
        // context null, which later serializes as the text null.
        String remoteSysName = props.getProperty("fci_system_reference");
        String context = props.getProperty("fci_context");
        JSONObject alertObj = new JSONObject(alert);
        alertObj = alertObj.getJSONObject("alert");
        // Name of the primary party for the party_nm property; it stays empty when no party has
        // the role primary, and keeps the last one when several do.
        String partyNm = new String();
        List<Person> people = new ArrayList<Person>();
        JSONArray parties = alertObj.optJSONArray("involvedparties");
        if (parties != null && parties.length() > 0) {
            for (int i = 0; i < parties.length(); i++) {
                JSONObject partyObj = parties.getJSONObject(i);
                role = partyObj.optString("role", null);
                String partyName = partyObj.getString("partyname");
                long partyId = partyObj.getLong("partyid");
                // optString yields an empty string when email is absent, while getString for phone
                // throws when phone is missing.
                String email = partyObj.optString("email");
                String phone = partyObj.getString("phone");
                Person person = new Person();
                // The numeric party id serves as both registered number and remote key, so an id
                // of 42 gives "42" for each.
                person.setRegisteredNumber(Long.toString(partyId));
                person.setRemoteKey(Long.toString(partyId));
                person.setRemoteSystemName(remoteSysName);
                person.setIsIndividual(1);
                person.setLastName(getLastName(partyName));
                person.setFirstName(getFirstName(partyName));
                person.setGender("unknown");
                person.setEventRolesReference("001");
                person.setEmail(email);
                person.setPhone(phone);
                // Role matching ignores case, so Primary counts as primary; a missing or other
                // role makes the party a participant.
                if (role!= null && "primary".equalsIgnoreCase(role)) {
                    person.setEventRolesReferenceType("primary");
                	partyNm = partyName;
                } else {
                    person.setEventRolesReferenceType("participants");
                }
                people.add(person);
            }
        }
        
        long alertid = alertObj.getLong("alertid");
        String evtType = alertObj.getString("type");
        Event event = new Event();
        // The alert id is reused as event reference and remote key; the alert type becomes the
        // event name and the first property, while the event type is fixed as sifs_alert.
        event.setEventReference(Long.toString(alertid));
        event.setRemoteKey(Long.toString(alertid));
        event.setRemoteSystemName(remoteSysName);
        event.setType("sifs_alert");
        event.setName(evtType);
        // The converted time is used both as the event's start and as the message start timestamp.
        String time=formatter(((String) alertObj.get("timestamp")));
        event.setActualStart(time);
        List<Property> properties = new ArrayList<Property>();
        Property property = new Property();
        property.setType("event_type");
        property.setValue(evtType);
        property.setForm("string");
        properties.add(property);
        // assetclass and ticker are optional: each adds a property only when its key is present,
        // keeping the order event_type, asset_class, ticker.
        if(alertObj.has("assetclass")){
            property = new Property();
            property.setType("asset_class");
            property.setValue(alertObj.getString("assetclass"));
            property.setForm("string");
            properties.add(property);
        }
        if(alertObj.has("ticker")){
            property = new Property();
            property.setType("ticker");
            property.setValue(alertObj.getString("ticker"));
            property.setForm("string");
            properties.add(property);
        }
        event.setProperties(properties);
        
        ResultData resultData = new ResultData();
        // the alert score is scaled by 1000 for FCI
        double out = 0.0;
        // Only Integer, Long and Double values are scaled. 0.75 gives "750.0" and a whole 3 gives
        // "3000.0"; any other value type leaves the score at "0.0".
        Object num = alertObj.get("alertscore");
        if (num instanceof Long || num instanceof Integer) {
            out = ((Number) num).doubleValue() * 1000;
        } else if (num instanceof Double) {
            out = ((Double) num).doubleValue() * 1000;
        }
        resultData.setScore(Double.toString(out));
        resultData.setContext(context);
        resultData.setParties(people);
        
        List<ResultProperty> resultProperties = new ArrayList<ResultProperty>();
        ResultProperty resultProperty = new ResultProperty();
        resultProperty.setPropertyType("cf.caseprop.party_nm");
        resultProperty.setPropertyValue(partyNm);
        resultProperties.add(resultProperty);
        resultProperty = new ResultProperty();
        resultProperty.setPropertyType("cf.caseprop.reason");
        resultProperty.setComplex(true);
        // JSONObject.quote wraps the type in double quotes and escapes the characters JSON
        // requires, so a type containing a quote still yields a valid JSON array.
        resultProperty.setPropertyValue("[{\"name\":\"CFFOLIO.REASON_ALERTED_TYPE\",\"stereotype\":\"custom\", \"values\":["+JSONObject.quote(evtType)+"]}]");
        resultProperties.add(resultProperty);
        resultProperty = new ResultProperty();
        resultProperty.setPropertyType("cf.caseprop.source");
        resultProperty.setPropertyValue(alertObj.getString("sourcedescription"));
        resultProperties.add(resultProperty);
        // emp_inv is 1 when at least one party was read and 0 otherwise.
        if(people != null && !people.isEmpty()) {
            resultProperty = new ResultProperty();
            resultProperty.setPropertyType("cf.caseprop.emp_inv");
            resultProperty.setPropertyValue("1");
            resultProperties.add(resultProperty);            
        }else {
            resultProperty = new ResultProperty();
            resultProperty.setPropertyType("cf.caseprop.emp_inv");
            resultProperty.setPropertyValue("0");
            resultProperties.add(resultProperty);
        }
        resultProperty = new ResultProperty();
        resultProperty.setPropertyType("systemKey");
        // An alert id of 42 gives the system key "42-SI".
        resultProperty.setPropertyValue(Long.toString(alertid)+"-SI");
        resultProperties.add(resultProperty);
        resultProperty = new ResultProperty();
        resultProperty.setPropertyType("ExternalAlertId");
        resultProperty.setPropertyValue(Long.toString(alertid));
        resultProperties.add(resultProperty);
        resultProperty = new ResultProperty();
        resultProperty.setPropertyType("caseSearchFlag");
        resultProperty.setPropertyValue("search");
        resultProperties.add(resultProperty);
        resultData.setResultProperties(resultProperties);
        
        // The end timestamp is left unset, so AssessmentMessage omits its endTimeStamp element.
        AssessmentMessage fciMessage = new AssessmentMessage();
        fciMessage.setRemoteSystemRef(remoteSysName);
        fciMessage.setStartTimeStamp(time);
        fciMessage.setResultData(resultData);
        fciMessage.setEvent(event);
        // Passing the same list given to ResultData keeps the count of resultObjects references
        // equal to the count of party result objects.
        fciMessage.setParties(people);
        return fciMessage.toXML();
    }
    
    // converts an alert timestamp (MM/dd/yyyy HH:mm:ss) to the FCI format (yyyy-MM-dd'T'HH:mm:ss)
    private static String formatter(String strDateTime) throws ParseException {
        
        // Both formats are built afresh on each call, so the SimpleDateFormat instances are never
        // shared between threads.
        ThreadLocal<DateFormat> sifsDF = new ThreadLocal<DateFormat>() { 
            @Override
            protected DateFormat initialValue() { 
               return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); 
           } 
        }; 
        ThreadLocal<DateFormat> fciDF = new ThreadLocal<DateFormat>() { 
            @Override
            protected DateFormat initialValue() { 
               return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
           } 
        }; 
  
        String date = null;
        // A null input returns null; text whose start does not match the pattern throws
        // ParseException.
        if( strDateTime!=null )
            date = fciDF.get().format(sifsDF.get().parse(strDateTime));
        return date;
    }
    
    /**
     * Returns the text before the first space: "First Middle Last" gives "First".
     */
    private static String getFirstName(String asName) {
		String [] tokens = asName.split(" ");
		return tokens[0];
	}
	
	/**
	 * Returns the last space-separated token in upper case: "First Middle Last" gives "LAST", so
	 * middle names are dropped.
	 */
	private static String getLastName(String asName) {
		String [] tokens = asName.split(" ");
		return tokens[tokens.length-1].toUpperCase();
	}
}

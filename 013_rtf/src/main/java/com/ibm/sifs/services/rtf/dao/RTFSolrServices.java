/*
 * Blanks out one party's personal details in Solr documents of three doc types: the party document
 * itself, communications that name the party as initiator or participant, and alerts that list the
 * party as a trader. The comm and alert paths first run a select query against SOLR_URL_STRING to
 * find matching documents. For each one found, they build an atomic-update JSON of the form
 * {"add":{"doc":{id, field:{"set":value}}}} and send it through a new SolrService bound to
 * SOLR_PROXY_URL. Each document is sent in its own update, so an exception partway through a loop
 * leaves earlier documents already changed.
 */
package com.ibm.sifs.services.rtf.dao;

import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.services.rtf.pojo.Party;
import com.ibm.sifs.solr.SolrService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; the only state is the constant field names and the two
 * server URLs below.
 */
public class RTFSolrServices {
	
	private static final String CLASS_NAME = RTFSolrServices.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	/**
	 * Keys of Solr's JSON update command: "add" wraps a "doc", and "set" replaces a field's value
	 * under atomic update, so fields not named in the doc keep their stored values.
	 */
	private static final String SOLR_DOC = "doc";
	private static final String SOLR_ACTION_ADD = "add";
	private static final String SOLR_ACTION_SET = "set";

	/**
	 * Solr field names that are read in query results and written in updates; they must match the
	 * index schema.
	 */
	private static final String ID = "id";
	private static final String ROLE = "role";
	private static final String CITY = "city";
	private static final String NAME = "name";
	private static final String STATE = "state";
	private static final String COMMINITIATORNAME = "comminitiatorname";
	private static final String COMMINITIATORCONTACT = "comminitiatorcontact";
	private static final String COMMPARTICIPANTSNAME = "commparticipantsname";
	private static final String COMMPARTICIPANTSCONTACT = "commparticipantscontact";	
	private static final String TRADERNAMES = "tradernames";
	private static final String EMPLOYEEID = "employeeid";
	/**
	 * Both values are read once, when the class initializes. Updates go to the proxy URL and
	 * select queries go to the server URL.
	 */
	private static final String SOLR_PROXY_URL = SIJNDIManager.getValue("SOLR_PROXY_URL");
	private static final String SOLR_URL_STRING = SIJNDIManager.getValue("SOLR_SERVER_URL");
	
	/**
	 * Overwrites the party document's role, city, state and employeeid with "" and its name with
	 * "Removed", in one atomic update.
	 */
	public static void removeEmployeeDetailsForDocTypeParty(long partyId) throws Exception {
		
		// construct json object for solr update
    	JSONObject solrActionJSON = new JSONObject();
    	JSONObject docJSON = new JSONObject();
    	JSONObject solrJSON = new JSONObject();
    	JSONObject roleTags = new JSONObject();
    	roleTags.put(SOLR_ACTION_SET, "");
    	JSONObject cityTags = new JSONObject();
    	cityTags.put(SOLR_ACTION_SET, "");
    	JSONObject nameTags = new JSONObject();
    	nameTags.put(SOLR_ACTION_SET, "Removed");
    	JSONObject stateTags = new JSONObject();
    	stateTags.put(SOLR_ACTION_SET, "");
    	JSONObject employeeidTags = new JSONObject();
    	employeeidTags.put(SOLR_ACTION_SET, "");
    	solrJSON.put(ROLE, roleTags);
    	solrJSON.put(CITY, cityTags);
    	solrJSON.put(NAME, nameTags);
    	solrJSON.put(STATE, stateTags);
    	solrJSON.put(EMPLOYEEID, employeeidTags);
    	
    	// Party documents are keyed by "party_" plus the numeric id, e.g. partyId 42 gives
    	// "party_42".
    	solrJSON.put(ID, "party_"+partyId);
    	docJSON.put(SOLR_DOC, solrJSON);
    	solrActionJSON.put(SOLR_ACTION_ADD, docJSON);
    	LOG.log(Level.FINE,"solr JSON for update party details: "+solrActionJSON);
    	
    	// update the party details in Solr
    	SolrService solrService = new SolrService(SOLR_PROXY_URL);
    	solrService.indexDocument(solrActionJSON.toString());
    	LOG.log(Level.FINE,"update SOLR party details completed");
	}
	
	/**
	 * Marks every communication whose comminitiatorid equals the party id: its initiator name
	 * becomes "Removed" and its contact becomes "". This happens without comparing them to the
	 * party's names, since the query already proves the party is the initiator.
	 */
	private static void removeInitiatorDetailsForDocTypeComm(Party partyObject) throws Exception {
		
		long partyId = partyObject.getPartyId();
		
		// query Solr to fetch the initiator name and contact 
		String solrSearchStringForInitiator = "wt=json&rows=10000000&fl=id,comminitiatorname,comminitiatorcontact&q=doctype:comm AND comminitiatorid:"+partyId;
		JSONObject solrResponse = null;
		// rows=10000000 caps how many matches come back, and fl limits each doc to the listed
		// fields. Only id is used below.
		solrResponse = searchInSecuredSolr(SOLR_URL_STRING, solrSearchStringForInitiator);
		if(solrResponse!=null) {
			// In org.json, get throws when "response" or "docs" is absent rather than returning
			// null, so a malformed reply ends the method with an exception.
			JSONObject response = (JSONObject) solrResponse.get("response");
			JSONArray docs = (JSONArray) response.get("docs");
			if(docs!=null && docs.length()>0) {
	    		for(int i=0;i<docs.length();i++) {
	    			JSONObject commJSON = (JSONObject) docs.get(i);
	    			String commId = commJSON.getString(ID);
	    			LOG.log(Level.FINE,"communication id where partyId "+partyId+" is the initiator: "+commId);
	    			// The id is read again here; it equals commId from the line above.
	    			updateCommInitiatorsInSolr(commJSON.getString(ID));
	    			LOG.log(Level.FINE,"initiator details updated for communication "+commId);
	    		}
	    	}
		}
		
	}

	/**
	 * Participants are stored as parallel multi-valued name and contact fields. Each entry is
	 * replaced only when it matches the party, so other participants stay in place and in the same
	 * order.
	 */
	private static void removeParticipantsDetailsForDocTypeComm(Party partyObject) throws Exception {
		
		long partyId = partyObject.getPartyId();
		HashSet<String> partyNameSet = partyObject.getPartyName();
		HashSet<String> partyContactPointSet = partyObject.getContactPoint();
		
		// query Solr to fetch the participants name and contact 
		String solrSearchStringForParticipants = "wt=json&rows=10000000&fl=id,commparticipantsname,commparticipantscontact&q=doctype:comm AND commparticipantsid:"+partyId;
		JSONObject solrResponse = null;
		// Finds communications whose commparticipantsid holds the party id, returning their
		// participant names and contacts.
		solrResponse = searchInSecuredSolr(SOLR_URL_STRING, solrSearchStringForParticipants);
		if(solrResponse!=null) {
			JSONObject response = (JSONObject) solrResponse.get("response");
			JSONArray docs = (JSONArray) response.get("docs");
			if(docs!=null && docs.length()>0) {
	    		for(int j=0;j<docs.length();j++) {
	    			JSONObject commJSON = (JSONObject) docs.get(j);
	    			String commId = commJSON.getString(ID);
	    			LOG.log(Level.FINE,"communication id where partyId "+partyId+" is the paticipants: "+commId);
	    			// adding name as Removed for the party to be removed
	    			JSONArray commParticipantsNameList = commJSON.getJSONArray(COMMPARTICIPANTSNAME);
	    			// getJSONArray throws if a matched doc lacks commparticipantsname or holds it
	    			// as a non-array, which aborts the remaining documents.
	    			JSONArray updatedCommParticipantsNameList = new JSONArray();
	    			for(int i=0;i<commParticipantsNameList.length();i++) {
	    				String participantName = commParticipantsNameList.getString(i).trim();
	    				// Matching is exact and case-sensitive after trimming. For example, names
	    				// [" p1","p2"] with party names {"p1"} give ["Removed","p2"]. Values that
	    				// are kept are stored trimmed.
	    				if(partyNameSet.contains(participantName)) {
	    					updatedCommParticipantsNameList.put("Removed");
	    				}
	    				else {
	    					updatedCommParticipantsNameList.put(participantName);
	    				}
	    			}
	    			
	    			// adding contact as "" for the party to be removed
	    			JSONArray commParticipantsConatctList = commJSON.getJSONArray(COMMPARTICIPANTSCONTACT);
	    			JSONArray updatedCommParticipantsContactList = new JSONArray();
	    			for(int i=0;i<commParticipantsConatctList.length();i++) {
	    				String participantContact = commParticipantsConatctList.getString(i).trim();
	    				// Matched contacts become an empty string instead of being dropped, so the
	    				// contact list keeps its original length.
	    				if(partyContactPointSet.contains(participantContact)) {
	    					updatedCommParticipantsContactList.put("");
	    				}
	    				else {
	    					updatedCommParticipantsContactList.put(participantContact);
	    				}
	    			}
	    			// Both rebuilt arrays are written together, replacing the stored lists whole.
	    			updateCommParticipantsInSolr(commId, updatedCommParticipantsNameList, updatedCommParticipantsContactList);
	    			LOG.log(Level.FINE,"participants details updated for communication "+commId);
	    		}
	    	}
		}
	}
	
	public static void removeEmployeeDetailsForDocTypeComm(Party partyObject) throws Exception {
		
		// Initiator updates run first. If they throw, participant updates are not attempted.
		removeInitiatorDetailsForDocTypeComm(partyObject);
		removeParticipantsDetailsForDocTypeComm(partyObject);
		
	}
	
	/**
	 * Same pattern as the participant path, applied to the alert's tradernames field and matched
	 * against the party's names. Alerts are found through their participants field.
	 */
	public static void removeEmployeeDetailsForDocTypeAlert(Party partyObject) throws Exception {
		
		long partyId = partyObject.getPartyId();
		HashSet<String> traderNameSet = partyObject.getPartyName();
		
		// query Solr to fetch the trader name 
		String solrSearchStringForParticipants = "wt=json&rows=10000000&fl=id,tradernames&q=doctype:alert AND participants:"+partyId;
		JSONObject solrResponse = null;
		solrResponse = searchInSecuredSolr(SOLR_URL_STRING, solrSearchStringForParticipants);
		if(solrResponse!=null) {
			JSONObject response = (JSONObject) solrResponse.get("response");
			JSONArray docs = (JSONArray) response.get("docs");
			if(docs!=null && docs.length()>0) {
	    		for(int j=0;j<docs.length();j++) {
	    			JSONObject alertJSON = (JSONObject) docs.get(j);
	    			String alertId = alertJSON.getString(ID);
	    			LOG.log(Level.FINE,"alert id where partyId "+partyId+" is the paticipants: "+alertId);
	    			// adding name as Removed for the party to be removed
	    			JSONArray alertTraderNameList = alertJSON.getJSONArray(TRADERNAMES);
	    			JSONArray updatedAlertParticipantsNameList = new JSONArray();
	    			for(int i=0;i<alertTraderNameList.length();i++) {
	    				// Trimmed exact match against the party's names. For example, ["t1 ","t2"]
	    				// with {"t1"} becomes ["Removed","t2"].
	    				String traderName = alertTraderNameList.getString(i).trim();
	    				if(traderNameSet.contains(traderName)) {
	    					updatedAlertParticipantsNameList.put("Removed");
	    				}
	    				else {
	    					updatedAlertParticipantsNameList.put(traderName);
	    				}
	    			}
	    			// Sends the full rebuilt list, which replaces all stored trader names for this
	    			// alert.
	    			updateAlertTraderNamesInSolr(alertId, updatedAlertParticipantsNameList);
	    			LOG.log(Level.FINE,"trader names updated for alert "+alertId);
	    		}
	    	}
		}
		
	}

	/**
	 * Builds {"add":{"doc":{"id":alertId,"tradernames":{"set":[...]}}}} and sends it through a
	 * SolrService created for this call.
	 */
	private static void updateAlertTraderNamesInSolr(String alertId, JSONArray updatedAlertParticipantsNameList) throws Exception {
		
		// construct json object for solr update
    	JSONObject solrActionJSON = new JSONObject();
    	JSONObject docJSON = new JSONObject();
    	JSONObject solrJSON = new JSONObject();
    	JSONObject nameTags = new JSONObject();
    	nameTags.put(SOLR_ACTION_SET, updatedAlertParticipantsNameList);
    	solrJSON.put(TRADERNAMES, nameTags);   	
    	
    	solrJSON.put(ID, alertId);
    	docJSON.put(SOLR_DOC, solrJSON);
    	solrActionJSON.put(SOLR_ACTION_ADD, docJSON);
    	LOG.log(Level.FINE,"solr JSON for update alert trader names "+solrActionJSON);
    	
    	// update the trader names in alert in Solr
    	SolrService solrService = new SolrService(SOLR_PROXY_URL);
    	solrService.indexDocument(solrActionJSON.toString());
    	LOG.log(Level.FINE,"solr update for alert trader names is completed");
		
	}

	/**
	 * Replaces both initiator fields of one communication without reading them first. Calling it
	 * twice gives the same result.
	 */
	private static void updateCommInitiatorsInSolr(String commId) throws Exception {
		
		// construct json object for solr update
    	JSONObject solrActionJSON = new JSONObject();
    	JSONObject docJSON = new JSONObject();
    	JSONObject solrJSON = new JSONObject();
    	JSONObject nameTags = new JSONObject();
    	nameTags.put(SOLR_ACTION_SET, "Removed");
    	JSONObject contactTags = new JSONObject();
    	contactTags.put(SOLR_ACTION_SET, "");
    	solrJSON.put(COMMINITIATORNAME, nameTags);
    	solrJSON.put(COMMINITIATORCONTACT, contactTags);
    	
    	solrJSON.put(ID, commId);
    	docJSON.put(SOLR_DOC, solrJSON);
    	solrActionJSON.put(SOLR_ACTION_ADD, docJSON);
    	LOG.log(Level.FINE,"solr JSON for update communication initiator details "+solrActionJSON);
    	
    	// update the initiator details in communication in Solr
    	SolrService solrService = new SolrService(SOLR_PROXY_URL);
    	solrService.indexDocument(solrActionJSON.toString());
    	LOG.log(Level.FINE,"solr update for communication initiator details completed");
		
	}
	
	/**
	 * The name and contact arrays are placed under separate "set" operations in the same document,
	 * so both fields change in one update request.
	 */
	private static void updateCommParticipantsInSolr(String commId, JSONArray updatedCommParticipantsNameList, JSONArray updatedCommParticipantsContactList) throws Exception {
		
		// construct json object for solr update
    	JSONObject solrActionJSON = new JSONObject();
    	JSONObject docJSON = new JSONObject();
    	JSONObject solrJSON = new JSONObject();
    	JSONObject nameTags = new JSONObject();
    	nameTags.put(SOLR_ACTION_SET, updatedCommParticipantsNameList);
    	JSONObject contactTags = new JSONObject();
    	contactTags.put(SOLR_ACTION_SET, updatedCommParticipantsContactList);
    	solrJSON.put(COMMPARTICIPANTSNAME, nameTags);
    	solrJSON.put(COMMPARTICIPANTSCONTACT, contactTags);
    	
    	solrJSON.put(ID, commId);
    	docJSON.put(SOLR_DOC, solrJSON);
    	solrActionJSON.put(SOLR_ACTION_ADD, docJSON);
    	LOG.log(Level.FINE,"solr JSON for update communication participants details "+solrActionJSON);
    	
    	// update the participants details in communication in Solr
    	SolrService solrService = new SolrService(SOLR_PROXY_URL);
    	solrService.indexDocument(solrActionJSON.toString());
    	LOG.log(Level.FINE,"solr update for communication participants details is completed");
    	
	}

	/**
	 * Runs a select query over HTTP or HTTPS and returns the parsed body. It either returns a JSONObject
	 * or throws, and never returns null. solrURL must end with "/", because "select?" is appended
	 * directly.
	 */
	private static JSONObject searchInSecuredSolr(String solrURL, String solrSearchString) throws Exception {
		
		JSONObject responseObject = null;
		HttpURLConnection conn = null;
		try {
			// The search string is appended as raw query text after "select?".
			String solrURLString = solrURL.trim()+"select?"+solrSearchString;
			// Only spaces are encoded, which turns the "doctype:comm AND ..." query into a form
			// the URL constructor accepts.
			URL solrUrl = new URL(solrURLString.replace(" ", "%20"));
	    	 conn= (HttpURLConnection) solrUrl.openConnection();
	    	 // for an https URL, certificate and host name are validated by the default SSL settings
	    	 conn.setRequestMethod("GET");
	    	conn.setRequestProperty("content-type", "application/json");
	    	conn.setDoOutput(true);
	    	conn.connect();
	    	// getInputStream throws an IOException for an HTTP error status, so only a successful
	    	// response body reaches the JSON parser.
	    	InputStream responseStream = conn.getInputStream();
	    	responseObject = new JSONObject(SIUtil.getStringFromInputStream(responseStream));
	    	
	    }catch(IOException e){
	    	// Both catch blocks log at SEVERE and rethrow the same exception unchanged, so callers
	    	// see the original IOException or parse error.
	    	LOG.log(Level.SEVERE, "Error connecting to Solr server. "+e.getMessage(), e);
	    	throw e;
	    } catch (Exception e) {			
	    	LOG.log(Level.SEVERE, "Error connecting to Solr server. "+e.getMessage(), e);
			throw e;
	    } finally {
	    	// The connection is released whether the request succeeded or threw. conn stays null
	    	// only if building the URL or opening the connection failed.
	    	if(conn!=null) {
	    		conn.disconnect();
	    	}
	    }
		return responseObject;
	}

}

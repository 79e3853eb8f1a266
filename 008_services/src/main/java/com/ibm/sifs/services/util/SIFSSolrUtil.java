/*
 * Reads communication documents from Solr and sends updates to it for the services layer. Read
 * methods build a query string, pass it with SOLR_URL to searchInSolr of the solr util class of
 * the same name, and map the docs in the JSON response into a Communication or a per-day count
 * map. Update methods hand JSON strings to the shared SolrService built on the proxy URL. Both
 * endpoints are read from JNDI once, when the class is loaded, and every method is static.
 */
package com.ibm.sifs.services.util;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.pojo.Communication;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.solr.SolrService;

import java.sql.Date;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIFSSolrUtil {
	
	private static final String CLASS_NAME = SIFSSolrUtil.class.getName();
	
	private static final Logger LOG = Logger.getLogger(CLASS_NAME); 
	
	private static final SolrService sifsSolrService = new SolrService(SIJNDIManager.getValue("SOLR_PROXY_URL"));
	private static final String SOLR_URL = SIJNDIManager.getValue("SOLR_SERVER_URL").trim();
	
	private SIFSSolrUtil(){
		
	}
	
	/**
	 * Puts a backslash before each character that has meaning in Solr query syntax and before
	 * whitespace, so an id is matched as one literal term; for example a b:c becomes a\ b\:c. Null
	 * comes back as null.
	 */
	private static String escapeQueryChars(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
					|| c == '^' || c == '[' || c == ']' || c == '"' || c == '{' || c == '}' || c == '~'
					|| c == '*' || c == '?' || c == '|' || c == '&' || c == ';' || c == '/' || c == '='
					|| c == '#' || c == '%' || Character.isWhitespace(c)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	public static Communication getCommunicationDetails(String communicationId) throws ParseException{
		LOG.entering(CLASS_NAME, "getCommunicationDetails");
		Communication communication = null;
		
		// Form the solr search string
		String solrSearchString="wt=json&fl=commid,commtype,commstarttime,comminitiatorcontact,"
				+ "commparticipantscontact,commtags,languages_ss,language_segments_ss"
				+ "&q=doctype:comm AND commid:"+escapeQueryChars(communicationId);
		
		// Run the solr query to get the communication document
		JSONObject solrResponse = com.ibm.sifs.solr.util.SIFSSolrUtil.searchInSolr(SOLR_URL,solrSearchString);
		// Returns null when searchInSolr gives no response or no doc matches; if several docs
		// share the id, only the first is used.
		if(solrResponse != null){
				JSONObject response = (JSONObject)solrResponse.get("response");
				JSONArray docs = response.getJSONArray("docs");
		
				if(docs.length()  > 0){
					JSONObject commJSON = (JSONObject)docs.get(0);
					communication = new Communication();
					communication.setCommunicationId(communicationId);
					
					// commtype and commstarttime are read with getString, which throws
					// JSONException when the field is absent; the other fields are optional.
					String commtype=commJSON.getString("commtype");
					communication.setCommunicationType(commtype);
					
					String commInitiatorContact=commJSON.optString("comminitiatorcontact");
					communication.setInitiator(commInitiatorContact);
					
					JSONArray commParticipantsContactArray = commJSON.optJSONArray("commparticipantscontact");
					// Joins participants with ", " and no trailing separator, so ["a","b"] gives
					// "a, b"; a missing array leaves the empty string.
					StringBuilder stringBuilder = new StringBuilder();
					if(commParticipantsContactArray != null){
						String delimeter="";
						for(int i=0;i<commParticipantsContactArray.length();i++){
							stringBuilder.append(delimeter);
							stringBuilder.append((String)commParticipantsContactArray.get(i));
							delimeter=", ";
						}
					}
					communication.setParticipants(stringBuilder.toString());
					
					
					String time = commJSON.getString("commstarttime");
					communication.setCommunicationTimestamp(SIDBUtil.parseToSolrTimestamp(time));
					
					// Tags, languages and segments are each wrapped in a one-key JSONObject, and
					// their setters are not called when the field is absent from the doc.
					JSONArray commTagsArray=commJSON.optJSONArray("commtags");
					if(commTagsArray!=null){
						JSONObject tagsJSON=new JSONObject();
						tagsJSON.put("tags", commTagsArray);
						communication.setTagsJSON(tagsJSON);
					}
					
					JSONArray languagesArray=commJSON.optJSONArray("languages_ss");
					if(languagesArray!=null){
						JSONObject languagesJSON=new JSONObject();
						languagesJSON.put("languages", languagesArray);
						communication.setLanguagesJSON(languagesJSON);
					}
					
					JSONArray languageSgmentsArray=commJSON.optJSONArray("language_segments_ss");
					if(languageSgmentsArray!=null){
						// The first entry holds the segments as a serialized JSON array
						String languageSegmentString=languageSgmentsArray.getString(0);
						// The stored string must parse as a JSON array, or the JSONArray
						// constructor throws JSONException.
						JSONArray inArray=new JSONArray(languageSegmentString);
						JSONObject languageSegmentsJSON=new JSONObject();
						languageSegmentsJSON.put("languagesegments", inArray);
						communication.setLanguageSegmentsJSON(languageSegmentsJSON);
					}
				}
		}
		return communication;
	}
	// Counts the communications initiated by the party per day within the date range
	public static Map<Date,Integer> getPartyCommunicationCount(int partyId,java.sql.Date startDate,java.sql.Date endDate) throws ParseException{
		LOG.entering(CLASS_NAME, "getPartyCommunicationCount");
		Map<java.sql.Date,Integer> map=null;
		// Both ends of the [ TO ] range are inclusive in Solr syntax; the end is the last second of
		// endDate's day, so that day's communications count too. rows caps the fetch at
		// 10000000 documents.
		String solrSearchString="wt=json&rows=10000000&fl=commid,commstarttime&q=doctype:comm AND comminitiatorid:"+partyId
				+" AND commstarttime:["+SIDBUtil.formatToSolrTimestamp(startDate)+" TO "+SIDBUtil.formatToSolrTimestamp(new Date(endDate.getTime() + 86399000L))+"]";
		LOG.info("solrSearchString > "+solrSearchString);
		JSONObject solrResponse = com.ibm.sifs.solr.util.SIFSSolrUtil.searchInSolr(SOLR_URL,solrSearchString);
		// The map stays null, not empty, when there is no response or no doc matched.
		if(solrResponse != null){
			JSONObject response = (JSONObject)solrResponse.get("response");
			JSONArray docs = response.getJSONArray("docs");
			
			if(docs.length()  > 0){
				Integer count=null;
				map=new HashMap<java.sql.Date,Integer>();
				for(int i=0;i<docs.length();i++){
					JSONObject commJSON= (JSONObject) docs.get(i);
					java.sql.Date date=SIDBUtil.parseToSolrdate(commJSON.getString("commstarttime"));
					// Docs whose parsed dates are equal share one key, so two docs on the same day
					// give that day a count of 2.
					if(map.containsKey(date)){
						count=map.get(date)+1;
					}else{
						count=new Integer(1);
					}
					map.put(date,count);
				}
			}
		}
		return map;
	}
		
	
	/**
	 * Passes the JSON string unchanged to the shared SolrService; any exception propagates to the
	 * caller.
	 */
	public static void updateCommTagsInSolr(String json) throws Exception{
		sifsSolrService.updateCommTagsInSolr(json);	
	}
	
	// Adds the one lexicon given as the string lexicon_ss, the value removeLexiconsInSolr removes.
	public static void updateLexiconsInSolr(String json) throws Exception{
		sifsSolrService.updateComplaintsLexiconsInSolr(json);
	}
	
	/**
	 * Counterpart of updateLexiconsInSolr, forwarding the JSON to the service's removal call.
	 */
	public static void removeLexiconsInSolr(String json) throws Exception{
		sifsSolrService.removeLexiconsInSolr(json);
	}

	public static void updateCommEvidencesInSolr(List<Evidence> evidences) throws Exception{
		// Sends one Solr update per evidence that has a communication id, as {"commid":...,
		// "evidenceid":...}, and skips evidences without one. An exception stops the loop, and
		// updates already sent stay in place.
		for(Evidence evidence:evidences){
			if(evidence.getCommunicationId()!= null){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("commid",evidence.getCommunicationId());
				jsonObject.put("evidenceid", evidence.getEvidenceId());
				sifsSolrService.updateCommEvidencesInSolr(jsonObject.toString());
			}
		}
	}

}

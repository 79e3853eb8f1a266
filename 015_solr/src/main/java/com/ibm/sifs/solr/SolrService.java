/*
 * Turns communication, attachment and alert JSON into Solr update requests and posts each one as a
 * separate HTTP POST to a single proxy URL. Every request body has the shape
 * {"add":{"doc":{...}}}, with a document id prefixed alert_, comm_ or attach_. Partial updates put
 * a Solr atomic-update modifier (set, add or remove) on one field, so the other stored fields of
 * that document stay as they are. Each public entry point parses or receives its input, calls a
 * builder for the body, and hands the body's string form to indexDocument. The alert paths send
 * several requests in a row, each sent on its own, so an exception part way through leaves the
 * earlier requests already sent. The only instance state is the proxy URL set in the constructor,
 * and every call opens a new connection.
 */
package com.ibm.sifs.solr;

import com.ibm.sifs.solr.util.SIFSSolrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolrService {
	private static final String CLASS_NAME = SolrService.class.getName();
	private static final Logger LOG    = Logger.getLogger(CLASS_NAME);
	/**
	 * Endpoint that receives every request body; it is read on each indexDocument call and never
	 * changed after construction.
	 */
	private String solrProxyURL = null;
	
	public SolrService(String solrProxyURL) {
		this.solrProxyURL = solrProxyURL;
	}
	
	/**
	 * Indexes a communication document in Solr.
	 */
	public void persistCommInSolr(String jsonString) {
		
		// Failures here are logged and swallowed rather than rethrown, so a caller cannot tell
		// whether the communication reached Solr. A malformed jsonString fails in the JSONObject
		// constructor before any request is made.
		try {
			JSONObject commJSON = new JSONObject(jsonString);
			
			JSONObject solrJSON = createCommunicationJSON(commJSON);
			
			LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
			indexDocument(solrJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
		} catch(Exception e) {
			LOG.log(Level.SEVERE, "Execption while persisting communication in Solr ", e);
		}
		
	}
	
	/*
	 * It will update the comm tags in solr
	 */
	public void updateCommTagsInSolr(String jsonString) throws Exception {
		// Replaces the whole commtags field of document comm_<commid> with the given tags array,
		// because updateCommTagsSolrDocument uses the set modifier. Unlike persistCommInSolr, any
		// failure is rethrown after logging.
		try {
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject solrJSON = updateCommTagsSolrDocument(json);
			LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
			indexDocument(solrJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Alert in Solr", e);
			throw e;
		}
	}
	
	/*
	 * It will update the comm attachment tags in solr
	 */
	public void updateCommAttachmentTagsInSolr(String jsonString) throws Exception {
		// Same as updateCommTagsInSolr but aimed at document attach_<attachmentid>; the field
		// written is still commtags.
		try {
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject solrJSON = updateCommAttachmentTagsSolrDocument(json);
			LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
			indexDocument(solrJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Alert in Solr", e);
			throw e;
		}
	}
	
	/*
	 * It will add an evidence id to the comm in solr
	 */
	public void updateCommEvidencesInSolr(String jsonString) throws Exception {
		// Appends one evidence id to the multivalued evidenceids field of comm_<commid> through
		// the add modifier, so repeating the call with the same id can add it again.
		try {
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject solrJSON = addCommEvidencesSolrDocument(json);
			LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
			indexDocument(solrJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Alert in Solr", e);
			throw e;
		}
	}
	
	/*
	 * It will create the alert in solr
	 */
	public void createAlertInSolr(JSONObject alertJSONObject) throws Exception {
		// The alert document is indexed before the communication updates, so if a communication
		// request fails the alert already exists in Solr. Each communication gets its own request,
		// one per distinct commid among the evidences.
		try {
			JSONObject jsonObject = createSolrAlertDocument(alertJSONObject);
			LOG.fine("Solr Alert "+jsonObject.toString());
			indexDocument(jsonObject.toString());
			
			List<JSONObject> commList = updateSolrECommDocument(alertJSONObject);
			for (JSONObject obj : commList) {
				indexDocument(obj.toString());
				LOG.log(Level.FINE, "Update comm object: " + obj.toString());
			}
			LOG.info("Alert created in Solr");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while creating Alert in Solr", e);
			throw e;
		}
	}
	
	/*
	 * It will update the alert score and evidence ids in solr
	 */
	public void updateAlertInSolr(JSONObject alertJSONObject) throws Exception {
		// Sends three groups of requests in order: one set of the score, one add per evidence id
		// on the alert, and one request per communication carrying the alert id and its evidence
		// ids. A failure in a later group leaves the earlier groups already applied.
		try {
			// Update the alert score
			JSONObject solrJSON = updateAlertScoreSolrDocument(alertJSONObject);
			LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
			indexDocument(solrJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
			
			// Update the alert with the new evidence id array
			List<JSONObject> alertList = updateSolrAlertDocument(alertJSONObject);
			// Each evidence is its own request, so an alert with three evidence ids sends three
			// POSTs here.
			for (JSONObject obj : alertList) {
				indexDocument(obj.toString());
			}
			
			// Update the comm object with the alert id and the evidence 
			List<JSONObject> commList = updateSolrECommDocument(alertJSONObject);
			// The alert id is sent with the add modifier, so calling this twice for the same alert
			// appends it to a communication twice.
			for (JSONObject obj : commList) {
				indexDocument(obj.toString());
			}
			LOG.log(Level.FINE, "Alert document updated in Solr");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Alert in Solr", e);
			throw e;
		}
	}
	
	/**
	 * Builds one atomic add request per evidence that carries an evidenceid; evidences without one
	 * are skipped, and a missing evidences array gives an empty list. Example: alertid 12 with
	 * evidences [{evidenceid:5},{evidenceid:7}] gives two bodies, both with id alert_12, one with
	 * evidenceids {add:5} and one with evidenceids {add:7}.
	 */
	public List<JSONObject> updateSolrAlertDocument(JSONObject alertJSONObject) {
		List<JSONObject> alertList = new ArrayList<JSONObject>();
		// The input must contain an "alert" object with an alertid; either missing makes get or
		// getLong throw a JSONException, and the caller receives it.
		JSONObject alertObj = (JSONObject) alertJSONObject.get("alert");
		long alertId = alertObj.getLong("alertid");
		
		if (alertObj.has("evidences")) {
			JSONArray evidencesArray = alertObj.getJSONArray("evidences");
			for (int i = 0; i < evidencesArray.length(); i++) {
				JSONObject rootSolrObj = new JSONObject();
				JSONObject actionSolrObj = new JSONObject();
				JSONObject solrDocument = new JSONObject();
				JSONObject eviObj = (JSONObject) evidencesArray.get(i);
				
				if (eviObj.has("evidenceid")) {
					Long evidenceId = eviObj.getLong("evidenceid");
					solrDocument.put("id", "alert_" + alertId);
					JSONObject setAlertEvidence = new JSONObject();
					setAlertEvidence.put("add", evidenceId);
					solrDocument.put("evidenceids", setAlertEvidence);
					actionSolrObj.put("doc", solrDocument);
					rootSolrObj.put("add", actionSolrObj);
					alertList.add(rootSolrObj);
				}
			}
		}
		return alertList;
	}
	
	/**
	 * Sets the status of an alert in Solr.
	 */
	public void updateAlertStatus(String alertid, String status) throws Exception {
		// Builds a set update on the alertstatus field of alert_<alertid> and posts it at once.
		// The alertid is used as given, so it must match the numeric id used when the alert was
		// created for the request to target the same document.
		JSONObject solrJSON = new JSONObject();
        solrJSON.put("id", "alert_"+alertid);
        JSONObject alertStatus = new JSONObject();
        alertStatus.put("set", status);
        solrJSON.put("alertstatus", alertStatus);
        JSONObject actionSolrObj = new JSONObject();
		actionSolrObj.put("doc", solrJSON);
		JSONObject rootSolrObj = new JSONObject();
		rootSolrObj.put("add", actionSolrObj);
		LOG.log(Level.FINE, "Alert Status request:"+rootSolrObj);
        indexDocument(rootSolrObj.toString());
	}
	
	/** 
	 * Posts the given JSON body to the Solr proxy.
	 * */
	public void indexDocument(String bodyContent) throws Exception {
		// Opens a fresh connection for each body, POSTs it as JSON and reads the reply. With
		// HttpURLConnection, a response status of 400 or above makes getInputStream throw an
		// IOException, which sends the HTTP error path into the first catch block.
		JSONObject responseObject = null;
	    String response = "";
	    HttpURLConnection conn = null;
	    int responseCode = -1;
	    
		try {
			URL solrUrl = new URL(solrProxyURL);
			
			// The cast is valid only because an https URL gives an HttpsURLConnection; the prefix
			// check is case-sensitive, so a URL starting with "HTTPS" takes the plain branch,
			// which still works because HttpsURLConnection extends HttpURLConnection.
			if(solrProxyURL.startsWith("https")) {
				// Uses the default trust store and hostname verification
				HttpsURLConnection httpsConn=(HttpsURLConnection)solrUrl.openConnection();  
		        conn = httpsConn;
			} else {
				conn =(HttpURLConnection) solrUrl.openConnection() ;
			}
			// setDoOutput must be true before getOutputStream is called, or the connection refuses
			// to give an output stream for the body.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "application/json");
				
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			
			// try-with-resources closes the output stream even when writing or reading the reply
			// fails; the connection itself is not disconnected here.
			try (OutputStream outStr = conn.getOutputStream()) {
				// The JSON body is sent as UTF-8, whatever the platform default charset.
				outStr.write(bodyContent.getBytes("UTF-8"));
				outStr.flush();
				
				// getResponseMessage makes the request complete and the status line be read, so by
				// the next line the server has already answered.
				LOG.log(Level.FINE, "Received Response Message." + conn.getResponseMessage());
				response = SIFSSolrUtil.getStreamContent(conn.getInputStream());
				LOG.log(Level.FINE, "Solr Response "+response);
				
				LOG.log(Level.FINE, "Solr Document indexed successfully.");
			}
		} catch(IOException e) {
			LOG.log(Level.SEVERE, "IOException while processing Indexing request. ", e);
			
	        // conn is still null if the URL could not be built or opened, hence the null guard
	        // before asking for the error stream.
	        InputStream errorStream = conn != null ? conn.getErrorStream() : null;
	        String errorContent = "";

	        if (errorStream != null) {
	    		try {
	    			// The error body is read and an attempt is made to parse it as JSON; a
	    			// non-JSON body only logs a message, and neither outcome replaces the original
	    			// exception.
	    			responseCode = conn.getResponseCode();
	    			
	    			errorContent = SIFSSolrUtil.getStreamContent(errorStream);
	    			responseObject = new JSONObject(errorContent);
	    		} catch (JSONException je) {
	    			LOG.log(Level.SEVERE, "Could not create JSON from Error." + je);
	    		} catch(Exception e1) {
	    			LOG.log(Level.SEVERE, "Could not process Error from Server. Response Code is " + responseCode );
	    		}
	    		
	    		//Is JSON object generated ?
	    		if(null != responseObject) {
	    			response = responseObject.toString();
	    		}
	        }
	         
	        // The original IOException is always rethrown, so the public callers that rethrow see
	        // every HTTP or network failure.
	        throw e;
		} catch(Exception e) {
			// Non-IO exceptions, such as a ClassCastException from the https cast, are logged and
			// passed on unchanged.
			LOG.log(Level.SEVERE, "Exception while processing Request.", e);
			throw e;
		}
	}
	
	/*
	 * It will insert the alert in solr store
	 */
	public static JSONObject createSolrAlertDocument(JSONObject alertJSONObject) throws Exception {

		// Builds the full alert document, not an atomic update, so indexing it replaces any stored
		// alert_<alertid>. alertid, fcicaseid, type, alerttyperank, timestamp, status and
		// alertscore are all required; a missing one throws a JSONException, and a timestamp in
		// the wrong form throws a ParseException.
		JSONObject rootSolrObj = new JSONObject();
		JSONObject actionSolrObj = new JSONObject();
		JSONObject solrDocument = new JSONObject();
		JSONObject alertObj = (JSONObject) alertJSONObject.get("alert");
		String timestamp = alertObj.getString("timestamp");
		
		// The input timestamp must look like "07/15/2009 12:30:00"; that value is reformatted
		// below to "2009-07-15T12:30:00Z".
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date alertDate = sdf.parse(timestamp);
		// Both formats use the JVM default time zone, so the wall-clock hour carries through
		// unchanged and the trailing Z is a quoted literal rather than a conversion to UTC.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");	//2009-07-15T12:30:00Z
		String alertDateStr = sdf.format(alertDate);
		solrDocument.put("alertid", alertObj.getLong("alertid"));
		solrDocument.put("fcicaseid_s", alertObj.getString("fcicaseid"));
		// The Solr id gets the alert_ prefix while alertid also stays as a plain numeric field, so
		// later updates can address the document as alert_<alertid>.
		solrDocument.put("id", "alert_"+alertObj.getLong("alertid"));
		solrDocument.put("alerttype", alertObj.getString("type"));
		solrDocument.put("alerttyperank_s", (alertObj.getString("alerttyperank")));
		solrDocument.put("alert_dt", alertDateStr);
		solrDocument.put("alertstatus", alertObj.getString("status"));
		solrDocument.put("alert_score", alertObj.getDouble("alertscore"));
		
		if(alertObj.has("assetclass")){
		  solrDocument.put("assetclass",alertObj.getString("assetclass"));
		}
		
		// The ticker field is left out entirely when the key is absent or the string is empty.
		if(alertObj.has("ticker")){
			  String ticker = alertObj.getString("ticker");
			   if (null != ticker && ticker.length() > 0) {
				   // StringTokenizer skips empty tokens and keeps surrounding spaces, so
				   // "IBM,,AAPL" gives ["IBM","AAPL"] and "IBM, AAPL" gives ["IBM"," AAPL"].
				   StringTokenizer tickerTokenizer = new StringTokenizer(ticker, ",");
				   JSONArray tickerArr = new JSONArray();
				   while (tickerTokenizer.hasMoreTokens()) {
					   tickerArr.put(tickerTokenizer.nextToken());
				   }
				   solrDocument.put("ticker", tickerArr);
			   }
		 }
	  
	    
		// participants and tradernames are filled in the same loop, so position i in one matches
		// position i in the other.
		JSONArray participantPartyIds = new JSONArray();
		JSONArray participantNames = new JSONArray();
		// involvedparties is required here, and every evidence needs an evidenceid. An absent
		// evidences array gives no evidence ids, as in the update paths.
		JSONArray jsonArray = alertObj.getJSONArray("involvedparties");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject partyObj = (JSONObject) jsonArray.get(i);
			participantNames.put(partyObj.getString("partyname"));
			participantPartyIds.put(partyObj.getLong("partyid"));
		}
		solrDocument.put("participants", participantPartyIds);
		solrDocument.put("tradernames", participantNames);
		
		JSONArray evidenceIds = new JSONArray();
		// optJSONArray returns null when evidences is absent, and the loop condition then makes
		// evidenceids an empty array.
		JSONArray evidencesArray = alertObj.optJSONArray("evidences");
		for (int i = 0; evidencesArray != null && i < evidencesArray.length(); i++) {
			JSONObject eviObj = (JSONObject) evidencesArray.get(i);
			evidenceIds.put(eviObj.getLong("evidenceid"));
		}
		solrDocument.put("evidenceids", evidenceIds);
		
		// doctype distinguishes alert documents from the "comm" documents written elsewhere in
		// this class.
		solrDocument.put("doctype", "alert");
	
		actionSolrObj.put("doc", solrDocument);
		rootSolrObj.put("add", actionSolrObj);
		return rootSolrObj;
	}
	
	/*
	 * It will update the comm object and add the new evidence 
	 */
	public static List<JSONObject> updateSolrECommDocument(JSONObject alertJSONObj) {
		// Groups evidence ids by commid and builds one atomic update per distinct communication.
		// Example: evidences
		// [{commid:"a",evidenceid:1},{commid:"a",evidenceid:2},{commid:"b",evidenceid:3}] give
		// comm_a with alertevidenceids {add:"1,2"} and comm_b with {add:"3"}. Evidences without a
		// commid are ignored, and no evidences array gives an empty list.
		List<JSONObject> commList = new ArrayList<JSONObject>();
		JSONObject alertObj = (JSONObject) alertJSONObj.get("alert");
		long alertId = alertObj.getLong("alertid");
		// optString returns an empty string when fcicaseid is absent, which the check further down
		// treats as "do not touch the field".
		String fciCaseId = alertObj.optString("fcicaseid");
		
		if (alertObj.has("evidences")) {
			// The evidence ids are joined into one comma-separated string per communication rather
			// than a JSON array, so each communication receives a single string value in
			// alertevidenceids.
			HashMap<String, StringBuffer> commMap = new HashMap<String, StringBuffer>();
			JSONArray evidencesArray = alertObj.getJSONArray("evidences");
			for (int i = 0; i < evidencesArray.length(); i++) {
				JSONObject eviObj = (JSONObject) evidencesArray.get(i);
				// An evidence with a commid but no evidenceid makes getLong throw, which aborts
				// the whole method.
				if (eviObj.has("commid")) {
					String commId = eviObj.getString("commid");
				    Long evidenceId = eviObj.getLong("evidenceid");
					
				    if (null != commId) {
					    if (commMap.containsKey(commId)) {
					    	commMap.get(commId).append(",");
					    	commMap.get(commId).append(evidenceId);
						} else {
							StringBuffer alertEvidenceArray = new StringBuffer();
							alertEvidenceArray.append(evidenceId);
							commMap.put(commId, alertEvidenceArray);
						}
				    }
				}
			}
			
			// HashMap iteration order is unspecified, so the order of the returned requests can
			// differ from the order of the evidences.
			Set<String> keySet = commMap.keySet();
			for (String id : keySet) {
				JSONObject rootSolrObj = new JSONObject();
				JSONObject actionSolrObj = new JSONObject();
				JSONObject solrDocument = new JSONObject();
				
				solrDocument.put("id", "comm_"+id);
		        
		        JSONObject setAlertID = new JSONObject();
		        // Uses add rather than set, so the alert id is appended to the communication's
		        // alertid values and ids from other alerts are kept.
		        setAlertID.put("add", alertId);
				solrDocument.put("alertid", setAlertID);
				
				// The case id is replaced with set only when the alert carries a non-empty
				// fcicaseid; otherwise the communication keeps whatever case id it already has.
				if(null != fciCaseId && !(fciCaseId.isEmpty())) {
					JSONObject setFCICaseId = new JSONObject();
					setFCICaseId.put("set", fciCaseId);
					solrDocument.put("fcicaseid_s", setFCICaseId);
				}
				
		        JSONObject setAlertEvidence = new JSONObject();
		        setAlertEvidence.put("add", commMap.get(id).toString());
		        solrDocument.put("alertevidenceids", setAlertEvidence);
				
				actionSolrObj.put("doc", solrDocument);
				rootSolrObj.put("add", actionSolrObj);
				commList.add(rootSolrObj);
			}
		}
		return commList;
	}
	
	/*
	 * It will update the alert score in solr
	 */
	private JSONObject updateAlertScoreSolrDocument(JSONObject json) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		JSONObject solrJSON = new JSONObject();
		
		JSONObject alerJSON = json.getJSONObject("alert");
		
		solrJSON.put("id", "alert_" + alerJSON.getLong("alertid"));
		
        JSONObject setAlertScore = new JSONObject();
        setAlertScore.put("set", alerJSON.getDouble("alertscore"));
        solrJSON.put("alert_score", setAlertScore);
        
        docJSON.put("doc", solrJSON);
        solrActionJSON.put("add", docJSON);
        
		return solrActionJSON;
	}
	
	private JSONObject updateCommTagsSolrDocument(JSONObject json) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		JSONObject solrJSON = new JSONObject();
		
		solrJSON.put("id", "comm_" + json.getString("commid"));
		
        JSONObject setTags = new JSONObject();
        // set replaces the whole list, so passing an empty array clears all tags on the
        // communication.
        setTags.put("set", json.getJSONArray("tags"));
        solrJSON.put("commtags", setTags);
        
        docJSON.put("doc", solrJSON);
        solrActionJSON.put("add", docJSON);
        
		return solrActionJSON;
	}
	
	private JSONObject updateCommAttachmentTagsSolrDocument(JSONObject json) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		JSONObject solrJSON = new JSONObject();
		
		solrJSON.put("id", "attach_" + json.getString("attachmentid"));
		
        JSONObject setTags = new JSONObject();
        setTags.put("set", json.getJSONArray("tags"));
        // Attachment tags go to the same commtags field name as communication tags, on the attach_
        // document.
        solrJSON.put("commtags", setTags);
        
        docJSON.put("doc", solrJSON);
        solrActionJSON.put("add", docJSON);
        
		return solrActionJSON;
		
	}
	
	/*
	 * It will set the lexicons of a comm in solr
	 */
	public void updateLexiconsInSolr(String jsonString) throws Exception {
		// Replaces the whole lexicon_ss list of comm_<commid> with the given array; an empty array
		// clears it. Both commid and lexicon_ss are required.
		LOG.log(Level.FINE, "updateLexiconsSolrDocument");
		try {
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject solrActionJSON = new JSONObject();
			JSONObject docJSON = new JSONObject();
			JSONObject solrJSON = new JSONObject();
			
			solrJSON.put("id", "comm_" + json.getString("commid"));
			
	        JSONObject setTags = new JSONObject();
	        setTags.put("set", json.getJSONArray("lexicon_ss"));
	        solrJSON.put("lexicon_ss", setTags);
	        
	        docJSON.put("doc", solrJSON);
	        solrActionJSON.put("add", docJSON);
	        
			LOG.log(Level.FINE, "Solr obj: " + solrActionJSON.toString());
			
			indexDocument(solrActionJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
			
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Lexicons in Solr", e);
			throw e;
		}
	}
	
	/*
	 * It will set the lexicons of a comm attachment in solr
	 */
	public void updateCommAttachmentLexiconsInSolr(String jsonString) throws Exception {
		// Same as updateLexiconsInSolr but for document attach_<attachmentid>.
		LOG.log(Level.FINE, "updateCommAttachmentLexiconsInSolr");
		try {
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject solrActionJSON = new JSONObject();
			JSONObject docJSON = new JSONObject();
			JSONObject solrJSON = new JSONObject();
			
			solrJSON.put("id", "attach_" + json.getString("attachmentid"));
			
	        JSONObject setTags = new JSONObject();
	        setTags.put("set", json.getJSONArray("lexicon_ss"));
	        solrJSON.put("lexicon_ss", setTags);
	        
	        docJSON.put("doc", solrJSON);
	        solrActionJSON.put("add", docJSON);
	        
			LOG.log(Level.FINE, "Solr obj: " + solrActionJSON.toString());
			
			indexDocument(solrActionJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
			
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Lexicons in Solr", e);
			throw e;
		}
	}
	
	/*
	 * It will remove a lexicon from the comm in solr
	 */
	public void removeLexiconsInSolr(String jsonString) throws Exception {
		// Removes one lexicon value from comm_<commid>; the other lexicon values on the document
		// stay.
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONObject solrJSON = removeLexiconsSolrDocument(json);
			LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
			indexDocument(solrJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while removing Lexicons in Solr", e);
			throw e;
		}
	}
	
	/**
	 * lexicon_ss is read here as a single string, not an array, so exactly one value is removed
	 * per request.
	 */
	private JSONObject removeLexiconsSolrDocument(JSONObject json) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		JSONObject solrJSON = new JSONObject();
		
		solrJSON.put("id", "comm_" + json.getString("commid"));
		
        JSONObject removeTags = new JSONObject();
        removeTags.put("remove", json.getString("lexicon_ss"));
        solrJSON.put("lexicon_ss", removeTags);
        
        docJSON.put("doc", solrJSON);
        solrActionJSON.put("add", docJSON);
        
		return solrActionJSON;
	}

	/**
	 * Produces an add, not a set, so the new evidence id is appended to the existing evidenceids
	 * values.
	 */
	private JSONObject addCommEvidencesSolrDocument(JSONObject json) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		JSONObject solrJSON = new JSONObject();
		
		solrJSON.put("id", "comm_" + json.getString("commid"));
		
        JSONObject setEvidenceIds = new JSONObject();
        setEvidenceIds.put("add", json.getLong("evidenceid"));
        solrJSON.put("evidenceids", setEvidenceIds);
        
        docJSON.put("doc", solrJSON);
        solrActionJSON.put("add", docJSON);
        
		return solrActionJSON;
		
	}
	
	/**
	 * Builds a full communication document from the input, not an atomic update. commid and
	 * commtype are required, and non-e-mail communications also need comminitiatorname,
	 * comminitiatorcontact, commparticipantsname and commparticipantscontact, or a JSONException
	 * ends the build.
	 */
	private JSONObject createCommunicationJSON(JSONObject commJSON) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		// solrJSON is the caller's object itself, so every field added or removed below also
		// changes commJSON; all input fields other than features pass through into the Solr
		// document.
		JSONObject solrJSON = commJSON;
		solrJSON.put("doctype", "comm");
		solrJSON.put("id", "comm_" + commJSON.getString("commid"));
		
		JSONArray tags = new JSONArray();
		JSONArray lexicons = new JSONArray();
		// Each feature's value is a JSON text that is parsed here; which fields it contributes
		// depends on the feature name, compared without regard to case.
		if(commJSON.has("features")) {
			JSONArray features = commJSON.getJSONArray("features");
			for(int i=0 ; i< features.length(); i++) {
				JSONObject feature = (JSONObject)features.get(i);
				String name = feature.getString("name");
				String value = feature.getString("value");
				if(value!= null){
					JSONObject valueJSON = new JSONObject(value);
					// An emotion feature must carry all five scores and all five keyword arrays; a
					// missing one throws and ends the whole communication build.
					if("emotionFeature".equalsIgnoreCase(name)) {
						JSONObject scoreJSON = valueJSON.getJSONObject("emotions");
						JSONObject keywordsJSON = valueJSON.getJSONObject("keywords");
						solrJSON.put("anger_score", scoreJSON.getDouble("anger"));
						solrJSON.put("joy_score", scoreJSON.getDouble("joy"));
						solrJSON.put("sad_score", scoreJSON.getDouble("sad"));
						solrJSON.put("disgust_score", scoreJSON.getDouble("disgust"));
						solrJSON.put("fear_score", scoreJSON.getDouble("fear"));
						
						JSONArray angerKeywords = keywordsJSON.getJSONArray("anger");
						JSONArray joyKeywords = keywordsJSON.getJSONArray("joy");
						JSONArray sadKeywords = keywordsJSON.getJSONArray("sad");
						JSONArray disgustKeywords = keywordsJSON.getJSONArray("disgust");
						JSONArray fearKeywords = keywordsJSON.getJSONArray("fear");
						solrJSON.put("anger_keywords", angerKeywords);
						solrJSON.put("joy_keywords", joyKeywords);
						solrJSON.put("sad_keywords", sadKeywords);
						solrJSON.put("disgust_keywords", disgustKeywords);
						solrJSON.put("fear_keywords", fearKeywords);
						
						// all_keywords is built by passing each emotion's keyword array to
						// SIFSSolrUtil.concatArray with allKeywords as the second argument, in the
						// order anger, joy, sad, disgust, fear.
						JSONArray allKeywords = new JSONArray();
						SIFSSolrUtil.concatArray(angerKeywords, allKeywords);
						SIFSSolrUtil.concatArray(joyKeywords, allKeywords);
						SIFSSolrUtil.concatArray(sadKeywords, allKeywords);
						SIFSSolrUtil.concatArray(disgustKeywords, allKeywords);
						SIFSSolrUtil.concatArray(fearKeywords, allKeywords);
						
						solrJSON.put("all_keywords", allKeywords);
						
						// Only a negative sentiment gives a field; a positive or neutral one, or
						// no sentiment at all, adds nothing.
						JSONObject sentimentJSON = valueJSON.optJSONObject("sentiment");
						if(sentimentJSON != null) {
							String sentimentType = sentimentJSON.getString("type");
							if("negative".equalsIgnoreCase(sentimentType)) {
								solrJSON.put("negativesentiment_score", sentimentJSON.getDouble("score"));
							}
						}
					} else if("entityFeature".equalsIgnoreCase(name)) {
						JSONArray entities = valueJSON.getJSONArray("entities");
						if(entities != null && entities.length()>0) {
							JSONArray entitiesName = new JSONArray();
							for(int j =0 ; j< entities.length(); j++) {
								JSONObject entityJSON = (JSONObject)entities.get(j);
								String entityName = entityJSON.getString("name");
								entitiesName.put(entityName);
							}
							solrJSON.put("entity", entitiesName);
						}
					}
					else if("classificationFeature".equalsIgnoreCase(name)) {
						solrJSON.put("classification", valueJSON.getJSONArray("tags"));
					}
					else if("languageFeature".equalsIgnoreCase(name)) {
						if(valueJSON.has("languages")) {
							solrJSON.put("languages_ss", valueJSON.getJSONArray("languages"));
						}
						if(valueJSON.has("language_segments")) {
							// language_segments is stored as its JSON text, a single string, while
							// languages stays an array.
							solrJSON.put("language_segments_ss", valueJSON.getJSONArray("language_segments").toString());
						}
					} else if("conceptFeature".equalsIgnoreCase(name)) {
						// Concept features are not indexed
					} else if("metaFeatures".equalsIgnoreCase(name)) {
						// A custom attribute is indexed only when it has indexed set to true; it
						// then needs isArray, and its name becomes the Solr field name, so it can
						// overwrite any field written earlier.
						JSONArray customFeaturesArray = (JSONArray)valueJSON.get("features");
						for(int k =0 ;k< customFeaturesArray.length(); k++) {
							JSONObject customAttr = (JSONObject)customFeaturesArray.get(k);
							LOG.log(Level.FINE, "Custom attributes in features"+customAttr);
							if(customAttr.has("indexed")){
								if(customAttr.getBoolean("indexed")) {
									if(customAttr.getBoolean("isArray")){
										solrJSON.put(customAttr.getString("name"), customAttr.getJSONArray("valuearray"));
									} else {
										solrJSON.put(customAttr.getString("name"), customAttr.getString("value"));
									}
								}
							}
						}
					}
					// This runs for every feature type, so tags from any feature reach commtags;
					// they also reach lexicon_ss when the feature has an annotations key in any
					// letter case.
					if(valueJSON.has("tags")) {
						SIFSSolrUtil.concatArray(valueJSON.getJSONArray("tags"), tags);
					}
					
					Set<String> keys = valueJSON.keySet();
					for(String key :keys){
						if(key.equalsIgnoreCase("annotations") && valueJSON.has("tags")){
							SIFSSolrUtil.concatArray(valueJSON.getJSONArray("tags"), lexicons);
						}
					}
				}
			}
			// The raw features list is dropped so that only the fields derived from it reach Solr.
			solrJSON.remove("features");
		}
		
		// These are written even without features, so a communication always indexes commtags and
		// lexicon_ss, possibly as empty arrays, replacing any same-named input fields.
		solrJSON.put("commtags", tags);
		solrJSON.put("lexicon_ss", lexicons);
		
		// For e-mail the subject is the description; commtype is compared without regard to case.
		if(commJSON.getString("commtype").equalsIgnoreCase("e-mail")) {
			solrJSON.put("description", commJSON.getString("commsubject"));
		} else {
			// The description takes the initiator name, else the initiator contact, then the
			// participant names, else the participant contacts. Example: empty initiator name,
			// contact "x@y", no participant names and contacts ["a","b"] give "x@y communicated
			// with a,b".
			StringBuffer description = new StringBuffer();
			
			String commInitiatorName = commJSON.getString("comminitiatorname");
			String commInitiatorContact = commJSON.getString("comminitiatorcontact");
			JSONArray commParticipantsName = commJSON.getJSONArray("commparticipantsname");
			JSONArray commParticipantsContact = commJSON.getJSONArray("commparticipantscontact");
			
			if(commInitiatorName != null && commInitiatorName.length() >0) {
				description.append(commInitiatorName);
			} else if(commInitiatorContact != null && commInitiatorContact.length() >0) {
				description.append(commInitiatorContact);
			}
			description.append(" communicated with ");
			
			if(commParticipantsName!= null && commParticipantsName.length() >0) {
				// The delimiter starts empty and turns into a comma after the first item, so no
				// comma leads or trails the list.
				String delimeter = "";
				for(int i =0 ; i < commParticipantsName.length(); i++) {
					description.append(delimeter);
					description.append(commParticipantsName.getString(i));
					delimeter=",";
				}
			} else if(commParticipantsContact != null && commParticipantsContact.length() >0) {
				String delimeter = "";
				for(int i =0 ; i < commParticipantsContact.length(); i++) {
					description.append(delimeter);
					description.append(commParticipantsContact.getString(i));
					delimeter=",";
				}
			}
			solrJSON.put("description", description.toString());
		}
		
        docJSON.put("doc", solrJSON);
        solrActionJSON.put("add", docJSON);
			
		return solrActionJSON;
	}

	/**
	 * Appends one lexicon string to lexicon_ss of comm_<commid> with the add modifier, the
	 * counterpart of removeLexiconsInSolr; existing values are kept.
	 */
	public void updateComplaintsLexiconsInSolr(String jsonString) throws Exception {
		try {
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject solrActionJSON = new JSONObject();
			JSONObject docJSON = new JSONObject();
			JSONObject solrJSON = new JSONObject();
			
			solrJSON.put("id", "comm_" + json.getString("commid"));
			
	        JSONObject setTags = new JSONObject();
	        setTags.put("add", json.getString("lexicon_ss"));
	        solrJSON.put("lexicon_ss", setTags);
	        
	        docJSON.put("doc", solrJSON);
	        solrActionJSON.put("add", docJSON);
	        
			LOG.log(Level.FINE, "Solr obj: " + solrActionJSON.toString());
			
			indexDocument(solrActionJSON.toString());
			LOG.log(Level.FINE, "Solr Document indexed successfully.");
			
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while updating Lexicons in Solr", e);
			throw e;
		}
	}
	
	/**
	 * persistAttachmentInSolr
	 * @param jsonString
	 */
	public void persistAttachmentInSolr(String jsonString) {

		// commid is required even when there are no attachments, and a missing attachment array
		// sends nothing. Because the loop is inside the try, a failure on one attachment stops the
		// remaining ones, and the exception is logged but not rethrown.
		try {
			JSONObject attachmentJSON = new JSONObject(jsonString);
			JSONArray attachmentArray = attachmentJSON.optJSONArray("attachment");
			String commId  = attachmentJSON.getString("commid");
			
			if (null != attachmentArray) {
				for (int i = 0; i < attachmentArray.length(); i++) {
					JSONObject attachIdObject = attachmentArray.getJSONObject(i);
					JSONObject solrJSON = createAttachmentJSON(commId, attachIdObject);
					
					LOG.log(Level.FINE, "Solr obj: " + solrJSON.toString());
					indexDocument(solrJSON.toString());
					
					LOG.log(Level.FINE, "Solr Document indexed successfully.");
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Execption while persisting attachment in Solr ", e);
		}
	}
	
	/**
	 * Builds one add request from an object whose keys map to attachment objects. Each attachment
	 * must have attachmentId, attachmentName and attachmentText. The same solrJSON, tags and
	 * lexicons objects are shared across all keys, so the returned body holds the values written
	 * by the last key processed, with tags and lexicons accumulated.
	 */
	private JSONObject createAttachmentJSON(String commId, JSONObject attachIdObject) {
		JSONObject solrActionJSON = new JSONObject();
		JSONObject docJSON = new JSONObject();
		JSONObject solrJSON = new JSONObject();
		JSONArray tags = new JSONArray();
		JSONArray lexicons = new JSONArray();
		
		String[] attachIds = JSONObject.getNames(attachIdObject);
		for(int l=0 ; l< attachIds.length; l++) {
			// doctype is "comm" here too, and type_attribute together with commid tie the
			// attachment back to its parent communication.
			JSONObject attachObject = attachIdObject.getJSONObject(attachIds[l]);
			
			solrJSON.put("doctype", "comm");
			solrJSON.put("commid", commId);
			solrJSON.put("type_attribute", "attachment");
			solrJSON.put("id", "attach_" + attachObject.getString("attachmentId"));
			
			solrJSON.put("attachmentid_attribute", attachObject.getString("attachmentId"));
			solrJSON.put("attachmentname_attribute", attachObject.getString("attachmentName"));
			solrJSON.put("attachmenttext_attribute", attachObject.getString("attachmentText"));
			
			String[] names = JSONObject.getNames(attachObject);
			for(int j=0 ; j< names.length; j++) {
				// Feature keys are chosen by the case-sensitive substring "Feature", so
				// "metaFeatures" matches while a plain "features" key does not. Unlike
				// communication features, each feature value here is already a JSON object and is
				// not parsed from text.
				if(names[j].contains("Feature")) {
					JSONObject featureObject = attachObject.getJSONObject(names[j]);
					if("emotionFeature".equalsIgnoreCase(names[j])) {
						JSONObject scoreJSON = featureObject.getJSONObject("emotions");
						JSONObject keywordsJSON = featureObject.getJSONObject("keywords");
						solrJSON.put("anger_score", scoreJSON.getDouble("anger"));
						solrJSON.put("joy_score", scoreJSON.getDouble("joy"));
						solrJSON.put("sad_score", scoreJSON.getDouble("sad"));
						solrJSON.put("disgust_score", scoreJSON.getDouble("disgust"));
						solrJSON.put("fear_score", scoreJSON.getDouble("fear"));
						
						JSONArray angerKeywords = keywordsJSON.getJSONArray("anger");
						JSONArray joyKeywords = keywordsJSON.getJSONArray("joy");
						JSONArray sadKeywords = keywordsJSON.getJSONArray("sad");
						JSONArray disgustKeywords = keywordsJSON.getJSONArray("disgust");
						JSONArray fearKeywords = keywordsJSON.getJSONArray("fear");
						solrJSON.put("anger_keywords", angerKeywords);
						solrJSON.put("joy_keywords", joyKeywords);
						solrJSON.put("sad_keywords", sadKeywords);
						solrJSON.put("disgust_keywords", disgustKeywords);
						solrJSON.put("fear_keywords", fearKeywords);
						
						JSONArray allKeywords = new JSONArray();
						SIFSSolrUtil.concatArray(angerKeywords, allKeywords);
						SIFSSolrUtil.concatArray(joyKeywords, allKeywords);
						SIFSSolrUtil.concatArray(sadKeywords, allKeywords);
						SIFSSolrUtil.concatArray(disgustKeywords, allKeywords);
						SIFSSolrUtil.concatArray(fearKeywords, allKeywords);
						
						solrJSON.put("all_keywords", allKeywords);
						
						JSONObject sentimentJSON = featureObject.optJSONObject("sentiment");
						if(sentimentJSON != null) {
							String sentimentType = sentimentJSON.getString("type");
							if("negative".equalsIgnoreCase(sentimentType)) {
								solrJSON.put("negativesentiment_score", sentimentJSON.getDouble("score"));
							}
						}
					} else if("entityFeature".equalsIgnoreCase(names[j])) {
						JSONArray entities = featureObject.getJSONArray("entities");
						if(entities != null && entities.length()>0) {
							JSONArray entitiesName = new JSONArray();
							for(int k =0 ; k< entities.length(); k++) {
								JSONObject entityJSON = (JSONObject)entities.get(k);
								String entityName = entityJSON.getString("name");
								entitiesName.put(entityName);
							}
							solrJSON.put("entity", entitiesName);
						}
					}
					else if("classificationFeature".equalsIgnoreCase(names[j])) {
						solrJSON.put("classification", featureObject.getJSONArray("tags"));
					}
					else if("languageFeature".equalsIgnoreCase(names[j])) {
						if(featureObject.has("languages")) {
							solrJSON.put("languages_ss", featureObject.getJSONArray("languages"));
						}
						if(featureObject.has("language_segments")) {
							solrJSON.put("language_segments_ss", featureObject.getJSONArray("language_segments").toString());
						}
					} else if("conceptFeature".equalsIgnoreCase(names[j])) {
						// Concept features are not indexed
					} else if("metaFeatures".equalsIgnoreCase(names[j])) {
						JSONArray customFeaturesArray = (JSONArray)featureObject.get("features");
						for(int k =0 ;k< customFeaturesArray.length(); k++) {
							JSONObject customAttr = (JSONObject)customFeaturesArray.get(k);
							LOG.log(Level.FINE, "Custom attributes in features"+customAttr);
							if(customAttr.has("indexed")){
								if(customAttr.getBoolean("indexed")) {
									if(customAttr.getBoolean("isArray")){
										solrJSON.put(customAttr.getString("name"), customAttr.getJSONArray("valuearray"));
									} else {
										solrJSON.put(customAttr.getString("name"), customAttr.getString("value"));
									}
								}
							}
						}
					}
					// Tags and annotation-based lexicons follow the same rule as in
					// createCommunicationJSON, here collected across all features of the
					// attachment.
					if(featureObject.has("tags")) {
						SIFSSolrUtil.concatArray(featureObject.getJSONArray("tags"), tags);
					}
					
					Set<String> keys = featureObject.keySet();
					for(String key :keys){
						if(key.equalsIgnoreCase("annotations") && featureObject.has("tags")){
							SIFSSolrUtil.concatArray(featureObject.getJSONArray("tags"), lexicons);
						}
					}
				}
			}
			solrJSON.put("commtags", tags);
			solrJSON.put("lexicon_ss", lexicons);
			docJSON.put("doc", solrJSON);
	        solrActionJSON.put("add", docJSON);
		}
		// An attachment object with no keys gives back the empty outer object, without an add
		// entry.
		return solrActionJSON;
	}
}

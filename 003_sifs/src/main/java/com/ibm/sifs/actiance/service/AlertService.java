/*
 * Turns an incoming alert JSON object into a case JSON message and POSTs it to a case service over
 * HTTP. prepareAlertCaseMessage reads the "alert" object and builds the case id, a policy event,
 * the communications and fixed case attributes. createAttributes builds the policy-event
 * attributes and fills the case's participants array as a side effect. publishAlert takes its URL
 * and credentials from AlertServiceConfig's static fields, so those must be set before it is
 * called. The two public methods share no state beyond the constants.
 */
package com.ibm.sifs.actiance.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertService {
	private static final Logger LOG = Logger.getLogger(AlertService.class.getName());
	private static final String TIMESTAMP_FORMAT = "MM/dd/yyyy HH:mm:ss";
	private static final String TICKER = "ticker";
	private static final String INVOLVED_PARTIES = "involvedparties";
	private static final String PARTY_ROLE = "role";
	private static final String PARTY_NAME = "partyname";
	private static final String PARTY_ID = "partyid";
	private static final String TEXT_PLAIN = "text/plain";
	private static final String PRIMARY = "primary";
	private static final String INITIATOR = "initiator";
	private static final String PARTICIPANT = "participant";
	private static final String PARTICIPANT_ID = "Participant_";
	private static final String INTERNAL = "internal";
	/**
	 * Each call builds its own client and closes it in the finally block. Any failure, such as a
	 * bad URL, an I/O error or an unreadable response, is logged at SEVERE and gives false instead
	 * of an exception.
	 */
	public static boolean publishAlert(AlertServiceConfig config, String caseMessage) {

		Boolean successResponse = false;

		// With the default empty URL the builder finds no host, so building the target host fails
		// inside the try and the method returns false.
		String URL = AlertServiceConfig.getSERVICE_URL();
		String username = AlertServiceConfig.getSERVICE_AUTH_USER_NAME();
		String password = AlertServiceConfig.getSERVICE_AUTH_PASSWORD();
		CloseableHttpClient httpClient = null;
		
		try {

			URIBuilder builder = new URIBuilder(URL);
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			httpClient = httpClientBuilder.build();

			HttpClientContext context = HttpClientContext.create();
			// getPort() returns -1 when the URL has no explicit port, and HttpHost treats -1 as
			// the scheme's default port.
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// AuthScope.ANY lets these credentials answer a challenge from any host or realm.
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			AuthCache authCache = new BasicAuthCache();
			// The client answers the service's Digest challenge with the credentials above. A
			// DigestScheme cached before any challenge has no realm or nonce, so it is not cached.
			// Add AuthCache to the execution context
			context.setCredentialsProvider(credsProvider);
			context.setAuthCache(authCache);

			HttpPost httpPost = new HttpPost(builder.build());
			// The body is encoded as UTF-8, and the JSON content type is set both on the entity
			// and as an explicit header.
			StringEntity body = new StringEntity(caseMessage, "UTF-8");
			httpPost.setEntity(body);
			body.setContentType("application/json");
			httpPost.addHeader("content-type", "application/json");
			httpPost.addHeader("Accept", "application/json");

			HttpResponse httpresponse = httpClient.execute(targetHost, httpPost, context);
			LOG.log(Level.FINE,"AlertService.publishAlert() POST response status: " + httpresponse.getStatusLine());

			// Get response message data
			String respMessage = EntityUtils.toString(httpresponse.getEntity());
			LOG.log(Level.FINE,"AlertService.publishAlert() POST response message: " + respMessage);

			LOG.log(Level.FINE,"AlertService POST response status: " + httpresponse.getStatusLine());
			// Only exactly 200 counts as success, so other 2xx codes such as 201 or 204 still
			// return false.
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				successResponse = true;
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE,"Exception in publishAlert ", e);
		} finally {
			HttpClientUtils.closeQuietly(httpClient);
		}
		return successResponse;
	}

	/**
	 * Expects {"alert": {...}} with alertid, timestamp, alerturl, type and sourcedescription. A
	 * missing key or a wrong type throws inside the try, and the exception is printed instead of
	 * rethrown, so the method returns null and the caller treats that as no case.
	 */
	public static String prepareAlertCaseMessage(JSONObject message) {

		String caseMessage = null;

		try {

			JSONObject alertObject = message.getJSONObject("alert");

			JSONObject caseObject = new JSONObject();

			/** Case id **/
			caseObject.put("id", alertObject.get("alertid"));

			/** Case Text Events **/
			JSONArray textEvents = new JSONArray();
			// Text events are always sent as an empty array.
			caseObject.put("text-events", textEvents);

			// Case policy events

			String timestamp = alertObject.getString("timestamp");
			// The timestamp must match MM/dd/yyyy HH:mm:ss and is read as UTC. The formatter is
			// created per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date alertDate = sdf.parse(timestamp);

			JSONObject policyEvent = new JSONObject();
			policyEvent.put("foreign-url", alertObject.getString("alerturl"));
			// Stored as epoch milliseconds, not as the original string.
			policyEvent.put("timestamp", alertDate.getTime());
			policyEvent.put("category", alertObject.getString("type"));
			policyEvent.put("description", alertObject.getString("type"));
			policyEvent.put("policy", "Usecase");
			// createAttributes fills this array, and the case attaches it further down under
			// "participants".
			JSONArray participants = new JSONArray();
			policyEvent.put("attributes", createAttributes(alertObject, participants));
			policyEvent.put("type", "Alert");
			caseObject.put("policy-event", policyEvent);

			caseObject.put("subject", alertObject.getString("type"));

			caseObject.put("source", alertObject.getString("sourcedescription"));

			// Case communications, one per distinct commid
			JSONArray communications = new JSONArray();
			// Used only as a set of commids already seen. For evidences with commids A, B, A, two
			// communications are produced, and the first evidence for each commid supplies
			// referenceid and timestamp.
			HashMap<String, Integer> commMap = new HashMap<String, Integer>();

			if (alertObject.has("evidences")) {
				// The casts expect an array of objects; any other shape throws ClassCastException,
				// which the outer catch turns into a null result. Evidences without a commid are
				// skipped.
				JSONArray evidences = (JSONArray) alertObject.get("evidences");
				if (evidences != null && evidences.length() > 0) {
					for (int i = 0; i < evidences.length(); i++) {
						JSONObject evidencObj = (JSONObject) evidences.get(i);
						if (evidencObj.has("commid")) {
							String commId = evidencObj.getString("commid");
							if (!commMap.containsKey(commId)) {
								commMap.put(commId, 1);
								JSONObject communication = new JSONObject();
								communication.put("gcid", evidencObj.getString("referenceid"));
								communication.put("timestamp", evidencObj.getLong("timestamp"));
								communications.put(communication);
							}
						}
					}
				}
			}

			caseObject.put("communications", communications);

			// Case attributes

			JSONArray caseAttributes = new JSONArray();

			// Both case-level attributes are fixed values, not taken from the alert.
			caseAttributes.put(createCaseAttributeObject("Processing Engine", "Cognitive Work Bench", TEXT_PLAIN));

			caseAttributes.put(createCaseAttributeObject("Agent Version", "1.0", TEXT_PLAIN));
			caseObject.put("attributes", caseAttributes);

			caseObject.put("participants", participants);

			caseMessage = caseObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return caseMessage;
	}

	/**
	 * Builds the name, value and content-type triple used for both case attributes and
	 * policy-event attributes.
	 */
	private static JSONObject createCaseAttributeObject(String name, String value, String contentType)
			throws JSONException {

		JSONObject caseattribute = new JSONObject();
		caseattribute.put("name", name);
		caseattribute.put("value", value);
		caseattribute.put("content-type", contentType);

		return caseattribute;

	}

	/**
	 * Always starts with the fixed Asset Type attribute. The ticker string is split on commas into
	 * one Ticker attribute per token; StringTokenizer drops empty tokens, so "IBM,,AAPL" gives
	 * two. Exceptions are not caught here and propagate to prepareAlertCaseMessage.
	 */
	private static JSONArray createAttributes(JSONObject alertObject, JSONArray participants) {
		JSONArray attributes = new JSONArray();

		attributes.put(createCaseAttributeObject("Asset Type", "Equities", TEXT_PLAIN));
		if (alertObject.has(TICKER)) {
			String tickerList = alertObject.getString(TICKER);
			if (tickerList != null && tickerList.length() > 0) {
				StringTokenizer stringTokenizer = new StringTokenizer(tickerList, ",");
				while (stringTokenizer.hasMoreTokens()) {
					attributes.put(createCaseAttributeObject("Ticker", stringTokenizer.nextToken(), TEXT_PLAIN));
				}
			}

		}

		if (alertObject.has(INVOLVED_PARTIES)) {
			JSONArray parties = (JSONArray) alertObject.get(INVOLVED_PARTIES);
			if (parties != null && parties.length() > 0) {
				for (int i = 0; i < parties.length(); i++) {
					JSONObject partyObj = parties.getJSONObject(i);
					// role and partyname are required for every party; if either is missing, the
					// whole case message becomes null.
					String role = partyObj.getString(PARTY_ROLE);
					String partyName = partyObj.getString(PARTY_NAME);
					JSONObject particpantObj = new JSONObject();
					particpantObj.put("display-name", partyName);
					particpantObj.put("user-type", INTERNAL);
					// Participant ids follow array position from 1, so the third party becomes
					// Participant_3.
					particpantObj.put("participant-id", PARTICIPANT_ID + (i + 1));
					// user-id and network-id are both set from email, and only when partyid is
					// also present; the partyid value itself is not copied.
					if (partyObj.has(PARTY_ID) && partyObj.has("email")) {
						particpantObj.put("user-id", partyObj.getString("email"));
						particpantObj.put("network-id", partyObj.getString("email"));
					}

					// Matches "primary" in any letter case. Each primary party adds a Main Trader
					// attribute and the initiator role, so two primaries give two Main Trader
					// attributes.
					if (role != null && PRIMARY.equalsIgnoreCase(role)) {
						attributes.put(createCaseAttributeObject("Main Trader", partyName, TEXT_PLAIN));
						particpantObj.put("role", INITIATOR);
					} else {
						particpantObj.put("role", PARTICIPANT);
					}
					participants.put(particpantObj);

				}
			}
		}

		return attributes;
	}

}

/*
 * Turns a batch of risk indicators, as RiskIndicator.toJSON writes them, into one createEvidence
 * request and returns the ids the service assigns. persistRiskEvidence renames and reshapes each
 * indicator and wraps all of them in a single alert. It sends that alert with
 * SIFSRestClient.invokePOST, using the token and URL from the properties map given to the
 * constructor. It then unpacks the ids from the JSON string nested in the reply's message field.
 */
package com.ibm.sifs.common.persistence;

import com.ibm.sifs.services.client.SIFSRestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the risk evidences of a communication to the createEvidence service. Properties:
 * CreateEvidenceREST (the service URL) and JWT_TOKEN (sent as the access token).
 */
public class EvidencePersistence {

	static final transient Logger sifsLogger = LogManager.getLogger(EvidencePersistence.class);

	/**
	 * Held as given; JWT_TOKEN and CreateEvidenceREST are looked up on each call.
	 */
	private final Map<String, String> properties;

	public EvidencePersistence(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * Takes {"riskIndicators":[RiskIndicator.toJSON(), ...]} and posts
	 * {"alert":{"evidences":[{"type","riskscore","riskindicator","riskindicatorid","commid",
	 * "tickers" (comma list),"description","involvedparties":[{"partyid","role"}],
	 * "timestamp" (MM/dd/yyyy HH:mm:ss)}]}}. Returns the ids of the evidences created, empty when
	 * there was nothing to send or the service did not answer.
	 */
	public List<String> persistRiskEvidence(String riskEvidenceJSON) throws Exception {
		List<String> idList = new ArrayList<String>();
		// An absent or empty riskIndicators array returns the empty list before any request is
		// made.
		JSONArray riskIndArr = new JSONObject(riskEvidenceJSON).optJSONArray("riskIndicators");
		if (riskIndArr == null || riskIndArr.length() == 0) {
			return idList;
		}
		JSONArray evidences = new JSONArray();
		for (int i = 0; i < riskIndArr.length(); i++) {
			// evidenceType, score, code, id and evidenceTime are read with get methods, so one
			// indicator missing any of them throws and nothing in the batch is sent; description
			// falls back to an empty string.
			JSONObject riskIndObj = riskIndArr.getJSONObject(i);
			JSONObject evidence = new JSONObject();
			evidence.put("type", riskIndObj.getString("evidenceType"));
			evidence.put("riskscore", riskIndObj.getDouble("score"));
			evidence.put("riskindicator", riskIndObj.getString("code"));
			evidence.put("riskindicatorid", riskIndObj.getLong("id"));
			evidence.put("description", riskIndObj.optString("description"));
			if (riskIndObj.has("commId")) {
				evidence.put("commid", riskIndObj.getString("commId"));
			}
			// An array such as ["ORCL","MSFT"] becomes "ORCL,MSFT"; an absent or empty array
			// leaves the tickers key out.
			JSONArray tickers = riskIndObj.optJSONArray("tickers");
			if (tickers != null && tickers.length() > 0) {
				List<String> tickerList = new ArrayList<String>();
				for (int j = 0; j < tickers.length(); j++) {
					tickerList.add(tickers.getString(j));
				}
				evidence.put("tickers", String.join(",", tickerList));
			}
			JSONArray parties = new JSONArray();
			JSONArray partyArr = riskIndObj.optJSONArray("involvedParties");
			// Each party becomes an object with only the keys it has, so a party with neither
			// partyId nor role is sent as {}; without involvedParties an empty array is sent.
			for (int j = 0; partyArr != null && j < partyArr.length(); j++) {
				JSONObject inParty = partyArr.getJSONObject(j);
				JSONObject party = new JSONObject();
				if (inParty.has("partyId")) {
					party.put("partyid", inParty.getLong("partyId"));
				}
				if (inParty.has("role")) {
					party.put("role", inParty.getString("role"));
				}
				parties.put(party);
			}
			evidence.put("involvedparties", parties);
			// The evidence time is the communication's start, yyyy-MM-dd HH:mm:ss.
			evidence.put("timestamp", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
					.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(riskIndObj.getString("evidenceTime"))));
			// The timestamp put just above turns "2024-03-01 09:15:00" into "03/01/2024 09:15:00";
			// an evidenceTime that does not parse throws ParseException out of this method.
			evidences.put(evidence);
		}
		String content = new JSONObject().put("alert", new JSONObject().put("evidences", evidences)).toString();
		sifsLogger.debug("calling create evidence service : " + content);
		// All evidences go in one POST; a null result is logged with the full request body and
		// yields an empty list.
		String result = SIFSRestClient.invokePOST(properties.get("JWT_TOKEN"), properties.get("CreateEvidenceREST"), content);
		if (result == null) {
			sifsLogger.error("CDPJ0004E Create evidence service gave no answer for " + content);
			return idList;
		}
		// The reply's message value is itself a JSON string that must hold an evidences array;
		// each evidenceid is turned into text, so a numeric id comes back as a string such as
		// "42".
		JSONArray evidenceIds = new JSONObject(new JSONObject(result).getString("message")).getJSONArray("evidences");
		for (int j = 0; j < evidenceIds.length(); j++) {
			idList.add(evidenceIds.getJSONObject(j).get("evidenceid").toString());
		}
		return idList;
	}
}

/*
 * Holds one risk indicator, filled through plain setters, and serializes it with toJSON into the
 * keys EvidencePersistence.persistRiskEvidence reads. That reader requires id, code, score,
 * evidenceTime and evidenceType, so an indicator missing any of them makes the whole evidence
 * batch fail there. commId, description, parties and tickers may be left unset.
 */
package com.ibm.sifs.ecomm.pojo;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One risk indicator raised on a communication. toJSON gives the evidence entry that
 * EvidencePersistence turns into a createEvidence request, for example
 * {"id":12,"code":"RD12","score":0.85,"evidenceTime":"2024-03-01 09:15:00","commId":"ab12",
 * "evidenceType":"E-mail","description":"...","involvedParties":[{"partyId":7,"role":"primary"}],
 * "tickers":["ORCL"]}. Unset fields are left out; involvedParties and tickers are always arrays.
 */
public class RiskIndicator implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String code;
	private Double score;
	private String evidenceTime;
	private String commId;
	private String evidenceType;
	private String description;
	/**
	 * Only each party's id and role are serialized; names, contact points and job role are
	 * dropped.
	 */
	private List<Party> involvedParties;
	private List<String> tickers;

	public void setId(Long id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setScore(Double score) {
		this.score = score;
	}

	public void setEvidenceTime(String evidenceTime) {
		this.evidenceTime = evidenceTime;
	}

	public void setCommId(String commId) {
		this.commId = commId;
	}

	public void setEvidenceType(String evidenceType) {
		this.evidenceType = evidenceType;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setInvolvedParties(List<Party> involvedParties) {
		this.involvedParties = involvedParties;
	}

	public void setTickers(List<String> tickers) {
		this.tickers = tickers;
	}

	public String toJSON() {
		JSONObject riskObject = new JSONObject();
		// org.json removes a key when it is put with null, which is how unset fields are left out
		// of the output.
		riskObject.put("id", id);
		riskObject.put("code", code);
		riskObject.put("score", score);
		riskObject.put("evidenceTime", evidenceTime);
		riskObject.put("commId", commId);
		riskObject.put("evidenceType", evidenceType);
		riskObject.put("description", description);
		JSONArray parties = new JSONArray();
		if (involvedParties != null) {
			for (Party party : involvedParties) {
				JSONObject partyObject = new JSONObject();
				// A party with no id or no role gives an entry without that key, and
				// EvidencePersistence then skips the missing key.
				partyObject.put("partyId", party.getPartyId());
				partyObject.put("role", party.getRole());
				parties.put(partyObject);
			}
		}
		riskObject.put("involvedParties", parties);
		// The list's elements are copied in order into a new JSONArray, e.g. ["ORCL","MSFT"].
		riskObject.put("tickers", tickers == null ? new JSONArray() : new JSONArray(tickers));
		return riskObject.toString();
	}
}

/*
 * Bean holding one piece of evidence: its ids, type, description, risk score, timestamp, party and
 * communication id, and the risk indicator it supports. Values go in through setters, and getJSON
 * turns the current state into a flat JSON object for callers. Fields that are never set keep Java
 * defaults: 0 for the ids and score, null for the strings and the timestamp.
 */
package com.ibm.sifs.voice.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

/**
 * An evidence is the physical proof of a risk in the voice data.
 */
public class Evidence {

	private long evidenceId;

	private String evidenceType;

	private String description;

	private double riskScore;

	/**
	 * The single source for both the epochtime and date keys that getJSON emits.
	 */
	private Timestamp timestamp;

	private long partyId;

	private String communicationId;

	private String riskIndicator;

	private long riskIndicatorId;

	public long getEvidenceId() {
		return evidenceId;
	}

	public void setEvidenceId(long evidenceId) {
		this.evidenceId = evidenceId;
	}

	public String getEvidenceType() {
		return evidenceType;
	}

	public void setEvidenceType(String evidenceType) {
		this.evidenceType = evidenceType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getRiskScore() {
		return riskScore;
	}

	public void setRiskScore(double riskScore) {
		this.riskScore = riskScore;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public long getPartyId() {
		return partyId;
	}

	public void setPartyId(long partyId) {
		this.partyId = partyId;
	}
	
	public String getCommunicationId() {
		return communicationId;
	}

	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}

	/* returns a JSON object holding the properties of the Evidence object */
	public JSONObject getJSON() throws ParseException, IOException {

		// Builds a new object on each call, so later setter calls do not change objects already
		// returned.
		JSONObject evidenceObject = new JSONObject();
		evidenceObject.put("evidenceid", this.getEvidenceId());
		evidenceObject.put("riskindicatorid", this.getRiskIndicatorId());
		evidenceObject.put("riskindicator", this.getRiskIndicator());
		evidenceObject.put("type", this.getEvidenceType());
		evidenceObject.put("description", this.getDescription());
		evidenceObject.put("riskscore", this.getRiskScore());
		// Both time keys are derived from the same timestamp through SIDBUtil, so they always
		// describe one instant in two formats.
		evidenceObject.put("epochtime", SIDBUtil.getEpochTime(this.getTimestamp()));
		evidenceObject.put("date", SIDBUtil.formatToDate(this.getTimestamp()));
		evidenceObject.put("partyid", this.getPartyId());
		// This key is camel-cased while the others are lower-case, so JSON consumers must match it
		// exactly.
		evidenceObject.put("communicationId", this.getCommunicationId());
		
		return evidenceObject;

	}

	public String getRiskIndicator() {
		return riskIndicator;
	}

	public void setRiskIndicator(String riskIndicator) {
		this.riskIndicator = riskIndicator;
	}

	public long getRiskIndicatorId() {
		return riskIndicatorId;
	}

	public void setRiskIndicatorId(long riskIndicatorId) {
		this.riskIndicatorId = riskIndicatorId;
	}

}

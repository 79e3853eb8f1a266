/*
 * Evidence holds one evidence record: its type, description, score and time, the party it concerns
 * and a communication id. getJSON writes a subset of these as a flat JSONObject. The timestamp
 * goes to SIDBUtil twice, once for an epoch value and once for a date string. The fields
 * weightage, involvedParties, tickers, tradeSide and modelLookupCode are held only for callers of
 * the getters and never reach the JSON.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONObject;

public class Evidence {

	private long evidenceId;

	private String evidenceType;

	private String description;

	private double riskScore;

	private Timestamp timestamp;

	private double weightage;

	private long partyId;

	private String partyName;

	private String partyStatus;

	private String communicationId;
	
	/**
	 * The setters store the caller's list reference as it is, so later changes to that list show
	 * through getInvolvedParties and getTickers.
	 */
	private ArrayList<Party> involvedParties;
	
	private ArrayList<String> tickers;
	
	private long riskIndicatorId;
	
	private String tradeSide;
	
	private String modelLookupCode;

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

	public double getWeightage() {
		return weightage;
	}

	public void setWeightage(double weightage) {
		this.weightage = weightage;
	}

	public long getPartyId() {
		return partyId;
	}

	public void setPartyId(long partyId) {
		this.partyId = partyId;
	}

	public String getPartyName() {
		return partyName;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public String getCommunicationId() {
		return communicationId;
	}

	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}

	public String getPartyStatus() {
		return partyStatus;
	}

	public void setPartyStatus(String partyStatus) {
		this.partyStatus = partyStatus;
	}

	public ArrayList<Party> getInvolvedParties() {
		return involvedParties;
	}

	public void setInvolvedParties(ArrayList<Party> involvedParties) {
		this.involvedParties = involvedParties;
	}

	public ArrayList<String> getTickers() {
		return tickers;
	}

	public void setTickers(ArrayList<String> tickers) {
		this.tickers = tickers;
	}
	
	public long getRiskIndicatorId() {
		return riskIndicatorId;
	}

	public void setRiskIndicatorId(long riskIndicatorId) {
		this.riskIndicatorId = riskIndicatorId;
	}

	public String getTradeSide() {
		return tradeSide;
	}

	public void setTradeSide(String tradeSide) {
		this.tradeSide = tradeSide;
	}

	public String getModelLookupCode() {
		return modelLookupCode;
	}

	public void setModelLookupCode(String modelLookupCode) {
		this.modelLookupCode = modelLookupCode;
	}

	/**
	 * Returns the JSON format of the evidence object
	 * 
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() throws ParseException, IOException {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("evidenceid", getEvidenceId());
		// The risk indicator id is written right after the evidence id; both are primitive longs
		// and show 0 when never set.
		jsonObject.put("riskindicatorid", getRiskIndicatorId()); 
		jsonObject.put("type", getEvidenceType());
		jsonObject.put("description", getDescription());
		jsonObject.put("riskscore", getRiskScore());
		// Epoch and date are both derived from the one timestamp, so they describe the same
		// instant.
		jsonObject.put("epochtime", SIDBUtil.getEpochTime(getTimestamp()));
		jsonObject.put("date", SIDBUtil.formatToDate(getTimestamp()));
		
		// partyid is written even when no party is set; as a primitive long it then shows 0.
		jsonObject.put("partyid", getPartyId());
		// partyname and partystatus are written together and only when a name exists, so a status
		// without a name is dropped.
		if(null!=getPartyName()) {
		jsonObject.put("partyname", getPartyName());
		jsonObject.put("partystatus", getPartyStatus());
		}
		// This key is camel case, communicationId, unlike the lowercase keys above, and matches
		// the key Communication.getJSON uses.
		jsonObject.put("communicationId", getCommunicationId());

		return jsonObject;
	}

}

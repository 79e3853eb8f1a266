/*
 * Plain request holder carrying a string-to-double evidence score map, evidence IDs and party IDs
 * as Long lists, the risk model as JSON text, a timestamp, the full properties map and a ticker.
 * Setters keep the caller's objects by reference.
 */
package com.ibm.sifs.trade.inference;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class InferenceRequest {

	private HashMap<String,Double> evidenceWithHighScore;
	/**
	 * These IDs are Long, while InferData keeps evidence IDs and parties as String, so moving
	 * values between the two needs a conversion.
	 */
	private ArrayList<Long> evidenceIDs;
	private ArrayList<Long> allParties;
	/**
	 * The model is kept as raw JSON text rather than as a RiskModel object.
	 */
	private String modelJSON;
	private Timestamp datetime;
	private HashMap<String,String> allPropertiesMap;
	private String ticker;
	
	public HashMap<String,Double> getEvidenceWithHighScore() {
		return evidenceWithHighScore;
	}
	public void setEvidenceWithHighScore(HashMap<String,Double> evidenceWithHighScore) {
		this.evidenceWithHighScore = evidenceWithHighScore;
	}
	public String getModelJSON() {
		return modelJSON;
	}
	public void setModelJSON(String modelJSON) {
		this.modelJSON = modelJSON;
	}
	public HashMap<String,String> getAllPropertiesMap() {
		return allPropertiesMap;
	}
	public void setAllPropertiesMap(HashMap<String,String> allPropertiesMap) {
		this.allPropertiesMap = allPropertiesMap;
	}
	public ArrayList<Long> getAllParties() {
		return allParties;
	}
	public void setAllParties(ArrayList<Long> allParties) {
		this.allParties = allParties;
	}
	public String getTicker() {
		return ticker;
	}
	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
	public Timestamp getDatetime() {
		return datetime;
	}
	public void setDatetime(Timestamp datetime) {
		this.datetime = datetime;
	}
	public ArrayList<Long> getEvidenceIDs() {
		return evidenceIDs;
	}
	public void setEvidenceIDs(ArrayList<Long> evidenceIDs) {
		this.evidenceIDs = evidenceIDs;
	}
	
	
}

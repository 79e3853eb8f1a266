/*
 * Plain holder for one risk analysis result: a string-to-double score map, the lists of evidence
 * IDs and parties as strings, a ticker and a risk model name. InferRisk.AnalyseRisk returns one.
 */
package com.ibm.sifs.trade.inference;

import java.util.ArrayList;
import java.util.HashMap;

public class InferData {

	/**
	 * Setters keep the caller's map and lists by reference, with no copy, so later changes by the
	 * caller show through the getters.
	 */
	private HashMap<String,Double> evidenceWithHighScore;
	private ArrayList<String> allEvidenceID;
	private ArrayList<String> allParties;
	private String ticker; 
	private String riskModel;

	public String getTicker() { 
		return ticker;
	}
	public void setTicker(String ticker) {
		this.ticker = ticker;
	}
	public HashMap<String,Double> getEvidenceWithHighScore() {
		return evidenceWithHighScore;
	}
	public void setEvidenceWithHighScore(HashMap<String,Double> evidenceWithHighScore) {
		this.evidenceWithHighScore = evidenceWithHighScore;
	}
	public ArrayList<String> getAllEvidenceID() {
		return allEvidenceID;
	}
	public void setAllEvidenceID(ArrayList<String> allEvidenceID) {
		this.allEvidenceID = allEvidenceID;
	}

	public ArrayList<String> getAllParties() {
		return allParties;
	}
	public void setAllParties(ArrayList<String> allParties) {
		this.allParties = allParties;
	}
	public String getRiskModel() {
		return riskModel;
	}
	public void setRiskModel(String riskModel) {
		this.riskModel = riskModel;
	}
}

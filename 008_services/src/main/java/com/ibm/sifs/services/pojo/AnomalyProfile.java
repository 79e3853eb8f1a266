/*
 * AnomalyProfile holds one risk indicator's anomaly score, name, volume and date, and getJSON
 * writes the score, name, id and volume into a flat JSONObject.
 */
package com.ibm.sifs.services.pojo;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;

import org.json.JSONObject;

public class AnomalyProfile {

	private Date date;

	private long riskIndicatorId;
	
	/**
	 * The score is stored as a float, so it carries single precision, unlike the double scores on
	 * Alert and AlertRiskIndicator.
	 */
	private float anomalyScore;
	
	private String riskIndicatorName;

	private long volume;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getRiskIndicatorId() {
		return riskIndicatorId;
	}

	public void setRiskIndicatorId(long riskIndicatorId) {
		this.riskIndicatorId = riskIndicatorId;
	}

	public float getAnomalyScore() {
		return anomalyScore;
	}

	public void setAnomalyScore(float anomalyScore) {
		this.anomalyScore = anomalyScore;
	}

	public String getRiskIndicatorName() {
		return riskIndicatorName;
	}

	public void setRiskIndicatorName(String riskIndicatorName) {
		this.riskIndicatorName = riskIndicatorName;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	/**
	 * Returns the JSON format of the Anomaly Profile Object.
	 * 
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public JSONObject getJSON() throws ParseException, IOException {

		JSONObject jsonObject = new JSONObject();
		
		// The keys are short generic names (score, name, id, volume). The date field is not
		// written, so a caller who needs it must read getDate directly.
		jsonObject.put("score", getAnomalyScore());
		jsonObject.put("name", getRiskIndicatorName());
		jsonObject.put("id", getRiskIndicatorId());
		jsonObject.put("volume", getVolume());
		
		return jsonObject;
	}
}

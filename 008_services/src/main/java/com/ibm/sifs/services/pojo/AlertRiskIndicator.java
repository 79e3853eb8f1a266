/*
 * AlertRiskIndicator pairs a risk indicator id with a score and a timestamp, and getJSON exposes
 * only the id and score as a two-key JSONObject.
 */
package com.ibm.sifs.services.pojo;

import java.sql.Timestamp;

import org.json.JSONObject;

public class AlertRiskIndicator {

	private Timestamp timestamp;

	private long riskIndicatorId;

	private double score;

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public long getRiskIndicatorId() {
		return riskIndicatorId;
	}

	public void setRiskIndicatorId(long riskIndicatorId) {
		this.riskIndicatorId = riskIndicatorId;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	/**
	 * Returns the JSON format of the Alert Risk Indicator Object.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() {

		JSONObject jsonObject = new JSONObject();

		// The id goes out under nodeid; the timestamp stays on the object and is not written.
		jsonObject.put("nodeid", getRiskIndicatorId());
		jsonObject.put("score", getScore());

		return jsonObject;
	}
}

/*
 * AlertDetail carries a short alert record, and getJSON turns it into a JSONObject, reading each
 * field through its getter and formatting the creation time with SIDBUtil.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

public class AlertDetail {

	private long alertId;

	private Timestamp alertCreationTimestamp;
	
	private String alertType;
	
	private String ticker;
	
	/**
	 * This is a boxed Long, unlike alertId, so a party id can be absent, and null is then passed
	 * to the JSON put.
	 */
	private Long partyId;


	public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertId) {
		this.alertId = alertId;
	}

	public Timestamp getAlertCreationTimestamp() {
		return alertCreationTimestamp;
	}

	public void setAlertCreationTimestamp(Timestamp alertCreationTimestamp) {
		this.alertCreationTimestamp = alertCreationTimestamp;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlerttype(String alertType) {
		this.alertType = alertType;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public Long getPartyId() {
		return partyId;
	}

	public void setPartyId(Long partyId) {
		this.partyId = partyId;
	}

	/**
	 * Returns the JSON format of the Alert Detail Object.
	 * 
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() throws ParseException {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("alertid", getAlertId());
		// Only the formatted timestamp is written, under alertTime; no epoch form is added here.
		jsonObject.put("alertTime", SIDBUtil.formatToTimestamp(getAlertCreationTimestamp()));
		jsonObject.put("type", getAlertType());
		jsonObject.put("assetTicker", getTicker());
		jsonObject.put("partyid", getPartyId());
		// alertDesc repeats the alert type, so type and alertDesc are filled from the same getter.
		jsonObject.put("alertDesc", getAlertType());
		
		return jsonObject;
	}
	
}

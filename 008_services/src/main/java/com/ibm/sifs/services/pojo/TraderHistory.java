/*
 * Holds one past alert and renders its id, creation time, status and type as a JSON object. The
 * time is formatted through SIDBUtil.formatToTimestamp, which is why getJSON declares
 * ParseException.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

public class TraderHistory {
	private long alertId;
	private Timestamp alertCreationDateTime;
	private String alertStatus;
    private String alertType;
	
	
    public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertid) {
		this.alertId = alertid;
	}

	public Timestamp getAlertCreationDateTime() {
		return alertCreationDateTime;
	}

	public void setAlertCreationDateTime(Timestamp alertCreationDateTime) {
		this.alertCreationDateTime = alertCreationDateTime;
	}

	public String getAlertStatus() {
		return alertStatus;
	}

	public void setAlertStatus(String alertStatus) {
		this.alertStatus = alertStatus;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public JSONObject getJSON() throws ParseException
	{
		
		JSONObject alertObj = new JSONObject();
		
		// alertId is a primitive long, so an unset id is written as 0.
		alertObj.put("alertid", this.getAlertId());
		alertObj.put("alertTime", SIDBUtil.formatToTimestamp(this.getAlertCreationDateTime()));
		
		alertObj.put("alertType", this.getAlertType());
		alertObj.put("alertOutcome", this.getAlertStatus());
		// alertType is written twice, under alertType and again as alertDesc, so the two keys
		// carry the same value, or are both absent when it is null; the status goes out under
		// alertOutcome.
		alertObj.put("alertDesc", this.getAlertType()); 

		return alertObj;
	}
}

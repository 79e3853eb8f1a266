/*
 * Holds one risk indicator entry, made up of an id, a name and a lookup code, and renders it as a
 * three-key JSON object.
 */
package com.ibm.sifs.services.pojo;

import java.text.ParseException;

import org.json.JSONObject;

public class RiskIndicatorMaster {
	/**
	 * These fields have no access modifier, so other classes in this package can change them
	 * without going through the setters.
	 */
	long riskIndicatorId;
	String riskIndicatorName;
	String riskIndicatorLookupCode;
	
	public long getRiskIndicatorId() {
		return riskIndicatorId;
	}
	public void setRiskIndicatorId(long riskIndicatorId) {
		this.riskIndicatorId = riskIndicatorId;
	}
	public String getRiskIndicatorName() {
		return riskIndicatorName;
	}
	public void setRiskIndicatorName(String riskIndicatorName) {
		this.riskIndicatorName = riskIndicatorName;
	}
	public String getRiskIndicatorLookupCode() {
		return riskIndicatorLookupCode;
	}
	public void setRiskIndicatorLookupCode(String riskIndicatorLookupCode) {
		this.riskIndicatorLookupCode = riskIndicatorLookupCode;
	}
	
	/**
	 * The id key has no underscore, while the name and code keys use underscores. Consumers must
	 * match each key exactly.
	 */
	public JSONObject getJSON() throws ParseException {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("riskindicatorid", this.getRiskIndicatorId());
		jsonObject.put("risk_indicator_name", this.getRiskIndicatorName());
		jsonObject.put("risk_lookup_code", this.getRiskIndicatorLookupCode());
		
		return jsonObject;
	}
}

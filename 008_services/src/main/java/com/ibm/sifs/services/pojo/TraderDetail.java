/*
 * Holds a trader's identity, location, desk and contact fields and renders them as one JSON
 * object. It joins the two name parts into a single string and city and state into another, and
 * builds a profile link from the trader id.
 */
package com.ibm.sifs.services.pojo;

import java.text.ParseException;

import org.json.JSONObject;

public class TraderDetail{
    private String traderId;
    private String partyFirstName;
    private String partyLastName;
    private String city;
    private String state;
    private long deskNumber;
    private String primaryContactPoint;
	
	
    public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}

	public String getPartyFirstName() {
		return partyFirstName;
	}

	public void setPartyFirstName(String partyFirstName) {
		this.partyFirstName = partyFirstName;
	}

	public String getPartyLastName() {
		return partyLastName;
	}

	public void setPartyLastName(String partyLastName) {
		this.partyLastName = partyLastName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getDeskNumber() {
		return deskNumber;
	}

	public void setDeskNumber(long deskNumber) {
		this.deskNumber = deskNumber;
	}

	public String getPrimaryContactPoint() {
		return primaryContactPoint;
	}

	public void setPrimaryContactPoint(String primaryContactPoint) {
		this.primaryContactPoint = primaryContactPoint;
	}

	public JSONObject getJSON() throws ParseException
	{
		JSONObject traderObj = new JSONObject();
		
		traderObj.put("traderid", this.getTraderId());
		// String concatenation turns a null part into the text null, so first name A with no last
		// name gives "A null" instead of dropping the key.
		traderObj.put("traderName", this.getPartyFirstName()+" "+this.getPartyLastName());
		traderObj.put("location", this.getCity()+", "+this.getState());
		traderObj.put("contactNumber", this.getPrimaryContactPoint());
		// deskNumber is a primitive long, so an unset desk is written as 0.
		traderObj.put("desk", this.getDeskNumber());
		// The trader id is appended as-is; id T1 yields
		// /surveillance/involvedemployees/index.html?partyid=T1, and a null id yields
		// partyid=null.
		traderObj.put("traderProfile", "/surveillance/involvedemployees/index.html?partyid="+this.getTraderId());
		
		return traderObj;
	}
}

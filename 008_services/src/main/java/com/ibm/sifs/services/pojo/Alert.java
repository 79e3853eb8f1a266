/*
 * Alert holds one alert's fields behind plain getters and setters, and getJSON turns it into a
 * flat JSONObject. getJSON reads each value back through its getter. It hands the creation, start,
 * end and action times to SIDBUtil to get epoch and formatted forms. The ticker and asset class
 * entries come from tickerList through getTickersString and getAssetClassesString. tickerList is
 * the only state those helpers share, and the constructor starts it as an empty list.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Alert {

	private long alertId;

	private String alertType;

	private long alertSourceId;
	
	private String alertStatus;
	
	private String assignedToParty;
	
	private long assignedToPartyId;
	
	private String assignedToEmployeeId;
	
	private double alertScore;
	
	private Timestamp alertCreationTimestamp;
	
	private Date alertStartDate;
	
	private Date alertEndDate;
	
	/**
	 * Each Ticker supplies one ticker code and one asset class, and both comma-joined strings are
	 * built from this one list.
	 */
	private List<Ticker> tickerList;
	
	private String alertSource;
	
	private String alertActionStatus;
	
	private String alertActionComments;
	
	private Timestamp alertActionTimestamp;
	
	private long riskModelId;
	
	/**
	 * Starting with an empty list lets getJSON and the two string builders run on an alert that
	 * never had tickers set; they then give empty strings instead of failing.
	 */
	public Alert() {
		this.tickerList = new ArrayList<Ticker>();
	}
	
	public long getAlertId() {
		return alertId;
	}

	public void setAlertId(long alertId) {
		this.alertId = alertId;
	}

	public String getAlertType() {
		return alertType;
	}

	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public long getAlertSourceId() {
		return alertSourceId;
	}

	public void setAlertSourceId(long alertSourceId) {
		this.alertSourceId = alertSourceId;
	}

	public String getAlertStatus() {
		return alertStatus;
	}

	public void setAlertStatus(String alertStatus) {
		this.alertStatus = alertStatus;
	}

	public String getAssignedToParty() {
		return assignedToParty;
	}

	public void setAssignedToParty(String assignedToParty) {
		this.assignedToParty = assignedToParty;
	}

	public long getAssignedToPartyId() {
		return assignedToPartyId;
	}

	public void setAssignedToPartyId(long assignedToPartyId) {
		this.assignedToPartyId = assignedToPartyId;
	}

	public String getAssignedToEmployeeId() {
		return assignedToEmployeeId;
	}

	public void setAssignedToEmployeeId(String assignedToEmployeeId) {
		this.assignedToEmployeeId = assignedToEmployeeId;
	}

	public double getAlertScore() {
		return alertScore;
	}

	public void setAlertScore(double alertScore) {
		this.alertScore = alertScore;
	}

	public Timestamp getAlertCreationTimestamp() {
		return alertCreationTimestamp;
	}

	public void setAlertCreationTimestamp(Timestamp alertCreationTimestamp) {
		this.alertCreationTimestamp = alertCreationTimestamp;
	}

	public Date getAlertStartDate() {
		return alertStartDate;
	}

	public void setAlertStartDate(Date alertStartDate) {
		this.alertStartDate = alertStartDate;
	}

	public Date getAlertEndDate() {
		return alertEndDate;
	}

	public void setAlertEndDate(Date alertEndDate) {
		this.alertEndDate = alertEndDate;
	}
	
	public List<Ticker> getTickerList() {
		return tickerList;
	}

	/**
	 * The string builders iterate this list without a null check, so it must be a list, possibly
	 * empty, and not null.
	 */
	public void setTickerList(List<Ticker> tickerList) {
		this.tickerList = tickerList;
	}

	public String getAlertSource() {
		return alertSource;
	}

	public void setAlertSource(String alertSource) {
		this.alertSource = alertSource;
	}
	
	public String getAlertActionStatus() {
		return alertActionStatus;
	}

	public void setAlertActionStatus(String alertActionStatus) {
		this.alertActionStatus = alertActionStatus;
	}

	public String getAlertActionComments() {
		return alertActionComments;
	}

	public void setAlertActionComments(String alertActionComments) {
		this.alertActionComments = alertActionComments;
	}

	public Timestamp getAlertActionTimestamp() {
		return alertActionTimestamp;
	}

	public void setAlertActionTimestamp(Timestamp alertActionTimestamp) {
		this.alertActionTimestamp = alertActionTimestamp;
	}
	
	public long getRiskModelId() {
		return riskModelId;
	}

	public void setRiskModelId(long riskModelId) {
		this.riskModelId = riskModelId;
	}

	/**
	 * Returns the JSON format of the Alert Object.
	 * 
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() throws ParseException {

		JSONObject jsonObject = new JSONObject();

		// Fields not put here, such as alertSource and alertSourceId, never reach the JSON. The
		// key names are lowercase and differ from the field names; for example, riskModelId goes
		// out as modelid.
		jsonObject.put("alertid", getAlertId());
		jsonObject.put("type", getAlertType());
		jsonObject.put("status", getAlertStatus());
		jsonObject.put("assignedtoid", getAssignedToPartyId());
		jsonObject.put("assignedtoemployeeid", getAssignedToEmployeeId());
		jsonObject.put("assigned", getAssignedToParty());
		jsonObject.put("alertscore", getAlertScore());
		// Creation, start and end times each go out twice: as an epoch value here and as a
		// formatted date below, both from the same getter.
		jsonObject.put("epochtime", SIDBUtil.getEpochTime(getAlertCreationTimestamp()));
		jsonObject.put("startdateepochtime", SIDBUtil.getEpochTime(getAlertStartDate()));
		jsonObject.put("enddateepochtime", SIDBUtil.getEpochTime(getAlertEndDate()));
		jsonObject.put("date", SIDBUtil.formatToDate(getAlertCreationTimestamp()));
		jsonObject.put("startdate", SIDBUtil.formatToDate(getAlertStartDate()));
		jsonObject.put("enddate", SIDBUtil.formatToDate(getAlertEndDate()));
		jsonObject.put("ticker", getTickersString());
		jsonObject.put("assetclass", getAssetClassesString());
		jsonObject.put("alertactionstatus", getAlertActionStatus());
		jsonObject.put("alertactioncomments", getAlertActionComments());
		// The action timestamp gets only the formatted timestamp form, with no epoch key.
		jsonObject.put("alertactiontimestamp", SIDBUtil.formatToTimestamp(getAlertActionTimestamp()));
		jsonObject.put("modelid", getRiskModelId());
		
		return jsonObject;
	}
	
	/**
	 * Joins the non-null ticker codes with commas, in list order. The delimiter starts empty and
	 * becomes a comma only after the first value, so the result has no leading or trailing comma.
	 * For tickers A, null, B the result is A,B; for an empty list or all nulls it is the empty
	 * string.
	 */
	public String getTickersString() {
		StringBuilder tickers = new StringBuilder();
		String delimiter = "";
		
		for (Ticker tickerObj : getTickerList()) {
			if (tickerObj.getTicker() != null) {
				tickers.append(delimiter);
				tickers.append(tickerObj.getTicker());
				delimiter = ",";
			}
		}
		return tickers.toString();
	}
	
	public String getAssetClassesString() {
		StringBuilder assetClasses = new StringBuilder();
		String delimiter = "";
		
		for (Ticker tickerObj : getTickerList()) {
			// Nulls are skipped here independently of getTickersString, so positions in the two
			// strings need not match. For Tickers (A, no class) and (B, EQ), the tickers string is
			// A,B but the asset class string is just EQ.
			if (tickerObj.getAssetClass() != null) {
				assetClasses.append(delimiter);
				assetClasses.append(tickerObj.getAssetClass());
				delimiter = ",";
			}
		}
		return assetClasses.toString();
	}
}

/*
 * Holds one party's profile data, alert counts, supervisor details and per-date behaviour and
 * anomaly maps, and renders them as JSON in several shapes for different views. Most views check
 * the status case-insensitively against "active". For any other status they still emit the
 * sensitive keys, but with empty-string values, so the JSON keeps the same shape. The map-based
 * renderers need their maps set beforehand, because those maps have no default.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.resource.PartyResource;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Party {
	/**
	 * The logger is named after PartyResource, not Party.
	 */
	private static final String CLASS_NAME = PartyResource.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
    
    /**
     * String fields default to "" and numbers to zero. This lets the name join and the status
     * checks work on a party that was only partly filled in.
     */
    private long partyId = 0;
	private String partyFirstName = "";
	private String partyLastName = "";
	private String partyPosition = "";
	private String partyDivision = "";
	private String partyJobRole = "";
	private String supervisorName = "";
	private String supervisorEmail = "";
	private String supervisorPhone = "";
	/**
	 * Defaults to an empty Location, so the JSON renderers can read city, state, street and zip
	 * without a null check.
	 */
	private Location location = new Location();
	private String partyStatus = "";
	private String referenceId = "";
	private long deskNumber = 0;
	private int activeAlertsCount = 0;
	private int pastAlertsCount = 0;
	private String employeeId = "";
	private double riskRating =0.0;
	private String phone = "";
	private String email = "";
	/**
	 * No initializer, so it is 0 until set.
	 */
	private int timeInRole;
	/**
	 * A raw map, read by getAlertSummaryJSON as status name to count. It stays null until set.
	 */
	private Map alertSummary;
	/**
	 * Keyed by date, with one behaviour profile per date. It is null until set, and
	 * getBehaviourProfileJSON needs it.
	 */
	private Map<Date, BehaviorProfile> behaviorProfile;
	
	/**
	 * Each date maps to a list, because one date can hold several anomalies.
	 */
	private Map<Date, List<AnomalyProfile>> anomalyProfile;
	
	public Map<Date, List<AnomalyProfile>> getAnomalyProfile() {
		return anomalyProfile;
	}

	public void setAnomalyProfile(Map<Date, List<AnomalyProfile>> anomalyProfile) {
		this.anomalyProfile = anomalyProfile;
	}

	private int communicationCount = 0;
	private String traderId = "";

	public String getTraderId() {
		return traderId;
	}

	public void setTraderId(String traderId) {
		this.traderId = traderId;
	}

	public int getCommunicationCount() {
		return communicationCount;
	}

	public void setCommunicationCount(int communicationCount) {
		this.communicationCount = communicationCount;
	}

	public Map<Date, BehaviorProfile> getBehaviorProfile() {
		return behaviorProfile;
	}

	public void setBehaviorProfile(Map<Date, BehaviorProfile> behaviorProfile) {
		this.behaviorProfile = behaviorProfile;
	}
	public String getEmployeeId() {
		return employeeId;
	}
	
	public Map getAlertSummary() {
		return alertSummary;
	}

	public void setAlertSummary(Map alertSummary) {
		this.alertSummary = alertSummary;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}
	
	public double getRiskRating() {
		return riskRating;
	}
	public void setRiskRating(double riskRating) {
		this.riskRating = riskRating;
	}	

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getDeskNumber() {
		return deskNumber;
	}

	public void setDeskNumber(long deskNumber) {
		this.deskNumber = deskNumber;
	}

	
	public String getPartyPosition() {
		return partyPosition;
	}

	public void setPartyPosition(String partyPosition) {
		this.partyPosition = partyPosition;
	}
	
	public String getPartyDivision() {
		return partyDivision;
	}

	public void setPartyDivision(String partyDivision) {
		this.partyDivision = partyDivision;
	}

	public String getPartyJobRole() {
		return partyJobRole;
	}

	
	public void setPartyJobRole(String partyJobRole) {
		this.partyJobRole = partyJobRole;
	}

	public String getSupervisorName() {
		return supervisorName;
	}

	public void setSupervisorName(String supervisorName) {
		this.supervisorName = supervisorName;
	}
	
	public String getSupervisorEmail() {
		return supervisorEmail;
	}

	public void setSupervisorEmail(String supervisorEmail) {
		this.supervisorEmail = supervisorEmail;
	}

	public String getSupervisorPhone() {
		return supervisorPhone;
	}

	public void setSupervisorPhone(String supervisorPhone) {
		this.supervisorPhone = supervisorPhone;
	}


	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getPartyStatus() {
		return partyStatus;
	}

	public void setPartyStatus(String partyStatus) {
		this.partyStatus = partyStatus;
	}
	
	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	
	public int getActiveAlertsCount() {
		return activeAlertsCount;
	}

	public void setActiveAlertsCount(int activeAlertsCount) {
		this.activeAlertsCount = activeAlertsCount;
	}

	public int getPastAlertsCount() {
		return pastAlertsCount;
	}

	public void setPastAlertsCount(int pastAlertsCount) {
		this.pastAlertsCount = pastAlertsCount;
	}
	
	public int getTimeInRole() {
		return timeInRole;
	}

	public void setTimeInRole(int timeInRole) {
		this.timeInRole = timeInRole;
	}



	public long getPartyId() {
		return partyId;
	}

	public void setPartyId(long partyId) {
		this.partyId = partyId;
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
	
	/**
	 * The trim drops the joining space when a part is empty. For example, "Ann" and "" become "Ann
	 * " and then "Ann".
	 */
	public String getPartyFullName() {
		return (this.getPartyFirstName() + " " + this.getPartyLastName()).trim();
	}
	
	
	/**
	 * Each map entry becomes {date, anomalies[]}, in the map's iteration order, and all of them
	 * are wrapped under "commanomalies". An empty map gives an empty array. Exceptions from date
	 * formatting or from an anomaly's getJSON propagate.
	 */
	public JSONObject getAnomalyProfileJSON() throws Exception{
		JSONObject anomalyProfileJSON = new JSONObject();
		JSONArray dateArrayJSON= new JSONArray();
		Iterator it = anomalyProfile.entrySet().iterator();
		 while (it.hasNext()) {
			 JSONArray anomalyArray = new JSONArray();
	        Map.Entry<Date, List<AnomalyProfile>> pair = (Map.Entry)it.next();
	        List<AnomalyProfile> list = pair.getValue(); 
	        // Keeps the list order of anomalies within one date.
	        for(int k=0; k<list.size();k++){
	        	AnomalyProfile ap = list.get(k);
	        	anomalyArray.put(ap.getJSON());
	        }
	        JSONObject anomalyForDateJSON = new JSONObject();
	        anomalyForDateJSON.put("date", SIDBUtil.formatToDate( pair.getKey()));
	        anomalyForDateJSON.put("anomalies", anomalyArray);
	        dateArrayJSON.put(anomalyForDateJSON);
	        
		 }
		 anomalyProfileJSON.put("commanomalies", dateArrayJSON);
		 return anomalyProfileJSON;
	}
	
	/**
	 * Each date becomes one object holding the formatted date, the communication count, the
	 * emotion scores and a sentiment block. The objects are collected under "behaviorprofile" in
	 * the map's iteration order.
	 */
	public JSONObject getBehaviourProfileJSON() throws Exception{
		JSONObject behaviorProfileJSON = new JSONObject();
		JSONArray dateArrayJSON= new JSONArray();
		Iterator it = behaviorProfile.entrySet().iterator();
		 while (it.hasNext()) {
			JSONObject behaviorJSON = new JSONObject();
	        Map.Entry<Date, BehaviorProfile> pair = (Map.Entry)it.next();
	        BehaviorProfile bp = pair.getValue(); 
	        behaviorJSON.put("date", SIDBUtil.formatToDate( pair.getKey()));
	        behaviorJSON.put("totalcommunications", bp.getCommCount());
	        JSONObject emotionJSON = new JSONObject();
	        // Copies every emotion name and score pair into the object unchanged.
	        Iterator et = bp.getEmotions().entrySet().iterator();
	        while(et.hasNext()){
	        Map.Entry<String, Double> epair = (Map.Entry)et.next();
	        emotionJSON.put(epair.getKey(), epair.getValue());
	        }
	        behaviorJSON.put("emotions", emotionJSON);
	        JSONObject sentimentJSON = new JSONObject();
	        sentimentJSON.put("score", bp.getNegativeSentiScore());
	        // The label is fixed, because only the negative sentiment score is carried here.
	        sentimentJSON.put("type","negative");
	        behaviorJSON.put("sentiment", sentimentJSON);
	        dateArrayJSON.put(behaviorJSON);
	        
		 }
		 behaviorProfileJSON.put("behaviorprofile", dateArrayJSON);
		 return behaviorProfileJSON;
	}
	
	
	
	/**
	 * Each alert-summary entry becomes {status, count}, placed beside the party id and full name.
	 * The summary map must be set first, or a NullPointerException follows.
	 */
	public JSONObject getAlertSummaryJSON(){

        JSONObject partyJSON = new JSONObject();
        partyJSON.put("partyid", this.getPartyId());
        partyJSON.put("partyname", this.getPartyFullName());
        
        JSONArray summaryJSONArray = new JSONArray();
        Iterator it = alertSummary.entrySet().iterator();
        while(it.hasNext()){
        	JSONObject summaryJSON = new JSONObject();
        	Map.Entry<String, Integer> pair = (Map.Entry)it.next();
        	summaryJSON.put("status", pair.getKey());
        	summaryJSON.put("count", pair.getValue());
        	summaryJSONArray.put(summaryJSON);
        }
        
        partyJSON.put("alertsummary", summaryJSONArray);
        return partyJSON;
    }
	
	/**
	 * Builds a nested profile: partyprofile holds the id, names, alert figures, personalinfo and
	 * supervisor. The name, role, desk number, address, phone and email are always filled in. The
	 * risk rating, alert counts, time in role, employee id and supervisor details are filled in
	 * only for an active party.
	 */
	public JSONObject getJSON() {
		
		JSONObject partyProfileJSON = new JSONObject();

        JSONObject partyJSON = new JSONObject();
        partyJSON.put("partyid", this.getPartyId());
        partyJSON.put("firstname", this.getPartyFirstName());
        partyJSON.put("lastname", this.getPartyLastName());
        // Because the check ignores case, "Active" and "ACTIVE" both pass. A null status set
        // through the setter would throw here.
        if(this.getPartyStatus().equalsIgnoreCase("active")){
        partyJSON.put("riskrating", this.getRiskRating());
        partyJSON.put("activealerts", this.getActiveAlertsCount());
        partyJSON.put("pastviolations", this.getPastAlertsCount());
        }else{
        	// Inactive parties keep the keys with empty strings, so consumers see the same
        	// structure.
        	partyJSON.put("riskrating", "");
        	partyJSON.put("activealerts", "");
        	partyJSON.put("pastviolations", "");
        	
        }
        
        JSONObject personalInfoJSON = new JSONObject();
        personalInfoJSON.put("role", this.getPartyJobRole());
        personalInfoJSON.put("deskno", this.getDeskNumber());
        personalInfoJSON.put("street", this.getLocation().getStreet());
        personalInfoJSON.put("state", this.getLocation().getState());
        personalInfoJSON.put("city", this.getLocation().getCity());
        personalInfoJSON.put("postalcode", this.getLocation().getZip());
        personalInfoJSON.put("phone", this.getPhone());
        personalInfoJSON.put("email", this.getEmail());
        if(this.getPartyStatus().equalsIgnoreCase("active")){
        personalInfoJSON.put("timeinrole", this.getTimeInRole());
        personalInfoJSON.put("employeeid", this.getEmployeeId());
        }else{
        	personalInfoJSON.put("timeinrole", "");
        	personalInfoJSON.put("employeeid", "");
        }
        
        partyJSON.put("personalinfo", personalInfoJSON);
        
        JSONObject supervisorJSON = new JSONObject();
        // Supervisor contact details are also blanked for a party that is not active.
        if(this.getPartyStatus().equalsIgnoreCase("active")){
        supervisorJSON.put("phone", this.getSupervisorPhone());
        supervisorJSON.put("email", this.getSupervisorEmail());
        supervisorJSON.put("name", this.getSupervisorName());
        }else{
        	supervisorJSON.put("phone", "");
        	supervisorJSON.put("email", "");
        	supervisorJSON.put("name", "");
        }
        
        partyJSON.put("supervisor", supervisorJSON);
        
        partyProfileJSON.put("partyprofile", partyJSON);

        return partyProfileJSON;
    }
	/**
	 * Builds a flat row for party lists. The id, name and status are always present. Every other
	 * field is filled only for an active party and is blank otherwise.
	 */
	public JSONObject getPartyListJSON() {

        JSONObject partyJSON = new JSONObject();
        partyJSON.put("partyid", this.getPartyId());
        partyJSON.put("partyname", this.getPartyFullName());
        partyJSON.put("partystatus", this.getPartyStatus());
        if(this.getPartyStatus().equalsIgnoreCase("active")){
        partyJSON.put("riskrating", this.getRiskRating());
        partyJSON.put("activealerts", this.getActiveAlertsCount());
        partyJSON.put("pastviolations", this.getPastAlertsCount());
        partyJSON.put("role", this.getPartyJobRole());
        // Joins city and state, for example "Austin" and "TX" give "Austin, TX". With both left at
        // their defaults the value is ", ".
        partyJSON.put("location", this.getLocation().getCity() + ", " + this.getLocation().getState());
        partyJSON.put("phone", this.getPhone());
        partyJSON.put("email", this.getEmail());
        partyJSON.put("timeinrole", this.getTimeInRole());
        } else{
        	partyJSON.put("riskrating", "");
        	partyJSON.put("activealerts", "");
        	partyJSON.put("pastviolations", "");	
        	partyJSON.put("role","");
        	partyJSON.put("location","");
        	partyJSON.put("phone", "");
            partyJSON.put("email", "");
            partyJSON.put("timeinrole", "");
        }

        return partyJSON;
    }
	/**
	 * Carries only the identity and status, with no status-based blanking.
	 */
	public JSONObject getShortJSON() {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("partyid", this.getPartyId());
		jsonObject.put("partyname", this.getPartyFullName());
		jsonObject.put("partystatus", this.getPartyStatus());
        return jsonObject;
    }
	
	/**
	 * Produces one {partyid, partyname, role} entry per party, in list order. The status is not
	 * checked, so the role appears even for inactive parties. An empty list gives an empty array.
	 */
	public static JSONArray getInvolvedPartyJSONForSolr(ArrayList<Party> involvedParties){
		
		JSONArray partyJSONArray = new JSONArray();
		for(int i=0; i<involvedParties.size(); i++){
			Party p = involvedParties.get(i);
			JSONObject partyJSON = new JSONObject();
			partyJSON.put("partyid", p.getPartyId());
			partyJSON.put("partyname", p.getPartyFullName());
			partyJSON.put("role", p.getPartyJobRole());
			partyJSONArray.put(partyJSON);
		}
		return partyJSONArray;
	}
	
	
	/**
	 * Matches the list row but leaves out phone, email and time in role. The same active-only rule
	 * applies to the risk, alert, role and location fields.
	 */
	public JSONObject getInvolvedPartyForAlertJSON() {
		JSONObject partyJSON = new JSONObject();
		partyJSON.put("partyid", this.getPartyId());
		partyJSON.put("partyname", this.getPartyFullName());
		partyJSON.put("partystatus", this.getPartyStatus());
				
		if(this.getPartyStatus().equalsIgnoreCase("active")){
			partyJSON.put("riskrating", this.getRiskRating());
			partyJSON.put("activealerts", this.getActiveAlertsCount());
			partyJSON.put("pastviolations", this.getPastAlertsCount());
			partyJSON.put("role", this.getPartyJobRole());
			partyJSON.put("location",this.getLocation().getCity() + ", " + this.getLocation().getState());
			
		}else{
			partyJSON.put("riskrating", "");
			partyJSON.put("activealerts", "");
			partyJSON.put("pastviolations", "");	
			partyJSON.put("role","");
			partyJSON.put("location","");
		}
		return partyJSON;
	}
     
}

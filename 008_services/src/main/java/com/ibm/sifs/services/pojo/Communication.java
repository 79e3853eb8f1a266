/*
 * Communication carries one communication's id, type, initiator, participants and timestamp, plus
 * JSON tag and language data, and getJSON flattens it into one JSONObject. The four string fields
 * are passed to put on every call. The three JSON sub-objects and the timestamp-derived keys are
 * added only when present, so consumers must treat those keys as optional. Time formatting goes
 * through SIDBUtil.
 */
package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

public class Communication {

	private String communicationId;

	private String communicationType;

	private String initiator;

	/**
	 * Participants are held as one string, not a list, and are copied to the JSON as they are.
	 */
	private String participants;

	private JSONObject tagsJSON;
	
	private Timestamp communicationTimestamp;
	
	/**
	 * referenceId is kept on the object but not written by getJSON.
	 */
	private String referenceId;

	private JSONObject languagesJSON;
	
	private JSONObject languageSegmentsJSON;
	
	public String getCommunicationId() {
		return communicationId;
	}

	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}

	public String getCommunicationType() {
		return communicationType;
	}

	public void setCommunicationType(String communicationType) {
		this.communicationType = communicationType;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public String getParticipants() {
		return participants;
	}

	public void setParticipants(String participants) {
		this.participants = participants;
	}

	public JSONObject getTagsJSON() {
		return tagsJSON;
	}

	public void setTagsJSON(JSONObject tagsJSON) {
		this.tagsJSON = tagsJSON;
	}
	
	public Timestamp getCommunicationTimestamp() {
		return communicationTimestamp;
	}
	
	public void setCommunicationTimestamp(Timestamp communicationTimestamp) {
		this.communicationTimestamp = communicationTimestamp;
	}
	
	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	
	public JSONObject getLanguagesJSON() {
		return languagesJSON;
	}

	public void setLanguagesJSON(JSONObject languagesJSON) {
		this.languagesJSON = languagesJSON;
	}
	
	public JSONObject getLanguageSegmentsJSON() {
		return languageSegmentsJSON;
	}

	public void setLanguageSegmentsJSON(JSONObject languageSegmentsJSON) {
		this.languageSegmentsJSON = languageSegmentsJSON;
	}

	/**
	 * @return JSON format of the given object
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() throws ParseException, IOException {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("communicationId", getCommunicationId());
		jsonObject.put("communicationType", getCommunicationType());
		jsonObject.put("initiator", getInitiator());
		jsonObject.put("participants", getParticipants());
		
		// Each JSON sub-object is nested under its own key only when set; an unset one leaves its
		// key out entirely.
		if(getTagsJSON() != null)
			jsonObject.put("tags", getTagsJSON());
		
		if(getLanguagesJSON() != null)
			jsonObject.put("languages", getLanguagesJSON());
		
		if(getLanguageSegmentsJSON() != null)
			jsonObject.put("languagesegments", getLanguageSegmentsJSON());
		
		// The null check keeps a missing timestamp away from SIDBUtil. When the timestamp is set,
		// the same instant is written three ways: as epochtime, as a date string and as a time
		// string.
		if(getCommunicationTimestamp() != null)
		{
			jsonObject.put("epochtime", SIDBUtil.getEpochTime(getCommunicationTimestamp()));
			jsonObject.put("date", SIDBUtil.formatToDate(getCommunicationTimestamp()));
			jsonObject.put("time", SIDBUtil.formatToTime(getCommunicationTimestamp()));
		}
		
		return jsonObject;
	}
}

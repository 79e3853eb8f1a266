package com.ibm.sifs.services.pojo;

import com.ibm.sifs.services.common.util.SIDBUtil;

import java.sql.Timestamp;
import java.text.ParseException;

import org.json.JSONObject;

public class CommunicationEdit {
	
	private String communicationId;
	
	private String reviewerId;
	
	private Long reviewStatus;

	private JSONObject entityJSON;
	
	private Timestamp lastUpdatedTimestamp;
	

	/**
	 * @return the communicationId
	 */
	public String getCommunicationId() {
		return communicationId;
	}

	/**
	 * @param communicationId the communicationId to set
	 */
	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}

	/**
	 * @return the reviewerId
	 */
	public String getReviewerId() {
		return reviewerId;
	}

	/**
	 * @param reviewerId the reviewerId to set
	 */
	public void setReviewerId(String reviewerId) {
		this.reviewerId = reviewerId;
	}

	/**
	 * @return the reviewStatus
	 */
	public Long getReviewStatus() {
		return reviewStatus;
	}

	/**
	 * @param reviewStatus the reviewStatus to set
	 */
	public void setReviewStatus(Long reviewStatus) {
		this.reviewStatus = reviewStatus;
	}

	/**
	 * @return the entityJSON
	 */
	public JSONObject getEntityJSON() {
		return entityJSON;
	}

	/**
	 * @param entityJSON the entityJSON to set
	 */
	public void setEntityJSON(JSONObject entityJSON) {
		this.entityJSON = entityJSON;
	}

	/**
	 * @return the lastUpdatedTimestamp
	 */
	public Timestamp getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	/**
	 * @param lastUpdatedTimestamp the lastUpdatedTimestamp to set
	 */
	public void setLastUpdatedTimestamp(Timestamp lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}
	
	/**
	 * Returns the JSON format of the communication edit object
	 * 
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getJSON() throws ParseException {

		JSONObject jsonObject = new JSONObject();

		// Key casing is mixed: "communicationId" is camel case while the rest are lowercase.
		// Consumers match these exact strings.
		jsonObject.put("communicationId",getCommunicationId());
		jsonObject.put("reviewerid", getReviewerId());
		// reviewStatus is boxed, so a null status leaves "reviewstatus" out. A null entityJSON
		// likewise leaves "entityjson" out.
		jsonObject.put("reviewstatus", getReviewStatus());
		jsonObject.put("entityjson", getEntityJSON());
		// Written as a formatted string from SIDBUtil, not as a raw Timestamp. No null check comes
		// before the call.
		jsonObject.put("lastupdatedtimestamp", SIDBUtil.formatToTimestamp(getLastUpdatedTimestamp()));

		return jsonObject;
	}
	
	
}

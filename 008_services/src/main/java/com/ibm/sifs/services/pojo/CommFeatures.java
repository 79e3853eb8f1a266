package com.ibm.sifs.services.pojo;

import org.json.JSONObject;

public class CommFeatures {

	private String communicationId;

	/**
	 * Stored by reference, so later edits the caller makes to the passed JSONObject show through
	 * getFeatures.
	 */
	private JSONObject features;

	/**
	 * @return the communicationId
	 */
	public String getCommunicationId() {
		return communicationId;
	}

	/**
	 * @param communicationId
	 *            the communicationId to set
	 */
	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}

	/**
	 * @return the features
	 */
	public JSONObject getFeatures() {
		return features;
	}

	/**
	 * @param features
	 *            the features to set
	 */
	public void setFeatures(JSONObject features) {
		this.features = features;
	}

}

package com.ibm.sifs.services.common.util;

import org.json.JSONObject;

/**
 * Status and message of a service reply. A new reply holds status 200 and the message "Success",
 * which callers keep when nothing goes wrong.
 */
public class ServiceResponse {

	private int status = 200;
	private String message = SICommonConstants.SUCCESS_MESSAGE;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Builds a new object with the keys "status" and "message" on each call, so a caller may add
	 * keys of its own to the result.
	 */
	public JSONObject getJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(SICommonConstants.RESPONSE_STATUS, this.getStatus());
		jsonObject.put(SICommonConstants.RESPONSE_MESSAGE, this.message);
		return jsonObject;
	}
}

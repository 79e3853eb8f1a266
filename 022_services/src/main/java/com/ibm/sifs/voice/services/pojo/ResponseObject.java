package com.ibm.sifs.voice.services.pojo;

/**
 * The status code and body of the reply from the ingestion service.
 */
public class ResponseObject {

	private int responseStatusCode;

	private String responseMessage;

	public void setResponseStatusCode(int responseStatusCode) {
		this.responseStatusCode = responseStatusCode;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}

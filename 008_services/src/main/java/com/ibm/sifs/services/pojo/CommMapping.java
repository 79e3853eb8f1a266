package com.ibm.sifs.services.pojo;

import java.sql.Timestamp;

/**
 * Holds both a type name and its numeric id. Nothing here keeps the two consistent, so callers
 * should set them together.
 */
public class CommMapping {
	
	private Timestamp commDateTime;
	
	private String commType;
	
	/**
	 * Reads as 0 until setCommTypeId is called.
	 */
	private long commTypeId;
	
	private String referenceId;
	
	/**
	 * A String id, kept apart from referenceId; the two are separate values.
	 */
	private String communicationId;
	

	/**
	 * @return the commType
	 */
	public String getCommType() {
		return commType;
	}

	/**
	 * @param commType the commType to set
	 */
	public void setCommType(String commType) {
		this.commType = commType;
	}

	/**
	 * @return the commDateTime
	 */
	public Timestamp getCommDateTime() {
		return commDateTime;
	}

	/**
	 * @param commDateTime the commDateTime to set
	 */
	public void setCommDateTime(Timestamp commDateTime) {
		this.commDateTime = commDateTime;
	}

	/**
	 * @return the commTypeId
	 */
	public long getCommTypeId() {
		return commTypeId;
	}

	/**
	 * @param commTypeId the commTypeId to set
	 */
	public void setCommTypeId(long commTypeId) {
		this.commTypeId = commTypeId;
	}

	/**
	 * @return the referenceId
	 */
	public String getReferenceId() {
		return referenceId;
	}

	/**
	 * @param referenceId the referenceId to set
	 */
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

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
	
}

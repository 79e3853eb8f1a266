package com.ibm.sifs.services.pojo;

/**
 * Ties a source and target entity id by relation type to the communication named by
 * communicationId, together with the initiator's name and type. It has no JSON form of its own.
 */
public class CommEntityRel {

	/**
	 * The primitive ids read as 0 until set, so 0 cannot be told apart from "not set".
	 */
	private long entityRelTypeId;

	private long targetEntityId;

	private String communicationId;

	private long sourceEntityId;
	
	private String initiatorPartyName;
	
	private String initiatorPartyType;
	
	/**
	 * Boxed, unlike the other ids, so a missing initiator type is null rather than 0.
	 */
	private Long initiatorPartyTypeId;
	
	
	/**
	 * @return the initiatorPartyTypeId
	 */
	public Long getInitiatorPartyTypeId() {
		return initiatorPartyTypeId;
	}

	/**
	 * @param initiatorPartyTypeId the initiatorPartyTypeId to set
	 */
	public void setInitiatorPartyTypeId(Long initiatorPartyTypeId) {
		this.initiatorPartyTypeId = initiatorPartyTypeId;
	}

	/**
	 * @return the initiatorPartyName
	 */
	public String getInitiatorPartyName() {
		return initiatorPartyName;
	}

	/**
	 * @param initiatorPartyName the initiatorPartyName to set
	 */
	public void setInitiatorPartyName(String initiatorPartyName) {
		this.initiatorPartyName = initiatorPartyName;
	}

	/**
	 * @return the initiatorPartyType
	 */
	public String getInitiatorPartyType() {
		return initiatorPartyType;
	}

	/**
	 * @param initiatorPartyType the initiatorPartyType to set
	 */
	public void setInitiatorPartyType(String initiatorPartyType) {
		this.initiatorPartyType = initiatorPartyType;
	}

	/**
	 * @return the entityRelTypeId
	 */
	public long getEntityRelTypeId() {
		return entityRelTypeId;
	}

	/**
	 * @param entityRelTypeId
	 *            the entityRelTypeId to set
	 */
	public void setEntityRelTypeId(long entityRelTypeId) {
		this.entityRelTypeId = entityRelTypeId;
	}

	/**
	 * @return the targetEntityId
	 */
	public long getTargetEntityId() {
		return targetEntityId;
	}

	/**
	 * @param targetEntityId
	 *            the targetEntityId to set
	 */
	public void setTargetEntityId(long targetEntityId) {
		this.targetEntityId = targetEntityId;
	}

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
	 * @return the sourceEntityId
	 */
	public long getSourceEntityId() {
		return sourceEntityId;
	}

	/**
	 * @param sourceEntityId
	 *            the sourceEntityId to set
	 */
	public void setSourceEntityId(long sourceEntityId) {
		this.sourceEntityId = sourceEntityId;
	}

}

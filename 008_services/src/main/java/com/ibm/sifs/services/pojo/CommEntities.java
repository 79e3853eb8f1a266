package com.ibm.sifs.services.pojo;

/**
 * An entity mentioned in a communication, as written to the communication entities table. The
 * entity id and reference id are boxed so that "not found" (null) can be carried; the type id
 * reads 0 until set.
 */
public class CommEntities {

	private Long entityId;

	private String entityName;

	private String entityType;

	private long entityTypeId;

	private Long entityReferenceId;

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public long getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(long entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public Long getEntityReferenceId() {
		return entityReferenceId;
	}

	public void setEntityReferenceId(Long entityReferenceId) {
		this.entityReferenceId = entityReferenceId;
	}
}

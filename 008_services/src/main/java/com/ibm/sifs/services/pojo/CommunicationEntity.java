package com.ibm.sifs.services.pojo;

import org.json.JSONObject;

import com.ibm.sifs.services.util.DashboardConstants;

/**
 * One end of a network link: an entity with its name, type and the id of the record it refers
 * to (a party id for people).
 */
public class CommunicationEntity {

	private long entityId;

	private String entityName;

	private String entityType;

	private long entityReferenceId;

	public long getEntityId() {
		return entityId;
	}

	public void setEntityId(long entityId) {
		this.entityId = entityId;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public void setEntityReferenceId(long entityReferenceId) {
		this.entityReferenceId = entityReferenceId;
	}

	/**
	 * A null name or type leaves its key out.
	 */
	public JSONObject getJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(DashboardConstants.ENTITY_ID, this.getEntityId());
		jsonObject.put(DashboardConstants.ENTITY_NAME, this.entityName);
		jsonObject.put(DashboardConstants.ENTITY_TYPE, this.entityType);
		jsonObject.put(DashboardConstants.ENTITY_REFERENCE_ID, this.entityReferenceId);
		return jsonObject;
	}
}

/*
 * Holds one audit entry and turns it into the JSON object that the audit service receives. SIAudit
 * fills it through the five-argument constructor and then calls getJSON. The setters and the
 * no-argument constructor allow an entry to be built field by field.
 */
package com.ibm.sifs.services.common.audit;

import java.sql.Timestamp;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIAuditAction {
	
    private Timestamp time;

	private int level;
	
	private int type;
	
	private int subType;
	
	private String uId;

    private String payload; 

    public SIAuditAction(){
        
    }
	public SIAuditAction(int level, int type, int subType, String uId, String payload) {
        this.level = level;
        this.type = type;
        this.subType = subType;
        this.uId = uId;
        this.payload = payload;
    }

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public String getPayload() { 
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getUId() {
		return uId;
	}

	public void setUId(String uId) {
		this.uId = uId;
	}

    public JSONObject getJSON()
    {
        JSONObject jsonObject = new JSONObject();

        // The constructor leaves time unset, so unless setTime was called this value is null, and
        // org.json's put leaves out a key whose value is null.
        jsonObject.put(SIAuditConstants.TIME, getTime());
        // Every entry carries the fixed product id from SIAuditConstants next to its own fields.
        jsonObject.put(SIAuditConstants.PRODUCT_ID, SIAuditConstants.PRODUCT_ID_VALUE);
        jsonObject.put(SIAuditConstants.LEVEL, getLevel());
        jsonObject.put(SIAuditConstants.TYPE, getType());
        jsonObject.put(SIAuditConstants.SUB_TYPE, getSubType());

        jsonObject.put(SIAuditConstants.UID, getUId());
        jsonObject.put(SIAuditConstants.PAYLOAD, getPayload());
        
        return jsonObject;
    }
    
	/**
	 * Serialises the given list in its order and ignores this instance's own fields; an empty list
	 * gives "[]".
	 */
	public String getJSONArray(List<SIAuditAction> siAuditActionList) 
	{
	    JSONArray jsonArray = new JSONArray();

		for (SIAuditAction siAuditAction : siAuditActionList) {
			jsonArray.put(siAuditAction.getJSON());
		}
		
		return jsonArray.toString();
	}

}

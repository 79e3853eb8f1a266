/*
 * Holds one communication record as plain strings plus a participant list, and renders it as JSON
 * text. toJSON writes every field into one JSON object, with the participants as an array.
 * generateMetaFeatures builds a separate features document from a map. That document is only
 * returned, so a caller must pass it to setMetaFeatures before toJSON will include it.
 */
package com.ibm.sifs.ecomm.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Communication implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String commType;
	private String commChannel;
	private String commText;
	private String commStartTime;
	private String commEndTime;
	private String commSubject;
	private String sourceCommId;
	/**
	 * Kept as JSON text; toJSON stores it as a string value, so it appears escaped rather than as
	 * a nested object.
	 */
	private String metaFeatures;
	private String initiator;
	private List<String> participants;

	public String getCommType() {
		return commType;
	}

	public void setCommType(String commType) {
		this.commType = commType;
	}

	public String getCommChannel() {
		return commChannel;
	}

	public void setCommChannel(String commChannel) {
		this.commChannel = commChannel;
	}

	public String getCommText() {
		return commText;
	}

	public void setCommText(String commText) {
		this.commText = commText;
	}

	public String getCommStartTime() {
		return commStartTime;
	}

	public void setCommStartTime(String commStartTime) {
		this.commStartTime = commStartTime;
	}

	public String getCommEndTime() {
		return commEndTime;
	}

	public void setCommEndTime(String commEndTime) {
		this.commEndTime = commEndTime;
	}

	public String getCommSubject() {
		return commSubject;
	}

	public void setCommSubject(String commSubject) {
		this.commSubject = commSubject;
	}

	public String getSourceCommId() {
		return sourceCommId;
	}

	public void setSourceCommId(String globalCommId) {
		this.sourceCommId = globalCommId;
	}

	public String getMetaFeatures() {
		return metaFeatures;
	}

	public void setMetaFeatures(String metaFeatures) {
		this.metaFeatures = metaFeatures;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public List<String> getParticipants() {
		return participants;
	}

	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}

	public String toJSON()
	{
		JSONObject commObject = new JSONObject();
		// org.json drops a key whose value is null, so unset fields are left out of the output
		// rather than written as null.
		commObject.put("sourceCommId", sourceCommId);
		commObject.put("commType", commType);
		commObject.put("commChannel", commChannel);
		commObject.put("commSubject", commSubject);
		commObject.put("commText", commText);
		commObject.put("commStartTime", commStartTime);
		commObject.put("commEndTime", commEndTime);
		
		commObject.put("initiator", initiator);
		// A null participant list still yields an empty array, so the participants key is always
		// present.
		JSONArray participantArray = new JSONArray();
		if (participants != null) {
			for (String participant: participants) {
	        	participantArray.put(participant);
	        }
		}	
		commObject.put("participants", participantArray);
		commObject.put("metaFeatures", metaFeatures);
		return commObject.toString();
	}
	
    /**
     * Each map entry becomes its own single-key object in the features array, in the map's
     * iteration order. For example, {lang=en} gives {"features":[{"lang":"en"}]}. A null map gives
     * {"features":[]}, and an entry with a null value becomes an empty object.
     */
    public String generateMetaFeatures(Map<String, String> metaFeatureMap) {

        // Generate the JSON Message
        JSONObject metaJSONObject = new JSONObject();
        JSONArray metaFeatureArray = new JSONArray();

    	if (metaFeatureMap != null) {

	        Set<String> featureKeys = metaFeatureMap.keySet();
	        for (String key : featureKeys) {
	        	JSONObject featureObj = new JSONObject();
	        	featureObj.put(key, metaFeatureMap.get(key));
	        	metaFeatureArray.put(featureObj);
	        }
    	}
        metaJSONObject.put("features", metaFeatureArray);
        return metaJSONObject.toString();
    }
	
}

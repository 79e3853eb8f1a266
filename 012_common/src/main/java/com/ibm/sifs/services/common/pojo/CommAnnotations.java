/*
 * Holds the system-produced and user-produced annotation JSON for one communication and merges
 * them. getEntityJSON parses both through Annotation.getAnnotations, system first and user second,
 * so a user entry with the same type-id-plus-text key replaces the system one. getJSON wraps that
 * merged result together with the communication id. getCommLexicons reads the two objects directly
 * and collects the distinct entity names.
 */
package com.ibm.sifs.services.common.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ibm.sifs.services.common.util.SICommonConstants;

public class CommAnnotations {
	
	private String communicationId;
	private JSONObject systemAnnotatedJSON; 
	private JSONObject userAnnotatedJSON;
	public String getCommunicationId() {
		return communicationId;
	}
	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
	}
	public JSONObject getSystemAnnotatedJSON() {
		return systemAnnotatedJSON;
	}
	public void setSystemAnnotatedJSON(JSONObject systemAnnotatedJSON) {
		this.systemAnnotatedJSON = systemAnnotatedJSON;
	}
	public JSONObject getUserAnnotatedJSON() {
		return userAnnotatedJSON;
	}
	public void setUserAnnotatedJSON(JSONObject userAnnotatedJSON) {
		this.userAnnotatedJSON = userAnnotatedJSON;
	}
	
	/**
	 * Either JSON may be null and is then skipped; the Set drops names found in both, and the
	 * result is empty when both are null.
	 */
	public Set<String> getCommLexicons(){
		Set<String> commLexicons = new HashSet<String>();
		if(this.getSystemAnnotatedJSON() != null){
			JSONArray annotationsArray = this.getSystemAnnotatedJSON().getJSONArray("annotations");		
		    for(int i = 0; i < annotationsArray.length();i++) {
		    	JSONObject annotationObject = annotationsArray.getJSONObject(i);
		    	commLexicons.add(annotationObject.getString(SICommonConstants.ENTITY_NAME));
		    }
		}   
	    
	    if(this.getUserAnnotatedJSON() != null){
			JSONArray annotationsArray = this.getUserAnnotatedJSON().getJSONArray("annotations");		
		    for(int i = 0; i < annotationsArray.length();i++) {
		    	JSONObject annotationObject = annotationsArray.getJSONObject(i);
		    	commLexicons.add(annotationObject.getString(SICommonConstants.ENTITY_NAME));
		    }
		}
		return commLexicons;

	}	
	public JSONObject getJSON(){
		JSONObject jsonObject = new JSONObject();   
		jsonObject.put(SICommonConstants.COMMUNICATION_ID, this.getCommunicationId());
		// The merged array sits one level down, as {"annotations": [...]} under entityjson, not
		// directly beside the id.
		jsonObject.put(SICommonConstants.ENTITY_JSON, this.getEntityJSON());
		return jsonObject;
	}
	
	/**
	 * Example: system holds "7bond" and "9swap" and user holds "7bond"; the merged array has two
	 * entries, with "7bond" marked issystemgenerated false, in HashMap order.
	 */
	public JSONObject getEntityJSON(){
		JSONObject annotationsObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		Map<String, Annotation> annotationMap = new HashMap<String, Annotation>();
		
		if(this.getSystemAnnotatedJSON() != null){
			//add system annotation
			annotationMap.putAll(Annotation.getAnnotations(this.getSystemAnnotatedJSON(), true));			
		}   
	    
	    if(this.getUserAnnotatedJSON() != null){
	    	//if user has also tagged the same lexicon, the user tagged annotation replaces the system one
	    	annotationMap.putAll(Annotation.getAnnotations(this.getUserAnnotatedJSON(), false));				
	    }
	    
	    for (Entry<String, Annotation> entry : annotationMap.entrySet()) {
		    Annotation annotaion = entry.getValue();
		    jsonArray.put(annotaion.getJSON());
		}
	    
	    annotationsObject.put(SICommonConstants.ENTITY_ANNOTATIONS, jsonArray);
	    
	    return annotationsObject;
	}
}

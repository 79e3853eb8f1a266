/*
 * Models one entity annotation on a communication and converts it to and from org.json form.
 * getAnnotations parses the "annotations" array of a JSON object into a map keyed by entity type
 * id plus entity text. It gives every entry the system-generated flag the caller passes in.
 * getJSON writes one annotation back out, and removeAnnotation chains the two: parse, drop one
 * key, then serialize the rest. Because the map is a HashMap, the output array does not keep the
 * input order.
 */
package com.ibm.sifs.services.common.pojo;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ibm.sifs.services.common.util.SICommonConstants;

public class Annotation {
	
	private String entitytypeid;
	private String entityname;
	private String entitycolorcode;
	private String entitytext;
	private String entitytypeCategory;
	/**
	 * Never read from incoming JSON; only the constructor or the setter sets it, so the caller
	 * decides it.
	 */
	private boolean isSystemGenerated;
	
	public Annotation(boolean isSystemGenerated){
		this.isSystemGenerated = isSystemGenerated;
	}
	
	public String getEntitytypeid() {
		return entitytypeid;
	}
	
	public void setEntitytypeid(String entitytypeid) {
		this.entitytypeid = entitytypeid;
	}
	
	public String getEntityname() {
		return entityname;
	}
	
	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}
	
	public String getEntitycolorcode() {
		return entitycolorcode;
	}
	
	public void setEntitycolorcode(String entitycolorcode) {
		this.entitycolorcode = entitycolorcode;
	}

	public String getEntitytext() {
		return entitytext;
	}

	public void setEntitytext(String entitytext) {
		this.entitytext = entitytext;
	}
	
	public String getEntitytypeCategory() {
		return entitytypeCategory;
	}

	public void setEntitytypeCategory(String entitytypeCategory) {
		this.entitytypeCategory = entitytypeCategory;
	}
	
	public boolean isSystemGenerated() {
		return isSystemGenerated;
	}

	public void setSystemGenerated(boolean isSystemGenerated) {
		this.isSystemGenerated = isSystemGenerated;
	}
	
	public JSONObject getJSON(){
		JSONObject jsonObject = new JSONObject();   
		jsonObject.put(SICommonConstants.ENTITY_ANNOTATIONS_TYPE_ID, this.getEntitytypeid());
		jsonObject.put(SICommonConstants.ENTITY_ANNOTATIONS_TYPE_CATEGORY, this.getEntitytypeCategory());
		jsonObject.put("entityname", this.getEntityname());
		jsonObject.put("entitycolorcode", this.getEntitycolorcode());
		jsonObject.put("entitytext", this.getEntitytext());
		// The flag goes out under issystemgenerated, which getAnnotations never reads, so parsing
		// this output again takes the flag from the caller once more.
		jsonObject.put(SICommonConstants.ENTITY_ANNOTATIONS_IS_SYSTEM_GENERATED, this.isSystemGenerated());
		return jsonObject;
	}
	
	public static Map<String, Annotation> getAnnotations(JSONObject annotationJSON, boolean isSystemGenerated){		
		Map<String, Annotation> annotationMap = new HashMap<String, Annotation>();	   
	    if(annotationJSON != null){
	    	// getJSONArray and getString throw a JSONException when the array or any of the five
	    	// string fields is missing, so one incomplete entry fails the whole parse; a null
	    	// object instead yields an empty map.
	    	JSONArray annotationsArray = annotationJSON.getJSONArray("annotations");	
		    for(int i = 0; i < annotationsArray.length();i++) {
		    	JSONObject annotationObject = annotationsArray.getJSONObject(i);
		    	Annotation annotation = new Annotation(isSystemGenerated);
		    	annotation.setEntitytypeid(annotationObject.getString(SICommonConstants.ENTITY_ANNOTATIONS_TYPE_ID));
		    	annotation.setEntitytypeCategory(annotationObject.getString(SICommonConstants.ENTITY_ANNOTATIONS_TYPE_CATEGORY));
		    	annotation.setEntityname(annotationObject.getString(SICommonConstants.ENTITY_NAME));
		    	annotation.setEntitycolorcode(annotationObject.getString(SICommonConstants.ENTITY_ANNOTATIONS_COLOR_CODE));
		    	annotation.setEntitytext(annotationObject.getString(SICommonConstants.ENTITY_ANNOTATIONS_TEXT));	    	
		    
		    	// The key is type id followed by text, e.g. "7" and "bond" give "7bond"; a later
		    	// entry with the same key overwrites the earlier one.
		    	annotationMap.put(annotation.getEntitytypeid() + annotation.getEntitytext(), annotation);
		    }
	    }
	    return annotationMap;
	}	

	
	/**
	 * The key must be built as in getAnnotations; a key that is not present removes nothing, and
	 * the remaining entries come back rebuilt under "annotations".
	 */
	public static JSONObject removeAnnotation(String key, JSONObject annotationJSON, boolean isSystemGenerated){
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		Map<String, Annotation> annotationMap = getAnnotations(annotationJSON, isSystemGenerated);	   
	    if(annotationMap != null){
	    	annotationMap.remove(key);	    	
	    	for (Entry<String, Annotation> entry : annotationMap.entrySet()) {
			    Annotation annotaion = entry.getValue();
			    jsonArray.put(annotaion.getJSON());
			}
	    	return json.put(SICommonConstants.ENTITY_ANNOTATIONS, jsonArray);
	    }
	    return null;
	}	

}

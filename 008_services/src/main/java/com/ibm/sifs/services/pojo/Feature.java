package com.ibm.sifs.services.pojo;

import org.json.JSONObject;

public class Feature {
	private String featureName;
	/**
	 * The setter stores the given object directly, so the caller and this Feature share one
	 * JSONObject.
	 */
	private JSONObject featureTagsJSON;
	/**
	 * @return the featureName
	 */
	public String getFeatureName() {
		return featureName;
	}
	/**
	 * @param featureName the featureName to set
	 */
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
	/**
	 * @return the featureTagsJSON
	 */
	public JSONObject getFeatureTagsJSON() {
		return featureTagsJSON;
	}
	/**
	 * @param featureTagsJSON the featureTagsJSON to set
	 */
	public void setFeatureTagsJSON(JSONObject featureTagsJSON) {
		this.featureTagsJSON = featureTagsJSON;
	}
}

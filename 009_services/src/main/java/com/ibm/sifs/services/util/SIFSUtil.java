/*
 * Builds JSON request bodies as strings with org.json and checks input text against a pattern.
 * Each public create method assembles JSONObject and JSONArray instances from SIConstants keys and
 * literal values and returns toString(). The two private helpers each build one repeated fragment:
 * a severity object for the assessment list and a score band for the range list. The methods keep
 * no state between calls. validateNotToHaveSpecialCharacters checks a string against
 * SIConstants.REGEX_PATTERN and signals failure by throwing rather than by a return value.
 */
package com.ibm.sifs.services.util;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIFSUtil {
	/**
	 * createAssessmentJSON
	 * @param context
	 * @return String
	 */
	public static String createAssessmentJSON(String context) {
		//{"context":"bd_fci_fp_app_traffic","value":"very_high","type":"folio","values":[{"type":"createName","value":"Very High Alert","name":"Very High Alert","description":"Very High Alert"},{"type":"createDescription","value":"Very High Alert","name":"Very High Alert","description":"Very High Alert"}]}
		String json = null;
		// The returned array holds four severity objects in the order very_high, high, medium,
		// low; each has the shape of the object in the comment above, with its own value and
		// labels.
		JSONArray values = new JSONArray();
		// context is copied into all four objects; a null context would make org.json's put drop
		// the context key from each.
		JSONObject veryHighObj = createAssementContext(context, SIConstants.VERY_HIGH_VALUE, SIConstants.VERY_HIGH_ALERT);
		JSONObject highObj = createAssementContext(context, SIConstants.HIGH_VALUE, SIConstants.HIGH_ALERT);
		JSONObject mediumObj = createAssementContext(context, SIConstants.MEDIUM_VALUE, SIConstants.MEDIUM_ALERT);
		JSONObject lowObj = createAssementContext(context, SIConstants.LOW_VALUE, SIConstants.LOW_ALERT);
		values.put(veryHighObj);
		values.put(highObj);
		values.put(mediumObj);
		values.put(lowObj);
		json = values.toString();
		return json;
	}

	/**
	 * createAssementContext
	 * @param context
	 * @param severityValue
	 * @param alertValue
	 * @return JSONObject
	 */
	private static JSONObject createAssementContext(String context, String severityValue, String alertValue) {
		// Both nested entries repeat alertValue as value, name and description and differ only in
		// their type tag.
		JSONObject contextObj = new JSONObject();
		contextObj.put(SIConstants.CONTEXT, context);
		contextObj.put(SIConstants.VALUE, severityValue);
		contextObj.put(SIConstants.TYPE, SIConstants.FOLIO_TYPE);
		JSONArray valuesArray = new JSONArray();
		JSONObject valueObj = new JSONObject();
		valueObj.put(SIConstants.TYPE, SIConstants.CREATE_NAME_TYPE);
		valueObj.put(SIConstants.VALUE, alertValue);
		valueObj.put(SIConstants.NAME, alertValue);
		valueObj.put(SIConstants.DESCRIPTION, alertValue);
		valuesArray.put(valueObj);
		// A fresh object is needed here; reusing the first one would overwrite its fields and put
		// the same instance into the array twice.
		valueObj = new JSONObject();
		valueObj.put(SIConstants.TYPE, SIConstants.CREATE_DESCRIPTION_TYPE);
		valueObj.put(SIConstants.VALUE, alertValue);
		valueObj.put(SIConstants.NAME, alertValue);
		valueObj.put(SIConstants.DESCRIPTION, alertValue);
		valuesArray.put(valueObj);
		contextObj.put(SIConstants.VALUES, valuesArray);
		return contextObj;
	}
	
	/**
	 * createAnalysisFlowJSON
	 * @param flowName
	 * @param fciContext
	 * @param systemReference
	 * @return String
	 */
	public static String createAnalysisFlowJSON(String flowName, String fciContext, String systemReference) {
		 //{"name":"bd_fci_fp_app_traffic_sifs","description":"bd_fci_fp_app_traffic_sifs","context":"bd_fci_fp_app_traffic","elementSystemStereotype":"external","deployment_metadata":[{"version":"1.0.0","reference":"<systemReference>","dataHandler":"","endpoint":""}]}
		 String json = null;
		 // flowName serves as both name and description of the flow.
		 JSONObject flowObj = new JSONObject();
		 flowObj.put(SIConstants.NAME, flowName);
		 flowObj.put(SIConstants.DESCRIPTION, flowName);
		 flowObj.put(SIConstants.CONTEXT, fciContext);
		 flowObj.put(SIConstants.ELEMENT_STEREOTYPE, SIConstants.EXTERNAL);
		 JSONArray deployArr = new JSONArray();
		 JSONObject deployObj = new JSONObject();
		 deployObj.put(SIConstants.VERSION, SIConstants.VERSION_VALUE);
		 // systemReference is the only caller-supplied field of the single deployment entry; if it
		 // is null, org.json leaves the reference key out.
		 deployObj.put(SIConstants.REFREENCE, systemReference);
		 deployObj.put(SIConstants.DATA_HANDLER, SIConstants.EMPTY_STRING);
		 deployObj.put(SIConstants.END_POINT, SIConstants.EMPTY_STRING);
		 deployArr.put(deployObj);
		 flowObj.put(SIConstants.DEPLOYMENT_METADATA, deployArr);
		 json = flowObj.toString();
		return json;
	}
	
	/**
	 * createApproveAnalysisFlowJSON
	 * @param flowMap
	 * @return String
	 */
	public static String createApproveAnalysisFlowJSON(Map<String, String> flowMap) {
		String json = null;
		JSONObject flowObj = new JSONObject();
		// Only the version_id entry of flowMap is read; if it is missing, get returns null and the
		// output holds just the state key. A null flowMap throws NullPointerException.
		flowObj.put(SIConstants.VERSION, flowMap.get(SIConstants.VERSION_ID));
		flowObj.put(SIConstants.STATE, SIConstants.APPROVED_STATE);
		json = flowObj.toString();
		return json;
	}
	
	/**
	 * createContextPropertyJSON
	 * @param fciContextId
	 * @return String
	 */
	public static String createContextPropertyJSON(long fciContextId){
		//{"readOnly":"false","propertyType":{"stereotype":{"value":"url"}},"prominence":1,"context":{"id":58}}
		String json = null;
		// readOnly is the string "false" while prominence and the context id are JSON numbers,
		// matching the sample above.
		JSONObject propertyObj = new JSONObject();
		propertyObj.put(SIConstants.READ_ONLY, SIConstants.FALSE);
		JSONObject valueObject = new JSONObject();
		valueObject.put(SIConstants.VALUE, SIConstants.PROPERTY_URL);
		JSONObject propertyType = new JSONObject();
		propertyType.put(SIConstants.STEREOTYPE, valueObject);
		propertyObj.put(SIConstants.PROPERTY_TYPE, propertyType);
		propertyObj.put(SIConstants.PROMINENCE, 1);
		JSONObject contextObj = new JSONObject();
		// The long is written as a number, so an id of 58 gives {"id":58}.
		contextObj.put(SIConstants.ID, fciContextId);
		propertyObj.put(SIConstants.CONTEXT, contextObj);
	    json = propertyObj.toString();
		return json;
	}
	
	/**
	 * createContextJSON
	 * @param fciContext
	 * @return String
	 */
	public static String createContextJSON(String fciContext) {
		//[{"name":"bd_fci_fp_app_traffic","description":"Custom Context for SIFS","stereotype":"bd_fci_fp_app_traffic","additionalData":"alert_triage_review"}]
		JSONArray contextArr = new JSONArray();
		// fciContext fills both name and stereotype; description and additionalData are fixed
		// literals.
		JSONObject contextObj = new JSONObject();
		contextObj.put(SIConstants.NAME, fciContext);
		contextObj.put(SIConstants.DESCRIPTION, "Custom Context for SIFS");
		contextObj.put(SIConstants.STEREOTYPE, fciContext);
		contextObj.put(SIConstants.ADDITION_DATA, "alert_triage_review");
		contextArr.put(contextObj);
		return contextArr.toString();
	}
	
	/**
	 * createContextAssessmentJSON
	 * @param fciContext
	 * @return String
	 */
	public static String createContextAssessmentJSON(String fciContext) {
		/*[{"context":{"value":"bd_fci_fp_app_traffic","typeTable":"CFFACT.FRAUD_ASSESSMENT_VALUE"},
		 * "ranges":[{"minScore":951,"fraudAssessmentValue":{"value":"very_high","typeTable":"CFFACT.FRAUD_ASSESSMENT_VALUE"}},
		 * {"minScore":701,"fraudAssessmentValue":{"value":"high","typeTable":"CFFACT.FRAUD_ASSESSMENT_VALUE"}},
		 * {"minScore":451,"fraudAssessmentValue":{"value":"medium","typeTable":"CFFACT.FRAUD_ASSESSMENT_VALUE"}},
		 * {"minScore":0,"fraudAssessmentValue":{"value":"low","typeTable":"CFFACT.FRAUD_ASSESSMENT_VALUE"}}]}]
		 */
		JSONArray values = new JSONArray();
		JSONObject contextAssessment = new JSONObject();
		JSONObject contextObj = new JSONObject();
		contextObj.put(SIConstants.VALUE, fciContext);
		contextObj.put(SIConstants.TYPE_TABLE, "CFFACT.FRAUD_ASSESSMENT_VALUE");
		// Bands are listed from the highest minScore down, 951, 701, 451 and 0, using the same
		// four severity codes as createAssessmentJSON.
		JSONArray ranges = new JSONArray();
		ranges.put(rangeJSON(951, SIConstants.VERY_HIGH_VALUE));
		ranges.put(rangeJSON(701, SIConstants.HIGH_VALUE));
		ranges.put(rangeJSON(451, SIConstants.MEDIUM_VALUE));
		ranges.put(rangeJSON(0, SIConstants.LOW_VALUE));
		contextAssessment.put(SIConstants.CONTEXT, contextObj);
		// The ranges key is a literal here rather than an SIConstants entry.
		contextAssessment.put("ranges", ranges);
		values.put(contextAssessment);
		return values.toString();
	}
	
	/**
	 * rangeJSON
	 * @param range
	 * @param severity
	 * @return JSONObject
	 */
	private static JSONObject rangeJSON(long range, String severity) {
		// range becomes the band's minScore, and the severity is tagged with the same type table
		// name as the context object.
		JSONObject rangeObj = new JSONObject();
		rangeObj.put(SIConstants.MIN_SCORE, range);
		JSONObject fraudAssessmentValueObj = new JSONObject();
		fraudAssessmentValueObj.put(SIConstants.VALUE, severity);
		fraudAssessmentValueObj.put(SIConstants.TYPE_TABLE, "CFFACT.FRAUD_ASSESSMENT_VALUE");
		rangeObj.put("fraudAssessmentValue", fraudAssessmentValueObj);
		return rangeObj;
	}
	
	/**
	 * Checking for special characters
	 */
	public static void validateNotToHaveSpecialCharacters(String inputText) throws Exception {				       
		// Null skips the check. Because both regex groups need one character, "a" is rejected
		// while "abc" passes; "a:b" passes, but "a-b:c" fails because ':' may not follow '-',
		// "ab:" fails because the text must end in the second group's characters, and "x;y" fails
		// because ';' is in neither group.
		if (inputText != null && !SIConstants.REGEX_PATTERN.matcher(inputText).matches()) {
			// The message includes the rejected text, and the checked Exception type forces
			// callers to catch or declare it.
			throw new Exception("Validation error. Unexpected characters found in input text " + inputText);
		}
	}
}

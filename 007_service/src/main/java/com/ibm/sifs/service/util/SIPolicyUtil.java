/*
 * Validates and converts the JSON body of a policy request, whose fields sit under a top-level
 * "policy" object. validatePolicyJSON parses the text and throws SIException at the first field
 * that is missing or has characters outside the shared pattern. createPolicy parses the same text
 * again into a Policy and checks nothing, so validation has to run first whenever input must be
 * checked. Both use the key constants below.
 */
package com.ibm.sifs.service.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sifs.service.pojo.Policy;
import com.ibm.sifs.services.common.util.SIException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class SIPolicyUtil {

	private static final String CLASS_NAME = SIPolicyUtil.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/*
	 * Below keys represent the JSON Elements received by policy API.
	 */
	public static final String KEY_POLICY = "policy";
	public static final String KEY_POLICY_CODE = "policycode";
	public static final String KEY_POLICY_NAME = "policyname";
	public static final String KEY_POLICY_TYPE = "policytype";
	public static final String KEY_POLICY_SUB_CATEGORY = "policysubcategory";
	public static final String KEY_POLICY_DESCRIPTION = "policydescription";
	public static final String KEY_POLICY_FEATURES = "features";
	public static final String KEY_POLICY_FEATURE_NAME = "name";
	public static final String KEY_POLICY_FEATURE_THRESHOLD = "threshold";
	public static final String KEY_POLICY_ROLE = "role";

	private SIPolicyUtil() {}
	
	/**
	 * Checks fields in a fixed order (code, name, type, subcategory, description, roles, features)
	 * and stops at the first failure, so the message names only that field. The body must hold a
	 * policy object; without one, policyJSON is null and the first get throws NullPointerException
	 * instead of SIException.
	 */
	public static void validatePolicyJSON(String newValue) throws IOException, SQLException, SIException {
		LOG.entering(CLASS_NAME, "Validate policy.");
		String policyCode, featureName, role, policyName, policyType, policySubcategory, policyDescription;
		// Malformed JSON text surfaces as the IOException this method declares.
		JSONObject jsonObject = JSONObject.parse(newValue);
		JSONObject policyJSON = (JSONObject) jsonObject.get(KEY_POLICY);
		// A non-string value under this key fails the cast with ClassCastException before any
		// validation message.
		policyCode = (String) policyJSON.get(KEY_POLICY_CODE);
		// Code is checked for null and empty before matching; name, type, subcategory and
		// description for null only.
		if(policyCode == null || policyCode.isEmpty()) {
			throw new SIException("Validation error. Policy code cannot be empty or null.");
		}
		else
		{
			// matches() tests the entire string, so one disallowed character anywhere fails:
			// "AB_1" passes, while "AB.1" fails because the dot is not in the set.
			Matcher matcher = EcommDIConstants.REGEX_PATTERN.matcher(policyCode);
			if (!matcher.matches()) {
	    		throw new SIException("Validation error. Policy code can only have alphanumeric characters or '_|#&!$=' as special character.");
	    	}
			
			// Validate policy name
			policyName = (String) policyJSON.get(KEY_POLICY_NAME);
			// An empty name passes this null check but then fails the pattern, whose + needs at
			// least one character, so empty values are still rejected.
			if (policyName == null) {
				throw new SIException("Validation error. Policy name cannot be null.");
			}
			matcher = EcommDIConstants.REGEX_PATTERN.matcher(policyName);
			if (!matcher.matches()) {
	    		throw new SIException("Validation error. Policy name can only have alphanumeric characters or '_|#&!$=' as special character.");
	    	}
			
			// Validate policy type
			policyType = (String) policyJSON.get(KEY_POLICY_TYPE);
			if (policyType == null) {
				throw new SIException("Validation error. Policy type cannot be null.");
			}
			matcher = EcommDIConstants.REGEX_PATTERN.matcher(policyType);
			if (!matcher.matches()) {
	    		throw new SIException("Validation error. Policy type can only have alphanumeric characters or '_|#&!$=' as special character.");
	    	}
			
			// Validate policy subcategory
			policySubcategory = (String) policyJSON.get(KEY_POLICY_SUB_CATEGORY);
			if (policySubcategory == null) {
				throw new SIException("Validation error. Policy subcategory cannot be null.");
			}
			matcher = EcommDIConstants.REGEX_PATTERN.matcher(policySubcategory);
			if (!matcher.matches()) {
	    		throw new SIException("Validation error. Policy subcategory can only have alphanumeric characters or '_|#&!$=' as special character.");
	    	}
			
			// Validate policy description
			policyDescription = (String) policyJSON.get(KEY_POLICY_DESCRIPTION);
			if (policyDescription == null) {
				throw new SIException("Validation error. Policy description cannot be null.");
			}
			matcher = EcommDIConstants.REGEX_PATTERN.matcher(policyDescription);
			if (!matcher.matches()) {
	    		throw new SIException("Validation error. Policy description can only have alphanumeric characters or '_|#&!$=' as special character.");
	    	}
			
			// Validate policy roles
			JSONArray roleJSONArray = (JSONArray) policyJSON.get(KEY_POLICY_ROLE);
		    // Roles are optional: a missing array skips the check and an empty array passes. Each
		    // element must be a string matching the pattern.
		    if(roleJSONArray!=null) {
		    	for(int i=0;i<roleJSONArray.size();i++) {
					role = (String) roleJSONArray.get(i);
					matcher = EcommDIConstants.REGEX_PATTERN.matcher(role);
			    	if (!matcher.matches()) {
			    		throw new SIException("Validation error. Policy Type can only have alphanumeric characters or '_|#&!$=' as special character.");
			    	}
        		}
		    }
		    
		    // Validate policy features
			JSONArray featureJSONArray = (JSONArray) policyJSON.get(KEY_POLICY_FEATURES);
			// Features are mandatory: a missing array and an empty array raise the same error.
			// Each entry must be an object whose name is non-null and matches the pattern;
			// thresholds are not checked.
			if(featureJSONArray!=null) {
			    if(featureJSONArray.size()==0) { 
			    	throw new SIException("Validation error. Atleast one feature should be defined in the policy.");
			    }
			    else {
			    	for(int i=0;i<featureJSONArray.size();i++) {
			    		JSONObject featureJSON = (JSONObject) featureJSONArray.get(i);
						featureName = (String) featureJSON.get(KEY_POLICY_FEATURE_NAME);
						if(featureName == null || !EcommDIConstants.REGEX_PATTERN.matcher(featureName).matches()) {
			    			throw new SIException("Validation error. Feature name can only have alphanumeric characters or '_|#&!$=' as special character.");
			    		}
		    		}
			    }
			} else {
			    throw new SIException("Validation error. Atleast one feature should be defined in the policy.");
			}
		}
}

	/**
	 * Builds a Policy from the JSON without validating it, so absent keys just become null fields.
	 */
	public static Policy createPolicy(String newValue) throws IOException {
	    LOG.entering(CLASS_NAME, "Create policy object.");
	    JSONObject jsonObject = JSONObject.parse(newValue);
		JSONObject policyJSON = (JSONObject) jsonObject.get(KEY_POLICY);
		Policy policy = new Policy();
		// Keeps the raw request text alongside the extracted fields.
		policy.setPolicyJSON(newValue);
		policy.setPolicyCode((String) policyJSON.get(KEY_POLICY_CODE));
		policy.setPolicyName((String) policyJSON.get(KEY_POLICY_NAME));
		// The JSON policy type is stored as the policy's category.
		policy.setPolicyCategory((String) policyJSON.get(KEY_POLICY_TYPE));
		policy.setPolicySubCategory((String) policyJSON.get(KEY_POLICY_SUB_CATEGORY));
		policy.setPolicyDescription((String) policyJSON.get(KEY_POLICY_DESCRIPTION));
		// Every policy created here starts with status 1.
		policy.setPolicyStatus(1);
		JSONArray roleArr = (JSONArray) policyJSON.get(KEY_POLICY_ROLE);
		// Without a role array setRoles is never called, so roles keep the Policy's default; an
		// empty array gives an empty list.
		if (roleArr != null) {
			List<String> roleList = new ArrayList<>();
			for (int i = 0; i < roleArr.size(); i++) {
				roleList.add((String) roleArr.get(i));
			}
			policy.setRoles(roleList);
		}

		return policy;
	}
}

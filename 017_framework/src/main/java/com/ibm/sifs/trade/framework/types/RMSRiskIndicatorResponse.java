/*
 * Bundles three collections into one return value: a two-level map ending in org.json JSONObject
 * values, a set of strings, and a map from string to a list of strings. The constructor stores the
 * given references without copying. The fields are public as well as reachable through getters and
 * setters, so any holder can replace or change them.
 */
package com.ibm.sifs.trade.framework.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class RMSRiskIndicatorResponse {
		
		/**
		 * A lookup needs both keys; a missing outer key makes get return null before the inner map
		 * is reached.
		 */
		public Map<String, Map<String, JSONObject>> allModels;
		public HashSet<String> allRdClasses;
		public HashMap<String, ArrayList<String>> defaultLookUpCodes;
		
		public RMSRiskIndicatorResponse(Map<String, Map<String, JSONObject>> allModels, HashSet<String> allRdClasses, HashMap<String, ArrayList<String>> defaultLookUpCodes) {
			this.allModels = allModels;
			this.allRdClasses = allRdClasses;
			this.defaultLookUpCodes = defaultLookUpCodes;
		}
		
		public Map<String, Map<String, JSONObject>> getAllModels() {
			return allModels;
		}

		public void setAllModels(Map<String, Map<String, JSONObject>> allModels) {
			this.allModels = allModels;
		}

		public HashSet<String> getAllRdClasses() {
			return allRdClasses;
		}

		public void setAllRdClasses(HashSet<String> allRdClasses) {
			this.allRdClasses = allRdClasses;
		}

		public HashMap<String, ArrayList<String>> getDefaultLookUpCodes() {
			return defaultLookUpCodes;
		}

		public void setDefaultLookUpCodes(HashMap<String, ArrayList<String>> defaultLookUpCodes) {
			this.defaultLookUpCodes = defaultLookUpCodes;
		}
		
		

}

/*
 * Carries one risk model's settings: a string-to-Boolean map reached through getConfig and
 * setConfig, three string-to-string indicator maps, a Long-keyed Boolean map, a Metadata object
 * and a JSON string. It only stores and returns references. Nothing here parses riskModelJSONStr
 * or keeps it consistent with the other fields, so whoever builds an instance must fill them
 * together.
 */
package com.ibm.sifs.trade.framework.types;

import java.io.Serializable;
import java.util.HashMap;

public class RiskModel implements Serializable{
		
		/**
		 * Exposed only through getConfig and setConfig, not through accessors named after the
		 * field.
		 */
		private HashMap<String, Boolean> rIndicator;
		private HashMap<String, String> tradeRiskIndicator;
		private HashMap<String, String> commRiskIndicator;
		private HashMap<String, String> partyRiskIndicator;
		/**
		 * Keys are boxed Long, so get(5) with an int literal boxes to Integer, never equals a Long
		 * key and returns null; use 5L.
		 */
		private HashMap<Long, Boolean> mandatoryRiskId;
		private Metadata metadata;
		private String riskModelJSONStr;
		
		
		public String getRiskModelJSONStr() {
			return riskModelJSONStr;
		}
		public void setRiskModelJSONStr(String riskModelJSONStr) {
			this.riskModelJSONStr = riskModelJSONStr;
		}
		public HashMap<String, Boolean> getConfig() {
			return rIndicator;
		}
		public void setConfig(HashMap<String, Boolean> config) {
			rIndicator = config;
		}
		public Metadata getMetadata() {
			return metadata;
		}
		public void setMetadata(Metadata metadata) {
			this.metadata = metadata;
		}
		
		public HashMap<String, String> getTradeRiskIndicator() {
			return tradeRiskIndicator;
		}
		public void setTradeRiskIndicator(HashMap<String, String> tradeRiskIndicator) {
			this.tradeRiskIndicator = tradeRiskIndicator;
		}
		public HashMap<String, String> getCommRiskIndicator() {
			return commRiskIndicator;
		}
		public void setCommRiskIndicator(HashMap<String, String> commRiskIndicator) {
			this.commRiskIndicator = commRiskIndicator;
		}
		public HashMap<String, String> getPartyRiskIndicator() {
			return partyRiskIndicator;
		}
		public void setPartyRiskIndicator(HashMap<String, String> partyRiskIndicator) {
			this.partyRiskIndicator = partyRiskIndicator;
		}
		public HashMap<Long, Boolean> getMandatoryRiskId() {
			return mandatoryRiskId;
		}
		public void setMandatoryRiskId(HashMap<Long, Boolean> mandatoryRiskId) {
			this.mandatoryRiskId = mandatoryRiskId;
		}
		
	
}

/*
 * Holds the settings of one risk model: its name, detection and communication-history windows, a
 * decay flag, evidence flags and its rules. The rules are held both as a list and as a map keyed
 * by string. It is Serializable, and its Rule entries can be written with it because Rule is
 * Serializable too.
 */
package com.ibm.sifs.trade.framework.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Metadata implements Serializable{


	
		private String modelName;
		/**
		 * Starts false, so getApplyDecay returns false rather than null until a caller sets it.
		 */
		private Boolean applyDecay=false;
		private String detectionWindow ;
		/**
		 * Unlike applyDecay this wrapper has no default, so it is null until set and unboxing the
		 * getter's result would throw NullPointerException.
		 */
		private Boolean eCommEvidenceRequired;
		/**
		 * The setters store each reference as given and nothing keeps the list and the map in
		 * step, so a caller filling one must fill the other if both are read.
		 */
		private ArrayList<Rule> rules;
		private HashMap<String, Rule> ruleMap;
		/**
		 * Primitive, so it reads 0 when never set.
		 */
		private int commHistoryWindow;
		private boolean generateAlertPerEvidence;
		
		
		public String getModelName() {
			return modelName;
		}
		public void setModelName(String modelName) {
			this.modelName = modelName;
		}
		
		public Boolean getApplyDecay() {
			return applyDecay;
		}
		public void setApplyDecay(Boolean applyDecay) {
			this.applyDecay = applyDecay;
		}
		
		public String getDetectionWindow() {
			return detectionWindow;
		}
		public void setDetectionWindow(String detectionWindow) {
			this.detectionWindow = detectionWindow;
		}
		
		public ArrayList<Rule> getRules() {
			return rules;
		}
		public void setRules(ArrayList<Rule> rules) {
			this.rules = rules;
		}		
		public int getCommHistoryWindow() {
			return commHistoryWindow;
		}
		public void setCommHistoryWindow(int commHistoryWindow) {
			this.commHistoryWindow = commHistoryWindow;
		}
		public Boolean geteCommEvidenceRequired() {
			return eCommEvidenceRequired;
		}
		public void seteCommEvidenceRequired(Boolean eCommEvidenceRequired) {
			this.eCommEvidenceRequired = eCommEvidenceRequired;
		}
		public HashMap<String, Rule> getRuleMap() {
			return ruleMap;
		}
		public void setRuleMap(HashMap<String, Rule> ruleMap) {
			this.ruleMap = ruleMap;
		}
		public boolean isGenerateAlertPerEvidence() {
			return generateAlertPerEvidence;
		}
		public void setGenerateAlertPerEvidence(boolean generateAlertPerEvidence) {
			this.generateAlertPerEvidence = generateAlertPerEvidence;
		}
		
		
		
	
}

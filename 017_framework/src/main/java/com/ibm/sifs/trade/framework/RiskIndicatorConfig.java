/*
 * Mutable holder for one risk indicator's settings: implementation class name, lookup codes,
 * priority, type, analysis date, FX flag, model lookup code and a string property map.
 * PriorityComparator sorts these configs by priority in ascending order.
 */
package com.ibm.sifs.trade.framework;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Configuration of a Risk Indicator, including its configurable properties.
 * </p>
 */
public class RiskIndicatorConfig {
	String implClassName;
	List<String> lookUpCode;
	/**
	 * Compared with Integer.compare, so lower values sort first and equal priorities tie.
	 */
	int priority;
	String configType;
	//Configurable properties
	Map<String,String> config;
	
	String analysisDate;
	
	boolean fxIndicator;
	
	String modelLookupCode;
	
	public void setFxIndicaor(boolean fxIndicator) {
		this.fxIndicator = fxIndicator;
	}
	
	public boolean getFxIndicator() {
		return fxIndicator;
	}
	
	public void setModelLookupCode(String modelLookupCode) {
		this.modelLookupCode = modelLookupCode;
	}
	
	public String getModelLookupCode() {
		return modelLookupCode;
	}
	
	public void setLookUpCode(List<String> lookUpCode) {
		this.lookUpCode = lookUpCode;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it alter this config.
	 */
	public List<String> getLookUpCode(){
		return this.lookUpCode;
	}
	
	public void setAnalysisDate(String analysisDate) {
		this.analysisDate = analysisDate;
	}
	
	public String getAnalysisDate() {
		return this.analysisDate;
	}
	
	public void setConfigType(String configType) {
		this.configType = configType;
	}
	
	public String getConfigType() {
		return this.configType;
	}
	
	public String getImplClassName() {
		return implClassName;
	}

	public void setImplClassName(String implClassName) {
		this.implClassName = implClassName;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Map<String, String> getConfig() {
		return config;
	}
	
	public void setConfig(Map<String, String> config) {
		this.config = config;
	}
	
	/**
	 * Reads from the map set by setConfig, so it throws NullPointerException if no map was set.
	 */
	public String getProperty(String name) {
		return config.get(name);
	}
	
	/**
	 * Writes into the same map object given to setConfig, so whoever holds that map sees the new
	 * value.
	 */
	public void setProperty(String name, String value) {
		config.put(name, value);
	}
}

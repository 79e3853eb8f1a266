/*
 * Holds one rule as an array of indicator strings plus left-hand, right-hand and operator strings;
 * it evaluates nothing itself.
 */
package com.ibm.sifs.trade.framework.types;

import java.io.Serializable;

public class Rule implements Serializable {

	private String indicators[];
	private String lHS;
	private String rHS;
	private String operator;
	
	public String[] getIndicators() {
		return indicators;
	}
	/**
	 * The array reference is kept, not copied, so later writes to the caller's array change this
	 * rule.
	 */
	public void setIndicators(String[] indicators) {
		this.indicators = indicators;
	}
	
	public String getlHS() {
		return lHS;
	}
	public void setlHS(String lHS) {
		this.lHS = lHS;
	}
	
	public String getrHS() {
		return rHS;
	}
	public void setrHS(String rHS) {
		this.rHS = rHS;
	}
	
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	

	
}

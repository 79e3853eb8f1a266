/*
 * Carries identifying and timing details of one communication as plain strings: its id, a global
 * id, its type, and its start time and date. Nothing here parses or checks the values, so their
 * format is whatever the code that fills them uses.
 */
package com.ibm.sifs.services.common.pojo;

public class CommGlobalDetails {
	
	private String commId;
	
	private String globalCommId;

	private String commType;
	
	private String commStartTime;
	
	private String callStartDate;

	public String getCommId() {
		return commId;
	}

	public void setCommId(String commId) {
		this.commId = commId;
	}

	public String getGlobalCommId() {
		return globalCommId;
	}

	public void setGlobalCommId(String globalCommId) {
		this.globalCommId = globalCommId;
	}

	public String getCommType() {
		return commType;
	}

	public void setCommType(String commType) {
		this.commType = commType;
	}

	public String getCommStartTime() {
		return commStartTime;
	}

	public void setCommStartTime(String commStartTime) {
		this.commStartTime = commStartTime;
	}

	public String getCallStartDate() {
		return callStartDate;
	}

	public void setCallStartDate(String callStartDate) {
		this.callStartDate = callStartDate;
	}
	
	
}

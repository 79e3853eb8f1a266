/*
 * Plain mutable holder for one call's identifiers: the global communication id, its hash, the call
 * start date and a communication id. All are kept as strings with no checks or conversion, and
 * each stays null until its setter runs.
 */
package com.ibm.sifs.voice.services.pojo;

public class CallMetaData {
	
	private String gcid;
	private String callStartDate;
	private String gcidHashValue;
	private String communicationid;
	
	public String getGcid() {
		return gcid;
	}
	public void setGcid(String gcid) {
		this.gcid = gcid;
	}
	public String getCallStartDate() {
		return callStartDate;
	}
	public void setCallStartDate(String callStartDate) {
		this.callStartDate = callStartDate;
	}
	public String getGcidHashValue() {
		return gcidHashValue;
	}
	public void setGcidHashValue(String gcidHashValue) {
		this.gcidHashValue = gcidHashValue;
	}
	public String getCommunicationid() {
		return communicationid;
	}
	public void setCommunicationid(String communicationid) {
		this.communicationid = communicationid;
	}
	
	

}

/*
 * Builds the AnalysisAssessedResults XML for an assessed alert: escaped header fields, a success
 * flag, the ResultData block, then the Event and each party embedded as CDATA result objects.
 * toXML rebuilds the text from the current field values on each call. The event object always
 * carries Id 001 and parties are numbered from 1, the ids ResultData writes as references.
 */
package com.ibm.sifs.cm.fci.pojo;

import java.util.ArrayList;
import java.util.List;

public class AssessmentMessage {
	private String remoteSystemRef;
	private String startTimeStamp;
	private String endTimeStamp;
	private ResultData resultData;
	private Event event;
	/**
	 * Starts as an empty list so toXML can run without parties being set; a setter may still
	 * replace it with null, which toXML checks for.
	 */
	private List<Person> parties = new ArrayList<Person>();
	
	public String getRemoteSystemRef() {
		return remoteSystemRef;
	}
	public void setRemoteSystemRef(String remoteSystemRef) {
		this.remoteSystemRef = remoteSystemRef;
	}	
	public String getStartTimeStamp() {
		return startTimeStamp;
	}
	public void setStartTimeStamp(String startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}
	public String getEndTimeStamp() {
		return endTimeStamp;
	}
	public void setEndTimeStamp(String endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}	
	public ResultData getResultData() {
		return resultData;
	}
	public void setResultData(ResultData resultData) {
		this.resultData = resultData;
	}
	public Event getEvent() {
		return event;
	}
	public void setEvent(Event event) {
		this.event = event;
	}	
	public List<Person> getParties() {
		return parties;
	}
	public void setParties(List<Person> parties) {
		this.parties = parties;
	}
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<AnalysisAssessedResults>");
			sb.append("<remoteSystemRef>");
				// A null reference or start time is written as the text null, because escapeXml
				// passes its argument through String.valueOf.
				sb.append(escapeXml(this.getRemoteSystemRef()));
			sb.append("</remoteSystemRef>");
			sb.append("<startTimeStamp>");
				sb.append(escapeXml(this.getStartTimeStamp()));
			sb.append("</startTimeStamp>");
			if(this.getEndTimeStamp() != null) {
				sb.append("<endTimeStamp>");
					sb.append(escapeXml(this.getEndTimeStamp()));
				sb.append("</endTimeStamp>");
			}		
			sb.append("<success>");
				sb.append("true");
			sb.append("</success>");
			if(this.getResultData() != null) {
				sb.append(this.getResultData().toXML());	
			}
			if(this.getEvent() != null) {
				sb.append("<resultObject style=\"xml\" type=\"event\" Id=\"001\">");
				sb.append("<![CDATA[");
					// The event's own XML is embedded as character data rather than parsed markup,
					// after cdataContent splits any ]]> that would end the section early.
					sb.append(cdataContent(this.getEvent().toXML()));
				sb.append("]]>");
				sb.append("</resultObject>");
			}
			if(this.getParties() != null && !this.getParties().isEmpty()) {
				// party result objects are numbered from 1, matching ResultData's resultObjects ids
				for(int i=0; i < this.getParties().size(); i++) {
					Person party = this.getParties().get(i);
					sb.append("<resultObject style=\"xml\" type=\"cedm\" Id=\"");
							sb.append(i+1);
					sb.append("\">");
						sb.append("<![CDATA[");
							sb.append(cdataContent(party.toXML()));
						sb.append("]]>");
					sb.append("</resultObject>");
				}
			}		
		sb.append("</AnalysisAssessedResults>");
		return sb.toString();
	}

	/**
	 * Splits each ]]> by closing the section after ]] and opening a new one before >, so "a]]>b"
	 * becomes "a]]]]><![CDATA[>b" and reads back as the same text.
	 */
	private static String cdataContent(String value) {
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}

	private static String escapeXml(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}

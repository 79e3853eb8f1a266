/*
 * Holds one alert event and writes it as an Event XML element. The element carries the escaped
 * reference, key, system name, type, name and start time, and an optional end time. When the
 * property list is non-empty, each Property's own XML is wrapped in a Properties element. toXML
 * reads only the current fields, so the setters must run before it.
 */
package com.ibm.sifs.cm.fci.pojo;

import java.util.ArrayList;
import java.util.List;

public class Event {
	private String eventReference;
	private String remoteKey;
	private String remoteSystemName;
	private String type;
	private String name;
	private String actualStart;
	private String actualEnd;
	/**
	 * Starts empty so an event with no properties serializes without a Properties element;
	 * setProperties must not be given null, since toXML calls isEmpty on the list directly.
	 */
	private List<Property> properties = new ArrayList<Property>();

	public String getEventReference() {
		return eventReference;
	}
	public void setEventReference(String eventReference) {
		this.eventReference = eventReference;
	}
	public String getRemoteKey() {
		return remoteKey;
	}
	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}
	public String getRemoteSystemName() {
		return remoteSystemName;
	}
	public void setRemoteSystemName(String remoteSystemName) {
		this.remoteSystemName = remoteSystemName;
	}	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getActualStart() {
		return actualStart;
	}
	public void setActualStart(String actualStart) {
		this.actualStart = actualStart;
	}
	public String getActualEnd() {
		return actualEnd;
	}
	public void setActualEnd(String actualEnd) {
		this.actualEnd = actualEnd;
	}
	public List<Property> getProperties() {
		return properties;
	}
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}	
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Event>");
			sb.append("<EventReference>");
				// Each required field is always written; a null value appears as the text null
				// through String.valueOf in escapeXml, not as an omitted element.
				sb.append(escapeXml(this.getEventReference()));
			sb.append("</EventReference>");
			sb.append("<RemoteKey>");
				sb.append(escapeXml(this.getRemoteKey()));
			sb.append("</RemoteKey>");
			sb.append("<remoteSystemName>");
				sb.append(escapeXml(this.getRemoteSystemName()));
			sb.append("</remoteSystemName>");			
			sb.append("<Type>");
				sb.append(escapeXml(this.getType()));
			sb.append("</Type>");	
			sb.append("<Name>");
				sb.append(escapeXml(this.getName()));
			sb.append("</Name>");
			sb.append("<ActualStart>");
				sb.append(escapeXml(this.getActualStart()));
			sb.append("</ActualStart>");
			// Only the end time is optional: when it is null the ActualEnd element is left out
			// entirely.
			if(this.getActualEnd() != null) {
				sb.append("<ActualEnd>");
					sb.append(escapeXml(this.getActualEnd()));
				sb.append("</ActualEnd>");
			}
			if(!this.getProperties().isEmpty()) {
				sb.append("<Properties>");
				for(Property property : this.getProperties()) {
					// Property output is appended as returned, with no escaping applied here.
					sb.append(property.toXML());
				}
				sb.append("</Properties>");						
			}
		sb.append("</Event>");
		return sb.toString();
	}

	/**
	 * Replaces &, <, >, double and single quotes with their entities one character at a time, so
	 * "a<b" becomes "a&lt;b".
	 */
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

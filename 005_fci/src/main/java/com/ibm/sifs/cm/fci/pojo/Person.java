/*
 * Carries one involved party and writes it as a CedmParty XML element. toXML writes only the
 * registered number, the individual flag, the last and first names, gender, and the email as
 * workEmail. The remaining fields are held for callers through their getters and setters. String
 * values pass through escapeXml, so markup characters in names or addresses become entities.
 */
package com.ibm.sifs.cm.fci.pojo;

public class Person {
	private String registeredNumber;
	private String remoteKey;
	private String remoteSystemName;
	/**
	 * An int rather than a boolean; toXML appends the number itself, so a value of 1 is written as
	 * <isIndividual>1</isIndividual>.
	 */
	private int isIndividual;
	private String lastName;
	private String firstName;
	private String gender;
	private String eventRolesReference;
	private String eventRolesReferenceType;
	private String phone;
	private String email;
	
	public String getRegisteredNumber() {
		return registeredNumber;
	}
	public void setRegisteredNumber(String registeredNumber) {
		this.registeredNumber = registeredNumber;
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
	public int getIsIndividual() {
		return isIndividual;
	}
	public void setIsIndividual(int isIndividual) {
		this.isIndividual = isIndividual;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getEventRolesReference() {
		return eventRolesReference;
	}
	public void setEventRolesReference(String eventRolesReference) {
		this.eventRolesReference = eventRolesReference;
	}
	public String getEventRolesReferenceType() {
		return eventRolesReferenceType;
	}
	public void setEventRolesReferenceType(String eventRolesReferenceType) {
		this.eventRolesReferenceType = eventRolesReferenceType;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<CedmParty>");
			sb.append("<externalRegisteredNumber>");
				// A null string field is written as the text null, because escapeXml converts its
				// argument with String.valueOf.
				sb.append(escapeXml(this.getRegisteredNumber()));
			sb.append("</externalRegisteredNumber>");
			sb.append("<isIndividual>");
				// Appended directly without escaping, since an int's text holds only digits and an
				// optional minus sign.
				sb.append(this.getIsIndividual());
			sb.append("</isIndividual>");			
			sb.append("<lastName>");
				sb.append(escapeXml(this.getLastName()));
			sb.append("</lastName>");
			sb.append("<firstName>");
				sb.append(escapeXml(this.getFirstName()));
			sb.append("</firstName>");
			sb.append("<gender>");
				sb.append(escapeXml(this.getGender()));
			sb.append("</gender>");
			sb.append("<workEmail>");
				// The email field is emitted under the workEmail tag.
				sb.append(escapeXml(this.getEmail()));
			sb.append("</workEmail>");
		sb.append("</CedmParty>");
		return sb.toString();
	}

	/**
	 * Walks the text one char at a time and swaps the five XML special characters for entities, so
	 * O'Neil becomes O&apos;Neil; other characters, including non-ASCII ones, are copied
	 * unchanged.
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
